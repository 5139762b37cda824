import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job, run through the started program as a user drives it: commands, keys, pointer, the proxy's replies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * All tests share the one started program and run by name (j10_ before j10b, since '_' sorts
     * before 'b'); each starts from the page and stores the one before left.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /**
     * Rises with each page, so every page sent gets its own id.
     */
    static int pageId = 0;

    /** A long page: a text, a link (id 7) and a text field (id 3). Op 38 first gives its page id (and the last id) for Back and Forward. */
    static void page(String url, String title) throws Exception {
        Emu.rec(38, pageId, pageId);
        pageId++;
        Emu.rec(1, 0, 100, 0);
        Emu.rec(3, url, title, 0, 0);
        Emu.rec(28, 1, 0, 0, 352, 2400, 352, 2400, 0);
        Emu.rec(8, 8, 20, 0, 0, "Hello text", 0);
        // Link id 7, which j03 looks up in linkTable.
        Emu.rec(89, 8, 60, 7, 0, 0, "A link", 0);
        Emu.rec(4, 8, 100, 200, 40, 3, 64, "", 0);
        // Op 16 closes a page reply; sendPage adds no 0xFF, unlike end().
        Emu.rec(16);
        Emu.sendPage(url);
    }

    /** Types text into the TextBox the program shows and presses its OK command. */
    static void typeAndOk(String text) throws Exception {
        // Gives the program time to put its TextBox on the display.
        Thread.sleep(500);
        TextBox box = (TextBox) Display.getDisplay(THJava.app).getCurrent();
        box.setString(text);
        // Delivers the command as the emulator does for a real key.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(THJava.cmdPrimary, box);
    }

    /** An 8 x 6 PNG. */
    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static int field(Object owner, String name) throws Exception {
        // Reads private int fields by reflection.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner);
    }

    static void press(int keyCode) {
        THJava.app.getCanvas().keyPressed(keyCode);
        THJava.app.getCanvas().keyReleased(keyCode);
    }

    @Test
    public void j01_startGreetsTheProxyAsksForTheHomePageAndOpensTheMenu() throws Exception {
        // The start request ends with the home page's address.
        assertTrue(Emu.firstRequest, Emu.firstRequest.endsWith("<url,www.home-page.example>\r\n"));
        assertEquals("test-proxy", Loader2.serverName);
        page("http://home/", "Home");
        assertEquals("Home", PageDecoder.currentPage.getTitle());
        press(SoftKeyBar.leftKeyCode);
        assertNotNull(SoftKeyBar.activePanel);
        // the menu's scroll thumb is drawn at its right edge, from the menu's own left: a press on it starts a thumb drag
        CommandMenu menu = SoftKeyBar.activePanel;
        // A paint first sets the menu's place and thumb, which the point below is taken from.
        THJava.app.getCanvas().serviceRepaints();
        int thumbX = field(menu, "x") + field(menu, "contentWidth") + 6, thumbY = field(menu, "scrollThumbY") + 1;
        menu.handlePointerDrag(thumbX, thumbY);
        java.lang.reflect.Field dragging = CommandMenu.class.getDeclaredField("draggingScrollBar");
        dragging.setAccessible(true);
        assertTrue(dragging.getBoolean(menu));
        menu.handlePointer(thumbX, thumbY, false);
        // Command 127 closes the panel, as the null check shows.
        THJava.app.handleCommand(THJava.activeSlot, 127);
        assertNull(SoftKeyBar.activePanel);
    }

    @Test
    public void j02_openUrlFromTheAddressPopup() throws Exception {
        THJava.app.handleCommand(THJava.activeSlot, 3);
        typeAndOk("example.org/a");
        // The address goes out exactly as typed, without a scheme.
        assertEquals("<url,example.org/a>\r\n", Emu.request());
        page("http://example.org/a", "Page A");
        assertEquals("Page A", PageDecoder.currentPage.getTitle());
        // While an address is typed (state 0x100), dragging up in the wrapped list scrolls it back
        // to its first row; with no list open the drag moves the page.
        Screen2 canvas = THJava.app.getCanvas();
        TabSlots.slotStates[THJava.activeSlot] |= 0x100;
        Popup.text = "a long address that is wrapped over more rows than the box shows at once, so it scrolls";
        Popup list = new Popup(9);
        list.maxIndex = 5;
        list.firstVisible = 1;
        list.lastVisible = 4;
        canvas.pointerPressed(100, 150);
        // Drags up from y 150 by itemHeight + 2, more than one row.
        canvas.pointerDragged(100, 148 - list.itemHeight);
        canvas.pointerReleased(100, 148 - list.itemHeight);
        assertEquals(0, list.firstVisible);
        // With no list the same kind of drag scrolls the page instead.
        Popup.active = null;
        canvas.pointerPressed(100, 150);
        canvas.pointerDragged(100, 120);
        canvas.pointerReleased(100, 120);
        assertTrue(canvas.scrollOffsetY > 0);
        // Drags back down by the same 30 px.
        canvas.pointerPressed(100, 120);
        canvas.pointerDragged(100, 150);
        canvas.pointerReleased(100, 150);
        // Clears the bit again so later tests see no address being typed.
        TabSlots.slotStates[THJava.activeSlot] &= ~0x100;
    }

    @Test
    public void j03_tapALink() throws Exception {
        InputItem link = (InputItem) PageDecoder.linkTable.get("7");
        Screen2 canvas = THJava.app.getCanvas();
        canvas.pointerPressed((link.left + link.right) / 2, (link.top + link.bottom) / 2);
        canvas.pointerReleased((link.left + link.right) / 2, (link.top + link.bottom) / 2);
        // A tap on a link sends an "<mc," request.
        assertTrue(Emu.request().indexOf("<mc,") >= 0);
        page("http://example.org/b", "Page B");
        assertEquals("Page B", PageDecoder.currentPage.getTitle());
        // With turned pointer input a long press and drag starts the selection at the turned point.
        SettingsStore.landscape = true;
        canvas.pointerPressed(50, 100);
        // Held past the long-press time before the drag.
        Thread.sleep(900);
        canvas.pointerDragged(50, 100);
        SettingsStore.landscape = false;
        assertEquals(1, Screen2.keyMode);
        // The press (50, 100) turns to (100, width - 51); the cursor stands 20 px off it on each
        // axis.
        assertEquals(20, Math.abs(canvas.cursorPosX - 100));
        assertEquals(20, Math.abs(canvas.cursorPosY - (canvas.getWidth() - 51)));
        canvas.pointerReleased(50, 100);
        // Command 2 leaves selection mode, back to key mode 0.
        THJava.app.handleCommand(THJava.activeSlot, 2);
        assertEquals(0, Screen2.keyMode);
    }

    @Test
    public void j04_downKeyScrollsALongPage() throws Exception {
        Screen2 canvas = THJava.app.getCanvas();
        int before = canvas.scrollY;
        for (int i = 0; i < 30; i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertTrue(canvas.scrollY != before);
        // In the overview (mode 2) the header row at the top shrinks by what the view passes the
        // content's end, never by more than the view moved.
        press('5');
        // Up to 80 presses up, until the view is at the top with the full header row.
        for (int i = 0; i < 80 && (Screen2.originOffset != ActionBar.rowHeight || canvas.scrollOffsetY != 0); i++) {
            press(canvas.getKeyCode(Canvas.UP));
        }
        Thread.sleep(700); // the ticks the presses scheduled have run
        int moved = 0;
        for (int i = 0; i < 40 && Screen2.originOffset == ActionBar.rowHeight; i++) {
            // Moved is the change of this sum over one down press; the loop stops once the header
            // has shrunk.
            moved = canvas.scrollOffsetY - canvas.scrollY + canvas.overviewOffsetY;
            press(canvas.getKeyCode(Canvas.DOWN));
            moved = canvas.scrollOffsetY - canvas.scrollY + canvas.overviewOffsetY - moved;
        }
        assertTrue(ActionBar.rowHeight - Screen2.originOffset <= moved);
        press('5');
    }

    @Test
    public void j05_findInPageMarksTheText() throws Exception {
        THJava.app.handleCommand(THJava.activeSlot, 103);
        typeAndOk("hello");
        // A find text typed into the popup itself may be longer than the box: it is cut to fit.
        THJava.app.findText = new String(new char[2100]).replace('\0', 'x');
        THJava.app.handleCommand(THJava.activeSlot, 103);
        Thread.sleep(500);
        assertEquals(2048, ((TextBox) Display.getDisplay(THJava.app).getCurrent()).getString().length());
        typeAndOk("hello");
        // The first InputItem is the page's "Hello text", found for "hello".
        InputItem text = (InputItem) PageDecoderTest.children(InputItem.class, PageDecoder.currentPage.root).elementAt(0);
        assertEquals(1, text.highlightMode);
        assertSame(text, Screen2.focusedWidget);
    }

    @Test
    public void j06_helpMenuFromTheProxyIsShown() throws Exception {
        // Op 104: a count of 2, then a title and a number for each entry.
        Emu.rec(104, 2, "About", 5, "Keys", 6);
        Emu.end();
        THJava.app.handleCommand(THJava.activeSlot, 17);
        assertTrue(Screen2.overlay instanceof ListMenu);
        // Command 2 closes the overlay.
        THJava.app.handleCommand(THJava.activeSlot, 2);
    }

    @Test
    public void j07_serverConfirmDialogAnswersWithItsCommand() throws Exception {
        // Reads whatever is still pending, so the next read holds only the reload.
        Emu.request();
        // op 33 type 1: text, left label/command (OK -> 7, reload), right label/command (Cancel -> 127)
        Emu.rec(33, 1, "Load again?", 48, 7, 20, 127);
        Emu.end();
        // The left key picks OK, command 7: the last request is sent again.
        press(SoftKeyBar.leftKeyCode);
        String again = Emu.request();
        assertEquals(Emu.previous, again);
        // Answers the reload, so Page B is shown again.
        page("http://example.org/b", "Page B");
    }

    @Test
    public void j08_openSwitchAndCloseATab() throws Exception {
        // Command 188 opens a second tab and makes it active.
        THJava.app.handleCommand(THJava.activeSlot, 188);
        assertEquals(2, THJava.slotCount);
        assertEquals(1, THJava.activeSlot);
        THJava.app.handleCommand(THJava.activeSlot, 3);
        typeAndOk("example.org/t");
        Emu.request();
        // Command 185 switches to the other tab.
        THJava.app.handleCommand(THJava.activeSlot, 185);
        assertEquals(0, THJava.activeSlot);
        // The new tab's page comes while the first is shown: nearly empty, its white background
        // is its own, and a later scroll record for the tab leaves the rest of its block read.
        Emu.rec(38, 100, 100);
        Emu.rec(1, 0, 100, 0);
        Emu.rec(3, "http://example.org/t", "Tab", 0, 0);
        Emu.rec(16);
        Emu.send();
        Emu.rec(31, 0, 0);
        Emu.rec(32, "after the scroll");
        Emu.rec(41);
        byte[] block = Emu.take();
        // Op 11 carries the block with its byte length in front; four 0xFF bytes follow the block.
        Emu.rec(11, block.length);
        Emu.reply.write(block, 0, block.length);
        Emu.reply.write(new byte[] {-1, -1, -1, -1}, 0, 4);
        Emu.end();
        assertEquals("after the scroll", SettingsStore.serverMessage);
        THJava.app.handleCommand(THJava.activeSlot, 185);
        Box root = PageDecoder.currentPage.root;
        assertSame(root, ((Widget) PageDecoderTest.children(Triangle.class, root).elementAt(0)).parent);
        THJava.app.handleCommand(THJava.activeSlot, 189);
        // Command 189 closes the active tab, leaving one.
        assertEquals(1, THJava.slotCount);
        assertEquals(0, THJava.activeSlot);
    }

    /** What a restart does with the stores: settings saved on exit, loaded again on start. */
    static void restartStores() {
        SettingsStore.save();
        // Cleared before load(), as for a fresh start.
        SettingsStore.loadedOk = false;
        SettingsStore.load();
    }

    @Test
    public void j09_favoriteIsKeptAfterARestart() throws Exception {
        PageDecoder.history.addFavorite(PageDecoder.currentPage.getTitle(), PageDecoder.currentPage.getUrl(), null, null);
        PageDecoder.history.flushFavorites();
        restartStores();
        BrowserStore restarted = new BrowserStore();
        // A new store reads the flushed favorites; the one added is last.
        EntryData last = (EntryData) restarted.favorites.lastElement();
        assertEquals(PageDecoder.currentPage.getUrl(), last.url);
        // on the favorites tab: Delete All from a favorite's row, then Delete on the Feeds row of
        // the emptied list (no entry there to report)
        THJava.app.handleCommand(THJava.activeSlot, 24);
        // The second AccountList is the favorites tab; the tap opens it.
        AccountList favorites = (AccountList) PageDecoderTest.children(AccountList.class, PageDecoder.currentPage.root).elementAt(1);
        Screen2 canvas = THJava.app.getCanvas();
        canvas.pointerPressed((favorites.left + favorites.right) / 2, (favorites.top + favorites.bottom) / 2);
        canvas.pointerReleased((favorites.left + favorites.right) / 2, (favorites.top + favorites.bottom) / 2);
        Attachment.selectedItem = item(0);
        THJava.app.handleCommand(THJava.activeSlot, 106);
        assertEquals(0, PageDecoder.history.favorites.size());
        Attachment.selectedItem = item(11);
        THJava.app.handleCommand(THJava.activeSlot, 105);
    }

    @Test
    public void j10_backAndForwardBetweenVisitedPages() throws Exception {
        THJava.app.handleCommand(THJava.activeSlot, 3);
        typeAndOk("example.org/c");
        Emu.request();
        page("http://example.org/c", "Page C");
        // The right soft key goes Back to Page B; command 4 goes Forward to Page C.
        press(SoftKeyBar.rightKeyCode);
        assertEquals("Page B", PageDecoder.currentPage.getTitle());
        THJava.app.handleCommand(THJava.activeSlot, 4);
        assertEquals("Page C", PageDecoder.currentPage.getTitle());
    }

    /** Types text into the TextBox of a Worker dialog and presses its own OK command. */
    static void typeAndDialogOk(String text) throws Exception {
        Thread.sleep(500);
        TextBox box = (TextBox) Display.getDisplay(THJava.app).getCurrent();
        box.setString(text);
        // getCommands is not public on Displayable, so it is called by reflection; every OK-type
        // command of the box is fired.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(box)) {
            if (((javax.microedition.lcdui.Command) c).getCommandType() == javax.microedition.lcdui.Command.OK) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) c, box);
            }
        }
        Thread.sleep(300);
    }

    /** The item of type itemType (2 tell a friend, 3 saved pages, 9 a saved page) on the page shown. */
    static Attachment item(int type) throws Exception {
        java.util.Vector items = PageDecoderTest.children(Attachment.class, PageDecoder.currentPage.root);
        for (int i = 0; i < items.size(); i++) {
            if (((Attachment) items.elementAt(i)).itemType == type) return (Attachment) items.elementAt(i);
        }
        return null;
    }

    static void tap(Attachment item) throws Exception {
        // containsPoint acts as the tap, 2 px inside the item's top left corner.
        item.containsPoint(item.left + 2, item.top + 2);
        Thread.sleep(300);
    }

    /** The first saved page's row on the start page (command 24), the Saved Pages folder opened. */
    static Attachment savedRow() throws Exception {
        THJava.app.handleCommand(THJava.activeSlot, 24);
        // Opens the Saved Pages folder (type 3); its first row is type 9.
        tap(item(3));
        return item(9);
    }

    @Test
    public void j10b_pageSavedToAFileIsOpenedOfflineRenamedAndDeleted() throws Exception {
        java.io.File file = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c/kept.blt");
        // Deleted first, so the exists() wait below sees the new save.
        file.delete();
        BrowserStore.savePages.removeAllElements();
        // Command 190 saves the page to a file.
        THJava.app.handleCommand(THJava.activeSlot, 190);
        choose(0); // the first root, c/
        choose(0); // save here
        typeAndDialogOk("kept");
        for (int i = 0; i < 30 && !file.exists(); i++) Thread.sleep(100);
        Emu.request();
        // savePages holds a name, then its path.
        assertEquals("kept", BrowserStore.savePages.elementAt(0));
        assertEquals("/c/kept.blt", BrowserStore.savePages.elementAt(1));
        // open it from the start page with no proxy reply
        tap(savedRow());
        // Waits until the start page's folder item is gone, the saved page shown.
        for (int i = 0; i < 30 && item(3) != null; i++) Thread.sleep(100);
        assertEquals("http://example.org/c", PageDecoder.currentPage.getUrl());
        assertEquals(1, PageDecoderTest.children(TextField.class, PageDecoder.currentPage.root).size());
        Attachment.selectedItem = savedRow();
        // Command 129 renames; command 125 below deletes the file and its entry.
        THJava.app.handleCommand(THJava.activeSlot, 129);
        typeAndDialogOk("renamed");
        assertEquals("renamed", BrowserStore.savePages.elementAt(0));
        Attachment.selectedItem = savedRow();
        THJava.app.handleCommand(THJava.activeSlot, 125);
        for (int i = 0; i < 30 && file.exists(); i++) Thread.sleep(100);
        assertFalse(file.exists());
        assertEquals(-1, BrowserStore.savePages.indexOf("/c/kept.blt"));
        // savedRow left the start page shown; this puts Page C back for j11.
        page("http://example.org/c", "Page C");
    }

    @Test
    public void j11_formFieldValueIsSent() throws Exception {
        TextField field = (TextField) PageDecoderTest.children(TextField.class, PageDecoder.currentPage.root).elementAt(0);
        field.submit("my name is x", false);
        String request = Emu.request();
        assertTrue(request, request.endsWith("<tf,c,my name is x>\r\n"));
        assertTrue(request, request.indexOf("<mc,") >= 0);
        // op 24: a list of 8 rows, 3 rows high, the 7th chosen (sent as 7): the list scrolls so that row shows
        int row = PageDecoder.selectFont(0, false).getHeight();
        java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            // Each row is 6 bytes; 0x82 is the varint 2, the length of "R0" to "R7", and 0x80 the
            // varint 0.
            rows.write(new byte[] {0, (byte) 0x82, 'R', (byte) ('0' + i), (byte) 0x80, 0}, 0, 6);
        }
        Emu.rec(38, pageId, pageId);
        pageId++;
        Emu.rec(1, 0, 100, 0);
        Emu.rec(3, "http://example.org/list", "List", 0, 0);
        Emu.rec(28, 1, 0, 0, 352, 600, 352, 600, 0);
        // rows.size() is 8 x 6 = 48 bytes of row data.
        Emu.rec(24, 16, 40, 300, 2 * (3 * row + 2), 0, 7, rows.size());
        Emu.reply.write(rows.toByteArray(), 0, rows.size());
        Emu.rec(16);
        Emu.sendPage("http://example.org/list");
        MenuList list = (MenuList) PageDecoderTest.children(MenuList.class, PageDecoder.currentPage.root).elementAt(0);
        // Row 7 sent is index 6: the number sent counts from 1.
        assertEquals(6, list.selected);
        int[] pixel = new int[1];
        // One pixel 4 px in from the list's right edge, in the middle of the third row shown, in
        // buffer coordinates.
        THJava.app.getCanvas().buffer.getRGB(pixel, 0, 1, list.right - 4 - list.parent.getScreenX(),
            list.top + 1 + 2 * row + row / 2 - list.parent.getScreenY(), 1, 1);
        assertEquals(0x316ac5, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void j12_settingChangedOnTheSettingsScreenIsStoredAndReadBack() throws Exception {
        byte before = SettingsStore.editInPlace;
        THJava.app.handleCommand(THJava.activeSlot, 18);
        SettingsScreen settings = SettingsScreen.current;
        CheckBox edit = null;
        CheckBox landscape = null;
        java.util.Vector items = settings.context.getBaseLayer().children;
        for (int i = 0; i < items.size(); i++) {
            // The edit-in-place and landscape checkboxes, found by group name.
            if (items.elementAt(i) instanceof CheckBox && ((CheckBox) items.elementAt(i)).getGroupName().equals("iedit")) {
                edit = (CheckBox) items.elementAt(i);
            }
            if (items.elementAt(i) instanceof CheckBox && ((CheckBox) items.elementAt(i)).getGroupName().equals("lsorient")) {
                landscape = (CheckBox) items.elementAt(i);
            }
        }
        // ticked, unticked and ticked again: each change toggles the option
        for (int i = 0; i < 3; i++) edit.containsPoint(edit.left + 2, edit.top + 2);
        landscape.containsPoint(landscape.left + 2, landscape.top + 2);
        // saved on the display's thread, as a key or tap saves it: no paint comes between turning and the new layout
        Display.getDisplay(THJava.app).callSerially(() -> settings.onChanged(null, 1));
        // Waits at most 5 s for landscape to take effect.
        for (int i = 0; i < 50 && !SettingsStore.landscape; i++) Thread.sleep(100);
        // Landscape: the screen shows the last pass's buffer turned a quarter clockwise, as a tap's
        // point (x, y) is turned back to (y, width - 1 - x)
        final Screen2 canvas = THJava.app.getCanvas();
        final int[][] pixels = new int[2][];
        try {
            assertTrue(SettingsStore.landscape);
            // on the display's thread, which also runs the clock's repaints into the same buffer
            Display.getDisplay(THJava.app).callSerially(new Runnable() {
                public void run() {
                    javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
                    canvas.paint(screen.getGraphics());
                    // The buffer keeps the unturned layout, so its sides are swapped against the
                    // screen's.
                    int w = canvas.backBuffer.getHeight(), h = canvas.backBuffer.getWidth();
                    int[] shown = new int[w * h], buffer = new int[w * h], drawn = new int[w * h];
                    screen.getRGB(shown, 0, w, 0, 0, w, h);
                    canvas.backBuffer.getRGB(buffer, 0, h, 0, 0, h, w);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // Screen pixel (x, y) comes from buffer column y, row w - 1 - x: (0,
                            // 0) takes row w - 1, column 0.
                            drawn[y * w + x] = buffer[(w - 1 - x) * h + y];
                        }
                    }
                    // pixels[1] is set first, since the wait below checks only pixels[0].
                    pixels[1] = drawn;
                    pixels[0] = shown;
                }
            });
            for (int i = 0; i < 50 && pixels[0] == null; i++) Thread.sleep(100);
            assertNotNull(pixels[0]);
            assertArrayEquals(pixels[1], pixels[0]);
        } finally {
            // In finally, so command 153 turns landscape off even after a failed assert.
            THJava.app.handleCommand(THJava.activeSlot, 153);
        }
        assertFalse(SettingsStore.landscape);
        // Puts back the old value in memory; the reload must bring the flipped value from the
        // store, which holds only for 0 or 1.
        SettingsStore.editInPlace = before;
        SettingsStore.loadedOk = false;
        SettingsStore.load();
        try {
            assertEquals(1 - before, SettingsStore.editInPlace);
        } finally {
            SettingsStore.editInPlace = before;
            // Writes the old value back to the store for the tests after this one.
            SettingsStore.save();
        }
        // opened while no page is shown (as at a start without the proxy) and cancelled: it closes
        Page page = PageDecoder.currentPage;
        PageDecoder.currentPage = null;
        try {
            THJava.app.handleCommand(THJava.activeSlot, 18);
            // Mode 2 cancels the screen.
            SettingsScreen.current.onChanged(null, 2);
            assertNull(SettingsScreen.current);
        } finally {
            PageDecoder.currentPage = page;
        }
    }

    @Test
    public void j13_languagePackageFromTheServerReplacesTheStrings() throws Exception {
        // op 77 kind 1: language id, variant, the string table
        byte[] table = StoresTest.table("Ende");
        // Language id 5, variant 1; the table's length and bytes follow.
        Emu.rec(77, 1, 5, 1);
        Emu.v(table.length);
        Emu.reply.write(table, 0, table.length);
        Emu.end();
        try {
            assertEquals("Ende", Strings.getString(18).toString());
            assertEquals(5, Strings.languageId);
        } finally {
            // Deletes the store and resets the strings so later tests see the defaults.
            javax.microedition.rms.RecordStore.deleteRecordStore("Languages");
            Strings.strings = new Label[Strings.NUM_STRINGS_FOR_TRANSLATION];
            DefaultStrings.registerDefaultStrings();
        }
    }

    @Test
    public void j14_textSizeIsStoredAndThePageAskedForAgain() throws Exception {
        byte before = SettingsStore.textSize;
        THJava.app.setTextSize("", 2);
        assertTrue(Emu.request().indexOf("<url," + PageDecoder.currentPage.getUrl() + ">") >= 0);
        SettingsStore.textSize = before;
        SettingsStore.loadedOk = false;
        SettingsStore.load();
        // setTextSize(…, 2) is stored as 3, so restoring passes before - 1.
        assertEquals(3, SettingsStore.textSize);
        THJava.app.setTextSize("", before - 1);
        Emu.request();
        // op 76 lists language 7's font, op 2 stores per size of the profile the base font (no glyphs)
        // and language 7's (U+0416, 3 wide, rows "###" and "#.#"), op 90 loads them; then a pack of label mode 1
        byte[] table = StoresTest.table("Ende");
        table[2] = (byte) 0x81; // label mode 1, after the two-byte count
        int profile = SettingsStore.textSize;
        Emu.rec(76, 0, 1, 1, "Test|7|1");
        for (int i = 0; i < 6; i++) {
            // Three sizes for each of the two fonts.
            int size = FontLoader.glyphIndex(profile, i % 3);
            // U+0416 is 0x04 0x16, 3 wide; 0xE0 and 0xA0 have top bits 111 and 101, the rows "###"
            // and "#.#".
            byte[] font = i < 3 ? new byte[] {0, 0, 0, 5, (byte) size, 2, 2, 0, 0}
                : new byte[] {0, 0, 0, 10, (byte) size, 2, 2, 0, 1, 0x04, 0x16, 3, (byte) 0xE0, (byte) 0xA0};
            Emu.rec(2, profile, i < 3 ? 0 : 7, size, font.length);
            Emu.reply.write(font, 0, font.length);
        }
        Emu.rec(90);
        Emu.rec(77, 1, 7, 1, table.length);
        Emu.reply.write(table, 0, table.length);
        Emu.end();
        Emu.request(); // the pack asks for the language list
        try {
            Label label = new Label("\u0416");
            assertEquals(3, label.measureWidth(PageDecoder.selectFont(1, false), SoftKeyBar.smallFont));
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(3, 2);
            label.draw(image.getGraphics(), 0, 0, PageDecoder.selectFont(1, false), 0);
            int[] rgb = new int[6];
            image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
            String drawn = "";
            // The two rows read in order, black as '#', give "###" + "#.#".
            for (int i = 0; i < 6; i++) drawn += (rgb[i] & 0xffffff) == 0 ? "#" : ".";
            assertEquals("####.#", drawn);
        } finally {
            javax.microedition.rms.RecordStore.deleteRecordStore("Languages");
            Strings.strings = new Label[Strings.NUM_STRINGS_FOR_TRANSLATION];
            DefaultStrings.registerDefaultStrings();
            // Puts back label mode and the fonts for later tests.
            Label.mode = 0;
            BitmapFont.deleteFonts(-1);
            PageDecoder.resetFonts();
        }
    }

    /** While set, the web server below sends the first half of a body and waits for it before the rest. */
    static java.util.concurrent.CountDownLatch gate = null;
    /** Cleared, the web server below ignores a Range and sends the whole body with 200. */
    static boolean ranges = true;

    /** An HTTP server (the web, not the proxy) answering every path with body; it notes the paths asked. */
    static com.sun.net.httpserver.HttpServer serve(final byte[] body, final java.util.Vector paths, final String disposition) throws Exception {
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
                paths.addElement(x.getRequestURI().getPath());
                if (disposition != null) x.getResponseHeaders().add("Content-Disposition", disposition);
                String range = x.getRequestHeaders().getFirst("Range");
                // "bytes=8-" gives 8: substring(6) skips "bytes=".
                int from = range == null || !ranges ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                int half = (body.length - from) / 2;
                // 206 for a resumed range, else 200, with the length of what is left.
                x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                x.getResponseBody().write(body, from, half);
                x.getResponseBody().flush();
                // The second half is held back while gate is set.
                try { if (gate != null) gate.await(); } catch (InterruptedException e) {}
                x.getResponseBody().write(body, from + half, body.length - from - half);
                x.close();
            }
        });
        http.start();
        return http;
    }

    /** Picks a row of the list the program shows (its select command, 25). */
    static void choose(int row) throws Exception {
        // Waits at most 3 s for the list to show; key 25 below selects.
        for (int i = 0; i < 30 && !(Screen2.overlay instanceof ListMenu); i++) Thread.sleep(100);
        ListMenu menu = (ListMenu) Screen2.overlay;
        menu.selected = row;
        menu.onKeyReleased(25);
        Thread.sleep(300);
    }

    @Test
    public void j15_downloadOfferedByTheProxyIsSavedToAFile() throws Exception {
        // 16 bytes; the server's first half is 8, the size the file is cut back to below.
        final byte[] body = "downloaded bytes".getBytes();
        com.sun.net.httpserver.HttpServer http = serve(body, new java.util.Vector(), "attachment; filename=notes.txt");
        // a new file: the file system stand-in gives its folder's free space
        java.io.File dir = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        java.io.File saved = new java.io.File(dir, "notes.txt");
        // Deleted so the length wait below sees only the new file.
        saved.delete();
        BrowserStore.savePages.removeAllElements();
        gate = new java.util.concurrent.CountDownLatch(1);
        try {
            Emu.rec(97, 1, "http://127.0.0.1:" + http.getAddress().getPort() + "/notes.txt", "", "text/plain");
            Emu.end();
            choose(0); // save
            choose(0); // the first root, c/
            choose(0); // save here
            // Half way, with the download's dialog up, the proxy sends a dialog: it is shown.
            for (int i = 0; i < 30 && (PageLoader.current == null || PageLoader.current.getPendingKey() != 33); i++) Thread.sleep(100);
            Emu.rec(33, 1, "Still there?", 48, 0, 20, 0);
            Emu.end();
            for (int i = 0; i < 30 && PageLoader.current.getPendingKey() == 33; i++) Thread.sleep(100);
            assertEquals(-1, PageLoader.current.getPendingKey());
            press(SoftKeyBar.leftKeyCode); // closes it
            press(SoftKeyBar.leftKeyCode); // hides the download's dialog
            // The folders to save the page in are opened while the download goes on: the download
            // is still copied and is not listed as a saved page.
            THJava.app.handleCommand(THJava.activeSlot, 190);
            for (int i = 0; i < 30 && !(Screen2.overlay instanceof ListMenu); i++) Thread.sleep(100);
            // Released only once the folder list is open, so the copy ends while it shows.
            gate.countDown();
            for (int i = 0; i < 30 && saved.length() < body.length; i++) Thread.sleep(100);
            assertArrayEquals(body, java.nio.file.Files.readAllBytes(saved.toPath()));
            // A restart with the download half done: the task is saved at exit and loaded at start.
            DownloadTask task = (DownloadTask) DownloadTask.tasks.lastElement();
            for (int i = 0; i < 30 && task.state != 3; i++) Thread.sleep(100);
            assertEquals(3, task.state);
            assertEquals(-1, BrowserStore.savePages.indexOf("/c/notes.txt"));
            // Command 2 closes the folder list.
            THJava.app.handleCommand(THJava.activeSlot, 2);
            // Fakes a download cut off after its first 8 bytes.
            task.state = 0;
            task.bytesDone = 8;
            new java.io.RandomAccessFile(saved, "rw").setLength(8);
            // a task that has had no answer yet (no name, no size) is not saved; the others are
            DownloadTask.tasks.addElement(new DownloadTask(6, (byte) 2, 0));
            DownloadTask.saveTasks();
            DownloadTask.tasks.removeAllElements();
            DownloadTask.loadTasks();
            // The unanswered task was not saved, so the last loaded task is this download.
            task = (DownloadTask) DownloadTask.tasks.lastElement();
            // The download list (command 167) shows it; its menu pauses and resumes it, and the
            // resumed download asks for the rest and completes the file.
            THJava.app.handleCommand(THJava.activeSlot, 167);
            ListMenu list = (ListMenu) Screen2.overlay;
            assertEquals(32, list.getPendingKey());
            list.selected = DownloadTask.tasks.size() - 1;
            // Command 165 pauses it (state 1); command 166 resumes it from byte 8.
            THJava.app.handleCommand(THJava.activeSlot, 165);
            assertEquals(1, task.state);
            THJava.app.handleCommand(THJava.activeSlot, 166);
            for (int i = 0; i < 30 && task.state != 3; i++) Thread.sleep(100);
            assertArrayEquals(body, java.nio.file.Files.readAllBytes(saved.toPath()));
            // resumed from a server that ignores the range and sends the whole file again
            ranges = false;
            task.state = 1;
            task.bytesDone = 8;
            new java.io.RandomAccessFile(saved, "rw").setLength(8);
            THJava.app.handleCommand(THJava.activeSlot, 166);
            for (int i = 0; i < 30 && task.state != 3; i++) Thread.sleep(100);
            assertArrayEquals(body, java.nio.file.Files.readAllBytes(saved.toPath()));
            THJava.app.handleCommand(THJava.activeSlot, 2);
            assertFalse(Screen2.overlay instanceof ListMenu);
        } finally {
            // Lets a handler still waiting return before the server stops; the statics go back for
            // other tests.
            gate.countDown();
            gate = null;
            ranges = true;
            http.stop(0);
        }
    }

    @Test
    public void j16_playOnAVideoItemFetchesItsClipAndPlaysItToItsEnd() throws Exception {
        // a 3GPP clip: "ftyp", then "moov" holding an "mvhd" (version 0, times, time scale 1000, duration 1000): 1 s
        java.io.ByteArrayOutputStream clip = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream box = new java.io.DataOutputStream(clip);
        // ftyp box of 16 bytes: size and type (8), brand "3gp4" (4), a zero int (4).
        box.writeInt(16);
        box.writeBytes("ftyp3gp4");
        box.writeInt(0);
        // moov of 36 = its 8-byte header + the 28-byte mvhd.
        box.writeInt(36);
        box.writeBytes("moov");
        // mvhd of 28 = header (8), version and flags (4), two times (8), time scale (4), duration
        // (4); 1000 / 1000 is 1 s.
        box.writeInt(28);
        box.writeBytes("mvhd");
        box.writeInt(0);
        box.writeLong(0);
        box.writeInt(1000);
        box.writeInt(1000);
        java.util.Vector fetched = new java.util.Vector();
        com.sun.net.httpserver.HttpServer http = serve(clip.toByteArray(), fetched, null);
        String host = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            Emu.rec(38, pageId, pageId);
            pageId++;
            Emu.rec(1, 0, 100, 0);
            Emu.rec(3, "http://example.org/v", "Video", 0, 0);
            Emu.rec(28, 1, 0, 0, 352, 600, 352, 600, 0);
            // op 42 mode 0: a video item with its player buttons, in a box of its own (id 2) narrower than the screen
            Emu.rec(28, 2, 0, 0, 320, 560, 320, 560, 1);
            Emu.rec(42, 0, 8, 20, 300, 240, host + "/video/");
            Emu.rec(29, 0);
            Emu.rec(16);
            Emu.sendPage("http://example.org/v");
            IconButton play = (IconButton) PageDecoderTest.children(IconButton.class, PageDecoder.currentPage.findBox(2)).elementAt(0);
            assertEquals(1, play.shape);
            play.containsPoint(play.left + 2, play.top + 2);
            Thread.sleep(300);
            // the first play asks whether to load media; OK
            press(SoftKeyBar.leftKeyCode);
            // The length of the address goes in decimal before it.
            assertEquals("<GV " + (host + "/video/").length() + " " + host + "/video/>\r\n", Emu.request());
            // op 42 mode 2: id|segment url prefix|state|segments; segment N is PREFIX + N + ".3gp"
            Emu.rec(42, 2, 0, 0, 0, 0, "0|" + host + "/clip|finished|0,");
            Emu.end();
            for (int i = 0; i < 30 && fetched.isEmpty(); i++) Thread.sleep(100);
            // Segment 0 is fetched as the prefix + "0.3gp".
            assertEquals("/clip0.3gp", fetched.elementAt(0));
            // the player starts (the play button shows pause) and, left alone, ends after the clip's second:
            // END_OF_MEDIA with the loader done releases it and frees the slot
            VideoPlayer player = (VideoPlayer) PageDecoderTest.children(VideoPlayer.class, PageDecoder.currentPage.findBox(2)).elementAt(0);
            // Waits at most 3 s for STARTED.
            for (int i = 0; i < 300 && VideoPlayer.getLastEvent(player) != javax.microedition.media.PlayerListener.STARTED; i++) Thread.sleep(10);
            assertTrue(player.isPlaying());
            // Variant 0 is the pause glyph while playing; 1 after the end.
            assertEquals(0, play.variant);
            // the display thread busy past the end: the ticker leaves the ended player to handleEvent
            Display.getDisplay(THJava.app).callSerially(() -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            });
            // Releasing the player clears the slot's view; waits at most 5 s.
            for (int i = 0; i < 50 && TabSlots.slotViews[THJava.activeSlot] != null; i++) Thread.sleep(100);
            assertNull(TabSlots.slotViews[THJava.activeSlot]);
            assertFalse(player.isPlaying());
            assertEquals(1, play.variant);
            // and drawn as ended: the play glyph (a triangle) leaves blank where the pause glyph's right bar stood
            int[] pixel = new int[1];
            // 2 px right of and 3 px above the button's centre, in buffer coordinates.
            THJava.app.getCanvas().buffer.getRGB(pixel, 0, 1, (play.left + play.right >> 1) + 2 - play.parent.getScreenX(),
                (play.top + play.bottom >> 1) - 3 - play.parent.getScreenY(), 1, 1);
            assertTrue((pixel[0] & 0xFFFFFF) != 0);
            // a tap on the plus button leaves the drawing's clip as it found it
            IconButton plus = (IconButton) PageDecoderTest.children(IconButton.class, PageDecoder.currentPage.findBox(2)).elementAt(2);
            assertEquals(3, plus.shape);
            javax.microedition.lcdui.Graphics g = PageDecoder.graphics;
            int[] before = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            plus.containsPoint(plus.left + 2, plus.top + 2);
            assertArrayEquals(before, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
            // a streamed clip (type 2): its port goes after the host, however deep the path
            java.lang.reflect.Field loaderField = VideoPlayer.class.getDeclaredField("loader");
            loaderField.setAccessible(true);
            VideoPlayer stream = new VideoPlayer(8, 20, 300, 240, "s", PageDecoder.currentPage.root);
            Loader loader = new Loader(stream);
            loaderField.set(stream, loader);
            stream.mediaType = 2;
            stream.setSource("0|rtsp://127.0.0.1/live/a/clip|finished|0,");
            // 554, RTSP's default port, goes in after the host.
            assertEquals("rtsp://127.0.0.1:554/live/a/clip", loader.filePrefix);
            // fetch() just before the paused loader waits for it still wakes it (it then ends: the server has finished)
            loader = new Loader(stream);
            loader.paused = true;
            loader.state = "finished";
            // With the loader's monitor held, its thread blocks on it; fetch() then comes before
            // the loader can wait.
            synchronized (loader) {
                loader.start();
                for (int i = 0; i < 300 && loader.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
                loader.fetch();
            }
            for (int i = 0; i < 100 && loader.status != 2; i++) Thread.sleep(10);
            assertEquals(2, loader.status);
            // the loader's ready signal just before startPlayer waits for it still reaches it
            loader = new Loader(stream);
            loaderField.set(stream, loader);
            Thread starter = new Thread(stream::startPlayer);
            // The same order for startPlayer: the signal is sent while the starter is still
            // blocked.
            synchronized (loader) {
                starter.start();
                for (int i = 0; i < 300 && starter.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
                loader.paused = true;
                loader.notifyAll();
            }
            starter.join(2000);
            assertFalse(starter.isAlive());
            // Clears the slot view startPlayer may have set.
            TabSlots.slotViews[THJava.activeSlot] = null;
            // a player without a video control is still closed, and its ticker stopped, on release
            boolean[] closed = new boolean[1];
            java.lang.reflect.Field playerField = VideoPlayer.class.getDeclaredField("player");
            playerField.setAccessible(true);
            playerField.set(stream, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {javax.microedition.media.Player.class}, (p, m, a) -> {
                    closed[0] |= m.getName().equals("close");
                    return null;
                }));
            // Set on the player, so release can stop it.
            Ticker ticker = stream.ticker = new Ticker(stream);
            stream.release();
            assertTrue(closed[0]);
            assertFalse(ticker.running);
            // a segment whose server cannot be reached leaves the player unpaused and no connection open
            loader = new Loader(stream);
            stream.mediaType = 1;
            // Port 1 is taken to be unreachable.
            loader.filePrefix = "http://127.0.0.1:1/clip";
            loader.segmentList = "0,";
            loader.state = "started";
            loader.start();
            for (int i = 0; i < 300 && !loader.paused; i++) Thread.sleep(10);
            assertFalse(stream.downloading);
            assertNull(loader.connection);
            // Stops the loader and wakes it so its thread ends.
            loader.stopped = true;
            loader.fetch();
        } finally {
            http.stop(0);
        }
    }

    /** Taps the settings form's text field with that tab index, types text on the keys and Enter. */
    static void fill(int tabIndex, String text) throws Exception {
        java.util.Vector items = SettingsScreen.current.context.getBaseLayer().children;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof TextField && ((TextField) items.elementAt(i)).tabIndex == tabIndex) {
                TextField field = (TextField) items.elementAt(i);
                field.containsPoint(field.left + 2, field.top + 2);
                for (int c = 0; c < text.length(); c++) press(text.charAt(c));
                // Key 10 is Enter.
                press(10);
            }
        }
    }

    @Test
    public void j17_tellAFriendSmsReachesTheProxy() throws Exception {
        THJava.app.handleCommand(THJava.activeSlot, 24);
        tap(item(2));
        assertEquals(SettingsScreen.MODE_WRITE_SMS, SettingsScreen.mode);
        fill(0, "5550123");
        fill(2, "look at this");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            SettingsScreen.current.onChanged(null, 1);
            // recipient, subject (none) and body, each as "LENGTH TEXT "
            assertTrue(Emu.request().indexOf("\n<SM 7 5550123 0 12 look at this  >") > 0);
        } finally {
            System.setOut(stdout);
        }
        // the SMS went out through the sms: connection (the stand-in prints it), then the success dialog (58, 212)
        assertTrue(out.toString(), out.toString().matches("(?s).*SMS to sms://5550123: .*look at this.*"));
        java.lang.reflect.Field title = PageLoader.class.getDeclaredField("titleText");
        title.setAccessible(true);
        assertSame(Strings.getString(58), title.get(PageLoader.current));
        // A private message (command 180): an empty one is not sent and the box stays; a typed one
        // goes out as "<PM 0 HEXLEN TEXT>".
        THJava.app.handleCommand(THJava.activeSlot, 180);
        // The empty text is not sent and the box stays, so the next call types into it.
        typeAndDialogOk("");
        typeAndDialogOk("hello there");
        // "b" is 11 in hex, the length of "hello there".
        assertEquals("<PM 0 b hello there>\r\n", Emu.request());
    }

    @Test
    public void j18_widgetsAreInstalledOpenedAndRemovedAndMenuAdvertsOpen() throws Exception {
        // op 103 with a length that cannot be read: no adverts, and the menu still opens
        Emu.reply.write(new byte[] {0, 0, 0, 1}, 0, 4);
        Emu.v(2);
        Emu.v(1);
        bytes("Ad");
        bytes("http://ad.example/");
        Emu.v(9);
        Emu.v(1);
        // Five varint bytes: 0x0f and four 0x7f groups give 0xFFFFFFFF, -1 as an int.
        Emu.reply.write(new byte[] {0x0f, 0x7f, 0x7f, 0x7f, (byte) 0xff}, 0, 5);
        sendBody(103);
        // Command 1 opens the menu; command 127 closes it.
        THJava.app.handleCommand(THJava.activeSlot, 1);
        assertNotNull(SoftKeyBar.activePanel);
        THJava.app.handleCommand(THJava.activeSlot, 127);
        // op 103: the menu adverts (version, count, type 1, title, address, number), kept for the next start
        Emu.reply.write(new byte[] {0, 0, 0, 1}, 0, 4);
        Emu.v(1);
        Emu.v(1);
        bytes("Ad");
        bytes("http://ad.example/");
        Emu.v(9);
        byte[] adverts = sendBody(103);
        THJava.app.handleCommand(THJava.activeSlot, 24);
        THJava.app.handleCommand(THJava.activeSlot, 1);
        // Key 8 opens the advert: the position, then "<SID 1 9>" and its address.
        SoftKeyBar.activePanel.handleKey(8);
        assertEquals(PageDecoder.getPositionXml() + "<SID 1 9>\r\n<url,http://ad.example/>\r\n", Emu.request());
        // The body is kept as sent, as record 1 of "menuadv".
        assertArrayEquals(adverts, javax.microedition.rms.RecordStore.openRecordStore("menuadv", false).getRecord(1));
        page("http://ad.example/", "Ad");

        // op 80: the search providers (version, count, then title, count, data each); the first is the search field's hint
        Emu.reply.write(new byte[] {0, 0, 0, 1}, 0, 4);
        Emu.v(2);
        bytes("Web");
        Emu.v(0);
        bytes("");
        bytes("Pages");
        Emu.v(0);
        bytes("");
        sendBody(80);
        THJava.app.handleCommand(THJava.activeSlot, 24);
        assertEquals("Web", ((EntryData) BrowserStore.statusBarRecords.elementAt(BrowserStore.statusBarIndex)).title);
        // the search button (itemType 4) offers them (command 147); the second is chosen
        tap(item(4));
        // The two keys leave the second provider chosen.
        SoftKeyBar.activePanel.handleKey(6);
        SoftKeyBar.activePanel.handleKey(8);
        assertEquals(1, BrowserStore.statusBarIndex);
        // opened again, the menu highlights the one chosen
        tap(item(4));
        assertEquals(1, SoftKeyBar.activePanel.selectedIndex);
        SoftKeyBar.activePanel.handleKey(8);
        // the rows start below the tab headers, so a tap on the Widgets header opens that tab
        java.util.Vector tabs = PageDecoderTest.children(AccountList.class, PageDecoder.currentPage.root);
        // The third AccountList is the Widgets tab header.
        AccountList widgets = (AccountList) tabs.elementAt(2);
        assertEquals(1, widgets.mode);
        Screen2 canvas = THJava.app.getCanvas();
        canvas.pointerPressed((widgets.left + widgets.right) / 2, (widgets.top + widgets.bottom) / 2);
        canvas.pointerReleased((widgets.left + widgets.right) / 2, (widgets.top + widgets.bottom) / 2);
        // The screen's width and its height less the action bar's row.
        String size = canvas.getScreenWidth() + " " + (canvas.getScreenHeight() - ActionBar.rowHeight);
        assertEquals("<WG 1 " + size + ">\r\n", Emu.request());
        // op 91 mode 1, the installed list: list type byte, line offset, version; then 0 id, 2 title, 5 description; 0xFF
        Emu.rec(91, 1, 0);
        Emu.reply.write(1);
        Emu.v(0);
        Emu.v(1);
        Emu.rec(0, 42);
        Emu.rec(2, "Clock");
        // "\n\n" makes the empty tooltip line.
        Emu.rec(5, "Shows\n\nthe time");
        Emu.reply.write(0xff);
        Emu.end();
        assertNotNull(widgetCell(42));
        // its tooltip has an empty line
        widgetCell(42).painter.drawTooltip(javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        // the catalogue (174) asks for op 91 mode 0; a widget of it is shown (177) and installed (175)
        THJava.app.handleCommand(THJava.activeSlot, 174);
        assertEquals("<WG 0 " + size + ">\r\n", Emu.request());
        byte[] png = png();
        Emu.rec(91, 0, 0);
        Emu.reply.write(0);
        Emu.v(0);
        Emu.v(1);
        Emu.rec(0, 43);
        Emu.rec(2, "Notes");
        Emu.rec(5, "Keeps notes");
        Emu.reply.write(3);
        // Field 3: the icon's length, then its PNG bytes.
        Emu.v(png.length);
        Emu.reply.write(png, 0, png.length);
        Emu.rec(4, 0);
        // an installed one sent without an icon
        Emu.rec(0, 44);
        Emu.rec(2, "Memo");
        Emu.rec(4, 1);
        Emu.reply.write(0xff);
        Emu.end();
        widgetCell(44).painter.draw(javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics(), 0, 0, false);
        // shown on its own (177), then Back to the catalogue
        Attachment.selectedItem = widgetCell(44);
        THJava.app.handleCommand(THJava.activeSlot, 177);
        Attachment back = item(131079);
        assertNotNull(back);
        widgets.onChanged(back, 0);
        Attachment.selectedItem = widgetCell(43);
        THJava.app.handleCommand(THJava.activeSlot, 177);
        Attachment install = null;
        java.util.Vector items = PageDecoderTest.children(Attachment.class, PageDecoder.currentPage.root);
        for (int i = 0; i < items.size(); i++) {
            install = ((Attachment) items.elementAt(i)).itemType == 65543 ? (Attachment) items.elementAt(i) : install;
        }
        widgets.onChanged(install, 0);
        assertEquals("<WG 3 43>\r\n", Emu.request());
        Emu.rec(91, 3, 0);
        Emu.reply.write(3);
        Emu.rec(0, 43);
        Emu.rec(4, 1);
        Emu.reply.write(0xff);
        Emu.end();
        // the installed list (173) now has it; it opens (178) and is removed (176)
        THJava.app.handleCommand(THJava.activeSlot, 173);
        Attachment.selectedItem = widgetCell(43);
        THJava.app.handleCommand(THJava.activeSlot, 178);
        assertEquals("<WG 2 " + size + " 43 0>\r\n", Emu.request());
        page("http://local/widget", "Widget");
        // Goes back from the widget's page to page 1.
        PageDecoder.switchToPage(1);
        Attachment.selectedItem = widgetCell(43);
        THJava.app.handleCommand(THJava.activeSlot, 176);
        assertEquals("<WG 4 43>\r\n", Emu.request());
        Emu.rec(91, 4, 0);
        Emu.reply.write(4);
        Emu.rec(0, 43);
        Emu.rec(4, 0);
        Emu.reply.write(0xff);
        Emu.end();
        // Only the removed widget is gone.
        assertNull(widgetCell(43));
        assertNotNull(widgetCell(42));
    }

    /** The widgets tab's cell that shows widget id, or null. */
    static Attachment widgetCell(int id) {
        java.util.Vector cells = PageDecoderTest.children(Attachment.class, PageDecoder.currentPage.root);
        for (int i = 0; i < cells.size(); i++) {
            InstalledWidget w = ((Attachment) cells.elementAt(i)).painter;
            if (w != null && w.id == id && ((Attachment) cells.elementAt(i)).itemType == 7) {
                return (Attachment) cells.elementAt(i);
            }
        }
        return null;
    }

    static void bytes(String text) {
        // The length is in chars, which equals the byte count only for ASCII text.
        Emu.v(text.length());
        Emu.reply.write(text.getBytes(), 0, text.length());
    }

    /** Sends what was built so far as the length-prefixed body of one record of that op; returns the body. */
    static byte[] sendBody(int op) throws Exception {
        // What was built becomes the body, written after the op and its length.
        byte[] body = Emu.take();
        Emu.reply.write(op);
        Emu.v(body.length);
        Emu.reply.write(body, 0, body.length);
        Emu.end();
        return body;
    }

    @Test
    public void j19_imageOnAPageIsDecodedDrawnAndItsOptionsAsked() throws Exception {
        byte[] png = png();
        Emu.rec(1, 0, 100 + png.length, 0);
        Emu.rec(3, "http://example.org/i", "Image", 0, 0);
        Emu.rec(28, 1, 0, 0, 352, 600, 352, 600, 0);
        // Image id 77, 8 x 6, with its PNG length and bytes after it.
        Emu.rec(12, 0, 0, 8, 6, 77);
        Emu.v(png.length);
        Emu.reply.write(png, 0, png.length);
        Emu.rec(13, 77, 8, 20);
        Emu.rec(16);
        Emu.sendPage("http://example.org/i");
        ImageItem item = (ImageItem) PageDecoderTest.children(ImageItem.class, PageDecoder.currentPage.root).elementAt(0);
        Screen2 canvas = THJava.app.getCanvas();
        // A paint first, so the image is decoded and the item sized.
        canvas.paint(javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        assertNotNull(PageDecoder.currentPage.findImage(77).image);
        assertEquals(8, item.getWidth());
        assertEquals(6, item.getHeight());
        item.appendPosition(1);
        assertEquals("<mp,7,12,0,0,1," + canvas.getWidth() + "," + canvas.getHeight() + ">\r\n", Emu.request());
        // Back held over 800 ms with the cursor on the image opens its options; the first sends no size
        canvas.cursorPosX = item.left - canvas.offsetX + 2;
        canvas.cursorPosY = item.top - canvas.scrollOffsetY + 2;
        canvas.keyPressed(SoftKeyBar.rightKeyCode);
        Thread.sleep(900);
        canvas.keyReleased(SoftKeyBar.rightKeyCode);
        // The image's options are open, pending key 4.
        assertEquals(4, ((ListMenu) Screen2.overlay).getPendingKey());
        // Command 117 asks again without a size: 0,0 in place of the screen's.
        THJava.app.handleCommand(THJava.activeSlot, 117);
        assertEquals("<mp,7,12,0,0,1,0,0>\r\n", Emu.request());
    }

    /** Pixels of the clock's place in the soft-key bar, as the canvas paints it. */
    static int[] clockPixels() {
        Screen2 canvas = THJava.app.getCanvas();
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        // A box as wide as "88:88" plus 2, from 1 px left of clockX.
        int w = SoftKeyBar.menuFont.stringWidth("88:88") + 2;
        int h = SoftKeyBar.menuFont.getHeight();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, SoftKeyBar.clockX - 1, SoftKeyBar.barTopLimit + 3, w, h);
        return rgb;
    }

    @Test
    public void j20_clockIsDrawnInTheBarUnlessSwitchedOff() throws Exception {
        byte format = SettingsStore.clockFormat;
        try {
            SettingsStore.clockFormat = 1;
            int[] on = clockPixels();
            SettingsStore.clockFormat = 0;
            int[] off = clockPixels();
            int differ = 0;
            for (int i = 0; i < on.length; i++) {
                if (on[i] != off[i]) differ++;
            }
            // the time's digits cover a good part of the place
            assertTrue(differ > on.length / 10);
        } finally {
            // Puts the clock format back even after a failed assert.
            SettingsStore.clockFormat = format;
        }
    }

    @Test
    public void j99_exitSavesAndClosesTheConnection() throws Exception {
        // Deleted first, so its return shows the exit saved it.
        javax.microedition.rms.RecordStore.deleteRecordStore("propertiesus");
        THJava.app.handleCommand(THJava.activeSlot, 20);
        // -1: the program has closed the proxy connection.
        assertEquals(-1, Emu.proxy.getInputStream().read());
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("propertiesus"));
        // the download list (j15) is kept for the next start
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("dnld_store"));
    }
}
