/*
 * Holds text as a byte array made by BitmapFont.encode, and decodes it back to a String for every
 * measure, compare, join or platform-font draw. The static mode, shared by all labels, chooses how
 * width is measured: zero prefers the platform Font, above zero the BitmapFont.
 */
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
    data = other.data;

  }

 // an arbitrary object passed here must be a String
  public Label(Object t)
  {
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

  /**
   * Returns 0 when data is null. With mode 0 and a null font, it falls through to bitmapFont if
   * that is non-null.
   */
  public final int measureWidth(BitmapFont bitmapFont, Font font)
  {
    if (mode == 0 && font != null)
    {
     if(data!=null)
       return font.stringWidth(BitmapFont.decode(data));
    }
    else if (bitmapFont != null)
    {
     if(data!=null)
       return bitmapFont.measureWidth(BitmapFont.decode(data));
    }
    else
     if(data!=null)
      return font.stringWidth(BitmapFont.decode(data));

    return 0;

  }
  public static int lineHeight(BitmapFont bitmapFont, Font font)
  {
    if (bitmapFont != null)
      return bitmapFont.getLineHeight();
    else
      return font.getHeight();
  }

public final void draw(Graphics g, int x, int y, BitmapFont bitmapFont, int anchor)
  {


      // A bitmap font draws the raw bytes with y moved down by its ascent and ignores anchor; only
      // the platform path uses anchor.
      if (bitmapFont != null)
      {
        bitmapFont.drawText(g, data, x, y+bitmapFont.getAscent());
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
    Label result = new Label("");
    result.data = BitmapFont.encode(BitmapFont.decode(l.data) + BitmapFont.decode(r.data));
    return result;
  }

  public final boolean equalsText(Label other)
  {
    // The byte-length check rejects quickly before the decoded strings are compared.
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
