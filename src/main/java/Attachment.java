/*
 * Draws a one-line menu entry made of an optional icon and a caption, sizes it to that content and
 * reacts to taps on it. The caption uses either a bitmap font (metrics) or a native Font;
 * setFontStyle and useDefaultFont each clear the other one. measure sets the bounds from the
 * current font and icon, and paint draws at those bounds. containsPoint sends taps to an options
 * menu or a ValueListener. The highlight flag and the selected item are static, so every
 * Attachment shares them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Attachment extends Widget {
    AccountList parentMenu;

    String title;
    Label caption;
    String hint;

    BitmapFont metrics;
    private Font font;

    private int textColor;
    private int highlightColor;

    byte kind;

    EntryData layout;

    /**
     * Shared by all instances: a type-7 entry acts on a tap only while it is this selected item.
     */
    static Attachment selectedItem = null;
    static boolean highlighted = false;

    int itemType;

    Label tooltipText;

    Image icon;

    boolean enabled;

    InstalledWidget painter;

    ValueListener listener;

    public Attachment(int left, int top, int contentWidth, int contentHeight, AccountList parentMenu, Box parent, String title,
        Label label, Image icon, boolean enabled, boolean act) {
        this.left = (short) left;
        this.top = top;
        setWidth(contentWidth);
        setHeight(contentHeight);

        this.title = title;
        this.caption = label;
        hint = "";
        this.parentMenu = parentMenu;
        this.parent = parent;

        // Starts with the bitmap font, so measure and paint take the metrics branch until
        // useDefaultFont is called.
        metrics = PageDecoder.selectFont(2, false);
        this.textColor = 0;
        this.highlightColor = 0xFFFFFF;
        // itemType starts as 1 for act, else 0. Values 4 and 7 select special drawing and tap
        // handling.
        this.itemType = act ? 1 : 0;
        tooltipText = THJava.emptyText;
        this.icon = icon;
        this.enabled = enabled;
    }

    final void setFontStyle(int style, boolean accent) {
        metrics = PageDecoder.selectFont(style, accent);
        font = null;
    }

    final void useDefaultFont() {
        this.font = SoftKeyBar.createFont(Font.STYLE_PLAIN);
        metrics = null;
    }

    final void measure() {
        short left = this.left;
        int top = this.top;

        int iconSpace = 0;
        int h = 0;

        if (icon != null) {
            h = icon.getHeight();
            iconSpace += icon.getWidth() + 4;
        }

        int width, height;
        if (metrics != null) {
            // Width is icon width plus a 4 px gap, plus the caption width, plus 2 px padding; a 16
            // px icon and a 60 px caption give 82.
            width = iconSpace + caption.measureWidth(metrics, null) + 2;
            // Height is the taller of the icon and the font, plus 2; a 16 px icon with a 12 px
            // font gives 18.
            height = Math.max(h, metrics.getHeight()) + 2;
        } else {
            width = iconSpace + caption.measureWidth(null, font) + 2;
            height = Math.max(h, font.getHeight()) + 2;
        }
        setBounds(left, top, width, height);
    }

    final void setTextColor(int color) {
        textColor = color;
    }

    final void setHighlightColor(int color) {
        highlightColor = color;
    }

    final void paint(Graphics g) {
        int drawX = 0;
        int drawY = 0;

        // Scroll mode 1 draws at the item's own coordinates; other modes subtract the parent's
        // getScreenX and getScreenY to reach screen space.
        if (THJava.nextScrollMode == 1) {
            drawX = this.left;
            drawY = this.top;
        } else {
            drawX = this.left - this.parent.getScreenX();
            drawY = this.top - this.parent.getScreenY();
        }

        // The clip is recorded because the bitmap-font branch widens it below, and in scroll mode
        // 1 the finally block puts it back.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int w = getWidth();
        int h = getHeight();

        // When the low 16 bits are 7 and the high half is zero, the entry is drawn only by the
        // painter, or as a grey gradient, with no caption.
        if (((itemType & 0xFFFF) == 7) && (((itemType >> 16) & 0xFFFF) == 0)) {
            if (painter != null) {
                painter.draw(g, drawX, drawY, highlighted);
                return;
            }
            Drawing.drawGradient(g, drawX, drawY, w, h, 0xCFCFCF, 0xA8A8A8, 0, 0, 0);
            return;
        }

        BitmapFont bitmapFont = metrics;
        Font font = this.font;
        int save = g.getColor();
        try {
            // The background is pale blue for the pending link, 0x55CC while the shared highlight
            // flag is set, and highlightColor otherwise.
            g.setColor(
                ((THJava.pendingLink != null) && (this == THJava.pendingLink)) ? 0xB7DBF9 : (highlighted ? 0x55CC
                    : highlightColor));

            // Type 4 is drawn as a framed field, with black and white gradients and a raised
            // border, in place of a flat fill.
            if (itemType == 4) {
                Drawing.drawGradient(g, drawX, drawY, w, h, 0x0, 0x0, 0, 1, 0);
                Drawing.drawGradient(g, drawX, drawY + 1, w - 1, h - 1, 0xFFFFFF, 0xFFFFFF, 0, 1, 0);
                Drawing.drawRaisedBorder(g, drawX, drawY + 5, w, h - 5);
            } else {
                g.fillRect(drawX, drawY, w, h);
            }
            if (font == null) {
                // Bitmap glyphs can reach above the top and below the height, so the clip grows by
                // topOverhang and extraHeight.
                g.clipRect(drawX, drawY - bitmapFont.topOverhang, w, h + bitmapFont.extraHeight);
            } else {
                g.clipRect(drawX, drawY, w, h);
            }

            // The drop arrow starts past the icon (width plus 3) and spans the rest of the item,
            // only when there is more than one status-bar record, the same test the tap path uses.
            if ((itemType == 4) && (BrowserStore.statusBarRecords.size() > 1)) {
                int arrowX = drawX;
                if (icon != null) {
                    arrowX += icon.getWidth() + 3;
                }
                Drawing.drawDropArrow(g, arrowX, drawY, drawX + w - arrowX, h);
            }

            if (icon != null) {
                g.drawImage(icon, drawX + 2, drawY + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
                drawX += icon.getWidth() + 4;
            }

            // Highlighted text is white, except while a pending link move is under way on the
            // selected item, which keeps textColor.
            if (highlighted && (!THJava.pendingLinkMove || (selectedItem != THJava.pendingLink))) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(textColor);
            }

            if ((caption != null) && !"".equals(caption)) {
                Label s = caption;
                if (metrics != null) {
                    // The caption is shortened to the width left after the icon space and 2 px
                    // padding; a 100 px item with a 16 px icon leaves 78.
                    s =
                        Drawing.ellipsizeCopy(s, w - ((icon != null) ? icon.getWidth() + 4 : 0) - 2, bitmapFont,
                            -1);
                    s.draw(g, drawX, drawY + 1, bitmapFont, 0);
                } else {
                    String obj = s.toString();
                    obj = Drawing.ellipsize(obj, w - ((icon != null) ? icon.getWidth() + 4 : 0) - 2, font, -1);
                    g.setFont(font);
                    g.drawString(obj, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        } finally {
            if (THJava.nextScrollMode == 1) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        g.setColor(save);
    }

    final void draw() {
        // paint narrows the clip of the shared PageDecoder graphics, so the call sits between
        // saveClip and restoreClip.
        PageDecoder.saveClip();
        paint(PageDecoder.graphics);
        PageDecoder.restoreClip();
    }

    final boolean containsPoint(int x, int y) {
        // An entry whose flags are zero never accepts a tap.
        if (this.flags == 0) {
            return false;
        }
        if (contains(x, y)) {
            int focusSlot;
            // While a tab slot other than the active one is busy, a tap is consumed by returning
            // true, but nothing fires.
            if (((focusSlot = TabSlots.findBusySlot()) >= 0) && (focusSlot != THJava.activeSlot)) {
                return true;
            }
            // A type-7 entry acts only when the loader is idle and it is already the selected
            // item; other taps on it are consumed.
            if ((itemType & 0xFFFF) == 7) {
                if (Loader2.busy) {
                    return true;
                }

                if (selectedItem != this) {
                    return true;
                }
            }
            // Type 4 with more than one status-bar record opens the options, and the listener is
            // still told afterwards.
            if ((itemType == 4) && (BrowserStore.statusBarRecords.size() > 1)) {
                THJava.app.showOptionsFor(this);
            }
            if (listener != null) {
                if ((focusSlot >= 0) && (focusSlot != THJava.activeSlot)) {
                    return true;
                }
                // The listener gets this entry and 0; any tap inside the bounds returns true, with
                // or without a listener.
                listener.onChanged(this, 0);
            }
            return true;
        }
        return false;
    }
}
