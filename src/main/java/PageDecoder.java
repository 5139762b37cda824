/*
 * Turns a binary stream of one-byte opcodes and their operands into a Page of laid-out items for
 * one browser tab slot. It also applies the control messages mixed into that stream, such as font
 * data, alerts, update notices, history lists and download requests. runPageScript reads opcodes
 * from the shared static reader, handles layout ops inline, and passes the rest to handleControlOp
 * and handleContentOp; it stops at opcode -1, on cancellation, at end of stream, or when a handler
 * returns true. Operands are variable-length integers read by the readVarInt family, and most
 * coordinates arrive in half units. Decoding state lives mostly in static fields (currentSlot,
 * currentPage, currentNode, linkTable, fonts, tick), so op 1 is expected to start a page before
 * content ops place items into its current box, and the finally block of runPageScript sends the
 * accumulated replies and publishes the page.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class PageDecoder
{
  /**
   * Shared store of favorites, history, saved pages and form state; the constructor replaces it,
   * and the decoding ops add to it as history, favorite and form records arrive.
   */
  public static BrowserStore history;
  /**
   * Page shown on the canvas for the active slot; op 1 sets it when the decoded slot is active,
   * the partial-display checks set it while loading, and runPageScript's finally block sets it
   * again at the end of a run.
   */
  public static Page currentPage;
  /**
   * Canvas scroll offsets captured by saveScrollState; saveScrollState adds the action bar row
   * height to savedOverviewOffsetY whenever the canvas mode is not 0.
   */
  static int offsetX = 0;
  static int offsetY = 0;
  static int savedStepY = 0;
  static int savedOverviewOffsetY = 0;
  /**
   * Reply text built outside the replies string of runPageScript; op 82 appends its "<FW ...>"
   * character width report here.
   */
  public static StringBuffer output = new StringBuffer();
  private static Font smallSystemFont;
  private static Font mediumSystemFont;
  private static Font largeSystemFont;
  /**
   * Cleared once the canvas has been put on the display during a partial render, in both
   * runPageScript and the image op.
   */
  static boolean pendingReload = false;
  public static Graphics graphics = null;
  /**
   * Maps a link id, as a decimal string, to the InputItem created by op 89; op 1 drops the table
   * and the first link with an id creates it again.
   */
  static Hashtable linkTable;
  // 1 when fonts may be cached in the record store
  private static int fontCacheMode = (SettingsStore.saveFlags & 0x10) == 0 && BitmapFont.canCache(THJava.app) ? 1 : 0;
  /**
   * Font in use for following text, chosen by op 19 and by switchToPage; resetFonts starts it at
   * the small font.
   */
  public static BitmapFont activeFont;
  private static BitmapFont smallFont;
  public static BitmapFont mediumFont;
  public static BitmapFont largeFont;
  public static BitmapFont xlargeFont;
  /**
   * One theme switch per font size; op 19 adds the matching switch to the page so a size change is
   * recorded among the page's items.
   */
  public static ThemeChooser smallFontSwitch;
  public static ThemeChooser mediumFontSwitch;
  public static ThemeChooser largeFontSwitch;
  /**
   * The three bitmap font sizes in small, medium, large order; op 19 compares the server's font
   * size against entries 1 and 2.
   */
  public static int[] sizes;
  /**
   * Single byte source shared by every read in this class; openReader and setReader replace it,
   * and the op 11 and op 41 handlers push and pop nested streams on it.
   */
  private static ByteSource reader;
  /**
   * Counter advanced by op 44 and returned from runPageScript; progress updates divide it by the
   * page's total size.
   */
  static long tick;
  /**
   * Value of tick at the last progress update, so runPageScript can space updates by
   * progressInterval.
   */
  long lastTick = 0L;
  /**
   * Set by op 1 to the page's total size divided by 50, so a page of 10000 updates progress about
   * every 200 ticks; a total below 50 gives 0 and an update on every op.
   */
  private int progressInterval = 1;
  /**
   * Service version and download address from op 37; isUpdateAvailable needs both to be non-null.
   */
  private static String version;
  private static String updateUrl;
  /**
   * Set by op 69 after adding a favorite; the next op 3 flushes favorites to storage and clears
   * it.
   */
  private static boolean pendingDisplay = false;
  /**
   * Set by op 2 when new font data arrives or the text size profile changes; op 90 then rebuilds
   * the fonts, and switchToPage waits while it is set and a slot is busy.
   */
  public static boolean pendingLoad = false;
  /**
   * Per-slot address handed to history.addHistory by op 3, and cleared there once the loaded
   * page's URL matches it.
   */
  public static String[] urls = new String[THJava.maxSlots];
  public static String lastUrl = "";
  /**
   * Number of color ops since the last new page or start page; the second one sets
   * backgroundColor.
   */
  private static int colorCount = 0;
  /**
   * Page background as 0xRRGGBB, taken from the second color op of a page.
   */
  public static int backgroundColor = 0xFFFFFF;
  /**
   * 0 while nothing is shown yet, 1 after the partial-display threshold in runPageScript, 2 after
   * the first image data op; each stage shows the page at most once.
   */
  int renderStage = 0;
  /**
   * URL of the page a slot showed before its current one; switchToPage gives it to the start page
   * so it can link back.
   */
  private static String[] lastPageUrls = new String[THJava.maxSlots];
  /**
   * Canvas mode saved when switchToPage shows the start page; a non-zero value makes the next root
   * box restore zoom mode 2 and reset it to 0.
   */
  static byte savedZoomMode = 0;
  /**
   * Two bits per slot holding the selected start page tab; slot n uses bits 2n and 2n+1, so the
   * initial 2 selects tab 2 for slot 0.
   */
  public static byte navState = 2;
  /**
   * Address waiting for the user's answer in an update dialog, set by op 30 and by
   * showUpdateDialog.
   */
  static String pendingUrl = null;
  static String appVersion = THJava.app.getAppProperty("MIDlet-Version");
  static String pendingTitle = null;
  /**
   * Version number kept in record 1 of the device data store and sent in the "<DD ...>" reply.
   */
  static int storedVersion = 0;
  /**
   * Key passed to Loader2.isCancelled to tell whether the current load has been abandoned.
   */
  static long cacheKey = 0L;
  static int currentSlot = 0;
  /**
   * Tab node for the page being decoded; op 1 creates it, op 38 gives it the page id, op 28 and op
   * 31 store focus and scroll in it, and op 16 drops it.
   */
  static TabSlots currentNode = null;
  /**
   * Per-slot list type restored into the start page's list panel; 0 means list type 34.
   */
  static byte[] slotListTypes =
  { 0, 0, 0 };
  /**
   * Per-slot focused item restored into the start page's list panel by switchToPage.
   */
  static Attachment[] slotFocusItems =
  { null, null, null };
  /**
   * Palette of colors sent by op 18 in the current run, addressed by index; emptied in the finally
   * block of each run.
   */
  private Vector colors;
  /**
   * Number of nested streams pushed by op 11 and not yet popped by op 41; a non-zero value at the
   * end of a run makes the finally block pop the reader and reset this to 0.
   */
  private int streamDepth;
  /**
   * Ops read in the current run; op 0 is only accepted as the first op.
   */
  private int opCount;
  /**
   * Set by op 0 to end the run before the next op is read.
   */
  private boolean stopRequested;
  /**
   * Per-slot record count set by op 87 and cleared by op 17; slotBusy makes op 38 also require a
   * valid page id before updating the shown page id.
   */
  static int[] slotRecords = new int[THJava.maxSlots];
  static boolean[] slotBusy = new boolean[THJava.maxSlots];
  /**
   * Clip rectangle saved by saveClip and put back by restoreClip; both need setGraphics to have
   * been called.
   */
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;

  /**
   * Sets every slot entry to its empty value so all per-slot arrays start in the same state.
   */
  static
  {
    for (int i = 0; i < THJava.maxSlots; i++)
    {
      urls[i] = null;
      slotRecords[i] = 0;
      slotBusy[i] = false;
      lastPageUrls[i] = null;
    }
  }

  public static int getFontCacheMode()
  {
    return fontCacheMode;
  }

  /**
   * Each instance resets its own op counters, caches the three plain system fonts that op 82
   * measures, and replaces the shared history store.
   */
  public PageDecoder()
  {
    streamDepth = 0;
    opCount = 0;
    stopRequested = false;
    smallSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    mediumSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    history = new BrowserStore();
    // Bitmap fonts are built here only when the text size has a full grid; otherwise ensureFonts
    // or resetFonts builds them later.
    if (THJava.hasFullGrid(SettingsStore.textSize))
    {
      resetFonts();
    }
    // A canvas without a drawing buffer is repainted first, since later layout reads the buffer's
    // width and height.
    if (THJava.app.getCanvas().getBuffer() == null)
    {
      THJava.repaintCanvas();
    }
    // Palette for op 18, shrunk to hold nothing until colors arrive.
    colors = new Vector();
    colors.trimToSize();
  }

  /**
   * Reads the height from the cached bitmap font for the size index, so resetFonts must have built
   * the fonts first.
   */
  static int getFontHeight(int sizeIndex)
  {
    return selectFont(sizeIndex, false).getHeight();
  }

  /**
   * With temp set, a new font is built from the argument with style 1 and is never cached here;
   * otherwise index 0 gives small, 1 medium, and any other value the large font.
   */
  static BitmapFont selectFont(int sizeIndex, boolean temp)
  {
    if (temp)
    {
      return new BitmapFont(sizeIndex, 1, fontCacheMode);
    }
    if (sizeIndex == 0)
    {
      return smallFont;
    }
    if (sizeIndex == 1)
    {
      return mediumFont;
    }
    return largeFont;
  }

  public static void setGraphics(Graphics g)
  {
    graphics = g;
  }

  /**
   * Drops buffered bytes; while the current slot is still loading (flag 0x10) the reader is also
   * restarted so decoding can go on.
   */
  public static void flushReader()
  {
    if (reader != null)
    {
      reader.clear();
      if ((TabSlots.slotStates[currentSlot] & 0x10) != 0)
      {
        reader.restart();
      }
    }
  }

  /**
   * Replaces the shared reader for all later ops and returns the new source.
   */
  public static ByteSource openReader(InputStream stream)
  {
    return reader = new ByteSource(stream);
  }

  /**
   * Builds an "<XY,x,y,left,top,0>" line from the root box's screen position plus the canvas
   * scroll; for example screen y 10, scroll y 50 and an action bar row of 20 give y 40. It returns
   * an empty string when there is no page or root box.
   */
  public static final String getPositionXml()
  {
    Box targetBox;
    if (currentPage != null && (targetBox = currentPage.root) != null)
    {
      int scrollX = targetBox.getScreenX() + THJava.app.getCanvas().scrollX;
      int scrollY;
      // The action bar row is removed from y, and a negative result is clamped to 0 so the
      // reported position never sits above the page.
      if ((scrollY = targetBox.getScreenY() + THJava.app.getCanvas().scrollY - ActionBar.rowHeight) < 0)
      {
        scrollY = 0;
      }
      return "<XY," + scrollX + "," + scrollY + "," + targetBox.left + "," + targetBox.top + ",0>\r\n";
    }
    return "";
  }

  /**
   * Reverse lookup in linkTable by identity rather than equals; returns an empty string when the
   * table is missing or the object is not a link.
   */
  public static String findKey(Object object)
  {
    if (linkTable != null)
    {
      Enumeration keys = linkTable.keys();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        if (linkTable.get(key) == object)
        {
          return key;
        }
      }
    }
    return "";
  }

  /**
   * Reads a count, then for each record an id, a size, that many bytes, a data size and that many
   * data bytes. Entry [0][i] holds the id, cut to one byte, followed by the payload, and [1][i]
   * holds the data or null. A count of 0 returns null instead of empty arrays.
   */
  private static byte[][][] readRecords(ByteSource reader) throws IOException
  {
    byte[][][] records = null;
    int recordCount;
    if ((recordCount = readVarInt(reader)) > 0)
    {
      records = new byte[2][][];
      records[0] = new byte[recordCount][];
      records[1] = new byte[recordCount][];
      for (int i = 0; i < recordCount; i++)
      {
        int recordId = readVarInt(reader);
        int recordSize = readVarInt(reader);
        // One extra byte in front of the payload holds the record id, so a record of size 3 and id
        // 9 becomes a 4-byte array starting with 9.
        records[0][i] = new byte[recordSize + 1];
        records[0][i][0] = (byte) recordId;
        reader.read(records[0][i], 1, recordSize);
        int dataSize;
        if ((dataSize = readVarInt(reader)) > 0)
        {
          records[1][i] = new byte[dataSize];
          reader.readFully(records[1][i]);
        }
        else
        {
          records[1][i] = null;
        }
      }
    }
    return records;
  }

  // 7 bits per byte, the last byte has its high bit set
  static final int readVarInt(ByteSource reader)
  {
    try
    {
      // Earlier bytes are more significant: bytes 0x01 then 0x85 give (1 << 7) | 5 = 133. Any read
      // failure is thrown on unchanged even though the method declares no checked exception.
      int output = 0;
      byte nextByte;
      do
      {
        nextByte = reader.readByte();
        output = output << 7 | nextByte & 0x7f;
      }
      while ((nextByte & 0x80) == 0);
      return output;
    }
    catch (Throwable t)
    {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Same decoding on the shared reader, but an EOFException reaches runPageScript, which treats it
   * as a normal end of stream.
   */
  private static int readVarInt() throws IOException
  {
    int output = 0;
    byte nextByte;
    do
    {
      nextByte = reader.readByte();
      output = output << 7 | nextByte & 0x7f;
    }
    while ((nextByte & 0x80) == 0);
    return output;
  }

  /**
   * Long form of the same format, used for image ids and for the value op 39 discards.
   */
  private static long readVarLong() throws IOException
  {
    long output = 0L;
    byte nextByte;
    do
    {
      nextByte = reader.readByte();
      output = output << 7 | nextByte & 0x7f;
    }
    while ((nextByte & 0x80) == 0);
    return output;
  }

  /**
   * Falls back to text size profile 1 and persists it, drops cached glyphs, refreshes the size
   * table and flushed input, then asks the server to render the active slot again.
   */
  public static void reloadPage()
  {
    SettingsStore.textSize = 1;
    SettingsStore.save();
    // Cached glyphs from the old size profile must go before the sizes are read again.
    BitmapFont.clearCache();
    sizes = BitmapFont.getSizes();
    flushReader();
    THJava.sendCommand(THJava.activeSlot, THJava.buildRerenderRequest());
  }

  /**
   * Once the font for a language is in storage, each language entry with that id and status 0 is
   * marked installed, and the language state is saved after each change.
   */
  private static void markLanguageInstalled(int profile, byte language)
  {
    if (BitmapFont.isFontStored(language, profile))
    {
      for (int i = 0; i < BrowserStore.lpkEntries.size(); i++)
      {
        BookmarkEntry entry;
        if ((entry = (BookmarkEntry) BrowserStore.lpkEntries.elementAt(i)).id == language && entry.status == 0)
        {
          entry.status = 1;
          BitmapFont.saveLanguageState();
        }
      }
    }
  }

  /**
   * Main decoding loop for the current slot; it returns tick, or 36 after op 36, and throws read
   * failures other than end of stream.
   */
  public final long runPageScript()
  {
    try
    {
      // Flag 0x20 is cleared at the start of every run; op 2, op 34, op 35 and op 97 set it again
      // in this class.
      TabSlots.slotStates[currentSlot] &= 0xffdf;
      int renderedPackets = 0;
      // Load mode from op 91; -1 means no op 91 has been seen, which op 3 treats as an ordinary
      // load.
      int loadMode = -1;
      byte op = 0;
      // Reply commands gathered during the run and sent to the server in the finally block; op 75
      // moves them to the pending commands instead.
      String replies = "";
      // Set by ops that change history, favorites or language lists; the finally block then
      // reloads the start page list if the active slot shows it.
      boolean reloadListPage = false;
      // Set only when op 90 runs out of memory while rebuilding fonts; the finally block then
      // lowers the text size.
      boolean outOfMemory = false;
      Page outputPage = null;
      // True once op 1 has started a page in this run; op 4 and op 6 add fields only then.
      boolean pageStarted = false;
      try
      {
        long startTick = Drawing.nowMillis();
        // Ids for child boxes opened by op 29; op 28 seeds it as (id + 1) << 16, so box 3 gives
        // 262144 and its children 262144, 262145 and so on.
        int boxIdCounter = 0;
        opCount = 0;
        while (true)
        {
          if (stopRequested)
          {
            stopRequested = false;
            break;
          }
          // A byte of 0xff reads as -1 and ends the run like a cancelled load.
          op = reader.readByte();
          opCount++;
          if (op == -1 || Loader2.isCancelled(currentSlot, cacheKey))
          {
            break;
          }
          // Progress is only advanced while the slot is loading and after at least
          // progressInterval ticks since the last update.
          if ((TabSlots.slotStates[currentSlot] & 0x10) != 0 && outputPage != null && tick - lastTick >= progressInterval)
          {
            updateProgress(outputPage.totalSize);
          }
          // Show the partial page once loading takes too long
          if (renderStage == 0)
          {
            renderedPackets++;
            long duration = Drawing.nowMillis() - startTick;
            // Shows the partial page after 400 ops, after 100 ops once 8 seconds have passed, or
            // after 50 ops once 16 seconds have passed; for example 120 ops in 9 seconds qualify.
            if (renderedPackets >= 400 || renderedPackets >= 100 && duration > 8000L || renderedPackets >= 50 && duration > 16000L)
            {
              // Only a foreground slot with a page is shown, but the stage moves to 1 either way
              // so the check runs once per page.
              if ((TabSlots.slotStates[currentSlot] & 2) != 0 && outputPage != null)
              {
                currentPage = outputPage;
                if (!THJava.app.getCanvas().isShown())
                {
                  THJava.app.getCanvas().setLoading(true);
                  Screen2.setDisplay(THJava.app.getCanvas());
                  if (THJava.app.getCanvas().mode == 0)
                  {
                    THJava.app.getCanvas().setLoading(false);
                  }
                  pendingReload = false;
                }
              }
              // Later runs for the same page skip this block until op 1 resets the stage to 0.
              renderStage = 1;
            }
          }
          // Handler methods return true to end the run at once; they then return tick instead of
          // reaching the finally block's normal end path.
          switch (op)
          {
            case 0:
            case 2:
            case 11:
            case 17:
            case 21:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 50:
            case 68:
            case 69:
            case 70:
            case 72:
            case 73:
            case 76:
            case 82:
            case 85:
            case 87:
            case 88:
            case 92:
            case 95:
            case 98:
            case 103:
            case 104:
            case 105:
              if (handleControlOp(op))
              {
                return tick;
              }
              continue;
            case 1:
            {
              // New page
              THJava.slotPages[currentSlot] = null;
              // Link ids belong to one page, so the table is dropped before the new page's links
              // arrive.
              linkTable = null;
              pageStarted = true;
              if (!SlotState.loaded[currentSlot] && (TabSlots.slotStates[currentSlot] & 2) != 0)
              {
                THJava.app.resetProgress(currentSlot);
              }
              // Flag 1 marks a slot showing the start page; it is consumed here so the new page
              // replaces it, and the start page state is reset below.
              boolean wasHistory = false;
              if ((TabSlots.slotStates[currentSlot] & 1) != 0)
              {
                wasHistory = true;
                TabSlots.slotStates[currentSlot] &= ~1;
              }
              // The slot's old items and any video view are released; a playing video is stopped
              // by giving it an empty source first.
              TabSlots.clearSlot(currentSlot);
              if (TabSlots.slotViews[currentSlot] != null)
              {
                TabSlots.slotViews[currentSlot].setSource("");
                VideoPlayer.playing = false;
                TabSlots.slotViews[currentSlot].release();
                TabSlots.slotViews[currentSlot] = null;
              }
              // Flag 0x10 marks the slot as loading until op 16 or the end of switchToPage clears
              // it.
              TabSlots.slotStates[currentSlot] |= 0x10;
              history.resetForm(currentSlot);
              // Screen state is only reset for a slot in the foreground (flag 2); a background
              // slot just gets its new page.
              if ((TabSlots.slotStates[currentSlot] & 2) != 0)
              {
                THJava.beginPageLoad();
                Screen2.originOffset = ActionBar.rowHeight;
                THJava.app.getCanvas().scrollPageOnce = true;
                THJava.currentSubType = 0;
                THJava.currentSubFlags = 0;
                Screen2.cursorMode = 0;
                Screen2.focusedWidget = null;
                if ((TabSlots.slotStates[currentSlot] & 0x400) != 0)
                {
                  THJava.app.handleCommand(currentSlot, 97);
                }
                if ((TabSlots.slotStates[currentSlot] & 0x100) == 0)
                {
                  if (SoftKeyBar.instance != null)
                  {
                    SoftKeyBar.instance.setItem(Strings.getString(27), 6, 1);
                  }
                  THJava.app.getCanvas().repaint();
                }
                // Waits at most 20 × 50 ms = 1 second for a paint in progress before the old page
                // is dropped.
                for (int i = 0; i < 20 && Screen2.painting; i++)
                {
                  Thread.sleep(50L);
                }
                if (THJava.app.getCanvas().mode == 2)
                {
                  THJava.app.getCanvas().setLoading(true);
                }
                // With flag 0x200 the text of the field being edited is committed before the field
                // reference is cleared.
                if ((TabSlots.slotStates[currentSlot] & 0x200) != 0 && TextField.activeField != null)
                {
                  THJava.commitFieldText(TextField.activeField.textBytes);
                }
                TextField.activeField = null;
                if ((TabSlots.slotStates[currentSlot] & 0x80) != 0)
                {
                  if (SettingsScreen.current != null)
                  {
                    SettingsScreen.current = null;
                  }
                  TabSlots.slotStates[currentSlot] &= 0xff7f;
                }
                // A non-persistent list menu belongs to the old page and is closed; persistent
                // menus stay open.
                if (Screen2.overlay != null && Screen2.overlay instanceof ListMenu && !((ListMenu) Screen2.overlay).persistent)
                {
                  Screen2.menuVisible = false;
                  Screen2.overlay.popScreen();
                }
                // Leaving the start page clears its selection and panel references; leaving an
                // ordinary page records its URL as the slot's previous page.
                if (wasHistory)
                {
                  Attachment.selectedItem = null;
                  AccountList.activePanel = null;
                  AccountList.addressField = null;
                }
                else if (currentPage != null)
                {
                  lastPageUrls[currentSlot] = currentPage.getUrl();
                }
                // Dialogs are closed, soft keys updated and memory collected before the new page
                // is built, since the old page is released just below.
                PageLoader.closeAll();
                THJava.app.getCanvas().updateSoftKeys();
                colorCount = 0;
                System.gc();
                currentPage = null;
                Screen2.savedScroll = null;
                Screen2.savedFocus = null;
                THJava.app.getCanvas().setLoading(true);
              }
              // Page header of three numbers; only the second, the page's total size, is used.
              readVarInt();
              int totalSize = readVarInt();
              readVarInt();
              outputPage = new Page((byte) 0);
              // In canvas mode 0 for a foreground slot, load flag 0x10 is set in the settings.
              if (THJava.app.getCanvas().mode == 0 && (TabSlots.slotStates[currentSlot] & 2) != 0)
              {
                SettingsStore.loadFlags |= 0x10;
              }
              // The page's node in its slot; op 38 gives it the page id.
              currentNode = new TabSlots();
              // The node takes the low 16 bits of the slot's page id until op 38 sends the real
              // one.
              TabSlots.insertNode(currentSlot, currentNode.id = TabSlots.slotIds[currentSlot] & 0xffff, currentNode);
              if (currentNode != null)
              {
                currentNode.view = outputPage;
              }
              if (THJava.activeSlot == currentSlot)
              {
                currentPage = outputPage;
              }
              // Flag 0x2000 marks a slot decoding a stored page file; such pages do not show the
              // URL name, and many ops read some fields only when DownloadTask.fileVersion is
              // above a threshold.
              if (THJava.showUrls && (TabSlots.slotStates[currentSlot] & 0x2000) == 0)
              {
                outputPage.urlName = Loader2.urlNames[currentSlot];
              }
              outputPage.totalSize = totalSize;
              // For example a total size of 10000 updates progress every 200 ticks.
              progressInterval = totalSize / 50;
              outputPage.viewWidth = THJava.app.getCanvas().viewWidth;
              renderStage = 0;
              Screen2.clearSplash();
              Loader2.resetNav = true;
              // A foreground slot gets a fresh view, with no active field, focus or pending link
              // move carried over from the old page.
              if ((TabSlots.slotStates[currentSlot] & 2) != 0)
              {
                THJava.app.getCanvas().resetView();
                TextField.activeField = null;
                Screen2.focusedWidget = null;
                THJava.cancelLinkMove();
              }
              continue;
            }
            case 3:
            {
              // Page url, title and history data
              if (pendingDisplay || pendingLoad)
              {
                // A favorite added by op 69 is written to storage before the tab bar and scroll
                // state are rebuilt.
                if (pendingDisplay)
                {
                  SettingsStore.historyChanged = true;
                  history.flushFavorites();
                  SettingsStore.save();
                }
                pendingDisplay = false;
                pendingLoad = false;
                Screen2 canvas = THJava.app.getCanvas();
                THJava.tabBar = new ActionBar(THJava.app.getCanvas().viewWidth);
                Screen2.originOffset = ActionBar.rowHeight - (-canvas.scrollY + canvas.scrollOffsetY);
                SlotState.scroll[currentSlot] = 0;
                // If the active slot shows the start page, its lists are rebuilt in the finally
                // block.
                if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0)
                {
                  reloadListPage = true;
                }
                // While the decoded slot shows the start page, the page record is read and
                // discarded so the stream stays aligned, the viewport is refreshed, and the https
                // flag is cleared.
                if ((TabSlots.slotStates[currentSlot] & 1) != 0)
                {
                  byte[] urlBytes = new byte[readVarInt()];
                  reader.readFully(urlBytes);
                  byte[] titleBytes = new byte[readVarInt()];
                  reader.readFully(titleBytes);
                  readRecords(reader);
                  int metaSize;
                  if ((metaSize = readVarInt()) > 0)
                  {
                    byte[] metaData = new byte[metaSize];
                    reader.readFully(metaData);
                  }
                  reloadListPage = true;
                  if (outputPage != null)
                  {
                    outputPage.setViewport(-canvas.scrollX, -canvas.scrollY, canvas.screenWidth, canvas.screenHeight);
                  }
                  TabSlots.slotStates[currentSlot] &= 0xffbf;
                  continue;
                }
              }
              // The URL is always read, but it replaces the page URL only on ordinary loads (mode
              // -1) and mode 2.
              byte[] urlBytes = new byte[readVarInt()];
              reader.readFully(urlBytes);
              if (outputPage != null && (loadMode < 0 || loadMode == 2))
              {
                outputPage.setUrl(BitmapFont.decode(urlBytes));
                String url;
                // An https address sets slot flag 0x40; any other clears it.
                if ((url = outputPage.getUrl()) != null && url.startsWith("https://"))
                {
                  TabSlots.slotStates[currentSlot] |= 0x40;
                }
                else
                {
                  TabSlots.slotStates[currentSlot] &= 0xffbf;
                }
              }
              int titleSize;
              byte[] titleBytes;
              // An empty title falls back to the URL bytes.
              if ((titleSize = readVarInt()) > 0)
              {
                titleBytes = new byte[titleSize];
                reader.readFully(titleBytes);
              }
              else
              {
                titleBytes = urlBytes;
              }
              if (outputPage != null)
              {
                // Mode 2 marks the page shown on the canvas rather than the page being built.
                if (loadMode == 2)
                {
                  currentPage.loadType = 2;
                }
                // Titles are taken for modes -1, 2 and 99 only; the slot name follows the page
                // title in every case.
                if (loadMode < 0 || loadMode == 2 || loadMode == 99)
                {
                  outputPage.setTitle(BitmapFont.decode(titleBytes));
                }
                TabSlots.slotNames[currentSlot] = outputPage.getTitle();
              }
              byte[][][] bookmarks = null;
              // Records are present unless the slot decodes a stored page file of version 22 or
              // older.
              if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
              {
                bookmarks = readRecords(reader);
              }
              // Saved pages are kept as triples starting at index * 3; when the entry at +1
              // contains the entry at +0 as a substring, the name is replaced by the title, the
              // records are stored at +2 and the list is saved.
              if ((TabSlots.slotStates[currentSlot] & 0x2000) != 0
                  && ((String) BrowserStore.savePages.elementAt(DownloadTask.selectedIndex * 3 + 1)).indexOf((String) BrowserStore.savePages.elementAt(DownloadTask.selectedIndex * 3)) != -1)
              {
                BrowserStore.savePages.setElementAt(BitmapFont.decode(titleBytes), DownloadTask.selectedIndex * 3);
                BrowserStore.savePages.setElementAt(bookmarks, DownloadTask.selectedIndex * 3 + 2);
                BrowserStore.saveSavePages();
              }
              int metaSize = readVarInt();
              byte[] metaData = null;
              if (metaSize > 0)
              {
                metaData = new byte[metaSize];
                reader.readFully(metaData);
              }
              if (outputPage != null && (loadMode < 0 || loadMode == 2))
              {
                outputPage.metaData = metaData;
                TabSlots.slotData[currentSlot] = outputPage.metaData;
              }
              String url = "";
              if (outputPage != null)
              {
                url = outputPage.getUrl();
              }
              // Once the page's URL matches the slot's pending address, that address is cleared
              // before it goes to history.
              if (UrlUtil.same(url, urls[currentSlot]))
              {
                urls[currentSlot] = null;
              }
              // Only ordinary loads add a history entry; op 91 modes skip it.
              if (loadMode < 0)
              {
                history.addHistory(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), urls[currentSlot], metaData, bookmarks);
              }
              continue;
            }
            case 4:
            case 6:
            {
              // Text input and editable item
              int minVersion = 21;
              // Op 6 needs file version 22 instead of 21 and carries 2 bytes counted in its size
              // but not part of the text; they are skipped after the item is read.
              int headerSize = 0;
              int maxLength = 0;
              int fieldId = 0;
              int selected = 0;
              if (op == 6)
              {
                minVersion = 22;
                headerSize = 2;
              }
              // Without op 1 in this run the item is placed against the shown page, and the fields
              // are read but no field is created.
              if (!pageStarted)
              {
                outputPage = currentPage;
              }
              // Coordinates arrive in half units and are rounded up when halved, so 7 becomes 4;
              // items in a top-level box (mode 0) move down by the action bar row.
              int x = readVarInt() + 1 >> 1;
              int y = readVarInt() + 1 >> 1;
              int absX = outputPage.current.left + x;
              int absY = outputPage.current.top + y + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int width = readVarInt() + 1 >> 1;
              int height = readVarInt() + 1 >> 1;
              if (op == 6)
              {
                maxLength = readVarInt();
              }
              // Op 4 carries a field id and a maximum length; op 6 carries a selection flag, and a
              // value of 1 makes the item read-only.
              if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > minVersion)
              {
                if (op == 4)
                {
                  fieldId = readVarInt();
                  maxLength = readVarInt();
                }
                else
                {
                  selected = readVarInt();
                }
              }
              int size;
              // A size below the header size skips the item, though op 6 still skips its 2
              // trailing bytes.
              if ((size = readVarInt()) >= headerSize)
              {
                byte[] data = new byte[size - headerSize];
                reader.read(data, 0, size - headerSize);
                if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
                {
                  readRecords(reader);
                }
                if (pageStarted)
                {
                  StringPair saved;
                  // A value the user saved for this field id replaces the server text when the
                  // stored entry has at least two parts; op 4 uses the first part.
                  if (op == 4 && SettingsStore.hasEntry("" + fieldId) && (saved = SettingsStore.getEntry("" + fieldId)).count >= 2)
                  {
                    data = saved.first.getBytes();
                  }
                  TextField field;
                  if (op == 4)
                  {
                    field = new TextField(absX, absY, width, height, 4, 2, data, outputPage.current, false, maxLength, fieldId, currentSlot);
                  }
                  else
                  {
                    field = new TextField(absX, absY, width, height, 7, 2, data, outputPage.current, false, maxLength, 0, currentSlot);
                  }
                  if (op == 6)
                  {
                    field.plain = true;
                    field.readOnly = selected == 1;
                  }
                  outputPage.add(field);
                }
              }
              if (op == 6)
              {
                reader.skip(2);
              }
              continue;
            }
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 86:
            case 89:
            case 93:
            case 94:
              if (handleContentOp(op, outputPage))
              {
                return tick;
              }
              continue;
            case 28:
            {
              // Box
              int id = readVarInt();
              int x = readVarInt() + 1 >> 1;
              int y = readVarInt() + 1 >> 1;
              int width = readVarInt() + 1 >> 1;
              int height = readVarInt() + 1 >> 1;
              int contentWidth = readVarInt() + 1 >> 1;
              int contentHeight = readVarInt() + 1 >> 1;
              int parentId = readVarInt();
              // Child boxes opened by op 29 after this box get ids starting above every id op 28
              // can send below it.
              boxIdCounter = (id + 1) << 16;
              // Parent 0 means the root box: the page takes the content size plus the action bar
              // row, and the box is sized to the canvas buffer instead of the sent size.
              if (parentId == 0)
              {
                if (THJava.showStopKey)
                {
                  SoftKeyBar.setPanel(null);
                  SoftKeyBar.instance.setItem(Strings.getString(19), 1, 0);
                }
                THJava.startIdleTimer();
                contentHeight += ActionBar.rowHeight;
                outputPage.width = contentWidth;
                outputPage.height = contentHeight;
                if ((TabSlots.slotStates[currentSlot] & 2) != 0)
                {
                  THJava.app.getCanvas().resetView();
                }
                width = THJava.app.getCanvas().getBuffer().getWidth();
                height = THJava.app.getCanvas().getBuffer().getHeight();
                if ((TabSlots.slotStates[currentSlot] & 2) != 0)
                {
                  // A zoom mode saved when the start page was shown is put back as zoom mode 2
                  // once the real page's root arrives.
                  if (savedZoomMode != 0)
                  {
                    THJava.app.getCanvas().setZoomMode(2);
                    savedZoomMode = 0;
                  }
                  if (outputPage != null)
                  {
                    outputPage.reset();
                  }
                }
              }
              else
              {
                Box parent;
                // Child boxes are positioned relative to their parent when the parent is found;
                // otherwise the sent coordinates are used as they are.
                if ((parent = outputPage.findBox(parentId)) != null)
                {
                  x += parent.left;
                  y += parent.top + (parent.mode == 0 ? ActionBar.rowHeight : 0);
                }
              }
              Box box = new Box(id, x, y, width, height, contentWidth, contentHeight, parentId);
              box.flags = 1;
              outputPage.add(box);
              // The root box's node takes the focus and scroll saved from the canvas, so the page
              // can return to them.
              if (parentId == 0 && currentNode != null)
              {
                currentNode.focus = Screen2.savedFocus;
                currentNode.scroll = Screen2.savedScroll;
              }
              continue;
            }
            case 29:
            {
              // Open or close a child box
              if (readVarInt() == 0)
              {
                // A zero closes the current box and moves back to its parent.
                outputPage.current = outputPage.current.getParent();
                continue;
              }
              // Any other value opens a nested box with a generated id inside the current box, and
              // later items are placed in it until it is closed.
              int x = outputPage.current.left + (readVarInt() + 1 >> 1);
              int y = outputPage.current.top + (readVarInt() + 1 >> 1) + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int width = readVarInt() + 1 >> 1;
              int height = readVarInt() + 1 >> 1;
              int contentWidth = readVarInt() + 1 >> 1;
              int contentHeight = readVarInt() + 1 >> 1;
              Box box = new Box(boxIdCounter++, x, y, width, height, contentWidth, contentHeight, outputPage.current.mode + 1);
              box.flags = 1;
              outputPage.current.addChild(box);
              outputPage.current.addSubPanel(box);
              box.setParent(outputPage.current);
              outputPage.current = box;
              continue;
            }
            case 31:
            {
              // Scroll position
              int x = readVarInt() + 1 >> 1;
              int y = readVarInt() + 1 >> 1;
              if (outputPage == null)
              {
                outputPage = currentPage;
              }
              // A position outside the root box is ignored; otherwise y is clamped so the view
              // stops at the page bottom, so root height 1000, view 300 and y 900 give 700.
              if (outputPage.root != null && x <= outputPage.root.width && y <= outputPage.root.height)
              {
                if (y > outputPage.root.height - THJava.app.getCanvas().viewHeight)
                {
                  y = outputPage.root.height - THJava.app.getCanvas().viewHeight;
                }
                // A foreground slot scrolls now; a background slot keeps the position in its node
                // for when it is shown.
                if ((TabSlots.slotStates[currentSlot] & 2) != 0)
                {
                  currentPage = outputPage;
                  THJava.app.getCanvas().scrollTo(x, y);
                  continue;
                }
                if (currentNode != null)
                {
                  currentNode.x = x;
                  currentNode.y = y;
                }
              }
              continue;
            }
            case 36:
              // Only acts when Loader2 has a decoder; the optional URL falls back to the page
              // being built, then the shown page, then the slot's pending address.
              if (Loader2.decoder != null)
              {
                int len = -1;
                byte[] bs = null;
                try
                {
                  if ((len = readVarInt()) > 0)
                  {
                    bs = new byte[len];
                    reader.readFully(bs);
                  }
                }
                catch (Exception e)
                {
                }
                String url = "";
                if (len > 0)
                {
                  url = BitmapFont.decode(bs);
                }
                else if (outputPage != null)
                {
                  url = outputPage.getUrl();
                }
                else if (currentPage != null)
                {
                  url = currentPage.getUrl();
                }
                if (url == null)
                {
                  url = urls[currentSlot];
                }
                Loader2.currentUrl = Loader2.stripSession(url);
                Loader2.busy = false;
                // In download mode 0 the connection is closed here, and failures to close are
                // ignored.
                if (SettingsStore.downloadMode == 0)
                {
                  try
                  {
                    Loader2.connection.close();
                    Loader2.connection = null;
                  }
                  catch (Exception e)
                  {
                  }
                }
                THJava.connectionState = 2;
                // With several slots all tabs are cleared and a dialog is shown; with one slot the
                // active slot is brought forward and shown.
                if (THJava.slotCount > 1)
                {
                  TabSlots.clearAllTabs();
                  PageLoader.createWithActions(Strings.getString(126), Strings.getString(134), Strings.getString(19), 118, Strings.getString(20), 120, currentSlot).leftActive = false;
                }
                else
                {
                  TabSlots.clearAllTabs();
                  TabSlots.slotStates[THJava.activeSlot] |= 2;
                  THJava.app.showSlot();
                }
              }
              // Returns 36 rather than tick so callers can tell this ending apart, whether or not
              // a decoder was set.
              return 36L;
            case 42:
            {
              // Media item
              if (outputPage == null && (TabSlots.slotStates[currentSlot] & 2) != 0)
              {
                outputPage = currentPage;
              }
              int mode = readVarInt();
              // The player is inset by 4 on each side and, unlike most items, its coordinates are
              // truncated when halved.
              int x = outputPage.current.left + (readVarInt() >> 1) + 4;
              int y = outputPage.current.top + (readVarInt() >> 1) + 4 + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int width = (readVarInt() >> 1) - 8;
              int height = (readVarInt() >> 1) - 8;
              byte[] urlBytes = new byte[readVarInt()];
              reader.readFully(urlBytes);
              String url = BitmapFont.decode(urlBytes);
              // Mode 1 hands the URL to the platform, and mode 2 only gives the slot's existing
              // view a new source; neither creates an item.
              if (mode == 1)
              {
                try
                {
                  THJava.app.platformRequest(url);
                  continue;
                }
                catch (Exception e)
                {
                  Loader2.showError(currentSlot, Strings.getString(52), new Label("Failed to open media url = " + url));
                  continue;
                }
              }
              if (mode == 2)
              {
                if (TabSlots.slotViews[currentSlot] != null)
                {
                  TabSlots.slotViews[currentSlot].setSource(url);
                }
                continue;
              }
              if (mode == 3)
              {
                // Mode 3 always uses a 56-pixel area with status text.
                height = 56;
              }
              Rect controlsRect;
              // The control strip is 18 high and sits 22 above the bottom; for a strip 100 wide,
              // progressWidth is 25 and buttonWidth is (100 - 25) >> 2 = 18, so play, pause,
              // rewind and forward sit at 0, 18, 36 and 55 and the progress area starts at 73.
              int progressWidth = (controlsRect = new Rect(x + 4, y + height - 22, width - 8, 18)).right - controlsRect.left >> 2;
              int buttonWidth = controlsRect.right - controlsRect.left - progressWidth >> 2;
              Rect playRect = new Rect(controlsRect.left, controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
              Rect pauseRect = new Rect(controlsRect.left + buttonWidth, controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
              Rect progressRect = new Rect(controlsRect.left + (buttonWidth << 2) + 1, controlsRect.top, progressWidth + 1 + (controlsRect.right - controlsRect.left) % 4,
                  controlsRect.bottom - controlsRect.top + 1);
              VideoPlayer player = null;
              IconButton playButton = null;
              IconButton pauseButton = null;
              IconButton rewindButton = null;
              IconButton forwardButton = null;
              // A failure while building the player keeps whatever was created so far, and only a
              // created player gets its buttons attached.
              try
              {
                player = new VideoPlayer(x, y, width, height, url, outputPage.current);
                if (mode == 3)
                {
                  player.options |= 4;
                  player.statusText = Strings.getString(309);
                }
                else if (mode == 4)
                {
                  player.options |= 2;
                  player.mediaType = 1;
                }
                else
                {
                  player.options = 1;
                }
                player.volumeBar = progressRect;
                outputPage.add(player);
                playButton = new IconButton(playRect.left, playRect.top, playRect.width(), playRect.height(), player, outputPage.current, (byte) 1);
                outputPage.add(playButton);
                pauseButton = new IconButton(pauseRect.left, pauseRect.top, pauseRect.width(), pauseRect.height(), player, outputPage.current, (byte) 2);
                outputPage.add(pauseButton);
                Rect rewindRect = new Rect(controlsRect.left + (buttonWidth << 1), controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
                Rect forwardRect = new Rect(controlsRect.left + (buttonWidth << 1) + buttonWidth + 1, controlsRect.top, buttonWidth + 1,
                    controlsRect.bottom - controlsRect.top + 1);
                rewindButton = new IconButton(rewindRect.left, rewindRect.top, rewindRect.width(), rewindRect.height(), player, outputPage.current, (byte) 3);
                outputPage.add(rewindButton);
                forwardButton = new IconButton(forwardRect.left, forwardRect.top, forwardRect.width(), forwardRect.height(), player, outputPage.current, (byte) 4);
                outputPage.add(forwardButton);
              }
              catch (Exception e)
              {
              }
              finally
              {
                // Mode 5 starts playback at once and scrolls to centre the player if it is off
                // screen.
                if (mode == 5 && player != null)
                {
                  IconButton.pending = player;
                  player.playState = 1;
                  if (player.isOffscreen())
                  {
                    int scrollX = player.left - (THJava.app.getCanvas().viewWidth - player.getWidth() >> 1);
                    int scrollY;
                    // If centring would scroll above the page, the view instead starts one action
                    // bar row above the player.
                    if ((scrollY = player.top - (THJava.app.getCanvas().viewHeight - player.getHeight() >> 1)) < 0)
                    {
                      scrollY = player.top - ActionBar.rowHeight;
                    }
                    THJava.app.getCanvas().scrollTo(scrollX, scrollY);
                    player.muted = false;
                  }
                  // Save flag 2 starts loading unless lastSlot is 1; otherwise one of two
                  // confirmation dialogs asks first.
                  if ((SettingsStore.saveFlags & 2) == 2 && SettingsStore.lastSlot != 1)
                  {
                    player.startLoading();
                  }
                  else if (SettingsStore.lastSlot == 1 && !THJava.slotFlags2[THJava.activeSlot])
                  {
                    SettingsStore.lastSlot = 0;
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(239), Strings.getString(48), 149, Strings.getString(20), 133, THJava.activeSlot);
                  }
                  else
                  {
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(162), Strings.getString(48), 133, THJava.emptyText, 0, THJava.activeSlot);
                  }
                }
              }
              if (player == null)
              {
                continue;
              }
              player.playButton = playButton;
              player.pauseButton = pauseButton;
              player.rewindButton = rewindButton;
              player.forwardButton = forwardButton;
              continue;
            }
            case 43:
            {
              // Mail link
              byte[] address = null;
              int len;
              if ((len = readVarInt()) > 0)
              {
                address = new byte[len];
                reader.readFully(address);
              }
              int labelLen;
              String label;
              if ((labelLen = readVarInt()) > 0)
              {
                byte[] labelBytes = new byte[labelLen];
                reader.readFully(labelBytes);
                label = BitmapFont.decode(labelBytes);
              }
              else if ((label = outputPage.getTitle()) == null)
              {
                label = "";
              }
              // Long labels are cut to 22 characters plus "...", 25 in all.
              if (label.length() > 25)
              {
                label = label.substring(0, 22) + "...";
              }
              history.addFormControl(currentSlot, label, BitmapFont.decode(address));
              continue;
            }
            case 47:
            {
              // Five numbers and a URL are read and discarded to keep the stream aligned.
              readVarInt();
              readVarInt();
              readVarInt();
              readVarInt();
              readVarInt();
              int urlSize;
              if ((urlSize = readVarInt()) >= 0)
              {
                byte[] url = new byte[urlSize];
                reader.readFully(url);
              }
              continue;
            }
            case 71:
            {
              int x1 = outputPage.current.left + (readVarInt() + 1 >> 1);
              int y1 = outputPage.current.top + (readVarInt() + 1 >> 1) + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int x2 = outputPage.current.left + (readVarInt() + 1 >> 1);
              int y2 = outputPage.current.top + (readVarInt() + 1 >> 1) + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int x3 = outputPage.current.left + (readVarInt() + 1 >> 1);
              int y3 = outputPage.current.top + (readVarInt() + 1 >> 1);
              // The third point gets the row offset through this variable, so all three points
              // move by the same amount.
              int titleOffset = outputPage.current.mode == 0 ? ActionBar.rowHeight : 0;
              outputPage.add(new Triangle(x1, y1, x2, y2, x3, y3 + titleOffset, outputPage.current));
              continue;
            }
            case 74:
            {
              // Select box with a label
              int x = outputPage.current.left + (readVarInt() >> 1);
              int y = outputPage.current.top + (readVarInt() >> 1) + (outputPage.current.mode == 0 ? ActionBar.rowHeight : 0);
              int width = readVarInt() >> 1;
              int height = readVarInt() >> 1;
              int len;
              if ((len = readVarInt()) > 0)
              {
                byte[] options = new byte[len];
                reader.readFully(options);
                int labelLen = readVarInt();
                byte[] label = null;
                if (labelLen > 0)
                {
                  label = new byte[labelLen];
                  reader.readFully(label);
                }
                Triangle background = new Triangle(x, y, width, height, outputPage.current);
                // The label field takes 60% of the width; for width 200 the field is 120 wide and
                // the select starts at x + 121 with width 79.
                int fieldWidth = width * 60 / 100;
                if (label == null)
                {
                  label = "".getBytes();
                }
                TextField field;
                (field = new TextField(x, y, fieldWidth, height, 4, 2, label, outputPage.current, false, 0, 0, currentSlot)).locked = true;
                AlertItem select = new AlertItem(x + fieldWidth + 1, y, width - (fieldWidth + 1), height, options, outputPage.current, 0);
                select.variant |= 1;
                select.pathField = field;
                // The background is added before the field and select so it comes first in the
                // page's items.
                outputPage.add(background);
                outputPage.add(field);
                outputPage.add(select);
              }
              continue;
            }
            case 75:
            {
              byte[] text = new byte[readVarInt()];
              reader.readFully(text);
              if (!Loader2.isCancelled(currentSlot, cacheKey))
              {
                if (Screen2.overlay != null)
                {
                  Screen2.menuVisible = false;
                  Screen2.overlay.popScreen();
                }
                // Replies gathered so far move ahead of the pending commands and are cleared, so
                // the finally block does not also send them.
                if (replies.length() > 0)
                {
                  THJava.pendingCommands = replies + THJava.pendingCommands;
                  replies = "";
                }
                PageLoader.createWithActions(new Label(""), new Label(text), Strings.getString(158), 135, Strings.getString(18), 20, currentSlot).setResult(41);
              }
              continue;
            }
            case 77:
            {
              // Sub-op 1 stores a string package for a language; with no prompt entries yet, a
              // "<LN 0 8 mode>" request is queued.
              if (readVarInt() == 1)
              {
                int id = readVarInt();
                byte packageVersion = (byte) readVarInt();
                byte[] data = new byte[readVarInt()];
                reader.readFully(data);
                Strings.saveToStore(data, id, packageVersion);
                if (currentPage == null && (SettingsStore.historyChanged || history.favorites.size() != 0))
                {
                  reloadListPage = true;
                }
                if (BrowserStore.promptEntries.size() == 0)
                {
                  replies = replies + "<LN 0 8 " + BrowserStore.promptMode + ">\r\n";
                }
                continue;
              }
              // Otherwise the prompt list arrives as '|' separated groups of four: name, id,
              // status and version.
              BrowserStore.promptMode = (byte) readVarInt();
              readVarInt();
              byte[] data = new byte[readVarInt()];
              reader.readFully(data);
              Vector parts;
              int count = (parts = THJava.split(BitmapFont.decode(data), "|")).size();
              // A malformed group ends parsing, but the entries read before it are still saved.
              try
              {
                BrowserStore.promptEntries.removeAllElements();
                for (int i = 0; i < count; i += 4)
                {
                  BookmarkEntry entry;
                  (entry = new BookmarkEntry()).name = parts.elementAt(i).toString();
                  entry.id = Integer.valueOf(parts.elementAt(i + 1).toString()).byteValue();
                  entry.status = Integer.valueOf(parts.elementAt(i + 2).toString()).byteValue();
                  entry.version = Integer.valueOf(parts.elementAt(i + 3).toString()).byteValue();
                  // A newer variant of the language in use clears save flag 4.
                  if (Strings.languageId == entry.id && Strings.languageVariant < entry.status)
                  {
                    SettingsStore.saveFlags &= ~4;
                  }
                  BrowserStore.promptEntries.addElement(entry);
                }
              }
              catch (Exception e)
              {
              }
              BrowserStore.saveDprompts();
              continue;
            }
            case 79:
            {
              byte[] data = new byte[readVarInt()];
              reader.readFully(data);
              // Replaces server favorites; a start page being built is then reloaded in the
              // finally block.
              loadHistory(data, 0, history.favorites);
              if (outputPage != null && outputPage.type == 1)
              {
                reloadListPage = true;
              }
              continue;
            }
            case 80:
            {
              byte[] data = new byte[readVarInt()];
              reader.readFully(data);
              // Replaces the status bar records, with the same reload rule as op 79.
              loadHistory(data, 1, BrowserStore.statusBarRecords);
              if (outputPage != null && outputPage.type == 1)
              {
                reloadListPage = true;
              }
              continue;
            }
            case 81:
            {
              // Device data request
              String deviceData = null;
              int operation;
              // Operation 0 stores a list of property names and answers with their values;
              // operation 1 answers from the stored list; any other operation gives no reply.
              if ((operation = readVarInt()) == 0)
              {
                byte[] data = new byte[readVarInt()];
                reader.readFully(data);
                deviceData = saveDeviceData(data);
              }
              else if (operation == 1)
              {
                deviceData = readDeviceData();
              }
              if (deviceData != null)
              {
                String outputBuffer = "";
                // The reply is "<DD version length data>"; for example version 3 with data "~a~b~"
                // gives "<DD 3 5 ~a~b~>". It goes in front of the other replies.
                if (deviceData.length() > 0)
                {
                  outputBuffer = outputBuffer + "<DD " + storedVersion + " " + deviceData.length() + " " + deviceData + ">\r\n";
                }
                if (THJava.deviceDataExtra != null)
                {
                  outputBuffer = outputBuffer + THJava.deviceDataExtra;
                  THJava.deviceDataExtra = null;
                }
                replies = outputBuffer + replies;
              }
              continue;
            }
            case 90:
              THJava.fontRequest = null;
              // Fonts are only rebuilt after op 2 asked for it; running out of memory is flagged
              // and thrown on so the finally block lowers the text size.
              if (pendingLoad)
              {
                try
                {
                  SettingsStore.save();
                  resetFonts();
                }
                catch (OutOfMemoryError e)
                {
                  outOfMemory = true;
                  throw e;
                }
                if (currentPage == null)
                {
                  reloadListPage = true;
                }
              }
              continue;
            case 91:
              try
              {
                int mode = readVarInt();
                readVarInt();
                // Mode 7 means mode 2 served from cache.
                if (mode == 7)
                {
                  mode = 2;
                  currentPage.fromCache = true;
                }
                else
                {
                  currentPage.fromCache = false;
                }
                loadMode = mode;
                // Modes 0, 1, 3 and 4 carry the installed widget list, which the widgets panel
                // shows; mode 2 clears it, and mode 99 marks the page expired.
                if (mode == 0 || mode == 1 || mode == 3 || mode == 4)
                {
                  TabSlots.slotStates[currentSlot] |= 0x8000;
                  InstalledWidget.readFrom(reader);
                  // The widgets panel that asked for the list ("Loading...") shows it.
                  AccountList.needsRebuild = true;
                  AccountList.needsRepaint = true;
                  AccountList.rebuildLayout();
                }
                else if (mode == 2)
                {
                  InstalledWidget.clear();
                  Attachment.selectedItem = null;
                }
                else if (mode == 99)
                {
                  currentPage.expired = true;
                }
                continue;
              }
              catch (Exception e)
              {
                // If the list cannot be read while the start page's widget panel (list type 35) is
                // loading, the panel drops back to list type 34 with no widgets.
                if ((TabSlots.slotStates[currentSlot] & 1) != 0 && AccountList.activePanel != null && AccountList.activePanel.listType == 35 && AccountList.activePanel.loading)
                {
                  InstalledWidget.availableCount = 0;
                  InstalledWidget.availableWidgets = null;
                  AccountList.activePanel.listType = 34;
                  AccountList.needsRebuild = true;
                  AccountList.needsRepaint = true;
                  AccountList.rebuildLayout();
                }
                continue;
              }
            case 97:
            {
              // Download requests
              int count = readVarInt();
              // The download thread is created on first use and the decoder yields once after
              // starting it.
              if (DownloadManager.instance == null)
              {
                new Thread(new DownloadManager()).start();
                Thread.yield();
              }
              for (int i = 0; i < count; i++)
              {
                byte[] urlBytes = new byte[readVarInt()];
                reader.readFully(urlBytes);
                String url = BitmapFont.decode(urlBytes);
                int titleLen = readVarInt();
                pendingTitle = null;
                if (titleLen > 0)
                {
                  byte[] titleBytes = new byte[titleLen];
                  reader.readFully(titleBytes);
                  pendingTitle = BitmapFont.decode(titleBytes);
                }
                int typeLen = readVarInt();
                String type = "";
                if (typeLen > 0)
                {
                  byte[] typeBytes = new byte[typeLen];
                  reader.readFully(typeBytes);
                  type = BitmapFont.decode(typeBytes);
                }
                TabSlots.slotStates[currentSlot] |= 0x20;
                TabSlots.slotStates[currentSlot] |= 0x4000;
                // Each request is the URL, title, slot number as text and content type.
                String[] request =
                { url, pendingTitle, "" + currentSlot, type };
                DownloadManager.instance.enqueue(request);
              }
              // Download requests end the run.
              return tick;
            }
            default:
              continue;
          }
        }
      }
      catch (IOException ioe)
      {
        // End of stream is the normal end of a run; other read errors are thrown on.
        if (!(ioe instanceof EOFException))
        {
          throw ioe;
        }
      }
      catch (OutOfMemoryError oome)
      {
        // Image data (op 12) already reclaimed memory and skipped its bytes, so its error is
        // thrown on unchanged.
        if (op == 12)
        {
          throw oome;
        }
        THJava.reclaimMemory(THJava.memoryReserve, null);
        // The first alert is shown; only when it returns false and font rebuilding ran out of
        // memory is the second alert shown as well.
        if (!Screen2.showConfirmAlert(0) && outOfMemory)
        {
          Screen2.showConfirmAlert(1);
        }
        else
        {
          outOfMemory = false;
        }
      }
      catch (Exception e)
      {
        // Any other failure ends the run with the current tick; the finally block still runs.
        return tick;
      }
      finally
      {
        // A run that ends inside a nested stream pops it so the next run starts on the outer
        // stream.
        if (streamDepth != 0)
        {
          reader.pop();
          reader.clear();
          streamDepth = 0;
        }
        if (colors != null)
        {
          colors.removeAllElements();
        }
        if (reloadListPage)
        {
          if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0)
          {
            // Reloads the start page using the active slot's two tab bits; with navState 8 and
            // slot 1 that is tab 2.
            Loader2.reload(navState >> (THJava.activeSlot << 1) & 3, false);
          }
        }
        else if (outputPage != null && (outputPage.root == null || outputPage.root.children.size() < 7))
        {
          // Give an almost empty page a white background
          int width = THJava.app.getCanvas().getBuffer().getWidth();
          int height = THJava.app.getCanvas().getBuffer().getHeight();
          if (outputPage.root == null)
          {
            outputPage.width = width;
            outputPage.height = height;
            Box box = new Box(0, 0, 0, width, height, width, height, 0);
            box.flags = 1;
            outputPage.add(box);
          }
          int count = outputPage.root.children.size();
          int i;
          for (i = 0; i < count && !(outputPage.root.children.elementAt(i) instanceof Triangle); i++)
          {
          }
          if (count == i)
          {
            outputPage.add(new ColorSwatch(0xffffff));
            outputPage.add(new Triangle(0, 0, width, height, outputPage.current));
          }
        }
        // The page is published to the canvas only for the active slot.
        if (THJava.activeSlot == currentSlot && outputPage != null)
        {
          currentPage = outputPage;
        }
        if (replies.length() > 0)
        {
          THJava.sendCommand(currentSlot, replies);
        }
        if (outOfMemory)
        {
          // After running out of memory the text size drops to 6 in single column layout,
          // otherwise 5.
          THJava.app.setTextSize("", THJava.singleColumn ? 6 : 5);
          SettingsStore.save();
        }
      }
      return tick;
    }
    catch (Throwable t)
    {
      // The unchecked rethrow lets IOException leave a method that declares none.
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Reads a 2-byte big-endian length and that many bytes of state into the settings; bytes 0x01
   * 0x02 give 258. A zero length leaves the stored state alone, and errors are ignored.
   */
  private static void readStateData()
  {
    try
    {
      int size;
      if ((size = (reader.readByte() & 0xff) << 8 | reader.readByte() & 0xff) > 0)
      {
        SettingsStore.stateData = new byte[size];
        reader.readFully(SettingsStore.stateData);
        SettingsStore.save();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Responses 1 and 2 are refused with a dialog when there are no favorites or the last one came
   * from the server (type 2).
   */
  public static void handleCommand(int response)
  {
    int histSize = history.favorites.size();
    if ((response == 1 || response == 2) && (histSize == 0 || ((EntryData) history.favorites.elementAt(histSize - 1)).type == 2))
    {
      PageLoader.create(Strings.getString(58), Strings.getString(317), 1, response == 1 ? 202 : 0, 0, THJava.activeSlot);
      return;
    }
    switch (response)
    {
      case 0:
      case 1:
      case 3:
      case 13:
        // Responses 1, 3 and 13 read state data first, and 13 then behaves as 0; 0 sends message
        // type 5, 1 sends 6 and 3 sends 7.
        if (response != 0)
        {
          readStateData();
        }
        if (response == 13)
        {
          response = 0;
        }
        startLoader(response, (byte) (response == 0 ? 5 : response == 1 ? 6 : 7));
        return;
      case 2:
        if (THJava.cacheEnabled)
        {
          new ListMenu(new Label[]
          { Strings.getString(51), Strings.getString(5) }, Strings.getString(310), 0, 39, THJava.activeSlot).onShow();
          return;
        }
        PageLoader.create(Strings.getString(58), Strings.getString(318), 1, 0, 0, THJava.activeSlot);
        return;
      case 4:
        if (THJava.cacheEnabled)
        {
          DownloadTask.setBasePath(BrowserStore.rootDir);
          DownloadTask.startListing((byte) 4, THJava.activeSlot);
          return;
        }
        PageLoader.create(Strings.getString(58), Strings.getString(318), 1, 0, 0, THJava.activeSlot);
        return;
      case 7:
        // Response 7 starts a loader only when the loader state can be read.
        if (Loader2.readState(reader))
        {
          startLoader(response, (byte) 8);
          return;
        }
        break;
      case 10:
        SettingsStore.stateData = null;
        startLoader(response, (byte) 11);
        return;
      case 14:
        readStateData();
        startLoader(response, (byte) 8);
        break;
      default:
        break;
    }
  }

  /**
   * Builds a request header of the form "<MC> <FN 4 fvrt> <FD n " and a total length, then starts
   * a Loader2 thread for the active slot.
   */
  private static void startLoader(int respCode, byte msgType)
  {
    try
    {
      Loader2 loader = null;
      DataInputStream historyStream = null;
      if (respCode != 0 && respCode != 1)
      {
        // Codes 3 and 10 send "<FD 5 " with length 1 + 9 + 4 = 14, the 9 being the closing
        // ">\r\n<BW>\r\n"; codes 7 and 14 add a one-byte body of 2 or 5 and send "<FD 6 " with
        // length 15.
        if (respCode == 3 || respCode == 7 || respCode == 10 || respCode == 14)
        {
          byte[] headerPrefix;
          if (respCode != 7 && respCode != 14)
          {
            headerPrefix = "<MC>\r\n<FN 4 fvrt>\r\n<FD 5 ".getBytes();
          }
          else
          {
            byte[] body = new byte[1];
            body[0] = (byte) (respCode == 7 ? 2 : 5);
            historyStream = new DataInputStream(new ByteArrayInputStream(body));
            headerPrefix = "<MC>\r\n<FN 4 fvrt>\r\n<FD 6 ".getBytes();
          }
          int length = 1 + ">\r\n<BW>\r\n".length() + 4;
          int extra = historyStream != null ? historyStream.available() : 0;
          loader = new Loader2(historyStream, headerPrefix, length + extra);
        }
      }
      else
      {
        // Codes 0 and 1 include state: code 1 takes the size from Loader2.writeState, code 0 the
        // stored state data. A state of 100 bytes gives length 105 and total 114.
        history.stateSize = respCode == 1 ? Loader2.writeState(null) : SettingsStore.stateData != null ? SettingsStore.stateData.length : 0;
        int length = 1 + history.stateSize + 4;
        byte[] headerPrefix = ("<MC>\r\n<FN 4 fvrt>\r\n<FD " + length + " ").getBytes();
        int total = length + ">\r\n<BW>\r\n".length();
        loader = new Loader2(null, headerPrefix, total);
      }
      loader.messageType = msgType;
      // The slot number is placed in both halves of the mask, so slot 2 gives 0x20002.
      loader.slotMask = THJava.activeSlot << 16 & ~0xffff | THJava.activeSlot;
      Loader2.loaders[THJava.activeSlot] = loader;
      loader.running = true;
      new Thread(loader).start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Compares major digit and minor number: service "2.15" against app "2.9.1" gives minor 15 > 9,
   * so true. An app version with a single dot still reads its minor from index 2.
   */
  public static boolean isUpdateAvailable()
  {
    if (version != null && updateUrl != null)
    {
      int serviceMajor = Integer.parseInt(version.substring(0, 1));
      int serviceMinor = Integer.parseInt(version.substring(2));
      // The app's minor part ends at the next dot after index 2, or at index 3 when there is none.
      int minorEnd = Math.max(appVersion.indexOf(".", 2), 3);
      int midletMajor = Integer.parseInt(appVersion.substring(0, 1));
      int midletMinor = Integer.parseInt(appVersion.substring(2, minorEnd));
      if (serviceMajor == midletMajor && serviceMinor > midletMinor || serviceMajor > midletMajor)
      {
        return true;
      }
      return false;
    }
    return false;
  }

  public static void showUpdateDialog()
  {
    Label message = Label.concat(Label.concat(Strings.getString(101), new Label(version)), Strings.getString(102));
    // The address is kept until the user answers the dialog.
    pendingUrl = updateUrl;
    PageLoader.create(Strings.getString(58), message, 3, 110, 111, THJava.activeSlot).leftLabel = Strings.getString(218);
  }

  private static boolean checkUpdate()
  {
    if (isUpdateAvailable())
    {
      showUpdateDialog();
      return true;
    }
    return false;
  }

  /**
   * Stores the clip of the graphics set by setGraphics.
   */
  public static void saveClip()
  {
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipW = graphics.getClipWidth();
    clipH = graphics.getClipHeight();
  }

  public static void restoreClip()
  {
    graphics.setClip(clipX, clipY, clipW, clipH);
  }

  public static void resetFonts()
  {
    // The old switches and cached glyphs are released and a collection requested before the new
    // fonts are built.
    smallFontSwitch = null;
    mediumFontSwitch = null;
    largeFontSwitch = null;
    BitmapFont.clearCache();
    System.gc();
    int[] fontSizes = BitmapFont.getSizes();
    smallFont = new BitmapFont(fontSizes[0], 0, fontCacheMode);
    mediumFont = new BitmapFont(fontSizes[1], 0, fontCacheMode);
    largeFont = new BitmapFont(fontSizes[2], 0, fontCacheMode);
    // Screens 160 pixels wide or less use the medium size for the extra large font.
    xlargeFont = new BitmapFont(fontSizes[THJava.app.getCanvas().viewWidth <= 160 ? 1 : 2], 0, fontCacheMode);
    activeFont = smallFont;
    // Soft key, menu and dialog fonts are rebuilt from the same sizes so all UI text follows the
    // new profile.
    SoftKeyBar.smallFont = SoftKeyBar.createFont(0);
    SoftKeyBar.menuFont = SoftKeyBar.createFont(1);
    if (SoftKeyBar.instance != null)
    {
      SoftKeyBar.instance.layout();
    }
    ListMenu.font = SoftKeyBar.smallFont;
    ListMenu.titleFont = SoftKeyBar.menuFont;
    PageLoader.bodyFont = SoftKeyBar.smallFont;
    PageLoader.titleFont = SoftKeyBar.menuFont;
    smallFontSwitch = new ThemeChooser(fontSizes[0]);
    mediumFontSwitch = new ThemeChooser(fontSizes[1]);
    largeFontSwitch = new ThemeChooser(fontSizes[2]);
    sizes = fontSizes;
  }

  /**
   * Counts favorites in the open folder or with no folder, plus folders, against history entries,
   * adds 10 spare rows, and sizes each row as font height plus 10. For example 5 visible, 2
   * folders, 3 history entries, font height 20 and action bar 24 give 17 × 30 + 24 + 30 = 564. The
   * result is at least the screen height.
   */
  public static int computePageHeight()
  {
    int screenHeight = THJava.app.getCanvas().getBuffer().getHeight();
    int visibleEntries = 0;
    int entryCount = history.favorites.size();
    int settingsCount = history.history.size();
    int rowHeight = selectFont(2, false).getHeight();
    for (int i = 0; i < entryCount; i++)
    {
      EntryData entry;
      if ((entry = (EntryData) history.favorites.elementAt(i)) != null
          && (entry.folder == null || "".equals(entry.folder) || entry.folder.equals(AccountList.openFolder)))
      {
        visibleEntries++;
      }
    }
    int rows = Math.max(visibleEntries + history.favFolders.size(), settingsCount);
    rows += 10;
    // An expanded saved pages list adds one font row per saved page, since savePages holds three
    // entries per page.
    return Math.max(rows * (rowHeight + 10) + (AccountList.expanded ? rowHeight * BrowserStore.savePages.size() / 3 : 0) + ActionBar.rowHeight + 30, screenHeight);
  }

  static void ensureFonts()
  {
    if (smallFont == null || mediumFont == null || largeFont == null)
    {
      resetFonts();
    }
  }

  /**
   * Moves progress by the share of the remaining percent that tick is of the total; with 40%
   * shown, tick 30 and total 100 it adds 18, capped at the remainder. tick is a long, so the
   * product does not overflow.
   */
  private void updateProgress(int totalProgress)
  {
    int remaining = 100 - THJava.app.progressBar.value[currentSlot];
    int progress;
    if ((progress = (int) (tick * remaining / totalProgress)) > remaining)
    {
      progress = remaining;
    }
    THJava.app.progressBar.setProgress(currentSlot, progress);
    lastTick = tick;
  }

  /**
   * Saves the canvas offsets relative to its scroll position.
   */
  public static void saveScrollState()
  {
    offsetX = THJava.app.getCanvas().offsetX - THJava.app.getCanvas().scrollX;
    offsetY = THJava.app.getCanvas().scrollOffsetY - THJava.app.getCanvas().scrollY;
    savedStepY = THJava.app.getCanvas().stepY;
    savedOverviewOffsetY = THJava.app.getCanvas().overviewOffsetY;
    if (THJava.app.getCanvas().mode != 0)
    {
      savedOverviewOffsetY += ActionBar.rowHeight;
    }
  }

  /**
   * Screen-sized page with a root box and a white fill, used as an empty placeholder page.
   */
  static Page createBlankPage()
  {
    Page page = new Page((byte) 0);
    int width = THJava.app.getCanvas().screenWidth;
    int height = THJava.app.getCanvas().screenHeight;
    page.width = width;
    page.height = height;
    page.url = Strings.getString(150).toString();
    page.title = Strings.getString(58).toString();
    page.metaData = null;
    Box box = new Box(0, 0, 0, width, height, width, height, 0);
    box.flags = 1;
    page.add(box);
    page.add(new ColorSwatch(0xffffff));
    page.add(new Triangle(0, 0, width, height, page.current));
    return page;
  }

  static void switchToPage(int selectedTab)
  {
    // Wait for the slot to finish loading
    while (pendingLoad && TabSlots.findBusySlot() >= 0)
    {
      Drawing.sleep(100);
    }
    Page oldPage = currentPage;
    currentPage = null;
    slotBusy[THJava.activeSlot] = false;
    // A slot that showed a stored page file restores that page's text size, and page id 65535
    // becomes -1.
    if (THJava.cacheEnabled && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0)
    {
      SettingsStore.textSize = TabSlots.slotTextSizes[THJava.activeSlot];
      resetFonts();
      if ((THJava.currentPageId = TabSlots.slotIds[THJava.activeSlot] & 0xffff) == 65535)
      {
        THJava.currentPageId = -1;
      }
    }
    // Two bits of tab state per slot
    int shift = THJava.activeSlot << 1;
    // Only this slot's two bits change; for slot 1 and tab 2 the shift is 2, bits 2 and 3 are
    // cleared and 8 is set.
    navState = (byte) ((navState &= ~(3 << shift)) | (selectedTab & 3) << shift & 3 << shift);
    if (TabSlots.slotViews[THJava.activeSlot] != null)
    {
      TabSlots.slotViews[THJava.activeSlot].setSource("stop");
      VideoPlayer.playing = false;
      TabSlots.slotViews[THJava.activeSlot].release();
      TabSlots.slotViews[THJava.activeSlot] = null;
    }
    if (!THJava.initialized)
    {
      THJava.startSession();
    }
    ensureFonts();
    THJava.tabBar = new ActionBar(THJava.app.getCanvas().viewWidth);
    Screen2 canvas = THJava.app.getCanvas();
    Screen2.originOffset = ActionBar.rowHeight - (-canvas.scrollY + canvas.scrollOffsetY);
    SlotState.scroll[THJava.activeSlot] = 0;
    int rowY = ActionBar.rowHeight;
    TabSlots.slotStates[THJava.activeSlot] |= 0x10;
    THJava.currentSubType = 0;
    THJava.currentSubFlags = 0;
    if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0)
    {
      // For a foreground slot with a known node, the old page's scroll is stored in the node so
      // returning to the page restores it.
      if ((TabSlots.slotStates[THJava.activeSlot] & 2) != 0 && (TabSlots.findNode(THJava.activeSlot, THJava.currentPageId) != null || TabSlots.pendingNodes[THJava.activeSlot] != null))
      {
        TabSlots node;
        if (TabSlots.pendingNodes[THJava.activeSlot] != null)
        {
          node = TabSlots.pendingNodes[THJava.activeSlot];
        }
        else
        {
          node = TabSlots.findNode(THJava.activeSlot, THJava.currentPageId);
        }
        if (oldPage != null && oldPage.root != null)
        {
          node.x = oldPage.root.getScreenX() + THJava.app.getCanvas().scrollX;
          node.y = oldPage.root.getScreenY() + THJava.app.getCanvas().scrollY;
          node.stepY = THJava.app.getCanvas().stepY;
          node.overviewOffsetY = THJava.app.getCanvas().overviewOffsetY;
          // Outside canvas mode 0 the stored y leaves out the action bar row, clamped at 0.
          if (canvas.mode != 0)
          {
            node.y -= ActionBar.rowHeight;
            node.y = node.y < 0 ? 0 : node.y;
          }
          oldPage.clearSearchButton();
        }
      }
      TabSlots.selectNode(THJava.activeSlot, -1);
    }
    else
    {
      THJava.currentSubType = 0;
      THJava.currentSubFlags = 0;
    }
    Screen2.cursorMode = 0;
    Screen2.focusedWidget = null;
    String title = "";
    byte[] metaData = null;
    // The old page's URL, title and meta data carry over to the start page unless it was a stored
    // page file.
    if (oldPage != null && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) == 0)
    {
      lastPageUrls[THJava.activeSlot] = oldPage.getUrl();
      title = oldPage.title;
      metaData = oldPage.metaData;
    }
    TabSlots.slotStates[THJava.activeSlot] &= ~0x2000;
    colorCount = 0;
    if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0)
    {
      savedZoomMode = (byte) THJava.app.getCanvas().mode;
    }
    THJava.app.getCanvas().setZoomMode(0);
    activeFont = selectFont(1, false);
    currentPage = new Page((byte) 1);
    // Flags 1 and 2 mark the slot as showing the start page in the foreground.
    TabSlots.slotStates[THJava.activeSlot] |= 3;
    TabSlots.slotStates[THJava.activeSlot] &= 0xff7f;
    if ((TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0)
    {
      THJava.app.handleCommand(THJava.activeSlot, 97);
    }
    if (THJava.pendingLinkMove)
    {
      THJava.cancelLinkMove();
    }
    if ((Screen2.flags & 2) < 2)
    {
      THJava.app.getCanvas().resetView();
    }
    int pageWidth = THJava.app.getCanvas().viewWidth;
    int pageHeight = computePageHeight();
    int rowHeight = selectFont(2, false).getHeight();
    currentPage.width = pageWidth;
    currentPage.height = pageHeight;
    if (lastPageUrls[THJava.activeSlot] != null)
    {
      currentPage.url = lastPageUrls[THJava.activeSlot];
      currentPage.title = title;
      currentPage.metaData = metaData;
    }
    int screenWidth = THJava.app.getCanvas().getBuffer().getWidth();
    int screenHeight = THJava.app.getCanvas().getBuffer().getHeight();
    Box box = new Box(0, 0, 0, screenWidth, screenHeight, pageWidth, pageHeight, 0);
    box.flags = 1;
    currentPage.add(box);
    ColorSwatch white = new ColorSwatch(0xffffff);
    currentPage.add(white);
    Triangle fillBox = new Triangle(0, 0, pageWidth, pageHeight, currentPage.current);
    currentPage.add(fillBox);
    // Controls start 14 below the action bar row; separator lines follow 4 below the address bar.
    rowY += 14;
    int lineY = rowY + (layoutButtons(box, rowY, true) + 4);
    // Horizontal separator
    ColorSwatch darkGrey = new ColorSwatch(0x808080);
    ColorSwatch lightGrey = new ColorSwatch(0xc0c0c0);
    currentPage.add(darkGrey);
    Triangle darkLine = new Triangle(0, lineY + 4, THJava.app.getCanvas().viewWidth, 1, currentPage.current);
    currentPage.add(darkLine);
    currentPage.add(lightGrey);
    Triangle lightLine = new Triangle(0, lineY + 5, THJava.app.getCanvas().viewWidth, 1, currentPage.current);
    currentPage.add(lightLine);
    lineY += 10;
    // Three tabs share the width; left to right they are tab types 0, 2 and 1.
    int tabWidth = screenWidth / 3;
    // The list panel's items start after the three tabs added below.
    int firstIndex = currentPage.root.children.size() + 3;
    AccountList item;
    (item = new AccountList(0, lineY, tabWidth - 2, rowHeight + 6, (byte) 0, selectedTab == 0, firstIndex, box)).flags = 1;
    currentPage.add(item);
    int xPos = tabWidth;
    (item = new AccountList(xPos, lineY, tabWidth - 2, rowHeight + 6, (byte) 2, selectedTab == 2, firstIndex, box)).flags = 1;
    currentPage.add(item);
    (item = new AccountList(xPos + tabWidth, lineY, tabWidth, rowHeight + 6, (byte) 1, selectedTab == 1, firstIndex, box)).flags = 1;
    currentPage.add(item);
    if (AccountList.activePanel != null && AccountList.activePanel.mode == 1)
    {
      AccountList.activePanel.listType = slotListTypes[THJava.activeSlot] == 0 ? 34 : slotListTypes[THJava.activeSlot];
      AccountList.activePanel.focusItem = slotFocusItems[THJava.activeSlot];
    }
    AccountList.rebuildLayout();
    Screen2.clearSplash();
    THJava.app.getCanvas().updateSoftKeys();
    THJava.app.getCanvas().setLoading(false);
    TabSlots.slotStates[THJava.activeSlot] &= ~0x10;
  }

  /**
   * Lays out the address field, search field and go button in one row and returns the address
   * field's height. When addToBox is false the fields go to the app instead of the page.
   */
  static int layoutButtons(Box box, int rowY, boolean addToBox)
  {
    int space;
    // The button is space / 10 clamped to 19..25, plus 9 with more than one status bar record;
    // viewWidth 240 gives space 228, button 22, text 68, address 136, search at 144 and button at
    // 212.
    int buttonWidth = Math.min(Math.max((space = THJava.app.getCanvas().viewWidth - 12) / 10, 19), 25);
    if (BrowserStore.statusBarRecords.size() > 1)
    {
      buttonWidth += 9;
    }
    int textWidth;
    int buttonAreaWidth = (textWidth = (space - buttonWidth) / 3) << 1;
    // Address bar
    TextField address;
    (address = new TextField(4, rowY, buttonAreaWidth, 0, 0, 2, BitmapFont.encode("www."), currentPage.current, false, 0, 0, THJava.activeSlot)).flags = 1;
    if (addToBox)
    {
      currentPage.add(address);
      AccountList.addressField = address;
    }
    else
    {
      AccountList.addressField = address;
    }
    TextField search;
    (search = new TextField(buttonAreaWidth + 8, rowY, textWidth, 0, 6, 2, BitmapFont.encode(""), currentPage.current, false, 0, 0, THJava.activeSlot)).flags = 1;
    if (addToBox)
    {
      currentPage.add(search);
    }
    else
    {
      THJava.app.searchField = search;
    }
    Attachment button;
    (button = new Attachment(buttonAreaWidth + 8 + textWidth, rowY, buttonWidth, address.getHeight(), null, box, "", THJava.emptyText,
        THJava.app.getCanvas().searchImage, false, false)).itemType = 4;
    button.flags = 1;
    button.setFontStyle(2, false);
    button.setTextColor(0xA8DCE8);
    if (addToBox)
    {
      currentPage.add(button);
      currentPage.searchButton = button;
    }
    else
    {
      // Outside the page the button is moved down 5 and made 5 taller.
      button.top += 5;
      button.setHeight(button.getHeight() + 5);
      THJava.app.goButton = button;
    }
    return address.getHeight();
  }

  public static void setReader(ByteSource bs)
  {
    reader = bs;
  }

  public static ByteSource getReader()
  {
    return reader;
  }

  /**
   * read() returns -1 at end of stream, and that byte has its high bit set, so the loop stops
   * instead of spinning.
   */
  static final int readVarIntStream(InputStream stream)
  {
    try
    {
      int output = 0;
      byte nextByte;
      do
      {
        nextByte = (byte) stream.read();
        output = output << 7 | nextByte & 0x7f;
      }
      while ((nextByte & 0x80) == 0);
      return output;
    }
    catch (Throwable t)
    {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Reads a 4-byte header, then records; listKind 0 refreshes server favorites and listKind 1 the
   * status bar records. The header is saved in the finally block, as 0 on failure.
   */
  private static void loadHistory(byte[] data, int listKind, Vector entries)
  {
    int header = 0;
    try
    {
      header = data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3];
      ByteArrayInputStream in = new ByteArrayInputStream(data, 4, data.length - 4);
      if (listKind == 0)
      {
        // Only server favorites (type 2) are replaced; the user's own entries stay.
        for (int i = entries.size() - 1; i >= 0; i--)
        {
          if (((EntryData) entries.elementAt(i)).type == 2)
          {
            entries.removeElementAt(i);
          }
        }
        BrowserStore.favName = "";
        // A mask of 0 means no server favorites, and the finally block still runs.
        if ((BrowserStore.favMask = readVarIntStream(in)) == 0)
        {
          return;
        }
        int nameLen;
        if ((nameLen = readVarIntStream(in)) > 0)
        {
          byte[] name = new byte[nameLen];
          in.read(name);
          BrowserStore.favName = BitmapFont.decode(name);
        }
        else
        {
          BrowserStore.favName = "";
        }
      }
      int historyEntries = readVarIntStream(in);
      if (listKind == 1)
      {
        BrowserStore.statusBarRecords.removeAllElements();
        // The status bar index is 0 when records arrive and -1 when there are none.
        if (historyEntries > 0)
        {
          BrowserStore.statusBarIndex = 0;
        }
        else
        {
          BrowserStore.statusBarIndex = -1;
        }
      }
      for (int i = 0; i < historyEntries; i++)
      {
        EntryData entry = new EntryData();
        byte[] name = new byte[readVarIntStream(in)];
        in.read(name);
        entry.title = BitmapFont.decode(name);
        if (listKind == 0)
        {
          byte[] url = new byte[readVarIntStream(in)];
          in.read(url);
          entry.url = BitmapFont.decode(url);
          entry.type = 2;
        }
        entry.id = readVarIntStream(in);
        entry.data = new byte[readVarIntStream(in)];
        in.read(entry.data);
        // Entries go in at the front in stream order, ahead of existing ones.
        entries.insertElementAt(entry, i);
      }
    }
    catch (Exception e)
    {
      header = 0;
    }
    finally
    {
      if (listKind == 0)
      {
        BrowserStore.favIndex = header;
        BrowserStore.favoritesDirty = true;
        history.flushFavorites();
      }
      if (listKind == 1)
      {
        BrowserStore.statusBarPos = header;
        BrowserStore.saveStatusBar();
      }
    }
  }

  /**
   * Reads the stored property names and returns their current values, separated by '~'.
   */
  static String readDeviceData()
  {
    String output = "";
    try
    {
      RecordStore recstore = RecordStore.openRecordStore("devicedata", true);
      int records = recstore.getNumRecords();
      // Record 1 holds the version and each later record a property name, so names a and b give
      // "~va~vb~". A blank record gives an empty value, and fewer than two records give an empty
      // string.
      if (records > 1)
      {
        output = "~";
        storedVersion = Integer.parseInt(new String(recstore.getRecord(1)));
        for (int i = 2; i <= records; i++)
        {
          String vals = new String(recstore.getRecord(i)).trim();
          if (vals.length() > 0)
          {
            vals = System.getProperty(vals);
            if (vals == null || vals.equals("null"))
            {
              vals = "";
            }
          }
          output = output + vals + "~";
        }
      }
      recstore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
    if (output == null)
    {
      output = "";
    }
    return output;
  }

  /**
   * Parses data in the format <version>~field1|field2~ ... ~fieldn~, stores the
   * property names and returns the property values separated by '~'.
   */
  private static String saveDeviceData(byte[] details)
  {
    String returnStr = "";
    try
    {
      // First 4 bytes are the version; the rest must start and end with '~', otherwise null is
      // returned and nothing is stored.
      int ver = details[0] << 24 | details[1] << 16 | details[2] << 8 | details[3];
      returnStr = "~";
      String encString = new String(details, 4, details.length - 4);
      boolean terminateFlag = false;
      int stringLength = encString.length();
      if (encString.charAt(stringLength - 1) == '~' && encString.charAt(0) == '~')
      {
        String rest = encString.substring(encString.indexOf('~') + 1);
        try
        {
          // The store is replaced wholesale on each call.
          RecordStore.deleteRecordStore("devicedata");
        }
        catch (Exception ignored)
        {
        }
        RecordStore recstore = RecordStore.openRecordStore("devicedata", true);
        byte[] versionBytes = Integer.toString(ver).getBytes();
        recstore.addRecord(versionBytes, 0, versionBytes.length);
        storedVersion = ver;
        while (!terminateFlag)
        {
          int pipeInd = rest.indexOf('|');
          int tildeInd = rest.indexOf('~');
          if (pipeInd == -1 && tildeInd == -1)
          {
            break;
          }
          String nameOfProp;
          String value;
          // Names before '|' are alternatives: the first with a real value is stored and the rest
          // of its group skipped, and an empty or "null" value moves on to the next one.
          if (pipeInd != -1 && pipeInd < tildeInd)
          {
            if ((value = System.getProperty(nameOfProp = rest.substring(0, pipeInd))) != null && (value.equals("null") || value.equals("")))
            {
              value = null;
            }
          }
          else if ((value = System.getProperty(nameOfProp = rest.substring(0, tildeInd))) == null || value.equals("null"))
          {
            value = " ";
          }
          if (value != null)
          {
            // A missing value is stored as a space, otherwise the property name is stored
            byte[] record;
            if (value.equals(" "))
            {
              record = value.getBytes();
            }
            else
            {
              record = nameOfProp.getBytes();
            }
            recstore.addRecord(record, 0, record.length);
            returnStr = returnStr + value.trim() + "~";
            // After a stored value the position jumps to the group's '~' so remaining alternatives
            // are skipped.
            pipeInd = tildeInd;
          }
          if (pipeInd + 1 >= stringLength)
          {
            terminateFlag = true;
            continue;
          }
          stringLength -= pipeInd + 1;
          rest = rest.substring(pipeInd + 1);
        }
        recstore.closeRecordStore();
        return returnStr;
      }
      return null;
    }
    catch (Exception ex)
    {
    }
    return returnStr;
  }

  public static void clearFonts()
  {
    smallFont = null;
    mediumFont = null;
    largeFont = null;
    activeFont = null;
  }

  /**
   * Applies one control op and returns true when the run must end.
   */
  private boolean handleControlOp(int op) throws Exception
  {
    switch (op)
    {
      case 0:
      {
        // A greeting after the first op stops the run; a greeting the app refuses also stops it.
        if (opCount > 1)
        {
          stopRequested = true;
          break;
        }
        byte[] greeting = new byte[readVarInt()];
        reader.readFully(greeting);
        if (!THJava.app.acceptGreeting(greeting))
        {
          stopRequested = true;
        }
        break;
      }
      case 2:
      {
        // Font data
        int profileId = readVarInt();
        byte language = (byte) readVarInt();
        int fontId;
        if ((fontId = readVarInt()) != 0)
        {
          pendingLoad = true;
          int len;
          byte[] data = new byte[len = readVarInt()];
          reader.readFully(data);
          RecordStore store = null;
          String storeName;
          if (language == 0)
          {
            storeName = "FontData" + fontId;
          }
          else
          {
            storeName = "FontDatalpk" + language + "_" + fontId;
          }
          try
          {
            RecordStore.deleteRecordStore(storeName);
          }
          catch (Exception e)
          {
          }
          try
          {
            (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, len);
            if (language > 0)
            {
              markLanguageInstalled(profileId, language);
            }
          }
          catch (RecordStoreFullException e)
          {
            // Free space and try again
            try
            {
              if (store != null)
              {
                store.closeRecordStore();
              }
              store = null;
            }
            catch (Exception e2)
            {
            }
            BitmapFont.deleteFonts(profileId);
            try
            {
              (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, len);
              if (language > 0)
              {
                markLanguageInstalled(profileId, language);
              }
            }
            catch (Exception e2)
            {
              if (store != null)
              {
                store.closeRecordStore();
              }
              // If profile 1 still does not fit while caching is on, caching is turned off for
              // good, all fonts deleted and the page reloaded.
              if (e2 instanceof RecordStoreFullException && profileId == 1 && fontCacheMode != 0)
              {
                fontCacheMode = 0;
                SettingsStore.saveFlags |= 0x10;
                BitmapFont.deleteFonts(-1);
                reloadPage();
                TabSlots.slotStates[currentSlot] |= 0x20;
                TabSlots.slotStates[currentSlot] &= 0xffef;
              }
              if (language > 0)
              {
                BitmapFont.removeLanguage(language);
              }
            }
          }
          catch (Exception e)
          {
            // Any other failure reloads the page, with a default previous page set when the slot
            // had none.
            if (lastPageUrls[currentSlot] == null)
            {
              lastPageUrls[currentSlot] = "www.google.com";
            }
            reloadPage();
            TabSlots.slotStates[currentSlot] |= 0x20;
            TabSlots.slotStates[currentSlot] &= 0xffef;
            break;
          }
          try
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
          catch (Exception e)
          {
          }
        }
        else if (SettingsStore.textSize != profileId)
        {
          pendingLoad = true;
        }
        SettingsStore.textSize = (byte) profileId;
        break;
      }
      case 11:
        try
        {
          // Pushes the reader and reads the nested stream on its own thread; op 41 pops it.
          reader.push();
          new Thread(reader).start();
          streamDepth++;
          break;
        }
        catch (Exception e)
        {
          break;
        }
      case 17:
      {
        int subType = readVarInt();
        int subFlags = readVarInt();
        if (subType != 1 && THJava.slotFlags2[currentSlot])
        {
          THJava.slotFlags2[currentSlot] = false;
          slotRecords[currentSlot] = 0;
        }
        if ((TabSlots.slotStates[currentSlot] & 2) != 0)
        {
          THJava.currentSubType = subType;
          THJava.currentSubFlags = subFlags;
        }
        // Packs flags in the high half and type in the low half; type 3 with flags 1 gives
        // 0x10003.
        TabSlots.slotSubTypes[currentSlot] = subFlags << 16 & ~0xffff | subType & 0xffff;
        break;
      }
      case 21:
      {
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        String serverUrl;
        // A changed server address closes the current connection first.
        if ((serverUrl = BitmapFont.decode(text)) != null && !serverUrl.equals(SettingsStore.serverUrl))
        {
          try
          {
            Loader2.connection.close();
            Loader2.connection = null;
          }
          catch (Exception e)
          {
          }
        }
        Loader2.setServerUrl(serverUrl);
        break;
      }
      case 30:
      {
        // Update information
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        String url = BitmapFont.decode(text);
        int len = readVarInt();
        pendingTitle = null;
        if (len > 0)
        {
          byte[] title = new byte[len];
          reader.readFully(title);
          pendingTitle = BitmapFont.decode(title);
        }
        // An empty address shows nothing; otherwise a list menu or dialog offers the update.
        if (url.length() > 0)
        {
          pendingUrl = url;
          if (THJava.useListMenus)
          {
            new ListMenu(new Label[]
            { Strings.getString(51), Strings.getString(61), Strings.getString(5) }, Strings.getString(218), 0, 28, currentSlot).onShow();
            break;
          }
          Label message = Label.concat(Strings.getString(218), Label.concat(Label.concat(new Label(": "), new Label(pendingUrl)), Label.concat(new Label("\n"), Strings.getString(100))));
          PageLoader.create(Strings.getString(58), message, 3, 109, 0, currentSlot).leftLabel = Strings.getString(222);
        }
        break;
      }
      case 32:
      {
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        SettingsStore.setMessage(BitmapFont.decode(text));
        break;
      }
      case 33:
      {
        // Alert or menu from the server
        int itemCount = 0;
        Screen2.menuVisible = false;
        int alertType;
        if ((alertType = readVarInt()) == 7)
        {
          itemCount = readVarInt();
        }
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        // Type 0 is a plain message, type 7 a comma separated list of itemCount items, types 2 to
        // 4 open a settings screen (type 3 adds an item id), and other types get two labelled
        // buttons with commands.
        if (alertType == 0)
        {
          Label msg = new Label(text);
          PageLoader.create(Strings.getString(58), msg, alertType == 0 ? 1 : 3, alertType == 6 ? 0 : 114, 115, currentSlot);
          return true;
        }
        if (alertType == 7)
        {
          String items = BitmapFont.decode(text);
          String[] strings = new String[itemCount];
          int token = 0;
          int start = 0;
          int index = 0;
          while (token != -1)
          {
            token = items.indexOf(',', start);
            strings[index++] = items.substring(start, token != -1 ? token : items.length());
            start = token + 1;
          }
          Label[] labels = new Label[index];
          for (int i = 0; i < index; i++)
          {
            labels[i] = new Label(strings[i]);
          }
          new ListMenu(labels, Strings.getString(169), THJava.activeSlot).onShow();
          return true;
        }
        int leftLabel = readVarInt();
        int leftCommand = readVarInt();
        int rightLabel = readVarInt();
        int rightCommand = readVarInt();
        int itemId = 0;
        if (alertType == 3)
        {
          itemId = readVarInt();
        }
        if (alertType != 2 && alertType != 3 && alertType != 4)
        {
          Label msg = new Label(text);
          PageLoader.createWithActions(Strings.getString(58), msg, Strings.getString(leftLabel), leftCommand, Strings.getString(rightLabel), rightCommand, currentSlot);
        }
        else
        {
          SettingsScreen screen;
          (screen = new SettingsScreen(alertType + SettingsScreen.MODE_BASE_ID)).inputText = BitmapFont.decode(text);
          screen.itemId = itemId;
          screen.onShow();
        }
        return true;
      }
      case 34:
      {
        int len;
        // Text asks the user to confirm; an empty text triggers command 107 directly unless
        // loading was cancelled.
        if ((len = readVarInt()) > 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          if (!Loader2.cancelled && !Loader2.isCancelled(currentSlot, cacheKey))
          {
            Label message = Label.concat(new Label(text), Strings.getString(216));
            PageLoader.create(Strings.getString(58), message, 3, 107, 108, currentSlot).leftLabel = Strings.getString(222);
          }
        }
        else if (!Loader2.cancelled)
        {
          TabSlots.slotStates[currentSlot] |= 0x20;
          THJava.app.handleCommand(currentSlot, 107);
        }
        return true;
      }
      case 35:
        // Cancels only once and tells the server with "<NT>".
        if (!Loader2.cancelled && !Loader2.isCancelled(currentSlot, cacheKey))
        {
          Loader2.cancelled = true;
          TabSlots.slotStates[currentSlot] |= 0x20;
          THJava.sendCommand(currentSlot, "<NT>\r\n");
        }
        return true;
      case 37:
      {
        byte[] versionBytes = new byte[readVarInt()];
        reader.readFully(versionBytes);
        byte[] urlBytes = new byte[readVarInt()];
        reader.readFully(urlBytes);
        version = BitmapFont.decode(versionBytes);
        updateUrl = BitmapFont.decode(urlBytes);
        checkUpdate();
        break;
      }
      case 38:
      {
        int pageId = readVarInt();
        int pageFlags = readVarInt();
        // The pair -1, -1 is treated as 0, 0.
        if (pageId == -1 && pageFlags == -1)
        {
          pageId = 0;
          pageFlags = 0;
        }
        if (currentNode != null)
        {
          currentNode.id = pageId;
        }
        // For a busy slot the shown page id changes only when the slot's id is valid and in the
        // foreground.
        if (slotBusy[currentSlot])
        {
          if ((TabSlots.slotIds[currentSlot] & 0xffff) >= 0 && (TabSlots.slotStates[currentSlot] & 2) != 0)
          {
            THJava.currentPageId = pageId;
            THJava.currentPageFlags = pageFlags;
          }
        }
        else if ((TabSlots.slotStates[currentSlot] & 2) != 0)
        {
          THJava.currentPageId = pageId;
          THJava.currentPageFlags = pageFlags;
        }
        // Page flags go in the high half and the id in the low half.
        TabSlots.slotIds[currentSlot] = pageFlags << 16 & ~0xffff | pageId & 0xffff;
        break;
      }
      case 39:
      {
        readVarLong();
        break;
      }
      case 40:
      {
        int len;
        if ((len = readVarInt()) > 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          String link = BitmapFont.decode(text);
          try
          {
            THJava.app.platformRequest(link);
          }
          catch (Exception e)
          {
            Loader2.showError(currentSlot, Strings.getString(52), new Label("This device does not support the mailto link"));
          }
        }
        return true;
      }
      case 41:
        try
        {
          // The status is read before popping; 8 or more skips 3 trailing bytes, otherwise 4.
          int status = reader.status;
          reader.pop();
          reader.restart();
          streamDepth--;
          if (status >= 8)
          {
            reader.skip(3);
            break;
          }
          reader.skip(4);
          break;
        }
        catch (Exception e)
        {
          break;
        }
      case 44:
        // A tick ends the run so the caller can act between chunks.
        tick += 1L;
        return true;
      case 50:
      {
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        BitmapFont.decode(text);
        break;
      }
      case 68:
      {
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        // Sets the video source, then continues into op 69 to read a cached page entry.
        if (TabSlots.slotViews[currentSlot] != null)
        {
          TabSlots.slotViews[currentSlot].setSource(BitmapFont.decode(text));
        }
      }
      // falls through to case 69
      case 69:
      {
        // Cached page
        byte[] urlBytes = new byte[readVarInt()];
        reader.readFully(urlBytes);
        int len;
        byte[] titleBytes;
        if ((len = readVarInt()) > 0)
        {
          titleBytes = new byte[len];
          reader.readFully(titleBytes);
        }
        else
        {
          titleBytes = urlBytes;
        }
        byte[][][] bookmarks = null;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
        {
          bookmarks = readRecords(reader);
        }
        int metaLen = readVarInt();
        byte[] metaData = null;
        if (metaLen > 0)
        {
          metaData = new byte[metaLen];
          reader.readFully(metaData);
        }
        // The cached page becomes a favorite, and op 3 flushes it later.
        history.addFavorite(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), metaData, bookmarks);
        pendingDisplay = true;
        break;
      }
      case 70:
      {
        int count = readVarInt();
        while (count-- > 0)
        {
          byte[] text = new byte[readVarInt()];
          reader.readFully(text);
          int id = readVarInt();
          String name = BitmapFont.decode(text);
          history.setEntryId(name, id);
        }
        break;
      }
      case 76:
      {
        // Available languages, '|' separated
        readVarInt();
        BrowserStore.lpkValue = (byte) readVarInt();
        int count = readVarInt();
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        String list = BitmapFont.decode(text);
        boolean found = false;
        for (int i = 0; i < count; i++)
        {
          // Each entry is name|id or name|id|version; an id already known is not added again.
          int sep = list.indexOf('|');
          BookmarkEntry entry;
          (entry = new BookmarkEntry()).name = list.substring(0, sep);
          int sep2;
          if ((sep2 = (list = list.substring(sep + 1)).indexOf('|')) == -1)
          {
            entry.id = Integer.valueOf(list).byteValue();
          }
          else
          {
            entry.id = Integer.valueOf(list.substring(0, sep2)).byteValue();
            int sep3;
            if ((sep3 = (list = list.substring(sep2 + 1)).indexOf('|')) != -1)
            {
              entry.version = Integer.valueOf(list.substring(0, sep3)).byteValue();
              list = list.substring(sep3 + 1);
            }
            else
            {
              entry.version = Integer.valueOf(list).byteValue();
            }
          }
          entry.status = 0;
          int size = BrowserStore.lpkEntries.size();
          for (int j = 0; j < size; j++)
          {
            if (((BookmarkEntry) BrowserStore.lpkEntries.elementAt(j)).id == entry.id)
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            BrowserStore.lpkEntries.addElement(entry);
          }
          found = false;
        }
        BrowserStore.saveLpk();
        break;
      }
      case 82:
        // Report character widths of the device fonts
        try
        {
          // Writes width triples small:medium:large for each code from first to last; codes 65 to
          // 66 give "<FW w:w:w;w:w:w>".
          int first = readVarInt();
          int last = readVarInt();
          output.append("<FW ");
          for (int i = first; i <= last; i++)
          {
            char ch = (char) i;
            if (i > first)
            {
              output.append(";");
            }
            output.append(smallSystemFont.charWidth(ch)).append(":").append(mediumSystemFont.charWidth(ch)).append(":").append(largeSystemFont.charWidth(ch));
          }
          output.append(">\r\n");
          break;
        }
        catch (Exception e)
        {
          break;
        }
      case 85:
      {
        byte[] data = new byte[readVarInt()];
        reader.readFully(data);
        DataHandler.process(data, false);
        break;
      }
      case 87:
      {
        int mode = readVarInt();
        int records = readVarInt();
        slotRecords[currentSlot] = records;
        if (records == 1)
        {
          THJava.slotFlags2[currentSlot] = false;
        }
        SettingsStore.inputMode = (byte) mode;
        break;
      }
      case 88:
      {
        readVarInt();
        break;
      }
      case 92:
      {
        byte[] text = new byte[readVarInt()];
        reader.readFully(text);
        String url;
        if ((url = BitmapFont.decode(text)) != null)
        {
          SettingsStore.homeUrl = url;
          SettingsStore.save();
        }
        break;
      }
      case 95:
      {
        readVarInt();
        // The next raw byte is treated as a command response.
        handleCommand(reader.readByte());
        break;
      }
      case 98:
        // Clears the download flags and stops the download thread.
        TabSlots.slotStates[currentSlot] &= ~0x4000;
        TabSlots.slotStates[currentSlot] &= ~0x20;
        if (DownloadManager.instance != null)
        {
          DownloadManager.instance.stop();
          DownloadManager.instance = null;
          Thread.yield();
        }
        break;
      case 103:
      {
        // Menu adverts: stored and shown in the main menu (MenuAdvert)
        byte[] data = new byte[readVarInt()];
        reader.readFully(data);
        MenuAdvert.persist(data, false);
        break;
      }
      case 104:
      {
        // Help items, stored as "name=id"
        int count = readVarInt();
        // The old list is replaced, and the record store is rewritten with one record of the form
        // "name=id" per item.
        if (THJava.helpItems != null)
        {
          THJava.helpItems.removeAllElements();
          THJava.helpItems = null;
        }
        THJava.helpItems = new Vector();
        for (int i = 0; i < count; i++)
        {
          byte[] text = new byte[readVarInt()];
          reader.readFully(text);
          int id = readVarInt();
          String name = BitmapFont.decode(text);
          String item = name + "=" + id;
          THJava.helpItems.addElement(item);
          System.out.println("THJava.help_items = " + item);
        }
        if (THJava.helpItems != null)
        {
          String storeName = "BoltHelpDb";
          RecordStore store = null;
          try
          {
            RecordStore.deleteRecordStore(storeName);
          }
          catch (Exception e)
          {
          }
          try
          {
            store = RecordStore.openRecordStore(storeName, true);
            int size = THJava.helpItems.size();
            for (int i = 0; i < size; i++)
            {
              byte[] bytes = ((String) THJava.helpItems.elementAt(i)).getBytes();
              store.addRecord(bytes, 0, bytes.length);
            }
          }
          catch (RecordStoreFullException e)
          {
          }
          catch (Exception e)
          {
          }
          finally
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
        }
        break;
      }
      case 105:
      {
        int len;
        if ((len = readVarInt()) > 0)
        {
          byte[] data = new byte[len];
          reader.readFully(data);
          InstalledWidget.loadPlaceholder(data);
        }
        break;
      }
      default:
        break;
    }
    return false;
  }

  /**
   * Adds one content item to the page and returns true only for the end of page op.
   */
  private boolean handleContentOp(int op, Page page) throws Exception
  {
    switch (op)
    {
      case 5:
      {
        // Input field
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() + 1 >> 1;
        int height = readVarInt() + 1 >> 1;
        int fieldId = 0;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 21)
        {
          fieldId = readVarInt();
        }
        int maxLength = readVarInt();
        int len;
        if ((len = readVarInt()) >= 0)
        {
          byte[] data = new byte[len];
          reader.readFully(data);
          StringPair saved;
          // A saved value for the field id replaces the server text; input fields use the second
          // stored part.
          if (SettingsStore.hasEntry("" + fieldId) && (saved = SettingsStore.getEntry("" + fieldId)).count >= 2)
          {
            data = saved.second.getBytes();
          }
          page.add(new TextField(x, y, width, height, 5, 2, data, page.current, false, maxLength, fieldId, currentSlot));
        }
        break;
      }
      case 7:
      {
        // Text with a second part, separated by a zero byte
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int style = readVarInt();
        int len;
        // Both parts must be non-empty; parts of 3 and 2 bytes become 6 bytes with the zero at
        // index 3, and one trailing number is discarded.
        if ((len = readVarInt()) != 0)
        {
          byte[] first = new byte[len];
          reader.readFully(first);
          int len2;
          if ((len2 = readVarInt()) != 0)
          {
            byte[] second = new byte[len2];
            reader.readFully(second);
            byte[] combined = new byte[len + len2 + 1];
            System.arraycopy(first, 0, combined, 0, len);
            combined[len] = 0;
            System.arraycopy(second, 0, combined, len + 1, len2);
            readVarInt();
            InputItem item;
            (item = new InputItem(x, y, combined, page.current, (byte) style, (byte) 0)).flags = 4;
            page.add(item);
          }
        }
        break;
      }
      case 8:
      {
        // Text
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int style = 0;
        // Stored page files of version 0 lack the style, and versions up to 22 lack the mode and
        // extra bytes.
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 0)
        {
          style = readVarInt();
        }
        byte mode = 0;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
        {
          mode = (byte) readVarInt();
        }
        int len;
        if ((len = readVarInt()) != 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          int extraLen;
          if (((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22) && (extraLen = readVarInt()) > 0)
          {
            byte[] extra = new byte[extraLen];
            reader.readFully(extra);
          }
          page.add(new InputItem(x, y, text, page.current, (byte) style, mode));
        }
        break;
      }
      case 9:
      case 10:
      case 89:
      case 93:
      {
        // Links
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        byte style = 0;
        int linkId = 0;
        if (op == 89)
        {
          linkId = readVarInt();
        }
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 0)
        {
          style = (byte) readVarInt();
        }
        byte mode = 0;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
        {
          mode = (byte) readVarInt();
        }
        int len;
        if ((len = readVarInt()) != 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          int extraLen;
          if (((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22) && (extraLen = readVarInt()) > 0)
          {
            byte[] extra = new byte[extraLen];
            reader.readFully(extra);
          }
          InputItem item;
          (item = new InputItem(x, y, text, page.current, style, mode)).selectable = (byte) (linkId == 0 ? 0 : 1);
          if (linkId != 0)
          {
            if (linkTable == null)
            {
              linkTable = new Hashtable();
            }
            linkTable.put("" + linkId, item);
          }
          // Op 9 gets flags 3 and becomes the slot's page item, op 93 gets flags 5, and ops 10 and
          // 89 get flags 1; only op 89 carries a link id.
          if (op != 10 && op != 89)
          {
            if (op == 93)
            {
              item.flags = 5;
            }
            else if (op == 9)
            {
              THJava.slotPages[currentSlot] = item;
              item.flags = 3;
            }
          }
          else
          {
            item.flags = 1;
          }
          page.add(item);
          // With a page item set, the favorite is touched, and its text is cleared when the form
          // has not changed.
          if (THJava.slotPages[currentSlot] != null)
          {
            history.touchFavorite(page.getUrl());
            if (!history.formChanged)
            {
              THJava.slotPages[currentSlot].text = BitmapFont.encode("");
              THJava.slotPages[currentSlot].flags = 0;
            }
          }
        }
        break;
      }
      case 12:
      {
        // Image data
        if (renderStage < 2)
        {
          renderStage = 2;
          if ((TabSlots.slotStates[currentSlot] & 2) != 0 && page != null)
          {
            currentPage = page;
            if (!THJava.app.getCanvas().isShown())
            {
              THJava.app.getCanvas().setLoading(true);
              Screen2.setDisplay(THJava.app.getCanvas());
              if (THJava.app.getCanvas().mode == 0)
              {
                THJava.app.getCanvas().setLoading(false);
              }
              pendingReload = false;
            }
          }
        }
        readVarInt();
        readVarInt();
        short width = (short) readVarInt();
        short height = (short) readVarInt();
        long imageId = readVarLong();
        int size;
        if ((size = readVarInt()) > 0)
        {
          byte[] imageData = null;
          int offset = 0;
          try
          {
            imageData = new byte[size];
            // Read in chunks of 1 to 10 KB, updating the progress after each
            int chunkSize = size / (1 + size * 100 / page.totalSize) << 1;
            if (chunkSize < 1024)
            {
              chunkSize = 1024;
            }
            if (chunkSize > 10240)
            {
              chunkSize = 10240;
            }
            do
            {
              int count = chunkSize > size - offset ? size - offset : chunkSize;
              reader.read(imageData, offset, count);
              offset += count;
              updateProgress(page.totalSize);
            }
            while (offset < size);
          }
          catch (IOException ioe)
          {
            reader.skip(size - offset);
            throw ioe;
          }
          catch (OutOfMemoryError oom)
          {
            THJava.reclaimMemory(THJava.memoryReserve, null);
            reader.skip(size - offset);
            throw oom;
          }
          catch (Exception e)
          {
          }
          PageImage image = new PageImage(imageData, imageId, width, height);
          // Bytes 1 to 3 spelling "PNG" mark the image as PNG.
          if (imageData != null && size > 4 && imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G')
          {
            image.isPng = true;
          }
          page.add(image);
        }
        break;
      }
      case 13:
      case 15:
      case 94:
      {
        // Image reference
        int selected = 0;
        long imageId = readVarLong();
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        // Op 15 is selectable with a dirty flag; op 94 gets flags 5.
        if (op == 15 && ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 21))
        {
          selected = readVarInt();
        }
        ImageItem ref = new ImageItem(x, y, imageId, page.current, selected);
        if (op == 15)
        {
          ref.flags = 1;
          if (readVarInt() != 0)
          {
            ref.dirty = true;
          }
        }
        if (op == 94)
        {
          ref.flags = 5;
        }
        page.add(ref);
        break;
      }
      case 14:
      {
        // Scaled image reference
        long imageId = readVarLong();
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() + 1 >> 1;
        int height = readVarInt() + 1 >> 1;
        ImageItem ref;
        (ref = new ImageItem(x, y, imageId, page.current, 0)).setWidth(width);
        ref.setHeight(height);
        // Scaled references keep the sent size.
        ref.pinned = true;
        page.add(ref);
        break;
      }
      case 16:
        // End of page; the page's node is complete, so an op 38 of the next reply names the next one
        currentNode = null;
        if (page != null)
        {
          // The page grows by the soft key bar height.
          page.setHeight(page.height + SoftKeyBar.barHeight);
        }
        // The page is complete: the slot leaves the loading state (0x10) set by op 1, and its busy
        // mark (set by THJava.beginPageLoad); the soft keys lose Stop.
        TabSlots.slotStates[currentSlot] &= ~0x10;
        ProgressBar.busy[currentSlot] = false;
        SoftKeyBar.setPanel(null);
        THJava.app.getCanvas().layoutDone();
        System.gc();
        if ((TabSlots.slotStates[currentSlot] & 2) != 0 && (THJava.scrollOnLoad || THJava.scrollToEnd) && THJava.app.displayMode == 4)
        {
          THJava.app.getCanvas().scrollToBottom();
        }
        return true;
      case 18:
      {
        // Color, either as RGB or as an index into the colors already sent
        ColorSwatch color;
        // Stored page files of version 20 or older send three color components; others send an
        // index, and an index at or beyond the palette size is followed by a new color added to
        // the palette.
        if ((TabSlots.slotStates[currentSlot] & 0x2000) != 0 && DownloadTask.fileVersion <= 20)
        {
          int rgb = (readVarInt() & 0xff) << 16 | (readVarInt() & 0xff) << 8 | readVarInt() & 0xff;
          color = new ColorSwatch(rgb);
        }
        else
        {
          int index;
          if ((index = readVarInt()) < colors.size())
          {
            color = (ColorSwatch) colors.elementAt(index);
          }
          else
          {
            int rgb = readVarInt() & 0xffffff;
            color = new ColorSwatch(rgb);
            colors.addElement(color);
          }
        }
        colorCount++;
        page.add(color);
        // The second color of a page becomes the background color.
        if (colorCount == 2)
        {
          backgroundColor = color.color;
        }
        break;
      }
      case 19:
      {
        // Font size
        int fontSize = readVarInt() + 1 >> 1;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion >= 20)
        {
          readVarInt();
        }
        // At or above the large size selects large, exactly medium selects medium, and anything
        // else small; with sizes 12, 14, 18 a size of 16 is small.
        if (fontSize >= sizes[2])
        {
          activeFont = selectFont(2, false);
          page.add(largeFontSwitch);
          break;
        }
        if (fontSize == sizes[1])
        {
          activeFont = selectFont(1, false);
          page.add(mediumFontSwitch);
          break;
        }
        activeFont = selectFont(0, false);
        page.add(smallFontSwitch);
        break;
      }
      case 20:
      case 86:
      {
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() + 1 >> 1;
        int height = readVarInt() + 1 >> 1;
        Triangle rect = new Triangle(x, y, width, height, page.current);
        if (op == 20)
        {
          page.add(rect);
          break;
        }
        // Op 86 areas are kept in a separate list with mode 2 instead of being added to the page.
        rect.mode = 2;
        page.wideAreas.addElement(rect);
        break;
      }
      case 23:
      {
        // Select box
        int x = page.current.left + (readVarInt() >> 1);
        int y = page.current.top + (readVarInt() >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() >> 1;
        int height = readVarInt() >> 1;
        int selected = 0;
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 21)
        {
          selected = readVarInt();
        }
        if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
        {
          readVarInt();
        }
        int len;
        if ((len = readVarInt()) != 0)
        {
          byte[] options = new byte[len];
          reader.readFully(options);
          if ((TabSlots.slotStates[currentSlot] & 0x2000) == 0 || DownloadTask.fileVersion > 22)
          {
            readRecords(reader);
          }
          page.add(new AlertItem(x, y, width, height, options, page.current, selected));
        }
        break;
      }
      case 24:
      {
        // Single choice list
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() + 1 >> 1;
        int height = readVarInt() + 1 >> 1;
        readVarInt();
        // The selection is 1-based and stored as 0-based; an empty option list is allowed.
        short selected = (short) readVarInt();
        int len;
        byte[] options = new byte[len = readVarInt()];
        if (len > 0)
        {
          reader.readFully(options);
        }
        page.add(new MenuList(x, y, width, height, options, selected - 1, page.current, false));
        break;
      }
      case 25:
      {
        // Multiple choice list
        int x = page.current.left + (readVarInt() + 1 >> 1);
        int y = page.current.top + (readVarInt() + 1 >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int width = readVarInt() + 1 >> 1;
        int height = readVarInt() + 1 >> 1;
        // Multiple choice selection is passed unchanged.
        short selected = (short) readVarInt();
        byte[] options = new byte[readVarInt()];
        reader.readFully(options);
        page.add(new MenuList(x, y, width, height, options, selected, page.current, true));
        break;
      }
      case 26:
      {
        byte[] fieldData = new byte[readVarInt()];
        reader.readFully(fieldData);
        int x = page.current.left + (readVarInt() >> 1);
        int y = page.current.top + (readVarInt() >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int selected = readVarInt();
        // Check boxes are 9 by 9 and drawn 2 pixels above the sent y.
        page.add(new CheckBox(x, y - 2, 9, 9, fieldData, selected == 1, page.current, true, null, 1));
        break;
      }
      case 27:
      {
        byte[] fieldData = new byte[readVarInt()];
        reader.readFully(fieldData);
        int x = page.current.left + (readVarInt() >> 1);
        int y = page.current.top + (readVarInt() >> 1) + (page.current.mode == 0 ? ActionBar.rowHeight : 0);
        int selected = readVarInt();
        CheckBox item = new CheckBox(x, y - 2, 9, 9, fieldData, selected == 1, page.current, false, null, 1);
        // Radio buttons also join the page's radio group.
        page.radioGroup.addElement(item);
        page.add(item);
        break;
      }
      default:
        break;
    }
    return false;
  }

  // Lets a checked exception pass through a method that does not declare it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The cast is erased, so the original throwable passes unchanged; callers write throw before
    // the call so the compiler sees no path continues.
    throw (T) thrown;
  }
}
