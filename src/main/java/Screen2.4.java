import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Canvas that turns pointer input into list scrolling, map scrolling and soft-key actions. Pointer
 * handlers do nothing while actionPending or isLocked is set, so a render in progress is never
 * re-entered from input.
 */
public final class Screen2 extends Canvas implements CommandListener {

    // ---- State & mode ----
    public static int flags = 0;
    private static int pointerState = 0;
    public static boolean suspended = false;
    public static boolean dragging = false;
    private boolean initialized = false;
    private int lastState = 0;
    private boolean dragMode = false;
    private boolean cursorActive = false;

    // ---- Scroll bar ----
    public static ScrollBar activeBar = null;

    public static boolean hideMenu = false;
    private boolean ignoreInput = false;
    public boolean dirty = false;
    public static boolean exiting = false;
    public boolean autoScroll = true;
    public static boolean busy = false;
    private int tick = 0;
    public boolean painted = false;
    private long lastRepeatTime = 0L;
    private long pressTime = 0L;
    private long repeatInterval = 250L;
    private Command command;
    public static int alertCode;
    public Image overlayImage = null; // Overlay image for effects

    // ---- Screen dimensions ----
    public static int gameHeight;
    public static int gameWidth;
    public int mode;
    private static int scaleNum;       // Display scale numerator
    private static int scaleDen;       // Display scale denominator

    // ---- Scrolling & layout ----
    public int mapWidth;
    public int bottomLimit;
    public int clipHeight;
    public int screenWidth;
    public int screenHeight;
    private int cellWidth;
    private int cellHeight;
    private static int clampY;
    public int contentWidth;
    public int contentHeight;
    public int splitY;                 // Split-view divider Y position
    public int bottomLimit2;
    public int offsetX;                // Horizontal scroll offset
    public int scrollOffsetY;          // Vertical scroll offset within content
    private int gridSize;

    // ---- Display buffer regions ----
    private int bandX;
    private int bandY;
    private int bandHeight;
    private int bandWidthBase;

    // ---- Cursor position ----
    private int cursorX2;
    private int cursorY;
    private int lastCursorX;
    private int lastCursorY;

    boolean keyLocked = false;
    private boolean relayoutPending = false;

    // ---- Assets & images ----
    Image tfImage = ImageLoader.readImage("/tf.png");

    int cursorX3 = 0;
    int cursorY2 = 0;

    // ---- Touch/pointer state ----
    private int actionCode = 0;
    private int pageY = 0;
    private int anchorY = 0;
    private int gestureTicks = 0;
    private int clampedY = 0;
    private int clampedX = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public static int scrollTicks;
    public static Content currentScreen;
    boolean isLocked = false;
    public boolean actionPending = false;
    public static boolean autoRedraw;
    public static boolean bufferDirty;
    static int originOffset;           // Vertical origin offset (accounts for title bar)
    private boolean clickConsumed = false;
    private static int lastMenuIndex;
    private static int pendingCount;
    /**
     * Set on each press. Zero marks a gesture that scrolled a list, which stops pointerReleased
     * from posting event 90.
     */
    private static long lastKeyTime;
    static byte keyMode;
    static Screen overlay;

    // Places the cursor marker and the visible band on the overview map
    private void updateViewport() {
        // The overview map markers are only placed in mode 2, and only when the buffer is marked
        // dirty.
        if (!bufferDirty) {
            return;
        }
        if (mode != 2) {
            return;
        }
        int markX = this.cursorX3;
        int y;
        // Maps the cursor's content position to map pixels via scaleDen/scaleNum, then shifts it
        // below the title bar. Example: 200 * 1 / 4 + 20 = 70. The marker is 13 px high, so it is
        // kept within [0, cellHeight - 13].
        if ((y = (cursorY2 + scrollOffsetY - scrollY + cursorY) * scaleDen / scaleNum + originOffset) < 0) {
            y = 0;
        } else if (y + 13 > cellHeight) {
            y = cellHeight - 13;
        }
        // When the divider lies below the map cell, the marker is pinned to the bottom regardless
        // of position.
        if (splitY > cellHeight) {
            y = cellHeight - 13;
        }
        clampedX = y;
        // The vertical marker position never goes above the title bar.
        clampedX = Math.max(clampedX, originOffset);
        int x;
        // The marker is 10 px wide. clampY also acts as a right limit, but only when it lies
        // inside cellWidth.
        if ((x = (markX + offsetX - scrollX + cursorX2) * scaleDen / scaleNum) < 0) {
            x = 0;
        } else if (x + 10 > cellWidth) {
            x = cellWidth - 10;
        } else if (clampY < cellWidth && x + 10 > clampY) {
            x = clampY - 10;
        }
        // Content wider than the cell pins the marker to the right edge.
        if (mapWidth > cellWidth) {
            x = cellWidth - 10;
        }
        clampedY = x;
        int colW = bandHeight;
        int colH = bandWidthBase + 1;
        int bandTop;
        // The band uses the same mapping as the marker but without cursorY2/cursorX3, so it tracks
        // the viewport origin rather than the tapped point.
        if ((bandTop = (scrollOffsetY - scrollY + cursorY) * scaleDen / scaleNum + originOffset) < 0) {
            bandTop = 0;
        } else if (bandTop + colH > cellHeight) {
            bandTop = cellHeight - colH;
        }
        if (splitY > cellHeight) {
            bandTop = cellHeight - colH;
        }
        bandY = bandTop;
        bandY = Math.max(bandY, originOffset);
        int bandLeft;
        if ((bandLeft = (offsetX - scrollX + cursorX2) * scaleDen / scaleNum) < 0) {
            bandLeft = 0;
        } else if (bandLeft + colW > cellWidth) {
            bandLeft = cellWidth - colW;
        } else if (clampY < cellWidth && bandLeft + colW > clampY) {
            bandLeft = clampY - colW;
        }
        if (mapWidth > cellWidth) {
            bandLeft = cellWidth - colW;
        }
        bandX = bandLeft;
    }

    public final void resetView() {
        // With no page loaded, nothing is reset, including the scroll state.
        if (Renderer.currentPage == null) {
            return;
        }

        // Reset to top-left
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        scrollOffsetY = 0;
        lastMenuIndex = 0;

        // Reset viewport clamps
        bandX = 0;
        // Vertical map positions start below the title bar, not at 0.
        bandY = originOffset;
        clampedY = 0;
        clampedX = originOffset;

        // Reset cursor to origin
        cursorY = 0;
        cursorX2 = 0;
        lastCursorY = 0;
        lastCursorX = 0;

        // Reinit on-screen bounds
        Renderer.currentPage.setViewport(0, 0, screenWidth, screenHeight);
        Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
        // A page smaller than the screen would leave stale pixels around it, so the whole screen
        // is cleared first.
        if (Renderer.currentPage.width < screenWidth || Renderer.currentPage.height < screenHeight) {
            Renderer.graphics.setColor(Renderer.backgroundColor);
            fillClipped(0, 0, screenWidth, screenHeight, Renderer.graphics);
        }
        Renderer.graphics.setColor(Renderer.backgroundColor);
        fillClipped(0, screenHeight, contentWidth, contentHeight, Renderer.graphics);
        // Mode 0 has no overview map to update.
        if (mode != 0) {
            updateViewport();
        }
    }

    /** Fast map pane render: direct dispatch to current page's paint */
    public final synchronized void paintMap() {
        BaseLayer layer;
        if ((layer = Renderer.currentPage) == null) {
            return;
        }
        try {
            // Re-applies the current scroll before rendering. Without autoRedraw, the page keeps
            // whatever viewport it was last given.
            if (autoRedraw) {
                layer.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                layer.setScreenRect(0, 0, screenWidth, screenHeight);
            }
            layer.render();
        } catch (Exception e) {
            // rendering errors are ignored
        }
    }

    public final int getMode() {
        return mode;
    }

    // Scrolls so that the tapped point on the overview map is centred in the viewport
    private void scrollToPoint(int x, int y) {
        // Both flags stay set until the end, so pointer handlers ignore input while the page
        // re-renders.
        isLocked = true;
        actionPending = true;
        // Usable width is the smaller of page width and contentWidth.
        int visibleW = Renderer.currentPage.width > contentWidth ? contentWidth : Renderer.currentPage.width;

        // Horizontal: clamp target, then compute scroll offset
        int targetX;
        // Converts the map x to content x and clamps it to [0, visibleW - 10]. Near the left edge
        // the view scrolls to the start, near the right edge to the end, and otherwise the target
        // is centred. Example: mapWidth 240, visibleW 1000, cursorX2 0, targetX 500 gives scrollX
        // = 120 - 500 = -380, so the view spans 380..620.
        if ((targetX = Math.min(Math.max(x * scaleNum / scaleDen, 0), visibleW - 10)) + 10 < mapWidth >> 1) {
            scrollX = cursorX2;
        } else if (targetX + 10 + (mapWidth >> 1) < visibleW) {
            scrollX = (mapWidth >> 1) + cursorX2 - targetX;
        } else {
            scrollX = cursorX2 - visibleW + mapWidth;
        }
        // scrollX is never positive, so the view never starts left of the content.
        scrollX = Math.min(scrollX, 0);
        cursorX3 = targetX + scrollX - cursorX2;
        offsetX = 0;

        // Vertical: clamp target, then compute scroll offset
        int targetY;
        if ((targetY = Math.min(Math.max((y - originOffset) * scaleNum / scaleDen, 0), contentHeight - 13)) + 13 < bottomLimit2 >> 1) {
            scrollY = cursorY;
        } else if (targetY + 13 + (bottomLimit2 >> 1) < contentHeight) {
            scrollY = (bottomLimit2 >> 1) + cursorY - targetY;
        } else {
            scrollY = cursorY - contentHeight + bottomLimit2;
        }
        scrollY = Math.min(scrollY, 0);
        // The title-bar offset is added only after the clamp to 0.
        scrollY += originOffset;
        // Clamp viewport from bottom
        if (scrollY < screenHeight - Renderer.currentPage.height) {
            scrollOffsetY = screenHeight - Renderer.currentPage.height - scrollY;
            scrollY = screenHeight - Renderer.currentPage.height;
        } else {
            scrollOffsetY = 0;
        }
        scrollY = Math.min(scrollY, 0);
        cursorY2 = targetY - scrollOffsetY + scrollY - cursorY - originOffset;
        // The marker is placed from cursorY2 before it is clamped at 0 on the next line.
        updateViewport();
        cursorY2 = Math.max(cursorY2, 0);

        // Commit scroll position and repaint
        Renderer.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
        Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
        Renderer.currentPage.render();
        isLocked = false;
        actionPending = false;
    }

    // Proximity test: true if the difference between both values is within the tolerance
    private static boolean withinRange(int value, int reference, int tolerance) {
        // Inclusive on both sides. Example: withinRange(105, 100, 5) is true, while
        // withinRange(106, 100, 5) is false.
        if (value - reference <= tolerance && reference - value <= tolerance) {
            return true;
        }
        return false;
    }

    // Touch drag handler — dispatches drag gestures to list scrolling or map scrolling
    protected final void pointerDragged(int x, int y) {
        // With option 0x200, drags are ignored unless the current list is in mode 7.
        if ((Settings.opts[THJava.activeSlot] & 0x200) != 0 && ListView.current != null && ListView.current.mode != 7) {
            return;
        }
        int rawX = x;
        int rawY = y;
        if (!actionPending && !isLocked) {
            // Once more than 800 ms have passed since the press, the long-press handler gets the
            // event first.
            if (Platform.currentTime() - lastKeyTime > 800L && handleLongPress(x, y)) {
                return;
            }
            // Rotated input: (x, y) becomes (y, width - 1 - x). The same mapping is applied in
            // pointerPressed and pointerReleased.
            if (Config.pointerEnabled) {
                x = y;
                y = getWidth() - 1 - rawX;
            }
            // Movement of up to 5 px on both axes counts as jitter and not as a drag.
            boolean moved = !(withinRange(y, pageY, 5) && withinRange(x, actionCode, 5));
            if (moved) {
                if (overlay != null && overlay.onPointerDragged(x, y)) {
                    return;
                }
                if (MenuBar.handleDrag(x, y)) {
                    return;
                }
            }
            // Operator precedence splits this into two alternatives. One is a non-soft-key press
            // with no panel and option 0x100. The other is a mode 7 list with scroll speed 1.
            if (!cursorActive && MenuBar.activePanel == null && (Settings.opts[THJava.activeSlot] & 0x100) != 0
                    || ListView.current != null && ListView.current.mode == 7 && Config.scrollSpeed == 1
                    && ListView.current != null) {
                if (ListView.current.mode == 7 || !ListView.current.handleTap(x, y)) {
                    int dy;
                    // Dragging down by more than one item height scrolls by whole items. The
                    // remainder stays in pageY for the next event. Example: item height 20 and a
                    // 47 px move give 2 steps, with pageY set 7 px behind the finger.
                    if ((dy = pageY - y) < 0 && -dy > ListView.current.itemHeight) {
                        int distance;
                        int steps = (distance = -dy) / ListView.current.itemHeight;
                        if (ListView.current.mode == 7) {
                            ListView.current.selected = ListView.current.indexAt(ListView.current.pointX,
                                    ListView.current.pointY + steps * ListView.current.itemHeight, true);
                            ListView.current.refresh();
                        } else if (ListView.current.lastVisible + steps <= ListView.current.maxIndex) {
                            ListView.current.firstVisible += steps;
                            ListView.current.lastVisible += steps;
                            ListView.current.cursor += steps;
                        }
                        pageY = y - distance % ListView.current.itemHeight;
                        lastKeyTime = 0L;
                        return;
                    }
                    if (dy > 0 && dy > ListView.current.itemHeight) {
                        int steps = dy / ListView.current.itemHeight;
                        if (ListView.current.mode == 7) {
                            ListView.current.selected = ListView.current.indexAt(ListView.current.pointX,
                                    ListView.current.pointY - steps * ListView.current.itemHeight, true);
                            ListView.current.refresh();
                        } else if (ListView.current.firstVisible - steps > 0) {
                            ListView.current.firstVisible -= steps;
                            ListView.current.lastVisible -= steps;
                            ListView.current.cursor -= steps;
                        }
                        pageY = y + dy % ListView.current.itemHeight;
                        lastKeyTime = 0L;
                    }
                }
                return;
            }
            // In dragMode, leaving a 40 px band around pageY restarts the gesture as a new press.
            // Raw coordinates are passed because pointerPressed rotates them itself.
            if (dragMode && !withinRange(y, pageY, 40) && dragging) {
                pointerPressed(rawX, rawY);
                return;
            }
            // The first move beyond jitter starts a drag. Mode 0 first receives a type 2 pointer
            // event.
            if (!dragging && moved) {
                if (MenuBar.activePanel != null) {
                    return;
                }
                if (mode == 0) {
                    dragging = true;
                    handlePointerEvent(x, y, 2);
                }
                dragging = true;
                lastState = 0;
            }
            if (activeBar != null) {
                handlePointerEvent(x, y, 1);
                // Converts the cursor to content coordinates for the scroll bar.
                int barX = cursorX3 + offsetX;
                y = cursorY2 + scrollOffsetY;
                activeBar.dragTo(barX, y);
            } else if (dragging && moved && !busy && overlay == null) {
                stopTimer();
                int dx = actionCode - x;
                int dy = pageY - y;
                // Only the dominant axis of the drag is kept
                if (Math.abs(dx) < Math.abs(dy)) {
                    dx = 0;
                    pageY = y;
                } else {
                    dy = 0;
                    actionCode = x;
                }
                if (keyMode == 1) {
                    cursorX3 = Math.max(0, x);
                    cursorY2 = Math.max(0, y);
                }
                gridSize = 6;
                gestureTicks = 0;
                clickConsumed = false;
                autoScroll = false;
                if (mode == 0) {
                    int marginX = 0;
                    int marginY = 0;
                    if (keyMode == 1) {
                        // In keyMode 1, the margin is three quarters of the view, so scrolling
                        // only triggers in the outer quarter. Example: height 320 gives marginY
                        // 240. An upward drag at y = 50 gives gridSize 80 - 50 = 30, which is
                        // raised to at least 12.
                        marginX = getViewWidth() - (getViewWidth() >> 2);
                        marginY = getViewHeight() - (getViewHeight() >> 2);
                    }
                    if (dy > 0) {
                        gridSize = dy;
                        if (keyMode == 1) {
                            if (y < getViewHeight() - marginY) {
                                gridSize = getViewHeight() - marginY - y;
                                gridSize = Math.max(12, gridSize);
                                scheduleTimer(1);
                                handleKeyEvent2(1);
                            }
                        } else {
                            handleKeyEvent2(6);
                            scheduleTimer(999);
                        }
                    } else if (dy < 0) {
                        gridSize = -dy;
                        if (keyMode == 1) {
                            if (y > marginY) {
                                gridSize = y - marginY;
                                gridSize = Math.max(12, gridSize);
                                scheduleTimer(6);
                                handleKeyEvent2(6);
                            }
                        } else {
                            handleKeyEvent2(1);
                            scheduleTimer(999);
                        }
                    }
                    // After the axis choice one of dx and dy is zero, so at most one of the two
                    // passes issues a direction.
                    gridSize = 6;
                    gestureTicks = 0;
                    clickConsumed = false;
                    autoScroll = false;
                    if (dx > 0) {
                        gridSize = dx;
                        if (keyMode == 1) {
                            if (x < getViewWidth() - marginX) {
                                gridSize = getViewWidth() - marginX - x;
                                gridSize = Math.max(12, gridSize);
                                scheduleTimer(2);
                                handleKeyEvent2(2);
                            }
                        } else {
                            handleKeyEvent2(5);
                            scheduleTimer(999);
                        }
                    } else if (dx < 0) {
                        gridSize = -dx;
                        if (keyMode == 1) {
                            if (x > marginX) {
                                gridSize = x - marginX;
                                gridSize = Math.max(12, gridSize);
                                scheduleTimer(5);
                                handleKeyEvent2(5);
                            }
                        } else {
                            handleKeyEvent2(2);
                            scheduleTimer(999);
                        }
                    }
                } else if (initialized) {
                    scrollTicks = 0;
                    // Below the divider, the scroll step equals the distance past it. lastState
                    // records the direction, so a direction change first repaints the scroll.
                    if (y > splitY) {
                        if (lastState == 1) {
                            lastState = 0;
                            paintScroll(true);
                        }
                        gridSize = y - splitY;
                        scheduleTimer(6);
                        handleKeyEvent2(6);
                        lastState = 6;
                    } else {
                        if (lastState == 6 || lastState != 0 && (dx != 0 || bandY >= 50)) {
                            lastState = 0;
                            paintScroll(true);
                        }
                        scrollToPoint(x, y);
                        // If the band ends up within 50 px of the top, the view also scrolls by
                        // the remaining distance.
                        if (bandY < 50) {
                            gridSize = 50 - bandY;
                            scheduleTimer(1);
                            handleKeyEvent2(1);
                            lastState = 1;
                        }
                    }
                }
            }
            // Within 11 px of the top or bottom limit, a running scroll is flushed and dragMode is
            // entered.
            if ((y < 11 || y > bottomLimit - 11) && lastState != 0) {
                flushPending();
                dragMode = true;
            }
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        ignoreInput = false;
        dirty = false;
        if (!actionPending && !isLocked) {
            stopTimer();
            // Cleared on every press and set again only for presses in the map area.
            initialized = false;
            setSelection((Selection) null);
            if ((Settings.opts[THJava.activeSlot] & 0x80) != 0 && Editor.instance != null) {
                if (Editor.instance.popup != null) {
                    Editor.instance.popup.closed = true;
                    Platform.release(Editor.instance.popup, Editor.instance.popup);
                    Editor.instance.popup = null;
                }
                Editor.instance.active = false;
            }
            lastKeyTime = Platform.currentTime();
            // actionCode briefly holds the raw x for the rotation and is overwritten below.
            if (Config.pointerEnabled) {
                actionCode = x;
                x = y;
                y = getWidth() - 1 - actionCode;
            }
            lastMenuIndex = 0;
            actionCode = x;
            pageY = y;
            dragMode = false;
            // Presses in the soft-key zones at the bottom corners
            if (y >= MenuBar.barTop && (x < MenuBar.sideZoneWidth || x >= MenuBar.rightEdge
                    - (MenuBar.instance.labels.contains(Texts.get(40)) ? MenuBar.instance.rightZoneWidth : MenuBar.sideZoneWidth))) {
                cursorActive = true;
            } else {
                cursorActive = false;
                // With option 0x400 and touch not allowed, only the soft-key zones accept presses.
                if ((Settings.opts[THJava.activeSlot] & 0x400) != 0 && !THJava.allowTouch) {
                    return;
                }
            }
            if (Device.hasTouch() && THJava.scrollWindow != null && THJava.scrollWindow.handlePress(x, y)) {
                // Marks the press as consumed, so the release skips its tap handling.
                ignoreInput = true;
                return;
            }
            if (THJava.softKeys.handlePointer(x, y, true)) {
                return;
            }
            if (mode != 0 && y < splitY && MenuBar.activePanel == null && overlay == null
                    && (Settings.opts[THJava.activeSlot] & 0x80) == 0
                    && (Settings.opts[THJava.activeSlot] & 0x100) == 0
                    && (Settings.opts[THJava.activeSlot] & 0x200) == 0) {
                initialized = true;
                scrollToPoint(x, y);
                scrollTicks = 0;
                repaint();
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        initialized = false;
        int releaseMode = 0;
        if (Config.pointerEnabled) {
            int rawX = x;
            x = y;
            y = getWidth() - 1 - rawX;
        }
        // Long press is checked again on release, with the same 800 ms threshold.
        if (Platform.currentTime() - lastKeyTime > 800L && handleLongPress(x, y)) {
            return;
        }
        stopTimer();
        // Under list options 0x100 or 0x200, a right soft-key tap is sent to the list as key 8.
        if (MenuBar.activePanel == null && MenuBar.isRightSoftkeyTap(x, y) && !ignoreInput
                && ((Settings.opts[THJava.activeSlot] & 0x100) != 0 || (Settings.opts[THJava.activeSlot] & 0x200) != 0)) {
            if (ListView.current != null) {
                ListView.current.handleKey(8);
            }
            return;
        }
        if (!cursorActive && !ignoreInput && (Settings.opts[THJava.activeSlot] & 0x400) != 0 && !THJava.allowTouch) {
            return;
        }
        if (mode == 2 && !ignoreInput && (Settings.opts[THJava.activeSlot] & 0x100) != 0 && !cursorActive
                && MenuBar.activePanel == null) {
            return;
        }
        if (!cursorActive && MenuBar.activePanel == null && !ignoreInput
                && ((Settings.opts[THJava.activeSlot] & 0x200) != 0 || (Settings.opts[THJava.activeSlot] & 0x100) != 0)
                && Config.scrollSpeed == 1 && ListView.current != null && !dirty && !ListView.current.handleTap(x, y)) {
            if (ListView.current.mode == 6) {
                THJava.app.postEvent(THJava.activeSlot, 92);
            } else if ((Settings.opts[THJava.activeSlot] & 0x100) != 0) {
                ListView.current.selectAt(x, y);
                // Event 90 is posted only after a hold of over 400 ms without list scrolling.
                if (Platform.currentTime() - lastKeyTime > 400L && lastKeyTime != 0L) {
                    THJava.app.postEvent(THJava.activeSlot, 90);
                }
            } else {
                THJava.app.postEvent(THJava.activeSlot, 90);
            }
        }
        // Handles taps, scroll bar releases and open panels. releaseMode ends as 1 only when
        // keyMode changed from 0 to 1 inside the handler, which skips the cursor placement below.
        if (!dragging || activeBar != null || MenuBar.activePanel != null) {
            dragging = false;
            // The pointer event handler may reset the key time, so it is kept here
            long savedKeyTime = lastKeyTime;
            if (keyMode == 0) {
                releaseMode = 2;
            }
            handlePointerEvent(x, y, 2);
            if (keyMode == 1 && releaseMode == 2) {
                releaseMode = 1;
            }
            lastKeyTime = savedKeyTime;
            if (activeBar != null && activeBar.target != null) {
                activeBar.target.finish();
            }
        }
        // In keyMode 1, a tap moves the cursor to the release point and posts event 2.
        if (releaseMode != 1 && !dragging && keyMode == 1 && MenuBar.activePanel == null) {
            this.cursorX3 = x;
            this.cursorY2 = y;
            THJava.app.postEvent(THJava.activeSlot, 2);
            return;
        }
        pointerState = 0;
        gridSize = 6;
        gestureTicks = 0;
        clickConsumed = false;
        if (dragging) {
            dragging = false;
            // The end of a mode 0 drag renders once at the final scroll, under both locks.
            if (Renderer.currentPage != null && mode == 0 && !actionPending && !isLocked) {
                actionPending = true;
                isLocked = true;
                Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                Renderer.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                Renderer.currentPage.render();
                actionPending = false;
                isLocked = false;
            }
            if (keyMode == 0) {
                handleAction(0);
            }
        }
        autoScroll = true;
        activeBar = null;
        flushPending();
        handlePendingActions();
        if (THJava.pendingLinkMove && currentScreen != null && THJava.pendingLink != null
                && currentScreen instanceof Attachment
                && (THJava.pendingLink.flags5 != 10
                        && (((Attachment) currentScreen).flags5 == 0 || ((Attachment) currentScreen).flags5 == 1)
                    || THJava.pendingLink.flags5 == 10 && ((Attachment) currentScreen).flags5 == 10)
                && (Settings.opts[THJava.activeSlot] & 1) == 1) {
            Dispatcher.instance.post(currentScreen, 12);
        }
        THJava.repaintCanvas();
    }

    // Flushes a pending scroll redraw, waiting up to 20 x 50 ms for a running paint to finish
    private void flushPending() {
        if (keyLocked && THJava.singleColumn) {
            renderFrame(1);
        }
        if (MapSettings.smoothScroll && mode != 0 && (cursorX2 != lastCursorX || cursorY != lastCursorY)) {
            // Waits up to 20 x 50 ms for a running paint, then gives up without redrawing.
            // actionPending is cleared even when painting throws.
            for (int i = 0; i < 20; i++) {
                if (!actionPending && !isLocked) {
                    try {
                        actionPending = true;
                        paintScroll(true);
                    } catch (Exception e) {
                        // After a failure, the screen rect and clip are restored to the full
                        // screen.
                        if (Renderer.currentPage != null) {
                            Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            Renderer.graphics.setClip(0, 0, screenWidth, clipHeight);
                        }
                    }
                    actionPending = false;
                    repaint();
                    return;
                }
                Platform.sleep(50);
            }
            return;
        }
        if (autoRedraw) {
            // The wait also stops early if autoRedraw is turned off meanwhile.
            for (int i = 0; autoRedraw && i < 20; i++) {
                if (!actionPending && !isLocked) {
                    if (Renderer.currentPage != null) {
                        try {
                            isLocked = true;
                            Renderer.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                            Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            Renderer.currentPage.render();
                        } catch (Exception e) {
                            Renderer.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            Renderer.graphics.setClip(0, 0, screenWidth, clipHeight);
                        }
                    }
                    isLocked = false;
                    repaint();
                    return;
                }
                Platform.sleep(50);
            }
        }
    }

    // Screen resize handler — re-layouts view for new dimensions
    protected final void sizeChanged(int w, int h) {
        try {
            // With flag bit 1 set, the relayout runs on an AnimationThread instead of inline.
            if ((flags & 1) == 1) {
                new AnimationThread(this, (byte) 0).start();
                return;
            }
            // Bit 4 is set only for the duration of refreshView.
            flags |= 4;
            refreshView(w, h, false);
            flags &= ~4;
        } catch (OutOfMemoryError e) {
            // On running out of memory, the reserve is reclaimed and alert 0 is shown instead of
            // relayouting.
            THJava.reclaimMemory(THJava.memoryReserve, (Callback) null);
            showConfirmAlert(0);
        }
    }
}
