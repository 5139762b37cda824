/*
 * Shows a list of labels in one of three forms: a popup under a MenuList, a full-screen titled
 * list, or a checkbox list. It turns key and pointer input into a selection and an action. A
 * constructor fills items and fonts, and computeLayout derives the position, size, visibleCount,
 * topIndex and scroll bar that paint then uses to draw rows from topIndex. handleKey and the
 * pointer methods move selected and topIndex. onKeyReleased handles soft-key command codes: it
 * writes a choice back to the owner, manages download tasks or calls runAction, which dispatches
 * on menuType. The show methods set Screen2.overlay and Screen2.suppressEvents, and the close
 * paths clear suppressEvents and call popScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rows are drawn from topIndex for at most visibleCount rows, and selected is the highlighted
 * index into items. The constructor used decides whether owner, title, actions or checkStates are
 * filled.
 */
final class ListMenu extends Screen {
    /**
     * Only the constructor without a title sets this to 1. In paint that value draws the bordered
     * popup with a drop shadow even if titled were set, and on confirm it is treated like a titled
     * menu.
     */
    private byte style;
    // Stride > 1 makes keyboard navigation jump by stride (grid) instead of by one.
    private int stride = 1;
    /**
     * Stays 0 until openMenu sets it to 124. reposition rebuilds the soft keys only when it is
     * nonzero, and returnToList binds it to the left soft key.
     */
    private int lastCommand = 0;
    /**
     * Set only by the MenuList constructor. The untitled branch of computeLayout reads its size
     * and font, and confirming writes selected back into it.
     */
    private MenuList owner = null;
    /**
     * Index of the first drawn row. computeLayout, the pointer handlers and the wrap-around cases
     * of handleKey keep it within 0 to items.length - visibleCount.
     */
    private int topIndex = 0;
    /**
     * Number of whole rows that fit in the body. When it is smaller than items.length, a scroll
     * bar is created and paint reserves a 6-pixel strip for it.
     */
    private int visibleCount = 1;
    /**
     * Index into items. For a checkbox list, row 0 is the extra entry the constructor adds, so row
     * i shows labels[i - 1].
     */
    public int selected = 0;
    /**
     * Created only when rows overflow. Its presence is what makes handlePointer track drags, and
     * onPointerReleased uses its bounds to page.
     */
    private ScrollBar scrollBar = null;
    /**
     * When true, items gets an extra entry at index 0 whose check state is copied to every other
     * row when it is toggled.
     */
    private boolean withCheckboxes = false;
    /**
     * Set by the titled constructors. computeLayout then fills the screen below the title or
     * masthead instead of sizing to the items.
     */
    boolean titled = false;
    // A persistent menu stays open when a new page starts loading.
    boolean persistent = false;
    /**
     * Default title, replaced by the titled constructors and drawn only by the titled branches of
     * paint.
     */
    private Label title = Strings.getString(58);
    /**
     * Chooses the action runAction runs on confirm. It also switches on special handling: 19 for
     * the actions array, 25 for bookmark entries, 32 for download rows and 42 for the checked
     * report.
     */
    private int menuType = 0;
    private Label items[] = null;
    /**
     * One flag per item, set by the constructor without a title to whether PageDecoder.history
     * reports that label as a favorite.
     */
    private boolean[] marked = null;
    /**
     * Parallel to items for menuType 19. runAction reads actions[selected], so it needs at least
     * as many entries as there are labels.
     */
    private int actions[] = null;
    /**
     * Bitmap font used to measure and draw rows whenever font is null.
     */
    private BitmapFont itemFont = null;
    /**
     * Static, so each constructor that assigns it changes it for every ListMenu. A null value
     * makes paint, computeLayout and onPointerReleased use itemFont or the owner's line height.
     */
    static Font font = SoftKeyBar.smallFont;
    static Font titleFont = SoftKeyBar.menuFont;
    /**
     * Its type depends on menuType: runAction casts it to ImageItem for 4, String for 38 and
     * MenuAdvert for 148.
     */
    Object callback = null;
    /**
     * Lines per item. It is 2 for two-line download rows and divides both the visible row count
     * and the pointer hit test.
     */
    private int rowSpan = 1;
    private Image checkedImage = null;
    private Image uncheckedImage = null;
    /**
     * One entry per item, 1 for checked and 0 for unchecked, including row 0. Only the checkbox
     * constructor allocates it.
     */
    private byte[] checkStates = null;

    /**
     * Builds a popup for a MenuList. It takes a snapshot of the owner's items and selection and
     * places itself at the owner's on-screen position, which computeLayout then clamps to the
     * screen.
     */
    ListMenu(MenuList list, int slot) {
        ownerSlot = slot;

        owner = list;
        selected = owner.selected;
        // The array is sized and filled once, so items added to the owner later do not appear in
        // this menu.
        this.items = new Label[owner.items.size()];
        owner.items.copyInto(this.items);
        itemFont = owner.font;
        font = owner.customFont;
        // Converts the owner's position into canvas coordinates by removing the parent's scroll
        // offset and the canvas view offset.
        left = (short) (owner.left - owner.parent.getScreenX() - THJava.app.getCanvas().offsetX);

        // With a system font, the popup is lifted by one row of font or itemFont, depending on bit
        // 0x80 of the slot's state. With bitmap labels, font is set to null and the lift is one
        // itemFont row only when that bit is set.
        if (!Label.usesBitmapFont()) {
            font = owner.customFont;
            top = owner.top - owner.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY - ((TabSlots.slotStates[ownerSlot] & 0x80) != 0 ? font.getHeight() : itemFont.getHeight());
        } else {
            font = null;
            top = owner.top - owner.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY - ((TabSlots.slotStates[ownerSlot] & 0x80) != 0 ? itemFont.getHeight() : 0);
        }
        // In canvas mode 2 the popup is moved down by splitY + 1 pixels, the same shift reposition
        // applies.
        if (THJava.app.getCanvas().mode == 2) {
            top += THJava.app.getCanvas().splitY + 1;
        }
        computeLayout();
    }

    /**
     * Builds a titled list of type 19. A copy of actions is kept, so later changes to the caller's
     * array do not change what runAction does.
     */
    ListMenu(int[] actions, Label[] labels, Label title, int slot) {
        this(labels, title, 0, 19, slot, false);
        this.actions = new int[actions.length];
        System.arraycopy(actions, 0, this.actions, 0, actions.length);
    }

    ListMenu(Label[] labels, Label title, int selected, int type, int slot) {
        this(labels, title, selected, type, slot, false);
    }

    /**
     * Shared titled constructor. It places the synthetic entry at index 0 only when checkable is
     * true, so every label moves up one index. For example, labels A, B become items [entry, A,
     * B].
     */
    private ListMenu(Label[] labels, Label title, int selected, int type, int slot, boolean checkable) {
        ownerSlot = slot;
        withCheckboxes = checkable;
        this.selected = selected;
        titled = true;
        menuType = type;
        if (withCheckboxes) {
            this.items = new Label[labels.length + 1];
            this.items[0] = Strings.getString(323);
            System.arraycopy(labels, 0, this.items, 1, labels.length);
        } else {
            this.items = labels;
        }
        this.title = title;
        // font is static, so this resets the font shared by all menus. It is then nulled again if
        // labels are drawn with bitmap fonts.
        font = SoftKeyBar.smallFont;
        // The fonts must be prepared before selectFont is asked for a font.
        PageDecoder.ensureFonts();
        itemFont = PageDecoder.selectFont(1, false);
        if (Label.usesBitmapFont()) {
            font = null;
        }
        String label;
        // Handle multi-line labels
        if (THJava.fileConnectionFlag && menuType == 32) {
            // For the download list, rowSpan becomes 2 once the first item's text is non-empty.
            // The substring test never yields null, so it adds no further condition.
            if (items.length > 0 && (label = items[0].toString()) != null && !"".equals(label) && (label = label.substring(label.lastIndexOf('\n') + 1)) != null) {
                rowSpan = 2;
            }
        }
        computeLayout();
    }

    /**
     * Builds a bordered popup under the action bar, spanning the screen width minus two pixels. It
     * sizes itself here and does not call computeLayout.
     */
    ListMenu(Label[] labels, int type, int slot) {
        ownerSlot = slot;
        left = 1;
        top = ActionBar.rowHeight + 1;
        style = 1;
        font = SoftKeyBar.createFont(Font.STYLE_PLAIN);
        // All labels are shown if their total height fits in the screen less three action-bar
        // rows, otherwise 5. For example, 8 labels of 16 pixels give 128, which fits in 320 - 90 =
        // 230, so visibleCount is 8; 20 labels give 320, so it is 5.
        visibleCount = (labels.length * font.getHeight()) <= (THJava.app.getCanvas().getScreenHeight() - 3 * ActionBar.rowHeight) ? labels.length : 5;
        int width = THJava.app.getCanvas().getScreenWidth() - 2;
        // Caps the 5-row case for a list with fewer than 5 labels.
        if (labels.length < visibleCount) {
            visibleCount = labels.length;
        }
        int height = visibleCount * font.getHeight();
        setWidth(width);
        setHeight(height);
        selected = 0;
        this.items = labels;
        if (this.items != null) {
            marked = new boolean[this.items.length];
            for (int i = 0; i < this.items.length; i++) {
                String label = this.items[i].toString();
                if (PageDecoder.history != null && PageDecoder.history.hasFavorite(label)) {
                    marked[i] = true;
                } else {
                    marked[i] = false;
                }
            }
            if (visibleCount < this.items.length) {
                // A 7-pixel-wide bar placed 6 pixels in from the right edge of the popup.
                scrollBar = new ScrollBar(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
            }
        }
        menuType = type;
    }

    /**
     * Replaces items with new Labels but does not recompute the layout or change selected or
     * checkStates. The download commands follow it with onKeyReleased(127) and a repaint.
     */
    final void setItems(String[] items) {
        this.items = new Label[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = new Label(items[i]);
        }
    }

    final int getPendingKey() {
        return menuType;
    }

    /**
     * Clears Screen2.overlay while the soft keys are rewritten and then sets it back. The download
     * list with no entries shows the empty text in place of an action.
     */
    private void returnToList() {
        // setItem(text, command, position): position 0 is the left key, which gets lastCommand or
        // the empty text, and position 1 gets command 2, which onKeyReleased treats as close.
        Screen2.overlay = null;
        if (THJava.fileConnectionFlag && menuType == 32 && items.length == 0) {
            SoftKeyBar.instance.setItem(THJava.emptyText, 0, 0);
        } else {
            SoftKeyBar.instance.setItem(Strings.getString(19), lastCommand, 0);
        }
        SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
        Screen2.overlay = this;
        // Removes the command panel that command 124 installs, so the list is shown again with its
        // own soft keys.
        SoftKeyBar.setPanel((CommandMenu) null);
        THJava.app.getCanvas().updateSoftKeys();
    }

    /**
     * Opens the list with an options key instead of pushing a screen. lastCommand 124 makes the
     * left soft key open the options panel. The method does nothing if any ListMenu is already the
     * overlay.
     */
    final void openMenu() {
        if (Screen2.overlay instanceof ListMenu) {
            return;
        }
        lastCommand = 124;
        stopSlotPlayer();
        // An empty list has no options: the download list (type 32) shows the empty text with
        // command 0, and the others show string 5 with command 126.
        if (items.length > 0) {
            SoftKeyBar.instance.setItem(Strings.getString(19), 124, 0);
        } else if (menuType == 32) {
            SoftKeyBar.instance.setItem(THJava.emptyText, 0, 0);
        } else {
            SoftKeyBar.instance.setItem(Strings.getString(5), 126, 0);
        }
        SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
        // suppressEvents stays true until a close or confirm path in onKeyReleased sets it back to
        // false.
        THJava.setMenuOffset(true);
        Screen2.suppressEvents = true;
        Screen2.overlay = this;
        THJava.app.getCanvas().repaint();
    }

    /**
     * Pushes this menu and sets the soft keys: command 117 on the left to confirm and command 2 on
     * the right to close. It does nothing if a ListMenu is already the overlay.
     */
    final void onShow() {
        if (Screen2.overlay instanceof ListMenu) {
            return;
        }
        // The soft keys under the list (of a form, a page or a dialog) are kept; popScreen puts
        // them back.
        pushScreen();
        stopSlotPlayer();
        Screen2.suppressEvents = true;
        // For bookmarks (type 25), showDetails picks the left label from the selected entry's
        // kind. A checkbox list uses string 48 and others string 45.
        if (menuType == 25) {
            showDetails();
        } else if (withCheckboxes) {
            SoftKeyBar.instance.setItem(Strings.getString(48), 117, 0);
            THJava.app.getCanvas().updateSoftKeys();
        } else {
            SoftKeyBar.instance.setItem(Strings.getString(45), 117, 0);
            if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
                THJava.app.getCanvas().updateSoftKeys();
            }
        }
        SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
        THJava.setMenuOffset(true);
        Screen2.overlay = this;
        THJava.app.getCanvas().repaint();
    }

    /**
     * Recomputes the owner-relative position with the same formula as the MenuList constructor,
     * then lays out again. If the menu was opened by openMenu (lastCommand set), its soft keys are
     * rebuilt as well.
     */
    final void reposition() {
        if (owner != null) {
            left = (short) (owner.left - owner.parent.getScreenX() - THJava.app.getCanvas().offsetX);
            top = owner.top - owner.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY - (!Label.usesBitmapFont() ? ((TabSlots.slotStates[ownerSlot] & 0x80) != 0 ? font.getHeight() : itemFont.getHeight())
                    : ((TabSlots.slotStates[ownerSlot] & 0x80) != 0 ? itemFont.getHeight() : 0));
            if (THJava.app.getCanvas().mode == 2) {
                top += THJava.app.getCanvas().splitY + 1;
            }
        }
        computeLayout();
        if (lastCommand != 0) {
            returnToList();
        }
    }

    /**
     * Draws the frame first: a full-screen titled background or a bordered popup. Then it draws
     * the visible rows and the scroll thumb, and finally restores the caller's font and clip.
     */
    final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        if (style != 1 && titled) {
            if (menuType != 19) {
                // Top gradient
                Drawing.drawGradient(graphics, 0, 0, width + 5, top, 0x148FC2, 0xD6E4F2, 0, 0, 0);
                // The first gradient covers the band above top, where the masthead and title go,
                // and the second fills the rest of the screen below it.
                Drawing.drawGradient(graphics, 0, top, width + 5, THJava.app.getCanvas().getScreenHeight() - top, 0xF0B62B, 0xFFFFFF, 0, 0, 0);
                graphics.setColor(0xFFFFFF);
                int x = 5;
                if (THJava.app.getCanvas().mastheadImage != null) {
                    graphics.drawImage(THJava.app.getCanvas().mastheadImage, 5, 0, Graphics.LEFT | Graphics.TOP);
                    // The title starts 2 pixels to the right of the masthead image when one is
                    // present, otherwise at x = 5.
                    x = 5 + (THJava.app.getCanvas().mastheadImage.getWidth() + 2);
                }
                if (font != null && !Label.usesBitmapFont()) {
                    graphics.setFont(titleFont);
                    graphics.drawString(title.toString(), x, 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    title.draw(graphics, x, 2, PageDecoder.selectFont(2, false), 0);
                }
            } else {
                int rowH = ActionBar.rowHeight;
                int imgHeight = THJava.app.getCanvas().mastheadImage.getHeight();
                int imgWidth = THJava.app.getCanvas().mastheadImage.getWidth();
                graphics.setColor(0xFFFFFF);
                int y = 0;
                // Centers the masthead within an action-bar row. For rowH 30 and an image 20
                // pixels tall, y is 5 and rowBottom is 5 + 20 - 3 = 22.
                if (imgHeight < rowH) {
                    y += (rowH - imgHeight) >> 1;
                }
                int rowBottom = y + imgHeight - 3;
                graphics.fillRect(0, 0, THJava.app.getCanvas().getScreenWidth(), THJava.app.getCanvas().getScreenHeight());
                Drawing.drawGradient(graphics, 0, 0, THJava.app.getCanvas().getScreenWidth(), rowBottom, 0x098CC0, 0x3C4045, 0, 0, 0);
                graphics.drawImage(THJava.app.getCanvas().mastheadBorderImage, -3, y + imgHeight - 4, 0);
                graphics.drawImage(THJava.app.getCanvas().mastheadImage, 0, y, 0);
                graphics.setColor(0xFFFFFF);
                Label label = Strings.getString(39);
                BitmapFont f = PageDecoder.xlargeFont;
                // The label is centered vertically in the gradient band: its top is (rowBottom -
                // font height) / 2.
                label.draw(graphics, imgWidth + 5, (rowBottom - f.getHeight()) >> 1, f, 0);
            }
            graphics.setColor(0);
        } else {
            // Two 3-pixel strips offset right and down form a drop shadow, then the white body and
            // a black border are drawn over it.
            graphics.setColor(0x8FB58B);
            graphics.fillRect(this.left + width, top + 3, 3, height - 2);
            graphics.fillRect(this.left + 3, top + height, width, 3);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(this.left, top, width, height);
            graphics.setColor(0);
            graphics.drawRect(this.left, top, width, height);
        }
        int rowCount = items.length;
        // When rows overflow, 6 pixels on the right are kept free for the scroll bar and each
        // row's width is reduced by that much.
        int scrollPad = 0;
        if (visibleCount < rowCount) {
            scrollPad = 6;
        }
        // The caller's clip is saved so it can be restored at the end, after the rows and scroll
        // bar have narrowed it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setClip(this.left, top, width - scrollPad, height);
        int rowHeight;
        int ellipsisWidth;
        // Same order as computeLayout: the system font, else the owner's line height, else
        // itemFont. This keeps drawn rows in line with visibleCount.
        if (font != null) {
            rowHeight = font.getHeight();
            ellipsisWidth = font.stringWidth("...");
        } else {
            if (owner != null) {
                rowHeight = owner.lineHeight;
            } else {
                rowHeight = itemFont.getHeight();
            }
            ellipsisWidth = itemFont.stringWidth("...");
        }
        int colX = this.left + 1;
        int rowY = top + 1;
        Font savedFont = graphics.getFont();
        if (font != null) {
            graphics.setFont(font);
        }
        int prefW = 0;
        // For a checkbox list, text moves right by the check image width, and the image is drawn
        // right-aligned just left of the text.
        if (withCheckboxes && checkedImage != null) {
            prefW = checkedImage.getWidth();
            colX += prefW;
        }
        // Starts at topIndex and stops once rowY passes the bottom, so a partly visible last row
        // is cut off by the clip.
        for (int row = topIndex; row < rowCount; row++) {
            String main = items[row].toString();
            String extra = null;
            // A download row is split into the text before its first newline, drawn as the main
            // line, and the text after its last newline, drawn as a second line.
            if (THJava.fileConnectionFlag && menuType == 32) {
                String label = main.substring(0, main.indexOf('\n'));
                extra = main.substring(main.lastIndexOf('\n') + 1);
                main = label;
            }
            if (main == null) {
                continue;
            }
            if (selected == row) {
                graphics.setColor(0x0F49D4);
                graphics.fillRect(colX, rowY, width - scrollPad, rowHeight);
                graphics.setColor(0xFFFFFF);
            }
            int cellHeight = rowHeight;
            if (withCheckboxes) {
                // The check image width is used as its height. For a row height of 14 and an
                // 18-pixel image, cellHeight becomes 20 and the image is centered at rowY + 10.
                cellHeight = Math.max(cellHeight, prefW + 2);
                if (checkedImage != null && uncheckedImage != null) {
                    if (checkStates[row] == 1) {
                        graphics.drawImage(checkedImage, colX - 1, rowY + (cellHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(uncheckedImage, colX - 1, rowY + (cellHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
            }
            if (font != null) {
                // The text is shortened to the row width less the scroll strip and the check
                // column, with ellipsisWidth reserved for the "...".
                graphics.drawString(Drawing.ellipsize(main, width - scrollPad - prefW, font, ellipsisWidth), colX + 1, rowY, Graphics.LEFT | Graphics.TOP);
            } else {
                Drawing.ellipsize(main, width - scrollPad - prefW, itemFont, ellipsisWidth);
                items[row].draw(graphics, colX + 1, rowY, itemFont, 0);
            }
            // The second line gets its own highlight when selected and is drawn in titleFont when
            // a system font is in use, then font is set back.
            if (THJava.fileConnectionFlag && extra != null) {
                rowY += cellHeight;
                if (selected == row) {
                    graphics.setColor(0x0F49D4);
                    graphics.fillRect(colX, rowY, width - scrollPad, rowHeight);
                    graphics.setColor(0xFFFFFF);
                }
                if (font != null) {
                    graphics.setFont(titleFont);
                    graphics.drawString(Drawing.ellipsize(extra, width - scrollPad, font, ellipsisWidth), colX + 1, rowY, Graphics.LEFT | Graphics.TOP);
                    graphics.setFont(font);
                } else {
                    String clipped = Drawing.ellipsize(extra, width - scrollPad, itemFont, ellipsisWidth);
                    itemFont.drawText(graphics, clipped, colX + 1, rowY + itemFont.getAscent());
                }
            }
            rowY += cellHeight;
            if (selected == row) {
                // Resets the color to black after the highlighted row's white text.
                graphics.setColor(0);
            }
            if (rowY > top + height) {
                break;
            }
        }
        // Thumb size and position are proportional to the visible window. For height 100, 5
        // visible of 20 rows and topIndex 10, the thumb is 25 pixels tall and starts 50 pixels
        // down.
        if (visibleCount < rowCount) {
            // The clip is widened to the scroll strip, which the row clip left out.
            graphics.setClip(this.left + width - scrollPad - 1, top, 7, height + 1);
            int thumbHeight = ((height * visibleCount) / rowCount);
            int thumbOffset = ((height * topIndex) / rowCount);
            scrollBar.setBounds(this.left + width - scrollPad, top + thumbOffset + 1, scrollPad - 1, thumbHeight);
            scrollBar.paint(graphics, 0, 0);
        }
        graphics.setFont(savedFont);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Derives the menu's box, visibleCount, topIndex and scroll bar. It must run after items,
     * font, owner and rowSpan are set, because it reads all of them.
     */
    private void computeLayout() {
        int width, height;
        // A titled list starts at x = 5 below the title row. It moves down to the masthead's
        // height when the masthead is taller, and type 19 then takes at least an action-bar row or
        // adds 4 pixels.
        if (titled) {
            left = 5;
            if (font != null) {
                top = font.getHeight() + 1;
            } else {
                top = ActionBar.rowHeight + 1;
            }
            if (THJava.app.getCanvas().mastheadImage != null && THJava.app.getCanvas().mastheadImage.getHeight() > top) {
                top = THJava.app.getCanvas().mastheadImage.getHeight();
                if (menuType == 19) {
                    if (ActionBar.rowHeight > top) {
                        top = ActionBar.rowHeight;
                    } else {
                        top += 4;
                    }
                }
            }
            width = THJava.app.getCanvas().getScreenWidth() - 5;
            // The body runs down to SoftKeyBar.barTopLimit, less one action-bar row and one pixel.
            height = SoftKeyBar.barTopLimit - ActionBar.rowHeight - 1;
        } else {
            top = Math.max(top, ActionBar.rowHeight);
            left = (short) Math.max(left, 5);
            int maxWidth;
            // The popup is at least as wide as the owner, less the owner's height when the owner
            // is wider than it is tall. It is then widened to the widest item plus 6 pixels.
            if (owner.getWidth() > owner.getHeight()) {
                maxWidth = owner.getWidth() - owner.getHeight();
            } else {
                maxWidth = owner.getWidth();
            }
            for (int i = 0; i < items.length; i++) {
                int textWidth;
                if (font != null) {
                    textWidth = font.stringWidth(items[i].toString()) + 6;
                } else {
                    byte[] encoded = BitmapFont.encode(items[i].toString());
                    textWidth = owner.font.measureWidth(encoded) + 6;
                }
                maxWidth = Math.max(maxWidth, textWidth);
            }
            int h;
            if (font != null) {
                h = items.length * font.getHeight() + 5;
            } else if (owner != null) {
                h = items.length * owner.lineHeight + 5;
            } else {
                h = items.length * itemFont.getHeight() + 5;
            }
            int maxHeight = SoftKeyBar.barTopLimit - 5;
            int realHeight = Math.min(h, maxHeight);
            // Moves the popup up when it would run past barTopLimit - 5. For a limit of 300, h =
            // 150 and top = 200, the bottom would be 350, so top becomes 295 - 150 = 145.
            if (top + realHeight > maxHeight) {
                top = SoftKeyBar.barTopLimit - 5 - realHeight;
            }
            int maxOutWidth = THJava.app.getCanvas().getScreenWidth() - 10;
            int realWidth = Math.min(maxWidth, maxOutWidth);
            // A popup that would pass 10 pixels from the right edge is moved left so that its
            // right edge is 5 pixels from the screen edge.
            if (left + realWidth > maxOutWidth) {
                left = (short) (THJava.app.getCanvas().getScreenWidth() - 5 - realWidth);
            }
            width = realWidth;
            height = realHeight;
        }
        if (font != null) {
            // Whole rows fitting in the body less its 2-pixel border: height 150 with 16-pixel
            // rows and rowSpan 1 gives 9. An overflowing untitled popup is then cut to those rows,
            // here 9 * 16 + 5 = 149.
            visibleCount = ((height - 2) / (rowSpan * font.getHeight()));
            if (visibleCount < items.length && !titled) {
                height = visibleCount * font.getHeight() + 5;
            }
        } else {
            if (owner != null) {
                visibleCount = ((height - 2) / (rowSpan * owner.lineHeight));
                if (visibleCount < items.length && !titled) {
                    height = visibleCount * owner.lineHeight + 5;
                }
            } else {
                visibleCount = ((height - 2) / (rowSpan * itemFont.getHeight()));
                if (visibleCount < items.length && !titled) {
                    height = visibleCount * itemFont.getHeight() + 5;
                }
            }
        }
        setWidth(width);
        setHeight(height);
        // Starts one row above the selection so the row before it stays visible, then clamps. For
        // 20 items, 9 visible and selected 15, topIndex becomes 14 and then 11. For selected 0 it
        // becomes 0.
        topIndex = selected - 1;
        if (topIndex + visibleCount > items.length) {
            topIndex = items.length - visibleCount;
        }
        topIndex = Math.max(topIndex, 0);
        // A new bar is built from the final box each time the rows overflow.
        if (visibleCount < items.length) {
            scrollBar = new ScrollBar(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
        }
    }

    /**
     * Handles soft-key and option command codes. Command 2 closes, 117 or 25 confirms, 124 opens
     * the options panel, 127 returns from it, and 165 to 171 act on the selected download task.
     */
    final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case 2:
                Screen2.suppressEvents = false;
                // With a pending reset, the slot is sent command 3 instead of the menu being
                // popped.
                if (THJava.pendingReset) {
                    THJava.needsRefresh = true;
                    THJava.app.handleCommand(ownerSlot, 3);
                } else {
                    super.popScreen();
                }
                if (withCheckboxes) {
                    // A state of 0 masks every flag to 0, so closing a checkbox list reports all
                    // items unchecked.
                    sendCheckedReport(0);
                }
                // On a type-2 page, the canvas recomputes its scroll bounds with forceLayout set
                // while it is locked, then both flags are cleared again.
                if (PageDecoder.currentPage != null && PageDecoder.currentPage.type == 2) {
                    Screen2 canvas;
                    (canvas = THJava.app.getCanvas()).isLocked = false;
                    Screen2.forceLayout = true;
                    canvas.isLocked = true;
                    canvas.updateScrollBounds();
                    canvas.isLocked = false;
                    Screen2.forceLayout = false;
                }
                return;
            case 25:
            case 117:
                // With a pending reset, confirming only records the selected name through
                // runAction(31).
                if (THJava.pendingReset) {
                    runAction(31);
                    return;
                }
                if (withCheckboxes) {
                    sendCheckedReport(1);
                } else if (titled || style == 1) {
                    Screen2.suppressEvents = false;
                    // A titled or bordered menu is popped before its action runs. Type 32 (the
                    // download list) stays open and does nothing on confirm.
                    if (menuType != 32) {
                        super.popScreen();
                        runAction(menuType);
                        return;
                    }
                    return;
                } else if (owner.selected != selected) {
                    owner.selected = (short) selected;
                    if (owner.listener == null) {
                        Loader2.pendingLoad = true;
                        THJava.sendCommand(THJava.activeSlot, owner.getMarkupCode() + (owner.dropDown ? "<dm," : "<lm,") + owner.selected + ">\r\n");
                    } else {
                        owner.listener.onChanged(owner, 0);
                    }
                    owner.parent.applyClip();
                    owner.draw();
                    owner.parent.restoreClip();
                }
                // Reached after the checkbox report and after the owner update, so both close the
                // menu.
                Screen2.suppressEvents = false;
                super.popScreen();
                return;
            case 124:
                CommandMenu menu = null;
                int idx = 0;
                // For a download task, the panel holds 2 or 3 entries. When the total size is
                // known, the first entry depends on the state: 166 for states 1 and 4, 165 for 0
                // and 2, and 171 otherwise. Next comes 169 for states 3 and 4 or 145 otherwise,
                // and 170 always comes last.
                if (THJava.fileConnectionFlag && menuType == 32) {
                    DownloadTask dlTask;
                    if ((dlTask = (DownloadTask) DownloadTask.tasks.elementAt(selected)) != null) {
                        int count = dlTask.totalSizeText == null ? 2 : 3;
                        menu = new CommandMenu(count, 0, SoftKeyBar.barTop, false);
                        if (dlTask.totalSizeText != null) {
                            if (dlTask.state != 1 && dlTask.state != 4) {
                                if (dlTask.state != 0 && dlTask.state != 2) {
                                    menu.addLocalizedItem(171, Strings.getString(46), idx++, null);
                                } else {
                                    menu.addLocalizedItem(165, Strings.getString(261), idx++, null);
                                }
                            } else {
                                menu.addLocalizedItem(166, Strings.getString(262), idx++, null);
                            }
                        }
                        if (dlTask.state != 3 && dlTask.state != 4) {
                            menu.addLocalizedItem(145, Strings.getString(27), idx++, null);
                        } else {
                            menu.addLocalizedItem(169, Strings.getString(99), idx++, null);
                        }
                        menu.addLocalizedItem(170, Strings.getString(79), idx, null);
                    }
                } else {
                    menu = new CommandMenu(4, 0, SoftKeyBar.barTop, false);
                    menu.addLocalizedItem(117, Strings.getString(45), 0, null);
                    menu.addLocalizedItem(129, Strings.getString(62), 1, null);
                    menu.addLocalizedItem(125, Strings.getString(46), 2, null);
                    menu.addLocalizedItem(126, Strings.getString(5), 3, null);
                }
                // The overlay is cleared while the panel's soft keys are set (101 on the left, 127
                // on the right to go back), then restored before the panel is installed.
                Screen2.overlay = null;
                SoftKeyBar.instance.setItem(Strings.getString(45), 101, 0);
                SoftKeyBar.instance.setItem(Strings.getString(20), 127, 1);
                Screen2.overlay = this;
                SoftKeyBar.setPanel(menu);
                return;
            case 127:
                returnToList();
                return;
            case 165:
                if (THJava.fileConnectionFlag) {
                    DownloadTask dlTask;
                    // State 1 is set unless the task is in state 3, and the list's soft keys are
                    // then restored.
                    if ((dlTask = (DownloadTask) DownloadTask.tasks.elementAt(selected)) != null && dlTask.state != 3) {
                        dlTask.state = 1;
                    }
                    returnToList();
                }
                return;
            case 166:
                if (THJava.fileConnectionFlag) {
                    DownloadTask dlTask;
                    if ((dlTask = (DownloadTask) DownloadTask.tasks.elementAt(selected)) != null) {
                        // A task in state 3 is left as it is. Otherwise it moves to state 2, and a
                        // thread is started for it only if it is not already running.
                        if (dlTask.state == 3) {
                            returnToList();
                            return;
                        }
                        dlTask.state = 2;
                    }
                    if (!dlTask.running) {
                        dlTask.running = true;
                        new Thread(dlTask).start();
                    }
                    returnToList();
                }
                return;
            case 169:
                if (THJava.fileConnectionFlag) {
                    DownloadTask dlTask;
                    if ((dlTask = (DownloadTask) DownloadTask.tasks.elementAt(selected)) != null) {
                        // Removing the selected task moves the selection up one row, so it stays
                        // in range when the last row is removed.
                        DownloadTask.tasks.removeElement(dlTask);
                        if (selected > 0) {
                            selected--;
                        }
                    }
                    setItems(DownloadTask.getTaskLabels());
                    // Rebuilding the labels and then running command 127 restores the list's soft
                    // keys after the options panel.
                    onKeyReleased(127);
                    THJava.app.getCanvas().repaint();
                }
                return;
            case 170:
                if (THJava.fileConnectionFlag) {
                    // Walks backwards so that removing a task does not shift a task that is still
                    // to be checked. Each task in state 3 or 4 is removed, and the selection moves
                    // to the last remaining row.
                    for (int i = DownloadTask.tasks.size() - 1; i >= 0; i--) {
                        DownloadTask dlTask;
                        if ((dlTask = (DownloadTask) DownloadTask.tasks.elementAt(i)) != null && (dlTask.state == 3 || dlTask.state == 4)) {
                            DownloadTask.tasks.removeElement(dlTask);
                        }
                    }
                    if (DownloadTask.tasks.size() > 0) {
                        selected = DownloadTask.tasks.size() - 1;
                    }
                    setItems(DownloadTask.getTaskLabels());
                    onKeyReleased(127);
                    THJava.app.getCanvas().repaint();
                }
                return;
            case 171:
                DownloadTask dlTask;
                // For a task in state 3, a new DownloadTask(4, 2, slot) is started on its own
                // thread.
                if (THJava.fileConnectionFlag && (dlTask = (DownloadTask) DownloadTask.tasks.elementAt(selected)) != null && dlTask.state == 3) {
                    DownloadTask newTask = new DownloadTask(4, (byte) 2, ownerSlot);
                    (new Thread(newTask)).start();
                }
                return;
        }
    }

    /**
     * Moves the selection on arrow keys and activates it on FIRE. It always returns true, so the
     * menu takes every key while it is shown.
     */
    final boolean handleKey(int keyCode, boolean raw) {
        int action = translateKey(keyCode);
        boolean stateChanged = false;
        boolean needRepaint = false;
        switch (action) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.KEY_NUM2:
                // LEFT (and RIGHT on the down side) always moves by one, even in grid mode. Only
                // the other key codes jump by stride.
                if (stride > 1 && action != Canvas.LEFT) {
                    if (selected - stride >= 0) {
                        selected -= stride;
                    } else {
                        // Wraps from the top grid row to the same column in the last row. With
                        // stride 3 and 10 items, selected 1 gives 1 - 3 + 12 = 10, clamped to 9.
                        // With 6 visible rows, topIndex becomes ((9 - 6 + 3) / 3) * 3 = 6.
                        selected = selected - stride + ((items.length + stride - 1) / stride) * stride;
                        selected = Math.min(selected, items.length - 1);
                        if (topIndex + visibleCount - 1 < selected) {
                            topIndex = ((selected - visibleCount + stride) / stride) * stride;
                        }
                    }
                } else {
                    if (selected > 0) {
                        --selected;
                    } else {
                        // Wraps from the first item to the last and scrolls so it is the bottom
                        // row: 20 items and 9 visible give selected 19 and topIndex 11, rounded up
                        // to a multiple of stride in grid mode.
                        selected = Math.max(items.length - 1, 0);
                        topIndex = Math.max(selected - visibleCount + 1, 0);
                        if (stride > 1) {
                            topIndex = ((topIndex + stride - 1) / stride) * stride;
                        }
                    }
                }
                // Scrolls up one step when the selection moves above the first drawn row, unless
                // that would make topIndex negative.
                if (selected < topIndex && topIndex >= stride) {
                    topIndex -= stride;
                }
                if (menuType == 25 || (THJava.isBlackBerry && THJava.fileConnectionFlag && menuType == 32)) {
                    showDetails();
                }
                stateChanged = true;
                needRepaint = true;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (stride > 1 && action != Canvas.RIGHT) {
                    // In a grid, a step that would pass the end lands on the last item when the
                    // current row is not the last one. From the last row it wraps to the same
                    // column of the first row. With stride 3 and 10 items, 7 goes to 9, and 9 goes
                    // to 0.
                    if (selected + stride <= items.length - 1) {
                        selected += stride;
                    } else if (selected / stride < (items.length - 1) / stride) {
                        selected = items.length - 1;
                    } else {
                        selected = selected + stride - ((items.length + stride - 1) / stride) * stride;
                        selected = Math.max(selected, 0);
                        topIndex = 0;
                    }
                } else {
                    if (selected < items.length - 1) {
                        ++selected;
                    } else {
                        selected = 0;
                        topIndex = 0;
                    }
                }
                // Scrolls down one step once the selection moves past the last drawn row.
                if (selected >= topIndex + visibleCount) {
                    topIndex += stride;
                }
                stateChanged = true;
                needRepaint = true;
                if (menuType == 25 || (THJava.isBlackBerry && THJava.fileConnectionFlag && menuType == 32)) {
                    showDetails();
                }
                break;
            case Canvas.FIRE:
                if (withCheckboxes) {
                    // Toggles the row. Toggling row 0 copies its state to every other row, and
                    // unchecking any other row also unchecks row 0.
                    checkStates[selected] = (byte) ((checkStates[selected] == 0) ? 1 : 0);
                    if (selected == 0) {
                        for (int i = 1; i < checkStates.length; i++) {
                            checkStates[i] = checkStates[0];
                        }
                    } else if (checkStates[selected] == 0) {
                        checkStates[0] = 0;
                    }
                    THJava.app.getCanvas().repaint();
                } else {
                    // Check for "no selection" case
                    if (0 == items.length && (title.equalsText(Strings.getString(6)))) {
                        onKeyReleased(126);
                    } else {
                        onKeyReleased(117);
                    }
                }
                return true;
        }
        // FIRE has already returned, so only selection moves reach the repaint and the timer
        // request, and the timer is skipped when raw is set.
        if (needRepaint) {
            THJava.repaintCanvas();
        }
        if (stateChanged && !raw) {
            THJava.app.getCanvas().scheduleTimer(keyCode);
        }
        return true;
    }

    private void showDetails() {
        // The left soft-key label depends on whether the selected bookmark has kind 1. Screen2.overlay
        // is cleared while the key is set and then put back.
        if (menuType == 25 && selected < BrowserStore.lpkEntries.size()) {
            Screen savedItem;
            savedItem = Screen2.overlay;
            Screen2.overlay = null;
            if (((BookmarkEntry) BrowserStore.lpkEntries.elementAt(selected)).kind != 1) {
                SoftKeyBar.instance.setItem(Strings.getString(170), 117, 0);
                if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
                    THJava.app.getCanvas().updateSoftKeys();
                }
            } else {
                SoftKeyBar.instance.setItem(Strings.getString(171), 117, 0);
                if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
                    THJava.app.getCanvas().updateSoftKeys();
                }
            }
            Screen2.overlay = savedItem;
        } else if (THJava.fileConnectionFlag && menuType == 32 && (THJava.isBlackBerry || THJava.isWindowsCeDevice)) {
            THJava.app.getCanvas().updateSoftKeys();
        }
    }

    /**
     * Drives drag scrolling when a scroll bar exists and returns true for every such press,
     * otherwise false. The first call records the anchor, and later calls move topIndex by the
     * distance dragged.
     */
    final boolean handlePointer(int x, int y) {
        if (scrollBar != null) {
            int itemCount = 0;
            // A dragAnchorY of 0 means no drag is in progress. The first press records whether it
            // hit the thumb (dragInBody=false) or the body (dragInBody=true) and where it started.
            if (dragAnchorY == 0) {
                if (x > scrollBar.left && x < scrollBar.right && y > scrollBar.thumb.top && y < scrollBar.thumb.bottom) {
                    dragInBody = false;
                    dragAnchorY = y;
                } else if (x > left && x < right && y > top && y < bottom) {
                    dragInBody = true;
                    dragAnchorY = y;
                }
            } else {
                if (owner != null) {
                    itemCount = owner.items.size();
                } else if (items != null) {
                    itemCount = items.length;
                }
                // A move is applied only past about one row of scroll: height 100 with 20 items
                // and 5 visible needs more than 100 / 15 = 6 pixels.
                if (Math.abs(dragAnchorY - y) > (bottom - top) / (itemCount - visibleCount)) {
                    int scrollAmount = 0;
                    if (dragInBody) {
                        // Works in 1/64 fixed point. A drag in the body scales by visibleCount and
                        // a drag on the thumb by itemCount, divided by the height in pixels. The
                        // low 6 bits carry a fraction that accumulates in dragFraction and adds a
                        // whole step once it passes 64.
                        scrollAmount = (Math.abs(dragAnchorY - y) * visibleCount << 6) / (bottom - top);
                    } else {
                        scrollAmount = (Math.abs(dragAnchorY - y) * itemCount << 6) / (bottom - top);
                    }
                    // For a 12-pixel thumb drag over height 100 with 20 items, the amount is 12 *
                    // 20 * 64 / 100 = 153: 2 steps, and 25 is added to dragFraction. The same drag
                    // in the body gives 38, so no whole step.
                    dragFraction += scrollAmount & 0x3F;
                    int steps = scrollAmount >> 6;
                    if (dragFraction > 64) {
                        ++steps;
                        dragFraction -= 64;
                    }
                    // A body drag moves the list the opposite way to a thumb drag, so the content
                    // follows the finger.
                    if (dragInBody) {
                        steps = -steps;
                    }
                    if (y < dragAnchorY) {
                        topIndex -= steps;
                    } else {
                        topIndex += steps;
                    }
                    topIndex = Math.min(topIndex, itemCount - visibleCount);
                    topIndex = Math.max(topIndex, 0);
                    // Each applied move becomes the new anchor, so the next distance is measured
                    // from here.
                    dragAnchorY = y;
                    THJava.app.getCanvas().repaint();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ends a drag if one is active. Otherwise a tap on the scroll strip pages, and a tap in the
     * body selects a row, or activates it if it is already selected.
     */
    final void onPointerReleased(int x, int y) {
        if (dragAnchorY != 0) {
            dragAnchorY = 0;
            return;
        }
        if (scrollBar != null && x > scrollBar.left && x < scrollBar.right && y > top && y < bottom) {
            int itemCount = 0;
            if (owner != null) {
                itemCount = owner.items.size();
            } else if (items != null) {
                itemCount = items.length;
            }
            // A tap below or above the thumb pages by visibleCount - 1 rows, for example 8 rows
            // when 9 are visible, keeping one row of overlap.
            if (y > scrollBar.thumb.bottom) {
                topIndex += visibleCount - 1;
            } else if (y < scrollBar.thumb.top) {
                topIndex -= visibleCount - 1;
            }
            topIndex = Math.min(topIndex, itemCount - visibleCount);
            topIndex = Math.max(topIndex, 0);
            return;
        }
        if (contains(x, y)) {
            int idx = 0;
            int imgH = 0;
            if (withCheckboxes) {
                imgH = checkedImage.getHeight() + 2;
            }
            if (font != null) {
                // The row height includes the check image height plus 2 when that is larger. For
                // 16-pixel rows, a tap 50 pixels below top is row 3, plus topIndex, capped at the
                // last item.
                idx = (y - top) / (rowSpan * Math.max(imgH, font.getHeight()));
            } else if (owner != null) {
                idx = (y - top) / (rowSpan * owner.lineHeight);
            } else {
                idx = (y - top) / (rowSpan * Math.max(imgH, itemFont.getHeight()));
            }
            idx = topIndex + idx;
            if (idx >= items.length) {
                idx = items.length - 1;
            }
            if (selected == idx) {
                // A second tap on the selected row toggles its checkbox, or confirms the menu with
                // command 117.
                if (withCheckboxes) {
                    handleKey(Canvas.FIRE, false);
                } else {
                    onKeyReleased(117);
                }
                return;
            }
            selected = idx;
            if (menuType == 25 || (THJava.isBlackBerry && THJava.fileConnectionFlag && menuType == 32)) {
                showDetails();
            }
            THJava.repaintCanvas();
        }
    }

    /**
     * Runs the action for a confirmed selection, chosen by the type passed in: menuType, or 31
     * when a reset is pending. Most branches read selected as an index or a choice number.
     */
    private void runAction(int type) {
        switch (type) {
            case 11:
                return;
            case 16:
                return;
            case 17:
                return;
            case 4:
                if (callback != null) {
                    ((ImageItem) callback).appendPosition(selected);
                }
                return;
            case 19:
                // For type 19, the action code stored for the selected row picks a built-in
                // screen, and any other code is sent to the slot as an HDP command.
                switch (actions[selected]) {
                    case 0:
                        THJava.showHelp();
                        return;
                    case 6:
                        THJava.showInfo();
                        return;
                    case 7:
                        if (THJava.showRetryOption) {
                            String username = Drawing.escapeText(BrowserStore.favName, false);
                            String id = Drawing.escapeText(Loader2.userId, false);
                            String host = Drawing.escapeText(Loader2.serverName, false);
                            // Bit 0x2000 of the slot's state appends string 228 to the user name
                            // shown.
                            if ((TabSlots.slotStates[ownerSlot] & 0x2000) != 0) {
                                username += Strings.getString(228).toString();
                            }
                            Label label = Strings.getString(223);
                            Label sep = new Label(" : ");
                            Label newline = new Label("\n");
                            // Builds the info text: string 223, " : " and the page URL or string
                            // 227. A non-secure page adds a line with string 229 and the page
                            // detail, then lines for the user name, id and host, each after its
                            // own string.
                            label = Label.concat(Label.concat(label, sep), PageDecoder.currentPage.getUrl() != null
                                    ? new Label(PageDecoder.currentPage.getUrl()) : Strings.getString(227));
                            if (!PageDecoder.currentPage.secure) {
                                Label detail = Label.concat(Label.concat(label, Label.concat(newline, Strings.getString(229))), sep);
                                if (PageDecoder.currentPage.getDetail() != null) {
                                    label = Label.concat(detail, new Label(PageDecoder.currentPage.getDetail()));
                                } else {
                                    label = Label.concat(detail, Strings.getString(227));
                                }
                            }
                            label = Label.concat(Label.concat(Label.concat(label, Label.concat(Label.concat(newline, Strings.getString(224)),
                                    Label.concat(sep, new Label(username)))), newline),
                                    Label.concat(Label.concat(Strings.getString(225), new Label(id + "\n")),
                                    Label.concat(Strings.getString(226), new Label(host))));
                            PageLoader.createWithActions(Strings.getString(172), label,
                                    Strings.getString(26), 17, new Label(""), 0, ownerSlot);
                        }
                        return;
                    case 9:
                        PageDecoder.showUpdateDialog();
                        return;
                    default:
                        // The command carries the length of its value: code 3 sends "<HDP 3 0
                        // >\r\n", and code 5 with errorType 2 sends "<HDP 5 11 ERRORTYPE=2>\r\n".
                        String param = "<HDP " + actions[selected] + " ";
                        String value = "";
                        if (actions[selected] == 5) {
                            value = "ERRORTYPE=" + THJava.errorType;
                        }
                        param = param + value.length() + " " + value + ">\r\n";
                        THJava.sendCommand(ownerSlot, param);
                        Screen2.setDisplay(THJava.app.getCanvas());
                        return;
                }
            case 20:
                // File-browser selection: at the root "/" the entry is opened directly. Otherwise
                // row 2 starts Worker(1), other non-zero rows open the entry, and row 0 starts
                // either a DownloadTask(1, 0) while opening or Worker(2) when no load is pending.
                if (THJava.hasFileConnection) {
                    DownloadTask.selectedIndex = selected;
                    if (DownloadTask.getBasePath().equals("/")) {
                        DownloadTask.openEntry(ownerSlot);
                    } else if (selected != 0) {
                        if (selected == 2) {
                            (new Worker(1, ownerSlot)).start();
                        } else {
                            DownloadTask.openEntry(ownerSlot);
                        }
                    } else if (DownloadTask.opening) {
                        DownloadTask newTask = new DownloadTask(1, (byte) 0, ownerSlot);
                        (new Thread(newTask)).start();
                    } else if (!Loader2.pendingLoad) {
                        (new Worker(2, ownerSlot)).start();
                    }
                    return;
                }
                return;
            case 22:
                DownloadTask.selectedIndex = selected;
                DownloadTask.openEntry(ownerSlot);
                return;
            case 23:
                THJava.handleLinkClick();
                return;
            case 24:
                BrowserStore.showFormValue(ownerSlot, selected);
                return;
            case 25:
                THJava.openAddress(((BookmarkEntry) BrowserStore.lpkEntries.elementAt(selected)).address);
                return;
            case 27:
                try {
                    BookmarkEntry entry;
                    // Entries whose label is the very emptyText object are ignored. A type-2 page
                    // with an open SettingsScreen is finished first.
                    if ((entry = (BookmarkEntry) BrowserStore.promptEntries.elementAt(selected)).label != THJava.emptyText) {
                        if (PageDecoder.currentPage != null && PageDecoder.currentPage.type == 2 && SettingsScreen.current != null) {
                            SettingsScreen.current.finish();
                        }
                        String content = "<LN 1 8 " + entry.id + ">\r\n";
                        content = content + "<HL>\r\n";
                        int size = BrowserStore.lpkEntries.size();
                        BookmarkEntry other = new BookmarkEntry();
                        boolean done = false;
                        // If a bookmark in the same folder with kind 0 has the same address, that
                        // page is opened directly (op 76's font entries have no address). Otherwise
                        // a "<LN ...><HL>" request is sent.
                        for (int i = 0; i < size; i++) {
                            // Each bookmark in the same folder with kind 0 and the same address is
                            // opened, and done then stops the request from being sent. Any
                            // exception, such as an index outside promptEntries, ends the action
                            // silently.
                            if ((other = (BookmarkEntry) BrowserStore.lpkEntries.elementAt(i)).folder == entry.folder && other.kind == 0) {
                                if (other.address == null || !other.address.equals(entry.address)) {
                                    continue;
                                }
                                THJava.openAddress(other.address);
                                done = true;
                            }
                        }
                        if (!done) {
                            THJava.sendCommand(ownerSlot, content);
                        }
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 28:
                if (THJava.hasFileConnection && THJava.fileConnectionFlag) {
                    DownloadTask.selectedIndex = selected;
                    // Row 0 starts from rootDir, listing it at "/" or otherwise starting a type-6
                    // task that is added to the task list. Row 1 shows a dialog about pendingUrl,
                    // and row 2 marks opening and lists rootDir.
                    if (selected == 0) {
                        DownloadTask.setBasePath(BrowserStore.rootDir);
                        if (BrowserStore.rootDir.equals("/")) {
                            DownloadTask.startListing((byte) 2, ownerSlot);
                        } else {
                            DownloadTask newTask = new DownloadTask(6, (byte) 2, ownerSlot);
                            DownloadTask.tasks.addElement(newTask);
                            newTask.fileName = DownloadTask.sanitizeName(newTask.fileName);
                            new Thread(newTask).start();
                        }
                    } else if (selected == 1) {
                        Label msg = Label.concat(Strings.getString(218), Label.concat(new Label(": " + PageDecoder.pendingUrl + "\n"), Strings.getString(100)));
                        PageLoader.create(Strings.getString(58), msg, 3, 109, 0, ownerSlot).leftLabel = Strings.getString(222);
                    } else if (selected == 2) {
                        DownloadTask.opening = true;
                        DownloadTask.setBasePath(BrowserStore.rootDir);
                        DownloadTask.startListing((byte) 2, ownerSlot);
                    }
                }
                return;
            case 29:
                // Same selection rules as type 20, but it needs fileConnectionFlag too. It starts
                // Worker(8) for row 2 and uses byte 2 for a DownloadTask(1) on row 0; with no load
                // pending, row 0 instead starts a type-6 task that is added to the task list.
                if (THJava.hasFileConnection && THJava.fileConnectionFlag) {
                    DownloadTask.selectedIndex = selected;
                    if (DownloadTask.getBasePath().equals("/")) {
                        DownloadTask.openEntry(ownerSlot);
                    } else if (selected != 0) {
                        if (selected == 2) {
                            (new Worker(8, ownerSlot)).start();
                        } else {
                            DownloadTask.openEntry(ownerSlot);
                        }
                    } else if (DownloadTask.opening) {
                        DownloadTask newTask = new DownloadTask(1, (byte) 2, ownerSlot);
                        (new Thread(newTask)).start();
                    } else if (!Loader2.pendingLoad) {
                        DownloadTask newTask = new DownloadTask(6, (byte) 2, ownerSlot);
                        DownloadTask.tasks.addElement(newTask);
                        newTask.fileName = DownloadTask.sanitizeName(newTask.fileName);
                        new Thread(newTask).start();
                    }
                    return;
                }
                return;
            case 39:
                // Row 0 lists rootDir with byte 3 at "/" or otherwise starts Worker(13) when no
                // load is pending. Row 1 marks opening and lists rootDir.
                if (THJava.hasFileConnection) {
                    DownloadTask.selectedIndex = selected;
                    if (selected == 0) {
                        DownloadTask.setBasePath(BrowserStore.rootDir);
                        if (BrowserStore.rootDir.equals("/")) {
                            DownloadTask.startListing((byte) 3, ownerSlot);
                        } else if (!Loader2.pendingLoad) {
                            (new Worker(13, ownerSlot)).start();
                        }
                    } else if (selected == 1) {
                        DownloadTask.opening = true;
                        DownloadTask.setBasePath(BrowserStore.rootDir);
                        DownloadTask.startListing((byte) 3, ownerSlot);
                    }
                    return;
                }
                return;
            case 40:
                // Same selection rules as type 20, using Worker(12) for row 2, byte 3 for the
                // opening task and Worker(13) for a new entry.
                if (THJava.hasFileConnection) {
                    DownloadTask.selectedIndex = selected;
                    if (DownloadTask.getBasePath().equals("/")) {
                        DownloadTask.openEntry(ownerSlot);
                    } else if (selected != 0) {
                        if (selected == 2) {
                            (new Worker(12, ownerSlot)).start();
                        } else {
                            DownloadTask.openEntry(ownerSlot);
                        }
                    } else if (DownloadTask.opening) {
                        DownloadTask newTask = new DownloadTask(1, (byte) 3, ownerSlot);
                        (new Thread(newTask)).start();
                    } else if (!Loader2.pendingLoad) {
                        (new Worker(13, ownerSlot)).start();
                    }
                }
                return;
            case 31:
                // Records the selected label for Worker, then sends the slot command 3 if a reset
                // is pending.
                Worker.selectedName = items[selected].toString();
                if (THJava.pendingReset) {
                    THJava.needsRefresh = true;
                    THJava.app.handleCommand(ownerSlot, 3);
                }
                return;
            case 38:
                if (callback != null) {
                    try {
                        // callback holds the number. Row 1 opens SettingsScreen(7) with it when
                        // the messaging API exists. Otherwise a "sms:" URI (row 1) or "tel:" URI
                        // is requested, only when platformRequestState is 1. The state is raised
                        // during the request and set back to 1 afterwards or on any exception.
                        if (selected == 1 && THJava.hasMessagingApi) {
                            SettingsScreen settings;
                            (settings = new SettingsScreen(7)).inputText = (String) callback;
                            settings.onShow();
                        } else if (THJava.platformRequestState == 1) {
                            THJava.platformRequestState++;
                            String uri = (selected == 1 ? "sms:" : "tel:") + ((String) callback);
                            THJava.app.platformRequest(uri);
                            THJava.platformRequestState = 1;
                        }
                    } catch (Exception ex) {
                        THJava.platformRequestState = 1;
                    }
                }
                return;
            case 148:
                ((MenuAdvert) callback).showAdvert(selected, null);
                return;
            case 43:
                int command = -1;
                // Picks the command from the subscription fields: subtype 1 with row 0 gives 30;
                // subtype 2, or subtype 1 with flags above 1 and row 1, gives 29; other subtype 1
                // cases give 27; anything else gives -1.
                if (THJava.currentSubType == 1 && selected == 0) {
                    command = 30;
                } else if (THJava.currentSubType == 2 || (THJava.currentSubType == 1 && THJava.currentSubFlags > 1 && selected == 1)) {
                    command = 29;
                } else if (THJava.currentSubType == 1) {
                    command = 27;
                }
                THJava.app.handleCommand(THJava.activeSlot, command);
                return;
        }
    }

    // Stops the active slot's media player, whose video would otherwise cover this menu.
    private void stopSlotPlayer() {
        if (TabSlots.slotViews[THJava.activeSlot] != null) {
            TabSlots.slotViews[THJava.activeSlot].stopPlayer();
        }
    }

    final void popScreen() {
        super.popScreen();
    }

    /**
     * Builds a checkbox list of type 42 in which every row, the synthetic row 0 included, starts
     * checked. The check images are read from the resources.
     */
    ListMenu(Label[] labels, Label title, int slot) {
        this(labels, title, 0, 42, slot, true);
        checkStates = new byte[items.length];
        for (int i = 0; i < checkStates.length; i++) {
            checkStates[i] = 1;
        }
        checkedImage = ImageItem.readImage("/check.png");
        uncheckedImage = ImageItem.readImage("/uncheck.png");
    }

    /**
     * Sends a "<DR ...>" command only for type 42, reporting each real item as label|flag, with
     * the flag masked by state. For items A checked and B unchecked with state 1, the data is
     * "A|1,B|0" (7 chars), giving "<DR 7 A|1,B|0 1>\r\n" on a QWERTY device.
     */
    private void sendCheckedReport(int state) {
        if (menuType == 42) {
            String data = "";
            for (int i = 1; i < checkStates.length; i++) {
                // Starting at index 1 leaves out the synthetic row, and the comma goes before
                // every entry after the first.
                if (i != 1) {
                    data += ",";
                }
                data += items[i] + "|" + (checkStates[i] & state);
            }
            int len = data.length();
            data = "<DR " + len + " " + data;
            int extra;
            if (THJava.hasQwertyKeyboard) {
                extra = 1;
            } else {
                extra = 0;
            }
            data += " " + extra + ">\r\n";
            THJava.sendCommand(THJava.activeSlot, data);
            return;
        }
    }

}
