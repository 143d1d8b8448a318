/*
 * Extracts question names and IPv4 answers from a raw IPv4/UDP DNS response, and turns those
 * answers into /32 routes when a question matches a direct-domain rule. parseDnsResponse checks
 * the IP, UDP and DNS headers, then walks the question and answer sections with dnsReadName.
 * DnsDirectLearner.observe calls it once per packet and tests the questions against its rules
 * list. A malformed header yields null, while a truncated answer section still returns what was
 * parsed so far.
 */
package com.pellerel.android.vpn

import com.pellerel.android.model.domainMatchesDirectRule

internal fun parseDnsResponse(packet: ByteArray): Pair<List<String>, List<String>>? {
    // Needs at least a 20-byte IPv4 header plus an 8-byte UDP header; the high nibble of byte 0 is
    // the IP version.
    if (packet.size < 28 || packet[0].toInt().ushr(4) != 4) return null
    // The header length counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes.
    val ipHeaderLength = (packet[0].toInt() and 0x0F) * 4
    // Protocol 17 is UDP, and a header length below 20 bytes is rejected as malformed.
    if (ipHeaderLength < 20 || packet.size < ipHeaderLength + 8 || packet[9].toInt() and 0xFF != 17) {
        return null
    }
    val sourcePort = ((packet[ipHeaderLength].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 1].toInt() and 0xFF)
    val destinationPort = ((packet[ipHeaderLength + 2].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 3].toInt() and 0xFF)
    // Traffic on port 53 is accepted in either direction; the +20 covers the 8-byte UDP header and
    // the 12-byte DNS header read below.
    if ((sourcePort != 53 && destinationPort != 53) || packet.size < ipHeaderLength + 20) return null

    // Compression pointers count from the start of the DNS message, so dnsReadName is given this
    // base.
    val dnsOffset = ipHeaderLength + 8
    val flags = ((packet[ipHeaderLength + 10].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 11].toInt() and 0xFF)
    // The top flag bit marks a response, so queries are dropped here.
    if (flags and 0x8000 == 0) return null

    val questionCount = ((packet[ipHeaderLength + 12].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 13].toInt() and 0xFF)
    val answerCount = ((packet[ipHeaderLength + 14].toInt() and 0xFF) shl 8) or (packet[ipHeaderLength + 15].toInt() and 0xFF)
    var offset = ipHeaderLength + 20
    val questionHosts = mutableListOf<String>()
    // Each question is a name followed by 4 bytes of type and class, which are skipped.
    repeat(questionCount) {
        val question = dnsReadName(packet, dnsOffset, offset) ?: return null
        if (question.second + 4 > packet.size) return null
        questionHosts += question.first
        offset = question.second + 4
    }

    val addresses = mutableListOf<String>()
    repeat(answerCount) {
        // From here on, an unreadable or truncated record ends parsing but keeps the questions and
        // addresses already gathered.
        val name = dnsReadName(packet, dnsOffset, offset) ?: return questionHosts to addresses
        if (name.second + 10 > packet.size) return questionHosts to addresses
        val recordType = ((packet[name.second].toInt() and 0xFF) shl 8) or (packet[name.second + 1].toInt() and 0xFF)
        val recordClass = ((packet[name.second + 2].toInt() and 0xFF) shl 8) or (packet[name.second + 3].toInt() and 0xFF)
        // Bytes 4 to 7 after the name hold the TTL and are skipped; bytes 8 and 9 give the data
        // length.
        val recordLength = ((packet[name.second + 8].toInt() and 0xFF) shl 8) or (packet[name.second + 9].toInt() and 0xFF)
        val valueOffset = name.second + 10
        // Advancing by the data length also steps over records that are not A records.
        offset = valueOffset + recordLength
        if (offset > packet.size) return questionHosts to addresses
        // Only class 1, type 1 records with 4 data bytes become dotted quads, e.g. bytes C0 A8 00
        // 01 give 192.168.0.1.
        if (recordType == 1 && recordClass == 1 && recordLength == 4) {
            addresses += "${packet[valueOffset].toInt() and 0xFF}." +
                "${packet[valueOffset + 1].toInt() and 0xFF}." +
                "${packet[valueOffset + 2].toInt() and 0xFF}." +
                "${packet[valueOffset + 3].toInt() and 0xFF}"
        }
    }
    return questionHosts to addresses
}

/**
 * Reads a possibly compressed name and returns it dotted, with the offset just past it. A pointer
 * ends the name, so the offset returned is two bytes after the pointer, not after its target. The
 * depth cap of 8 stops pointer loops, and running past the end yields null.
 */
private fun dnsReadName(packet: ByteArray, dnsStart: Int, offset: Int, depth: Int = 0): Pair<String, Int>? {
    if (depth >= 8) return null
    var cursor = offset
    val parts = mutableListOf<String>()
    while (cursor < packet.size) {
        val length = packet[cursor].toInt() and 0xFF
        // A zero length byte ends the name; a lone zero byte gives an empty string.
        if (length == 0) return parts.joinToString(".") to cursor + 1
        if (length and 0xC0 == 0xC0) {
            if (cursor + 1 >= packet.size) return null
            // The low 14 bits form an offset from dnsStart, e.g. C0 0C points 12 bytes in, at the
            // first question name.
            val pointer = ((length and 0x3F) shl 8) or (packet[cursor + 1].toInt() and 0xFF)
            val target = dnsReadName(packet, dnsStart, dnsStart + pointer, depth + 1) ?: return null
            parts += target.first
            return parts.joinToString(".") to cursor + 2
        }
        cursor++
        if (cursor + length > packet.size) return null
        parts += String(packet, cursor, length, Charsets.US_ASCII)
        cursor += length
    }
    return null
}

/**
 * Learns direct routes from DNS answers that come back through the tunnel: the IPv4 answers of a
 * response whose question matches one of the provider's direct-domain rules, as a.b.c.d/32.
 */
internal class DnsDirectLearner(private val rules: List<String>) {
    /**
     * With no rules, observe can never match a question, so callers can skip feeding it packets.
     */
    fun isActive(): Boolean = rules.isNotEmpty()

    /**
     * Every A answer in a matching response is returned, whichever name it belongs to; non-DNS or
     * malformed packets give an empty list.
     */
    fun observe(packet: ByteArray): List<String> {
        val (questions, addresses) = parseDnsResponse(packet) ?: return emptyList()
        if (questions.none { host -> rules.any { rule -> domainMatchesDirectRule(host, rule) } }) return emptyList()
        return addresses.map { "$it/32" }
    }
}
