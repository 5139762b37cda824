/*
 * Checks the exact text of the request lines built for an address, a field value and a tap on a
 * field, using a page decoded from records written through the test connection so the fields sit
 * at known places.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The request lines the program writes to the proxy. */
public class RequestsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void addressEscapesTheClosingBracketAndFieldValueCarriesItsHexLength() {
        // Only the closing bracket is escaped, as %3E, because it would end the request line; the
        // opening bracket is kept as is.
        assertEquals("<url,a.example/?q=<b%3E>\r\n", Loader2.urlRequest("a.example/?q=<b>"));
        // The 26-letter value is prefixed by its length in hex, 1a.
        assertEquals("<tf,1a,abcdefghijklmnopqrstuvwxyz>\r\n", Loader2.formatValue("abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    public void clickIsTheItemCentreRelativeToItsBox() throws Exception {
        Emu.rec(1, 0, 100, 0);
        Emu.rec(3, "http://example.org/f", "Fields", 0, 0);
        Emu.rec(28, 1, 0, 0, 300, 1000, 300, 1000, 0);
        // field 100 x 20 at (4, 50) in the root box
        Emu.rec(4, 8, 100, 200, 40, 3, 64, "", 0);
        // box 2 at (20, 40), field 40 x 10 at (6, 8) in it
        Emu.rec(28, 2, 40, 80, 200, 100, 200, 100, 1);
        Emu.rec(4, 12, 16, 80, 20, 5, 64, "", 0);
        Emu.rec(16);
        Emu.sendPage("http://example.org/f");
        // The root field was sent at (4,50) with size 100x20, and the field in box 2 at (6,8) with
        // size 40x10; widths and heights arrive doubled.
        TextField inRoot = (TextField) PageDecoderTest.children(TextField.class, PageDecoder.currentPage.root).elementAt(0);
        TextField inBox = (TextField) PageDecoderTest.children(TextField.class, PageDecoder.currentPage.findBox(2)).elementAt(0);
        String position = PageDecoder.getPositionXml();
        assertEquals("<XY,0,0,0,0,0>\r\n", position);
        // The tap is 53,59 for the field at (4,50) sized 100x20, one less than the midpoint 54,60
        // on each axis, followed by box offset 0,0 and box id 1.
        assertEquals(position + "<mc,53,59,0,0,1>\r\n", inRoot.getMarkupCode());
        // The tap is 25,12 for (6,8) sized 40x10, again one below the midpoint 26,13, followed by
        // box 2's offset 20,40 and its id.
        assertEquals(position + "<mc,25,12,20,40,2>\r\n", inBox.getMarkupCode());
    }
}
