/**
 * Keeps per-tab state in parallel static arrays indexed by slot, and a chain of page nodes for
 * each slot kept in ascending id order. Each node holds a page view, a saved scroll position, two
 * scroll bars and a selected mark. The static initializer sizes every array to THJava.maxSlots,
 * and slotLinks chains the slots into a tab list through packed next and previous fields. The node
 * methods insert, find, select, truncate and re-lay-out chain entries, while switchTo,
 * tryStartTask and resetSlot move THJava's active slot and current page fields between tabs. A
 * separate pending node per slot sits outside the chain and is handled by clearSlot and
 * refreshSlot.
 */
public final class TabSlots {
    static String newTabRequest = "";
    /**
     * Head of each slot's node chain. insertNode keeps the chain ordered by ascending id.
     */
    static TabSlots[] headNodes = null;
    /**
     * One extra node per slot that is not linked into the chain. clearSlot drops it.
     */
    static TabSlots[] pendingNodes = null;
    static int[] slotIds;
    static int[] slotSubTypes;
    /**
     * Bit flags per slot. The two files test bits 1, 2, 4, 8, 16, 32, 128, 256, 512, 1024, 8192
     * and 16384.
     */
    static short[] slotStates;
    /**
     * Packed next and previous slot indexes, read through getNextSlot and getPreviousSlot.
     */
    static int[] slotLinks;
    static String[] slotNames;
    static byte[][] slotData;
    static VideoPlayer[] slotViews;
    static String[] slotPaths;
    static byte[] slotTextSizes;
    static int listIndex = 0;
    public int id;
    /**
     * selectNode sets this on nodes whose id matches and clears it on every other node.
     */
    private boolean selected = false;
    public Page view;
    /**
     * x, y, stepY and overviewOffsetY are filled by refreshSlot from the root box position and the
     * canvas scroll state.
     */
    public int x = 0;
    public int y = 0;
    public int stepY = 0;
    public int overviewOffsetY = 0;
    public Object focus = null;
    public Object scroll = null;
    /**
     * layoutNode replaces these on every relayout, and they are cleared whenever the node is
     * removed from its chain.
     */
    ScrollBar topBar = null;
    ScrollBar sideBar = null;
    private TabSlots nextNode;

    static {
        headNodes = new TabSlots[THJava.maxSlots];
        pendingNodes = new TabSlots[THJava.maxSlots];
        slotIds = new int[THJava.maxSlots];
        slotSubTypes = new int[THJava.maxSlots];
        slotStates = new short[THJava.maxSlots];
        slotLinks = new int[THJava.maxSlots];
        slotNames = new String[THJava.maxSlots];
        slotData = new byte[THJava.maxSlots][];
        slotViews = new VideoPlayer[THJava.maxSlots];
        slotPaths = new String[THJava.maxSlots];
        slotTextSizes = new byte[THJava.maxSlots];
        // slotIds start at -1 here, while resetSlot uses 65535. switchTo masks to the low 16 bits,
        // and -1 & 0xFFFF = 65535, so both values read as "no page".
        for (int i = 0; i < THJava.maxSlots; i++) {
            pendingNodes[i] = null;
            headNodes[i] = null;
            slotIds[i] = -1;
            slotStates[i] = 0;
            slotLinks[i] = 0;
            slotNames[i] = null;
            slotData[i] = null;
            slotViews[i] = null;
            slotPaths[i] = null;
            slotTextSizes[i] = 0;
        }
    }

    public TabSlots() {
        this.id = 0;
        this.view = null;
    }

    static int findFreeSlot() {
        // A slot is free when it has no chain, no pending node and none of state bits 1, 4, 8 or
        // 8192. The lowest free index is returned, or -1 when every slot is in use.
        for (int i = 0; i < THJava.maxSlots; i++) {
            if (headNodes[i] == null && pendingNodes[i] == null && (slotStates[i] & 1) == 0 && (slotStates[i] & 4) == 0 && (slotStates[i] & 8) == 0 && (slotStates[i] & 8192) == 0) {
                return i;
            }
        }
        return -1;
    }

    static int findBusySlot() {
        int found = -1;
        // Every slot is scanned and the last match is kept, so the highest index with bit 16384,
        // or with bit 8 on a slot other than the active one, is returned. The result is -1 if no
        // slot matches.
        for (int i = 0; i < THJava.maxSlots; i++) {
            if ((slotStates[i] & 16384) != 0) {
                found = i;
            }
            if ((slotStates[i] & 8) != 0 && i != THJava.activeSlot) {
                found = i;
            }
        }
        return found;
    }

    static int findLastSlot() {
        // Returns the first slot whose next field exceeds maxSlots, or -1. resetAll writes
        // maxSlots + 3 as the end marker, so with 8 slots the next field is 11, which is greater
        // than 8.
        for (int i = 0; i < THJava.maxSlots; i++) {
            // The high 16 bits hold the next slot; a value above maxSlots ends the chain.
            if (slotLinks[i] >> 16 > THJava.maxSlots) {
                return i;
            }
        }
        return -1;
    }

    static int findFirstSlot() {
        for (int i = 0; i < THJava.maxSlots; i++) {
            // The low 16 bits cast to a short are negative exactly when bit 15 is set, so 0xFFFF,
            // meaning no previous slot, marks the first tab. When no slot has that mark, 0 is
            // returned.
            if (((short) slotLinks[i]) < 0) {
                return i;
            }
        }
        return 0;
    }

    static int getNextSlot(int slot) {
        // The mask removes the sign extension that >> carries in, keeping the result in 0..65535.
        return (slotLinks[slot] >> 16) & 65535;
    }

    static int getPreviousSlot(int slot) {
        // 0xFFFF in the low half means there is no previous slot, which is reported as -1.
        if ((slotLinks[slot] & 65535) == 65535) {
            return -1;
        }
        return slotLinks[slot] & 65535;
    }

    static void insertNode(int slot, int id, TabSlots node) {
        if (node == null) {
            return;
        }
        // Any existing node with the same id is unlinked and cleared first, so the chain never
        // holds two entries with that id.
        if (slot >= 0) {
            TabSlots cur = headNodes[slot];
            TabSlots prev = null;
            while (cur != null && cur.id != id) {
                prev = cur;
                cur = cur.nextNode;
            }
            if (cur != null) {
                if (prev != null) {
                    prev.nextNode = cur.nextNode;
                } else {
                    headNodes[slot] = cur.nextNode;
                }
                // The removed node loses its view, its scroll bars and its link.
                cur.view = null;
                cur.nextNode = null;
                cur.sideBar = null;
                cur.topBar = null;
            }
        }
        // Insert keeping the chain ordered by id
        TabSlots cur = headNodes[slot];
        TabSlots prev = null;
        // The walk passes every id <= the new id, so the new node lands after equal ids. For a
        // chain 1, 3, 5 and a new id 4, prev ends at 3 and cur at 5, giving 1, 3, 4, 5.
        while (cur != null && cur.id <= id) {
            prev = cur;
            cur = cur.nextNode;
        }
        // The four branches cover an empty chain, an append at the tail, a new head, and an insert
        // between prev and cur.
        if (prev == null && cur == null) {
            headNodes[slot] = node;
            headNodes[slot].nextNode = null;
        } else if (prev != null && cur == null) {
            prev.nextNode = node;
            node.nextNode = null;
        } else if (prev == null && cur != null) {
            node.nextNode = cur;
            headNodes[slot] = node;
        } else if (prev != null && cur != null) {
            node.nextNode = cur;
            prev.nextNode = node;
        }
    }

    static void refreshSlot(int slot) {
        // A pending node takes precedence: it is discarded and slotSubTypes reset instead of saving
        // scroll state.
        if (pendingNodes[slot] != null) {
            clearSlot(slot);
            slotSubTypes[slot] = 0;
            return;
        }
        TabSlots node;
        // With flag 2 set, the current page's root position plus the canvas scroll, stepY and
        // overviewOffsetY are saved into its node before the page is released.
        if ((slotStates[slot] & 2) != 0 && (node = findNode(slot, THJava.currentPageId)) != null && PageDecoder.currentPage != null) {
            Box rootBox;
            if ((rootBox = PageDecoder.currentPage.root) != null) {
                node.x = rootBox.getScreenX() + THJava.app.getCanvas().scrollX;
                node.y = rootBox.getScreenY() + THJava.app.getCanvas().scrollY;
                node.stepY = THJava.app.getCanvas().stepY;
                node.overviewOffsetY = THJava.app.getCanvas().overviewOffsetY;
            }
            // The page is released whenever the node was found, even when its root is null and no
            // position was saved.
            PageDecoder.currentPage.release();
        }
    }

    static TabSlots findNode(int slot, int id) {
        // Walks from the head and returns the first node with that id. A negative slot or an empty
        // chain gives null.
        if (slot < 0 || headNodes[slot] == null) {
            return null;
        }
        TabSlots node = headNodes[slot];
        while (node != null) {
            if (node.id == id) {
                return node;
            }
            node = node.nextNode;
        }
        return null;
    }

    static void clearSlot(int slot) {
        // Every reference the pending node holds is cut before it is dropped. The chain in
        // headNodes is not touched.
        if (pendingNodes[slot] != null) {
            pendingNodes[slot].sideBar = null;
            pendingNodes[slot].topBar = null;
            pendingNodes[slot].view = null;
            pendingNodes[slot].nextNode = null;
            pendingNodes[slot] = null;
        }
    }

    private static void deleteChain(TabSlots node) {
        if (node == null) {
            return;
        }
        // Recursion reaches the tail first, so nodes are cleared from last to first, and the
        // recursion depth equals the chain length.
        deleteChain(node.nextNode);
        new StringBuffer().append("====== deleting node = ").append(node.view.title).toString();
        // PageDecoder.currentNode is cleared if it points at a deleted node.
        if (PageDecoder.currentNode == node) {
            PageDecoder.currentNode = null;
        }
        node.view = null;
        node.sideBar = null;
        node.topBar = null;
        node.nextNode = null;
    }

    static void clearAllTabs() {
        // Only the first slotCount slots are visited. Each visited slot with a chain or a pending
        // node loses both, which also sets state bit 4, and every visited slot's lastLabelWidth is
        // reset to 0.
        for (int i = 0; i < THJava.slotCount; i++) {
            new StringBuffer().append("==== deleteing tab = ").append(i).toString();
            if (headNodes[i] != null || pendingNodes[i] != null) {
                truncateSlot(i, -1);
                clearSlot(i);
            }
            ProgressBar.lastLabelWidth[i] = 0;
        }
    }

    static void truncateSlot(int slot, int id) {
        if (slot < 0 || headNodes[slot] == null) {
            return;
        }
        // An id of -1 deletes the whole chain, including the head, and marks the slot with bit 4.
        if (id == -1) {
            deleteChain(headNodes[slot].nextNode);
            if (PageDecoder.currentNode == headNodes[slot]) {
                PageDecoder.currentNode = null;
            }
            headNodes[slot].view = null;
            headNodes[slot].sideBar = null;
            headNodes[slot].topBar = null;
            headNodes[slot].nextNode = null;
            headNodes[slot] = null;
            slotStates[slot] |= 4;
            return;
        }
        // Every node has an id above the limit, so the slot's chain reference is simply dropped.
        if (headNodes[slot].id > id) {
            headNodes[slot] = null;
            return;
        }
        TabSlots node = headNodes[slot];
        TabSlots prev = null;
        // The walk continues while ids are <= id. At the first larger id, prev ends the chain and
        // the rest are cleared one by one. Here prev is never null, because the head already
        // passed the check above. Ids 1, 2, 5, 7 with id 3 keep 1 and 2.
        while (node != null) {
            if (node.id <= id) {
                prev = node;
                node = node.nextNode;
            } else {
                TabSlots next = prev.nextNode;
                prev.nextNode = null;
                while (true) {
                    TabSlots nextNode = next;
                    if (nextNode == null) {
                        break;
                    }
                    next = nextNode.nextNode;
                    nextNode.view = null;
                    nextNode.nextNode = null;
                    nextNode.sideBar = null;
                    nextNode.topBar = null;
                }
                return;
            }
        }
    }

    static void relayoutAll(int screenW, int screenH) {
        // Lays out every chain node and every pending node of the first slotCount slots for the
        // new screen size.
        for (int i = 0; i < THJava.slotCount; i++) {
            for (TabSlots node = headNodes[i]; node != null; node = node.nextNode) {
                layoutNode(node, screenW, screenH);
            }
            if (pendingNodes[i] != null) {
                layoutNode(pendingNodes[i], screenW, screenH);
            }
        }
    }

    private static void layoutNode(TabSlots node, int screenW, int screenH) {
        Page view;
        if (node == null || (view = node.view) == null) {
            return;
        }
        // The root gets the new size and is laid out again, and then fresh scroll bars replace the
        // old ones.
        view.root.setWidth(screenW);
        view.root.setHeight(screenH);
        view.root.buildLayout();
        int viewportW = THJava.app.getCanvas().viewWidth;
        int viewportH = THJava.app.getCanvas().viewHeight;
        // In mode 0 the bars span the full view, 6 pixels thick along the bottom and right edges,
        // and keep their default thumbs. Other modes confine the bars to the area above splitY and
        // size their thumbs.
        if (THJava.app.getCanvas().mode == 0) {
            node.topBar = new ScrollBar(0, viewportH - 6, viewportW, 6, view.root, false, true);
            node.sideBar = new ScrollBar(viewportW - 6, 0, 6, viewportH, view.root, true, true);
            return;
        }
        int h = THJava.app.getCanvas().splitY;
        int contentW = THJava.app.getCanvas().contentWidth;
        int contentH = THJava.app.getCanvas().contentHeight;
        node.topBar = new ScrollBar(0, h - 6, viewportW, 6, view.root, false, true);
        node.sideBar = new ScrollBar(viewportW - 6, 0, 6, h, view.root, true, true);
        // Thumb sizes scale the content size by viewport over content; content width or height of 0
        // would divide by zero.
        node.sideBar.setThumbSize((contentH * h) / view.height);
        // For example, contentHeight 300, splitY 200 and a page height of 600 give a side thumb of
        // 100, and contentWidth 480, view width 240 and page width 960 give a top thumb of 120.
        node.topBar.setThumbSize((contentW * viewportW) / view.width);
    }

    static TabSlots findSelected(int slot) {
        // Returns the first node marked by selectNode, or null when no node is marked or the chain
        // is empty.
        if (slot < 0 || headNodes[slot] == null) {
            return null;
        }
        TabSlots node = headNodes[slot];
        while (node != null) {
            if (node.selected) {
                return node;
            }
            node = node.nextNode;
        }
        return null;
    }

    static void selectNode(int slot, int id) {
        if (slot < 0 || headNodes[slot] == null) {
            return;
        }
        TabSlots node = headNodes[slot];
        // With no matching id, the walk clears every mark, leaving no node selected.
        while (node != null) {
            if (node.id == id) {
                node.selected = true;
            } else {
                node.selected = false;
            }
            node = node.nextNode;
        }
    }

    static int findFocusedIndex() {
        // Returns the index of the first slot whose loader exists and is focused, or -1.
        for (int i = 0; i < THJava.maxSlots; i++) {
            if (Loader2.loaders[i] != null && Loader2.loaders[i].focused) {
                return i;
            }
        }
        return -1;
    }

    static int resolveTab(int index) {
        // While any slot is busy, 2 is returned whatever index was passed.
        if (findBusySlot() >= 0) {
            return 2;
        }
        return index;
    }

    static boolean isSlotFree(int slot) {
        // Free means no name and state bit 32 clear. Unlike findFreeSlot, the chain and the
        // pending node are not checked here.
        return slotNames[slot] == null && (slotStates[slot] & 32) == 0;
    }

    static void switchTo(short currentTab, short targetTab) {
        // An out-of-range target returns before any state changes. After this check, pendingSlot
        // is set before anything else.
        if (targetTab < 0 || targetTab >= THJava.maxSlots) {
            return;
        }
        THJava.pendingSlot = targetTab;
        Screen2 display = THJava.app.getCanvas();
        byte savedZoomMode = PageDecoder.savedZoomMode;
        // The canvas mode is kept as the zoom mode only when the current tab lacks bit 1.
        // Otherwise the previously saved value is carried forward.
        if ((slotStates[currentTab] & 1) == 0) {
            savedZoomMode = (byte) display.mode;
        }
        // A file-backed target is opened by tryStartTask, and this method then returns without
        // restoring the zoom mode or updating the progress bar index.
        if (tryStartTask(currentTab, targetTab)) {
            return;
        }
        // A target with bit 1 is made active in place: bits 1 and 2 are cleared through & -4, and
        // its packed page and subtype words are unpacked into THJava.
        if ((slotStates[targetTab] & 1) != 0) {
            THJava.activeSlot = targetTab;
            THJava.releaseSlot(currentTab);
            slotStates[targetTab] = (short) (slotStates[targetTab] & (-4));
            // slotIds packs page id in the low 16 bits (0xFFFF meaning none) and page flags in the
            // high 16; slotSubTypes packs subtype and subflags the same way.
            THJava.currentPageId = slotIds[targetTab] & 65535;
            if (THJava.currentPageId == 65535) {
                THJava.currentPageId = -1;
            }
            THJava.currentPageFlags = (slotIds[targetTab] >> 16) & 65535;
            THJava.currentSubType = slotSubTypes[targetTab] & 65535;
            THJava.currentSubFlags = (slotSubTypes[targetTab] >> 16) & 65535;
            // navState holds two bits per slot, so slot 2 reads bits 4 and 5.
            Loader2.reload((PageDecoder.navState >> (THJava.activeSlot << 1)) & 3, false);
            display.layoutDone();
            PageDecoder.savedZoomMode = savedZoomMode;
        } else {
            THJava.setMenuOffset(false);
            // A target with bit 4 is switched to only when no slot is busy and no loader is
            // focused. Otherwise the method returns early, leaving pendingSlot set.
            if ((slotStates[targetTab] & 4) != 0) {
                if (findBusySlot() >= 0 || findFocusedIndex() >= 0) {
                    return;
                }
                THJava.switchToSlot(currentTab, targetTab);
            } else {
                THJava.switchToSlot(currentTab, targetTab);
            }
        }
        // The progress bar index follows whatever activeSlot is after the switch.
        THJava.app.progressBar.index = (byte) THJava.activeSlot;
    }

    static void resetSlot(int slot) {
        // Releases the slot, then returns its array entries, loader, busy flag, progress counters
        // and form history to empty values. slotIds becomes 65535, which switchTo reads as no
        // page.
        THJava.releaseSlot(slot);
        headNodes[slot] = null;
        pendingNodes[slot] = null;
        slotIds[slot] = 65535;
        slotStates[slot] = 0;
        slotLinks[slot] = 0;
        slotNames[slot] = null;
        slotData[slot] = null;
        slotViews[slot] = null;
        slotPaths[slot] = null;
        slotTextSizes[slot] = 0;
        Loader2.loaders[slot] = null;
        ProgressBar.busy[slot] = false;
        ProgressBar progress = THJava.app.progressBar;
        progress.value[slot] = 0;
        progress.filled[slot] = 0;
        progress.percent[slot] = 0;
        progress.shownPercent[slot] = 0;
        PageDecoder.history.resetForm(slot);
    }

    static void resetAll() {
        // After every slot is reset, slot 0 is the only tab and the active one, and navState is
        // set to 2.
        for (int i = 0; i < THJava.maxSlots; i++) {
            resetSlot(i);
        }
        PageDecoder.navState = 2;
        THJava.activeSlot = 0;
        THJava.pendingSlot = 0;
        THJava.slotCount = 1;
        // High half: no next slot (above maxSlots); low half 0xFFFF: no previous slot
        slotLinks[THJava.activeSlot] = ((THJava.maxSlots + 3) << 16) & (-65536) | 65535;
    }

    static boolean tryStartTask(short currentTab, short targetTab) {
        // Returns false unless file connections exist, the target has bit 8192 and the target has
        // a stored path.
        if (!THJava.hasFileConnection || (slotStates[targetTab] & 8192) == 0 || slotPaths[targetTab] == null) {
            return false;
        }
        THJava.activeSlot = targetTab;
        THJava.releaseSlot(currentTab);
        // The target becomes active with bit 1 cleared and bit 2 set, and the page id, flags,
        // subtype and subflags all become 0.
        slotStates[targetTab] = (short) (slotStates[targetTab] & (-2));
        slotStates[targetTab] = (short) (slotStates[targetTab] | 2);
        THJava.currentPageId = 0;
        THJava.currentPageFlags = 0;
        THJava.currentSubFlags = 0;
        THJava.currentSubType = 0;
        PageDecoder.currentPage = PageDecoder.createBlankPage();
        try {
            Screen2 display = THJava.app.getCanvas();
            // renderPage runs with Screen2.painting and isLocked set to true, and both go back to
            // false when it returns normally. Any exception it throws is swallowed.
            Screen2.painting = true;
            display.isLocked = true;
            display.renderPage();
            display.isLocked = false;
            Screen2.painting = false;
        } catch (Exception e) {
        }
        // The path reaches the task through the static DownloadTask.currentPath, so it is set
        // before the thread starts.
        DownloadTask.currentPath = slotPaths[targetTab];
        DownloadTask task = new DownloadTask(2, (byte) 0, targetTab);
        // The download runs on its own thread, so this method returns true without waiting for it.
        new Thread(task).start();
        THJava.app.progressBar.index = (byte) THJava.activeSlot;
        return true;
    }
}
