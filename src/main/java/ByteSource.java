import java.io.InputStream;
import java.util.Vector;

/**
 * Reader over the proxy's reply stream and over stored records. Until it is rewound it reads
 * straight from its stream. After rewind/reset/push its own thread (run) copies length bytes of
 * the stream into a buffer, and the reads wait for that buffer. push/pop nest a sub-stream of the
 * reply stream: after op 11 a varint length and that many bytes follow. The end of the data
 * throws a RuntimeException.
 */
final class ByteSource implements Runnable {
    private InputStream in;
    private byte[] buffer = null;
    private int count = 0;
    private int offset = 0;
    private boolean buffered = false;
    private long consumed = 0;
    /**
     * -1 means no byte is held; fill reads one ahead, and take hands that byte out first.
     */
    private int peeked = -1;
    private Vector saved = new Vector();

    /** Bytes this source holds; unknown (Long.MAX_VALUE) for the reply stream. */
    long length = Long.MAX_VALUE;
    /** Bytes still to read of length. */
    long remaining = Long.MAX_VALUE;
    int status = 0;
    boolean running = false;
    boolean stopped = false;
    boolean finished = false;
    /** When set, the bytes read are copied here too (Loader2 keeps a slot's page for Save). */
    java.io.ByteArrayOutputStream copy = null;

    ByteSource(InputStream in) {
        this.in = in;
    }

    /** Copies length bytes of the stream into the buffer, for the reads that wait on it. */
    public final void run() {
        running = true;
        try {
            byte[] chunk = new byte[1024];
            long left = length;
            // When length is Long.MAX_VALUE this copies until the stream ends; close stops it
            // early.
            while (left > 0 && !stopped) {
                int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (n < 0) break;
                synchronized (this) {
                    if (buffer == null || count + n > buffer.length) {
                        // Grows to at least count * 2 + 1024, capped at length but never below
                        // what is needed. With count 1000, n 1024 and length 5000, the new size is
                        // 3024.
                        byte[] grown = new byte[(int) Math.min(Math.max(count + n, count * 2 + 1024), Math.max(length, count + n))];
                        if (buffer != null) System.arraycopy(buffer, 0, grown, 0, count);
                        buffer = grown;
                    }
                    System.arraycopy(chunk, 0, buffer, count, n);
                    count += n;
                    // Wakes the reads waiting in take.
                    notifyAll();
                }
                left -= n;
            }
        } catch (Exception e) {
        }
        // Set even after an exception, so the waiting reads stop waiting and throw end of stream.
        synchronized (this) {
            finished = true;
            running = false;
            notifyAll();
        }
    }

    /** Waits for the next byte of the reply stream; false when the stream has ended. */
    final boolean fill() {
        try {
            // Reading ahead one byte lets fill test for data without losing that byte.
            if (peeked < 0) peeked = in.read();
        } catch (Exception e) {
            peeked = -1;
        }
        if (peeked < 0) finished = true;
        return peeked >= 0;
    }

    final byte readByte() {
        byte[] b = new byte[1];
        take(b, 0, 1);
        return b[0];
    }

    final int nextByte() {
        return readByte() & 0xff;
    }

    final void readFully(byte[] b) {
        take(b, 0, b.length);
    }

    final void readBytes(byte[] b) {
        take(b, 0, b.length);
    }

    /** Reads exactly len bytes. */
    final int read(byte[] b, int off, int len) throws java.io.IOException {
        return take(b, off, len);
    }

    private int take(byte[] b, int off, int len) {
        int done = 0;
        try {
            while (done < len) {
                int n;
                if (buffered) {
                    synchronized (this) {
                        while (offset >= count && !finished && !stopped) wait();
                        n = Math.min(count - offset, len - done);
                        if (n > 0) {
                            System.arraycopy(buffer, offset, b, off + done, n);
                            offset += n;
                        }
                    }
                } else if (peeked >= 0) {
                    b[off + done] = (byte) peeked;
                    peeked = -1;
                    n = 1;
                } else {
                    n = in.read(b, off + done, len - done);
                }
                // Running out of data always throws; bytes already taken are still counted in
                // finally.
                if (n <= 0) {
                    finished = true;
                    throw new RuntimeException("end of stream");
                }
                done += n;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e.toString());
        } catch (java.io.IOException e) {
            finished = true;
            throw new RuntimeException(e.toString());
        } finally {
            // Runs on the throw path too, so consumed and copy include partial reads.
            consumed += done;
            remaining = length - consumed;
            if (copy != null && done > 0) copy.write(b, off, done);
        }
        // Always len: a short read throws rather than returning less.
        return len;
    }

    final void skip(int n) {
        take(new byte[n], 0, n);
    }

    /** Starts over: the reads wait for the bytes that run() copies next. */
    final synchronized void rewind() {
        // From here on, reads block until run() adds bytes or finishes.
        buffered = true;
        buffer = null;
        count = 0;
        offset = 0;
        consumed = 0;
        finished = false;
        stopped = false;
    }

    final void reset() {
        rewind();
    }

    /** Drops the bytes buffered and not read. */
    final synchronized void clear() {
        if (buffered) {
            buffer = null;
            count = 0;
            offset = 0;
        }
    }

    /** Reading goes on after a pop or a clear. */
    final synchronized void restart() {
        finished = false;
        stopped = false;
    }

    /** Enters a sub-stream: a varint length, then that many bytes that run() buffers. */
    final synchronized void push() {
        saved.addElement(new Object[] { buffer, new int[] { count, offset, buffered ? 1 : 0 }, new long[] { length, consumed } });
        // The varint is read in the enclosing mode, before rewind switches the reads to the
        // buffer.
        int size = PageDecoder.readVarInt(this);
        rewind();
        // Set after rewind, which leaves length untouched.
        length = size;
        status = 0;
    }

    /** Leaves the sub-stream and reads the enclosing stream again. */
    final synchronized void pop() {
        // Popping with nothing pushed does nothing.
        if (saved.size() == 0) return;
        Object[] state = (Object[]) saved.lastElement();
        saved.removeElementAt(saved.size() - 1);
        buffer = (byte[]) state[0];
        count = ((int[]) state[1])[0];
        offset = ((int[]) state[1])[1];
        buffered = ((int[]) state[1])[2] == 1;
        length = ((long[]) state[2])[0];
        consumed = ((long[]) state[2])[1];
        // finished and stopped are not restored here; restart clears them.
        remaining = length - consumed;
    }

    final synchronized void close() {
        stopped = true;
        buffer = null;
        count = 0;
        offset = 0;
        // Wakes the reads waiting in take, which then throw, and run() stops after its current
        // chunk.
        notifyAll();
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
