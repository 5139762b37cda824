/*
 * Draws a two-button soft-key bar along the bottom of the canvas and routes key and pointer input
 * either to those buttons or to an open command panel. The constructor sizes the bar through
 * layout() and then probes the handset once to find its soft key codes. setItem gives each side a
 * label and a command, and fireSoftKey turns a matching key or a release on the bar into
 * THJava.app.handleCommand. Most state is static and shared: instance, the open panel chain
 * (topPanel and activePanel) and the bar geometry, which other classes read through fields such as
 * barTopLimit, screenWidth and menuZone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SoftKeyBar {
    /**
     * Set by the constructor. Static helpers such as setPanel and isRightSoftkeyTap reach the
     * labels and commands through it, so a bar must have been built before they run.
     */
    public static SoftKeyBar instance = null;
    /**
     * Root of the open panel chain. paint walks it through openSubmenu, and pointer input reaches
     * its open submenu before the panel itself.
     */
    public static CommandMenu topPanel = null;
    /**
     * Non-null while a panel is open. While it is set, handleKeyPress reports every key as
     * consumed, and pointer releases are handed to the panels.
     */
    public static CommandMenu activePanel = null;
    /**
     * Becomes 1 once the constructor has finished choosing key codes.
     */
    public static int ready = 0;
    /**
     * Compared with incoming codes by fireSoftKey. During detection, 0 means that side has not
     * been found yet.
     */
    public static int leftKeyCode;
    public static int rightKeyCode;
    /**
     * Equals menuFont height plus 4 pixels, as set by layout().
     */
    public static int barHeight = 0;
    public static int screenWidth = 0;
    /**
     * Width of each side's tap area and its shaded zone: 3/8 of the screen width, so 240 pixels
     * give 90.
     */
    public static int menuZone = 0;
    public static int iconOffsetY = 0;
    /**
     * Top y of the bar. barTopLimit keeps the value that layout() computed, and handlePointer
     * restores barTop to it on a release inside the bar.
     */
    public static int barTop = 0;
    public static int barTopLimit = 0;
    public static int clockX = 0;
    /**
     * Both fonts are created when the class is first initialized, using the textSize setting in
     * force at that moment.
     */
    public static Font smallFont = createFont(Font.STYLE_PLAIN);
    public static Font menuFont = createFont(Font.STYLE_BOLD);
    public Label leftItem = null;
    public Label rightItem = null;
    /**
     * Command codes passed to handleCommand when the matching side fires. Only setItem assigns
     * them.
     */
    private int leftCommand; private int rightCommand;
    /**
     * Label widths in pixels. paint uses them to widen the shaded zones and to right-align the
     * right label, and the right tap area uses rightWidth.
     */
    private int leftWidth; public int rightWidth;

    public SoftKeyBar() {
        instance = this;
        // Geometry is computed before key detection. It depends only on menuFont and the canvas
        // size.
        layout();
        leftKeyCode = 0;
        rightKeyCode = 0;
        // Soft key codes differ per handset vendor; probe the platform to pick them
        try {
            // If this vendor-specific class is present, the fixed pair -1/-4 is chosen and every
            // name probe is skipped.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftKeyCode = -1;
            rightKeyCode = -4;
        } catch (ClassNotFoundException ex) {
            try {
                // If this other vendor class is present, the name reported for key -21 decides
                // between the negative and the positive 21/22 pair.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if (THJava.app.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    leftKeyCode = -21;
                    rightKeyCode = -22;
                } else {
                    leftKeyCode = 21;
                    rightKeyCode = 22;
                }
            } catch (ClassNotFoundException ex2) {
                try {
                    // The probes below run in order and each match overwrites the previous one, so
                    // the last matching pair (-21/-22) wins when several report a soft-key name. A
                    // code the handset does not know throws and skips only its own probe.
                    if (THJava.app.getCanvas().getKeyName(21).toUpperCase().indexOf("SOFT") >= 0 || THJava.app.getCanvas().getKeyName(21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKeyCode = 21;
                        rightKeyCode = 22;
                    }
                } catch (Exception e) {
                }
                try {
                    if (THJava.app.getCanvas().getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0 || THJava.app.getCanvas().getKeyName(-6).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKeyCode = -6;
                        rightKeyCode = -7;
                    }
                } catch (Exception e) {
                }
                try {
                    if (THJava.app.getCanvas().getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0 || THJava.app.getCanvas().getKeyName(-202).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKeyCode = -202;
                        rightKeyCode = -203;
                    }
                } catch (Exception e) {
                }
                try {
                    if (THJava.app.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0 || THJava.app.getCanvas().getKeyName(-21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKeyCode = -21;
                        rightKeyCode = -22;
                    }
                } catch (Exception e) {
                }
                // The scan runs only while one side is still 0. A key whose name contains SOFT
                // sets the left side when it also contains 1 or LEFT, and the right side when it
                // contains 2 or RIGHT, so "SOFT1" sets only the left side. Codes whose getKeyName
                // throws are skipped.
                for (int i = -127; (leftKeyCode == 0 || rightKeyCode == 0) && i < 127; i++) {
                    try {
                        String name = THJava.app.getCanvas().getKeyName(i).toUpperCase();
                        if (name.indexOf("SOFT") >= 0) {
                            if (name.indexOf("1") >= 0 || name.indexOf("LEFT") >= 0) {
                                leftKeyCode = i;
                            }
                            if (name.indexOf("2") >= 0 || name.indexOf("RIGHT") >= 0) {
                                rightKeyCode = i;
                            }
                        }
                    } catch (Exception ex3) {
                    }
                }
                // The -6/-7 default applies only when neither side was found. If the scan found
                // just one side, the other side keeps 0.
                if (leftKeyCode == 0 && rightKeyCode == 0) {
                    leftKeyCode = -6;
                    rightKeyCode = -7;
                }
            }
        }
        ready = 1;
    }

    static final boolean hasActivePanel() {
        if (activePanel != null) {
            return true;
        }
        return false;
    }

    public static void setPanel(CommandMenu panel) {
        // Opening a panel hides the active slot's video, and closing one shows it again.
        if (TabSlots.slotViews[THJava.activeSlot] != null) {
            if (panel == null) {
                TabSlots.slotViews[THJava.activeSlot].showVideo();
            } else {
                TabSlots.slotViews[THJava.activeSlot].hideVideo();
            }
        }
        // Both references point to the new panel, so passing null closes every level at once.
        topPanel = panel;
        activePanel = panel;
        if (topPanel != null) {
            // A newly opened panel starts with no submenu open.
            topPanel.openSubmenu = null;
        } else if ((TabSlots.slotStates[THJava.activeSlot] & 1024) != 0) {
            topPanel = null;
        } else if ((TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            // Select (101) only picks from an open panel; with the panel closed the key is Menu again.
            if (instance.leftCommand == 101) {
                instance.setItem(Strings.getString(19), 1, 0);
            }
            // The first matching case picks the right key's item. A busy slot with an active
            // request gets command 6, then a pending link move gets 137, subtype 1 or an active
            // widget gets 27, and a page with id >= 0 and flag 16 clear gets 5, with its label
            // chosen by flag 1. When no case matches, including a busy slot with no request, the
            // right key keeps its current item.
            if (ProgressBar.busy[THJava.activeSlot]) {
                if (THJava.app.activeRequest != null) {
                    instance.setItem(Strings.getString(27), 6, 1);
                    THJava.setMenuOffset(true);
                }
            } else if (THJava.pendingLinkMove) {
                instance.setItem(Strings.getString(20), 137, 1);
            } else if (THJava.currentSubType == 1 || InstalledWidget.isActive()) {
                instance.setItem(Strings.getString(29), 27, 1);
            } else if (THJava.currentPageId >= 0 && (TabSlots.slotStates[THJava.activeSlot] & 16) == 0) {
                if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                    instance.setItem(Strings.getString(25), 5, 1);
                } else {
                    instance.setItem(Strings.getString(26), 5, 1);
                }
            }
        }
        // Closing the panel while nextScrollMode is nonzero drops both page views and the selected
        // link. Mode 1 is also reset to 0, but other nonzero modes stay as they are.
        if (panel == null && THJava.nextScrollMode != 0) {
            if (THJava.nextScrollMode == 1) {
                THJava.nextScrollMode = 0;
            }
            THJava.app.pageView = null;
            THJava.app.secondaryPageView = null;
            THJava.app.selectedLink = null;
        }
    }

    public final void paint(Graphics g) {
        // Panels are painted from the top panel down its submenu chain, so each submenu draws over
        // its parent.
        for (CommandMenu panel = topPanel; panel != null; panel = panel.openSubmenu) {
            panel.paint(g);
        }
        // The bar itself is skipped when auto-hide applies to a page of load type 0 with no
        // overlay Screen and no open panel. It is also skipped whenever isWindowsCeDevice is set.
        if ((Screen2.autoHideBar && PageDecoder.currentPage != null && PageDecoder.currentPage.loadType == 0 && !(Screen2.overlay instanceof Screen) && activePanel == null) || THJava.isWindowsCeDevice) {
            return;
        }
        g.setFont(menuFont);
        // Both shaded zones share one width: menuZone, or the wider label plus 2 when that is
        // larger. With a 240-pixel screen, menuZone is 90, and a 100-pixel label raises the zone
        // to 102.
        int zone = Math.max(menuZone, Math.max(leftWidth, rightWidth) + 2);
        // The clock is drawn only when the zone ends left of clockX + 2 and the clock format
        // setting is nonzero.
        if (zone < clockX + 2 && SettingsStore.clockFormat != 0) {
            TimerTick.drawClock(g);
        }
        if (leftItem != null) {
            if (leftItem.length() > 0) {
                Drawing.drawGradient(g, 0, barTop, zone, barHeight, 625856, 3564130, 0, 1, 0);
                g.setColor(16777215);
                // The left label starts 1 pixel from the left edge, and the right label ends 1
                // pixel from the right edge. Both sit 2 pixels below barTop.
                leftItem.draw(g, 1, barTop + 2, null, 0);
            }
            if (rightItem.length() > 0) {
                Drawing.drawGradient(g, screenWidth - zone, barTop, zone, barHeight, 625856, 3564130, 1, 0, 0);
                g.setColor(16777215);
                rightItem.draw(g, screenWidth - rightWidth - 1, barTop + 2, null, 0);
            }
        }
    }

    public final boolean handleKeyPress(int keyCode, Canvas canvas) {
        boolean consumed = false;
        try {
            // Soft keys are checked first. Any other key goes to the open panel: negative codes
            // are translated through getGameAction, and positive codes are passed on unchanged.
            consumed = fireSoftKey(keyCode);
            if (!consumed && activePanel != null) {
                if (keyCode < 0) {
                    consumed = activePanel.handleKey(canvas.getGameAction(keyCode));
                } else {
                    consumed = activePanel.handleKey(keyCode);
                }
            }
        } catch (Exception ex) {
        }
        // The canvas is repainted only when a soft key or the panel handled the key.
        if (consumed) {
            THJava.app.getCanvas().repaint();
        }
        // An open panel swallows every key, even ones nothing handled.
        if (activePanel != null) {
            consumed = true;
        }
        return consumed;
    }

    /**
     * A drag goes to the open submenu first and falls back to the top panel if the submenu
     * declines it. With no panel open, nothing is consumed.
     */
    static boolean dispatchPointer(int x, int y) {
        if (activePanel != null) {
            boolean consumed = false;
            if (topPanel.openSubmenu != null) {
                consumed = topPanel.openSubmenu.handlePointerDrag(x, y);
            }
            if (!consumed) {
                consumed = topPanel.handlePointerDrag(x, y);
            }
            return consumed;
        }
        return false;
    }

    public final boolean handlePointer(int x, int y, boolean pressed) {
        boolean consumed = false;
        try {
            // Commands fire only on release. A press is passed to the active panel, but its result
            // is ignored and the call returns false.
            if (!pressed) {
                // A release inside the bar restores barTop and stops the idle timer, and then x
                // decides which side fires.
                if (y >= barTopLimit) {
                    barTop = barTopLimit;
                    THJava.stopIdleTimer();
                    if (leftItem != null && x < menuZone) {
                        consumed = fireSoftKey(leftKeyCode);
                    } else if (rightItem != null && x >= screenWidth - (rightItem.equalsText(Strings.getString(40)) ? rightWidth : menuZone)) {
                        consumed = fireSoftKey(rightKeyCode);
                    }
                    // The idle timer restarts only when no soft key fired and no panel is open. A
                    // release on the bar is always reported as consumed.
                    if (!consumed && activePanel == null) {
                        THJava.startIdleTimer();
                    }
                    consumed = true;
                } else if (activePanel != null) {
                    // A release above the bar goes to the open submenu first. If the submenu
                    // declines it, the submenu is closed and the top panel handles the release.
                    if (topPanel.openSubmenu != null) {
                        consumed = topPanel.openSubmenu.handlePointer(x, y, pressed);
                    }
                    if (!consumed) {
                        topPanel.openSubmenu = null;
                        consumed = topPanel.handlePointer(x, y, pressed);
                    }
                }
                // A release that nothing took while a panel is open acts like a press of the right
                // soft key.
                if (activePanel != null && !consumed) {
                    consumed = fireSoftKey(rightKeyCode);
                }
            } else if (activePanel != null) {
                activePanel.handlePointer(x, y, pressed);
            }
            if (consumed) {
                THJava.app.getCanvas().repaint();
            }
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError, memory is reclaimed from memoryReserve, and the method
            // returns whatever consumed held when the error occurred.
            THJava.reclaimMemory(THJava.memoryReserve, null);
        }
        return consumed;
    }

    public static Font createFont(int style) {
        // Indexed by textSize-1; values outside 1..6 fall back to 8, and modes 3 and 4 request
        // size 0.
        int[] heights = {8, 8, 0, 0, 16, 16};
        return Font.getFont(Font.FACE_PROPORTIONAL, style, (SettingsStore.textSize <= 0 || SettingsStore.textSize > heights.length) ? 8 : heights[SettingsStore.textSize - 1]);
    }

    public final void layout() {
        barHeight = menuFont.getHeight() + 4;
        screenWidth = THJava.app.getCanvas().viewWidth;
        // barTop is set to the full view height here, so no rows above the view bottom are
        // reserved for the bar.
        if (THJava.isWindowsCeDevice || THJava.isBlackBerry) {
            barTop = THJava.app.getCanvas().viewHeight;
        } else {
            barTop = THJava.app.getCanvas().viewHeight - barHeight;
        }
        barTopLimit = barTop;
        // The shift binds after the subtraction, giving (screenWidth - clock width) / 2. A width
        // of 240 and a clock 40 pixels wide give 100.
        clockX = screenWidth - menuFont.stringWidth("88:88") >> 1;
        menuZone = screenWidth * 3 >> 3;
        if (barHeight - 4 > Screen2.iconHeight) {
            // Centers the icon within the bar's text height: with barHeight 20 and an icon 10
            // tall, (16 - 10) / 2 = 3. If the icon is as tall as the text area or taller, the
            // previous offset stays.
            iconOffsetY = barHeight - 4 - Screen2.iconHeight >> 1;
        }
        if (leftItem != null) {
            // Widths are remeasured here with null as the first argument, whereas setItem passes
            // PageDecoder.largeFont.
            leftWidth = leftItem.measureWidth(null, menuFont);
        }
        if (rightItem != null) {
            rightWidth = rightItem.measureWidth(null, menuFont);
        }
    }

    public final void setItem(Label label, int command, int side) {
        // Command 6 is only shown with a full grid, saved flag 4 set, and either touch input or some
        // history to go back to.
        if (command == 6 && (!THJava.hasFullGrid(SettingsStore.textSize) || (!SettingsStore.touchEnabled && PageDecoder.history.history.size() <= 0) || (SettingsStore.saveFlags & 4) != 4)) {
            return;
        }
        // While an overlay Screen is shown, the label and command go to the last screen reached
        // through its backScreen links, and this bar is left unchanged.
        if (Screen2.overlay instanceof Screen) {
            Screen backScreen = (Screen) Screen2.overlay;
            while (backScreen.backScreen != null) {
                backScreen = backScreen.backScreen;
            }
            if (side == 0) {
                backScreen.backLeftKey = command;
                backScreen.backLeftLabel = label;
                return;
            }
            backScreen.backRightKey = command;
            backScreen.backRightLabel = label;
            return;
        }
        // Side 0 is left and 1 is right. Any other value is ignored.
        switch (side) {
            case 0:
                leftItem = label;
                leftCommand = command;
                leftWidth = label.measureWidth(PageDecoder.largeFont, menuFont);
                // When isBlackBerry or isWindowsCeDevice is set, the label text is also passed to
                // the canvas through updateCommands.
                if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
                    THJava.app.getCanvas().updateCommands(leftItem.toString());
                    return;
                }
                return;
            case 1:
                rightItem = label;
                rightCommand = command;
                rightWidth = label.measureWidth(PageDecoder.largeFont, menuFont);
                if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
                    THJava.app.getCanvas().updateCommands(rightItem.toString());
                    return;
                }
                return;
            default:
                return;
        }
    }

    static boolean isRightSoftkeyTap(int x, int y) {
        // True only for a point inside the bar and within the same right hit area that
        // handlePointer uses, while the right label equals string 46. It reads instance.rightItem,
        // so a right label must already be set.
        return y >= barTopLimit && x >= screenWidth - (instance.rightItem.equalsText(Strings.getString(40)) ? instance.rightWidth : menuZone) && instance.rightItem.equalsText(Strings.getString(46));
    }

    final int getCommand(int side) {
        // Side 0 returns the left command, and any other value returns the right command.
        if (side == 0) {
            return leftCommand;
        }
        return rightCommand;
    }

    /**
     * Left is checked first; a side fires only if it has a label, and the command stored by setItem
     * picks the command.
     */
    private boolean fireSoftKey(int keyCode) {
        // The left side is tested first, so if both key codes were equal, only the left command
        // would run.
        if (leftItem != null && keyCode == leftKeyCode) {
            THJava.app.handleCommand(THJava.activeSlot, leftCommand);
            return true;
        } else if (rightItem == null || keyCode != rightKeyCode) {
            return false;
        } else {
            THJava.app.handleCommand(THJava.activeSlot, rightCommand);
            return true;
        }
    }
}
