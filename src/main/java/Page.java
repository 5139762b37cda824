import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A document as PageDecoder builds it and the canvas draws it: a tree of boxes (root, with current
 * as the box that new widgets go into), the images the page carries by id, and the page's url,
 * title and meta data (its icon bytes).
 *
 * type is the kind given to the constructor: 0 a page from the server, 1 the favorites and history
 * list, 2 a form (FormContext).
 *
 * Drawing: setScreenRect gives the rectangle of PageDecoder.graphics to draw into (bounds) and
 * setViewport the content point drawn at the graphics origin (visibleRect, with the size of the
 * drawing area); render then draws the root box with its children.
 */
final class Page {
  /**
   * The kind passed to the constructor; it cannot change afterwards.
   */
  final byte type;
  Box root;
  Box current;
  int width;
  int height;
  String url;
  String urlName;
  String title;
  byte[] metaData;
  boolean secure;
  boolean loading;
  /** 2 once a reply of load mode 2 has filled the page. */
  byte loadType;
  boolean fromCache;
  boolean expired;
  int totalSize;
  long endOffset;
  int viewWidth;
  int viewHeight;
  /** The start page's search button: it is drawn again after each text field, and a search
   * provider chosen with it (command 147) redraws the field before it. */
  Widget searchButton;
  /** Radio buttons (and a form's check boxes); checking one clears the others of its group. */
  Vector radioGroup = new Vector();
  /** Wide areas (op 86) that the canvas scrolls sideways into view when the cursor enters one. */
  Vector wideAreas = new Vector();
  Rect bounds = new Rect();
  Rect visibleRect = new Rect();
  private Vector images = new Vector();

  Page(byte type) {
    this.type = type;
  }

  /**
   * A box whose mode is 0 becomes the root. A box built for a parent id (op 28 stores it in mode)
   * goes into that box, or into the root when there is no such box. Either becomes current, so the
   * widgets that follow are put into it. Any other widget goes into current.
   */
  final void add(Widget widget) {
    if (widget instanceof Box) {
      Box box = (Box) widget;
      // A box that arrives before any root becomes the root whatever its mode, so the tree always
      // has a root once a box has come.
      if (box.mode == 0 || root == null) {
        root = box;
      } else {
        // An unknown parent id falls back to the root rather than dropping the box.
        Box parent = findBox(box.mode);
        if (parent == null) {
          parent = root;
        }
        parent.addChild(box);
        parent.addSubPanel(box);
        box.setParent(parent);
      }
      current = box;
      return;
    }
    // A widget that arrives before any box has no container and is dropped.
    if (current != null) {
      current.addChild(widget);
      current.addVisibleChild(widget);
    }
  }

  final void add(PageImage image) {
    images.addElement(image);
  }

  final void addWidget(Widget widget) {
    add(widget);
  }

  /**
   * The image this page holds under id, or null.
   */
  final PageImage findImage(long id) {
    // Searched from the newest, so when two images share an id the one added last wins.
    for (int i = images.size() - 1; i >= 0; i--) {
      PageImage image = (PageImage) images.elementAt(i);
      if (image.id == id) {
        return image;
      }
    }
    return null;
  }

  /**
   * The box whose kind is id, searched from the root down; null when there is none.
   */
  final Box findBox(int id) {
    return root == null ? null : findBox(root, id);
  }

  private static Box findBox(Box box, int id) {
    // Depth first in child order: the first box with a matching kind is returned, even if a deeper
    // or later box matches too.
    if (box.kind == id) {
      return box;
    }
    for (int i = 0; i < box.children.size(); i++) {
      Object child = box.children.elementAt(i);
      Box found;
      if (child instanceof Box && (found = findBox((Box) child, id)) != null) {
        return found;
      }
    }
    return null;
  }

  final String getUrl() {
    return url;
  }

  final void setUrl(String url) {
    this.url = url;
    secure = url != null && url.startsWith("https://");
  }

  final String getTitle() {
    return title;
  }

  final void setTitle(String title) {
    this.title = title;
  }

  /**
   * No detail line is kept for a page; the page info dialog shows its placeholder instead.
   */
  final String getDetail() {
    return null;
  }

  final void setHeight(int height) {
    this.height = height;
  }

  final void clearSearchButton() {
    searchButton = null;
  }

  /**
   * Drops the content, so that a root box sent again starts a new tree. Images stay.
   */
  final void reset() {
    // Images stay, so ids sent before the reset still resolve through findImage.
    root = null;
    current = null;
    searchButton = null;
    radioGroup.removeAllElements();
    wideAreas.removeAllElements();
  }

  /**
   * Frees the decoded images; their bytes are kept, so they decode again when next drawn.
   */
  final void release() {
    // Only the decoded Image is dropped; the PageImage entries and their ids stay in the list.
    for (int i = 0; i < images.size(); i++) {
      ((PageImage) images.elementAt(i)).image = null;
    }
    searchButton = null;
  }

  /**
   * A new Rect each time, so a caller holding the previous bounds can put them back.
   */
  final void setScreenRect(int x, int y, int width, int height) {
    bounds = new Rect(x, y, width, height);
  }

  final void setViewport(int x, int y, int width, int height) {
    visibleRect = new Rect(x, y, width, height);
  }

  /**
   * Draws the page into PageDecoder.graphics within bounds: the root's content offset is set to
   * the viewport, so that content point (visibleRect.left, visibleRect.top) lands on the graphics
   * origin.
   */
  final void render() {
    Box box = root;
    Graphics g = PageDecoder.graphics;
    // Nothing is drawn until a root exists and the decoder has a Graphics.
    if (box == null || g == null) {
      return;
    }
    // Moves the root by the difference: a root at screen y 40 with visibleRect.top 100 is moved by
    // 60, so the move is 0 once it is already in place.
    box.moveBy(visibleRect.left - box.getScreenX(), visibleRect.top - box.getScreenY());
    box.draw();
  }

  /**
   * Brackets a change of the page's widgets: loading holds input off until endUpdate draws the
   * page once and shows it.
   */
  final void beginUpdate() {
    loading = true;
  }

  final void endUpdate() {
    loading = false;
    // Drawn before the repaint so the canvas shows the updated page, not the one from before the
    // change.
    render();
    THJava.app.getCanvas().repaint();
  }

  /**
   * Ends the drag of an overview scroll bar over this page: the page is drawn once more at the
   * position reached and shown.
   */
  final void finish() {
    render();
    THJava.app.getCanvas().repaint();
  }

  /**
   * A press at (x, y) of the drawing area, handed to the root box.
   */
  final boolean containsPoint(int x, int y) {
    return root != null && root.containsPoint(x, y);
  }
}
