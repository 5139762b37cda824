import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class DrawingTest {

    @Test
    public void xteaDecryptsWhatItEncrypted() {
        byte[] plain = "<SM 123 subject body >\r\n".getBytes();
        byte[] sealed = new byte[plain.length];
        byte[] opened = new byte[plain.length];
        Drawing.xteaCrypt(plain, 0, plain.length, sealed, 0, true, false);
        assertFalse(Arrays.equals(plain, sealed));
        Drawing.xteaCrypt(sealed, 0, sealed.length, opened, 0, false, false);
        assertArrayEquals(plain, opened);
    }
}
