/*
 * Represents one row of a CommandMenu. It paints an optional icon, a shortcut badge, an ellipsized
 * caption, a bookmark marker and a submenu arrow, and it reacts to keys. handleKey either opens
 * the submenu by pointing SoftKeyBar's panels at it, or closes the menu, runs extra steps for a
 * few command ids, and passes the id to the application's handleCommand. Painting reads the active
 * panel's font and the shared menu metrics in CommandMenu and SoftKeyBar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuItem {
    private char shortcut = ' ';
    private Image icon;
    private String caption;
    /**
     * Styled form of the caption. When set, caption is refreshed from it on each plain-font paint.
     */
    private Label styledText = null;
    private int commandId;
    public CommandMenu submenu = null;
    public EntryData payload = null;
    private boolean marked = false;
    MenuAdvert listener = null;

    /**
     * Only menuType 1 uses payload, and then payload must be non-null. Its image data becomes the
     * icon, and when no image results, every command except 24 falls back to the shared favicon
     * image. For other types payload stays null and marked stays false.
     */
    public MenuItem(int commandId, Label styledText, char shortcut, EntryData payload, CommandMenu submenu, Image icon, boolean isBookmark, int menuType) {
        this.caption = styledText.toString();
        this.styledText = styledText;
        this.commandId = commandId;
        this.submenu = submenu;
        if (1 == menuType) {
            if (payload.data != null) {
                icon = ImageItem.decodeImage(payload.data);
            }
            if (icon == null && commandId != 24) {
                icon = THJava.app.getCanvas().favIcons;
            }
            this.payload = payload;
            this.marked = isBookmark;
        }
        this.icon = icon;
        this.shortcut = shortcut;
    }

    public final void paint(int x, int y, int width, boolean highlighted, Graphics g, int maxItemWidth) {
        int textColor = 0;
        // The highlight is itemHeight - 4 tall and switches the text to white.
        if (highlighted) {
            g.setColor(1513365);
            g.fillRect(x, y, width, CommandMenu.itemHeight - 4);
            textColor = 0xFFFFFF;
        }
        // The text is indented by the icon width even when there is no icon, so the rows line up.
        int iconW = Screen2.iconWidth;
        if (this.icon != null) {
            iconW = this.icon.getWidth();
            g.drawImage(this.icon, x + 1, y + SoftKeyBar.iconOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (shortcut != ' ') {
            // The badge is at least as wide as the icon column. The character is drawn in black 1
            // px right and down, then in white on top, as a shadow.
            iconW = Math.max(iconW, SoftKeyBar.menuFont.charWidth(shortcut) + 2);
            g.setColor(1513365);
            g.fillRoundRect(x + 1, y, iconW, CommandMenu.itemHeight - 4, 5, 5);
            g.setFont(SoftKeyBar.menuFont);
            g.setColor(0);
            g.drawChar(shortcut, x + 1 + (iconW >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawChar(shortcut, x + 1 + (iconW >> 1), y, Graphics.TOP | Graphics.HCENTER);
            // Leaves smallFont set for the caption drawn next.
            g.setFont(SoftKeyBar.smallFont);
        }
        g.setColor(textColor);
        if (SoftKeyBar.activePanel != null && SoftKeyBar.activePanel.font != null) {
            if (this.styledText != null) {
                // The ellipsized copy is stored back in styledText, so later paints start from the
                // shortened text.
                this.styledText = Drawing.ellipsizeCopy(this.styledText, width - 2 - iconW, SoftKeyBar.activePanel.font, -1);
                this.styledText.draw(g, x + 3 + iconW, y, SoftKeyBar.activePanel.font, 0);
            }
        } else {
            if (this.styledText != null) {
                this.caption = this.styledText.toString();
            }
            // Reserves 5 px for the submenu arrow. With maxItemWidth 120 and a 16 px icon, the
            // caption may use 120 - 3 - 16 - 5 = 96 px.
            String itemLabel = Drawing.ellipsize(this.caption, maxItemWidth - 3 - iconW - (submenu != null ? 5 : 0), g.getFont(), -1);
            g.drawString(itemLabel, x + 3 + iconW, y, 0);
        }
        if (this.marked) {
            g.drawImage(Screen2.rssIcon, x + width - 6 - Screen2.rssIcon.getWidth(), y + SoftKeyBar.iconOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (submenu != null) {
            // Three vertical lines of 5, 3 and 1 px form a small right-pointing arrow 10 px from
            // the right edge, with its top at half of itemHeight minus 9.
            int arrowX = x + width - 10;
            int arrowY = y + (CommandMenu.itemHeight - 9) / 2;
            g.drawLine(arrowX, arrowY, arrowX, arrowY + 4);
            g.drawLine(arrowX + 1, arrowY + 1, arrowX + 1, arrowY + 3);
            g.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
        }
    }

    public final void handleKey(int keyCode) {
        // With a submenu, RIGHT or FIRE opens it. Otherwise only FIRE runs the command.
        if (submenu != null ? (keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) : keyCode == Canvas.FIRE) {
            if (submenu != null) {
                // Opening a submenu leaves the menu open and resets the submenu's selection to its
                // first row.
                SoftKeyBar.topPanel.openSubmenu = submenu;
                SoftKeyBar.activePanel = submenu;
                SoftKeyBar.topPanel.openSubmenu.selectedIndex = 0;
                // When the parent menu scrolls, its total height differs from its visible height,
                // and the submenu is attached again next to the parent's selected row.
                if (SoftKeyBar.activePanel.parentMenu.totalHeight != SoftKeyBar.activePanel.parentMenu.visibleHeight) {
                    SoftKeyBar.activePanel.attachToParent(SoftKeyBar.activePanel.parentMenu, SoftKeyBar.activePanel.parentMenu.selectedIndex);
                }
                return;
            }
            // This check reads activePanel before setPanel(null) is called just below.
            if (commandId == 131 && SoftKeyBar.activePanel != null) {
                BrowserStore.currentFolder = caption;
            }
            SoftKeyBar.setPanel(null);
            if (commandId == 35 && payload != null) {
                // Connections are closed first only with file connection support and slot state
                // bit 8192 set. The request sent is the page position XML followed by the URL
                // request for the payload.
                if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 8192) != 0) {
                    THJava.app.closeConnections();
                }
                THJava.sendCommand(THJava.activeSlot, new StringBuffer().append(PageDecoder.getPositionXml()).append(Loader2.urlRequest(payload.url)).toString());
            } else if (commandId == 147 && payload != null) {
                // indexOf gives -1 when the payload is not in statusBarRecords.
                BrowserStore.statusBarIndex = BrowserStore.statusBarRecords.indexOf(payload);
                if (PageDecoder.currentPage != null && PageDecoder.currentPage.searchButton != null) {
                    PageDecoder.currentPage.searchButton.parent.applyClip();
                    int oldFocusIdx = PageDecoder.currentPage.searchButton.parent.visibleChildren.indexOf(PageDecoder.currentPage.searchButton);
                    // Repaints the sibling just before the search button in the parent's visible
                    // list.
                    Widget w = (Widget)PageDecoder.currentPage.searchButton.parent.visibleChildren.elementAt(oldFocusIdx - 1);
                    w.draw();
                    PageDecoder.currentPage.searchButton.parent.restoreClip();
                    THJava.app.getCanvas().updateSoftKeys();
                    THJava.app.getCanvas().repaint();
                }
            } else if (commandId == 148 && listener != null) {
                listener.showAdvert(-1, payload);
                THJava.app.getCanvas().updateSoftKeys();
            }
            // Every FIRE on an item without a submenu reaches handleCommand, including the
            // id-specific cases above.
            THJava.app.handleCommand(THJava.activeSlot, commandId);
        }
    }
}
