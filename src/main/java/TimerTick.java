/*
 * Runs timed user-interface jobs and key shortcuts for the page canvas. Each TimerTick fixes its
 * job at construction, and run() dispatches on it; the looping jobs sleep on the timer thread and
 * read static state shared with SoftKeyBar, TabSlots, THJava and Screen2. The static handleKey
 * treats # as a prefix key: the first # starts a timer in pressStartTime, and the next key is
 * mapped to a handleCommand number. drawClock paints an outlined clock label whose colours come
 * from backgroundBrightness, which samples the canvas buffer behind the label. The static fields
 * are shared by every instance and by the key handler.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A TimerTask whose run() does one of several jobs chosen by mode: 0 slides the top panel, 1
 * repaints once (and ends a held Back, Screen2.checkLongPress), 2 advances a busy indicator, 3
 * repeats a step while the canvas is shown, 10 shuts the MIDlet down.
 */
final class TimerTick extends TimerTask {

    /**
     * Selects the job run() performs; only the constructors set it.
     */
    private int mode = 0;
    /**
     * Pixels the panel moves per 10 ms pass in the slide job, so it moves about 300 pixels per
     * second.
     */
    private static int step = 3;
    /**
     * Static, so one write stops the slide in every instance; only bit 0 is tested.
     */
    static byte running = 1;
    /**
     * The calendar and date are reused on each drawClock call instead of being allocated per
     * frame.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static Date date = new Date();
    private Screen2 canvas = null;
    public int repeatKey = 0;
    /**
     * Key code replayed when the normal repeat is blocked or a character is pending; the sentinel
     * stays only for tasks built with the one-argument constructor.
     */
    private int holdCode = -100000;
    /**
     * Shared counter: the busy indicator uses it as the bar index 0..7, and the repeat job counts
     * each repeatKey event it sends.
     */
    int frame = 0;

    /**
     * Zero means no # press is being timed; otherwise it holds the time of the pending # press.
     */
    public static long pressStartTime = 0;
    /**
     * Set whenever a # press sends command 198 while a popup is open.
     */
    public static boolean keyHandled = false;

    /**
     * A canvas is not set here, so mode 3 built this way throws on its first canvas access, and
     * the catch below swallows it.
     */
    TimerTick(int i) { mode = i; }
    /**
     * Builds a key-repeat task for the given canvas: repeatKey is sent while held, holdCode when
     * the slot is in a blocking state.
     */
    TimerTick(Screen2 c, int repeatKey, int holdCode) {
        canvas = c;
        this.repeatKey = repeatKey;
        this.holdCode = holdCode;
        mode = 3;
    }

    /**
     * Exceptions from any job end the run silently; an OutOfMemoryError instead asks THJava to
     * reclaim its reserve.
     */
    public final void run() {
        try {
            if (mode == 0) {
                // Running is tested by its low bit, so clearing bit 0 stops the slide on the next
                // pass; each pass moves the panel by step pixels every 10 ms until it is within 4
                // pixels of the canvas height.
                while (1 == (1 & running) &&
                        SoftKeyBar.barTop < (THJava.app.getCanvas().viewHeight - 4)) {
                    // Any open panel, focused widget or one of state bits 0x200, 0x400, 1, 0x100
                    // or 0x80 aborts the slide and sets the menu offset.
                    if (SoftKeyBar.activePanel != null ||
                            (TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0 ||
                            (TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0 ||
                            (TabSlots.slotStates[THJava.activeSlot] & 1) != 0 ||
                            (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0 ||
                            (TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0 ||
                            Screen2.focusedWidget != null) {
                        THJava.setMenuOffset(true);
                        return;
                    }
                    // Each step raises barTop by 3, for example from 0 to 3, 6 and so on, until
                    // the loop test fails.
                    SoftKeyBar.barTop += step;
                    THJava.app.getCanvas().repaint();
                    Drawing.sleep(10);
                }
            } else if (mode == 1) {
                // A Back key still held after 800 ms gives command 34 without waiting for the release.
                THJava.app.getCanvas().checkLongPress();
                // Repaints once after the long-press check, so the canvas reflects any command it
                // issued.
                THJava.app.getCanvas().repaint();
                return;
            } else if (mode == 2) {
                int FRAMES = 8;
                // Draws into the shared PageDecoder graphics, then asks THJava for a canvas
                // repaint so the result appears.
                Graphics g = PageDecoder.graphics;
                VideoPlayer player = TabSlots.slotViews[THJava.activeSlot];
                // Moves the view's bounds by its parent's screen position to get the rectangle the
                // indicator fills.
                int innerX = player.bounds.left - player.parent.getScreenX();
                int innerY = player.bounds.top - player.parent.getScreenY();
                int innerRight = innerX + player.bounds.width() - 1;
                int innerBottom = innerY + player.bounds.height() - 1;
                // The centre is the midpoint of the inclusive edges; with innerX 10 and innerRight
                // 109 it gives midX 59.
                int midX = (innerX + innerRight) >> 1;
                int midY = (innerY + innerBottom) >> 1;
                // Each bar is 4 pixels wide and 8 high, since h << 1 is 8, and starts at midY - 4.
                int w = 4, h = w;
                // Frame 0 clears the area to black and redraws all eight bars light blue, which
                // erases the white bars of the last cycle.
                if (frame == 0) {
                    g.setColor(0);
                    Screen2.fillClipped(
                        innerX, innerY,
                            player.bounds.width(), player.bounds.height(), g);
                    g.setColor(0x99ccff);
                    // Bar x positions step by 6 pixels: i = 0, 1, 2 give midX-23, midX-17,
                    // midX-11; i = 3 gives midX-5; i = 4 gives midX+1; i = 5, 6, 7 give midX+7,
                    // midX+13, midX+19.
                    for (int i = 0; i < FRAMES; i++)
                        if (i == 3)
                            Screen2.fillClipped(midX - (w + 1), midY - h, w, h << 1, g);
                        else if (i == 4)
                            Screen2.fillClipped(midX + 1, midY - h, w, h << 1, g);
                        else if (i < 3)
                            Screen2.fillClipped(
                                midX - ((4 - i)*(w + 2) - 1), midY - h, w, h << 1, g);
                        else if (i < FRAMES)
                            Screen2.fillClipped(
                                midX + ((i - 4)*(w + 2) + 1), midY - h, w, h << 1, g);
                }
                // One bar per tick turns white with the same positions, so white fills left to
                // right until frame 0 resets it.
                g.setColor(0xffffff);
                if (frame == 3)
                    Screen2.fillClipped(midX - (w + 1), midY - h, w, h << 1, g);
                else if (frame == 4)
                    Screen2.fillClipped(midX + 1, midY - h, w, h << 1, g);
                else if (frame < 3)
                    Screen2.fillClipped(
                        midX - ((4 - frame)*(w + 2) - 1), midY - h, w, h << 1, g);
                else if (frame < FRAMES)
                    Screen2.fillClipped(
                        midX +  ((frame - 4)*(w + 2) + 1), midY - h, w, h << 1, g);
                frame++;
                // FRAMES is a power of two, so the mask wraps the index: after frame 7, 8 & 7
                // gives 0.
                frame = frame & (FRAMES - 1);
                THJava.repaintCanvas();
                return;
            } else if (mode == 3) {
                // Re-renders once before repeating, and only in canvas mode 0, text size 6,
                // single-column layout, with state bits 0x200, 0x100 and 0x400 clear and no active
                // panel.
                if (canvas.mode == 0 &&
                        SettingsStore.textSize == 6 && THJava.singleColumn &&
                        (TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0 &&
                        (TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0 &&
                        (TabSlots.slotStates[THJava.activeSlot] & 0x400) == 0 &&
                        !SoftKeyBar.hasActivePanel()) {
                    canvas.rerender(0);
                }
                // Loops every 50 ms while repeatKey stays positive and the canvas is visible;
                // repeatKey is public, so another thread can end the loop by setting it to 0.
                while (repeatKey > 0 && canvas.isShown()) {
                    // A pending character is committed with holdCode in place of a repeat event.
                    if (Screen2.charPending) {
                        canvas.commitCharacter(holdCode);
                    } else if (!canvas.paused) {
                        // The repeat key is sent only when no blocking state bit is set and no
                        // widget has focus; otherwise holdCode is sent.
                        if ((TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0 &&
                                (TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0 &&
                                (TabSlots.slotStates[THJava.activeSlot] & 0x400) == 0 &&
                                Screen2.focusedWidget == null) {
                            canvas.handleKeyEvent(repeatKey);
                            frame++;
                        } else {
                            canvas.handleKeyEvent(holdCode);
                        }
                        // Runs after either event so a selection hold can be checked on every
                        // repeat.
                        canvas.checkSelectionHold();
                    } else {
                        // While paused, pending output is flushed and the canvas repainted only
                        // when PageDecoder.cacheKey is 0.
                        if (PageDecoder.cacheKey == 0) {
                            if (ProgressBar.busy[THJava.activeSlot])
                                canvas.flushPending();
                            canvas.repaint();
                        }
                    }
                    Drawing.sleep(50);
                }
            } else if (mode == 10 && THJava.fileConnectionFlag) {
                // Pending download tasks are dropped before the MIDlet is destroyed and the
                // platform is notified.
                DownloadTask.tasks.removeAllElements();
                THJava.app.destroyApp(true);
                THJava.app.notifyDestroyed();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryReserve, null);
        }
    }

    /**
     * Returns true when the key was consumed. Only page types 0 and 1, or an open popup, are
     * handled; anything else returns false.
     */
    public static boolean handleKey(int code) {
        try {
            // Negative codes are mapped to game actions such as UP or LEFT; if getGameAction
            // throws, the raw code is kept.
            if (code < 0) code = THJava.app.getCanvas().getGameAction(code);
        } catch(Exception e) {}
        if (PageDecoder.currentPage != null) {
            if (PageDecoder.currentPage.type == 0 ||
                    PageDecoder.currentPage.type == 1 ||
                    Popup.active != null) {
                // KEY_POUND (#) starts a timed press. A later key ends it: a press over 5000 ms, or a
                // different key while a popup is open, is passed back unhandled.
                if (code==Canvas.KEY_POUND && pressStartTime==0) {
                    pressStartTime = Drawing.nowMillis();
                    if (Popup.active != null) {
                        keyHandled = true;
                        THJava.app.handleCommand(THJava.activeSlot, 198);
                    }
                    return true;
                } else {
                    // All later shortcuts sit inside this test, so a key is acted on only right
                    // after a # press; without one, every other key falls through to false.
                    if (pressStartTime != 0) {
                        long pressTime = Drawing.nowMillis() - pressStartTime;
                        pressStartTime = 0;
                        // pressStartTime is cleared before this test, so only the key right after
                        // a # press is timed.
                        if (pressTime > 5000) {
                            return false;
                        } else {
                            if (code != Canvas.KEY_POUND && Popup.active != null)
                                return false;
                        }
                        // The arrow commands 188, 189, 186 and 185 need no active installed widget
                        // and a page that has finished loading.
                        if (!InstalledWidget.isActive() &&
                                PageDecoder.currentPage != null &&
                                !PageDecoder.currentPage.loading) {
                            // Game action UP builds newTabRequest from the focused attachment or markup
                            // item before issuing command 188; newTabRequest stays empty whenever a
                            // slot is busy, focused, or flagged.
                            if (code == Canvas.UP) {
                                TabSlots.newTabRequest = "";
                                boolean busy = true;
                                // busy stays true if any slot is busy, an index is focused, the
                                // current subtype is 1 or state bit 0x2000 is set.
                                if (TabSlots.findBusySlot() < 0 &&
                                        TabSlots.findFocusedIndex() < 0 &&
                                        THJava.currentSubType != 1 &&
                                        (TabSlots.slotStates[THJava.activeSlot] & 0x2000) == 0)
                                    busy = false;
                                if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                                    Attachment a = null;
                                    // The instanceof check is done before the cast, so
                                    // non-attachment objects leave a null and newTabRequest remains
                                    // empty.
                                    if (Screen2.focusedWidget != null &&
                                            Screen2.focusedWidget instanceof Attachment)
                                        a = (Attachment)Screen2.focusedWidget;
                                    if (a != null) {
                                        // Only attachment kinds 0 and 5 give a request; others
                                        // leave it empty.
                                        if (a.kind==0 || a.kind==5) {
                                            if (busy == false) {
                                                TabSlots.newTabRequest = "<url," + a.title + ">\r\n";
                                            } else
                                                TabSlots.newTabRequest = "";
                                        }
                                    }
                                } else if ((Screen2.focusedWidget != null &&
                                        Screen2.focusedWidget.flags == 5
                                        && Screen2.focusedWidget instanceof InputItem) ||
                                            (Screen2.focusedWidget instanceof ImageItem)) {
                                    if (busy==false) {
                                        // A focused input item with flags 5, or any image item,
                                        // supplies its markup code as the request.
                                        TabSlots.newTabRequest = Screen2.focusedWidget.getMarkupCode();
                                    } else
                                        TabSlots.newTabRequest = "";
                                }
                                // Command 188 is sent even when newTabRequest is empty.
                                THJava.app.handleCommand(THJava.activeSlot, 188);
                                return true;
                            } else if (code==Canvas.DOWN) {
                                THJava.app.handleCommand(THJava.activeSlot, 189);
                                return true;
                            } else if (code==Canvas.LEFT) {
                                THJava.app.handleCommand(THJava.activeSlot, 186);
                                return true;
                            } else if (code==Canvas.RIGHT) {
                                THJava.app.handleCommand(THJava.activeSlot, 185);
                                return true;
                            }
                        }
                        if (code == Canvas.KEY_NUM2 && PageDecoder.currentPage != null &&
                                !PageDecoder.currentPage.loading) {
                            // Scrolling up is limited to textSize below 6 in single column, or 5
                            // otherwise; KEY_NUM8 below only scrolls down from textSize above 1.
                            // The key is consumed even when no scroll happens.
                            if (SettingsStore.textSize < (THJava.singleColumn ? 6 : 5) &&
                                    TabSlots.findBusySlot() < 0 &&
                                    TabSlots.findFocusedIndex() < 0)
                                THJava.app.setTextSize("", SettingsStore.textSize);
                            // Returning true here keeps the number key from reaching other
                            // handlers even when the size is unchanged.
                            return true;
                        } else if (code == Canvas.KEY_NUM8 && PageDecoder.currentPage != null &&
                                !PageDecoder.currentPage.loading) {
                            if (SettingsStore.textSize > 1 &&
                                    TabSlots.findBusySlot() < 0 &&
                                    TabSlots.findFocusedIndex() < 0)
                                THJava.app.setTextSize("", SettingsStore.textSize - 2);
                            return true;

                        } else if (code==Canvas.KEY_POUND) {
                            // A second # has come within 5000 ms, so # followed by # restarts the
                            // timing under a popup and sends command 198 again; otherwise it sends
                            // command 102 when the page is idle.
                            if (Popup.active != null) {
                                pressStartTime = Drawing.nowMillis();
                                keyHandled = true;
                                THJava.app.handleCommand(THJava.activeSlot, 198);
                            } else
                                if (!InstalledWidget.isActive() &&
                                    !ProgressBar.busy[THJava.activeSlot] &&
                                    ((TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0) &&
                                    PageDecoder.currentPage != null &&
                                    !PageDecoder.currentPage.loading) {
                                THJava.app.handleCommand(THJava.activeSlot, 102);
                            }
                            return true;
                        } else if (code == Canvas.KEY_NUM5) {
                            // In state bit 1 the key is swallowed without a command.
                            if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0)
                                return true;
                            THJava.app.handleCommand(THJava.activeSlot, 7);
                            return true;
                        } else if (code == Canvas.KEY_NUM3) {
                            // Command 157 has no extra conditions beyond the # prefix.
                            THJava.app.handleCommand(THJava.activeSlot, 157);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums dark minus light colour components behind the clock position;
     * a negative result means a light background.
     */
    private static int backgroundBrightness() {
        Screen2 c = THJava.app.getCanvas();
        // Sampled region starts one pixel left of the clock and three below the bar top, shifted
        // by the canvas offsets.
        int xOffset = SoftKeyBar.clockX - 1 + c.offsetX;
        int yOffset = (c.mode == 0 ?
                            (SoftKeyBar.barTopLimit + 3 + c.scrollOffsetY) :
                                (c.viewHeight - SoftKeyBar.barHeight + 3 + c.scrollOffsetY));
        // Width is that of the string "88:88" in font 1, and the height leaves three pixels above
        // and below in the bar.
        int width = SoftKeyBar.createFont(1).stringWidth("88:88");
        int height = SoftKeyBar.barHeight - 6;
        int total = 0;
        int pix[] = new int[width*height];
        // With no buffer, the total stays 0, which drawClock treats as a dark background.
        if (c.buffer != null) {
            try {
                if (SettingsStore.landscape) {
                    // In landscape with no back buffer, pix stays all zero, so every channel
                    // counts as dark and the total is 3 × width × height.
                    if (c.backBuffer != null)
                        c.backBuffer.getRGB(pix, 0, width,
                                SoftKeyBar.clockX - 1,
                                    (c.viewHeight >> (c.paintPasses >> 1)) -
                                            height,
                                                    width, height);
                }
                else
                    c.buffer.getRGB(pix, 0, width, xOffset, yOffset, width, height);
                for (int i = 0; i < height; ++i) {
                    for (int j = 0; j < width; ++j) {
                        // Each channel below 127 adds one and any other subtracts one; a white
                        // pixel gives -3 and a black one +3.
                        if (((pix[i*width + j] >> 16) & 0xff) < 127)
                            ++total;
                        else
                            --total;
                        if (((pix[i*width + j] >> 8) & 0xff) < 127)
                            ++total;
                        else
                            --total;
                        if (((pix[i*width + j]) & 0xff) < 127)
                            ++total;
                        else
                            --total;
                    }
                }
            } catch (Exception e) {}
        }
        return total;
    }

    static void drawClock(Graphics g) {
        // The clock is drawn only while the bar sits exactly at its resting top.
        if (SoftKeyBar.barTop == SoftKeyBar.barTopLimit) {
            date.setTime(Drawing.nowMillis());
            calendar.setTime(date);
            // In format 1 the 12-hour field maps 0 to 12, so five past midnight reads 12:05; other
            // formats use the 24-hour field.
            String label = Drawing.padTwoDigits(SettingsStore.clockFormat == 1 ?
                (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) :
                                    calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                                        Drawing.padTwoDigits(calendar.get(Calendar.MINUTE));
            // Negative means a light background: the outline is drawn white and the text black;
            // zero or positive reverses the colours.
            int brightness = backgroundBrightness();
            if (brightness < 0)
                g.setColor(0xffffff);
            else
                g.setColor(0);
            // Four copies offset by one pixel left, right, up and down make an outline behind the
            // centred label; anchor 0 is top-left.
            g.drawString(label, SoftKeyBar.clockX - 1, SoftKeyBar.barTopLimit + 4, 0);
            g.drawString(label, SoftKeyBar.clockX + 1, SoftKeyBar.barTopLimit + 4, 0);
            g.drawString(label, SoftKeyBar.clockX, SoftKeyBar.barTopLimit + 4 - 1, 0);
            g.drawString(label, SoftKeyBar.clockX, SoftKeyBar.barTopLimit + 4 + 1, 0);
            if (brightness < 0)
                g.setColor(0);
            else
                g.setColor(0xffffff);
            // The final copy in the contrasting colour is drawn last so it sits on top of the
            // outline.
            g.drawString(label, SoftKeyBar.clockX, SoftKeyBar.barTopLimit + 4, 0);
        }
    }

}
