/*
 * Builds and drives a panel that lays out rows of clickable items under a header. In mode 0 it
 * shows stored history grouped by day, in mode 1 a grid or detail view of widgets, and in mode 2
 * favorites with folders, feeds and footer items. rebuildLayout is the single entry point for
 * layout: it truncates the parent box's children back to firstItemIndex, then appends swatches,
 * row shapes and Attachment items through drawEntryGroup, drawEntry and drawWidgets before
 * rendering. Item clicks come back through onChanged, which toggles state, sends requests or calls
 * handleDrop to reorder favorites, and then sets needsRebuild and needsRepaint. handleCommand
 * edits the history or favorites vectors directly, and static fields such as activePanel,
 * openFolder and feedsState carry state from one rebuild to the next.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Panel with a clickable header that lists stored entries grouped by day (mode 0),
// installed widgets (mode 1) or entries in folders (mode 2) below it.
public final class AccountList
  extends Widget
  implements ValueListener
{
  /**
   * Selects what the panel lists, and the constructor always overwrites the starting value. 0
   * groups history by day, 1 shows widgets and 2 shows favorites, while drawEntryGroup and
   * onChanged also give mode 3 its own behaviour.
   */
  byte mode = 4;
  /**
   * True only for the panel held in activePanel. draw uses it to pick the header gradient and text
   * colour, and containsPoint moves it from one panel to another.
   */
  boolean focused;
  /**
   * The panel that rebuildLayout lays out and handleCommand edits. It is set by the constructor
   * for a focused panel and by containsPoint on a hit.
   */
  static AccountList activePanel;
  /**
   * Whether the saved-pages item has its page list opened below it. It is flipped by a type-3
   * click in onChanged and reset to false by every constructor.
   */
  static boolean expanded;
  /**
   * Widget list shown in mode 1. 35 selects the available widgets and 34 the installed ones, and
   * onChanged maps each to different app commands.
   */
  int listType = 34;
  /**
   * When non-null, drawWidgets shows this item's widget in a detail view instead of the grid.
   * onChanged nulls it when a detail button is used.
   */
  Attachment focusItem = null;
  /**
   * Lets the scroll position be saved only on the first detail build, so repeated rebuilds keep
   * the grid position that was in use before.
   */
  boolean showingDetail = false;
  /**
   * Grid scroll position packed as x in the high 16 bits and y in the low 16 bits, with 0 meaning
   * nothing saved. For example x 10 and y 300 pack to 0x000A012C.
   */
  int savedScroll = 0;
  /**
   * Widget last shown in detail, so that the grid can put focus back on its cell when the detail
   * view is left.
   */
  InstalledWidget viewedWidget = null;
  /**
   * Set while a widget list has been requested with sendCommand and not yet received, and causes a
   * status row to be drawn in place of the grid.
   */
  boolean loading = false;
  static TextField addressField;
  /**
   * Index in the parent's children where this panel's generated rows begin. rebuildLayout removes
   * everything from here on before laying out again.
   */
  private int firstItemIndex;
  private Label title;
  /**
   * String ids for the seven weekday labels, read by drawEntryGroup for every day group except
   * today's and the last one.
   */
  private static int[] weekdayIds = { 195, 196, 197, 198, 199, 200, 201 };
  /**
   * Set by anything that changes the rows, and cleared by rebuildLayout or handleDrop once the
   * parent box has been drawn again.
   */
  static boolean needsRepaint = true;
  /**
   * Requests a full relayout. rebuildLayout clears it before rebuilding, and handleDrop clears it
   * so the rows it swapped in place are not replaced.
   */
  static boolean needsRebuild = true;
  /**
   * Shared scratch calendar filled by setCalendarTime. A value read from it stays valid only until
   * the next call that fills this same calendar.
   */
  private static Calendar calendar = Calendar.getInstance();
  /**
   * Scratch Date reused by setCalendarTime so that no Date is allocated per history entry.
   */
  private static Date currentDate = new Date();
  /**
   * Font size for list rows, set by each constructor to 2 on views wider than 150 pixels and to 1
   * otherwise. Being static, the most recently built panel decides it for all panels.
   */
  private static int fontSize;
  /**
   * Width of the current entry item. drawEntry recomputes it from contentX, and rebuildLayout sets
   * it for the favorites name row.
   */
  private int itemWidth;
  /**
   * Horizontal layout cursor, moved right past badges and items as each row is built and reset to
   * the indent at the start of each row or group.
   */
  private int contentX;
  /**
   * Top of the next row. Every drawn row or separator advances it, and rebuildLayout starts it
   * just below the panel's bottom edge.
   */
  private int cursorY;
  /**
   * Height of header and footer rows, taken from the font height for fontSize at each rebuild.
   */
  private int rowHeight;
  /**
   * Height of the entry row drawEntry built last, reset to 0 at the start of each call.
   */
  private int itemHeight;
  /**
   * Name of the one folder open in mode 2, or "" when none is open. containsPoint clears it for
   * panels in other modes.
   */
  static String openFolder = "";
  /**
   * Folder to open on the next build. drawEntryGroup opens it once and then resets it to "".
   */
  static String pendingFolder = "";
  /**
   * Same-titled entry that handleDrop found in the drop folder; it is kept here while a
   * confirmation is shown.
   */
  static EntryData selectedEntry = null;
  /**
   * Favorites entry being moved by handleDrop, taken from the dragged row's layout.
   */
  static EntryData draggedEntry = null;
  /**
   * 2 while feed entries are listed under the feeds item, 0 otherwise. A rebuild with the feeds
   * item selected flips it.
   */
  static byte feedsState = 0;
  
  /**
   * Sets bounds and the shared font size. If focused, the panel becomes activePanel and receives
   * focus either through the canvas or, when bit 0x2 of Screen2.flags is set, by setting
   * Screen2.focusedWidget with cursorMode 1 directly. Both rebuild flags are set so the next
   * rebuildLayout lays the panel out.
   */
  public AccountList(int posX, int posY, int width, int height, byte mode, boolean focused, int firstItemIndex, Box parent)
  {
    fontSize = THJava.app.getCanvas().viewWidth > 150 ? 2 : 1;
    this.left = ((short)posX);
    this.top = posY;
    setWidth(width);
    setHeight(height);
    this.mode = mode;
    this.focused = focused;
    this.firstItemIndex = firstItemIndex;
    this.parent = parent;
    if (this.focused)
    {
      activePanel = this;
      // The test is true exactly when bit 0x2 is clear, because the masked value is then 0 rather
      // than 2.
      if ((Screen2.flags & 0x2) < 2)
      {
        THJava.app.getCanvas().setFocus(activePanel, getWidth() >> 1, getHeight() >> 1);
      }
      else
      {
        Screen2.focusedWidget = activePanel;
        Screen2.cursorMode = 1;
      }
    }
    // In mode 0, drawEntryGroup expands the day group whose label equals title, and today's group
    // is labelled with string 202, so a new history panel opens with today expanded.
    if (mode == 0) {
      this.title = Strings.getString(202);
    } else {
      this.title = THJava.emptyText;
    }
    needsRepaint = true;
    needsRebuild = true;
    expanded = false;
  }
  
  /**
   * Appends one entry row at cursorY: a background swatch, a full-width row shape, a clickable
   * Attachment and, for feed-style rows, an icon with an optional count. An entry with a null or
   * empty url keeps an empty title and address and falls back to the canvas favIcons image. The
   * row height is the larger of the image height and the line height (or the rss icon height when
   * withIcon is set), plus 2. For example, a 16-pixel image with 14-pixel lines gives 18.
   */
  private void drawEntry(EntryData entry, int startX, boolean expand)
  {
    this.contentX = startX;
    boolean withIcon = false;
    String titleText = "";
    String address = "";
    String folder = "";
    Image image = null;
    this.itemHeight = 0;
    byte type = 0;
    byte kind = 0;
    if ((entry != null) && (entry.url != null) && (!"".equals(entry.url)))
    {
      kind = entry.kind;
      if (entry.title != null) {
        titleText = entry.title;
      }
      if (entry.url != null) {
        address = entry.url;
      }
      if (entry.folder != null) {
        folder = entry.folder;
      }
      type = entry.type;
      if (entry.data != null) {
        image = ImageItem.decodeImage(entry.data);
      }
    }
    if (image == null) {
      image = THJava.app.getCanvas().favIcons;
    }
    // Rows get the trailing rss icon when the entry has type 1 in modes 0 or 2, or when it has
    // kind 10. handleCommand sets type 1 on an entry added for the page open in the active slot.
    if ((((this.mode == 0) || (this.mode == 2)) && (entry.type == 1)) || (kind == 10)) {
      withIcon = true;
    }
    int lineHeight = this.rowHeight;
    this.itemHeight = (Math.max(image.getHeight(), withIcon ? Math.max(Screen2.rssIcon.getHeight(), lineHeight) : lineHeight) + 2);
    // Outside mode 2, and in mode 2 while bit 0x200 of the slot state is clear, the row is always
    // drawn. With that bit set, only rows of an expanded group are drawn, and a row that is
    // skipped adds nothing and leaves cursorY unchanged.
    if ((this.mode != 2) || ((this.mode == 2) && (((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0) || (expand))))
    {
      // Members of an expanded mode-2 folder are indented twice: with startX 6 the item starts at
      // x 12.
      this.contentX = (startX + ((this.mode == 2) && (expand) ? startX : 0));
      // A swatch is added ahead of the row shape, the same pairing that drawSeparator uses.
      ColorSwatch background = new ColorSwatch(16777215);
      this.parent.addChild(background);
      Triangle row = new Triangle(0, this.cursorY, THJava.app.getCanvas().viewWidth, this.itemHeight, this.parent);
      this.parent.addChild(row);
      // The item takes the rest of the view width from contentX. With an icon it loses the icon
      // width plus 6 pixels, and it loses countWidth and 2 more when the Attachment is built.
      this.itemWidth = (THJava.app.getCanvas().viewWidth - this.contentX);
      int countWidth = 0;
      if (withIcon)
      {
        if (kind == 10) {
          // Room for two digits of the count drawn next to feed rows. With '9' 6 pixels wide this
          // is 12.
          countWidth = PageDecoder.activeFont.charWidth('9') << 1;
        }
        if (Screen2.rssIcon != null) {
          this.itemWidth -= Screen2.rssIcon.getWidth() + 6;
        }
      }
      Attachment item = new Attachment(this.contentX, this.cursorY, this.itemWidth - 2 - countWidth, this.itemHeight, this, this.parent, address, new Label(titleText), image, withIcon, false);
      // Storing the entry on the item lets handleDrop recover it from the dragged row through
      // pendingLink.layout.
      item.layout = entry;
      item.flags = 1;
      item.setFontStyle(fontSize, false);
      item.listener = this;
      // The folder name stored as hint is what findEntryByName matches when handleCommand or
      // handleDrop resolve this row back to its entry.
      item.hint = folder;
      // Kind 2 rows become item type 5, which onChanged loads with a stored id and which
      // handleCommand and handleDrop refuse to delete or use as a drop target. Kind 10 rows become
      // type 10 feed items.
      if (kind == 2)
      {
        item.itemType = 5;
        item.setHighlightColor(BrowserStore.favMask);
      }
      else if (kind == 10)
      {
        item.itemType = 10;
      }
      this.parent.addChild(item);
      this.parent.addVisibleChild(item);
      // Moves past the item so the count and icon are placed at its right edge.
      this.contentX += this.itemWidth;
      if ((withIcon) && (Screen2.rssIcon != null))
      {
        if (kind == 10)
        {
          // the entry's count is drawn in black left of the icon
          ColorSwatch textColor = new ColorSwatch(0);
          this.parent.addChild(textColor);
          // The number shown is the entry's type field, written one font ascent below the row top.
          InputItem countItem = new InputItem(this.contentX - countWidth, this.cursorY + PageDecoder.activeFont.getAscent(), BitmapFont.encode(Integer.toString(type)), this.parent, (byte)0, (byte)0);
          this.parent.addChild(countItem);
        }
        // Centres the icon in the line: with a 14-pixel line and a 10-pixel icon it sits 2 pixels
        // below the row top.
        ImageItem icon = new ImageItem(this.contentX, this.cursorY + (lineHeight - Screen2.rssIcon.getHeight() >> 1), new PageImage(Screen2.rssIcon), this.parent);
        icon.flags = 0;
        this.parent.addChild(icon);
      }
      this.cursorY += this.itemHeight;
    }
  }
  
  /**
   * Lays out mode 1. When focusItem is set it builds a detail view: that widget measured at the
   * view width less 10, then an action button where one applies and a back button, centred as a
   * pair; it then returns. Otherwise it restores any saved scroll, takes the installed or
   * available widget list, or requests it while showing a loading row, and arranges the widgets in
   * a grid of equal-width cells.
   */
  private void drawWidgets()
  {
    Screen2 canvas = THJava.app.getCanvas();
    int width = canvas.viewWidth;
    ColorSwatch background = new ColorSwatch(16777215);
    this.parent.addChild(background);
    Triangle row = new Triangle(0, this.cursorY, canvas.viewWidth, this.rowHeight, this.parent);
    this.parent.addChild(row);
    InstalledWidget[] widgets = null;
    int count = 0;
    // Cleared so that in the detail view it ends up on the action button; the grid leaves it null.
    Attachment.selectedItem = null;
    BitmapFont font = PageDecoder.selectFont(PageDecoder.sizes[1], SettingsStore.textSize > 2);
    if (this.focusItem != null)
    {
      // Saving only on the first detail build keeps the grid's position through later rebuilds of
      // the same detail view.
      if (!this.showingDetail)
      {
        // scroll position packed as two 16-bit halves
        this.savedScroll = ((-canvas.scrollX + canvas.offsetX << 16 & 0xFFFF0000) | -canvas.scrollY + canvas.scrollOffsetY & 0xFFFF);
        this.viewedWidget = this.focusItem.painter;
      }
      this.showingDetail = true;
      canvas.scrollTo(this.left, this.top - ActionBar.rowHeight);
      InstalledWidget widget = this.focusItem.painter;
      // Measures the widget at the view width less 10, passing its icon height, or 0 without an
      // icon, as the line offset.
      widget.layout(width - 10, widget.icon == null ? 0 : widget.icon.getHeight(), InstalledWidget.LAYOUT_MODE_MEASURE_ONLY);
      Attachment preview = new Attachment(this.contentX, this.cursorY, widget.width, widget.height, this, this.parent, "", null, null, false, true);
      preview.flags = 0;
      preview.itemType = 7;
      preview.painter = widget;
      preview.listener = this;
      this.parent.addChild(preview);
      this.cursorY += preview.getHeight() + 6;
      // String 170 labels the action for the available list (35) and string 284 for the installed
      // list, and the width of that label sizes the button.
      int actionWidth;
      if (this.listType == 35) {
        actionWidth = font.stringWidth(Strings.getString(170).toString());
      } else {
        actionWidth = font.stringWidth(Strings.getString(284).toString());
      }
      int backWidth = font.stringWidth(Strings.getString(20).toString());
      // Centres the two buttons with a 20-pixel gap between them. For width 240, action width 50
      // and back width 40 the first button starts at x 65.
      int buttonX = width - actionWidth - backWidth - 20 >> 1;
      // Available widgets that are not installed get the 170 button, whose high half of 1 makes
      // onChanged issue command 175.
      if ((this.listType == 35) && (!widget.installed))
      {
        Attachment button = new Attachment(buttonX, this.cursorY, actionWidth + 6, font.getHeight(), this, this.parent, "", Strings.getString(170), null, false, false);
        button.metrics = font;
        button.setTextColor(0);
        button.painter = widget;
        // low half 7 marks a widget item, the high half selects the button's action
        button.itemType = 65543;
        button.listener = this;
        button.flags = 1;
        this.parent.addChild(button);
        this.parent.addVisibleChild(button);
        Attachment.selectedItem = button;
        canvas.setFocus(button, button.getWidth() >> 1, button.getHeight() >> 1);
        buttonX += actionWidth + 20;
      }
      else if (widget.state != 6)
      {
        Attachment button = new Attachment(buttonX, this.cursorY, actionWidth + 6, font.getHeight(), this, this.parent, "", Strings.getString(284), null, false, false);
        button.metrics = font;
        button.setTextColor(0);
        button.painter = widget;
        button.itemType = 196615;
        button.listener = this;
        button.flags = 1;
        this.parent.addChild(button);
        this.parent.addVisibleChild(button);
        Attachment.selectedItem = button;
        canvas.setFocus(button, button.getWidth() >> 1, button.getHeight() >> 1);
        buttonX += actionWidth + 20;
      }
      Attachment backButton = new Attachment(buttonX, this.cursorY, backWidth + 6, font.getHeight(), this, this.parent, "", Strings.getString(20), null, false, false);
      backButton.metrics = font;
      backButton.setTextColor(0);
      // 131079 is 0x20007, and high half 2 makes onChanged leave the detail view through command
      // 174 or 173 depending on listType.
      backButton.itemType = 131079;
      backButton.listener = this;
      backButton.flags = 1;
      this.parent.addChild(backButton);
      this.parent.addVisibleChild(backButton);
      this.cursorY += backButton.getHeight() + 6;
      return;
    }
    this.showingDetail = false;
    // Moves back to the packed grid position saved when the detail view opened; 0 means there is
    // none.
    if (this.savedScroll != 0) {
      canvas.scrollTo(this.savedScroll >> 16 & 0xFFFF, this.savedScroll & 0xFFFF);
    }
    this.savedScroll = 0;
    InstalledWidget lastWidget = this.viewedWidget;
    this.viewedWidget = null;
    // For the available list (35), an empty list triggers a status request with argument 0. For
    // the installed list (34), the store is loaded first and an empty list triggers a request with
    // argument 1. Either request leaves widgets null so the loading row is drawn.
    if (this.listType == 35)
    {
      if (InstalledWidget.availableCount <= 0)
      {
        this.loading = true;
        THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildStatusString(null, 0));
      }
      else
      {
        this.loading = false;
        count = InstalledWidget.availableCount;
        widgets = InstalledWidget.availableWidgets;
      }
    }
    else if (this.listType == 34)
    {
      InstalledWidget.loadStore();
      if (InstalledWidget.installedCount <= 0)
      {
        this.loading = true;
        THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildStatusString(null, 1));
      }
      else
      {
        this.loading = false;
        count = InstalledWidget.installedCount;
        widgets = InstalledWidget.installedWidgets;
      }
    }
    if (widgets != null)
    {
      int iconHeight = 0;
      int iconWidth = 0;
      // First pass: icons are decoded from iconData when missing, and decode failures are ignored
      // so that widget simply stays without an icon. It also finds the largest icon width and
      // height, which size the grid.
      for (int i = 0; i < count; i++)
      {
        if ((widgets[i].icon == null) && (widgets[i].iconData != null)) {
          try
          {
            widgets[i].icon = Image.createImage(widgets[i].iconData, 0, widgets[i].iconData.length);
          }
          catch (Exception e) {}
        }
        if (widgets[i].icon != null)
        {
          iconHeight = Math.max(iconHeight, widgets[i].icon.getHeight());
          iconWidth = Math.max(iconWidth, widgets[i].icon.getWidth());
        }
      }
      InstalledWidget.lineOffset = iconHeight;
      // Columns fit an icon plus 20 pixels each. For width 240 and 32-pixel icons there are 4
      // columns, and each cell is 240 / 4 - 3 = 57 pixels wide.
      int columns = width / (iconWidth + 20);
      int cellWidth = width / columns - 3;
      int cellHeight = 0;
      // Second pass measures every widget icon-only at cell width, and the tallest one sets the
      // row step.
      for (int i = 0; i < count; i++)
      {
        widgets[i].layoutMode = InstalledWidget.LAYOUT_MODE_MEASURE_ICON_ONLY;
        widgets[i].layout(cellWidth, InstalledWidget.lineOffset, InstalledWidget.LAYOUT_MODE_MEASURE_ICON_ONLY);
        cellHeight = Math.max(cellHeight, widgets[i].height);
      }
      int index = 0;
      // Fills rows left to right. index advances in the inner loop, so the outer loop ends once
      // every widget has a cell, and each full or partial row moves down by cellHeight.
      while (index < count)
      {
        for (int column = 0; (column < columns) && (index < count); index++, column++)
        {
          Attachment cell = new Attachment(this.contentX + column * cellWidth, this.cursorY, cellWidth, widgets[index].height, this, this.parent, "", null, null, false, true);
          cell.flags = 1;
          cell.itemType = 7;
          cell.painter = widgets[index];
          // Puts focus back on the cell of the widget just left in the detail view.
          if ((lastWidget != null) && (lastWidget == widgets[index])) {
            canvas.setFocus(cell, cellWidth >> 1, widgets[index].height >> 1);
          }
          cell.listener = this;
          this.parent.addChild(cell);
          this.parent.addVisibleChild(cell);
        }
        this.cursorY += cellHeight;
      }
      this.cursorY += 5;
      return;
    }
    // Shown while a list request is outstanding: a status row centred horizontally 50 pixels below
    // the cursor, followed by a reserved 100 pixels of space.
    if (this.loading)
    {
      Attachment.selectedItem = null;
      int textWidth = font.stringWidth(Strings.getString(150).toString());
      Attachment status = new Attachment((width >> 1) - (textWidth >> 1), this.cursorY + 50, textWidth + 6, font.getHeight(), this, this.parent, "", new Label("Loading..."), null, false, true);
      status.flags = 0;
      status.itemType = 65543;
      status.metrics = font;
      status.painter = null;
      this.parent.addChild(status);
      this.cursorY += 100;
    }
  }
  
  /**
   * Builds a header row and, when expanded, the entry rows under it, for each group. In mode 0 it
   * runs six groups: five single days going back from today and a last group, labelled with string
   * 203, that also collects everything older. In other modes it makes one pass for the folder of
   * the given entry. A group's entries are drawn when it is expanded and holds any, and always in
   * mode 3.
   */
  private void drawEntryGroup(EntryData entry)
  {
    // Mode 0 passes no entry, so folder stays null there and is used only by the mode-2 branches.
    String folder = entry != null ? entry.folder : null;
    int startX = this.contentX;
    int today;
    // DAY_OF_WEEK less 1 gives 0 for Sunday through 6 for Saturday.
    // This value indexes weekdayIds.
    int day = today = this.mode == 0 ? setCalendarTime(calendar, Drawing.nowMillis()).get(Calendar.DAY_OF_WEEK) - 1 : 0;
    Label dayLabel = THJava.emptyText;
    Vector entries = null;
    boolean expand = false;
    int countWidth = 0;
    // Index of the last mode-0 group, which is labelled with string 203 and also takes all older
    // entries.
    int lastGroup = this.mode == 0 ? 5 : 0;
    if ((day < 0) && (this.mode == 0)) {
      return;
    }
    long time = Drawing.nowMillis();
    for (int group = 0; group <= lastGroup; group++)
    {
      this.contentX = startX;
      if (this.mode == 0)
      {
        // Group 0 has day equal to today and gets string 202, and each later group gets its
        // weekday label. For example, from a Wednesday (3) the groups cover 3, 2, 1, 0 and 6, and
        // the last group has day 5 but is relabelled.
        if (day == today) {
          dayLabel = Strings.getString(202);
        } else {
          dayLabel = Strings.getString(weekdayIds[day]);
        }
        if (group == lastGroup) {
          dayLabel = Strings.getString(203);
        }
      }
      if (this.mode == 0)
      {
        // the last group also collects every older entry
        int older = group == lastGroup ? 1 : 0;
        // Each group compares entries with the calendar date of dayTime. time drops by one day per
        // pass, so group n covers today minus n days.
        long dayTime = time;
        Vector dayEntries = new Vector();
        if ((PageDecoder.history.history != null) && (PageDecoder.history.history.size() > 0))
        {
          int size = PageDecoder.history.history.size();
          // Uses Drawing.calendar so that the static calendar can be refilled for each entry
          // inside the loop below.
          Calendar dayCalendar = setCalendarTime(Drawing.calendar, dayTime);
          int year = dayCalendar.get(Calendar.YEAR);
          int month = dayCalendar.get(Calendar.MONTH);
          int date = dayCalendar.get(Calendar.DATE);
          for (int i = 0; i < size; i++)
          {
            long stamp = ((EntryData)PageDecoder.history.history.elementAt(i)).stamp;
            Calendar entryCalendar = setCalendarTime(calendar, stamp);
            int entryYear = entryCalendar.get(Calendar.YEAR);
            int entryMonth = entryCalendar.get(Calendar.MONTH);
            int entryDate = entryCalendar.get(Calendar.DATE);
            // An entry joins the group when its year, month and date all match. In the last group
            // it also joins when its date is strictly earlier, compared first by year, then month,
            // then day.
            if (((entryYear == year) && (entryMonth == month) && (entryDate == date)) || ((older != 0) && ((year > entryYear) || ((year == entryYear) && (month > entryMonth)) || ((year == entryYear) && (month == entryMonth) && (date > entryDate))))) {
              dayEntries.addElement(PageDecoder.history.history.elementAt(i));
            }
          }
        }
        entries = dayEntries;
      }
      int count = entries != null ? entries.size() : 0;
      if ((this.mode == 0) || (this.mode == 2))
      {
        if (this.mode == 0)
        {
          // A day group is expanded when its label equals the panel title. onChanged sets or
          // clears that title when a day header is clicked, so at most one day is open at a time.
          if ((this.title != null) && (!THJava.emptyText.equalsText(this.title)) && (dayLabel.equalsText(this.title))) {
            expand = true;
          } else {
            expand = false;
          }
        }
        if (this.mode == 2) {
          // A pending folder is opened once and then cleared.
          if ((!"".equals(pendingFolder)) && (folder.equals(pendingFolder)))
          {
            count = (entries = findEntries(folder, 0)) != null ? entries.size() : 0;
            expand = true;
            pendingFolder = "";
          }
          else if ((Attachment.selectedItem != null) && (folder.equals(Attachment.selectedItem.caption.toString())))
          {
            // Clicking the open folder's header again closes it. openFolder holds the name of
            // the one open folder.
            if (!openFolder.equals(folder))
            {
              count = (entries = findEntries(folder, 0)) != null ? entries.size() : 0;
              openFolder = folder;
              expand = true;
            }
            else
            {
              openFolder = "";
              expand = false;
            }
            // The page height is recomputed because opening or closing a folder changes how many
            // rows follow.
            PageDecoder.currentPage.setHeight(PageDecoder.computePageHeight());
          }
          else
          {
            expand = false;
          }
        }
        ColorSwatch background = new ColorSwatch(16777215);
        this.parent.addChild(background);
        Triangle row = new Triangle(0, this.cursorY, THJava.app.getCanvas().viewWidth, this.rowHeight, this.parent);
        this.parent.addChild(row);
        if (this.mode != 2)
        {
          // Measures the count in font 1 for the badge. A count of 12 reserves the width of "12";
          // mode 2 folder headers show no badge.
          countWidth = PageDecoder.selectFont(1, false).stringWidth("" + count);
        }
        if (this.mode != 2)
        {
          // A non-empty group gets a badge 6 pixels wider than its digits and shifts the header
          // right by the count width plus 8, while an empty group shifts it by only 2.
          if (count > 0)
          {
            Attachment badge = new Attachment(this.contentX + 4, this.cursorY, countWidth + 6, this.rowHeight, this, this.parent, "", new Label("" + count), null, false, false);
            badge.flags = 0;
            badge.setFontStyle(fontSize, false);
            this.parent.addChild(badge);
            this.contentX += countWidth + 8;
          }
          else
          {
            this.contentX += 2;
          }
        }
        // Header item that spans the rest of the view less 8 pixels, labelled with the day in mode
        // 0 and the folder name otherwise. Mode 2 headers get the folder image.
        Attachment header = new Attachment(this.contentX + (this.mode == 2 ? 0 : 2), this.cursorY, THJava.app.getCanvas().viewWidth - this.contentX - 8, this.rowHeight, this, this.parent, "", new Label(this.mode == 0 ? dayLabel : new Label(folder)), this.mode == 2 ? THJava.app.getCanvas().folderImage : null, false, true);
        header.layout = entry;
        header.flags = 1;
        // onChanged reads the day label back from tooltipText to toggle the panel title.
        header.tooltipText = dayLabel;
        header.setFontStyle(fontSize, false);
        header.listener = this;
        this.parent.addChild(header);
        this.parent.addVisibleChild(header);
        this.cursorY += this.rowHeight + 2;
      }
      // Entry rows start at the indent reached after the badge and header offsets.
      if ((this.mode == 3) || ((((this.mode == 0) || (this.mode == 2)) && (expand) && (count > 0))))
      {
        int indent = this.contentX;
        for (int i = 0; i < count; i++)
        {
          entry = (EntryData)entries.elementAt(i);
          drawEntry(entry, indent, expand);
        }
      }
      if (this.mode == 0)
      {
        day = (day + 6) % 7;
        time -= 86400000L;
      }
    }
  }
  
  /**
   * Draws a two-pixel divider across the view: two one-pixel lines at lineY and lineY + 1, each
   * with its own swatch in front of it.
   */
  private void drawSeparator(int lineY, Box box)
  {
    ColorSwatch swatch = new ColorSwatch(8421504);
    this.parent.addChild(swatch);
    Triangle line = new Triangle(0, lineY, THJava.app.getCanvas().viewWidth, 1, box);
    this.parent.addChild(line);
    swatch = new ColorSwatch(12632256);
    this.parent.addChild(swatch);
    line = new Triangle(0, lineY + 1, THJava.app.getCanvas().viewWidth, 1, box);
    this.parent.addChild(line);
  }
  
  /**
   * Paints the panel header in screen coordinates. It clips to the panel, fills a gradient chosen
   * by focus, and centres a mode-dependent title (string 80, 30 or 275, otherwise "NONE")
   * ellipsized to the panel width. It then restores the clip, draws a 2-pixel bar under the panel
   * across the view and restores the previous colour.
   */
  final void draw()
  {
    // Converts the panel position to coordinates relative to the parent's screen position.
    int left = this.left - this.parent.getScreenX();
    int top = this.top - this.parent.getScreenY();
    BitmapFont font;
    if (THJava.app.getCanvas().viewWidth > 150) {
      font = PageDecoder.selectFont(2, false);
    } else {
      font = PageDecoder.selectFont(1, false);
    }
    PageDecoder.saveClip();
    // The colour is saved here so the final setColor can restore it for later drawing.
    int color = PageDecoder.graphics.getColor();
    PageDecoder.graphics.clipRect(left, top, getWidth(), getHeight());
    if (this.focused) {
      Drawing.drawGradient(PageDecoder.graphics, left, top, getWidth(), getHeight(), 1347522, 14083314, 1, 1, 0);
    } else {
      Drawing.drawGradient(PageDecoder.graphics, left, top, getWidth(), getHeight(), 625856, 3948613, 1, 1, 0);
    }
    PageDecoder.graphics.clipRect(left, top - font.ascent, getWidth(), getHeight() + font.descent);
    if (this.focused) {
      PageDecoder.graphics.setColor(0);
    } else {
      PageDecoder.graphics.setColor(16777215);
    }
    Label label = new Label("NONE");
    if (this.mode == 0) {
      label = Strings.getString(80);
    } else if (this.mode == 2) {
      label = Strings.getString(30);
    } else if (this.mode == 1) {
      label = Strings.getString(275);
    }
    label = Drawing.ellipsizeCopy(label, getWidth(), font, -1);
    int textWidth = label.measureWidth(font, null);
    // Centres the text both ways. For example, a 200-pixel panel with 80-pixel text starts the
    // text at left + 60.
    label.draw(PageDecoder.graphics, left + (getWidth() - textWidth >> 1), top + (getHeight() - Label.lineHeight(font, null) >> 1), font, 0);
    PageDecoder.restoreClip();
    PageDecoder.graphics.setColor(14083314);
    PageDecoder.graphics.fillRect(0, top + getHeight(), THJava.app.getCanvas().viewWidth, 2);
    PageDecoder.graphics.setColor(color);
  }
  
  /**
   * Synchronized relayout of activePanel, done only when bit 0x1 of the active slot's state is
   * set. If needsRebuild is set, it drops the panel's old rows, adds the new ones for the mode,
   * renders the page and resets focus. It then draws the parent when the page has type 1 and
   * needsRepaint is set. Out-of-memory errors call reclaimMemory and other exceptions are
   * swallowed. Finally it clears the selection and starts the tooltip thread for mode 1, stopping
   * it otherwise.
   */
  static synchronized void rebuildLayout()
  {
    if ((TabSlots.slotStates[THJava.activeSlot] & 0x1) != 0)
    {
      if (activePanel != null)
      {
        try
        {
          if (needsRebuild)
          {
            // Cleared before building, so a build that throws is not retried on every later call.
            needsRebuild = false;
            AccountList panel = activePanel;
            try
            {
              int size = panel.parent.children.size();
              // drop every child added after the panel's own items
              for (int index = panel.firstItemIndex; index < size; index++) {
                panel.parent.removeVisibleChild((Widget) panel.parent.children.elementAt(index));
              }
              // Truncates the children vector back to the panel's own items once they have been
              // removed from the visible list.
              if (panel.firstItemIndex < size) {
                panel.parent.children.setSize(panel.firstItemIndex);
              }
              panel.contentX = 0;
              // Layout starts 3 pixels below the panel's bottom edge and 6 pixels in from the
              // left.
              panel.cursorY = (panel.bottom + 1);
              panel.rowHeight = PageDecoder.getFontHeight(fontSize);
              panel.contentX += 6;
              panel.cursorY += 2;
              panel.itemHeight = 0;
              int left = panel.contentX;
              Screen2 canvas = THJava.app.getCanvas();
              if (panel.mode == 2)
              {
                // A non-empty favorites name adds a heading row of type 6. It is put in children
                // only, with no listener, so it is not made visible as a clickable item.
                if (BrowserStore.favName.length() > 0)
                {
                  int nameHeight = PageDecoder.getFontHeight(PageDecoder.sizes[1]);
                  panel.itemWidth = (canvas.viewWidth - panel.contentX);
                  Attachment nameItem = new Attachment(panel.contentX, panel.cursorY, panel.itemWidth - 2, nameHeight, panel, panel.parent, "", new Label(BrowserStore.favName), null, false, false);
                  nameItem.setFontStyle(PageDecoder.sizes[1], SettingsStore.textSize > 2);
                  nameItem.setHighlightColor(BrowserStore.favMask);
                  nameItem.itemType = 6;
                  panel.parent.addChild(nameItem);
                  panel.cursorY += nameHeight;
                }
                int entryCount = PageDecoder.history.favorites.size();
                for (int i = 0; i < entryCount; i++)
                {
                  EntryData entry = (EntryData)PageDecoder.history.favorites.elementAt(i);
                  // Plain entries (kind 0 or 2) with no folder are drawn at top level. Kind 1
                  // entries are folder headers, drawn together with their members.
                  if ((entry != null) && ((entry.kind == 0) || (entry.kind == 2)) && ((entry.folder == null) || ((entry.folder != null) && ("".equals(entry.folder))))) {
                    // Top-level plain entries start at x 6.
                    panel.drawEntry(entry, 6, false);
                  } else if (entry.kind == 1) {
                    panel.contentX = 6;
                    panel.drawEntryGroup(entry);
                  }
                }
                // A separator follows the favorites, then the favorite manager item of type 13,
                // which onChanged loads like an entry.
                panel.drawSeparator(panel.cursorY + 4, panel.parent);
                panel.cursorY += 10;
                panel.contentX = 6;
                Attachment managerItem = new Attachment(left + 2, panel.cursorY, canvas.viewWidth - (left + 6), panel.rowHeight, panel, panel.parent, "http://favorites.example/space/favorites/favoriteManager.php?reqid=0", Strings.getString(358), canvas.faviconImage, false, false);
                managerItem.flags = 1;
                managerItem.setFontStyle(fontSize, false);
                managerItem.itemType = 13;
                managerItem.listener = panel;
                panel.parent.addChild(managerItem);
                panel.parent.addVisibleChild(managerItem);
                panel.cursorY += managerItem.getHeight();
                panel.drawSeparator(panel.cursorY + 4, panel.parent);
                panel.cursorY += 10;
                // The feeds item has type 11. onChanged treats a click on it as a selection
                // followed by a rebuild, which is what the toggle below reads.
                Attachment feedsItem = new Attachment(left + 2, panel.cursorY, canvas.viewWidth - (left + 6), panel.rowHeight, panel, panel.parent, "", Strings.getString(110), Screen2.rssIcon, false, true);
                feedsItem.itemType = 11;
                feedsItem.flags = 1;
                feedsItem.setFontStyle(fontSize, false);
                feedsItem.listener = panel;
                panel.parent.addVisibleChild(feedsItem);
                panel.cursorY += feedsItem.getHeight();
                panel.parent.addChild(feedsItem);
                // Each rebuild with the feeds item selected toggles feedsState between 0 and 2.
                // Kind-10 entries are listed under it, indented, only while feedsState is 2.
                if ((Attachment.selectedItem != null) && (Attachment.selectedItem.itemType == 11)) {
                  if (feedsState != 2) {
                    feedsState = 2;
                  } else {
                    feedsState = 0;
                  }
                }
                if (feedsState == 2) {
                  for (int i = 0; i < entryCount; i++)
                  {
                    EntryData entry = (EntryData)PageDecoder.history.favorites.elementAt(i);
                    if ((entry != null) && (entry.kind == 10)) {
                      panel.drawEntry(entry, 16, false);
                    }
                  }
                }
              }
              else if (panel.mode == 1)
              {
                panel.drawWidgets();
              }
              else
              {
                // Modes other than 1 and 2 lay out through drawEntryGroup with no entry.
                panel.drawEntryGroup(null);
              }
              // Every mode except 1 gets footer rows: a tell-a-friend item of type 2, which
              // onChanged answers with an SMS screen, and, when file access exists, a saved-pages
              // item of type 3 that toggles expanded.
              if (panel.mode != 1)
              {
                panel.drawSeparator(panel.cursorY + 4, panel.parent);
                panel.cursorY += 6;
                Attachment tellFriendItem = new Attachment(left + 2, panel.cursorY + 4, canvas.viewWidth - (left + 6), panel.rowHeight, panel, panel.parent, "", Strings.getString(116), canvas.tfImage, false, false);
                tellFriendItem.flags = 1;
                tellFriendItem.setFontStyle(fontSize, false);
                tellFriendItem.itemType = 2;
                tellFriendItem.listener = panel;
                panel.parent.addChild(tellFriendItem);
                panel.parent.addVisibleChild(tellFriendItem);
                panel.cursorY += tellFriendItem.getHeight() + 8;
                panel.drawSeparator(panel.cursorY, panel.parent);
                panel.cursorY += 2;
                if (THJava.hasFileConnection)
                {
                  Attachment savedItem = new Attachment(left + 2, panel.cursorY + 4, canvas.viewWidth - (left + 6), panel.rowHeight, panel, panel.parent, "", Strings.getString(6), canvas.folderImage, false, false);
                  savedItem.flags = 1;
                  savedItem.setFontStyle(fontSize, false);
                  savedItem.itemType = 3;
                  savedItem.listener = panel;
                  panel.parent.addChild(savedItem);
                  panel.parent.addVisibleChild(savedItem);
                  panel.cursorY += savedItem.getHeight();
                  PageDecoder.currentPage.setHeight(PageDecoder.computePageHeight());
                  if (expanded)
                  {
                    // saved pages are stored as groups of three values, the first is the title
                    int savedCount = BrowserStore.savePages.size() / 3;
                    Image pageImage = canvas.favIcons;
                    // Saved pages are indented to twice the left margin, so 12 with the usual 6.
                    // Each item's kind holds its index, which onChanged uses to find that page's
                    // second value in savePages.
                    int indent = left + left;
                    for (int i = 0; i < savedCount; i++)
                    {
                      Attachment pageItem = new Attachment(indent + 2, panel.cursorY + 4, canvas.viewWidth - (indent + 6), panel.rowHeight, panel, panel.parent, "", new Label((String)BrowserStore.savePages.elementAt(i * 3)), pageImage, false, false);
                      pageItem.flags = 1;
                      pageItem.setFontStyle(PageDecoder.sizes[1], SettingsStore.textSize > 2);
                      pageItem.itemType = 9;
                      pageItem.kind = ((byte)i);
                      pageItem.listener = panel;
                      panel.parent.addChild(pageItem);
                      panel.parent.addVisibleChild(pageItem);
                      panel.cursorY += Math.max(pageImage.getHeight(), panel.rowHeight);
                    }
                  }
                  else if (-canvas.scrollY + canvas.getBuffer().getHeight() > PageDecoder.currentPage.height)
                  {
                    int visibleBottom = canvas.scrollOffsetY + canvas.screenHeight - canvas.scrollY;
                    int bottom = Math.max(PageDecoder.currentPage.height, visibleBottom);
                    canvas.scrollY = canvas.viewHeight - bottom;
                    canvas.scrollOffsetY = canvas.viewHeight - canvas.screenHeight;
                    PageDecoder.currentPage.setScreenRect(0, 0, canvas.viewWidth, canvas.viewHeight);
                    PageDecoder.currentPage.setViewport(0, -canvas.scrollY, canvas.viewWidth, canvas.viewHeight);
                    PageDecoder.currentPage.setHeight(bottom);
                  }
                  panel.cursorY += 8;
                  panel.drawSeparator(panel.cursorY, panel.parent);
                  panel.cursorY += 2;
                }
              }
              // After rendering, focus and cursor mode are reset and action 0 is sent to the
              // canvas.
              PageDecoder.currentPage.render();
              Screen2.focusedWidget = null;
              Screen2.cursorMode = 0;
              THJava.app.getCanvas().handleAction(0);
            }
            catch (OutOfMemoryError e)
            {
              THJava.reclaimMemory(THJava.memoryReserve, (Box)null);
            }
            catch (Exception e) {}
            // Repeated outside the inner try, so focus is also cleared when the build failed.
            Screen2.focusedWidget = null;
            THJava.app.getCanvas().handleAction(0);
          }
          if ((PageDecoder.currentPage != null) && (PageDecoder.currentPage.type == 1) && (needsRepaint))
          {
            needsRepaint = false;
            activePanel.parent.draw();
          }
        }
        catch (Exception e) {}
        catch (OutOfMemoryError e)
        {
          THJava.reclaimMemory(THJava.memoryReserve, (Box)null);
        }
      }
      // Selections that drove this build, such as a folder or feeds toggle, apply only once.
      Attachment.selectedItem = null;
      if ((activePanel != null) && (activePanel.mode == 1))
      {
        InstalledWidget.startTooltipThread();
        return;
      }
      InstalledWidget.stopTooltipThread();
    }
  }
  
  /**
   * Returns favorites of the given kind whose folder equals the name, in vector order, or an empty
   * vector when none match. It returns null for a null or empty name, so callers must check before
   * using the result.
   */
  static Vector findEntries(String folder, int kind)
  {
    Vector result = new Vector();
    if ((folder == null) || ("".equals(folder))) {
      return null;
    }
    if ((PageDecoder.history.favorites != null) && (PageDecoder.history.favorites.size() > 0))
    {
      int size = PageDecoder.history.favorites.size();
      for (int i = 0; i < size; i++)
      {
        EntryData entry = (EntryData)PageDecoder.history.favorites.elementAt(i);
        if ((entry.folder != null) && (kind == entry.kind) && (!"".equals(entry.folder)) && (folder.equals(entry.folder))) {
          result.addElement(entry);
        }
      }
    }
    return result;
  }
  
  /**
   * Scans favorites from the end and returns true at the first entry of the given kind. It returns
   * false when there are no favorites or none of that kind.
   */
  static boolean hasEntryType(int kind)
  {
    if (PageDecoder.history.favorites != null)
    {
      int i = PageDecoder.history.favorites.size() - 1;
      while (i >= 0)
      {
        if (((EntryData)PageDecoder.history.favorites.elementAt(i)).kind == kind) {
          return true;
        }
        i--;
      }
    }
    return false;
  }
  
  /**
   * Returns the first entry whose folder and title both equal the arguments, or null. It returns
   * null for a null vector or an empty name, and folder must be non-null because its equals is
   * called for each candidate with a folder.
   */
  static EntryData findEntryByName(Vector entries, String name, String folder)
  {
    if ((entries == null) || (name == null) || ("".equals(name))) {
      return null;
    }
    int size = entries.size();
    for (int i = 0; i < size; i++)
    {
      EntryData entry = (EntryData)entries.elementAt(i);
      // Entries match on folder and title, for kinds 0, 2 and 10 only.
      if ((entry.folder != null) && ((entry.kind == 0) || (2 == entry.kind) || (10 == entry.kind)) && (folder.equals(entry.folder)) && (entry.title.equals(name))) {
        return entry;
      }
    }
    return null;
  }
  
  /**
   * Returns the first non-null entry of the given kind matching key, or null. It returns null for
   * an empty key or an empty vector. Kind 0, 2 or 10 entries with an empty url never match,
   * because only kind 1 reaches the title test.
   */
  static EntryData findEntry(String key, Vector entries, int kind)
  {
    if ((key == null) || ("".equals(key))) {
      return null;
    }
    if ((entries != null) && (entries.size() > 0))
    {
      int size = entries.size();
      for (int i = 0; i < size; i++)
      {
        EntryData entry = (EntryData)entries.elementAt(i);
        if ((entry != null) && (kind == entry.kind)) {
          // Entries with kind 0, 2 or 10 are matched by url, and folder entries (kind 1) by
          // title.
          if (((entry.kind == 0) || (entry.kind == 2) || (entry.kind == 10)) && (entry.url != null) && (!"".equals(entry.url)))
          {
            if (entry.url.equals(key)) {
              return entry;
            }
          }
          else if ((entry.kind == 1) && (entry.title != null) && (!"".equals(entry.title)) && (entry.title.equals(key))) {
            return entry;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Fills target with the given time through the shared Date and returns target, so calls can be
   * chained into get.
   */
  private static Calendar setCalendarTime(Calendar target, long millis)
  {
    currentDate.setTime(millis);
    target.setTime(currentDate);
    return target;
  }
  
  /**
   * On a hit on an unfocused panel, focus moves here from the previous activePanel, whose header
   * is redrawn unfocused. Any pending link move is cancelled, a mode-0 title is reset to today and
   * the layout is rebuilt at once. Any hit then records this mode in the slot's navState bits, and
   * in mode 1 also the slot's list type and focus item. It always returns false.
   */
  final boolean containsPoint(int pointX, int pointY)
  {
    if (contains(pointX, pointY))
    {
      if (!this.focused)
      {
        this.focused = true;
        if (activePanel != null)
        {
          activePanel.focused = false;
          activePanel.draw();
        }
        activePanel = this;
        if (THJava.pendingLinkMove) {
          THJava.cancelLinkMove();
        }
        THJava.app.getCanvas().setFocus(activePanel, getWidth() >> 1, getHeight() >> 1);
        if (this.mode == 0) {
          this.title = Strings.getString(202);
        }
        Screen2.focusedWidget = activePanel;
        needsRebuild = true;
        needsRepaint = true;
        rebuildLayout();
      }
      // each slot keeps its panel mode in two bits
      PageDecoder.navState = ((byte)((PageDecoder.navState &= ~(3 << (THJava.activeSlot << 1))) | (this.mode & 3) << (THJava.activeSlot << 1) & 3 << (THJava.activeSlot << 1)));
      if (this.mode == 1)
      {
        PageDecoder.slotListTypes[THJava.activeSlot] = ((byte)activePanel.listType);
        PageDecoder.slotFocusItems[THJava.activeSlot] = activePanel.focusItem;
      }
    }
    // A pending move is cancelled and the open folder is cleared by any panel outside mode 2,
    // whether hit or not.
    if ((THJava.pendingLinkMove) && (this.mode != 2)) {
      THJava.cancelLinkMove();
    }
    if (this.mode != 2) {
      openFolder = "";
    }
    return false;
  }
  
  /**
   * Applies a list command. 0 removes the selected item or folder and 1 clears a list, both acting
   * on favorites in mode 2 and on history otherwise; they return at once when there is no
   * activePanel. Commands 2 to 5 add a copy of the settings screen's page info to favorites, where
   * 4 and 5 make it a feed entry and 2 and 4 replace a matching entry. After a change the store is
   * flagged dirty, favorites are flushed and, unless the settings screen is only checking, a
   * rebuild and repaint are requested.
   */
  public static void handleCommand(int command)
  {
    Vector entries = null;
    boolean changed = false;
    EntryData removed = null;
    if ((command == 0) || (command == 1))
    {
      if (activePanel == null) {
        return;
      }
      if (activePanel.mode == 2) {
        entries = PageDecoder.history.favorites;
      } else {
        entries = PageDecoder.history.history;
      }
    }
    if (command == 1)
    {
      if (activePanel.mode == 2)
      {
        if (Attachment.selectedItem != null)
        {
          // Clearing from a plain or saved item removes kinds 0 and 1 with all folder titles.
          // Clearing from the feed items removes only kind 10. With nothing selected, everything
          // except kind 2 is removed.
          if ((Attachment.selectedItem.itemType == 0) || (Attachment.selectedItem.itemType == 1) || (Attachment.selectedItem.itemType == 5))
          {
            for (int i = entries.size() - 1; i >= 0; i--) {
              if ((((EntryData)entries.elementAt(i)).kind == 0) || (((EntryData)entries.elementAt(i)).kind == 1)) {
                entries.removeElementAt(i);
              }
            }
            PageDecoder.history.favFolders.removeAllElements();
          }
          else if ((Attachment.selectedItem.itemType == 11) || (Attachment.selectedItem.itemType == 10))
          {
            for (int i = entries.size() - 1; i >= 0; i--) {
              if (((EntryData)entries.elementAt(i)).kind == 10) {
                entries.removeElementAt(i);
              }
            }
          }
        }
        else
        {
          for (int i = entries.size() - 1; i >= 0; i--) {
            if (((EntryData)entries.elementAt(i)).kind != 2) {
              entries.removeElementAt(i);
            }
          }
          PageDecoder.history.favFolders.removeAllElements();
        }
      }
      else {
        // Outside mode 2 the whole history is cleared.
        entries.removeAllElements();
      }
      changed = true;
    }
    else if (command == 0)
    {
      // Selected kind-2 rows (type 5) are never deleted.
      if ((Attachment.selectedItem != null) && (Attachment.selectedItem.itemType != 5))
      {
        if ((activePanel.mode == 2) && (!"".equals(Attachment.selectedItem.title)))
        {
          // Feed items are found by matching their title against entry urls, and other items by
          // caption within the folder held in their hint.
          if (Attachment.selectedItem.itemType != 10) {
            removed = findEntryByName(entries, Attachment.selectedItem.caption.toString(), Attachment.selectedItem.hint);
          } else {
            removed = findEntry(Attachment.selectedItem.title, entries, 10);
          }
          if (removed != null) {
            entries.removeElement(removed);
          }
          changed = true;
        }
        else
        {
          String folder = Attachment.selectedItem.caption.toString();
          for (int i = entries.size() - 1; i >= 0; i--)
          {
            if (((removed = (EntryData)entries.elementAt(i)) != null) && (folder.equals(removed.folder))) {
              entries.removeElement(removed);
            }
          }
          PageDecoder.history.favFolders.removeElement(folder);
          BrowserStore.favoritesDirty = true;
          changed = true;
        }
      }
    }
    else if ((command == 3) || (command == 2) || (command == 4) || (command == 5))
    {
      entries = PageDecoder.history.favorites;
      if (entries == null) {
        return;
      }
      // -1 means the new entry is appended rather than put back in the place of the one it
      // replaces.
      int position = -1;
      EntryData added;
      if ((SettingsScreen.current != null) && (SettingsScreen.current.context != null)) {
        added = SettingsScreen.current.context.pageInfo.copy();
      } else {
        added = ((EntryData)null).copy();
      }
      // Commands 4 and 5 make a kind-10 entry filed under the folder of string 110.
      if ((command == 4) || (command == 5))
      {
        added.kind = 10;
        added.folder = Strings.getString(110).toString();
      }
      // Type 1 marks an entry for the page shown in the active slot, which makes drawEntry give it
      // the rss icon.
      if (((command == 2) || (command == 3)) && (THJava.slotPages[THJava.activeSlot] != null) && (PageDecoder.currentPage.getUrl().equals(added.url))) {
        added.type = 1;
      }
      // Commands 2 and 4 replace an existing matching entry, inheriting its folder. Only command 2
      // also keeps its position.
      if ((command == 2) || (command == 4))
      {
        if (command == 2) {
          removed = findEntryByName(entries, added.title, BrowserStore.currentFolder);
        } else {
          removed = findEntry(added.url, entries, added.kind);
        }
        if (removed != null)
        {
          added.folder = removed.folder;
          position = entries.indexOf(removed);
        }
        entries.removeElement(removed);
      }
      // Favorites are capped at 500 by dropping the last entry first, so a full list of 500 goes
      // to 499 and back to 500.
      if (entries.size() >= 500) {
        entries.removeElementAt(entries.size() - 1);
      }
      if ((command == 2) && (position >= 0)) {
        entries.insertElementAt(added, position);
      } else {
        entries.addElement(added);
      }
      // Command 3 with a current folder, or command 2 whose selected caption is not already in a
      // non-empty current folder, also passes the entry to THJava.insertSorted.
      if (((command == 2) || (command == 3)) && 
        ((3 == command) && (!BrowserStore.currentFolder.equals("")) || (2 == command) && (Attachment.selectedItem != null) && (findEntryByName(entries, Attachment.selectedItem.caption.toString(), BrowserStore.currentFolder) == null) && (!BrowserStore.currentFolder.equals(""))))
      {
        THJava.insertSorted(entries, added);
      }
      // For commands 2 and 3 the folder ends up as currentFolder, replacing any folder copied above.
      // Commands 4 and 5 keep theirs.
      if ((command != 5) && (command != 4)) {
        added.folder = BrowserStore.currentFolder;
      }
      // currentFolder applies to one add only.
      BrowserStore.currentFolder = "";
      BrowserStore.favoritesDirty = true;
      changed = true;
    }
    if (changed)
    {
      if ((command == 0) || (command == 1))
      {
        // In mode 2, when nothing or a feed item was selected, favorites are flushed and the
        // server is told "RR" with the removed url or "RD" for a clear. The slot's page text is
        // then set to string 204 with flags 3 when its url was removed or when nothing was.
        if (activePanel.mode == 2)
        {
          BrowserStore.favoritesDirty = true;
          if ((Attachment.selectedItem == null) || (Attachment.selectedItem.itemType == 10) || (Attachment.selectedItem.itemType == 11))
          {
            PageDecoder.history.flushFavorites();
            if (command == 0) {
              if (removed != null) {
                THJava.sendCommand(THJava.activeSlot, "<RR " + removed.url + " >\r\n");
              }
            } else {
              THJava.sendCommand(THJava.activeSlot, "<RD>\r\n");
            }
            if (THJava.slotPages[THJava.activeSlot] != null) {
              if (removed != null)
              {
                if (PageDecoder.currentPage.getUrl().equals(removed.url))
                {
                  THJava.slotPages[THJava.activeSlot].text = BitmapFont.encode(Strings.getString(204).toString());
                  THJava.slotPages[THJava.activeSlot].flags = 3;
                }
              }
              else
              {
                THJava.slotPages[THJava.activeSlot].text = BitmapFont.encode(Strings.getString(204).toString());
                THJava.slotPages[THJava.activeSlot].flags = 3;
              }
            }
          }
        }
        else
        {
          BrowserStore.historyDirty = true;
        }
      }
      // While the settings screen is only checking, the list is not rebuilt.
      if ((SettingsScreen.current == null) || (!SettingsScreen.current.checkingOnly))
      {
        needsRebuild = true;
        needsRepaint = true;
        THJava.app.getCanvas().repaint();
      }
    }
    // Flushes whenever favorites are dirty, including when the flag was set before this call.
    if (BrowserStore.favoritesDirty) {
      PageDecoder.history.flushFavorites();
    }
  }
  
  /**
   * Moves the dragged row (THJava.pendingLink) to target. With action 11 the target is instead the
   * child at pendingLinkIndex. In mode 2 it first reorders the favorites vector, moving folder
   * members along and refiling plain entries, and may stop with a duplicate-title message. It then
   * bubbles the visible row to its new place with swapItems, keeping the layout rather than
   * rebuilding. Actions 10 and 12 keep the move active afterwards.
   */
  private void handleDrop(byte listMode, Attachment target, int action)
  {
    boolean focusLink = false;
    Vector entries = null;
    // With action 0 and a selection, the move is cancelled for a kind-2 selection, for a feed row
    // dropped on a plain row or folder, or for a non-feed row dropped on a feed row.
    if ((action == 0) && (Attachment.selectedItem != null) && ((Attachment.selectedItem.itemType == 5) || ((THJava.pendingLink.itemType == 10) && ((Attachment.selectedItem.itemType == 0) || (Attachment.selectedItem.itemType == 1))) || ((THJava.pendingLink.itemType != 10) && (Attachment.selectedItem.itemType == 10))))
    {
      THJava.cancelLinkMove();
      return;
    }
    if ((target != null) && (target.itemType == 5)) {
      return;
    }
    // Only mode 2 gets a vector, and with null the lookups return null so no entries are
    // reordered.
    if (listMode == 2) {
      entries = PageDecoder.history.favorites;
    }
    if (action == 11) {
      target = (Attachment)this.parent.children.elementAt(THJava.pendingLinkIndex);
    }
    String name = target.caption.toString();
    EntryData dropEntry;
    // Plain and feed rows are found by caption and hint folder. Other rows are found with their
    // item type used as the kind, so a folder header (type 1) is matched by its title.
    if ((target.itemType != 0) && (target.itemType != 10)) {
      dropEntry = findEntry(name, entries, target.itemType);
    } else {
      dropEntry = findEntryByName(entries, name, target.hint);
    }
    draggedEntry = THJava.pendingLink.layout;
    if ((dropEntry != null) && (draggedEntry != null) && (dropEntry != draggedEntry))
    {
      if (THJava.pendingLink.itemType == 0)
      {
        // A plain row dropped on the open folder's header lying below it joins that folder; in
        // every other case it takes the target's hint.
        THJava.pendingLink.hint = ((target.itemType == 1) && (this.parent.children.indexOf(target) > this.parent.children.indexOf(THJava.pendingLink)) && (openFolder.equals(name)) ? name : target.hint);
      }
      if (listMode == 2)
      {
        if ((draggedEntry.kind == 0) && (!dropEntry.folder.equals(draggedEntry.folder)))
        {
          int size = entries.size();
          // Only a drop on a plain entry has a folder to check. A drop on anything else checks for
          // duplicates at the top level, where the folder is "".
          String folder = dropEntry.kind == 0 ? dropEntry.folder : "";
          for (int i = 0; i < size; i++)
          {
            EntryData other = (EntryData)entries.elementAt(i);
            if ((other != null) && (other != draggedEntry) && ((other.kind == 0) || (other.kind == 2)) && (other.folder != null) && (other.folder.equals(folder)) && (other.title != null) && (other.title.equals(draggedEntry.title)))
            {
              // A same-titled entry with kind 2 blocks the move with a message. A same-titled
              // entry with kind 0 is kept in selectedEntry and a confirmation is shown instead.
              // Both stop the drop.
              if (other.kind == 2)
              {
                PageLoader.create(Strings.getString(58), Strings.getString(230), 2, 0, 0, THJava.activeSlot);
                return;
              }
              selectedEntry = other;
              Label message = Label.concat(Label.concat(Strings.getString(179), new Label(selectedEntry.title)), Strings.getString(180));
              PageLoader.create(Strings.getString(58), message, 3, 143, 0, THJava.activeSlot);
              return;
            }
          }
        }
        // When a folder is dropped onto a row of the open folder, the drop point becomes that
        // folder's header entry. The target row moves as well: upward drags search back for the
        // header row, and downward drags walk forward to the last row still inside the folder
        // before stopping. The moved row keeps focus afterwards.
        if ((draggedEntry.kind == 1) && ((dropEntry.kind == 0) || (dropEntry.kind == 1)) && (dropEntry.folder != null) && (!"".equals(dropEntry.folder)) && (openFolder.equals(dropEntry.folder)))
        {
          for (int i = 0; i < entries.size(); i++)
          {
            EntryData other = (EntryData)entries.elementAt(i);
            if ((other.kind == 1) && (other.title.equals(dropEntry.folder))) {
              dropEntry = other;
            }
          }
          Attachment last = null;
          int linkIndex;
          if ((linkIndex = this.parent.children.indexOf(THJava.pendingLink)) > this.parent.children.indexOf(target))
          {
            for (int i = linkIndex; i >= 0; i--)
            {
              Attachment candidate;
              if ((this.parent.children.elementAt(i) instanceof Attachment) && ((candidate = (Attachment)this.parent.children.elementAt(i)).itemType == 1) && (candidate.caption.toString().equals(target.hint)))
              {
                target = candidate;
                break;
              }
            }
          }
          else
          {
            int size = this.parent.children.size();
            for (int i = linkIndex + 1; i < size; i++) {
              if (this.parent.children.elementAt(i) instanceof Attachment)
              {
                Attachment previous = last;
                if (((last = (Attachment)this.parent.children.elementAt(i)).itemType == 0) && (!last.hint.equals(name)) || (last.itemType == 1) && (!last.caption.toString().equals(name)) || (last.itemType > 1))
                {
                  target = previous;
                  break;
                }
              }
            }
          }
          focusLink = true;
        }
      }
      // The index is taken before the dragged entry is removed, so a downward drag lands after the
      // drop entry and an upward one before it. For example, in A B C D, dragging A onto C gives B
      // C A D, and dragging D onto B gives A D B C.
      int dropIndex = entries.indexOf(dropEntry);
      int dragIndex = entries.indexOf(draggedEntry);
      if (dropIndex >= 0)
      {
        entries.removeElement(draggedEntry);
        entries.insertElementAt(draggedEntry, dropIndex);
        if (listMode == 2) {
          if (draggedEntry.kind == 1)
          {
            // a moved folder takes its members along
            Vector members;
            int size = (members = findEntries(draggedEntry.folder, 0)).size();
            for (int i = 0; i < size; i++)
            {
              // When dragged upward the members follow the folder in order. When dragged downward
              // each member is inserted at the drop index.
              int position = dragIndex > dropIndex ? dropIndex + i + 1 : dropIndex;
              EntryData member = (EntryData)members.elementAt(i);
              entries.removeElement(member);
              entries.insertElementAt(member, position);
            }
          }
          else if (draggedEntry.kind == 0)
          {
            // A plain entry takes the drop entry's folder when dropped on a plain entry, or when a
            // top-level entry is dropped on the open folder's header. Otherwise it moves to top
            // level.
            if ((dropEntry.kind != 0) && ((dropEntry.kind != 1) || (!draggedEntry.folder.equals("")) || (openFolder == "") || (!dropEntry.title.equals(openFolder)))) {
              draggedEntry.folder = "";
            } else {
              draggedEntry.folder = (dropEntry.folder != null ? dropEntry.folder : "");
            }
          }
        }
        // The dragged row stays selected, except for an action-11 drop.
        Attachment.selectedItem = action == 11 ? null : THJava.pendingLink;
        needsRebuild = true;
      }
    }
    needsRepaint = true;
    boolean shiftLast = false;
    // When the drop lands above the dragged row with a current folder name, the row takes that
    // folder as hint and folder. The last swap then also doubles its indent.
    if ((action == 11) && (BrowserStore.currentFolder != "") && (this.parent.children.indexOf(target) < this.parent.children.indexOf(THJava.pendingLink)))
    {
      THJava.pendingLink.hint = BrowserStore.currentFolder;
      THJava.pendingLink.layout.folder = BrowserStore.currentFolder;
      shiftLast = true;
    }
    // Bubbles the dragged row through each neighbouring Attachment between its index and the drop
    // index, skipping swatches and shapes. For example, with rows at children 10, 13 and 16, it
    // swaps 10 with 13 and then 13 with 16.
    int from = this.parent.children.indexOf(THJava.pendingLink);
    int to = action == 11 ? THJava.pendingLinkIndex : this.parent.children.indexOf(target);
    int lastRow = -1;
    // move the dragged row step by step to the drop position
    if (from < to) {
      for (int i = from; i <= to; i++) {
        if ((this.parent.children.elementAt(i) instanceof Attachment)) {
          if (lastRow == -1)
          {
            lastRow = i;
          }
          else
          {
            swapItems((Attachment)this.parent.children.elementAt(lastRow), (Attachment)this.parent.children.elementAt(i), false);
            lastRow = i;
          }
        }
      }
    } else {
      for (int i = from; i >= to; i--) {
        if ((this.parent.children.elementAt(i) instanceof Attachment)) {
          if (lastRow == -1)
          {
            lastRow = i;
          }
          else
          {
            swapItems((Attachment)this.parent.children.elementAt(lastRow), (Attachment)this.parent.children.elementAt(i), (shiftLast) && (i == to));
            lastRow = i;
          }
        }
      }
    }
    if (focusLink) {
      THJava.app.getCanvas().setFocus(THJava.pendingLink, THJava.pendingLink.getWidth() >> 1, THJava.pendingLink.getHeight() >> 1);
    } else {
      Screen2.focusedWidget = null;
    }
    THJava.app.getCanvas().handleAction(0);
    if ((action != 10) && (action != 12)) {
      THJava.pendingLink = null;
    }
    // Cleared so the rows just swapped stay as they are instead of being rebuilt from the vectors.
    needsRebuild = false;
    if ((PageDecoder.currentPage != null) && (PageDecoder.currentPage.type == 1) && (needsRepaint))
    {
      needsRepaint = false;
      activePanel.parent.draw();
    }
    if ((action != 10) && (action != 12)) {
      THJava.pendingLinkMove = false;
    }
    // Action 12 continues the move from whichever row now has focus.
    if (action == 12) {
      THJava.pendingLink = (Attachment)Screen2.focusedWidget;
    }
    THJava.app.getCanvas().updateSoftKeys();
    BrowserStore.favoritesDirty = true;
  }
  
  /**
   * Swaps two rows on screen: each takes the other's top, while widths and heights are reapplied
   * from saved values. A plain row passing the open folder's header doubles its left when moving
   * down past it and halves it when moving up, so 6 becomes 12 and back. shiftIndent also doubles
   * the left, other non-folder rows take second's left, and folder headers keep theirs. Both rows
   * then exchange places in children and in visibleChildren.
   */
  private void swapItems(Attachment first, Attachment second, boolean shiftIndent)
  {
    short secondX = second.left;
    int secondY = second.top;
    int secondHeight = second.getHeight();
    second.top = first.top;
    second.setHeight(secondHeight);
    int firstWidth = first.getWidth();
    int firstHeight = first.getHeight();
    if ((first.itemType == 0) && (second.itemType == 1) && (openFolder != "") && (second.caption.toString().equals(openFolder)))
    {
      if (this.parent.children.indexOf(first) < this.parent.children.indexOf(second)) {
        first.left <<= 1;
      } else {
        first.left >>= 1;
      }
      first.setWidth(firstWidth);
    }
    else if (shiftIndent)
    {
      first.left <<= 1;
      first.setWidth(firstWidth);
    }
    else if (first.itemType != 1)
    {
      first.left = secondX;
      first.setWidth(firstWidth);
    }
    first.top = secondY;
    first.setHeight(firstHeight);
    int firstIndex = this.parent.children.indexOf(first);
    int secondIndex = this.parent.children.indexOf(second);
    // Each insert followed by a removal keeps the vector's length, so the exchange works whether
    // first comes before or after second.
    this.parent.children.insertElementAt(second, firstIndex);
    this.parent.children.removeElementAt(firstIndex + 1);
    this.parent.children.insertElementAt(first, secondIndex);
    this.parent.children.removeElementAt(secondIndex + 1);
    int firstVisible = this.parent.visibleChildren.indexOf(first);
    int secondVisible = this.parent.visibleChildren.indexOf(second);
    this.parent.visibleChildren.insertElementAt(second, firstVisible);
    this.parent.visibleChildren.removeElementAt(firstVisible + 1);
    this.parent.visibleChildren.insertElementAt(first, secondVisible);
    this.parent.visibleChildren.removeElementAt(secondVisible + 1);
  }
  
  /**
   * Dispatches item clicks by item type. Widget items (low half 7) use the high half: 1, 2 and 3
   * are the detail buttons and 0 opens or runs a widget through app commands that depend on state
   * and listType. Entry-like types load their address, or are handed to handleDrop while a move is
   * pending, and type 9 downloads a saved page. Headers, feeds and the saved-pages item toggle
   * state and rebuild.
   */
  public final void onChanged(Widget widget, int action)
  {
    if ((widget instanceof Attachment))
    {
      Attachment item = (Attachment)widget;
      AccountList owner = item.parentMenu;
      int type;
      if (((type = item.itemType) & 0xFFFF) == 7)
      {
        Attachment.selectedItem = item;
        if ((type >> 16 & 0xFFFF) == 1)
        {
          if (activePanel != null)
          {
            activePanel.focusItem = null;
            PageDecoder.slotFocusItems[THJava.activeSlot] = null;
            THJava.app.handleCommand(THJava.activeSlot, 175);
            return;
          }
        }
        else if ((type >> 16 & 0xFFFF) == 2)
        {
          if (activePanel != null)
          {
            activePanel.focusItem = null;
            PageDecoder.slotFocusItems[THJava.activeSlot] = null;
            if (activePanel.listType == 35)
            {
              THJava.app.handleCommand(THJava.activeSlot, 174);
              return;
            }
            if (activePanel.listType == 34)
            {
              THJava.app.handleCommand(THJava.activeSlot, 173);
              return;
            }
          }
        }
        else
        {
          // Grid cells and previews have a high half of 0. A widget in state 6 issues 174, and
          // otherwise the installed list issues 178 and the available list 177.
          if ((type >> 16 & 0xFFFF) != 3)
          {
            InstalledWidget painter;
            if ((painter = item.painter) != null)
            {
              if (painter.state == 6)
              {
                THJava.app.handleCommand(THJava.activeSlot, 174);
                return;
              }
              if (activePanel.listType == 34)
              {
                THJava.app.handleCommand(THJava.activeSlot, 178);
                return;
              }
              if (activePanel.listType == 35) {
                THJava.app.handleCommand(THJava.activeSlot, 177);
              }
            }
            return;
          }
          if (activePanel != null)
          {
            activePanel.focusItem = null;
            THJava.app.handleCommand(THJava.activeSlot, 178);
            return;
          }
        }
      }
      else if ((type != 1) && ((!THJava.hasFileConnection) || (type != 3)) && (type != 11) && (type != 12))
      {
        if (type == 2)
        {
          new SettingsScreen(SettingsScreen.MODE_WRITE_SMS).onShow();
          return;
        }
        if ((type != 0) && (type != 5) && (type != 10) && (type != 13))
        {
          if ((THJava.hasFileConnection) && (type == 9))
          {
            DownloadTask task = new DownloadTask(2, (byte)0, THJava.activeSlot);
            // Each saved page takes three values and the second is its base path, so page 2 reads
            // value 7.
            DownloadTask.setBasePath(BrowserStore.savePages.elementAt(item.kind * 3 + 1).toString());
            DownloadTask.selectedIndex = item.kind;
            new Thread(task).start();
          }
        }
        else if (item.title != null)
        {
          if ((THJava.pendingLinkMove) && ((owner.mode == 2) || (owner.mode == 3)))
          {
            handleDrop(owner.mode, item, action);
            return;
          }
          // While a load is in progress, further load clicks are ignored; this click sets the flag
          // before sending.
          if (Loader2.inProgress) {
            return;
          }
          Loader2.inProgress = true;
          // Enabled rows in mode 3 send their request with an "nr" prefix.
          if ((item.enabled) && (owner.mode == 3))
          {
            THJava.sendCommandWithPrefix(THJava.activeSlot, "<nr>\r\n" + Loader2.urlRequest(item.title), 0);
            return;
          }
          if (type == 5)
          {
            // Type 5 requests send the stored id of the matching kind-2 entry, or 0 if there is
            // none.
            EntryData entry = findEntry(item.title, PageDecoder.history.favorites, 2);
            THJava.sendCommandWithPrefix(THJava.activeSlot, "<SID 0 " + (entry != null ? entry.id : 0) + ">\r\n" + Loader2.urlRequest(item.title), 0);
            return;
          }
          THJava.sendCommandWithPrefix(THJava.activeSlot, Loader2.urlRequest(item.title), 0);
          return;
        }
      }
      else
      {
        if ((THJava.hasFileConnection) && (type == 3))
        {
          // Flips the saved-page list, and in mode 3 rebuilds at once; mode 0 rebuilds in the
          // branch below.
          expanded = !expanded;
          if ((owner != null) && (owner.mode == 3))
          {
            needsRebuild = true;
            needsRepaint = true;
            rebuildLayout();
          }
        }
        if ((owner != null) && (owner.mode == 0))
        {
          Label dayLabel;
          // Rebuilds after a day header click or a saved-pages toggle. A day click collapses the
          // day if it is already expanded, and otherwise makes it the expanded one.
          if (((dayLabel = item.tooltipText) != null) && (!THJava.emptyText.equalsText(dayLabel)) || (type == 3))
          {
            if ((owner.title != null) && (type != 3))
            {
              if (owner.title.equalsText(dayLabel)) {
                owner.title = THJava.emptyText;
              } else {
                owner.title = dayLabel;
              }
            }
            needsRebuild = true;
            needsRepaint = true;
            rebuildLayout();
          }
          return;
        }
        if ((THJava.pendingLinkMove) && (owner.mode == 2))
        {
          handleDrop(owner.mode, item, action);
          return;
        }
        // In mode 2 a header or feeds click is passed on as the selection. The rebuild reads it to
        // open or close a folder or flip feedsState, then clears it.
        if (owner.mode == 2)
        {
          Attachment.selectedItem = (Attachment)widget;
          needsRebuild = true;
          needsRepaint = true;
          rebuildLayout();
          return;
        }
      }
    }
  }
}
