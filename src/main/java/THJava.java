import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the canvas and the other parts of the program in startApp, holds the
 * state that all classes share (active slot, device flags, pending requests) and is the central
 * dispatcher for numeric command ids: soft keys, key shortcuts and menu items all end in
 * handleCommand(slot, id). Text requests for the proxy are handed to Loader2.
 */
public class THJava extends MIDlet {

    /**
     * Set both by the constructor and by startApp.
     */
    static THJava app = null;

    // Slots (tabs). PageDecoder.navState keeps 2 bits per slot, so at most 4 fit; the per-slot
    // tables in PageDecoder (slotListTypes, slotFocusItems) have 3 entries.
    static final int maxSlots = 3;
    static int activeSlot = 0;
    static int slotCount = 1;
    /**
     * Goes into the upper 16 bits of each new loader's slotId.
     */
    static int pendingSlot = 0;
    static InputItem[] slotPages = new InputItem[maxSlots];
    static boolean[] slotFlags = new boolean[maxSlots];
    static boolean[] slotFlags2 = new boolean[maxSlots];
    /**
     * -1 stands for no page; a stored low half of 65535 is read back as -1.
     */
    static int currentPageId = -1;
    static int currentPageFlags = 0;
    static int currentSubType = 0;
    static int currentSubFlags = 0;

    // Overlay box, tab bar, shared empty label
    static Box overlay = null;
    static boolean overlayActive = false;
    static ActionBar tabBar = null;
    /**
     * Shared empty label; startApp compares a string from the table with it by identity.
     */
    static Label emptyText = new Label("");

    // Memory: bytes kept free for the page buffer and for recovery after OutOfMemoryError.
    static int memoryReserve = 60000;

    // Device and capability flags. The canvas sets showKeyboardHint, compactHelp and
    // hasQwertyKeyboard itself; the others are detected in startApp before the canvas exists.
    static boolean isBlackBerry = false;
    static boolean isWindowsCeDevice = false;
    static boolean hasQwertyKeyboard = false;
    static boolean isSonyEricsson = false;
    static boolean isSmartphone = false;
    static boolean isP910Device = false;
    static boolean compactHelp = false;
    static boolean showKeyboardHint = false;
    static boolean hasFileConnection = false;
    static boolean fileConnectionFlag = false;
    static boolean hasMessagingApi = false;
    static boolean supportsMpeg4 = false;
    static boolean allowTouch = false;
    static boolean textInputMode = false;
    static boolean singleColumn = false;
    static boolean useListMenus = false;
    static boolean showUrls = false;
    static boolean showStopKey = true;
    static boolean showRetryOption = true;
    static boolean fullPageMode = false;
    static boolean scrollOnLoad = false;
    static boolean scrollToEnd = false;
    static boolean cacheEnabled = false;
    // ListMenu raises this to 2 while a platformRequest runs and sets it back to 1.
    static int platformRequestState = 1;
    static int nextScrollMode = 0;

    // Paint and dialog state
    static boolean needsRefresh = false;
    static boolean pendingReset = false;
    // Set by SettingsScreen on any settings edit; the settings are saved when the form closes.
    static boolean settingsChanged = false;
    static Vector helpItems = null;

    // Item being moved in a favorites list
    static Attachment pendingLink = null;
    static boolean pendingLinkMove = false;
    static int pendingLinkIndex = -1;

    // A request parked while a confirm box is shown (commands 160 and 161 finish it)
    static Object pendingObject = null;
    static StringPair pendingEntry = null;
    static String pendingPrefix = "";
    static boolean prefixOnly = false;
    static String editedText = "";
    static int searchIndex = 0;

    // Session and protocol state
    static boolean initialized = false;
    static int connectionState = 0;
    static String pendingCommands = "";
    static String deviceDataExtra = null;
    static Object fontRequest = null;
    static int errorType = 0;
    // The last request sent per slot, sent again by command 107 (retry) and 7 (reload).
    private static String[] lastRequests = new String[maxSlots];

    // Commands of the TextBox editors (Worker), built from the string table in buildCommands
    static Command cmdPrimary = null;
    static Command cmdClose = null;
    static Command cmdCancel = null;
    static Command cmdMenu = null;
    static Command cmdSettings = null;
    static Command cmdHelp = null;
    static Command cmdExtra = null;

    /**
     * Starts as the shared empty label.
     */
    static Label lowMemoryMessage = emptyText;

    private static Timer idleTimer = null;
    private static TimerTask idleTask = null;
    private static boolean started = false;

    private Screen2 canvas = null;
    ProgressBar progressBar = null;
    Screen pageView = null;
    Screen secondaryPageView = null;
    Screen selectedLink = null;
    Screen activeScreen = null;
    Object activeRequest = null;
    TextField searchField = null;
    Attachment goButton = null;
    int displayMode = 0;
    String findText = "";

    public THJava() {
        app = this;
    }

    /**
     * Runs once; a call after pauseApp only shows the canvas again. Order matters: PageDecoder's
     * static fields read app, the canvas constructor reads the device flags, SettingsStore.load
     * reads the canvas, and SoftKeyBar and ProgressBar measure the canvas.
     */
    protected void startApp() {
        // Every call after the first only resumes painting and shows the canvas again.
        if (started) {
            Screen2.paused = false;
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        started = true;
        // Set again in case the MIDlet instance used here is not the one the constructor stored.
        app = this;
        detectDevice();
        Strings.loadFromStore();
        // loadFromStore registers the defaults when the store cannot be opened or read; a loaded table without string 18 gets them here.
        if (Strings.getString(18) == emptyText) {
            DefaultStrings.registerDefaultStrings();
        }
        buildCommands();
        canvas = new Screen2();
        // A developer store ("propertiesdev") is used in place of the settings store when present.
        SettingsStore.useDevStoreIfPresent();
        SettingsStore.load();
        // A non-blank "Proxy-Server" application property overrides the stored server; surrounding
        // spaces are trimmed.
        String proxy = getAppProperty("Proxy-Server");
        if (proxy != null && proxy.trim().length() > 0) {
            SettingsStore.serverUrl = proxy.trim();
        } else if (SettingsStore.serverUrl == null || SettingsStore.serverUrl.length() == 0) {
            // Used only when neither the property nor the stored settings give a server.
            SettingsStore.serverUrl = "127.0.0.1:8280";
        }
        canvas.initScreen(this);
        // The rotated screen (SettingsStore.landscape) paints paintPasses passes.
        canvas.probeImageSupport();
        Display.getDisplay(this).setCurrent(canvas);
        new SoftKeyBar();
        progressBar = new ProgressBar();
        startSession();
    }

    protected void pauseApp() {
        Screen2.paused = true;
        saveAll();
    }

    /**
     * The program calls destroyApp(true) itself before notifyDestroyed, so this only saves and
     * closes.
     */
    public void destroyApp(boolean unconditional) {
        // Both the idle task and the once-a-second clock on the same timer stop here.
        stopIdleTimer();
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        saveAll();
        // Once per run: the store is read back and deleted at the next start (DownloadTask.loadTasks).
        DownloadTask.saveTasks();
        closeConnections();
    }

    private static void saveAll() {
        // Save errors are dropped so that pause and exit go on.
        try {
            SettingsStore.save();
            saveLists();
        } catch (Exception e) {
        }
    }

    private static void detectDevice() {
        String platform = Drawing.platformName;
        // A null platform name is treated as empty, so all name tests below give false.
        if (platform == null) {
            platform = "";
        }
        // Lower-cased so that the name tests ignore case.
        String lower = platform.toLowerCase();
        isBlackBerry = lower.indexOf("blackberry") >= 0 || classExists("net.rim.device.api.system.Application");
        isWindowsCeDevice = lower.indexOf("windows ce") >= 0 || lower.indexOf("wince") >= 0;
        isSmartphone = lower.indexOf("smartphone") >= 0;
        // Only a name that begins with this counts, not one that merely contains it.
        isSonyEricsson = lower.startsWith("sonyericsson");
        isP910Device = lower.indexOf("p910") >= 0;
        hasFileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
        fileConnectionFlag = hasFileConnection;
        // Saved pages, replayed pages and the favorites bundle need the file system.
        cacheEnabled = hasFileConnection;
        hasMessagingApi = classExists("javax.wireless.messaging.MessageConnection");
        // Throwable is caught because a device without the media API throws an Error, not an
        // Exception.
        try {
            // A null protocol asks for the content types of all protocols.
            String[] types = javax.microedition.media.Manager.getSupportedContentTypes(null);
            for (int i = 0; types != null && i < types.length; i++) {
                // Any content type containing "mp4" counts.
                if (types[i].indexOf("mp4") >= 0) {
                    supportsMpeg4 = true;
                }
            }
        } catch (Throwable t) {
        }
    }

    private static boolean classExists(String name) {
        // Throwable is caught because a missing class can surface as an Error as well as
        // ClassNotFoundException.
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Labels come from the string table; Worker builds cmdExtra itself.
     */
    private static void buildCommands() {
        // Strings.getString gives a Label, hence toString; Cancel and Help are BACK commands, the
        // others OK with rising priority.
        cmdPrimary = new Command(Strings.getString(48).toString(), Command.OK, 1);
        cmdClose = new Command(Strings.getString(128).toString(), Command.OK, 2);
        cmdCancel = new Command(Strings.getString(20).toString(), Command.BACK, 2);
        cmdMenu = new Command(Strings.getString(99).toString(), Command.OK, 4);
        cmdSettings = new Command(Strings.getString(127).toString(), Command.OK, 5);
        cmdHelp = new Command(Strings.getString(26).toString(), Command.BACK, 2);
    }

    /**
     * Called by Strings after the labels were (re)loaded; the canvas may not exist yet.
     */
    final void updateCommands() {
        buildCommands();
        if (canvas != null) {
            canvas.updateSoftKeys();
        }
    }

    final Screen2 getCanvas() {
        return canvas;
    }

    static void repaintCanvas() {
        if (app != null && app.canvas != null) {
            app.canvas.repaint();
        }
    }

    /**
     * Starts the browsing session once: the decoder (which loads the stored lists), the slots,
     * the fonts, the title bar, and the first request to the proxy. A later call only lays the
     * canvas out again (the first paint calls it while the screen height is still changing).
     */
    static void startSession() {
        // After the first start this only lays out the canvas again; the decoder, slots and timer
        // are not rebuilt.
        if (initialized) {
            app.canvas.initScreen(app);
            return;
        }
        // The reply reader uses this decoder (it would otherwise build a second one, which loads
        // the stored lists again).
        Loader2.decoder = new PageDecoder();
        // The download list of the last run, saved at exit
        DownloadTask.loadTasks();
        // resetSlot needs PageDecoder.history, which the decoder constructor creates.
        TabSlots.resetAll();
        new FontLoader();
        PageDecoder.ensureFonts();
        if (tabBar == null) {
            tabBar = new ActionBar(app.canvas.getScreenWidth());
        }
        initialized = true;
        // The clock in the soft-key bar is drawn again every second (TimerTick mode 1 repaints).
        if (idleTimer == null) {
            idleTimer = new Timer();
        }
        // First tick after one second, then every second.
        idleTimer.schedule(new TimerTick(1), 1000L, 1000L);
        showDefaultKeys();
        // The splash stays until the first page (op 1) clears it.
        TabSlots.slotStates[activeSlot] |= 2;
        String home = SettingsStore.homeUrl;
        if (home == null || home.length() == 0) {
            // Used when no home address is stored.
            home = "www.home-page.example";
        }
        // Without a stored language the proxy's first language package is asked for with the page,
        // without a stored language list the list (PageDecoder op 77).
        sendCommand(activeSlot, (Strings.version != 8 ? "<LN 1 8 " + Strings.languageId + ">\r\n"
                : BrowserStore.promptEntries.size() == 0 ? "<LN 0 8 " + BrowserStore.promptMode + ">\r\n" : "") + Loader2.urlRequest(home));
        repaintCanvas();
    }

    /**
     * Accepts any non-empty greeting; its bytes are the proxy's name.
     */
    final boolean acceptGreeting(byte[] greeting) {
        // A null or empty greeting is refused and connectionState is left as it was.
        if (greeting == null || greeting.length == 0) {
            return false;
        }
        Loader2.serverName = BitmapFont.decode(greeting);
        connectionState = 1;
        return true;
    }

    // ---------------------------------------------------------------- requests to the proxy

    /**
     * Hands the request text to a Loader2 thread for the slot, as TextField.submit does. The
     * upper 16 bits of slotId hold the pending slot.
     */
    static void sendCommand(int slot, String request) {
        // An empty request is ignored and does not replace the slot's last request.
        if (request == null || request.length() == 0) {
            return;
        }
        // An out-of-range slot is sent for the active slot.
        if (slot < 0 || slot >= maxSlots) {
            slot = activeSlot;
        }
        // Stored before the thread starts, so reload and retry have it even if starting the loader
        // fails.
        lastRequests[slot] = request;
        try {
            Loader2 loader = new Loader2(request);
            // pendingSlot 2 and slot 1 give 0x20001; the mask keeps the upper half clear of the
            // slot bits.
            loader.slotId = (pendingSlot << 16 & -65536) | slot;
            // Replaces the slot's previous loader reference; running is set before the thread
            // starts.
            Loader2.loaders[slot] = loader;
            loader.running = true;
            new Thread(loader).start();
        } catch (Exception e) {
        }
    }

    /**
     * The request is preceded by the page position (<XY,..>) so the proxy knows the view.
     */
    static void sendCommandWithPrefix(int slot, String request, int flags) {
        sendCommand(slot, PageDecoder.getPositionXml() + request);
    }

    /**
     * A line without a slot goes on the open connection's queue.
     */
    static void queueOutput(String line) {
        Loader2.enqueue(line);
    }

    /**
     * The bytes after a field's first NUL are a request of their own.
     */
    static void sendDataRequest(byte[] data) {
        sendCommand(activeSlot, PageDecoder.getPositionXml() + BitmapFont.decode(data));
    }

    /**
     * Called when the feedback, SMS and e-mail forms close. The SMS and e-mail forms have sent
     * their "<SM ..>" line already; the feedback form is sent here in the same form.
     */
    static void sendFeedback(String title, String recipient, String body) {
        if (SettingsScreen.mode != SettingsScreen.MODE_FEEDBACK) {
            return;
        }
        sendCommand(activeSlot, "<SM " + Drawing.prefixLength(recipient) + Drawing.prefixLength(title)
                + Drawing.prefixLength(body) + " >\r\n");
    }

    /**
     * Sent after the fonts were reset: the page position and the current address, so the proxy
     * renders the page again for the new sizes.
     */
    static String buildRerenderRequest() {
        String url = PageDecoder.urls[activeSlot];
        // Without a stored address the current page's own url is used.
        if (url == null && PageDecoder.currentPage != null) {
            url = PageDecoder.currentPage.getUrl();
        }
        // With no address at all only the position is sent.
        return PageDecoder.getPositionXml() + (url != null ? Loader2.urlRequest(url) : "");
    }

    /**
     * The video quality option travels as "<IQ n>", the form SettingsScreen uses for the volume.
     */
    static String buildVideoTag() {
        return "<IQ " + SettingsStore.videoQuality + ">\r\n";
    }

    // ---------------------------------------------------------------- stored data and memory

    /**
     * A stored user id must hold printable characters only. It is empty until the proxy gives
     * one (the stand-in gives none); an empty id is valid, or SettingsStore.load would drop the
     * stored settings on every start.
     */
    static boolean validateToken(String token) {
        // null is invalid; an empty token passes because the loop never runs.
        if (token == null) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // Only printable ASCII, codes 32 to 126, is accepted.
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the favorites, history and the other stored lists.
     */
    static void saveLists() {
        // The history is null until the decoder has been built.
        if (PageDecoder.history != null) {
            PageDecoder.history.flushHistory();
            PageDecoder.history.flushFavorites();
        }
        BrowserStore.saveSavePages();
        BrowserStore.saveLpk();
        BrowserStore.saveDprompts();
        BrowserStore.saveStatusBar();
    }

    /**
     * Frees pages of other slots, cached images and fonts until bytes are free. keep is the
     * object the caller still uses; it is not released.
     */
    static void reclaimMemory(int bytes, Object keep) {
        Runtime runtime = Runtime.getRuntime();
        // A collection comes first; if that frees enough nothing is released.
        System.gc();
        if (runtime.freeMemory() >= bytes) {
            return;
        }
        for (int i = 0; i < maxSlots; i++) {
            // Other slots' pages are cut; the active slot and the node the caller still uses are
            // kept.
            if (i != activeSlot && TabSlots.headNodes[i] != null && TabSlots.headNodes[i] != keep) {
                TabSlots.truncateSlot(i, -1);
            }
        }
        System.gc();
        if (runtime.freeMemory() >= bytes) {
            return;
        }
        // The font cache goes last, when freeing pages was not enough.
        BitmapFont.clearCache();
        System.gc();
    }

    static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * The record stores are full: the history is the list that may shrink. A negative count
     * means the shortfall is unknown.
     */
    static void checkStorageLimit(int bytesNeeded) {
        if (PageDecoder.history == null) {
            return;
        }
        Vector dated = PageDecoder.history.history;
        // One entry per 100 bytes needed, at least one: 550 bytes drop 5 entries, 50 drop 1; a
        // negative count drops half.
        int drop = bytesNeeded < 0 ? dated.size() >> 1 : Math.max(1, bytesNeeded / 100);
        while (drop-- > 0 && dated.size() > 0) {
            // Entries are removed from the front of the list.
            dated.removeElementAt(0);
        }
        // Marked dirty so that flushHistory writes the shortened list.
        BrowserStore.historyDirty = true;
        PageDecoder.history.flushHistory();
    }

    static void showError(Label message, Object listener) {
        // The message is shown under string 52 as title, in the active slot.
        PageLoader.create(Strings.getString(52), message, 1, 0, 0, activeSlot);
    }

    // ---------------------------------------------------------------- small helpers

    static Vector split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // "a,,b" split on "," gives "a", "" and "b"; a text without the separator gives one part,
        // a trailing separator an empty last part.
        while ((pos = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, pos));
            start = pos + separator.length();
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /**
     * Inserts entry before the first entry with a greater title (ignoring case); the entry may
     * already be in the list, it is moved.
     */
    static void insertSorted(Vector entries, EntryData entry) {
        // Removed first so the entry is never listed twice; removeElement matches by equals.
        entries.removeElement(entry);
        // A null title sorts as the empty string.
        String title = entry.title == null ? "" : entry.title.toLowerCase();
        int i = 0;
        for (; i < entries.size(); i++) {
            EntryData other = (EntryData) entries.elementAt(i);
            // Entries without a title are never greater, so the new entry goes after them; among
            // equal titles it goes after the existing ones.
            if (other.title != null && other.title.toLowerCase().compareTo(title) > 0) {
                break;
            }
        }
        entries.insertElementAt(entry, i);
    }

    /**
     * Cuts the region (x, y, width, height) out of image.
     */
    static Image cropImage(Image image, int x, int y, int width, int height) {
        // A zero or negative size returns the original image, not a copy.
        if (width <= 0 || height <= 0) {
            return image;
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        // The pixels are built with alpha, so transparent parts stay transparent.
        return Image.createRGBImage(rgb, width, height, true);
    }

    static boolean hasFullGrid(int mode) {
        return mode > 0;
    }

    static String getPendingText() {
        return Popup.pendingText == null ? "" : Popup.pendingText;
    }

    final Screen2 getCurrentEntry() {
        return canvas;
    }

    static void syncMarkerPosition() {
        repaintCanvas();
    }

    // ---------------------------------------------------------------- soft keys and timers

    /**
     * Menu on the left, Exit on the right; SoftKeyBar.setPanel then puts Stop, Cancel, Close or
     * Back on the right when the slot state asks for it.
     */
    static void showDefaultKeys() {
        // Command 1 opens the main menu and command 20 exits (handleCommand).
        SoftKeyBar.instance.setItem(Strings.getString(19), 1, 0);
        SoftKeyBar.instance.setItem(Strings.getString(18), 20, 1);
        SoftKeyBar.setPanel(null);
        app.canvas.updateSoftKeys();
    }

    /**
     * true after a menu, dialog or form opens: the soft-key bar is shown in full and does not
     * hide; false lets it hide again after the idle time.
     */
    static void setMenuOffset(boolean shown) {
        if (shown) {
            stopIdleTimer();
            // The bar is held at its top limit while a menu or dialog is shown.
            SoftKeyBar.barTop = SoftKeyBar.barTopLimit;
        } else {
            startIdleTimer();
        }
        repaintCanvas();
    }

    static void startIdleTimer() {
        stopIdleTimer();
        if (idleTimer == null) {
            idleTimer = new Timer();
        }
        // A new task each time, because a cancelled TimerTask cannot be scheduled again.
        idleTask = new TimerTask() {
            public void run() {
                // Cleared when it runs, so a later stopIdleTimer finds nothing to cancel.
                idleTask = null;
                repaintCanvas();
            }
        };
        // The soft-key bar gets a repaint three seconds after the last menu closed.
        idleTimer.schedule(idleTask, 3000L);
    }

    static void stopIdleTimer() {
        // Read and cleared before cancel, so the task is cancelled at most once.
        TimerTask t = idleTask;
        idleTask = null;
        if (t != null) {
            t.cancel();
        }
    }

    static void cancelLinkMove() {
        pendingLinkMove = false;
        pendingLink = null;
        pendingLinkIndex = -1;
        AccountList.needsRebuild = true;
        AccountList.needsRepaint = true;
        AccountList.rebuildLayout();
        app.canvas.updateSoftKeys();
        repaintCanvas();
    }

    // ---------------------------------------------------------------- slots

    /**
     * Opens target: its stored page if it has one, otherwise the start page.
     */
    static void switchToSlot(short current, short target) {
        releaseSlot(current);
        activeSlot = target;
        // Low half is the page id, high half the page flags: 0x0003FFFF gives id -1 and flags 3.
        currentPageId = TabSlots.slotIds[target] & 65535;
        if (currentPageId == 65535) {
            currentPageId = -1;
        }
        currentPageFlags = (TabSlots.slotIds[target] >> 16) & 65535;
        currentSubType = TabSlots.slotSubTypes[target] & 65535;
        currentSubFlags = (TabSlots.slotSubTypes[target] >> 16) & 65535;
        // Bit 2 marks the slot as visible; releaseSlot clears it.
        TabSlots.slotStates[target] |= 2;
        if (!showPage(target, currentPageId)) {
            // navState holds 2 bits per slot: for slot 2 the shift is 4.
            PageDecoder.switchToPage((PageDecoder.navState >> (target << 1)) & 3);
        }
        repaintCanvas();
    }

    /**
     * The slot being left keeps its page nodes; its scroll state is saved, its video hidden and
     * it no longer counts as visible.
     */
    static void releaseSlot(int slot) {
        if (slot < 0 || slot >= maxSlots) {
            return;
        }
        TabSlots.refreshSlot(slot);
        if (TabSlots.slotViews[slot] != null) {
            TabSlots.slotViews[slot].hideVideo();
        }
        TabSlots.slotStates[slot] &= ~2;
    }

    private static boolean showPage(int slot, int id) {
        TabSlots node = TabSlots.findNode(slot, id);
        // A negative id, a missing node or a node without a page is not shown, and the caller
        // falls back.
        if (id < 0 || node == null || node.view == null) {
            return false;
        }
        PageDecoder.currentPage = node.view;
        currentPageId = id;
        // Only the low half changes; the flags in the high half are kept.
        TabSlots.slotIds[slot] = (TabSlots.slotIds[slot] & -65536) | (id & 65535);
        TabSlots.selectNode(slot, id);
        // The canvas clears its map and draws the page into it first.
        app.canvas.resetView();
        app.canvas.layoutDone();
        return true;
    }

    /**
     * Tabs are chained through TabSlots.slotLinks: the high half is the next slot (a value
     * above maxSlots ends the chain: TabSlots.findLastSlot is the last tab), the low half the
     * previous one (0xFFFF for the first: TabSlots.findFirstSlot).
     */
    private static void openTab() {
        int slot;
        // Nothing happens when all slots are in use or none is free.
        if (slotCount >= maxSlots || (slot = TabSlots.findFreeSlot()) < 0) {
            return;
        }
        String request = TabSlots.newTabRequest;
        TabSlots.newTabRequest = "";
        int last = TabSlots.findLastSlot();
        // The last tab's next link becomes the new slot; its previous link is kept.
        TabSlots.slotLinks[last] = (slot << 16) | (TabSlots.slotLinks[last] & 65535);
        // maxSlots + 3 (6 with three slots) marks the new slot as the end of the chain; its
        // previous is the old last tab.
        TabSlots.slotLinks[slot] = ((maxSlots + 3) << 16) | last;
        slotCount++;
        // Switched first, so the parked request goes to the new tab, which is now active.
        TabSlots.switchTo((short) activeSlot, (short) slot);
        if (request != null && request.length() > 0) {
            sendCommand(activeSlot, request);
        }
        repaintCanvas();
    }

    private static void closeTab() {
        if (slotCount <= 1) {
            return;
        }
        // The closing tab is unlinked: its previous and next tabs point at each other.
        int slot = activeSlot;
        int next = TabSlots.getNextSlot(slot);
        int prev = TabSlots.getPreviousSlot(slot);
        if (prev >= 0) {
            TabSlots.slotLinks[prev] = (next << 16) | (TabSlots.slotLinks[prev] & 65535);
        }
        // Only a next value below maxSlots is a real slot.
        if (next < maxSlots) {
            // Without a previous tab the next one becomes the first, stored as 65535.
            TabSlots.slotLinks[next] = (TabSlots.slotLinks[next] & -65536) | (prev >= 0 ? prev : 65535);
        }
        // The next tab is preferred; at the end of the chain the previous one is shown.
        int target = next < maxSlots ? next : prev;
        TabSlots.switchTo((short) slot, (short) target);
        // Reset only after switching away from it.
        TabSlots.resetSlot(slot);
        slotCount--;
        repaintCanvas();
    }

    private static void nextTab(boolean forward) {
        if (slotCount <= 1) {
            return;
        }
        int target = forward ? TabSlots.getNextSlot(activeSlot) : TabSlots.getPreviousSlot(activeSlot);
        // At either end of the chain the target wraps to the other end.
        if (target < 0 || target >= maxSlots) {
            // Wrap around the chain.
            target = forward ? TabSlots.findFirstSlot() : TabSlots.findLastSlot();
        }
        if (target != activeSlot) {
            TabSlots.switchTo((short) activeSlot, (short) target);
        }
    }

    /**
     * After the session ended with one slot: the slot shows its start page again.
     */
    final void showSlot() {
        PageDecoder.switchToPage((PageDecoder.navState >> (activeSlot << 1)) & 3);
        repaintCanvas();
    }

    final void resetProgress(int slot) {
        progressBar.setProgress(slot, 0);
    }

    final void closeConnections() {
        try {
            if (Loader2.connection != null) {
                Loader2.connection.close();
            }
        } catch (Exception e) {
        }
        Loader2.connection = null;
    }

    // ---------------------------------------------------------------- text entry and pages

    /**
     * Opens the on-canvas editor of the given field kind over the page (slot state 512).
     */
    static void openFieldEditor(int kind) {
        // Opened with editing set, so keys go straight into the popup.
        new Popup(kind).editing = true;
        TabSlots.slotStates[activeSlot] |= 512;
        setMenuOffset(true);
        repaintCanvas();
    }

    /**
     * After the native editor closed: the field takes the text and the slot leaves the edit
     * states.
     */
    static void closeFieldEditor(int popupType) {
        if (Popup.active != null) {
            // A negative type only stops typing and does not hand the text to the field; the edit
            // states are cleared either way.
            Popup.active.close(popupType >= 0, false);
        }
        TabSlots.slotStates[activeSlot] &= ~(256 | 512 | 1024);
        nextScrollMode = 0;
        repaintCanvas();
    }

    static void beginPageLoad() {
        ProgressBar.busy[PageDecoder.currentSlot] = true;
        // A URL entry popup survives a page load; any other stops taking keys but stays open.
        if (Popup.active != null && (TabSlots.slotStates[PageDecoder.currentSlot] & 256) == 0) {
            Popup.active.close(false, false);
        }
        pendingLinkMove = false;
        pendingLink = null;
    }

    /**
     * The text of the field being edited when a new page starts is kept as typed.
     */
    static void commitFieldText(byte[] value) {
        // A null value leaves the field's text as it is.
        if (TextField.activeField != null && value != null) {
            TextField.activeField.textBytes = value;
        }
    }

    /**
     * The selected list item is a link: its request is sent for the slot.
     */
    static void handleLinkClick() {
        // The instanceof test also rules out a null focus.
        if (Screen2.focusedWidget instanceof Widget) {
            String request = Screen2.focusedWidget.getMarkupCode();
            if (request != null && request.length() > 0) {
                sendCommand(activeSlot, request);
            }
        }
    }

    static void openAddress(String address) {
        if (address != null && address.length() > 0) {
            sendCommand(activeSlot, Loader2.urlRequest(address));
        }
    }

    /**
     * Attachment items with several status-bar records offer them as a menu (command 147).
     */
    final void showOptionsFor(Attachment item) {
        int count = BrowserStore.statusBarRecords.size();
        // One menu row per status-bar record, and the stored index is selected.
        CommandMenu menu = new CommandMenu(count, 0, SoftKeyBar.barTop, false);
        // link items are shortened to a fixed width: the screen's, less the menu's margins
        menu.setContentWidth(getCanvas().viewWidth);
        for (int i = 0; i < count; i++) {
            menu.addLinkItem(147, (EntryData) BrowserStore.statusBarRecords.elementAt(i), i);
        }
        menu.selectItem(BrowserStore.statusBarIndex);
        showMenu(menu);
    }

    /**
     * Text size: mode is the new textSize minus one. cmd is sent with the request that asks the
     * proxy to render the page again.
     */
    final void setTextSize(String cmd, int mode) {
        // mode 0 stores textSize 1.
        SettingsStore.textSize = (byte) (mode + 1);
        SettingsStore.save();
        // The fonts are made again before the soft-key bar lays itself out with them.
        SoftKeyBar.smallFont = SoftKeyBar.createFont(0);
        SoftKeyBar.menuFont = SoftKeyBar.createFont(1);
        SoftKeyBar.instance.layout();
        PageDecoder.resetFonts();
        // A null cmd is sent as nothing before the re-render request.
        sendCommand(activeSlot, (cmd == null ? "" : cmd) + buildRerenderRequest());
        repaintCanvas();
    }

    // ---------------------------------------------------------------- menus

    private static void showMenu(CommandMenu menu) {
        // Select sends command 101 and Cancel command 127 while a menu is open.
        SoftKeyBar.instance.setItem(Strings.getString(45), 101, 0);
        SoftKeyBar.instance.setItem(Strings.getString(20), 127, 1);
        SoftKeyBar.setPanel(menu);
        setMenuOffset(true);
    }

    /**
     * The main menu of the left soft key. In selection mode (Screen2.keyMode 1) it starts with
     * the selection's own command.
     */
    private static void showMainMenu() {
        // ids, labels and keys are parallel arrays and must keep the same length.
        int[] ids = { 3, 5, 190, 167, 8, 24, 103, 157, 203, 180, 18, 17, 20 };
        int[] labels = { 59, 26, 51, 263, 30, 80, 136, 115, 352, 281, 42, 39, 18 };
        char[] keys = { ' ', ' ', ' ', ' ', '0', '*', '7', ' ', ' ', ' ', ' ', ' ', ' ' };
        // On the favorites list the list commands for the selected row come first: new folder,
        // rename folder, delete, delete all, move (SettingsScreen modes 4/5, AccountList).
        boolean onList = (TabSlots.slotStates[activeSlot] & 1) != 0 && AccountList.activePanel != null && AccountList.activePanel.mode == 2;
        // A saved page's row (itemType 9): rename and delete it instead.
        boolean onSaved = onList && Attachment.selectedItem != null && Attachment.selectedItem.itemType == 9;
        int[] listIds = onSaved ? new int[] { 129, 125 } : new int[] { 130, 132, 105, 106, 134 };
        int[] listLabels = onSaved ? new int[] { 62, 46 } : new int[] { 0, 151, 46, 47, 123 };
        // Room for the fixed entries, the selection entry and the list commands.
        CommandMenu menu = new CommandMenu(ids.length + 1 + (onList ? listIds.length : 0), 0, SoftKeyBar.barTop, false);
        int index = 0;
        // The selection entry appears only in selection mode and when its label exists.
        if (Screen2.keyMode == 1 && Strings.getString(21).length() > 0) {
            menu.addCharItem(36, Strings.getString(21), ' ', index++, null);
        }
        for (int i = 0; onList && i < listIds.length; i++) {
            if (Strings.getString(listLabels[i]).length() > 0) {
                menu.addCharItem(listIds[i], Strings.getString(listLabels[i]), ' ', index++, null);
            }
        }
        // On the widgets tab: the other list (173 installed, 174 catalogue), and Remove (176) for
        // the installed widget chosen there.
        if ((TabSlots.slotStates[activeSlot] & 1) != 0 && AccountList.activePanel != null && AccountList.activePanel.mode == 1) {
            boolean installedList = AccountList.activePanel.listType == 34;
            menu.addCharItem(installedList ? 174 : 173, Strings.getString(installedList ? 276 : 275), ' ', index++, null);
            InstalledWidget chosen = Attachment.selectedItem != null ? Attachment.selectedItem.painter : null;
            if (installedList && chosen != null && chosen.state != 6) {
                menu.addCharItem(176, Strings.getString(171), ' ', index++, null);
            }
        }
        // The proxy's menu adverts (MenuAdvert, op 103), kept in the store "menuadv"
        index += MenuAdvert.populateMenu(menu, index);
        for (int i = 0; i < ids.length; i++) {
            // Entries whose label is not in the string table are left out.
            if (Strings.getString(labels[i]).length() > 0) {
                menu.addCharItem(ids[i], Strings.getString(labels[i]), keys[i], index++, null);
            }
        }
        showMenu(menu);
    }

    /**
     * The download list (ListMenu type 32), a row per task; its Menu key (124) offers pause,
     * resume, stop and delete for the selected row. The keys under it come back when it closes.
     */
    private static void showDownloads(int slot) {
        String[] rows = DownloadTask.getTaskLabels();
        Label[] labels = new Label[rows.length];
        for (int i = 0; i < rows.length; i++) {
            labels[i] = new Label(rows[i]);
        }
        ListMenu list = new ListMenu(labels, Strings.getString(218), 0, 32, slot);
        list.pushScreen();
        list.openMenu();
    }

    /**
     * The widgets tab (AccountList mode 1) shows list type 34 or 35, or with detail one widget of it.
     */
    private static void showWidgets(int listType, Attachment detail) {
        AccountList panel = AccountList.activePanel;
        if (panel != null && panel.mode == 1) {
            panel.listType = listType;
            panel.focusItem = detail;
            // Remembered per slot, so the slot shows the same list when it is opened again.
            PageDecoder.slotListTypes[activeSlot] = (byte) listType;
            PageDecoder.slotFocusItems[activeSlot] = detail;
            AccountList.needsRebuild = true;
            AccountList.needsRepaint = true;
            AccountList.rebuildLayout();
            repaintCanvas();
        }
    }

    /**
     * Help menu: the entries the proxy sent as "name=id" (op 104); the ids are ListMenu type 19
     * actions.
     */
    static void showHelpMenu() {
        // Without entries from the proxy no menu is shown.
        if (helpItems == null || helpItems.size() == 0) {
            return;
        }
        int count = helpItems.size();
        int[] actions = new int[count];
        Label[] labels = new Label[count];
        for (int i = 0; i < count; i++) {
            String item = (String) helpItems.elementAt(i);
            // Split at the last '=', so a name may itself hold '=': "A=B=12" gives the name "A=B"
            // and action 12.
            int eq = item.lastIndexOf('=');
            labels[i] = new Label(item.substring(0, eq));
            actions[i] = Integer.parseInt(item.substring(eq + 1));
        }
        new ListMenu(actions, labels, Strings.getString(58), activeSlot).onShow();
    }

    static void showHelp() {
        if (PageDecoder.currentPage != null) {
            // Asked for only when a page is shown.
            sendCommand(activeSlot, "<HDP 0 0 >\r\n");
        }
    }

    static void showInfo() {
        // The version is the "MIDlet-Version" application property, followed by the proxy's name.
        PageLoader.create(Strings.getString(58), new Label(Strings.getString(58) + " "
                + app.getAppProperty("MIDlet-Version") + "\n" + Loader2.serverName), 1, 0, 0, activeSlot);
    }

    /**
     * URL entry (flag 256) and find-in-page (flag 1024) both edit their text in a Worker TextBox
     * over a Popup.
     */
    private static void openTextEntry(int flag, String text) {
        Popup.text = text;
        // The popup reads Popup.text, set on the line before.
        new Popup(0);
        TabSlots.slotStates[activeSlot] |= flag;
        new Worker(activeSlot).start();
    }

    /**
     * Find in page: the first text item holding findText is highlighted.
     */
    private static void findInPage() {
        String text = app.findText;
        if (text == null || text.length() == 0 || PageDecoder.currentPage == null) {
            return;
        }
        Screen2.focusedWidget = null;
        // Both sides are lower-cased, so the search ignores case.
        findIn(PageDecoder.currentPage.root, text.toLowerCase());
        // The page is drawn again from the match's line, which paints its highlight.
        if (Screen2.focusedWidget != null) {
            // One tab-bar row is left above the match; the scroll never goes above 0.
            app.getCanvas().scrollTo(0, Math.max(0, Screen2.focusedWidget.top - ActionBar.rowHeight));
        }
        repaintCanvas();
    }

    /** The first match is highlighted and focused; every other text item loses an old highlight. */
    private static void findIn(Box box, String text) {
        if (box == null || box.children == null) {
            return;
        }
        for (int i = 0; i < box.children.size(); i++) {
            Object child = box.children.elementAt(i);
            if (child instanceof Box) {
                findIn((Box) child, text);
            } else if (child instanceof InputItem) {
                InputItem item = (InputItem) child;
                String s = item.text == null ? "" : BitmapFont.decode(item.text).toLowerCase();
                int pos = s.indexOf(text);
                // Every text item is reset, so a highlight from an earlier search goes away.
                item.highlightMode = 0;
                // Only the first match in tree order is focused; searchIndex is its position in
                // the text.
                if (pos >= 0 && Screen2.focusedWidget == null) {
                    searchIndex = pos;
                    item.highlightMode = 1;
                    Screen2.focusedWidget = item;
                }
            }
        }
    }

    // ---------------------------------------------------------------- the dispatcher

    /**
     * Every soft key, key shortcut and menu item ends here. Ids that belong to the open Screen
     * (ListMenu, PageLoader) go to its onKeyReleased.
     */
    final void handleCommand(int slot, int id) {
        try {
            // While a Screen overlay is up these ids go to it and nothing below runs.
            if (Screen2.overlay instanceof Screen) {
                switch (id) {
                    case 2:
                    case 25:
                    case 117:
                    case 124:
                    case 127:
                    case 165:
                    case 166:
                    case 169:
                    case 170:
                    case 171:
                    case 9001:
                    case 9002:
                        Screen2.overlay.onKeyReleased(id);
                        return;
                    default:
                        break;
                }
            }
            if (slot < 0 || slot >= maxSlots) {
                slot = activeSlot;
            }
            // A menu item ran and closed its panel: the soft keys go back from Select/Cancel.
            if (SoftKeyBar.activePanel == null && SoftKeyBar.instance.getCommand(0) == 101 && id != 101) {
                showDefaultKeys();
            }
            switch (id) {
                case 0:
                    return;
                case 1:
                case 164:
                    showMainMenu();
                    return;
                case 101:
                    // Select in an open menu panel
                    if (SoftKeyBar.activePanel != null) {
                        // Select acts as FIRE in the panel.
                        SoftKeyBar.activePanel.handleKey(Canvas.FIRE);
                    }
                    return;
                case 90:
                    // A tap outside the edit popup (Screen2.pointerReleased) ends the edit as Enter
                    // does; the tap then goes on to the item under it.
                    if (Popup.active != null) {
                        Popup.active.close();
                    }
                    return;
                case 127:
                    SoftKeyBar.setPanel(null);
                    showDefaultKeys();
                    return;
                case 2:
                case 36:
                    // Cancel: ends the selection mode, or closes the edit popup.
                    if (Screen2.keyMode == 1) {
                        Screen2.keyMode = 0;
                        canvas.selectionRect = null;
                        showDefaultKeys();
                    } else if (Popup.active != null) {
                        // -1 closes the edit without handing the text to the field.
                        closeFieldEditor(-1);
                    } else if (SoftKeyBar.activePanel != null) {
                        SoftKeyBar.setPanel(null);
                        showDefaultKeys();
                    } else if (SettingsScreen.current != null) {
                        SettingsScreen.current.onChanged(null, 2);
                    }
                    repaintCanvas();
                    return;
                case 3:
                    openTextEntry(256, Popup.defaultText != null ? Popup.defaultText : "www.");
                    return;
                case 157:
                    openTextEntry(256, "");
                    return;
                case 103:
                    openTextEntry(1024, app.findText);
                    return;
                case 96:
                    findInPage();
                    // The find bar stays up; Cancel leaves find mode.
                    SoftKeyBar.instance.setItem(Strings.getString(20), 97, 1);
                    return;
                case 97:
                    // Leaves find mode
                    TabSlots.slotStates[slot] &= ~1024;
                    if (Popup.active != null) {
                        Popup.active.close(true, false);
                    }
                    showDefaultKeys();
                    nextScrollMode = 0;
                    repaintCanvas();
                    return;
                case 4:
                    // Forward: the page after the current one in the slot.
                    showPage(slot, currentPageId + 1);
                    return;
                case 5:
                    // Back is pressed: the release (Screen2.handlePendingActions) gives 113 after a
                    // short press, 34 after one held over 800 ms, as BlackBerry's Back command does.
                    Screen2.backPending = true;
                    return;
                case 34:
                    // A long press: a tap at the cursor that an image takes for its options menu
                    // (ImageItem.containsPoint); the bit is for this tap only.
                    Screen2.connectionType |= 1;
                    // The bit is set only for this one activation.
                    canvas.activateAtCursor();
                    Screen2.connectionType &= ~1;
                    return;
                case 113:
                    // Back: the previous page of the slot, or the start page
                    if (!showPage(slot, currentPageId - 1) && (TabSlots.slotStates[slot] & 1) == 0) {
                        PageDecoder.switchToPage((PageDecoder.navState >> (slot << 1)) & 3);
                    }
                    return;
                case 27:
                    // Close a sub page (page subtype 1) and go back
                    currentSubType = 0;
                    currentSubFlags = 0;
                    // Then handled as Back.
                    handleCommand(slot, 113);
                    return;
                case 6:
                    DownloadTask.finishSlot(slot);
                    ProgressBar.busy[slot] = false;
                    activeRequest = null;
                    showDefaultKeys();
                    return;
                case 7:
                case 107:
                    // Reload / retry: the slot's last request again
                    if (lastRequests[slot] != null) {
                        sendCommand(slot, lastRequests[slot]);
                    }
                    return;
                case 8:
                    PageDecoder.switchToPage(2);
                    return;
                case 24:
                    PageDecoder.switchToPage(0);
                    return;
                case 18:
                    new SettingsScreen(SettingsScreen.MODE_SETTINGS).onShow();
                    return;
                case 203:
                    new SettingsScreen(SettingsScreen.MODE_EMAIL).onShow();
                    return;
                case 167:
                    showDownloads(slot);
                    return;
                case 180:
                case 183:
                    // A private message: Worker type 11 sends "<PM 0 LEN TEXT>"
                    new Worker(11, slot).start();
                    return;
                case 178:
                    // An installed widget opened from the widgets tab (AccountList): "<WG 2 w h id state>"
                    sendCommand(slot, InstalledWidget.buildStatusString(Attachment.selectedItem.painter, 2));
                    return;
                case 173:
                case 174:
                    // The widgets tab's installed list (type 34) or catalogue (type 35); an empty one
                    // asks the proxy with "<WG 1 w h>" or "<WG 0 w h>" (AccountList.drawWidgets)
                    showWidgets(id == 173 ? 34 : 35, null);
                    return;
                case 177:
                    // One widget's title and description with its Install or open button and Back
                    if (Attachment.selectedItem != null && Attachment.selectedItem.painter != null) {
                        showWidgets(AccountList.activePanel.listType, Attachment.selectedItem);
                    }
                    return;
                case 175:
                    // Install the catalogue entry: "<WG 3 id>"; the proxy's op 91 type 3 stores it
                    sendCommand(slot, InstalledWidget.buildStatusString(Attachment.selectedItem.painter, 3));
                    return;
                case 176:
                    // Remove an installed widget: "<WG 4 id>"; the proxy's op 91 type 4 drops it
                    InstalledWidget.sendStatus(Attachment.selectedItem.painter);
                    return;
                case 20:
                    // destroyApp saves and closes before the MIDlet ends.
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                case 17:
                    showHelpMenu();
                    return;
                case 31:
                    // The page's favorites item: add the page
                    new SettingsScreen(SettingsScreen.MODE_ADD_FAVORITE).onShow();
                    return;
                case 109:
                    try {
                        if (PageDecoder.pendingUrl != null) {
                            // An error of the platform request is dropped.
                            platformRequest(PageDecoder.pendingUrl);
                        }
                    } catch (Exception e) {
                    }
                    return;
                case 118:
                    showSlot();
                    return;
                case 145:
                    // Stop a download (the progress box's Cancel, the download list's Stop): the
                    // task chosen in the list, else the newest; its writer deletes the file.
                    if (DownloadTask.tasks.size() > 0) {
                        ((DownloadTask) DownloadTask.tasks.elementAt(Screen2.overlay instanceof ListMenu
                                && ((ListMenu) Screen2.overlay).getPendingKey() == 32
                                ? ((ListMenu) Screen2.overlay).selected : DownloadTask.tasks.size() - 1)).state = 4;
                    }
                    return;
                case 133:
                    IconButton.releasePending();
                    return;
                case 149:
                    // Bit 2 is stored before the pending button is let go.
                    SettingsStore.saveFlags |= 2;
                    SettingsStore.save();
                    IconButton.releasePending();
                    return;
                case 135:
                    // Accepted: the replies parked while the dialog was up are sent
                    if (pendingCommands.length() > 0) {
                        // Cleared before sending, so a second acceptance sends nothing.
                        String parked = pendingCommands;
                        pendingCommands = "";
                        sendCommand(slot, parked);
                    }
                    return;
                case 137:
                    cancelLinkMove();
                    showDefaultKeys();
                    return;
                case 141:
                    new Worker(2, slot).start();
                    return;
                case 142:
                    new Worker(3, slot).start();
                    return;
                case 200:
                    new Worker(13, slot).start();
                    return;
                case 153:
                    // Orientation
                    SettingsStore.landscape = !SettingsStore.landscape;
                    SettingsStore.save();
                    // The screen is laid out again for the new orientation before the soft-key
                    // bar.
                    canvas.initScreen(this);
                    SoftKeyBar.instance.layout();
                    repaintCanvas();
                    return;
                case 160:
                case 161:
                    finishParkedRequest(id == 160);
                    return;
                case 130:
                    new SettingsScreen(SettingsScreen.MODE_CREATE_FOLDER).onShow();
                    return;
                case 190:
                    // Save the page: a folder (ListMenu type 20), then a name (Worker type 2)
                    DownloadTask.setBasePath(BrowserStore.savePath);
                    DownloadTask.startListing((byte) 0, slot);
                    return;
                case 129:
                case 125:
                    // A saved page's row on the favorites page: rename it (Worker type 3) or delete it with its file
                    if (!(Screen2.overlay instanceof ListMenu) && Attachment.selectedItem != null && Attachment.selectedItem.itemType == 9) {
                        // savePages holds 3 entries per page and the second is its path: page 2 is
                        // at index 7.
                        DownloadTask.selectedIndex = Attachment.selectedItem.kind;
                        DownloadTask.setBasePath((String) BrowserStore.savePages.elementAt(DownloadTask.selectedIndex * 3 + 1));
                        if (id == 129) {
                            new Worker(3, slot).start();
                        } else {
                            new Thread(new DownloadTask(4, (byte) 0, slot)).start();
                        }
                    }
                    return;
                case 132:
                    if (Attachment.selectedItem != null && Attachment.selectedItem.itemType == 1) {
                        new SettingsScreen(SettingsScreen.MODE_RENAME_FOLDER).onShow();
                    }
                    return;
                case 105:
                case 106:
                    // 105 passes 0 and 106 passes 1.
                    AccountList.handleCommand(id - 105);
                    AccountList.rebuildLayout();
                    return;
                case 134:
                    // Move: the row is dropped on the row chosen next (AccountList.handleDrop)
                    if (Attachment.selectedItem != null) {
                        pendingLinkMove = true;
                        pendingLink = Attachment.selectedItem;
                        showDefaultKeys();
                    }
                    return;
                case 100:
                    // Save soft key of the open SettingsScreen form (its Cancel is id 2); a field
                    // still being edited in the popup takes its text first.
                    if (Popup.active != null) {
                        closeFieldEditor(Popup.active.type);
                    }
                    if (SettingsScreen.current != null) {
                        SettingsScreen.current.onChanged(null, 1);
                    }
                    return;
                case 162:
                    AccountList.handleCommand(0);
                    if (SettingsScreen.current != null) {
                        SettingsScreen.current.finish();
                    }
                    return;
                case 182:
                    reclaimMemory(memoryReserve, null);
                    return;
                case 185:
                    nextTab(true);
                    return;
                case 186:
                    nextTab(false);
                    return;
                case 188:
                    openTab();
                    return;
                case 189:
                    closeTab();
                    return;
                default:
                    // Other ids do nothing.
                    return;
            }
        } catch (OutOfMemoryError e) {
            reclaimMemory(memoryReserve, null);
        }
    }

    /**
     * A request parked by Widget.resolveItemText or SettingsScreen while the save/update box was
     * up. With save the pair is stored under the item id first; either way the request is sent.
     */
    private static void finishParkedRequest(boolean save) {
        Object target = pendingObject;
        String request = pendingPrefix;
        pendingObject = null;
        pendingPrefix = "";
        // The key is the resource id the item passed to resolveItemText.
        int key = 0;
        if (target instanceof TextField) {
            key = ((TextField) target).fieldId;
        } else if (target instanceof InputItem) {
            key = ((InputItem) target).linkId;
        } else if (target instanceof SettingsScreen) {
            key = ((SettingsScreen) target).itemId;
        }
        if (save && pendingEntry != null && key != 0) {
            // The key is stored as its decimal text.
            SettingsStore.putEntry("" + key, pendingEntry.first, pendingEntry.second);
            SettingsStore.save();
        }
        pendingEntry = null;
        if (target instanceof Widget) {
            // A widget target's own markup is added after the parked prefix.
            request = request + ((Widget) target).getMarkupCode();
        }
        if (request != null && request.length() > 0) {
            sendCommand(activeSlot, request);
        }
    }
}
