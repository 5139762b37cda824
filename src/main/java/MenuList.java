/*
 * Shows a list of text items either as a full scrolling list or as a one-line dropdown with an
 * arrow button. The constructor parses a byte record of item names into Labels. draw paints the
 * chosen mode and highlights the selected index. containsPoint opens a ListMenu over this list on
 * a tap, and getName encodes the mode and selection as markup.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// List widget; in dropdown mode it shows only the current item and opens a ListMenu when tapped
public final class MenuList extends Widget
{
    boolean dropDown;  // true = just show current item with dropdown arrow
    /**
     * Set to -1 by the constructor.
     */
    byte index;
    Vector items = new Vector();
    BitmapFont font = PageDecoder.activeFont;
    Font customFont = null;
    ValueListener listener;
    /**
     * Index into items of the highlighted row, also shown in dropdown mode and reported by
     * getName.
     */
    short selected;
    int lineHeight;

    public MenuList(int x, int y, int w, int h, byte[] itemData, int selectedIndex, Box parent, boolean dropDown)
    {
        this.dropDown = dropDown;
        this.lineHeight = this.font.getHeight();
        if (itemData != null)
        {
            this.parseItems(itemData);
        }
        this.setBounds(x, y, w, h);
        this.selected = (short)selectedIndex;
        this.parent = parent;
        this.flags = 1;
        this.listener = null;
        this.customFont = null;
        this.index = -1;
    }

    /**
     * Each record is one leading byte, a length-prefixed UTF-8 name, an event count, the events,
     * and one trailing byte. Reading stops when at most one byte is left or on any exception,
     * keeping the items read so far.
     */
    private void parseItems(byte[] data)
    {
        try
        {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            while (input.available() > 1)
            {
                input.read();
                byte[] nameBuf = new byte[PageDecoder.readVarIntStream(input)];
                input.read(nameBuf);
                Label item = null;
                // A name that fails to decode still adds a null entry, so item positions stay in
                // step with the records.
                try { item = new Label(new String(nameBuf, "UTF-8")); }
                catch (Exception ignored) {}
                this.items.addElement(item);
                // Event records are read to advance the stream; they are not kept
                byte[][][] events = null;
                int n;
                if ((n = PageDecoder.readVarIntStream(input)) > 0)
                {
                    events = new byte[2][n][];
                }
                for (int i = 0; i < n; ++i)
                {
                    // Each event is a type byte kept to its low 7 bits, a length-prefixed payload
                    // stored after that type byte, then a length-prefixed value that may be empty.
                    byte t = (byte)(input.read() & 127);
                    byte[] ev;
                    int len = PageDecoder.readVarIntStream(input);
                    (ev = events[0][i] = new byte[len + 1])[0] = t;
                    input.read(ev, 1, len);
                    if ((len = PageDecoder.readVarIntStream(input)) > 0)
                    {
                        byte[] val;
                        events[1][i] = val = new byte[len];
                        input.read(val);
                        continue;
                    }
                    events[1][i] = null;
                }
                input.skip(1);
            }
        }
        catch (Exception e)
        {
        }
    }

    final void draw()
    {
        Graphics g = PageDecoder.graphics;
        // The font returned here measures and draws rows when no custom font is set.
        BitmapFont savedFont = PageDecoder.selectFont(0, false);
        int x = this.left - this.parent.getScreenX();
        int y = this.top - this.parent.getScreenY();
        int w = this.getWidth();
        int h = this.getHeight();
        int savedColor = g.getColor();
        if (this.customFont != null)
        {
            g.setFont(this.customFont);
        }
        if (!this.dropDown)
        {
            // Full list menu mode
            g.setColor(0xffffff);
            if (this.customFont != null)
            {
                g.fillRect(x, y, w, h);
            }
            else
            {
                Screen2.fillClipped(x, y, w, h, g);
            }
            g.setColor(0x7f9db9);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0xf6f6f6);
            PageDecoder.saveClip();
            g.clipRect(x, y, w, h);
            int count = this.items.size();
            // The scroll start keeps the selection near the middle: with h 60 and a font height of
            // 10, 6 rows fit; selected 8 gives 8 - 6 + 3 + 1 = 6; clamped to count - 7 and to no
            // less than 0.
            int visibleCount = h / savedFont.getHeight();
            int scrollStart = 0;
            if (this.selected >= visibleCount)
            {
                scrollStart = this.selected - visibleCount + visibleCount / 2 + 1;
            }
            scrollStart = Math.max(Math.min(scrollStart, count - visibleCount - 1), 0);
            int drawY = 0;
            // Rows are drawn to the end of the list; the clip set above cuts off the ones below
            // the box.
            for (int i = scrollStart; i < count; ++i)
            {
                Label item = (Label)this.items.elementAt(i);
                int textColor = 0;
                if (this.selected == i)
                {
                    g.setColor(0x316ac5);
                    if (this.customFont != null)
                    {
                        // The highlight is 9 pixels tall with a custom font and one more than the
                        // font height otherwise; selected text turns white.
                        g.fillRect(x + 1, y + 1 + drawY, w - 3, 9);
                    }
                    else
                    {
                        Screen2.fillClipped(x + 1, y + 1 + drawY, w - 3, savedFont.getHeight() + 1, g);
                    }
                    textColor = 0x00ffffff;
                }
                g.setColor(textColor);
                if (this.customFont != null)
                {
                    item.draw(g, x + 3, y + 1 + drawY, null, Graphics.TOP | Graphics.LEFT);
                    drawY += this.customFont.getHeight();
                }
                else
                {
                    item.draw(g, x + 3, y + 1 + drawY, savedFont, 0);
                    drawY += savedFont.getHeight();
                }
            }
            PageDecoder.restoreClip();
        }
        else
        {
            // Dropdown mode: show just current item with small arrow button
            Label currentItem = this.items.size() > 0 ? (Label)this.items.elementAt(this.selected) : new Label(" ");
            g.setColor(0xffffff);
            if (this.customFont != null)
            {
                g.fillRect(x, y, w, h);
            }
            else
            {
                Screen2.fillClipped(x, y, w, h, g);
            }
            g.setColor(0x7f9db9);
            g.drawRect(x, y, w - 1, h - 1);
            // The right part, h pixels wide, is the arrow button; the text is clipped to the width
            // left of it.
            g.drawLine(x + w - h, y, x + w - h, y + h - 1);
            Drawing.drawGradient(g, x + w - h + 1, y + 1, h - 2, h - 2, 0xffc3c3c3, 0xff4b4b4e, 0, 0, 0);
            Drawing.drawDropArrow(PageDecoder.graphics, x + w - h + 1, y + 1, h - 2, h - 2);
            PageDecoder.saveClip();
            g.clipRect(x, y, w - h, h);
            g.setColor(0);
            if (this.customFont != null)
            {
                currentItem.draw(g, x + 2, y + 2, null, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                currentItem.draw(g, x + 2, y + 1, savedFont, 0);
            }
            PageDecoder.restoreClip();
        }
        if (THJava.app.getCanvas().mode != 0 && Screen2.busy)
        {
            THJava.app.getCanvas().drawLayer(this, 0, null);
        }
        g.setColor(savedColor);
    }

    @Override
    final boolean containsPoint(int px, int py)
    {
        int busySlot;
        // While another slot is busy or the loader is working, a tap returns true without opening
        // the list.
        if ((busySlot = TabSlots.findBusySlot()) >= 0 && busySlot != THJava.activeSlot)
        {
            return true;
        }
        else if (Loader2.busy)
        {
            return true;
        }
        else if (!Screen2.suppressEvents && this.contains(px, py))
        {
            new ListMenu(this, THJava.activeSlot).onShow();
            return true;
        }
        return false;
    }

    final String getName()
    {
        // For example a dropdown with selected 2 gives the markup code followed by "<dm,2>" and a
        // line break; full lists use "<lm,".
        return new StringBuffer().append(this.getMarkupCode()).append(this.dropDown ? "<dm," : "<lm,").append(this.selected).append(">\r\n").toString();
    }
}
