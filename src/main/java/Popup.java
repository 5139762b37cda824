import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text-edit popup drawn over the page while slot state 256 (URL entry), 512 (field text) or
 * 1024 (find text) is set. Keys typed on the canvas edit it in place; Worker's TextBox edits the
 * same text and hands it back with setText. At most one is open, reached as Popup.active.
 */
final class Popup
{
  /** The open popup, or null. */
  static Popup active = null;
  /** Text of the field that opens the next popup (TextField sets it); the canvas copies edits here. */
  static String text = null;
  /** The last URL entered, the address field's default text. */
  static String defaultText = null;
  /** Text that Worker may append to its TextBox. */
  static String pendingText = "";

  /** The TextField kind: 0 address, 5 password, 7 multi-line, 8 masked, 9 scrolled by UP and DOWN. */
  int type;
  /** True once keys are typed straight into the popup. */
  boolean editing = false;
  boolean readOnly;
  String inputText;
  /** The text while it is edited on the canvas, and the caret position in it. */
  StringBuffer buffer;
  int cursor;
  /** 1 or -1 after the caret was pushed past the right or left end, else 0. */
  private int exitDirection = 0;
  /**
   * The text is shown as rows of itemHeight pixels: one row, or the wrapped lines for the
   * multi-line kinds 7 and 9. Rows firstVisible..lastVisible of 0..maxIndex are on screen, and
   * selected is the row at the point pointX, pointY last tapped.
   */
  int itemHeight;
  int firstVisible = 0;
  int lastVisible = 0;
  int maxIndex = 0;
  int selected = 0;
  int pointX;
  int pointY;
  private Vector rows = new Vector();
  private boolean caretOn = true;
  private int caretX = 0;

  /** Opens a popup of the given kind on the text in Popup.text. */
  Popup(int type)
  {
    this.type = type;
    // Read-only is taken from the field active at the moment of opening; a later change to the
    // field is not seen.
    readOnly = TextField.activeField != null && TextField.activeField.readOnly;
    // setText puts the caret at the end of the text.
    setText(text != null ? text : "");
    itemHeight = PageDecoder.mediumFont.getHeight();
    // A new popup always replaces the open one as active.
    active = this;
  }

  final String getText()
  {
    return inputText;
  }

  final void setText(String t)
  {
    inputText = t;
    buffer = new StringBuffer(t);
    cursor = t.length();
  }

  /** True when the text was typed into the popup itself, so the TextBox only helps to type it. */
  final boolean isDirectInput()
  {
    return editing;
  }

  /** Sets the key input mode (the canvas passes 5 when a key is typed): keys now go straight into the popup. */
  final void setMode(int mode)
  {
    // mode is not looked at: any call starts direct typing.
    editing = true;
  }

  /**
   * Takes a key: a character is inserted at the caret, backspace (8) and clear (-8) delete before
   * it, LEFT (2) and RIGHT (5) move it. Returns false for keys the popup does not use.
   */
  final boolean handleKey(int key)
  {
    // Cleared on every key, so getExitDirection reports only the last key.
    exitDirection = 0;
    // The canvas passes device codes: FIRE (a negative code) ends the edit as Enter does.
    if (key < 0 && THJava.app.getCanvas().getGameAction(key) == 8)
    {
      close();
      return true;
    }
    // Caret moves come before the read-only test, so a read-only text can still be stepped
    // through.
    if (key == 2 || key == 5)
    {
      if (key == 2 && cursor > 0)
        cursor--;
      else if (key == 5 && cursor < buffer.length())
        cursor++;
      else
        exitDirection = key == 5 ? 1 : -1;
      refresh();
      return true;
    }
    if (readOnly)
      return false;
    if (key == 8 || key == -8)
    {
      // Backspace at the start deletes nothing but still marks the popup as edited below.
      if (cursor > 0)
        buffer.deleteCharAt(--cursor);
    }
    else if (key >= 32)
      buffer.insert(cursor++, (char) key);
    else
      return false;
    editing = true;
    refresh();
    return true;
  }

  /** True for a key that repeats while held (delete and caret moves). */
  final boolean isRepeatKey(int key)
  {
    return key == 8 || key == -8 || key == 2 || key == 5;
  }

  final int getExitDirection()
  {
    return exitDirection;
  }

  /** Copies the edited text out of the buffer and redraws. */
  final void refresh()
  {
    inputText = buffer.toString();
    // Keeps the caret within the text after an edit.
    cursor = Math.max(0, Math.min(cursor, inputText.length()));
    // Shifts the row window so that the selected row is inside it; the window keeps its size.
    if (selected < firstVisible)
    {
      lastVisible -= firstVisible - selected;
      firstVisible = selected;
    }
    else if (selected > lastVisible)
    {
      firstVisible += selected - lastVisible;
      lastVisible = selected;
    }
    THJava.app.getCanvas().repaint();
  }

  final void scrollDown(int lines)
  {
    // A step scrolls only when all of it fits, so the window never goes past the last row.
    if (lastVisible + lines <= maxIndex)
    {
      firstVisible += lines;
      lastVisible += lines;
    }
    refresh();
  }

  final void scrollUp(int lines)
  {
    if (firstVisible - lines >= 0)
    {
      firstVisible -= lines;
      lastVisible -= lines;
    }
    refresh();
  }

  /** The row at screen point x, y; with clamp a point outside gives the nearest row. */
  final int indexAt(int x, int y, boolean clamp)
  {
    // Rows start 3 pixels below the top; itemHeight is kept at 1 or more to avoid dividing by
    // zero. With itemHeight 12, y 27 and firstVisible 2 the row is 2 + 24 / 12 = 4.
    int row = firstVisible + (y - 3) / Math.max(1, itemHeight);
    if (clamp)
      row = Math.max(0, Math.min(row, maxIndex));
    return row;
  }

  /** Selects the row at x, y. */
  final void selectAt(int x, int y)
  {
    pointX = x;
    pointY = y;
    selected = indexAt(x, y, true);
    refresh();
  }

  /** A tap inside the one-line box puts the caret at the tapped character; true when inside. */
  final boolean handleTap(int x, int y)
  {
    // The box is (rows shown) × itemHeight + 6 pixels high, the same height paint uses; a tap
    // below it is not taken.
    if (y > (lastVisible - firstVisible + 1) * itemHeight + 6)
      return false;
    selectAt(x, y);
    if (type != 7 && type != 9)
    {
      BitmapFont font = PageDecoder.mediumFont;
      // start is the number of characters paint dropped on the left: with 20 characters of which
      // the row shows 12, start is 8.
      int start = rows.size() > 0 ? inputText.length() - rows.elementAt(0).toString().length() : 0;
      // The text is drawn from x 3, so the tap is measured from there.
      cursor = start + font.fitLength(inputText.substring(start), x - 3);
    }
    return true;
  }

  /** A character as typed on intent devices, which report capitals. */
  static char convertChar(char c)
  {
    return Character.toLowerCase(c);
  }

  /** Takes the text as the find-in-page text; find mode (state 1024) stays until command 97 or Cancel ends it. */
  final void apply()
  {
    THJava.app.findText = inputText;
    close(false, true);
  }

  /** Opens the entered URL in the active slot; a URL request is sent the same way with or without sync. */
  final void submit(boolean sync)
  {
    // Remembered before closing, so the next URL entry opens on it.
    defaultText = inputText;
    // close clears the edit states and the active popup before the request is sent.
    close(true, false);
    THJava.sendCommand(THJava.activeSlot, Loader2.urlRequest(inputText));
  }

  /** Takes value as the text; a field being edited (state 512) shows it at once. */
  final void submit(String value)
  {
    setText(value);
    toField();
  }

  private void toField()
  {
    // The field is written only while a field edit (state 512) is under way.
    if ((TabSlots.slotStates[THJava.activeSlot] & 512) != 0 && TextField.activeField != null)
    {
      TextField.activeField.textBytes = BitmapFont.encode(inputText);
      // A form field's listener (SettingsScreen) reads the text from Popup.active.
      if (TextField.activeField.listener != null)
        TextField.activeField.listener.onChanged(TextField.activeField, 0);
    }
  }

  /** Ends editing with Enter: URL entry opens the URL, find applies, a field takes the text. */
  final void close()
  {
    if ((TabSlots.slotStates[THJava.activeSlot] & 256) != 0)
      submit(true);
    else if ((TabSlots.slotStates[THJava.activeSlot] & 1024) != 0)
      apply();
    else
      close(true, true);
  }

  /**
   * With finish false only the typing into the popup ends (the TextBox has the text) and the
   * popup stays open. With finish true it closes: the field being edited (state 512) takes the
   * text and the slot leaves the edit states.
   */
  final void close(boolean finish, boolean repaint)
  {
    editing = false;
    if (finish)
    {
      toField();
      // Taken before the state bits are cleared below, because the 512 test needs them.
      TextField field = (TabSlots.slotStates[THJava.activeSlot] & 512) != 0 ? TextField.activeField : null;
      active = null;
      TabSlots.slotStates[THJava.activeSlot] &= ~(256 | 512 | 1024);
      // As after the TextBox editor (Worker): a page field (no listener) sends its text, and the
      // field is drawn again with it.
      if (field != null)
      {
        if (field.listener == null)
          field.submit(inputText, false);
        field.draw();
      }
    }
    if (repaint)
      THJava.app.getCanvas().repaint();
  }

  /**
   * Draws a text box across the top of the screen, one row high, or up to four rows for the
   * multi-line kinds 7 and 9, with a caret while editing.
   */
  final void paint(Graphics g)
  {
    BitmapFont font = PageDecoder.mediumFont;
    int w = THJava.app.getCanvas().getWidth();
    itemHeight = font.getHeight();
    // Kinds 5 and 8 draw a mask of the same length, so wrapping and the caret are measured on the
    // mask.
    String s = type == 5 || type == 8 ? TextField.maskString(inputText.length()) : inputText;
    rows.removeAllElements();
    if (type == 7 || type == 9)
    {
      Drawing.wrapText(s, w - 8, font, rows);
      if (rows.size() == 0)
        rows.addElement("");
    }
    else
    {
      // The caret stays in view: characters before it are dropped until the rest fits.
      int start = 0;
      // Characters are dropped one at a time from the left until the part before the caret fits in
      // the width less 8 pixels of margin.
      while (start < cursor && font.stringWidth(s.substring(start, cursor)) > w - 8)
        start++;
      rows.addElement(s.substring(start));
      caretX = font.stringWidth(s.substring(start, cursor));
    }
    maxIndex = rows.size() - 1;
    firstVisible = Math.max(0, Math.min(firstVisible, maxIndex));
    // At most four rows are shown: firstVisible to firstVisible + 3.
    lastVisible = Math.min(firstVisible + 3, maxIndex);
    int h = itemHeight * (lastVisible - firstVisible + 1) + 6;
    // The clip is one pixel taller than the box, because drawRect below reaches down to y = h.
    g.setClip(0, 0, w, h + 1);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(0x098CC0);
    g.drawRect(0, 0, w - 1, h);
    g.setColor(0);
    for (int i = firstVisible; i <= lastVisible; i++)
      font.drawText(g, rows.elementAt(i).toString(), 3, 3 + (i - firstVisible) * itemHeight + font.getBaseline());
    // The multi-line kinds show no caret.
    if (editing && caretOn && type != 7 && type != 9)
      g.drawLine(3 + caretX, 3, 3 + caretX, 2 + itemHeight);
    // The soft-key bar is painted next, below the box.
    g.setClip(0, 0, w, THJava.app.getCanvas().getHeight());
  }

  /** Blinks the caret; called after each paint. */
  final void update()
  {
    // Toggles once per call, so the caret blinks at the rate paint is called.
    caretOn = !caretOn;
  }
}
