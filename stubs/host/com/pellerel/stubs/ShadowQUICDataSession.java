/*
 * Stand-in for the native lanvatia library (part 2): a QUIC data session that carries each packet
 * as one UDP datagram. Deadlines become socket timeouts.
 */
package com.pellerel.stubs;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import lanvatia.QUICDataSession;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QUICDataSession.class)
public class ShadowQUICDataSession {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);

    DatagramChannel channel;

    @Implementation
    protected static int __New() {
        // Hands out 1, 2, 3 and on from a counter with no Go object behind them, where gomobile's
        // native __New makes one and returns its refnum.
        return nextRefnum.getAndIncrement();
    }

    @Implementation
    protected void writePacket(byte[] packet) throws Exception {
        channel.write(ByteBuffer.wrap(packet));
    }

    @Implementation
    protected byte[] readPacket() throws Exception {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            channel.socket().receive(packet);
        } catch (SocketTimeoutException e) {
            throw new Exception("read deadline exceeded: i/o timeout");
        }
        return Arrays.copyOf(buffer, packet.getLength());
    }

    @Implementation
    protected void setDeadlineMillis(long millis) throws Exception {
        channel.socket().setSoTimeout((int) Math.max(0, millis));
    }

    @Implementation
    protected void close() throws Exception {
        channel.close();
    }
}
