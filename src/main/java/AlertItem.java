/*
 * Draws a tappable button, either as a fixed image cell or as a framed text label centred in its
 * box, and turns a tap into an action. paint picks the look from the variant bits. containsPoint
 * does the hit test and then runs the action: a file listing, a ValueListener callback, or a
 * command string that is sent for the active slot or parked in Loader2.pendingText. drawFrame is
 * static and IconButton calls it too.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Push button widget. variant bits 2, 4, 8, 16 and 32 pick an image-only look. Bit 64 picks the
 * focused white-text style, and bit 1 makes a tap open a file listing.
 */
final class AlertItem extends Widget {
    /**
     * Cached pixel width of the label, used to centre it. It stays zero for the image constructor,
     * where text is null.
     */
    private int textWidth;
    /**
     * True only during the press flash in containsPoint, so drawFrame gives the sunken look to a
     * single paint.
     */
    private boolean pressed;
    private byte[] text;
    int itemId;
    /**
     * When set, paint decodes the label to a String, draws it with this MIDP font instead of the
     * bitmap font, and measures its width again on every paint.
     */
    Font font = null;
    TextField pathField;
    byte variant = 0;
    ValueListener listener = null;

    /**
     * The label width is measured once here with the active font. paint recomputes it only when a
     * Font is set.
     */
    AlertItem(int x, int y, int width, int height, byte[] text, Box parent, int itemId) {
        this.itemId = 0;
        this.pressed = false;
        this.text = text;
        this.itemId = itemId;
        this.textWidth = PageDecoder.activeFont.measureWidth(this.text);
        this.setBounds(x, y, width, height);
        this.parent = parent;
        // flags 1 makes paint draw the label in black, and any other value draws it grey.
        this.flags = 1;
        this.font = null;
    }

    /**
     * Constructor for image and listener buttons. variant decides what paint
     * draws and how taps are reported. The button starts at the left edge, top pixels down.
     */
    AlertItem(int top, int width, int height, Box parent, byte variant, ValueListener listener) {
        this.itemId = 0;
        this.listener = listener;
        this.variant = variant;
        this.setBounds(0, top, width, height);
        this.parent = parent;
        this.flags = 1;
    }

    /**
     * Gives four looks from pressed and focused. Focused draws a gradient with a raised border,
     * and its two colours swap when pressed. Unfocused fills flat and adds two shading lines: on
     * the bottom and right edges 2 px in when released, or on the top and left edges 1 px in when
     * pressed. The border uses width-1 and height-1 so it stays inside the box.
     */
    static final void drawFrame(int x, int y, int width, int height, boolean pressed, boolean focused) {
        Graphics frameGfx = PageDecoder.graphics;
        if (!pressed) {
            if (focused) {
                Drawing.drawGradient(frameGfx, x, y, width, height, 0xffc3c3c3, 0xff4b4b4e, 0, 0, 0);
                Drawing.drawRaisedBorder(frameGfx, x, y, width - 1, height - 1);
            } else {
                frameGfx.setColor(0xf4f4f0);
                Screen2.fillClipped(x, y, width, height, frameGfx);
                frameGfx.setColor(0xd6d0c5);
                frameGfx.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
                frameGfx.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
            }
        } else if (focused) {
            Drawing.drawGradient(frameGfx, x, y, width, height, 0xff4b4b4e, 0xffc3c3c3, 0, 0, 0);
            Drawing.drawRaisedBorder(frameGfx, x, y, width - 1, height - 1);
        } else {
            frameGfx.setColor(0xbebcb9);
            Screen2.fillClipped(x, y, width, height, frameGfx);
            frameGfx.setColor(0x848381);
            frameGfx.drawLine(x + 1, y + 1, x + width - 3, y + 1);
            frameGfx.drawLine(x + 1, y + 1, x + 1, y + height - 3);
        }
    }

    final void draw() {
        this.paint(PageDecoder.graphics);
    }

    final void paint(Graphics gfx) {
        // Converts page coordinates into coordinates relative to the parent's screen origin, which
        // the graphics context draws in. With no parent, the page coordinates are used as they
        // are.
        int drawX = this.left - (this.parent != null ? this.parent.getScreenX() : 0);
        int drawY = this.top - (this.parent != null ? this.parent.getScreenY() : 0);
        int boxWidth = this.getWidth();
        int boxHeight = this.getHeight();

        // The image bits are tested in the order 2, 4, 8, 16, 32 and the first one set wins, so a
        // variant with several of them draws one image and no frame or label.
        if ((this.variant & 2) != 0) {
            // Bits 2 and 4 draw neighbouring 20x20 cells of the same image, at x 0 and x 20.
            gfx.drawRegion(Screen2.finalImage, 0, 0, 20, 20, 0, drawX, drawY, 0);
            return;
        }
        if ((this.variant & 4) != 0) {
            gfx.drawRegion(Screen2.finalImage, 20, 0, 20, 20, 0, drawX, drawY, 0);
            return;
        }
        if ((this.variant & 8) != 0) {
            // The masthead is placed at left and top without the parent offset. Its border image
            // sits 3 px to the left and 4 px above the masthead's bottom edge.
            int mastheadHeight = THJava.app.getCanvas().mastheadImage.getHeight();
            gfx.drawImage(THJava.app.getCanvas().mastheadBorderImage, this.left - 3, top + mastheadHeight - 4, 0);
            gfx.drawImage(THJava.app.getCanvas().mastheadImage, this.left, top, 0);
            return;
        }
        if ((this.variant & 16) != 0) {
            gfx.drawRegion(Screen2.rssIcon, 0, 0, 11, 11, 0, drawX, drawY, 0);
            return;
        }
        if ((this.variant & 32) != 0) {
            gfx.drawRegion(Screen2.popupImage, 0, 0, 14, 14, 0, drawX, drawY, 0);
            return;
        }

        // Bit 64 selects the focused bitmap font, along with the white text and the gradient frame
        // below.
        BitmapFont textFont = PageDecoder.selectFont(0, (this.variant & 64) != 0);
        String labelStr = null;
        int labelWidth;
        int labelHeight = textFont.getHeight();
        if (this.font != null) {
            if (this.text != null) {
                // If text is null, labelStr stays null and is measured and drawn as such.
                labelStr = BitmapFont.decode(this.text);
            }
            this.textWidth = this.font.stringWidth(labelStr);
            labelHeight = this.font.getHeight();
        }
        labelWidth = this.textWidth;
        int savedColor = gfx.getColor();

        drawFrame(drawX, drawY, boxWidth, boxHeight, this.pressed, (this.variant & 64) != 0);

        // The one-pixel outline is drawn only in the unfocused style.
        if ((this.variant & 64) == 0) {
            gfx.setColor(0x003C74);
            gfx.drawRect(drawX, drawY, boxWidth - 1, boxHeight - 1);
        }

        // Shift binds looser than minus, so this adds half of (boxWidth - labelWidth). A 60 px box
        // with a 40 px label puts the text at drawX + 11, counting the extra pixel.
        int textDrawX = drawX + 1 + (boxWidth - labelWidth >> 1);
        // Centres vertically the same way, without the extra pixel: a 20 px box with a 12 px label
        // starts at drawY + 4.
        int textDrawY = drawY + (boxHeight - labelHeight >> 1);

        if ((this.variant & 64) != 0) {
            gfx.setColor(0xffffff);
        } else if (this.flags == 1) {
            gfx.setColor(0);
        } else {
            gfx.setColor(0x808080);
        }

        if (this.font != null) {
            gfx.setFont(this.font);
            gfx.drawString(labelStr, textDrawX, textDrawY, Graphics.TOP | Graphics.LEFT);
        } else {
            // The bitmap font draws from a baseline, so the baseline is added to the top offset.
            // The Font path above anchors at TOP|LEFT instead.
            textFont.drawText(gfx, this.text, textDrawX, textDrawY + textFont.getBaseline());
        }

        // An overlay layer is drawn over the button only when the canvas mode is non-zero and the
        // page is marked ready.
        if (THJava.app.getCanvas().mode != 0 && Screen2.pageReady) {
            THJava.app.getCanvas().drawLayer(this, 0, null);
        }

        // Restores the caller's colour, which drawFrame and the label colour changed.
        gfx.setColor(savedColor);
    }

    /**
     * Combines the hit test with the tap handler. true means the tap was consumed, including taps
     * swallowed because another slot is busy.
     */
    final boolean containsPoint(int x, int y) {
        if ((this.variant & 1) != 0 && this.contains(x, y)) {
            int busyIdx;
            // A busy slot other than the active one swallows the tap with no action.
            if ((busyIdx = TabSlots.findBusySlot()) >= 0 && busyIdx != THJava.activeSlot) {
                return true;
            }
            // Without file connection support the tap is still consumed, but nothing happens.
            // Otherwise the listing starts from "/" with this item set as the upload target.
            if (THJava.hasFileConnection) {
                DownloadTask.setBasePath("/");
                DownloadTask.uploadItem = this;
                DownloadTask.startListing((byte) 1, THJava.activeSlot);
            }
            return true;
        }
        // Image variants report their variant to the listener. Without a listener, false lets the tap
        // fall through.
        if ((this.variant & 2) != 0 || (this.variant & 4) != 0 || (this.variant & 8) != 0 || (this.variant & 16) != 0 || (this.variant & 32) != 0) {
            if (this.contains(x, y)) {
                if (this.listener != null) {
                    this.listener.onChanged(this, this.variant);
                    return true;
                }
                return false;
            }
        } else if (this.contains(x, y) && this.parent != null) {
            int busyIdx;
            if ((busyIdx = TabSlots.findBusySlot()) >= 0 && busyIdx != THJava.activeSlot) {
                return true;
            }
            if (Loader2.jobRunning) {
                // While a Loader2 job runs and loadFlags bit 2 is clear, taps are swallowed.
                if ((SettingsStore.loadFlags & 2) != 2) return true;
            }
            // Paints pressed, pushes that to the screen, then paints released. The clip is applied
            // first so both paints stay inside the parent, and it is restored afterwards.
            this.pressed = true;
            this.parent.applyClip();
            this.paint(PageDecoder.graphics);
            THJava.repaintCanvas();
            this.pressed = false;
            this.paint(PageDecoder.graphics);
            this.parent.restoreClip();
            String command = "";

            if (this.listener != null) {
                // The listener gets 0 here, not the variant. command stays empty, so nothing is
                // sent.
                this.listener.onChanged(this, 0);
            } else {
                command = resolveItemText(this.itemId, this);
            }

            // An empty command sends nothing. With loadFlags bit 2 set, the command waits in
            // Loader2.pendingText. This is the same bit that lets taps through while a Loader2 job
            // runs.
            if (!command.equals("")) {
                boolean deferSend = (SettingsStore.loadFlags & 2) == 2;
                if (deferSend) {
                    Loader2.pendingText = command;
                } else {
                    THJava.sendCommand(THJava.activeSlot, command);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each call wraps the raw label bytes in a new Label.
     */
    public final Label getText() {
        return new Label(this.text);
    }
}
