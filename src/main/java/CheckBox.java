/*
 * Draws and handles taps for one tick-box widget, which acts as a multi-select box or as a radio
 * button depending on multiSelect, with an optional text label to its right. The constructor sizes
 * the widget to span both the box and the label. draw paints either a vector box or one of two
 * prebuilt 9x9 images. containsPoint changes the checked state on a tap, clears the other radio
 * buttons of the same group through the page's radioGroup vector, then reports the change to a
 * ValueListener or, without one, sends the widget's markup code for the active slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// CheckBox or RadioButton, depending on multiSelect
final class CheckBox extends Widget
{
    /**
     * Two 9x9 images built once in the static block; radio buttons draw one of them depending on
     * checked.
     */
    private static final Image checkedImage;
    private static final Image uncheckedImage;
    boolean multiSelect;
    boolean checked;
    /**
     * Radio buttons with an equal group name exclude each other; getGroupName returns "" for null.
     */
    private String groupName;
    /**
     * Edge length in pixels of the drawn multi-select box, and the height the label is centred
     * against.
     */
    private int size;
    /**
     * Optional text drawn to the right of the box; null when no label text was given.
     */
    private Attachment label;
    ValueListener listener;

    CheckBox(int x, int y, int w, int size, byte[] groupBytes, boolean initialChecked, Box parent, boolean multiSelect, Label labelText, int flags)
    {
        this.size = size;
        this.multiSelect = multiSelect;
        this.groupName = BitmapFont.decode(groupBytes);
        this.checked = initialChecked;
        this.parent = parent;
        this.flags = (byte)flags;
        if (labelText != null && labelText.length() != 0)
        {
            // The label starts 6 pixels right of the box and is centred against it, since the
            // shift binds looser than the minus: for size 13 and a font height of 9 the offset is
            // (13 - 9) >> 1 = 2, and a font taller than the box gives offset 0.
            this.label = new Attachment(x + w + 6, y + Math.max(0, size - SoftKeyBar.smallFont.getHeight() >> 1), 0, 0, null, parent, "", labelText, null, false, false);
            this.label.useDefaultFont();
            this.label.measure();
            // When flags is 0 the label text is drawn grey.
            if (flags == 0)
            {
                this.label.setTextColor(0x808080);
            }
            // The bounds run from the box to the label's right edge, so a tap on the label also
            // hits the widget.
            this.setBounds(x, y, this.label.right - x, Math.max(size, this.label.getHeight()));
        }
        else
        {
            this.setBounds(x, y, w, size);
        }
    }

    @Override
    final void draw()
    {
        Graphics g = PageDecoder.graphics;
        // Screen position is the widget position minus the parent's screen offset.
        int px = this.left - this.parent.getScreenX();
        int py = this.top - this.parent.getScreenY();
        if (this.multiSelect)
        {
            int w = this.getWidth();
            int box = this.size;
            int savedColor = g.getColor();
            int boxY = py + (this.getHeight() - box >> 1);
            g.setColor(0xffffff);
            // The white fill covers the whole widget width, the border and cross only the
            // size-by-size square.
            Screen2.fillClipped(px, boxY, w, box, g);
            g.setColor(0);
            g.drawRect(px, boxY, box - 1, box - 1);
            if (this.checked)
            {
                g.drawLine(px, boxY, px + box - 1, boxY + box - 1);
                g.drawLine(px, boxY + box - 1, px + box - 1, boxY);
            }
            g.setColor(savedColor);
        }
        else
        {
            // Radio buttons take the 9x9 region of the image and sit one pixel higher when no
            // listener is set.
            g.drawRegion(this.checked ? checkedImage : uncheckedImage, 0, 0, 9, 9, 0, px, this.listener != null ? py : py - 1, 0);
        }
        // When the canvas mode is not 0 and the screen is busy, the canvas also redraws its layer
        // for this widget.
        if (THJava.app.getCanvas().mode != 0 && Screen2.busy)
        {
            THJava.app.getCanvas().drawLayer(this, 0, null);
        }
        if (this.label != null)
        {
            this.label.draw();
        }
    }

    @Override
    final boolean containsPoint(int px, int py)
    {
        if (this.contains(px, py))
        {
            int busySlot;
            // While a slot other than the active one is busy, the tap is taken but changes nothing
            // and sends nothing.
            if ((busySlot = TabSlots.findBusySlot()) >= 0 && busySlot != THJava.activeSlot)
            {
                return true;
            }
            else if (this.multiSelect)
            {
                this.checked = !this.checked;
                this.draw();
            }
            else if (this.checked)
            {
                return true;
            }
            else
            {
                Vector boxes = PageDecoder.currentPage.radioGroup;
                int n = boxes.size();
                // Every box in the page's radioGroup whose group name matches is cleared, this one
                // included; it is set again afterwards, so the order matters.
                for (int i = 0; i < n; ++i)
                {
                    CheckBox cb;
                    if ((cb = (CheckBox)boxes.elementAt(i)) != null)
                    {
                        if (cb.groupName.equals(this.groupName))
                        {
                            cb.checked = false;
                        }
                        // In parent mode 0 each listed box is redrawn at once, whatever its group;
                        // otherwise the whole parent is redrawn once below.
                        if (this.parent.mode == 0)
                        {
                            cb.draw();
                        }
                    }
                }
                this.checked = true;
                if (this.parent.mode != 0)
                {
                    this.parent.draw();
                }
                else
                {
                    this.draw();
                }
            }
            // A listener gets the change with argument 0; without one the new state goes out as a
            // command for the active slot.
            if (this.listener != null)
            {
                this.listener.onChanged(this, 0);
            }
            else
            {
                THJava.sendCommand(THJava.activeSlot, this.getMarkupCode());
            }
            return true;
        }
        return false;
    }

    public final String getGroupName()
    {
        if (this.groupName == null)
        {
            return "";
        }
        return this.groupName;
    }

    /**
     * Both arrays are 9 by 9 pixels to match the region drawn in draw, and alpha processing is on.
     */
    static
    {
        uncheckedImage = Image.createRGBImage(new int[] {
            0xffffff, 0xffffff, 0xff666666, 0xff000000, 0xff000000, 0xff000000, 0xff666666, 0xffffff, 0xffffff,
            0xffffff, 0xff000000, 0xff666666, -1, -1, -1, 0xffa8a8ed, 0xff4444aa, 0xffffff,
            0xff666666, 0xff666666, -1, -1, -1, -1, -1, 0xffa8a8ed, 0xffa8a8ed,
            0xff000000, -1, -1, -1, -1, -1, -1, -1, 0xff4444aa,
            0xff000000, -1, -1, -1, -1, -1, -1, -1, 0xff4444aa,
            0xff000000, -1, -1, -1, -1, -1, -1, -1, 0xff4444aa,
            0xff666666, 0xff666666, -1, -1, -1, -1, -1, 0xffa8a8ed, 0xffa8a8ed,
            0xffffff, 0xff000000, 0xff666666, -1, -1, -1, 0xffa8a8ed, 0xff4444aa, 0xffffff,
            0xffffff, 0xffffff, 0xffa8a8ed, 0xff4444aa, 0xff4444aa, 0xff4444aa, 0xffa8a8ed, 0xffffff, 0xffffff }, 9, 9, true);
        checkedImage = Image.createRGBImage(new int[] {
            0xffffff, 0xffffff, 0xff666666, 0xff000000, 0xff000000, 0xff000000, 0xff666666, 0xffffff, 0xffffff,
            0xffffff, 0xff000000, 0xff666666, -1, -1, -1, 0xffa8a8ed, 0xff4444aa, 0xffffff,
            0xff666666, 0xff666666, -1, -1, -1, -1, -1, 0xffa8a8ed, 0xffa8a8ed,
            0xff000000, -1, -1, 0xff666666, 0xff000000, 0xff666666, -1, -1, 0xff4444aa,
            0xff000000, -1, -1, 0xff000000, 0xff000000, 0xff000000, -1, -1, 0xff4444aa,
            0xff000000, -1, -1, 0xff666666, 0xff000000, 0xff666666, -1, -1, 0xff4444aa,
            0xff666666, 0xff666666, -1, -1, -1, -1, -1, 0xffa8a8ed, 0xffa8a8ed,
            0xffffff, 0xff000000, 0xff666666, -1, -1, -1, 0xffa8a8ed, 0xff4444aa, 0xffffff,
            0xffffff, 0xffffff, 0xffa8a8ed, 0xff4444aa, 0xff4444aa, 0xff4444aa, 0xffa8a8ed, 0xffffff, 0xffffff }, 9, 9, true);
    }
}
