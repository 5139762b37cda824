import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label
{
  private byte data[]= BitmapFont.encode("");
  public static int mode=0;

  public Label(byte[] encoded)
  {
    data = encoded;
  }

  public Label(String t)
  {
    data = BitmapFont.encode(t);
  }

  public Label(Label other)
  {
    // Shares the other label's byte array; nothing is copied.
    data = other.data;

  }

 // an arbitrary object passed here must be a String
  public Label(Object t)
  {
    // Throws ClassCastException for anything that isn't a String.
    data = BitmapFont.encode((String)t);
  }

  public final void setText(String t)
  {
    data = BitmapFont.encode(t);
  }

  public static boolean usesBitmapFont()
  {
    if (mode > 0)
      return true;
    return false;
  }

  public final int measureWidth(BitmapFont lh, Font lhh)
  {
    // Mode 0 measures with the platform font, other modes with the bitmap font. A null bitmap font
    // falls back to the platform font. Null data measures 0.
    if (mode == 0 && lhh != null)
    {
     if(data!=null)
       return lhh.stringWidth(BitmapFont.decode(data));
    }
    else if (lh != null)
    {
     if(data!=null)
       return lh.measureWidth(BitmapFont.decode(data));
    }
    else
     if(data!=null)
      return lhh.stringWidth(BitmapFont.decode(data));

    return 0;

  }
  public static int lineHeight(BitmapFont lh, Font lhh)
  {
    if (lh != null)
      return lh.getLineHeight();
    else
      return lhh.getHeight();
  }

public final void draw(Graphics g, int x, int y, BitmapFont lh, int anchor)
  {


      if (lh != null)
      {
        // The bitmap path ignores the anchor and draws from y plus the ascent.
        lh.drawText(g, data, x, y+lh.getAscent());
      }
      else
      {
       if(data!=null)
        g.drawString(BitmapFont.decode(data), x,y, anchor);

      }

  }


  public final String toString()
  {
    return BitmapFont.decode(data);
  }

  public final void append(Label other)
  {
    data = concat(this, other).data;
  }

  public static Label concat(Label l, Label r)
  {
    Label tmp = new Label("");
    // Built by decoding both sides and encoding the result again. Neither operand changes.
    String tmpStr = BitmapFont.decode(l.data) + BitmapFont.decode(r.data);
    tmp.data = BitmapFont.encode(tmpStr);
    return tmp;
  }

  public final boolean equalsText(Label other)
  {
    // Different byte lengths reject before any decoding.
    if (data.length == other.data.length)
      if (BitmapFont.decode(data).equals(BitmapFont.decode(other.data)))
        return true;
    return false;
  }

   public final int length()
  {
    return BitmapFont.decode(data).length();
  }
}
