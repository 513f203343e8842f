/*
 * Adapts a multicast socket to an InputStream: each datagram is received whole into one reusable
 * 256 KiB buffer, and reads hand out its bytes before the next receive. The ByteBuffer stays in
 * read mode, so position to limit always marks the bytes of the current datagram not yet returned,
 * and both read methods and available work from that window.
 */
package com.fenvetro.fast.client.fast.multicast;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class MulticastClientInputStream extends InputStream {
    private static final int BUFFER_SIZE = 256*1024;

    private MulticastSocket socket;
    private ByteBuffer buffer;

    public MulticastClientInputStream(MulticastSocket socket) {
        this.socket = socket;

        buffer = ByteBuffer.allocate(BUFFER_SIZE);
        // Flipping the fresh buffer sets its limit to 0, so it starts empty and the first read
        // triggers a receive.
        buffer.flip();
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (b == null)
            throw new NullPointerException();
        else if ((off < 0) || (len < 0) || (len > b.length - off))
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        if (socket.isClosed())
            return -1;

        // Blocks on the socket only when the current datagram is used up; a zero-length datagram
        // leaves nothing remaining, which is why actualRead can be 0.
        ensureBufferHasData();
        int actualRead = Math.min(len, buffer.remaining());
        if (actualRead == 0) {
            return 0;
        }
        buffer.get(b, off, actualRead);
        return actualRead;
    }

    public synchronized int read() throws IOException {
        if (socket.isClosed()) {
            return -1;
        }

        ensureBufferHasData();
        // Masking turns the signed byte into 0..255, for example byte -1 becomes 255, so it is
        // never confused with the end-of-stream value -1.
        return buffer.get() & 0xFF;
    }

    public int available() throws IOException {
        // Counts only the unread bytes of the current datagram; it never polls the socket.
        return buffer.remaining();
    }

    private void ensureBufferHasData() throws IOException {
        if (!buffer.hasRemaining()) {
            // Clearing resets position to 0 and limit to capacity, so the datagram is written from
            // the start of the backing array.
            buffer.clear();

            DatagramPacket packet = new DatagramPacket(
                    buffer.array(), buffer.array().length);

            socket.receive(packet);

            // Setting the limit to the received length makes remaining equal the datagram size;
            // per DatagramSocket rules, bytes beyond the 256 KiB array are discarded.
            buffer.limit(packet.getLength());
        }
    }
}
