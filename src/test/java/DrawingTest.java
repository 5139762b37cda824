/*
 * Checks three Drawing helpers: teaCrypt opens what it sealed, waitOn returns on its own only
 * after about 900 ms but sooner once notifyOn names the waiting thread, and wrapText wraps a Label
 * as it wraps the same plain text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DrawingTest {

    @Test
    public void xteaDecryptsWhatItEncrypted() {
        byte[] plain = "<SM 123 subject body >\r\n".getBytes();
        byte[] sealed = new byte[plain.length];
        byte[] opened = new byte[plain.length];
        // The string is 24 bytes, three 8-byte XTEA blocks; the true flag seals and the false flag
        // below opens.
        Drawing.teaCrypt(plain, 0, plain.length, sealed, 0, true, false);
        assertFalse(Arrays.equals(plain, sealed));
        Drawing.teaCrypt(sealed, 0, sealed.length, opened, 0, false, false);
        assertArrayEquals(plain, opened);
    }

    @Test
    public void waitOnWaitsOnTheLockUntilNotifyOnWakesIt() throws Exception {
        final Object lock = new Object();
        long start = System.currentTimeMillis();
        // Nothing notifies this lock, so only the wait's own timeout ends the call.
        Drawing.waitOn(lock, Thread.currentThread());
        assertTrue(System.currentTimeMillis() - start >= 900);
        final long[] waited = new long[1];
        Thread waiter = new Thread() {
            public void run() {
                long t = System.currentTimeMillis();
                Drawing.waitOn(lock, this);
                waited[0] = System.currentTimeMillis() - t;
            }
        };
        waiter.start();
        // The pause lets the waiter enter waitOn before it is notified, and 300 ms stays well
        // under the 900 ms bound.
        Thread.sleep(300);
        Drawing.notifyOn(lock, waiter);
        waiter.join();
        assertTrue(waited[0] < 900);
    }

    @Test
    public void labelWrapsWithABitmapFontAsItsTextDoes() throws Exception {
        // Emu.start starts the program only on its first call in this JVM.
        Emu.start();
        BitmapFont font = new BitmapFont(1, 0, 0);
        assertEquals(Drawing.wrapText("one two three", 40, font, null), Drawing.wrapText(new Label("one two three"), 40, font, null));
    }
}
