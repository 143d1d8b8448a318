/*
 * Calls the optional lanvatia library through reflection to open, use and close QUIC data
 * sessions, wrapping library errors in N9DataException. openQUICDataSession first tries the
 * protected entry point, which gets a dynamic proxy so the library can ask the caller to protect
 * each socket descriptor. It falls back to the plain call when that proxy path yields null.
 * Sessions stay untyped objects, and the write, read, deadline and close helpers look up their
 * method on the session's class at each call.
 */
package com.pellerel.android.vpn

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Reaches the optional native lanvatia library only through reflection, so the app still runs
 * when that library is absent.
 */
internal object N9NativeCoreBridge {
    fun isAvailable(): Boolean = lanvatiaType() != null

    /**
     * Any failure, including a missing method or a result that is not a number, gives null instead
     * of throwing.
     */
    fun versionCode(): Int? {
        return try {
            val type = lanvatiaType() ?: return null
            val value = type.getMethod("versionCode").invoke(null)
            (value as? Number)?.toInt()
        } catch (_: Throwable) {
            null
        }
    }

    fun openQUICDataSession(
        host: String,
        port: Int,
        alpn: String = "n9core/1",
        timeoutMillis: Int = 3500,
        protectSocketFd: (Int) -> Boolean = { true },
    ): Any {
        val type = lanvatiaType() ?: throw N9DataException("QUIC недоступен в этой сборке Android.")
        val protectedSession = protectedQUICSession(type, host, port, alpn, timeoutMillis, protectSocketFd)
        // Null here means the protector interface is missing or the protected call returned null;
        // an exception from the protected call propagates and the plain call is not tried.
        if (protectedSession != null) return protectedSession
        val session = invokeLanvatia {
            type
                .getMethod(
                    "openQUICDataSession",
                    String::class.java,
                    java.lang.Long.TYPE,
                    String::class.java,
                    java.lang.Long.TYPE,
                )
                .invoke(null, host, port.toLong(), alpn, timeoutMillis.toLong())
        }
        return session ?: throw N9DataException("QUIC не открыл сессию.")
    }

    private fun protectedQUICSession(
        type: Class<*>,
        host: String,
        port: Int,
        alpn: String,
        timeoutMillis: Int,
        protectSocketFd: (Int) -> Boolean,
    ): Any? {
        // Returning null when SocketProtector cannot be loaded lets the caller use the plain entry
        // point.
        val protectorType = runCatching { Class.forName("lanvatia.SocketProtector") }.getOrNull() ?: return null
        // The proxy is built in the library's class loader so that it implements the same
        // SocketProtector type the library sees.
        val protector = Proxy.newProxyInstance(
            type.classLoader,
            arrayOf(protectorType),
        ) { _, method, args ->
            when (method.name) {
                "protect" -> {
                    // A missing or non-numeric argument is passed on as -1, leaving the decision
                    // to protectSocketFd.
                    val fd = (args?.firstOrNull() as? Number)?.toInt() ?: -1
                    protectSocketFd(fd)
                }
                "toString" -> "N9SocketProtector"
                else -> null
            }
        }
        return invokeLanvatia {
            type
                .getMethod(
                    "openQUICDataSessionProtected",
                    String::class.java,
                    java.lang.Long.TYPE,
                    String::class.java,
                    java.lang.Long.TYPE,
                    protectorType,
                )
                .invoke(null, host, port.toLong(), alpn, timeoutMillis.toLong(), protector)
        }
    }

    fun writeQUICPacket(session: Any, packet: ByteArray) {
        invokeLanvatia {
            session.javaClass.getMethod("writePacket", ByteArray::class.java).invoke(session, packet)
        }
    }

    fun readQUICPacket(session: Any): ByteArray {
        val packet = invokeLanvatia {
            // A result that is not a byte array becomes null and is reported as an error below.
            session.javaClass.getMethod("readPacket").invoke(session) as? ByteArray
        }
        return packet ?: throw N9DataException("QUIC не вернул пакет.")
    }

    fun setQUICDeadlineMillis(session: Any?, timeoutMillis: Int) {
        // A null session is ignored instead of raising an error.
        if (session == null) return
        invokeLanvatia {
            session.javaClass.getMethod("setDeadlineMillis", java.lang.Long.TYPE).invoke(session, timeoutMillis.toLong())
        }
    }

    /**
     * Never throws: a null session is ignored and any error from close is swallowed.
     */
    fun closeQUICDataSession(session: Any?) {
        if (session == null) return
        try {
            session.javaClass.getMethod("close").invoke(session)
        } catch (_: Throwable) {
            // Best-effort close; errors are ignored.
        }
    }

    /**
     * Catching Throwable, not only ClassNotFoundException, treats any load or initialization
     * failure as the library being unavailable.
     */
    private fun lanvatiaType(): Class<*>? {
        return try {
            Class.forName("lanvatia.Lanvatia")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unwraps InvocationTargetException so the library's own message, or its exception class name,
     * reaches the caller. Other reflection failures such as a missing method are rewrapped too,
     * while any other exception passes through unchanged.
     */
    private fun <T> invokeLanvatia(block: () -> T): T {
        return try {
            block()
        } catch (error: InvocationTargetException) {
            throw N9DataException(error.targetException.localizedMessage ?: error.targetException.javaClass.simpleName)
        } catch (error: ReflectiveOperationException) {
            throw N9DataException(error.localizedMessage ?: error.javaClass.simpleName)
        }
    }
}
