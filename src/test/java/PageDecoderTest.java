import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record decoding the jobs rest on: replies written here byte by byte go through the program's connection and decoder. */
public class PageDecoderTest {

    /**
     * Emu.start runs once for the class, so every test here shares the same static decoder state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /**
     * Direct children only, in their order, so elementAt(0) is the first such item the page ops
     * added to that box.
     */
    static Vector children(Class type, Box box) {
        Vector found = new Vector();
        for (int i = 0; i < box.children.size(); i++) {
            if (type.isInstance(box.children.elementAt(i))) found.addElement(box.children.elementAt(i));
        }
        return found;
    }

    @Test
    public void varintsAreSevenBitGroupsEndedByTheByteWithBit7Set() {
        ByteSource in = PageDecoder.openReader(new ByteArrayInputStream(new byte[] {
            (byte) 0x80, (byte) 0x85, 0x01, (byte) 0xC8, 0x07, 0x7F, 0x7F, (byte) 0xFF}));
        // A lone byte with bit 7 set ends a number at once: 0x80 gives 0 and 0x85 gives 5.
        assertEquals(0, PageDecoder.readVarInt(in));
        assertEquals(5, PageDecoder.readVarInt(in));
        // Groups come high first: 0x01 then 0xC8 gives 1 * 128 + 0x48 = 200.
        assertEquals(200, PageDecoder.readVarInt(in));
        // Four groups: 7 << 21 | 127 << 14 | 127 << 7 | 127 = 0xFFFFFF.
        assertEquals(0xFFFFFF, PageDecoder.readVarInt(in));
    }

    @Test
    public void pageOpsBuildBoxesTextLinkAndFields() throws Exception {
        Emu.rec(1, 0, 100, 0);
        // url, empty title (the url stands in), one record (id 2, "abc", data "de"), no meta
        Emu.rec(3, "http://example.org/p", "", 1, 2, "abc", "de", 0);
        // root box id 1 (sizes are sent doubled), child box id 2 at (20,40) inside it
        Emu.rec(28, 1, 0, 0, 300, 1000, 300, 1000, 0);
        Emu.rec(28, 2, 40, 80, 200, 100, 200, 100, 1);
        Emu.rec(8, 10, 20, 0, 0, "inner", 0);
        Emu.rec(29, 0);
        Emu.rec(89, 8, 60, 9, 0, 0, "A link", 0);
        Emu.rec(4, 8, 100, 200, 40, 3, 64, "typed", 0);
        Emu.rec(5, 8, 160, 200, 40, 4, 16, "pw");
        Emu.rec(16);
        Emu.sendPage("http://example.org/p");

        Page page = PageDecoder.currentPage;
        assertEquals("http://example.org/p", page.getUrl());
        assertEquals("http://example.org/p", page.getTitle());
        // The root box was sent 300 wide, so it is 150 here.
        assertEquals(150, page.width);
        Box root = page.root;
        Box child = page.findBox(2);
        assertSame(root, child.getParent());
        assertEquals(20, child.left);
        // The child was sent at (40, 80), halved to (20, 40), and the page sits one action bar row
        // down.
        assertEquals(40 + ActionBar.rowHeight, child.top);
        InputItem inner = (InputItem) children(InputItem.class, child).elementAt(0);
        assertEquals("inner", BitmapFont.decode(inner.text));
        // Op 8 placed the text at x 10, so 5 after halving, counted from the child box.
        assertEquals(child.left + 5, inner.left);

        // Links are kept under their id as a string: op 89 sent id 9.
        InputItem link = (InputItem) PageDecoder.linkTable.get("9");
        assertEquals("A link", BitmapFont.decode(link.text));
        assertSame(root, link.parent);
        assertEquals(1, link.selectable);

        Vector fields = children(TextField.class, root);
        TextField text = (TextField) fields.elementAt(0);
        TextField password = (TextField) fields.elementAt(1);
        assertEquals(4, text.kind);
        assertEquals(3, text.fieldId);
        assertEquals("typed", BitmapFont.decode(text.textBytes));
        assertEquals(5, password.kind);
        assertEquals(4, password.fieldId);
        assertEquals("pw", BitmapFont.decode(password.textBytes));
        // the text gathered from a box: each field's once, a password field's not at all
        Box form = new Box(0, 0, 0, 1000, 1000, 1000, 1000, 1);
        form.addChild(text);
        form.addChild(password);
        form.renderContent(new Rect(0, 0, 1000, 1000), true, false);
        assertEquals("typed", Screen2.homeUrl);
        // a scrolled sub panel that finds nothing leaves the box's own items to be searched where they are
        Box panel = new Box(0, text.left, text.top, 10, 10, 10, 10, 1);
        panel.moveBy(0, 500);
        form.addSubPanel(panel);
        form.addVisibleChild(text);
        assertSame(text, form.findFocusTarget(text.left, text.top, new Rect(text.left, text.top, text.getWidth(), text.getHeight()), 0));

        // op 3 of a new page adds it to the history, with its records
        EntryData entry = (EntryData) PageDecoder.history.history.elementAt(0);
        assertEquals("http://example.org/p", entry.url);
        // The first column holds the record's id byte and then its text; the second column holds
        // its data.
        assertArrayEquals(new byte[] {2, 'a', 'b', 'c'}, entry.grid[0][0]);
        assertArrayEquals(new byte[] {'d', 'e'}, entry.grid[1][0]);
    }

    @Test
    public void colourIndexBeyondTheSentOnesCarriesANewColourAndTheSecondIsTheBackground() throws Exception {
        Emu.rec(1, 0, 100, 0);
        Emu.rec(3, "http://example.org/c", "Colours", 0, 0);
        Emu.rec(28, 1, 0, 0, 300, 1000, 300, 1000, 0);
        // Index 0 is beyond the colours sent so far, so it carries 0x112233 as a new colour.
        Emu.rec(18, 0, 0x112233);
        Emu.rec(18, 1, 0xFF0000);
        // An index already sent carries no colour and reuses the same swatch object.
        Emu.rec(18, 0);
        Emu.rec(16);
        Emu.sendPage("http://example.org/c");
        Vector colours = children(ColorSwatch.class, PageDecoder.currentPage.root);
        assertEquals(0x112233, ((ColorSwatch) colours.elementAt(0)).color);
        assertEquals(0xFF0000, ((ColorSwatch) colours.elementAt(1)).color);
        assertSame(colours.elementAt(0), colours.elementAt(2));
        // The second colour sent becomes the page background.
        assertEquals(0xFF0000, PageDecoder.backgroundColor);
    }

    @Test
    public void stateBlockOfOp95IsStoredAndSentBack() throws Exception {
        // op 95 answer 13: a block of a two-byte size (0x0080, low byte 128) and its bytes
        Emu.rec(95, 0);
        Emu.reply.write(new byte[] {13, 0, (byte) 0x80}, 0, 3);
        Emu.reply.write(new byte[128], 0, 128);
        // Ends the reply so that the decoder reads the whole op 95 answer before the asserts.
        Emu.end();
        assertEquals(128, SettingsStore.stateData.length);
        assertTrue(Emu.request().startsWith("<MC>\r\n<FN 4 fvrt>\r\n<FD 133 "));
    }
}
