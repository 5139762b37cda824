/*
 * A popup command menu that stores its rows in a growable MenuItem array, lays them out on the
 * screen, paints them over a tiled gradient with a bevelled border and optional scroll bar, and
 * routes key and pointer input to the selected row. Construction runs initialize, which sets the
 * shared static itemHeight and ellipsisWidth, and then applyLayout, which sets position and
 * totalHeight before clampBounds fits the menu into the view and, when it is too tall, builds the
 * scroll state. insertItem widens contentWidth to fit each new row unless setContentWidth fixed
 * it. Open submenus form a chain through openSubmenu starting at SoftKeyBar.topPanel; handleKey
 * extends or cuts that chain, and refresh lays this menu out again and reattaches each row's
 * submenu beside its row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CommandMenu
{
    private MenuItem[] items; // Menu items.
    /**
     * Raised by one on each insertItem call, whether or not a row was stored at the given index.
     */
    private int itemCount; // Number of menu items.
    private int x; // Left edge of the menu.
    private int y; // Top edge of the menu.
    /**
     * When set, paint switches the top gradient colour before the background image is first built.
     */
    private boolean isSubmenu;
    /**
     * Set by setContentWidth; while set, insertItem no longer widens contentWidth to fit row text.
     */
    private boolean widthFixed = false;
    /**
     * Static, so every menu shares the width last measured by whichever menu was initialized most
     * recently.
     */
    private static int ellipsisWidth = 0;

    /**
     * Set to -1 when a submenu is opened from the keyboard, so that submenu starts with no row
     * selected.
     */
    int selectedIndex = 0;
    /**
     * Inner width of the rows, without the 8-pixel frame; clampBounds may shrink it so the menu
     * fits viewWidth.
     */
    private int contentWidth = 0;
    /**
     * Always 2 + rows * itemHeight; when it differs from visibleHeight the menu scrolls.
     */
    public int totalHeight = 0; // Total panel height.
    public CommandMenu openSubmenu = null; // Next menu in the chain of open menus.
    public CommandMenu parentMenu = null;
    /**
     * Two thirds of the map height, e.g. 200 for a viewHeight of 300.
     */
    public int visibleHeight = (THJava.app.getCanvas().viewHeight << 1) / 3; // Available screen height for menu items.
    /**
     * Ranges from 0 up to totalHeight - visibleHeight + 2, the value both scrollToSelection and
     * handlePointerDrag use for the bottom end.
     */
    private int scrollOffsetY = 0; // Offset of the items, scrolling is done using this variable.
    private int scrollThumbY = 0; // Y coordinate of the scroll thumb.
    private int thumbStep = 0; // Distance the scroll thumb moves per item.
    private int thumbHeight = 0; // The height of the scroll thumb.
    private int dragStartY = 0; // Y coordinate of the mouse pointer, when dragging the scroll thumb. Zero also used if there was no dragging.
    /**
     * Created only in clampBounds when the rows do not fit; null means the menu does not scroll.
     */
    private ScrollBar scrollBar = null;
    /**
     * Built on first paint as a one-pixel strip of the gradient and tiled by fillBackground; later
     * paints reuse it unchanged.
     */
    private Image backgroundImage = null;
    /**
     * Static, so it is shared by all menus and holds the value set by the most recently
     * initialized one.
     */
    public static int itemHeight = 0; // Height of menu items.
    private int fillColorTop = 0x0FA8D4;
    private int fillColorBottom = 0xA8DCE8;
    private boolean draggingScrollBar = false; // Whether pointer is over the scroll bar.
    public BitmapFont font = null;
    /**
     * Bit set of the FLAG_ constants below.
     */
    private byte styleFlags = 0;
    /**
     * A 5-by-1 opaque image built from the listed RGB values, used as the scroll bar image.
     */
    private static Image scrollGradient
        = Image.createRGBImage(new int[] { 0x5A5A5A, 0x4B4B4B, 0x393939, 0x272727, 0x181818 }, 5, 1, false);

    /**
     * Set by the font constructor: the menu keeps the given top-left position and gets scroll
     * state when it would reach too close to the screen bottom.
     */
    private static final byte FLAG_SCROLLABLE = 1;
    /**
     * Draws the gradient from top to bottom instead of from left to right.
     */
    private static final byte FLAG_VERTICAL_GRADIENT = 1 << 1;
    /**
     * Skips the border and shrinks the clip by one pixel on the top and bottom edges.
     */
    private static final byte FLAG_BORDERLESS = 1 << 2;

    /**
     * Without a font, rows use SoftKeyBar's small font and bar height, and menuY is taken as the
     * bottom edge: applyLayout moves y up by the menu height.
     */
    public CommandMenu(int menuItemCount, int menuX, int menuY, boolean asSubmenu)
    {
        initialize(menuItemCount, menuX, menuY, asSubmenu);
    }

    public CommandMenu(int menuItemCount, int menuX, int menuY, BitmapFont f)
    {
        // Must be set before initialize, which takes itemHeight and ellipsisWidth from this font.
        font = f;
        // Set before initialize, because applyLayout and clampBounds read this flag.
        styleFlags |= FLAG_SCROLLABLE;
        initialize(menuItemCount, menuX, menuY, false);
    }

    /**
     * Sets position, selection and totalHeight, then clamps. For a non-scrollable menu the given y
     * is the bottom edge: with itemHeight 20 and 5 rows, y moves up by 5 * 20 + 3 = 103 and
     * totalHeight becomes 2 + 100 = 102.
     */
    private void applyLayout(int menuItemCount, int menuX, int menuY, boolean asSubmenu)
    {
        if ((styleFlags & FLAG_SCROLLABLE) == FLAG_SCROLLABLE)
        {
            x = menuX;
            y = menuY;
        }
        else
        {
            x = menuX + SoftKeyBar.ready;
            y = menuY - (menuItemCount * itemHeight + 3);
        }

        isSubmenu = asSubmenu;
        selectedIndex = 0;
        totalHeight = 2 + menuItemCount * itemHeight;
        // Must follow the totalHeight assignment, since clampBounds decides scrolling from it.
        clampBounds();

        // With itemHeight 24 and iconHeight 16 this sets iconOffsetY to (20 - 16) >> 1 = 2.
        if (itemHeight - 4 > Screen2.iconHeight)
            SoftKeyBar.iconOffsetY = (itemHeight - 4 - Screen2.iconHeight) >> 1;
    }

    /**
     * Takes itemHeight from the font's line height plus 4 pixels, or from the bar height when
     * there is no font, and sizes the array to the requested count.
     */
    private void initialize(int menuItemCount, int menuX, int menuY, boolean asSubmenu)
    {
        itemCount = 0;

        if (font != null)
        {
            itemHeight = font.getLineHeight() + 4;
            ellipsisWidth = font.stringWidth("...");
        }
        else
        {
            itemHeight = SoftKeyBar.barHeight;
            ellipsisWidth = SoftKeyBar.smallFont.stringWidth("...");
        }

        // -1 asks for the default capacity of 10 rows.
        if (-1 == menuItemCount)
            menuItemCount = 10;

        items = new MenuItem[menuItemCount];

        // The layout uses the requested count, not itemCount, so the menu is sized for that many
        // rows before any are added.
        applyLayout(menuItemCount, menuX, menuY, asSubmenu);
    }

    /**
     * Indexes outside the rows added so far are ignored.
     */
    public final void selectItem(int menuIndex)
    {
        if ((menuIndex >= 0) && (menuIndex < itemCount))
        {
            selectedIndex = menuIndex;
        }
    }

    /**
     * Later inserts then keep this width, though clampBounds may still shrink it so the menu fits
     * the view.
     */
    public final void setContentWidth(int width)
    {
        contentWidth = width;
        widthFixed = true;
        clampBounds();
    }

    /**
     * Tiles the one-pixel strip: direction 0 copies a 1-pixel-wide column of the given height at
     * each x, and any other value copies a 1-pixel-tall row of the given width at each y. The
     * strip must be at least that tall or that wide.
     */
    private void fillBackground(Graphics g, int x, int y, int width, int height,
        int direction)
    {
        if (direction == 0)
        {
            for (int i = x; i < x + width; ++i)
            {
                g.drawRegion(backgroundImage, 0, 0, 1, height, 0, i, y, 0);
            }
        }
        else
        {
            for (int i = y; i < y + height; ++i)
            {
                g.drawRegion(backgroundImage, 0, 0, width, 1, 0, x, i, 0);
            }
        }
    }

    /**
     * Places this menu to the right of the parent, overlapping its edge by 2 pixels. y is a row
     * index in the parent, adjusted for the parent's scroll. The anchor is the middle of the row,
     * or the top of the row for the last one. Example: parent y 40, scroll 0, itemHeight 20, row 2
     * of 5, 3 rows here: anchor 40 + 40 + 10 = 90, minus 30 + 1 gives 59.
     */
    public final void attachToParent(CommandMenu menu, int y)
    {
        x = menu.x + menu.contentWidth - 2;
        parentMenu = menu;

        if (y < menu.itemCount - 1)
        {
            this.y = menu.y - menu.scrollOffsetY + y * itemHeight + itemHeight / 2;
        }
        else
        {
            this.y = menu.y - menu.scrollOffsetY + y * itemHeight;
        }

        // Moves up by half this menu's row height, so the menu centres on the anchor.
        this.y -= (itemCount * itemHeight >> 1) + 1;

        clampBounds();
    }

    /**
     * This menu is laid out first because attachToParent reads its final x, y, contentWidth and
     * scrollOffsetY.
     */
    public final void refresh()
    {
        // Puts the bottom edge back at SoftKeyBar.barTop; applyLayout also resets the selection to
        // row 0.
        applyLayout(itemCount, 0, SoftKeyBar.barTop, false);

        for (int i = 0; i < itemCount; ++i)
        {
            MenuItem item;
            if ((item = items[i]) != null)
            {
                if (item.submenu != null)
                {
                    // Resets the submenu's size and scroll state before attachToParent replaces
                    // its position.
                    item.submenu.applyLayout(item.submenu.itemCount, 0, 0, true);
                    item.submenu.attachToParent(this, i);
                }
            }
        }
    }

    /**
     * Keeps the link with the row; insertItem shortens the title to fit when the menu has no font.
     */
    public final void addLinkItem(int command, EntryData link, int index)
    {
        insertTextItem(command, link.title, link, index, null);
    }

    public final MenuItem addTextItem(int command, String text, int index,
        CommandMenu submenu)
    {
        return insertTextItem(command, text, null, index, submenu);
    }

    public final MenuItem addLocalizedItem(int command, Label text, int index,
        CommandMenu submenu)
    {
        return insertItem(command, text, null, ' ', index, submenu, null);
    }

    public final void addCharItem(int command, Label text, char ch, int index,
        CommandMenu submenu)
    {
        insertItem(command, text, null, ch, index, submenu, null);
    }

    public final void addImageItem(Label text, int index, Image image)
    {
        insertItem(138, text, null, ' ', index, null, image);
    }

    /**
     * Raises itemCount, grows the array when needed, stores a new row at index (replacing any row
     * there), widens contentWidth and keeps x on the screen. An index at or past the new itemCount
     * stores nothing and returns null, but itemCount stays raised.
     */
    private MenuItem insertItem(int command, Label text, EntryData link, char ch,
        int index, CommandMenu submenu, Image image)
    {
        ++itemCount;

        if (itemCount > items.length - 1)
        {
            // Grows by a quarter plus one slot, so 10 becomes 13 and 4 becomes 6; this keeps the
            // length above itemCount.
            final int newLength = items.length + (items.length >> 2) + 1;
            MenuItem[] oldItems = items;
            items = new MenuItem[newLength];
            System.arraycopy(oldItems, 0, items, 0, oldItems.length);
        }

        if (index < itemCount)
        {
            if (link == null)
            {
                items[index] = new MenuItem(command, text, ch, null, submenu,
                        image, false, 0);
            }
            else
            {
                // The icon column is used only for links of type 1, and only when Screen2.rssIcon
                // exists.
                boolean iconVisible = false;

                if (Screen2.rssIcon != null && link.type == 1)
                    iconVisible = true;

                String itemText;

                if (font != null)
                {
                    itemText = link.title;
                }
                else
                {
                    // The title is cut with "..." to contentWidth minus 12 minus the icon width:
                    // with contentWidth 100 and a 16-pixel icon it gets 72 pixels.
                    itemText = Drawing.ellipsize(link.title, contentWidth - 12
                        - (iconVisible? Screen2.rssIcon.getWidth(): 0),
                        SoftKeyBar.smallFont, ellipsisWidth);
                }

                items[index] = new MenuItem(command, new Label(itemText), ' ',
                        link, submenu, null, iconVisible, 1);
            }

            // The width fits the text plus 4 pixels and an icon column. That column is the larger
            // of char width + 2 and iconWidth. Rows with a submenu get 5 more pixels.
            if (!widthFixed)
            {
                int stringWidth;

                if (font != null)
                {
                    stringWidth = text.measureWidth(font, null);
                }
                else
                {
                    stringWidth = text.measureWidth(null, SoftKeyBar.smallFont);
                }

                // Example: with a char 6 pixels wide and iconWidth 16 the column is max(8, 16) =
                // 16, so text 50 pixels wide needs 70.
                final int charwidth = 2 + SoftKeyBar.menuFont.charWidth(ch);
                final int iconWidth = Math.max(charwidth, Screen2.iconWidth);
                stringWidth += 2 + 2 + iconWidth;

                if (contentWidth < stringWidth)
                {
                    contentWidth = stringWidth;

                    // The 5 extra pixels are added only when this row is the one that widens the
                    // menu.
                    if (submenu != null)
                    {
                        contentWidth += 5;
                    }

                    // Clamped again because a wider menu may need to move left, shrink or get a
                    // new scroll bar.
                    clampBounds();
                }
            }

            // Keeps the right side of the frame inside the screen, then floors x at 0. With screen
            // width 240 and contentWidth 150, x is capped at 81.
            x = Math.min(x, THJava.app.getCanvas().getScreenWidth() - contentWidth - 8 - 1);
            x = Math.max(x, 0);

            return items[index];
        }

        return null;
    }

    private MenuItem insertTextItem(int command, String text, EntryData link,
        int index, CommandMenu submenu)
    {
        return insertItem(command, new Label(text), link, ' ', index, submenu, null);
    }

    /**
     * Saves the caller's clip, clips to the menu frame, then draws background, rows, border and
     * scroll bar before restoring the clip. Rows are shifted up by scrollOffsetY, so rows scrolled
     * away fall outside the clip.
     */
    public final void paint(Graphics g)
    {
        Rect clip;
        clip = new Rect(0, 0, 0, 0);
        clip.left = (short) g.getClipX();
        clip.right = (short) (clip.left + g.getClipWidth());
        clip.top = g.getClipY();
        clip.bottom = clip.top + g.getClipHeight();

        // This only has an effect before the background image is first built.
        if (isSubmenu)
            fillColorTop = 0x0156A5;

        // The clip runs from the outer left border line at x - 1 to the outer right one at x +
        // contentWidth + 8.
        if ((styleFlags & FLAG_BORDERLESS) == FLAG_BORDERLESS)
            g.setClip(x -1, y + 1, contentWidth + 10, visibleHeight - 2);
        else
            g.setClip(x -1, y -1, contentWidth + 10, visibleHeight + 2);

        // Draw background.
        if (backgroundImage == null)
        {
            if ((styleFlags & FLAG_VERTICAL_GRADIENT) == FLAG_VERTICAL_GRADIENT)
            {
                // A column one pixel wide and visibleHeight tall, tiled across the menu width.
                backgroundImage = Image.createImage(1, visibleHeight);
                Drawing.drawGradient(backgroundImage.getGraphics(), 0, 0, 1,
                        visibleHeight, fillColorTop, fillColorBottom, 0, 0,
                        0);
            }
            else
            {
                // A row contentWidth + 6 wide and one pixel tall, tiled down the menu height.
                backgroundImage = Image.createImage(contentWidth + 6, 1);
                Drawing.drawGradient(backgroundImage.getGraphics(), 0, 0,
                                     contentWidth + 6, 1, fillColorTop,
                                     fillColorBottom, 0, 0,
                                     1);
            }
        }

        g.setFont(SoftKeyBar.smallFont);

        if ((styleFlags & FLAG_VERTICAL_GRADIENT) == FLAG_VERTICAL_GRADIENT)
        {
            fillBackground(g, x + 1, y + 1, contentWidth + 6, visibleHeight
                - 2, 0);
        }
        else
        {
            fillBackground(g, x + 1, y + 1, contentWidth + 6, visibleHeight - 2, 1);
        }

        // Draw menu items.
        for (int i = 0; i < itemCount; ++i)
        {
            if (items[i] != null)
            {
                if (scrollBar != null)
                {
                    // Each row top is y - scrollOffsetY + 4 + i * itemHeight: with y 50, offset 20
                    // and itemHeight 20, row 3 starts at 94.
                    items[i].paint(x + 1, y - scrollOffsetY + 1
                        + i * itemHeight + 3, contentWidth + 6,
                        selectedIndex == i, g, contentWidth);
                }
                else
                {
                    // Without a scroll bar the row is widened to the border: 6 extra pixels when
                    // borderless, 10 otherwise.
                    int rowWidth;
                    if ((styleFlags & FLAG_BORDERLESS) == FLAG_BORDERLESS)
                    {
                        rowWidth = 6;
                    }
                    else
                    {
                        rowWidth = 2 + 8;
                    }

                    items[i].paint(x + 1, y - scrollOffsetY + 1 + i * itemHeight + 3,
                            contentWidth + rowWidth, selectedIndex == i, g, contentWidth);
                }
            }
        }

        // Draw border.
        final int right = x + contentWidth;
        final int bottom = y + visibleHeight;

        // Two-pixel bevel, with darker lines on the top and left and lighter lines on the bottom
        // and right.
        if ((styleFlags & FLAG_BORDERLESS) != FLAG_BORDERLESS)
        {
            // Top.
            g.setColor(0x818284);
            g.drawLine(x, y - 1, right + 7, y - 1);

            // Left.
            g.drawLine(x - 1, y, x - 1, bottom - 1);

            // Top.
            g.setColor(0x4B4B4E);
            g.drawLine(x, y, right + 7, y);

            // Left.
            g.drawLine(x, y, x, bottom - 1);

            // Bottom.
            g.setColor(0xC2C3C3);
            g.drawLine(x, bottom, right + 7, bottom);

            // Bottom.
            g.setColor(0x818284);
            g.drawLine(x, bottom - 1, right + 7, bottom - 1);

            // Right.
            g.setColor(0xA8A6A6);
            g.drawLine(right + 7, y, right + 7, bottom - 1);

            // Right.
            g.setColor(0xECECEC);
            g.drawLine(right + 8, y, right + 8, bottom - 1);
        }

        // The heights differ only after clampBounds took its capped branch, which also creates
        // scrollBar.
        if (totalHeight != visibleHeight)
        {
            scrollBar.setBounds(x + contentWidth + 2, scrollThumbY, 6, thumbHeight);
            scrollBar.paint(g, 0, 0);
        }

        g.setClip(clip.left, clip.top, clip.width(), clip.height());
    }

    /**
     * Takes game actions: UP, DOWN, LEFT, RIGHT and FIRE (select). Up and down wrap around. Other
     * codes return false.
     */
    public final boolean handleKey(int input)
    {
        switch (input)
        {
            case Canvas.UP:
                // UP and DOWN wrap around the rows, scroll the new row into view and open its
                // submenu on the top panel with nothing selected in it. Moving onto a plain row
                // closes the open submenu only when the top panel is also the active panel.
                --selectedIndex;
                THJava.app.getCanvas().armKeyRepeat();

                if (selectedIndex < 0)
                {
                    selectedIndex = itemCount - 1;
                }

                // Called after the wrap, so a jump to the first or last row uses
                // scrollToSelection's snap to that end.
                scrollToSelection();

                // Cascading.
                if (items[selectedIndex].submenu != null)
                {
                    // The submenu is always hung on SoftKeyBar.topPanel, whichever menu receives
                    // the key.
                    SoftKeyBar.topPanel.openSubmenu =
                        items[selectedIndex].submenu;
                    SoftKeyBar.topPanel.openSubmenu.selectedIndex = -1;
                }
                else if (SoftKeyBar.topPanel == SoftKeyBar.activePanel)
                {
                    SoftKeyBar.topPanel.openSubmenu = null;
                }

                return true;

            case Canvas.RIGHT:
                // Passed to the selected row; the menu itself does nothing more with RIGHT.
                items[selectedIndex].handleKey(input);
                return true;

            case Canvas.DOWN:
                THJava.app.getCanvas().armKeyRepeat();
                ++selectedIndex;

                if (selectedIndex >= itemCount)
                {
                    selectedIndex = 0;
                }

                scrollToSelection();

                // Cascading.
                if (items[selectedIndex].submenu != null)
                {
                    SoftKeyBar.topPanel.openSubmenu =
                        items[selectedIndex].submenu;
                    SoftKeyBar.topPanel.openSubmenu.selectedIndex = -1;
                }
                else if (SoftKeyBar.topPanel == SoftKeyBar.activePanel)
                {
                    SoftKeyBar.topPanel.openSubmenu = null;
                }

                return true;

            case Canvas.LEFT:
                // On a menu other than the top panel, LEFT walks the openSubmenu chain from the
                // top panel to the menu that opened this one, detaches this menu and makes the
                // opener active. This menu must be in that chain. On the top panel LEFT changes
                // nothing but still counts as handled.
                CommandMenu opener = SoftKeyBar.topPanel;

                if (this != SoftKeyBar.topPanel)
                {
                    while (opener.openSubmenu != this)
                        opener = opener.openSubmenu;

                    opener.openSubmenu = null;
                    SoftKeyBar.activePanel = opener;
                }

                return true;

            case Canvas.FIRE:
                items[selectedIndex].handleKey(Canvas.FIRE);
                return true;
        }

        return false;
    }

    /**
     * Works only on menus that have a scroll bar. The first event, while dragStartY is 0, records
     * the start: on the thumb it drags the bar, inside the menu it drags the content, which moves
     * the opposite way. Later events turn the pointer travel into whole item steps.
     */
    final boolean handlePointerDrag(int x, int y)
    {
        if (scrollBar != null)
        {
            if (dragStartY == 0)
            {
                if (x > scrollBar.left && x < scrollBar.right &&
                    y > scrollBar.thumb.top && y < scrollBar.thumb.bottom)
                {
                    draggingScrollBar = true;
                    dragStartY = y;
                }
                else if (x > this.x && x < this.x + contentWidth &&
                         y > this.y && y < this.y + visibleHeight)
                {
                    draggingScrollBar = false;
                    dragStartY = y;
                }
            }
            else
            {
                if (y > scrollBar.top && y < scrollBar.bottom)
                {
                    int diff = y - dragStartY;

                    // Example: thumbStep 10, itemHeight 20, thumb dragged down 25 pixels gives dir
                    // 2, so the thumb moves 20 and the content 40, and dragStartY becomes y - 5 so
                    // the 5 leftover pixels count toward the next step.
                    if (Math.abs(diff) > thumbStep)
                    {
                        if (!draggingScrollBar) diff = -diff;

                        final int dir = (diff / thumbStep);
                        scrollThumbY += dir * thumbStep;
                        scrollOffsetY += dir * itemHeight;

                        // Keep the part of the movement that did not
                        // make up a whole scroll step, with the pointer's own sign.
                        dragStartY = y - (draggingScrollBar ? 1 : -1) * (diff - (dir * thumbStep));

                        // Clamps to either end and puts the thumb at the matching end of the
                        // track.
                        if (scrollOffsetY <= 0)
                        {
                            scrollOffsetY = 0;
                            scrollThumbY = this.y;
                        }
                        else if (scrollOffsetY >= totalHeight - visibleHeight + 2)
                        {
                            scrollOffsetY = totalHeight - visibleHeight + 2;
                            scrollThumbY = this.y + visibleHeight - 1 - thumbHeight;
                        }

                        THJava.app.getCanvas().repaint();
                    }
                }
            }

            // A drag is reported as handled whenever a scroll bar exists, even if it lands outside
            // the menu.
            return true;
        }

        return false;
    }

    /**
     * When isDragging is true, a touch on the scroll bar starts a thumb drag and any other touch
     * clears dragStartY. Otherwise an active drag only ends. With no drag, a tap may scroll, pick
     * a row, or, in scroll mode 1, close the menu and send a command for a page area.
     */
    final boolean handlePointer(int x, int y, boolean isDragging)
    {
        if (isDragging)
        {
            if (scrollBar != null)
            {
                // Determine whether the scroll thumb was clicked.
                if (x > scrollBar.left && x < scrollBar.right &&
                    y > scrollBar.top && y < scrollBar.bottom)
                {
                    draggingScrollBar = true;
                    dragStartY = y;
                }
                else
                {
                    dragStartY = 0;
                }
            }

            return true;
        }
        else if (dragStartY != 0)
        {
            dragStartY = 0;
            return true;
        }
        else
        {
            // The tap must fall in the menu's columns, at or above y 0 or below SoftKeyBar.barTop,
            // and the menu must scroll.
            if (totalHeight != visibleHeight && x >= this.x &&
                x < this.x + contentWidth + (scrollBar == null? 8: 0))
            {
                // Tapping above or below the menu scrolls it.
                if (y <= 0)
                {
                    return handleKey(Canvas.UP);
                }
                else if (y > SoftKeyBar.barTop)
                {
                    return handleKey(Canvas.DOWN);
                }
            }

            if (x >= this.x && x < this.x + contentWidth + (scrollBar == null? 8: 0) &&
                y >= this.y && y < this.y + visibleHeight)
            {
                // The row index comes from the tap's offset below the menu top, adjusted for
                // scroll: with y 50, offset 0 and itemHeight 20, a tap at 75 gives (75 - 52) / 20
                // = row 1.
                selectedIndex = (y - (this.y - scrollOffsetY + 1 + 1))
                    / itemHeight;
                items[selectedIndex].handleKey(Canvas.FIRE);
                return true;
            }
            else if (THJava.nextScrollMode == 1)
            {
                // Taps outside the menu but inside pageView close the menu and send command 28;
                // taps inside the secondary area send command 157.
                if ((THJava.app.pageView != null) && (x >= THJava.app.pageView.left && x < THJava.app.pageView.right)
                        && (y >= THJava.app.pageView.top && y < THJava.app.pageView.bottom))
                {
                    SoftKeyBar.setPanel((CommandMenu) null);
                    THJava.app.handleCommand(THJava.activeSlot, 28);
                    return true;
                }
                else if ((THJava.app.secondaryPageView != null && THJava.app.selectedLink != null)
                    && (x >= THJava.app.secondaryPageView.left
                        && x < THJava.app.selectedLink.right)
                    && (y >= THJava.app.secondaryPageView.top
                        && y < THJava.app.selectedLink.bottom))
                {
                    SoftKeyBar.setPanel((CommandMenu) null);
                    THJava.app.handleCommand(THJava.activeSlot, 157);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The order matters. y is floored at 0 first. Then x moves left so that x + contentWidth + 8
     * of frame fits viewWidth. If that pushes x under 10, x is pinned at 10 and the content shrinks
     * instead: with viewWidth 240 and contentWidth 250, x becomes 10 and contentWidth 222.
     */
    private void clampBounds()
    {
        y = Math.max(y, 0);

        if (x + contentWidth + 8 > THJava.app.getCanvas().viewWidth)
        {
            x = THJava.app.getCanvas().viewWidth - contentWidth - 8;

            if (x < 10)
            {
                x = 10;
                contentWidth = THJava.app.getCanvas().viewWidth - x - 8;
            }
        }

        // A scrollable menu whose bottom would come within itemHeight + 8 pixels of the screen
        // bottom gets a scroll bar here.
        if ((styleFlags & CommandMenu.FLAG_SCROLLABLE) == CommandMenu.FLAG_SCROLLABLE)
        {
            if (y + totalHeight > THJava.app.getCanvas().getScreenHeight() - itemHeight - 8)
            {
                visibleHeight = Math.min(visibleHeight, THJava.app.getCanvas().getScreenHeight()
                    - itemHeight - 8 - y);
                // Initialize scrollable.
                scrollThumbY = y;
                // The thumb size and step scale as visible over total height: with visibleHeight
                // 200, totalHeight 400 and itemHeight 20, the thumb is 100 tall and moves 10 per
                // row.
                thumbHeight = (visibleHeight * visibleHeight) / totalHeight;
                thumbStep = (itemHeight * visibleHeight) / totalHeight;
                scrollBar = new ScrollBar(contentWidth + 2 + x, y, 6, visibleHeight - 1);
                scrollBar.setImage(scrollGradient);
            }
        }

        // Any menu taller than two thirds of viewHeight is capped at that height. A non-scrollable
        // menu is then placed just above barTop. Otherwise the whole menu is visible and its
        // bottom is kept at or above barTopLimit.
        if (totalHeight > (THJava.app.getCanvas().viewHeight << 1) / 3)
        {
            visibleHeight = (THJava.app.getCanvas().viewHeight << 1) / 3;

            if ((styleFlags & CommandMenu.FLAG_SCROLLABLE) != CommandMenu.FLAG_SCROLLABLE)
            {
                y = SoftKeyBar.barTop - visibleHeight - 1;
            }

            // Initialize scrollable.
            scrollThumbY = y;
            thumbHeight = (visibleHeight * visibleHeight) / totalHeight;
            thumbStep = (itemHeight * visibleHeight) / totalHeight;
            scrollBar = new ScrollBar(contentWidth + 2 + x, y, 6, visibleHeight - 1);

            // Only scrollable menus get the gradient image on the bar.
            if ((styleFlags & CommandMenu.FLAG_SCROLLABLE) == CommandMenu.FLAG_SCROLLABLE)
            {
                scrollBar.setImage(scrollGradient);
            }
        }
        else
        {
            visibleHeight = totalHeight;
            y = Math.min(y, SoftKeyBar.barTopLimit - visibleHeight);
        }
    }

    /**
     * Works only on scrolling menus. The first and last rows snap to either end; other rows move
     * the offset just enough to bring the row fully into view, and the thumb moves one step.
     * Example: itemHeight 20, visibleHeight 100, offset 0, selecting row 5: 121 > 100, so the
     * offset becomes 120 - 100 + 1 = 21.
     */
    private void scrollToSelection()
    {
        if (totalHeight != visibleHeight)
        {
            if (selectedIndex == 0)
            {
                scrollOffsetY = 0;
                scrollThumbY = y;
            }
            else if (selectedIndex + 1 == itemCount)
            {
                // This is the same bottom limit that handlePointerDrag clamps to.
                scrollOffsetY = totalHeight - visibleHeight + 1 + 1;
                scrollThumbY = y + visibleHeight - 1 - thumbHeight;
            }
            else if (selectedIndex * itemHeight + 1 - scrollOffsetY < 0)
            {
                scrollOffsetY = selectedIndex * itemHeight + 1;
                scrollThumbY -= thumbStep;
            }
            else if ((selectedIndex + 1) * itemHeight + 1 - scrollOffsetY > visibleHeight)
            {
                scrollOffsetY = (selectedIndex + 1) * itemHeight - 1 + 1
                    - visibleHeight + 1;
                scrollThumbY += thumbStep;
            }
        }
    }

    /**
     * Must be called before the first paint, because the background image is built only once from
     * the current style.
     */
    final void useVerticalStyle()
    {
        styleFlags |= FLAG_VERTICAL_GRADIENT;
    }

    /**
     * Affects only painting: the clip, the row width and whether the border is drawn.
     */
    final void useBorderlessStyle()
    {
        styleFlags |= FLAG_BORDERLESS;
    }
}
