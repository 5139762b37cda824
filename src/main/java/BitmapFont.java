import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A text font of one pixel size, used to measure and draw page and menu text. Its glyphs come from
 * the server fonts that op 2 stores in "FontData<size>" and "FontDatalpk<lang>_<size>" (read by
 * FontLoader). Without a stored font, or for a character that no stored font holds, the phone's
 * own Font draws the text.
 *
 * A glyph set (one FontLoader entry) is: size, line height, ascent, a 16-bit glyph count, then per
 * glyph a 16-bit character code, the advance width and height rows of (width + 7) / 8 bytes, bit 7
 * leftmost. Glyphs are sorted by character code.
 *
 * The static part converts between String and the byte form of text, which is UTF-8.
 */
final class BitmapFont
{
  /** The stored server fonts, read again after clearCache. */
  private static FontLoader loader = null;

  /** Pixels a clip around a row of text is widened by, above it and below it (InputItem, AccountList). */
  public int ascent = 1;
  public int descent = 2;
  /** The baseline's distance from the top of a line. */
  private int baseline;
  /** Pixels drawn above the line and below it, for clips around a row. */
  public int topOverhang = 1;
  public int extraHeight = 2;

  private int size;
  private int mode;
  private int style = 0;
  private int height;
  /** The phone's font of the nearest lcdui size, for text the stored fonts do not cover. */
  private Font font;
  private int fontSize;
  /** One glyph set per stored font (the base font first), null when the base font is not stored. */
  private byte[][] glyphs = null;

  /**
   * size is a pixel size from getSizes(), or 0..2 for an index into that table. Mode 1 is bold.
   * With cacheMode 0 the stored fonts are not used.
   */
  BitmapFont(int size, int mode, int cacheMode)
  {
    int[] sizes = getSizes();
    // A size of 0, 1 or 2 is read as an index into the size table, so pixel sizes that small
    // cannot be asked for directly.
    if (size <= 2)
      size = sizes[size];
    this.size = size;
    this.mode = mode;
    // Sizes below the medium pixel size map to SIZE_SMALL and sizes above it to SIZE_LARGE; with
    // sizes {10, 14, 18}, size 12 gives SIZE_SMALL.
    fontSize = size < sizes[1] ? Font.SIZE_SMALL : size > sizes[1] ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    // This sets font, which the next two lines read, so it must come first.
    setStyle(0);
    height = font.getHeight();
    baseline = font.getBaselinePosition();
    // With cacheMode 0, glyphs stays null and every measure and draw goes through the phone font.
    if (cacheMode != 0)
    {
      // A FontLoader made elsewhere replaces the shared glyph tables; this one is then made again.
      if (loader == null || loader.activeGlyphs.length != FontLoader.fontCount)
        loader = new FontLoader();
      loader.selectGlyphs(size);
      glyphs = new byte[loader.activeGlyphs.length][];
      for (int i = 0; i < glyphs.length; i++)
        if (loader.activeGlyphs[i] != null && loader.activeGlyphs[i][0] == (byte) size)
          glyphs[i] = loader.activeGlyphs[i];
      // Without the base set, any other sets found are dropped as well, and the phone font does
      // all the work.
      if (glyphs[0] == null)
        glyphs = null;
      else
      {
        // The stored base font's line height and ascent replace the phone font's metrics.
        height = glyphs[0][1];
        baseline = glyphs[0][2];
      }
    }
  }

  /** Style bits as in lcdui Font: 1 bold, 2 italic, 4 underlined. */
  public final void setStyle(int style)
  {
    this.style = style;
    // Mode 1 adds bold on top of the given style bits.
    font = Font.getFont(Font.FACE_SYSTEM, style | (mode == 1 ? Font.STYLE_BOLD : 0), fontSize);
  }

  public final int getHeight()
  {
    return height;
  }

  public final int getLineHeight()
  {
    return height;
  }

  public final int getAscent()
  {
    return baseline;
  }

  public final int getBaseline()
  {
    return baseline;
  }

  private boolean isBold()
  {
    // Bold glyphs are drawn with pixels two wide and advance one extra pixel.
    return mode == 1 || (style & Font.STYLE_BOLD) != 0;
  }

  /** Offset of the glyph record for c in set, or -1. */
  private static int findGlyph(byte[] set, char c)
  {
    // The glyph count is big-endian at bytes 3 and 4, and the records start at byte 5.
    int count = (set[3] & 255) << 8 | set[4] & 255;
    int pos = 5;
    // Every glyph in a set has the set's line height as its row count.
    int rows = set[1];
    for (int i = 0; i < count; i++)
    {
      int code = (set[pos] & 255) << 8 | set[pos + 1] & 255;
      if (code == c)
        return pos;
      // The codes are sorted, so passing c means it is absent; an unsorted set would hide glyphs.
      if (code > c)
        return -1;
      // A record is 2 code bytes, 1 width byte and rows * rowBytes; width 9 with 12 rows gives 3 +
      // 12 * 2 = 27 bytes.
      pos += 3 + rows * ((set[pos + 2] & 255) + 7 >> 3);
    }
    return -1;
  }

  /** The set holding c and the offset of its record, or null. */
  private int[] locate(char c)
  {
    // Sets are searched in order, base font first, so a code held twice comes from the earliest
    // set.
    if (glyphs != null)
      for (int i = 0; i < glyphs.length; i++)
        if (glyphs[i] != null)
        {
          int pos = findGlyph(glyphs[i], c);
          if (pos >= 0)
            return new int[] { i, pos };
        }
    return null;
  }

  public final int charWidth(char c)
  {
    int[] at = locate(c);
    if (at == null)
      return font.charWidth(c);
    // The advance is the width byte, plus one pixel when bold, as drawText advances.
    return (glyphs[at[0]][at[1] + 2] & 255) + (isBold() ? 1 : 0);
  }

  public final int stringWidth(String s)
  {
    if (glyphs == null)
      return font.stringWidth(s);
    int w = 0;
    // Each character is looked up by a linear search through the sets.
    for (int i = 0; i < s.length(); i++)
      w += charWidth(s.charAt(i));
    return w;
  }

  public final int measureWidth(String s)
  {
    return stringWidth(s);
  }

  public final int measureWidth(byte[] text)
  {
    return stringWidth(decode(text));
  }

  /** How many leading characters of s fit in maxWidth. */
  public final int fitLength(String s, int maxWidth)
  {
    int w = 0;
    int i;
    for (i = 0; i < s.length(); i++)
    {
      w += charWidth(s.charAt(i));
      // The character that first passes maxWidth is not counted; one that ends exactly at maxWidth
      // fits. Widths 5, 5, 5 with maxWidth 10 give 2.
      if (w > maxWidth)
        break;
    }
    return i;
  }

  public final void drawText(Graphics g, byte[] text, int x, int y)
  {
    drawText(g, decode(text), x, y);
  }

  public final void drawSubstring(Graphics g, String s, int offset, int length, int x, int y)
  {
    // substring throws when offset or length fall outside s.
    drawText(g, s.substring(offset, offset + length), x, y);
  }

  /** Draws s with its baseline at y. */
  public final void drawText(Graphics g, String s, int x, int y)
  {
    // Set even when stored glyphs are used, so fallback characters are drawn in this font and
    // style.
    g.setFont(font);
    if (glyphs == null)
    {
      g.drawString(s, x, y, Graphics.LEFT | Graphics.BASELINE);
      return;
    }
    int startX = x;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      int[] at = locate(c);
      if (at == null)
      {
        g.drawChar(c, x, y, Graphics.LEFT | Graphics.BASELINE);
        // Fallback characters advance by the phone font's width, matching charWidth.
        x += font.charWidth(c);
        continue;
      }
      byte[] set = glyphs[at[0]];
      int pos = at[1];
      int width = set[pos + 2] & 255;
      int rows = set[1];
      int rowBytes = width + 7 >> 3;
      // The glyph's top row sits the set's ascent above the baseline y.
      int top = y - set[2];
      pos += 3;
      for (int r = 0; r < rows; r++, pos += rowBytes)
        for (int col = 0; col < width; col++)
          if ((set[pos + (col >> 3)] & 128 >> (col & 7)) != 0)
            g.fillRect(x + col, top + r, isBold() ? 2 : 1, 1);
      x += width + (isBold() ? 1 : 0);
    }
    // Runs only for stored glyphs; the phone font path returned above and underlines through its
    // own style. The line is one pixel below the baseline.
    if ((style & Font.STYLE_UNDERLINED) != 0)
      g.drawLine(startX, y + 1, x - 1, y + 1);
  }

  // ---- text codec ----

  public static byte[] encode(String s)
  {
    // Null in gives null out; decode does the same.
    if (s == null)
      return null;
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Falls back to the platform's default encoding if UTF-8 is not supported.
      return s.getBytes();
    }
  }

  public static String decode(byte[] b)
  {
    if (b == null)
      return null;
    try
    {
      return new String(b, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return new String(b);
    }
  }

  // ---- sizes and stored fonts ----

  /** The small, medium and large pixel sizes of the font size setting. */
  public static int[] getSizes()
  {
    int mode = SettingsStore.textSize;
    // A text size setting with no first size (negative) falls back to profile 1.
    if (FontLoader.glyphIndex(mode, 0) < 0)
      mode = 1;
    return new int[] { FontLoader.glyphIndex(mode, 0), FontLoader.glyphIndex(mode, 1), FontLoader.glyphIndex(mode, 2) };
  }

  /** Drops the loaded glyphs, so fonts made later read the stores again. */
  public static void clearCache()
  {
    loader = null;
    // Both are dropped so the next font reads the stores again instead of keeping old glyph
    // tables.
    FontLoader.glyphData = null;
  }

  /** Fonts may be kept in the record store unless the JAD sets Font-Cache to "off". */
  public static boolean canCache(MIDlet app)
  {
    // An absent property, or any value but "off", allows caching.
    return !"off".equals(app.getAppProperty("Font-Cache"));
  }

  private static boolean storeExists(String name)
  {
    // MIDP returns null here when the MIDlet has no record stores.
    String[] names = RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++)
        if (names[i].equals(name))
          return true;
    return false;
  }

  /** True when the three sizes of the profile are stored for the language. */
  public static boolean isFontStored(byte language, int profile)
  {
    // All three sizes must be stored; one missing gives false.
    for (int i = 0; i < 3; i++)
      if (!storeExists("FontDatalpk" + language + "_" + FontLoader.glyphIndex(profile, i)))
        return false;
    return true;
  }

  /** Deletes every stored font whose size the profile does not use; -1 deletes all. */
  public static void deleteFonts(int profile)
  {
    String[] names = RecordStore.listRecordStores();
    // The cache is dropped first, so no font keeps glyphs from stores that are about to go.
    clearCache();
    if (names == null)
      return;
    for (int i = 0; i < names.length; i++)
    {
      if (!names[i].startsWith("FontData"))
        continue;
      // "FontDatalpk3_16" gives "16"; "FontData16" has no '_', so the whole name is kept and its
      // 8- or 11-character prefix is cut below.
      String tail = names[i].substring(names[i].lastIndexOf('_') + 1);
      if (tail.startsWith("FontData"))
        tail = tail.substring(tail.startsWith("FontDatalpk") ? 11 : 8);
      boolean keep = false;
      for (int j = 0; j < 3; j++)
        if (tail.equals(String.valueOf(FontLoader.glyphIndex(profile, j))))
          keep = true;
      if (!keep)
        try
        {
          // A store that cannot be deleted is left as it is and the loop goes on.
          RecordStore.deleteRecordStore(names[i]);
        }
        catch (Exception e)
        {
        }
    }
  }

  /** Deletes the language's stored fonts and marks its entry (status 1 = fonts stored) as without them. */
  public static void removeLanguage(byte language)
  {
    String[] names = RecordStore.listRecordStores();
    clearCache();
    if (names != null)
      for (int i = 0; i < names.length; i++)
        if (names[i].startsWith("FontDatalpk" + language + "_"))
          try
          {
            RecordStore.deleteRecordStore(names[i]);
          }
          catch (Exception e)
          {
          }
    for (int i = 0; i < BrowserStore.lpkEntries.size(); i++)
      if (((BookmarkEntry) BrowserStore.lpkEntries.elementAt(i)).id == language)
        ((BookmarkEntry) BrowserStore.lpkEntries.elementAt(i)).status = 0;
    // Saved after the stores are gone, so the stored list matches what is on the phone.
    saveLanguageState();
  }

  /** Saves the languages list with the stored-font state of each entry. */
  public static void saveLanguageState()
  {
    BrowserStore.saveLpk();
  }

  /** Reads an image file given by path. */
  public static Image loadImage(String path) throws IOException
  {
    return Image.createImage(path);
  }
}
