import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class PageDecoder
{
  public static BrowserStore history;
  public static Page currentPage;
  static int offsetX = 0;
  static int offsetY = 0;
  static int screenX = 0;
  static int screenY = 0;
  public static StringBuffer output = new StringBuffer();
  private static Font smallFont;
  private static Font mediumFont;
  private static Font largeFont;
  static boolean pendingReload = false;
  public static Graphics graphics = null;
  private Hashtable linkTable;
  // 1 when fonts may be cached in the record store
  private static int fontCacheMode = (Config.options & 0x10) == 0 && BitmapFont.canCache(THJava.app) ? 1 : 0;
  public static BitmapFont activeSizes;
  private static BitmapFont smallSizes;
  public static BitmapFont mediumSizes;
  public static BitmapFont largeSizes;
  public static BitmapFont xlargeSizes;
  public static ThemeChooser smallImages;
  public static ThemeChooser mediumImages;
  public static ThemeChooser largeImages;
  public static int[] sizes;
  private static ByteSource reader;
  static long tick;
  long lastTick = 0L;
  private int progressInterval = 1;
  private static String version;
  private static String updateUrl;
  private static boolean pendingDisplay = false;
  public static boolean pendingLoad = false;
  public static String[] urls = new String[THJava.maxSlots];
  public static String lastUrl = "";
  private static int colorCount = 0;
  public static int backgroundColor = 0xFFFFFF;
  int renderStage = 0;
  private static String[] pageTitles = new String[THJava.maxSlots];
  static byte savedFontMode = 0;
  public static byte navState = 2;
  static String updateMessage = null;
  static String appVersion = THJava.app.getAppProperty("MIDlet-Version");
  static String pendingTitle = null;
  static int storedVersion = 0;
  static long cacheKey = 0L;
  static int currentSlot = 0;
  static Session currentSession = null;
  static byte[] slotModes =
  { 0, 0, 0 };
  static Attachment[] slotTextFields =
  { null, null, null };
  private Vector colors;
  private int streamDepth;
  private int recordCount;
  private boolean stopRequested;
  static int[] slotRecords = new int[THJava.maxSlots];
  static boolean[] slotBusy = new boolean[THJava.maxSlots];
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;

  static
  {
    for (int i = 0; i < THJava.maxSlots; i++)
    {
      urls[i] = null;
      slotRecords[i] = 0;
      slotBusy[i] = false;
      pageTitles[i] = null;
    }
  }

  public static int getFontCacheMode()
  {
    return fontCacheMode;
  }

  public PageDecoder()
  {
    new Hashtable();
    streamDepth = 0;
    recordCount = 0;
    stopRequested = false;
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    history = new BrowserStore();
    if (THJava.hasFullGrid(Config.profile))
    {
      resetSizes();
    }
    if (THJava.app.getCanvas().getView() == null)
    {
      THJava.repaintCanvas();
    }
    Runtime.getRuntime().totalMemory();
    colors = new Vector();
    colors.trimToSize();
  }

  static int getSize(int sizeIndex)
  {
    return selectSizes(sizeIndex, false).getHeight();
  }

  static BitmapFont selectSizes(int sizeIndex, boolean temp)
  {
    if (temp)
    {
      return new BitmapFont(sizeIndex, 1, fontCacheMode);
    }
    if (sizeIndex == 0)
    {
      return smallSizes;
    }
    if (sizeIndex == 1)
    {
      return mediumSizes;
    }
    return largeSizes;
  }

  public static void setGraphics(Graphics g)
  {
    graphics = g;
  }

  public static void flushReader()
  {
    if (reader != null)
    {
      reader.clear();
      if ((Session.flags[currentSlot] & 0x10) != 0)
      {
        reader.restart();
      }
    }
  }

  public static ByteSource openReader(InputStream stream)
  {
    return reader = new ByteSource(stream);
  }

  public static final String getPositionXml()
  {
    Box targetBox;
    if (currentPage != null && (targetBox = currentPage.root) != null)
    {
      int scrollX = targetBox.getOffsetX() + THJava.app.getCanvas().scrollX;
      int scrollY;
      if ((scrollY = targetBox.getOffsetY() + THJava.app.getCanvas().scrollY - TitleBar.height) < 0)
      {
        scrollY = 0;
      }
      return "<XY," + scrollX + "," + scrollY + "," + targetBox.x + "," + targetBox.y + ",0>\r\n";
    }
    return "";
  }

  public static String findKey(Object object)
  {
    if (THJava.browserSession.linkTable != null)
    {
      Enumeration keys = THJava.browserSession.linkTable.keys();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        if (THJava.browserSession.linkTable.get(key) == object)
        {
          return key;
        }
      }
    }
    return "";
  }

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

  private static int readInt() throws IOException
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

  private static long readLong() throws IOException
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

  public static void reloadPage()
  {
    Config.profile = 1;
    Config.save();
    BitmapFont.clearCache();
    sizes = BitmapFont.getSizes();
    flushReader();
    THJava.sendCommand(THJava.activeSlot, THJava.buildSaveState());
  }

  private static void markLinkVisited(int entryId, byte page)
  {
    if (BitmapFont.isFontStored(page, entryId))
    {
      for (int i = 0; i < BrowserStore.languages.size(); i++)
      {
        BookmarkEntry entry;
        if ((entry = (BookmarkEntry) BrowserStore.languages.elementAt(i)).id == page && entry.status == 0)
        {
          entry.status = 1;
          BitmapFont.saveLanguageState();
        }
      }
    }
  }

  public final long runPageScript()
  {
    try
    {
      Session.flags[currentSlot] &= 0xffdf;
      int renderedPackets = 0;
      int lastPacket = -1;
      byte op = 0;
      String replies = "";
      boolean reloadOnError = false;
      boolean outOfMemory = false;
      Page outputPage = null;
      boolean pageStarted = false;
      try
      {
        long startTick = Drawing.now();
        int boxIdCounter = 0;
        recordCount = 0;
        while (true)
        {
          if (stopRequested)
          {
            stopRequested = false;
            break;
          }
          op = reader.readByte();
          recordCount++;
          if (op == -1 || Loader2.isCancelled(currentSlot, cacheKey))
          {
            break;
          }
          if ((Session.flags[currentSlot] & 0x10) != 0 && outputPage != null && tick - lastTick >= progressInterval)
          {
            updateProgress(outputPage.totalSize);
          }
          // Show the partial page once loading takes too long
          if (renderStage == 0)
          {
            renderedPackets++;
            long duration = Drawing.now() - startTick;
            if (renderedPackets >= 400 || renderedPackets >= 100 && duration > 8000L || renderedPackets >= 50 && duration > 16000L)
            {
              if ((Session.flags[currentSlot] & 2) != 0 && outputPage != null)
              {
                currentPage = outputPage;
                if (!THJava.app.getCanvas().shown)
                {
                  THJava.app.getCanvas().setLoading(true);
                  THJava.app.getCanvas().showPage();
                  if (THJava.app.getCanvas().fontMode == 0)
                  {
                    THJava.app.getCanvas().setLoading(false);
                  }
                  pendingReload = false;
                }
              }
              renderStage = 1;
            }
          }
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
              linkTable = null;
              pageStarted = true;
              if (!SlotState.loaded[currentSlot] && (Session.flags[currentSlot] & 2) != 0)
              {
                THJava.app.resetProgress(currentSlot);
              }
              boolean wasHistory = false;
              if ((Session.flags[currentSlot] & 1) != 0)
              {
                wasHistory = true;
                Session.flags[currentSlot] &= ~1;
              }
              Session.clear(currentSlot);
              if (Session.mediaViews[currentSlot] != null)
              {
                Session.mediaViews[currentSlot].sendCommand("");
                VideoPlayer.playing = false;
                Session.mediaViews[currentSlot].close();
                Session.mediaViews[currentSlot] = null;
              }
              Session.flags[currentSlot] |= 0x10;
              history.clearSlot(currentSlot);
              if ((Session.flags[currentSlot] & 2) != 0)
              {
                THJava.beginPageLoad();
                Screen2.titleOffset = TitleBar.height;
                THJava.app.getCanvas().needsLayout = true;
                THJava.currentSubType = 0;
                THJava.currentSubFlags = 0;
                if (THJava.scrollWindow != null && urls[currentSlot] != null)
                {
                  "".equals(urls[currentSlot]);
                }
                Screen2.focusIndex = 0;
                Screen2.focusedItem = null;
                if ((Session.flags[currentSlot] & 0x400) != 0)
                {
                  THJava.app.runCommand(currentSlot, 97);
                }
                if ((Session.flags[currentSlot] & 0x100) == 0)
                {
                  if (THJava.app.commandBar != null)
                  {
                    SoftKeyBar.current.setLabel(Strings.get(27), 6, 1);
                  }
                  THJava.app.getCanvas().repaint();
                }
                for (int i = 0; i < 20 && THJava.app.getCanvas().isRepainting(); i++)
                {
                  Thread.sleep(50L);
                }
                if (THJava.app.getCanvas().fontMode == 2)
                {
                  THJava.app.getCanvas().setLoading(true);
                }
                if ((Session.flags[currentSlot] & 0x200) != 0 && TextField.activeField != null)
                {
                  THJava.commitFieldText(TextField.activeField.value);
                }
                TextField.activeField = null;
                if ((Session.flags[currentSlot] & 0x80) != 0)
                {
                  if (SettingsScreen.current != null)
                  {
                    SettingsScreen.current = null;
                  }
                  Session.flags[currentSlot] &= 0xff7f;
                }
                if (Screen2.activeMenu != null && Screen2.activeMenu instanceof ListMenu && !((ListMenu) Screen2.activeMenu).persistent)
                {
                  Screen2.menuVisible = false;
                  Screen2.activeMenu.close();
                }
                if (wasHistory)
                {
                  Attachment.current = null;
                  AccountList.active = null;
                  AccountList.addressField = null;
                }
                else if (currentPage != null)
                {
                  pageTitles[currentSlot] = currentPage.getUrl();
                }
                PageLoader.closeAll();
                THJava.updateSoftKeys();
                colorCount = 0;
                System.gc();
                currentPage = null;
                Screen2.savedScroll = null;
                Screen2.savedFocus = null;
                THJava.app.getCanvas().setLoading(true);
              }
              readInt();
              int totalSize = readInt();
              readInt();
              outputPage = new Page((byte) 0);
              if (THJava.app.getCanvas().fontMode == 0 && (Session.flags[currentSlot] & 2) != 0)
              {
                Config.loadFlags |= 0x10;
              }
              if (currentSession != null)
              {
                currentSession.page = outputPage;
              }
              if (THJava.activeSlot == currentSlot)
              {
                currentPage = outputPage;
              }
              if (THJava.showUrls && (Session.flags[currentSlot] & 0x2000) == 0)
              {
                outputPage.urlName = Loader2.urlNames[currentSlot];
              }
              outputPage.totalSize = totalSize;
              progressInterval = totalSize / 50;
              Screen2.layoutWidth = THJava.app.getCanvas().viewWidth;
              renderStage = 0;
              Screen2.resetNavigation();
              Loader2.resetNav = true;
              if ((Session.flags[currentSlot] & 2) != 0)
              {
                THJava.app.getCanvas().resetScroll();
                TextField.activeField = null;
                Screen2.focusedItem = null;
                THJava.cancelLinkMove();
              }
              continue;
            }
            case 3:
            {
              // Page url, title and history data
              if (pendingDisplay || pendingLoad)
              {
                if (pendingDisplay)
                {
                  Config.historyChanged = true;
                  history.refresh();
                  Config.save();
                }
                pendingDisplay = false;
                pendingLoad = false;
                Screen2 canvas = THJava.app.getCanvas();
                THJava.scrollWindow = new TitleBar(THJava.app.getCanvas().viewWidth);
                Screen2.titleOffset = TitleBar.height - (-canvas.originY + canvas.scrollY);
                SlotState.scroll[currentSlot] = 0;
                if ((Session.flags[THJava.activeSlot] & 1) != 0)
                {
                  reloadOnError = true;
                }
                if ((Session.flags[currentSlot] & 1) != 0)
                {
                  byte[] urlBytes = new byte[readInt()];
                  reader.readFully(urlBytes);
                  byte[] titleBytes = new byte[readInt()];
                  reader.readFully(titleBytes);
                  readRecords(reader);
                  int metaSize;
                  if ((metaSize = readInt()) > 0)
                  {
                    byte[] metaData = new byte[metaSize];
                    reader.readFully(metaData);
                  }
                  reloadOnError = true;
                  if (outputPage != null)
                  {
                    outputPage.setViewport(-canvas.originX, -canvas.originY, canvas.screenWidth, canvas.screenHeight);
                  }
                  Session.flags[currentSlot] &= 0xffbf;
                  continue;
                }
              }
              byte[] urlBytes = new byte[readInt()];
              reader.readFully(urlBytes);
              if (outputPage != null && (lastPacket < 0 || lastPacket == 2))
              {
                outputPage.setUrl(BitmapFont.decode(urlBytes));
                String url;
                if ((url = outputPage.getUrl()) != null && url.startsWith("https://"))
                {
                  Session.flags[currentSlot] |= 0x40;
                }
                else
                {
                  Session.flags[currentSlot] &= 0xffbf;
                }
              }
              int titleSize;
              byte[] titleBytes;
              if ((titleSize = readInt()) > 0)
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
                if (lastPacket == 2)
                {
                  currentPage.loadType = 2;
                }
                if (lastPacket < 0 || lastPacket == 2 || lastPacket == 99)
                {
                  outputPage.setTitle(BitmapFont.decode(titleBytes));
                }
                Session.titles[currentSlot] = outputPage.getTitle();
              }
              byte[][][] bookmarks = null;
              if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
              {
                bookmarks = readRecords(reader);
              }
              if ((Session.flags[currentSlot] & 0x2000) != 0
                  && ((String) BrowserStore.pages.elementAt(PageCache.index * 3 + 1)).indexOf((String) BrowserStore.pages.elementAt(PageCache.index * 3)) != -1)
              {
                BrowserStore.pages.setElementAt(BitmapFont.decode(titleBytes), PageCache.index * 3);
                BrowserStore.pages.setElementAt(bookmarks, PageCache.index * 3 + 2);
                BrowserStore.savePages();
              }
              int metaSize = readInt();
              byte[] metaData = null;
              if (metaSize > 0)
              {
                metaData = new byte[metaSize];
                reader.readFully(metaData);
              }
              if (outputPage != null && (lastPacket < 0 || lastPacket == 2))
              {
                outputPage.metaData = metaData;
                Session.metaData[currentSlot] = outputPage.metaData;
              }
              String url = "";
              if (outputPage != null)
              {
                url = outputPage.getUrl();
              }
              if (UrlUtil.same(url, urls[currentSlot]))
              {
                urls[currentSlot] = null;
              }
              if (lastPacket < 0)
              {
                history.addHistory(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), urls[currentSlot], metaData, bookmarks);
              }
              if (THJava.scrollWindow != null)
              {
              }
              continue;
            }
            case 4:
            case 6:
            {
              // Text input and editable item
              int minVersion = 21;
              int headerSize = 0;
              int maxLength = 0;
              int fieldId = 0;
              int selected = 0;
              if (op == 6)
              {
                minVersion = 22;
                headerSize = 2;
              }
              if (!pageStarted)
              {
                outputPage = currentPage;
              }
              int x = readInt() + 1 >> 1;
              int y = readInt() + 1 >> 1;
              int absX = outputPage.current.x + x;
              int absY = outputPage.current.y + y + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int width = readInt() + 1 >> 1;
              int height = readInt() + 1 >> 1;
              if (op == 6)
              {
                maxLength = readInt();
              }
              if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > minVersion)
              {
                if (op == 4)
                {
                  fieldId = readInt();
                  maxLength = readInt();
                }
                else
                {
                  selected = readInt();
                }
              }
              int size;
              if ((size = readInt()) >= headerSize)
              {
                byte[] data = new byte[size - headerSize];
                reader.read(data, 0, size - headerSize);
                if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
                {
                  readRecords(reader);
                }
                if (pageStarted)
                {
                  SavedField saved;
                  if (op == 4 && Config.hasValue("" + fieldId) && (saved = Config.getValue("" + fieldId)).state >= 2)
                  {
                    data = saved.name.getBytes();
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
                    field.selected = selected == 1;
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
              int id = readInt();
              int x = readInt() + 1 >> 1;
              int y = readInt() + 1 >> 1;
              int width = readInt() + 1 >> 1;
              int height = readInt() + 1 >> 1;
              int contentWidth = readInt() + 1 >> 1;
              int contentHeight = readInt() + 1 >> 1;
              int parentId = readInt();
              boxIdCounter = (id + 1) << 16;
              if (parentId == 0)
              {
                if (true == THJava.showStopKey)
                {
                  SoftKeyBar.create((SoftKeyTarget) null);
                  SoftKeyBar.current.setLabel(Strings.get(19), 1, 0);
                }
                THJava.startIdleTimer();
                contentHeight += TitleBar.height;
                outputPage.width = contentWidth;
                outputPage.height = contentHeight;
                if ((Session.flags[currentSlot] & 2) != 0)
                {
                  THJava.app.getCanvas().clearView();
                }
                width = THJava.app.getCanvas().getView().getWidth();
                height = THJava.app.getCanvas().getView().getHeight();
                if ((Session.flags[currentSlot] & 2) != 0)
                {
                  if (savedFontMode != 0)
                  {
                    THJava.app.getCanvas().setFontMode(2);
                    savedFontMode = 0;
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
                if ((parent = outputPage.findBox(parentId)) != null)
                {
                  x += parent.x;
                  y += parent.y + (parent.depth == 0 ? TitleBar.height : 0);
                }
              }
              Box box = new Box(id, x, y, width, height, contentWidth, contentHeight, parentId);
              box.layer = 1;
              outputPage.add(box);
              if (parentId == 0 && currentSession != null)
              {
                currentSession.focus = Screen2.savedFocus;
                currentSession.scroll = Screen2.savedScroll;
              }
              continue;
            }
            case 29:
            {
              // Open or close a child box
              if (readInt() == 0)
              {
                outputPage.current = outputPage.current.getParent();
                continue;
              }
              int x = outputPage.current.x + (readInt() + 1 >> 1);
              int y = outputPage.current.y + (readInt() + 1 >> 1) + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int width = readInt() + 1 >> 1;
              int height = readInt() + 1 >> 1;
              int contentWidth = readInt() + 1 >> 1;
              int contentHeight = readInt() + 1 >> 1;
              Box box = new Box(boxIdCounter++, x, y, width, height, contentWidth, contentHeight, outputPage.current.depth + 1);
              box.layer = 1;
              outputPage.current.addChild((Element) box);
              outputPage.current.setActiveChild(box);
              box.setParent(outputPage.current);
              outputPage.current = box;
              continue;
            }
            case 31:
            {
              // Scroll position
              int x = readInt() + 1 >> 1;
              int y = readInt() + 1 >> 1;
              if (outputPage == null)
              {
                outputPage = currentPage;
              }
              if (outputPage.root != null && x <= outputPage.root.contentWidth && y <= outputPage.root.contentHeight)
              {
                if (y > outputPage.root.contentHeight - THJava.app.getCanvas().viewHeight)
                {
                  y = outputPage.root.contentHeight - THJava.app.getCanvas().viewHeight;
                }
                if ((Session.flags[currentSlot] & 2) != 0)
                {
                  currentPage = outputPage;
                  THJava.app.getCanvas().scrollTo(x, y);
                  continue;
                }
                currentSession.scrollX = x;
                currentSession.scrollY = y;
              }
              continue;
            }
            case 36:
              if (THJava.browserSession != null)
              {
                int len = -1;
                byte[] bs = null;
                try
                {
                  if ((len = readInt()) > 0)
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
                if (Config.downloadMode == 0)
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
                if (THJava.openSlotCount > 1)
                {
                  Session.closeAll();
                  PageLoader.showDialog(Strings.get(126), Strings.get(134), Strings.get(19), 118, Strings.get(20), 120, currentSlot).closable = false;
                }
                else
                {
                  Session.closeAll();
                  Session.flags[THJava.activeSlot] |= 2;
                  THJava.app.showSlot();
                }
              }
              return 36L;
            case 42:
            {
              // Media item
              if (outputPage == null && (Session.flags[currentSlot] & 2) != 0)
              {
                outputPage = currentPage;
              }
              int mode = readInt();
              int x = outputPage.current.x + (readInt() >> 1) + 4;
              int y = outputPage.current.y + (readInt() >> 1) + 4 + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int width = (readInt() >> 1) - 8;
              int height = (readInt() >> 1) - 8;
              byte[] urlBytes = new byte[readInt()];
              reader.readFully(urlBytes);
              String url = BitmapFont.decode(urlBytes);
              if (mode == 1)
              {
                try
                {
                  THJava.app.platformRequest(url);
                  continue;
                }
                catch (Exception e)
                {
                  Loader2.showError(currentSlot, Strings.get(52), new Label("Failed to open media url = " + url));
                  continue;
                }
              }
              if (mode == 2)
              {
                if (Session.mediaViews[currentSlot] != null)
                {
                  Session.mediaViews[currentSlot].sendCommand(url);
                }
                continue;
              }
              if (mode == 3)
              {
                height = 56;
              }
              Rect controlsRect;
              int progressWidth = (controlsRect = new Rect(x + 4, y + height - 22, width - 8, 18)).right - controlsRect.left >> 2;
              int buttonWidth = controlsRect.right - controlsRect.left - progressWidth >> 2;
              Rect playRect = new Rect(controlsRect.left, controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
              Rect pauseRect = new Rect(controlsRect.left + buttonWidth, controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
              Rect progressRect = new Rect(controlsRect.left + (buttonWidth << 2) + 1, controlsRect.top, progressWidth + 1 + (controlsRect.right - controlsRect.left) % 4,
                  controlsRect.bottom - controlsRect.top + 1);
              VideoPlayer player = null;
              MediaControl playButton = null;
              MediaControl pauseButton = null;
              MediaControl rewindButton = null;
              MediaControl forwardButton = null;
              try
              {
                player = new VideoPlayer(x, y, width, height, url, outputPage.current);
                if (mode == 3)
                {
                  player.options |= 4;
                  player.statusText = Strings.get(309);
                }
                else if (mode == 4)
                {
                  player.options |= 2;
                  player.playMode = 1;
                }
                else
                {
                  player.options = 1;
                }
                player.progressRect = progressRect;
                outputPage.add(player);
                playButton = new MediaControl(playRect.left, playRect.top, playRect.width(), playRect.height(), player, outputPage.current, (byte) 1);
                outputPage.add(playButton);
                pauseButton = new MediaControl(pauseRect.left, pauseRect.top, pauseRect.width(), pauseRect.height(), player, outputPage.current, (byte) 2);
                outputPage.add(pauseButton);
                Rect rewindRect = new Rect(controlsRect.left + (buttonWidth << 1), controlsRect.top, buttonWidth + 1, controlsRect.bottom - controlsRect.top + 1);
                Rect forwardRect = new Rect(controlsRect.left + (buttonWidth << 1) + buttonWidth + 1, controlsRect.top, buttonWidth + 1,
                    controlsRect.bottom - controlsRect.top + 1);
                rewindButton = new MediaControl(rewindRect.left, rewindRect.top, rewindRect.width(), rewindRect.height(), player, outputPage.current, (byte) 3);
                outputPage.add(rewindButton);
                forwardButton = new MediaControl(forwardRect.left, forwardRect.top, forwardRect.width(), forwardRect.height(), player, outputPage.current, (byte) 4);
                outputPage.add(forwardButton);
              }
              catch (Exception e)
              {
              }
              finally
              {
                if (mode == 5)
                {
                  MediaControl.focused = player;
                  player.state = 1;
                  if (player.needsScroll())
                  {
                    int scrollX = player.x - (THJava.app.getCanvas().viewWidth - player.getWidth() >> 1);
                    int scrollY;
                    if ((scrollY = player.y - (THJava.app.getCanvas().viewHeight - player.getHeight() >> 1)) < 0)
                    {
                      scrollY = player.y - TitleBar.height;
                    }
                    THJava.app.getCanvas().scrollTo(scrollX, scrollY);
                    player.autoScroll = false;
                  }
                  if ((Config.options & 2) == 2 && Config.streamingPrompt != 1)
                  {
                    player.play();
                  }
                  else if (Config.streamingPrompt == 1 && !THJava.slotFlags2[THJava.activeSlot])
                  {
                    Config.streamingPrompt = 0;
                    PageLoader.showDialog(Strings.get(58), Strings.get(239), Strings.get(48), 149, Strings.get(20), 133, THJava.activeSlot);
                  }
                  else
                  {
                    PageLoader.showDialog(Strings.get(58), Strings.get(162), Strings.get(48), 133, THJava.emptyText, 0, THJava.activeSlot);
                  }
                }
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
              if ((len = readInt()) > 0)
              {
                address = new byte[len];
                reader.readFully(address);
              }
              int labelLen;
              String label;
              if ((labelLen = readInt()) > 0)
              {
                byte[] labelBytes = new byte[labelLen];
                reader.readFully(labelBytes);
                label = BitmapFont.decode(labelBytes);
              }
              else if ((label = outputPage.getTitle()) == null)
              {
                label = "";
              }
              if (label.length() > 25)
              {
                label = label.substring(0, 22) + "...";
              }
              history.addMailLink(currentSlot, label, BitmapFont.decode(address));
              continue;
            }
            case 47:
            {
              readInt();
              readInt();
              readInt();
              readInt();
              readInt();
              int urlSize;
              if ((urlSize = readInt()) >= 0)
              {
                byte[] url = new byte[urlSize];
                reader.readFully(url);
              }
              continue;
            }
            case 71:
            {
              int x1 = outputPage.current.x + (readInt() + 1 >> 1);
              int y1 = outputPage.current.y + (readInt() + 1 >> 1) + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int x2 = outputPage.current.x + (readInt() + 1 >> 1);
              int y2 = outputPage.current.y + (readInt() + 1 >> 1) + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int x3 = outputPage.current.x + (readInt() + 1 >> 1);
              int y3 = outputPage.current.y + (readInt() + 1 >> 1);
              int titleOffset = outputPage.current.depth == 0 ? TitleBar.height : 0;
              outputPage.add(new FillRect(x1, y1, x2, y2, x3, y3 + titleOffset, outputPage.current));
              continue;
            }
            case 74:
            {
              // Select box with a label
              int x = outputPage.current.x + (readInt() >> 1);
              int y = outputPage.current.y + (readInt() >> 1) + (outputPage.current.depth == 0 ? TitleBar.height : 0);
              int width = readInt() >> 1;
              int height = readInt() >> 1;
              int len;
              if ((len = readInt()) > 0)
              {
                byte[] options = new byte[len];
                reader.readFully(options);
                int labelLen = readInt();
                byte[] label = null;
                if (labelLen > 0)
                {
                  label = new byte[labelLen];
                  reader.readFully(label);
                }
                FillRect background = new FillRect(x, y, width, height, outputPage.current);
                int fieldWidth = width * 60 / 100;
                if (label == null)
                {
                  label = "".getBytes();
                }
                TextField field;
                (field = new TextField(x, y, fieldWidth, height, 4, 2, label, outputPage.current, false, 0, 0, currentSlot)).readOnly = true;
                SelectBox select = new SelectBox(x + fieldWidth + 1, y, width - (fieldWidth + 1), height, options, outputPage.current, 0);
                select.flags |= 1;
                select.label = field;
                outputPage.add(background);
                outputPage.add(field);
                outputPage.add(select);
              }
              continue;
            }
            case 75:
            {
              byte[] text = new byte[readInt()];
              reader.readFully(text);
              if (!Loader2.isCancelled(currentSlot, cacheKey))
              {
                if (Screen2.activeMenu != null)
                {
                  Screen2.menuVisible = false;
                  Screen2.activeMenu.close();
                }
                if (replies.length() > 0)
                {
                  THJava.pendingCommands = replies + THJava.pendingCommands;
                  replies = "";
                }
                PageLoader.showDialog(new Label(""), new Label(text), Strings.get(158), 135, Strings.get(18), 20, currentSlot).setCommand(41);
              }
              continue;
            }
            case 77:
            {
              if (readInt() == 1)
              {
                int id = readInt();
                byte packageVersion = (byte) readInt();
                byte[] data = new byte[readInt()];
                reader.readFully(data);
                Strings.load(data, id, packageVersion);
                if (currentPage == null && (Config.historyChanged || history.entries.size() != 0))
                {
                  reloadOnError = true;
                }
                if (BrowserStore.packages.size() == 0)
                {
                  replies = replies + "<LN 0 8 " + BrowserStore.packageVersion + ">\r\n";
                }
                continue;
              }
              BrowserStore.packageVersion = (byte) readInt();
              readInt();
              byte[] data = new byte[readInt()];
              reader.readFully(data);
              Vector parts;
              int count = (parts = THJava.split(BitmapFont.decode(data), "|")).size();
              try
              {
                BrowserStore.packages.removeAllElements();
                for (int i = 0; i < count; i += 4)
                {
                  BookmarkEntry entry;
                  (entry = new BookmarkEntry()).name = parts.elementAt(i).toString();
                  entry.id = Integer.valueOf(parts.elementAt(i + 1).toString()).byteValue();
                  entry.status = Integer.valueOf(parts.elementAt(i + 2).toString()).byteValue();
                  entry.version = Integer.valueOf(parts.elementAt(i + 3).toString()).byteValue();
                  if (Strings.languageId == entry.id && Strings.languageVersion < entry.status)
                  {
                    Config.options &= ~4;
                  }
                  BrowserStore.packages.addElement(entry);
                }
              }
              catch (Exception e)
              {
              }
              BrowserStore.savePackages();
              continue;
            }
            case 79:
            {
              byte[] data = new byte[readInt()];
              reader.readFully(data);
              loadHistory(data, 0, history.entries);
              if (outputPage != null && outputPage.reloadMode == 1)
              {
                reloadOnError = true;
              }
              continue;
            }
            case 80:
            {
              byte[] data = new byte[readInt()];
              reader.readFully(data);
              loadHistory(data, 1, BrowserStore.bookmarks);
              if (outputPage != null && outputPage.reloadMode == 1)
              {
                reloadOnError = true;
              }
              continue;
            }
            case 81:
            {
              // Device data request
              String deviceData = null;
              int operation;
              if ((operation = readInt()) == 0)
              {
                byte[] data = new byte[readInt()];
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
              if (pendingLoad)
              {
                try
                {
                  Config.save();
                  resetSizes();
                }
                catch (OutOfMemoryError e)
                {
                  outOfMemory = true;
                  throw e;
                }
                if (currentPage == null)
                {
                  reloadOnError = true;
                }
              }
              continue;
            case 91:
              try
              {
                int mode = readInt();
                readInt();
                if (mode == 7)
                {
                  mode = 2;
                  currentPage.fromCache = true;
                }
                else
                {
                  currentPage.fromCache = false;
                }
                lastPacket = mode;
                if (mode == 0 || mode == 1 || mode == 3 || mode == 4)
                {
                  Session.flags[currentSlot] |= 0x8000;
                  InstalledWidget.load(reader);
                }
                else if (mode == 2)
                {
                  InstalledWidget.clear();
                  Attachment.current = null;
                }
                else if (mode == 99)
                {
                  currentPage.expired = true;
                }
                continue;
              }
              catch (Exception e)
              {
                if ((Session.flags[currentSlot] & 1) != 0 && AccountList.active != null && AccountList.active.mode == 35 && AccountList.active.pendingLogin)
                {
                  InstalledWidget.state = 0;
                  InstalledWidget.pending = null;
                  AccountList.active.mode = 34;
                  AccountList.refreshNeeded = true;
                  AccountList.redraw = true;
                  AccountList.refresh();
                }
                continue;
              }
            case 97:
            {
              // Download requests
              int count = readInt();
              if (DownloadManager.instance == null)
              {
                new Thread(new DownloadManager()).start();
                Thread.yield();
              }
              for (int i = 0; i < count; i++)
              {
                byte[] urlBytes = new byte[readInt()];
                reader.readFully(urlBytes);
                String url = BitmapFont.decode(urlBytes);
                int titleLen = readInt();
                pendingTitle = null;
                if (titleLen > 0)
                {
                  byte[] titleBytes = new byte[titleLen];
                  reader.readFully(titleBytes);
                  pendingTitle = BitmapFont.decode(titleBytes);
                }
                int typeLen = readInt();
                String type = "";
                if (typeLen > 0)
                {
                  byte[] typeBytes = new byte[typeLen];
                  reader.readFully(typeBytes);
                  type = BitmapFont.decode(typeBytes);
                }
                Session.flags[currentSlot] |= 0x20;
                Session.flags[currentSlot] |= 0x4000;
                String[] request =
                { url, pendingTitle, "" + currentSlot, type };
                DownloadManager.instance.enqueue(request);
              }
              return tick;
            }
            default:
              continue;
          }
        }
      }
      catch (IOException ioe)
      {
        if (!(ioe instanceof EOFException))
        {
          throw ioe;
        }
      }
      catch (OutOfMemoryError oome)
      {
        if (op == 12)
        {
          throw oome;
        }
        THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
        if (!Screen2.showMemoryAlert(0) && outOfMemory)
        {
          Screen2.showMemoryAlert(1);
        }
        else
        {
          outOfMemory = false;
        }
      }
      catch (Exception e)
      {
        return tick;
      }
      finally
      {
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
        if (reloadOnError)
        {
          if ((Session.flags[THJava.activeSlot] & 1) != 0)
          {
            Loader2.reload(navState >> (THJava.activeSlot << 1) & 3, false);
          }
        }
        else if (outputPage != null && (outputPage.root == null || outputPage.root.children.size() < 7))
        {
          // Give an almost empty page a white background
          int width = THJava.app.getCanvas().getView().getWidth();
          int height = THJava.app.getCanvas().getView().getHeight();
          if (outputPage.root == null)
          {
            outputPage.width = width;
            outputPage.height = height;
            Box box = new Box(0, 0, 0, width, height, width, height, 0);
            box.layer = 1;
            outputPage.add(box);
          }
          int count = outputPage.root.children.size();
          int i;
          for (i = 0; i < count && !(outputPage.root.children.elementAt(i) instanceof FillRect); i++)
          {
          }
          if (count == i)
          {
            outputPage.add(new ColorSetter(0xffffff));
            outputPage.add(new FillRect(0, 0, width, height, currentPage.current));
          }
        }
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
          THJava.app.showScreen("", THJava.singleColumn ? 6 : 5);
          Config.save();
        }
      }
      return tick;
    }
    catch (Throwable t)
    {
      throw rethrowUnchecked(t);
    }
  }

  private static void readBlock()
  {
    try
    {
      int size;
      if ((size = reader.readByte() << 8 | reader.readByte()) > 0)
      {
        Config.stateData = new byte[size];
        reader.readFully(Config.stateData);
        Config.save();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static void handleCommand(int response)
  {
    int histSize = history.entries.size();
    if ((response == 1 || response == 2) && (histSize == 0 || ((History) history.entries.elementAt(histSize - 1)).type == 2))
    {
      PageLoader.showAlert(Strings.get(58), Strings.get(317), 1, response == 1 ? 202 : 0, 0, THJava.activeSlot);
      return;
    }
    switch (response)
    {
      case 0:
      case 1:
      case 3:
      case 13:
        if (response != 0)
        {
          readBlock();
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
          { Strings.get(51), Strings.get(5) }, Strings.get(310), 0, 39, THJava.activeSlot).onShow();
          return;
        }
        PageLoader.showAlert(Strings.get(58), Strings.get(318), 1, 0, 0, THJava.activeSlot);
        return;
      case 4:
        if (THJava.cacheEnabled)
        {
          PageCache.setSource(BrowserStore.folders);
          PageCache.show((byte) 4, THJava.activeSlot);
          return;
        }
        PageLoader.showAlert(Strings.get(58), Strings.get(318), 1, 0, 0, THJava.activeSlot);
        return;
      case 7:
        if (Loader2.readState(reader))
        {
          startLoader(response, (byte) 8);
          return;
        }
        break;
      case 10:
        Config.stateData = null;
        startLoader(response, (byte) 11);
        return;
      case 14:
        readBlock();
        startLoader(response, (byte) 8);
        break;
      default:
        break;
    }
  }

  private static void startLoader(int respCode, byte msgType)
  {
    try
    {
      Loader2 loader = null;
      DataInputStream historyStream = null;
      if (respCode != 0 && respCode != 1)
      {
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
        history.stateSize = respCode == 1 ? Loader2.writeState((OutputStream) null) : Config.stateData != null ? Config.stateData.length : 0;
        int length = 1 + history.stateSize + 4;
        byte[] headerPrefix = ("<MC>\r\n<FN 4 fvrt>\r\n<FD " + length + " ").getBytes();
        int total = length + ">\r\n<BW>\r\n".length();
        loader = new Loader2(null, headerPrefix, total);
      }
      loader.messageType = msgType;
      loader.slotMask = THJava.activeSlot << 16 & ~0xffff | THJava.activeSlot;
      Loader2.loaders[THJava.activeSlot] = loader;
      loader.running = true;
      new Thread(loader).start();
    }
    catch (Exception e)
    {
      new StringBuffer().append("ex ").append(e).toString();
    }
  }

  public static boolean isUpdateAvailable()
  {
    if (version != null && updateUrl != null)
    {
      int serviceMajor = Integer.parseInt(version.substring(0, 1));
      int serviceMinor = Integer.parseInt(version.substring(2));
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
    Label message = Label.concat(Label.concat(Strings.get(101), new Label(version)), Strings.get(102));
    updateMessage = updateUrl;
    PageLoader.showAlert(Strings.get(58), message, 3, 110, 111, THJava.activeSlot).leftLabel = Strings.get(218);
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

  public static void resetSizes()
  {
    smallImages = null;
    mediumImages = null;
    largeImages = null;
    BitmapFont.clearCache();
    System.gc();
    int[] fontSizes = BitmapFont.getSizes();
    smallSizes = new BitmapFont(fontSizes[0], 0, fontCacheMode);
    mediumSizes = new BitmapFont(fontSizes[1], 0, fontCacheMode);
    largeSizes = new BitmapFont(fontSizes[2], 0, fontCacheMode);
    xlargeSizes = new BitmapFont(fontSizes[THJava.app.getCanvas().viewWidth <= 160 ? 1 : 2], 0, fontCacheMode);
    activeSizes = smallSizes;
    SoftKeyBar.primaryStyle = SoftKeyBar.createStyle(0);
    SoftKeyBar.secondaryStyle = SoftKeyBar.createStyle(1);
    if (SoftKeyBar.current != null)
    {
      SoftKeyBar.current.refresh();
    }
    ListMenu.primaryStyle = SoftKeyBar.primaryStyle;
    ListMenu.secondaryStyle = SoftKeyBar.secondaryStyle;
    PageLoader.primaryStyle = SoftKeyBar.primaryStyle;
    PageLoader.secondaryStyle = SoftKeyBar.secondaryStyle;
    smallImages = new ThemeChooser(fontSizes[0]);
    mediumImages = new ThemeChooser(fontSizes[1]);
    largeImages = new ThemeChooser(fontSizes[2]);
    sizes = fontSizes;
  }

  public static int computePageHeight()
  {
    int screenHeight = THJava.app.getCanvas().getView().getHeight();
    int visibleEntries = 0;
    int entryCount = history.entries.size();
    int settingsCount = history.settings.size();
    int rowHeight = selectSizes(2, false).getHeight();
    for (int i = 0; i < entryCount; i++)
    {
      History entry;
      if ((entry = (History) history.entries.elementAt(i)) != null
          && (entry.account == null || "".equals(entry.account) || entry.account.equals(AccountList.currentAccount)))
      {
        visibleEntries++;
      }
    }
    int rows = Math.max(visibleEntries + history.extras.size(), settingsCount);
    rows += 10;
    return Math.max(rows * (rowHeight + 10) + (AccountList.showPages ? rowHeight * BrowserStore.pages.size() / 3 : 0) + TitleBar.height + 30, screenHeight);
  }

  static void ensureSizes()
  {
    if (smallSizes == null || mediumSizes == null || largeSizes == null)
    {
      resetSizes();
    }
  }

  private void updateProgress(int totalProgress)
  {
    int remaining = 100 - THJava.app.statusBar.progressBase[currentSlot];
    int progress;
    if ((progress = (int) (tick * remaining / totalProgress)) > remaining)
    {
      progress = remaining;
    }
    THJava.app.setProgress(currentSlot, progress);
    lastTick = tick;
  }

  public static void saveScrollState()
  {
    offsetX = THJava.app.getCanvas().scrollX - THJava.app.getCanvas().originX;
    offsetY = THJava.app.getCanvas().scrollY - THJava.app.getCanvas().originY;
    screenX = THJava.app.getCanvas().cursorX;
    screenY = THJava.app.getCanvas().cursorY;
    if (THJava.app.getCanvas().fontMode != 0)
    {
      screenY += TitleBar.height;
    }
  }

  static Page createBlankPage()
  {
    Page finalPage = new Page((byte) 0);
    int width = THJava.app.getCanvas().screenWidth;
    int height = THJava.app.getCanvas().screenHeight;
    finalPage.width = width;
    finalPage.height = height;
    finalPage.url = Strings.get(150).toString();
    finalPage.title = Strings.get(58).toString();
    finalPage.metaData = null;
    Box box = new Box(0, 0, 0, width, height, width, height, 0);
    box.layer = 1;
    finalPage.add(box);
    finalPage.add(new ColorSetter(0xffffff));
    finalPage.add(new FillRect(0, 0, width, height, finalPage.current));
    return finalPage;
  }

  static void switchToPage(int selectedTab)
  {
    // Wait for the slot to finish loading
    while (pendingLoad && Session.activeDownload() >= 0)
    {
      Drawing.sleep(100);
    }
    Page oldPage = currentPage;
    currentPage = null;
    slotBusy[THJava.activeSlot] = false;
    if (THJava.cacheEnabled && (Session.flags[THJava.activeSlot] & 0x2000) != 0)
    {
      Config.profile = Session.profiles[THJava.activeSlot];
      resetSizes();
      if ((THJava.errorType2 = Session.positions[THJava.activeSlot] & 0xffff) == 65535)
      {
        THJava.errorType2 = -1;
      }
    }
    // Two bits of tab state per slot
    int shift = THJava.activeSlot << 1;
    navState = (byte) ((navState &= ~(3 << shift)) | (selectedTab & 3) << shift & 3 << shift);
    if (Session.mediaViews[THJava.activeSlot] != null)
    {
      Session.mediaViews[THJava.activeSlot].sendCommand("stop");
      VideoPlayer.playing = false;
      Session.mediaViews[THJava.activeSlot].close();
      Session.mediaViews[THJava.activeSlot] = null;
    }
    if (!THJava.sessionStarted)
    {
      THJava.startSession();
    }
    ensureSizes();
    THJava.scrollWindow = new TitleBar(THJava.app.getCanvas().viewWidth);
    Screen2 canvas = THJava.app.getCanvas();
    Screen2.titleOffset = TitleBar.height - (-canvas.originY + canvas.scrollY);
    SlotState.scroll[THJava.activeSlot] = 0;
    int tapY = TitleBar.height;
    Session.flags[THJava.activeSlot] |= 0x10;
    THJava.currentSubType = 0;
    THJava.currentSubFlags = 0;
    if ((Session.flags[THJava.activeSlot] & 1) == 0)
    {
      if ((Session.flags[THJava.activeSlot] & 2) != 0 && (Session.find(THJava.activeSlot, THJava.errorType2) != null || Session.saved[THJava.activeSlot] != null))
      {
        Session point;
        if (Session.saved[THJava.activeSlot] != null)
        {
          point = Session.saved[THJava.activeSlot];
        }
        else
        {
          point = Session.find(THJava.activeSlot, THJava.errorType2);
        }
        if (oldPage != null && oldPage.root != null)
        {
          point.scrollX = oldPage.root.getOffsetX() + THJava.app.getCanvas().scrollX;
          point.scrollY = oldPage.root.getOffsetY() + THJava.app.getCanvas().scrollY;
          point.cursorX = THJava.app.getCanvas().cursorX;
          point.cursorY = THJava.app.getCanvas().cursorY;
          if (canvas.fontMode != 0)
          {
            point.scrollY -= TitleBar.height;
            point.scrollY = point.scrollY < 0 ? 0 : point.scrollY;
          }
          oldPage.clearFocus();
        }
      }
      Session.select(THJava.activeSlot, -1);
    }
    else
    {
      THJava.currentSubType = 0;
      THJava.currentSubFlags = 0;
    }
    Screen2.focusIndex = 0;
    Screen2.focusedItem = null;
    String title = "";
    byte[] metaData = null;
    if (oldPage != null && (Session.flags[THJava.activeSlot] & 0x2000) == 0 && oldPage != null)
    {
      pageTitles[THJava.activeSlot] = oldPage.getUrl();
      title = oldPage.title;
      metaData = oldPage.metaData;
    }
    Session.flags[THJava.activeSlot] &= ~0x2000;
    colorCount = 0;
    if ((Session.flags[THJava.activeSlot] & 1) == 0)
    {
      savedFontMode = (byte) THJava.app.getCanvas().fontMode;
    }
    THJava.app.getCanvas().setFontMode(0);
    activeSizes = selectSizes(1, false);
    currentPage = new Page((byte) 1);
    Session.flags[THJava.activeSlot] |= 3;
    Session.flags[THJava.activeSlot] &= 0xff7f;
    if ((Session.flags[THJava.activeSlot] & 0x400) != 0)
    {
      THJava.app.runCommand(THJava.activeSlot, 97);
    }
    if (THJava.pendingLinkMove)
    {
      THJava.cancelLinkMove();
    }
    if ((Screen2.navBarMode & 2) < 2)
    {
      THJava.app.getCanvas().resetScroll();
    }
    int pageWidth = THJava.app.getCanvas().viewWidth;
    int pageHeight = computePageHeight();
    int rowHeight = selectSizes(2, false).getHeight();
    currentPage.width = pageWidth;
    currentPage.height = pageHeight;
    if (pageTitles[THJava.activeSlot] != null)
    {
      currentPage.url = pageTitles[THJava.activeSlot];
      currentPage.title = title;
      currentPage.metaData = metaData;
    }
    int screenWidth = THJava.app.getCanvas().getView().getWidth();
    int screenHeight = THJava.app.getCanvas().getView().getHeight();
    Box box = new Box(0, 0, 0, screenWidth, screenHeight, pageWidth, pageHeight, 0);
    box.layer = 1;
    currentPage.add(box);
    ColorSetter white = new ColorSetter(0xffffff);
    currentPage.add(white);
    FillRect fillBox = new FillRect(0, 0, pageWidth, pageHeight, currentPage.current);
    currentPage.add(fillBox);
    tapY += 14;
    int lineY = tapY + (layoutButtons(box, tapY, true) + 4);
    // Horizontal separator
    ColorSetter darkGrey = new ColorSetter(0x808080);
    ColorSetter lightGrey = new ColorSetter(0xc0c0c0);
    currentPage.add(darkGrey);
    FillRect darkLine = new FillRect(0, lineY + 4, THJava.app.getCanvas().viewWidth, 1, currentPage.current);
    currentPage.add(darkLine);
    currentPage.add(lightGrey);
    FillRect lightLine = new FillRect(0, lineY + 5, THJava.app.getCanvas().viewWidth, 1, currentPage.current);
    currentPage.add(lightLine);
    lineY += 10;
    int tabWidth = screenWidth / 3;
    int firstIndex = currentPage.root.children.size() + 3;
    AccountList item;
    (item = new AccountList(0, lineY, tabWidth - 2, rowHeight + 6, (byte) 0, selectedTab == 0, firstIndex, box)).layer = 1;
    currentPage.add(item);
    int xPos = tabWidth;
    (item = new AccountList(xPos, lineY, tabWidth - 2, rowHeight + 6, (byte) 2, selectedTab == 2, firstIndex, box)).layer = 1;
    currentPage.add(item);
    (item = new AccountList(xPos + tabWidth, lineY, tabWidth, rowHeight + 6, (byte) 1, selectedTab == 1, firstIndex, box)).layer = 1;
    currentPage.add(item);
    if (AccountList.active != null && AccountList.active.tab == 1)
    {
      AccountList.active.mode = slotModes[THJava.activeSlot] == 0 ? 34 : (int) slotModes[THJava.activeSlot];
      AccountList.active.button = slotTextFields[THJava.activeSlot];
    }
    AccountList.refresh();
    Screen2.resetNavigation();
    THJava.updateSoftKeys();
    THJava.app.getCanvas().setLoading(false);
  }

  static int layoutButtons(Box box, int tapY, boolean fAddToBox)
  {
    int sspace;
    int buttonWidth = Math.min(Math.max((sspace = THJava.app.getCanvas().viewWidth - 12) / 10, 19), 25);
    if (BrowserStore.bookmarks.size() > 1)
    {
      buttonWidth += 9;
    }
    int textWidth;
    int buttonAreaWidth = (textWidth = (sspace - buttonWidth) / 3) << 1;
    // Address bar
    TextField address;
    (address = new TextField(4, tapY, buttonAreaWidth, 0, 0, 2, BitmapFont.encode("www."), currentPage.current, false, 0, 0, THJava.activeSlot)).layer = 1;
    if (fAddToBox)
    {
      currentPage.add(address);
      AccountList.addressField = address;
    }
    else
    {
      THJava.app.addressField = address;
    }
    TextField search;
    (search = new TextField(buttonAreaWidth + 8, tapY, textWidth, 0, 6, 2, BitmapFont.encode(""), currentPage.current, false, 0, 0, THJava.activeSlot)).layer = 1;
    if (fAddToBox)
    {
      currentPage.add(search);
    }
    else
    {
      THJava.app.searchField = search;
    }
    Attachment button;
    (button = new Attachment(buttonAreaWidth + 8 + textWidth, tapY, buttonWidth, address.getHeight(), null, box, "", THJava.emptyText,
        THJava.app.getCanvas().buttonStyle, false, false)).style = 4;
    button.layer = 1;
    button.setAlign(2, false);
    button.setColor(0xA8DCE8);
    if (fAddToBox)
    {
      currentPage.add(button);
      currentPage.goButton = button;
    }
    else
    {
      button.y += 5;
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

  private static void loadHistory(byte[] data, int index, Vector dv)
  {
    int oldEv = 0;
    try
    {
      oldEv = data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3];
      ByteArrayInputStream ds = new ByteArrayInputStream(data, 4, data.length - 4);
      if (index == 0)
      {
        for (int i = dv.size() - 1; i >= 0; i--)
        {
          if (((History) dv.elementAt(i)).type == 2)
          {
            dv.removeElementAt(i);
          }
        }
        BrowserStore.accountName = "";
        if ((BrowserStore.accountId = readVarIntStream(ds)) == 0)
        {
          return;
        }
        int nameLen;
        if ((nameLen = readVarIntStream(ds)) > 0)
        {
          byte[] name = new byte[nameLen];
          ds.read(name);
          BrowserStore.accountName = BitmapFont.decode(name);
        }
        else
        {
          BrowserStore.accountName = "";
        }
      }
      int historyEntries = readVarIntStream(ds);
      if (index == 1)
      {
        BrowserStore.bookmarks.removeAllElements();
        if (historyEntries > 0)
        {
          BrowserStore.selectedBookmark = 0;
        }
        else
        {
          BrowserStore.selectedBookmark = -1;
        }
      }
      for (int i = 0; i < historyEntries; i++)
      {
        History entry = new History();
        byte[] name = new byte[readVarIntStream(ds)];
        ds.read(name);
        entry.name = BitmapFont.decode(name);
        if (index == 0)
        {
          byte[] url = new byte[readVarIntStream(ds)];
          ds.read(url);
          entry.url = BitmapFont.decode(url);
          entry.type = 2;
        }
        entry.id = readVarIntStream(ds);
        entry.data = new byte[readVarIntStream(ds)];
        ds.read(entry.data);
        dv.insertElementAt(entry, i);
      }
    }
    catch (Exception e)
    {
      oldEv = 0;
    }
    finally
    {
      if (index == 0)
      {
        BrowserStore.entriesVersion = oldEv;
        BrowserStore.entriesChanged = true;
        history.refresh();
      }
      if (index == 1)
      {
        BrowserStore.bookmarksVersion = oldEv;
        BrowserStore.saveBookmarks();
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
          int waveInd = rest.indexOf('~');
          if (pipeInd == -1 && waveInd == -1)
          {
            break;
          }
          String nameOfProp;
          String value;
          if (pipeInd != -1 && pipeInd < waveInd)
          {
            if ((value = System.getProperty(nameOfProp = rest.substring(0, pipeInd))) != null && (value.equals("null") || value.equals("")))
            {
              value = null;
            }
          }
          else if ((value = System.getProperty(nameOfProp = rest.substring(0, waveInd))) == null || value.equals("null"))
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
            pipeInd = waveInd;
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

  public static void clearSizes()
  {
    smallSizes = null;
    mediumSizes = null;
    largeSizes = null;
    activeSizes = null;
  }

  private boolean handleControlOp(int op) throws Exception
  {
    switch (op)
    {
      case 0:
      {
        if (recordCount > 1)
        {
          stopRequested = true;
          break;
        }
        byte[] greeting = new byte[readInt()];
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
        int profileId = readInt();
        byte language = (byte) readInt();
        int fontId;
        if ((fontId = readInt()) != 0)
        {
          pendingLoad = true;
          int len;
          byte[] data = new byte[len = readInt()];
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
              markLinkVisited(profileId, language);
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
                markLinkVisited(profileId, language);
              }
            }
            catch (Exception e2)
            {
              if (store != null)
              {
                store.closeRecordStore();
              }
              if (e2 instanceof RecordStoreFullException && profileId == 1 && fontCacheMode != 0)
              {
                fontCacheMode = 0;
                Config.options |= 0x10;
                BitmapFont.deleteFonts(-1);
                reloadPage();
                Session.flags[currentSlot] |= 0x20;
                Session.flags[currentSlot] &= 0xffef;
              }
              if (language > 0)
              {
                BitmapFont.removeLanguage(language);
              }
            }
          }
          catch (Exception e)
          {
            if (pageTitles[currentSlot] == null)
            {
              pageTitles[currentSlot] = "www.google.com";
            }
            reloadPage();
            Session.flags[currentSlot] |= 0x20;
            Session.flags[currentSlot] &= 0xffef;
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
        else if (Config.profile != profileId)
        {
          pendingLoad = true;
        }
        Config.profile = (byte) profileId;
        break;
      }
      case 11:
        try
        {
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
        int subType = readInt();
        int subFlags = readInt();
        if (subType != 1 && THJava.slotFlags2[currentSlot])
        {
          THJava.slotFlags2[currentSlot] = false;
          slotRecords[currentSlot] = 0;
        }
        if ((Session.flags[currentSlot] & 2) != 0)
        {
          THJava.currentSubType = subType;
          THJava.currentSubFlags = subFlags;
        }
        Session.subTypes[currentSlot] = subFlags << 16 & ~0xffff | subType & 0xffff;
        break;
      }
      case 21:
      {
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        String serverUrl;
        if ((serverUrl = BitmapFont.decode(text)) != null && !serverUrl.equals(Config.serverUrl))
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
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        String url = BitmapFont.decode(text);
        int len = readInt();
        pendingTitle = null;
        if (len > 0)
        {
          byte[] title = new byte[len];
          reader.readFully(title);
          pendingTitle = BitmapFont.decode(title);
        }
        if (url.length() > 0)
        {
          updateMessage = url;
          if (THJava.useListMenus)
          {
            new ListMenu(new Label[]
            { Strings.get(51), Strings.get(61), Strings.get(5) }, Strings.get(218), 0, 28, currentSlot).onShow();
            break;
          }
          Label message = Label.concat(Strings.get(218), Label.concat(Label.concat(new Label(": "), new Label(updateMessage)), Label.concat(new Label("\n"), Strings.get(100))));
          PageLoader.showAlert(Strings.get(58), message, 3, 109, 0, currentSlot).leftLabel = Strings.get(222);
        }
        break;
      }
      case 32:
      {
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        Config.setMessage(BitmapFont.decode(text));
        break;
      }
      case 33:
      {
        // Alert or menu from the server
        int itemCount = 0;
        Screen2.menuVisible = false;
        int alertType;
        if ((alertType = readInt()) == 7)
        {
          itemCount = readInt();
        }
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        if (alertType == 0)
        {
          Label msg = new Label(text);
          PageLoader.showAlert(Strings.get(58), msg, alertType == 0 ? 1 : 3, alertType == 6 ? 0 : 114, 115, currentSlot);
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
          new ListMenu(labels, Strings.get(169), THJava.activeSlot).onShow();
          return true;
        }
        int leftLabel = readInt();
        int leftCommand = readInt();
        int rightLabel = readInt();
        int rightCommand = readInt();
        int itemId = 0;
        if (alertType == 3)
        {
          itemId = readInt();
        }
        if (alertType != 2 && alertType != 3 && alertType != 4)
        {
          Label msg = new Label(text);
          PageLoader.showDialog(Strings.get(58), msg, Strings.get(leftLabel), leftCommand, Strings.get(rightLabel), rightCommand, currentSlot);
        }
        else
        {
          SettingsScreen screen;
          (screen = new SettingsScreen(alertType + 10)).inputText = BitmapFont.decode(text);
          screen.itemId = itemId;
          screen.show();
        }
        return true;
      }
      case 34:
      {
        int len;
        if ((len = readInt()) > 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          if (!Loader2.cancelled && !Loader2.isCancelled(currentSlot, cacheKey))
          {
            Label message = Label.concat(new Label(text), Strings.get(216));
            PageLoader.showAlert(Strings.get(58), message, 3, 107, 108, currentSlot).leftLabel = Strings.get(222);
          }
        }
        else if (!Loader2.cancelled)
        {
          Session.flags[currentSlot] |= 0x20;
          THJava.app.runCommand(currentSlot, 107);
        }
        return true;
      }
      case 35:
        if (!Loader2.cancelled && !Loader2.isCancelled(currentSlot, cacheKey))
        {
          Loader2.cancelled = true;
          Session.flags[currentSlot] |= 0x20;
          THJava.sendCommand(currentSlot, "<NT>\r\n");
        }
        return true;
      case 37:
      {
        byte[] versionBytes = new byte[readInt()];
        reader.readFully(versionBytes);
        byte[] urlBytes = new byte[readInt()];
        reader.readFully(urlBytes);
        version = BitmapFont.decode(versionBytes);
        updateUrl = BitmapFont.decode(urlBytes);
        checkUpdate();
        break;
      }
      case 38:
      {
        int option = readInt();
        int target = readInt();
        if (option == -1 && target == -1)
        {
          option = 0;
          target = 0;
        }
        if (currentSession != null)
        {
          currentSession.option = option;
        }
        if (slotBusy[currentSlot])
        {
          if ((Session.positions[currentSlot] & 0xffff) >= 0 && (Session.flags[currentSlot] & 2) != 0)
          {
            THJava.errorType2 = option;
            THJava.targetOption = target;
          }
        }
        else if ((Session.flags[currentSlot] & 2) != 0)
        {
          THJava.errorType2 = option;
          THJava.targetOption = target;
        }
        Session.positions[currentSlot] = target << 16 & ~0xffff | option & 0xffff;
        break;
      }
      case 39:
      {
        readLong();
        break;
      }
      case 40:
      {
        int len;
        if ((len = readInt()) > 0)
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
            Loader2.showError(currentSlot, Strings.get(52), new Label("This device does not support the mailto link"));
          }
        }
        return true;
      }
      case 41:
        try
        {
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
        tick += 1L;
        return true;
      case 50:
      {
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        BitmapFont.decode(text);
        break;
      }
      case 68:
      {
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        if (Session.mediaViews[currentSlot] != null)
        {
          Session.mediaViews[currentSlot].sendCommand(BitmapFont.decode(text));
        }
      }
      // falls through to case 69
      case 69:
      {
        // Cached page
        byte[] urlBytes = new byte[readInt()];
        reader.readFully(urlBytes);
        int len;
        byte[] titleBytes;
        if ((len = readInt()) > 0)
        {
          titleBytes = new byte[len];
          reader.readFully(titleBytes);
        }
        else
        {
          titleBytes = urlBytes;
        }
        byte[][][] bookmarks = null;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
        {
          bookmarks = readRecords(reader);
        }
        int metaLen = readInt();
        byte[] metaData = null;
        if (metaLen > 0)
        {
          metaData = new byte[metaLen];
          reader.readFully(metaData);
        }
        history.addCachedPage(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), metaData, bookmarks);
        pendingDisplay = true;
        break;
      }
      case 70:
      {
        int count = readInt();
        while (count-- > 0)
        {
          byte[] text = new byte[readInt()];
          reader.readFully(text);
          int id = readInt();
          String name = BitmapFont.decode(text);
          history.setEntryId(name, id);
        }
        break;
      }
      case 76:
      {
        // Available languages, '|' separated
        readInt();
        BrowserStore.languageMode = (byte) readInt();
        int count = readInt();
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        String list = BitmapFont.decode(text);
        boolean found = false;
        for (int i = 0; i < count; i++)
        {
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
          int size = BrowserStore.languages.size();
          for (int j = 0; j < size; j++)
          {
            if (((BookmarkEntry) BrowserStore.languages.elementAt(j)).id == entry.id)
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            BrowserStore.languages.addElement(entry);
          }
          found = false;
        }
        BrowserStore.saveLanguages();
        break;
      }
      case 82:
        // Report character widths of the device fonts
        try
        {
          int first = readInt();
          int last = readInt();
          output.append("<FW ");
          for (int i = first; i <= last; i++)
          {
            char ch = (char) i;
            if (i > first)
            {
              output.append(";");
            }
            output.append(smallFont.charWidth(ch)).append(":").append(mediumFont.charWidth(ch)).append(":").append(largeFont.charWidth(ch));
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
        byte[] data = new byte[readInt()];
        reader.readFully(data);
        DataHandler.process(data, false);
        break;
      }
      case 87:
      {
        int mode = readInt();
        int records = readInt();
        slotRecords[currentSlot] = records;
        if (records == 1)
        {
          THJava.slotFlags2[currentSlot] = false;
        }
        Config.inputMode = (byte) mode;
        break;
      }
      case 88:
      {
        readInt();
        break;
      }
      case 92:
      {
        byte[] text = new byte[readInt()];
        reader.readFully(text);
        String url;
        if ((url = BitmapFont.decode(text)) != null)
        {
          Config.homeUrl = url;
          Config.save();
        }
        break;
      }
      case 95:
      {
        readInt();
        handleCommand(reader.readByte());
        break;
      }
      case 98:
        Session.flags[currentSlot] &= ~0x4000;
        Session.flags[currentSlot] &= ~0x20;
        if (DownloadManager.instance != null)
        {
          DownloadManager.instance.stop();
          DownloadManager.instance = null;
          Thread.yield();
        }
        break;
      case 103:
      {
        byte[] data = new byte[readInt()];
        reader.readFully(data);
        break;
      }
      case 104:
      {
        // Help items, stored as "name=id"
        int count = readInt();
        if (THJava.helpItems != null)
        {
          THJava.helpItems.removeAllElements();
          THJava.helpItems = null;
        }
        THJava.helpItems = new Vector();
        for (int i = 0; i < count; i++)
        {
          byte[] text = new byte[readInt()];
          reader.readFully(text);
          int id = readInt();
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
        if ((len = readInt()) > 0)
        {
          byte[] data = new byte[len];
          reader.readFully(data);
          InstalledWidget.loadData(data);
        }
        break;
      }
      default:
        break;
    }
    return false;
  }

  private boolean handleContentOp(int op, Page page) throws Exception
  {
    switch (op)
    {
      case 5:
      {
        // Input field
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() + 1 >> 1;
        int height = readInt() + 1 >> 1;
        int fieldId = 0;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 21)
        {
          fieldId = readInt();
        }
        int maxLength = readInt();
        int len;
        if ((len = readInt()) >= 0)
        {
          byte[] data = new byte[len];
          reader.readFully(data);
          SavedField saved;
          if (Config.hasValue("" + fieldId) && (saved = Config.getValue("" + fieldId)).state >= 2)
          {
            data = saved.value.getBytes();
          }
          page.add(new TextField(x, y, width, height, 5, 2, data, page.current, false, maxLength, fieldId, currentSlot));
        }
        break;
      }
      case 7:
      {
        // Text with a second part, separated by a zero byte
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int style = readInt();
        int len;
        if ((len = readInt()) != 0)
        {
          byte[] first = new byte[len];
          reader.readFully(first);
          int len2;
          if ((len2 = readInt()) != 0)
          {
            byte[] second = new byte[len2];
            reader.readFully(second);
            byte[] combined = new byte[len + len2 + 1];
            System.arraycopy(first, 0, combined, 0, len);
            combined[len] = 0;
            System.arraycopy(second, 0, combined, len + 1, len2);
            readInt();
            TextItem item;
            (item = new TextItem(x, y, combined, page.current, (byte) style, (byte) 0)).layer = 4;
            page.add(item);
          }
        }
        break;
      }
      case 8:
      {
        // Text
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int style = 0;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 0)
        {
          style = readInt();
        }
        byte mode = 0;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
        {
          mode = (byte) readInt();
        }
        int len;
        if ((len = readInt()) != 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          int extraLen;
          if (((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22) && (extraLen = readInt()) > 0)
          {
            byte[] extra = new byte[extraLen];
            reader.readFully(extra);
          }
          page.add(new TextItem(x, y, text, page.current, (byte) style, mode));
        }
        break;
      }
      case 9:
      case 10:
      case 89:
      case 93:
      {
        // Links
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        byte style = 0;
        int linkId = 0;
        if (op == 89)
        {
          linkId = readInt();
        }
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 0)
        {
          style = (byte) readInt();
        }
        byte mode = 0;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
        {
          mode = (byte) readInt();
        }
        int len;
        if ((len = readInt()) != 0)
        {
          byte[] text = new byte[len];
          reader.readFully(text);
          int extraLen;
          if (((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22) && (extraLen = readInt()) > 0)
          {
            byte[] extra = new byte[extraLen];
            reader.readFully(extra);
          }
          TextItem item;
          (item = new TextItem(x, y, text, page.current, style, mode)).linked = (byte) (linkId == 0 ? 0 : 1);
          if (linkId != 0)
          {
            if (linkTable == null)
            {
              linkTable = new Hashtable();
            }
            linkTable.put("" + linkId, item);
          }
          if (op != 10 && op != 89)
          {
            if (op == 93)
            {
              item.layer = 5;
            }
            else if (op == 9)
            {
              THJava.slotPages[currentSlot] = item;
              item.layer = 3;
            }
          }
          else
          {
            item.layer = 1;
          }
          page.add(item);
          if (THJava.slotPages[currentSlot] != null)
          {
            history.checkLogin(page.getUrl());
            if (!history.loginMatched)
            {
              THJava.slotPages[currentSlot].text = BitmapFont.encode("");
              ((TextItem) THJava.slotPages[currentSlot]).layer = 0;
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
          if ((Session.flags[currentSlot] & 2) != 0 && page != null)
          {
            currentPage = page;
            if (!THJava.app.getCanvas().shown)
            {
              THJava.app.getCanvas().setLoading(true);
              THJava.app.getCanvas().showPage();
              if (THJava.app.getCanvas().fontMode == 0)
              {
                THJava.app.getCanvas().setLoading(false);
              }
              pendingReload = false;
            }
          }
        }
        readInt();
        readInt();
        short width = (short) readInt();
        short height = (short) readInt();
        long imageId = readLong();
        int size;
        if ((size = readInt()) > 0)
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
            THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
            reader.skip(size - offset);
            throw oom;
          }
          catch (Exception e)
          {
          }
          PageImage imageItem = new PageImage(imageData, imageId, width, height);
          if (imageData != null && size > 4 && imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G')
          {
            imageItem.isPng = true;
          }
          page.add(imageItem);
        }
        break;
      }
      case 13:
      case 15:
      case 94:
      {
        // Image reference
        int selected = 0;
        long imageId = readLong();
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        if (op == 15 && ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 21))
        {
          selected = readInt();
        }
        ImageRef ref = new ImageRef(x, y, imageId, page.current, selected);
        if (op == 15)
        {
          ref.layer = 1;
          if (readInt() != 0)
          {
            ref.selectable = true;
          }
        }
        if (op == 94)
        {
          ref.layer = 5;
        }
        page.add(ref);
        break;
      }
      case 14:
      {
        // Scaled image reference
        long imageId = readLong();
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() + 1 >> 1;
        int height = readInt() + 1 >> 1;
        ImageRef ref;
        (ref = new ImageRef(x, y, imageId, page.current, 0)).setWidth(width);
        ref.setHeight(height);
        ref.scaled = true;
        page.add(ref);
        break;
      }
      case 16:
        // End of page
        if (page != null)
        {
          page.setHeight(page.height + SoftKeyBar.height);
        }
        THJava.app.getCanvas().layoutDone();
        System.gc();
        if ((Session.flags[currentSlot] & 2) != 0 && (THJava.scrollOnLoad || THJava.scrollToEnd) && THJava.app.displayMode == 4)
        {
          THJava.app.getCanvas().scrollPage();
        }
        return true;
      case 18:
      {
        // Color, either as RGB or as an index into the colors already sent
        ColorSetter color;
        if ((Session.flags[currentSlot] & 0x2000) != 0 && PageCache.version <= 20)
        {
          int rgb = (readInt() & 0xff) << 16 | (readInt() & 0xff) << 8 | readInt() & 0xff;
          color = new ColorSetter(rgb);
        }
        else
        {
          int index;
          if ((index = readInt()) < colors.size())
          {
            color = (ColorSetter) colors.elementAt(index);
          }
          else
          {
            int rgb = readInt() & 0xffffff;
            color = new ColorSetter(rgb);
            colors.addElement(color);
          }
        }
        colorCount++;
        page.add(color);
        if (colorCount == 2)
        {
          backgroundColor = color.color;
        }
        break;
      }
      case 19:
      {
        // Font size
        int fontSize = readInt() + 1 >> 1;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version >= 20)
        {
          readInt();
        }
        if (fontSize >= sizes[2])
        {
          activeSizes = selectSizes(2, false);
          page.add(largeImages);
          break;
        }
        if (fontSize == sizes[1])
        {
          activeSizes = selectSizes(1, false);
          page.add(mediumImages);
          break;
        }
        activeSizes = selectSizes(0, false);
        page.add(smallImages);
        break;
      }
      case 20:
      case 86:
      {
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() + 1 >> 1;
        int height = readInt() + 1 >> 1;
        FillRect rect = new FillRect(x, y, width, height, page.current);
        if (op == 20)
        {
          page.add(rect);
          break;
        }
        rect.mode = 2;
        page.editables.addElement(rect);
        break;
      }
      case 23:
      {
        // Select box
        int x = page.current.x + (readInt() >> 1);
        int y = page.current.y + (readInt() >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() >> 1;
        int height = readInt() >> 1;
        int selected = 0;
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 21)
        {
          selected = readInt();
        }
        if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
        {
          readInt();
        }
        int len;
        if ((len = readInt()) != 0)
        {
          byte[] options = new byte[len];
          reader.readFully(options);
          if ((Session.flags[currentSlot] & 0x2000) == 0 || PageCache.version > 22)
          {
            readRecords(reader);
          }
          page.add(new SelectBox(x, y, width, height, options, page.current, selected));
        }
        break;
      }
      case 24:
      {
        // Single choice list
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() + 1 >> 1;
        int height = readInt() + 1 >> 1;
        readInt();
        short selected = (short) readInt();
        int len;
        byte[] options = new byte[len = readInt()];
        if (len > 0)
        {
          reader.readFully(options);
        }
        page.add(new ListBox(x, y, width, height, options, selected - 1, page.current, false));
        break;
      }
      case 25:
      {
        // Multiple choice list
        int x = page.current.x + (readInt() + 1 >> 1);
        int y = page.current.y + (readInt() + 1 >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int width = readInt() + 1 >> 1;
        int height = readInt() + 1 >> 1;
        short selected = (short) readInt();
        byte[] options = new byte[readInt()];
        reader.readFully(options);
        page.add(new ListBox(x, y, width, height, options, selected, page.current, true));
        break;
      }
      case 26:
      {
        byte[] fieldData = new byte[readInt()];
        reader.readFully(fieldData);
        int x = page.current.x + (readInt() >> 1);
        int y = page.current.y + (readInt() >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int selected = readInt();
        page.add(new RadioItem(x, y - 2, 9, 9, fieldData, selected == 1, page.current, true, null, 1));
        break;
      }
      case 27:
      {
        byte[] fieldData = new byte[readInt()];
        reader.readFully(fieldData);
        int x = page.current.x + (readInt() >> 1);
        int y = page.current.y + (readInt() >> 1) + (page.current.depth == 0 ? TitleBar.height : 0);
        int selected = readInt();
        RadioItem item = new RadioItem(x, y - 2, 9, 9, fieldData, selected == 1, page.current, false, null, 1);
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
    throw (T) thrown;
  }
}
