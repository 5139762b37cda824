import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scroll bar: a track with a thumb whose length and place show the visible share of a scrolled
 * area.
 *
 * - Own bar of a box (overview false): 9 pixels thick with arrow squares at the ends, placed in the
 *   box's parent coordinates. It scrolls its owner by moving the owner's content bounds.
 * - Overview bar (overview true): 6 pixels thick on the screen edge; it shows and moves the
 *   canvas position on the current page (thumb set by setPosition and setThumbSize).
 * - Menu bar (4-argument form): the menus place the thumb with setBounds and paint it; thumb holds
 *   where it was last painted.
 *
 * A tap on a bar makes it Screen2.activeBar; dragging then scrolls by the pointer's moves.
 */
class ScrollBar extends Widget {
  /** Vertical bars take the up and down keys, horizontal ones left and right. */
  boolean vertical;
  /** The page of the box a tapped bar scrolls; drawn once more when the drag ends. */
  Page target;
  Rect thumb;
  final Track track = new Track();
  private Box owner;
  private boolean overview;
  private Image image;
  private int position;
  private int thumbSize;
  private boolean anchored;
  private int lastX;
  private int lastY;

  /** Where the track lies across the bar (offset) and how thick it is (size). */
  static final class Track {
    int offset;
    int size;

    final void setSize(int size) {
      this.size = size;
    }
  }

  ScrollBar(int x, int y, int w, int h, Box owner, boolean vertical, boolean overview) {
    this(x, y, w, h);
    this.owner = owner;
    this.vertical = vertical;
    this.overview = overview;
    // For a vertical bar the track lies at x and is w thick; for a horizontal one at y and h
    // thick.
    this.track.offset = vertical ? x : y;
    this.track.size = vertical ? w : h;
  }

  ScrollBar(int x, int y, int w, int h) {
    setBounds(x, y, w, h);
    // Until the first paint the thumb covers the whole bar.
    thumb = new Rect(x, y, w, h);
    // The four-argument form always makes a vertical bar.
    vertical = true;
  }

  final void setImage(Image image) {
    this.image = image;
  }

  /** Thumb place along the track, in pixels from its start. */
  final void setPosition(int position) {
    this.position = position;
  }

  /** Thumb length in pixels. */
  final void setThumbSize(int size) {
    this.thumbSize = size;
  }

  /** Height of the bar: the length of a vertical bar, the thickness of a horizontal one. */
  final void setSize(int size) {
    setHeight(size);
  }

  final void paint(Graphics g) {
    paint(g, 0, 0);
  }

  /**
   * Draws the bar moved by (dx, dy). A menu bar draws only its thumb at its bounds.
   */
  final void paint(Graphics g, int dx, int dy) {
    int x = left + dx;
    int y = top + dy;
    int w = getWidth();
    int h = getHeight();
    // A menu bar records its undisplaced bounds as thumb but draws the thumb at the displaced
    // place.
    if (owner == null) {
      thumb.set(left, top, w, h);
      drawThumb(g, x, y, w, h);
      return;
    }
    // An overview bar takes its place across the bar from track; its length comes from its own
    // bounds.
    if (overview) {
      if (vertical) {
        x = track.offset + dx;
        w = track.size;
      } else {
        y = track.offset + dy;
        h = track.size;
      }
    }
    int savedColor = g.getColor();
    g.setColor(0xe0e0e0);
    g.fillRect(x, y, w, h);
    // Own bars keep 9 pixels for an arrow square at each end; a vertical bar 100 high has a track
    // of 82.
    int arrow = overview ? 0 : 9;
    int trackLength = (vertical ? h : w) - 2 * arrow;
    int length = thumbLength(trackLength);
    // The start is clamped so the thumb stays inside the track: track 82, thumb 20 and a computed
    // start of 70 give 62, drawn at 71 after the arrow.
    int start = arrow + Math.min(Math.max(thumbStart(trackLength), 0), Math.max(trackLength - length, 0));
    if (vertical) {
      // A new Rect each paint, so a caller holding the previous thumb keeps the old place.
      thumb = new Rect(x, y + start, w, length);
    } else {
      thumb = new Rect(x + start, y, length, h);
    }
    drawThumb(g, thumb.left, thumb.top, thumb.width(), thumb.height());
    if (!overview) {
      drawArrow(g, x, y, vertical ? 5 : 2);
      drawArrow(g, vertical ? x : x + w - 9, vertical ? y + h - 9 : y, vertical ? 6 : 3);
    }
    g.setColor(savedColor);
  }

  private void drawThumb(Graphics g, int x, int y, int w, int h) {
    if (image != null) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // clipRect narrows the current clip, so tiles that run past the thumb are cut; the saved
      // clip is put back after.
      g.clipRect(x, y, w, h);
      for (int ty = y; ty < y + h; ty += image.getHeight()) {
        for (int tx = x; tx < x + w; tx += image.getWidth()) {
          g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
      }
      g.setClip(clipX, clipY, clipW, clipH);
    } else {
      g.setColor(0x808080);
      g.fillRect(x, y, w, h);
    }
  }

  /** Content length and visible length along the bar, and the scrolled offset. */
  private int contentLength() {
    if (overview) {
      Page page = PageDecoder.currentPage;
      return page == null ? 0 : vertical ? page.height : page.width;
    }
    return vertical ? owner.height : owner.width;
  }

  private int visibleLength() {
    if (overview) {
      return vertical ? getHeight() : getWidth();
    }
    return vertical ? owner.bounds.height() : owner.bounds.width();
  }

  private int offset() {
    if (overview) {
      Screen2 canvas = THJava.app.getCanvas();
      return vertical ? canvas.scrollOffsetY - canvas.scrollY : canvas.offsetX - canvas.scrollX;
    }
    return vertical ? owner.bounds.top - owner.top : owner.bounds.left - owner.left;
  }

  private int thumbLength(int trackLength) {
    // Once setThumbSize gave a size, the overview thumb takes it, with at least 4 pixels.
    if (overview && thumbSize > 0) {
      return Math.max(thumbSize, 4);
    }
    int content = contentLength();
    // With no content the thumb fills the whole track.
    if (content <= 0) {
      return trackLength;
    }
    // Track times visible share: track 82, visible 200 and content 800 give 20; kept between 4 and
    // the track length.
    return Math.max(Math.min(trackLength * visibleLength() / content, trackLength), 4);
  }

  private int thumbStart(int trackLength) {
    if (overview && thumbSize > 0) {
      return position;
    }
    int content = contentLength();
    // Track 82, offset 400 and content 800 put the thumb at 41; no content puts it at 0.
    return content <= 0 ? 0 : trackLength * offset() / content;
  }

  /**
   * Scrolls the owner (or, for an overview bar, the canvas) by delta pixels of content; false when
   * it is already at that end.
   */
  private boolean scrollBy(int delta) {
    int old = offset();
    // The largest offset is content less visible; content shorter than the view gives 0, so
    // nothing scrolls.
    int max = Math.max(contentLength() - visibleLength(), 0);
    // Both ends are clamped, so a delta that overshoots stops at the end, and a call at the end
    // returns false.
    int next = Math.min(Math.max(old + delta, 0), max);
    if (next == old) {
      return false;
    }
    if (overview) {
      Screen2 canvas = THJava.app.getCanvas();
      if (vertical) {
        canvas.scrollTo(canvas.offsetX - canvas.scrollX, next);
      } else {
        canvas.scrollTo(next, canvas.scrollOffsetY - canvas.scrollY);
      }
      // The thumb place is recomputed along the bar: a bar 200 high, offset 400 and content 800
      // give 100.
      position = (vertical ? getHeight() : getWidth()) * next / Math.max(contentLength(), 1);
    } else {
      // The owner is moved only along the bar's axis, by the change of offset; the page is then
      // drawn again.
      owner.moveBy(vertical ? 0 : next - old, vertical ? next - old : 0);
      if (PageDecoder.currentPage != null) {
        PageDecoder.currentPage.render();
      }
    }
    THJava.app.getCanvas().repaint();
    return true;
  }

  /**
   * Steps a quarter of the visible length forward (down or right) or back.
   */
  final boolean scrollByKey(boolean forward) {
    if (owner == null) {
      return false;
    }
    // A quarter of the visible length, at least 1 pixel: visible 200 steps by 50.
    int step = Math.max(visibleLength() >> 2, 1);
    return scrollBy(forward ? step : -step);
  }

  /**
   * Follows the pointer: each move along the bar scrolls the content by the move scaled from the
   * track to the content length. The first call after a tap only takes the starting point.
   */
  final void dragTo(int x, int y) {
    if (owner == null) {
      return;
    }
    if (anchored) {
      int moved = vertical ? y - lastY : x - lastX;
      // The 18 pixels of the two arrows are left out on own bars; kept at 1 or more to avoid
      // dividing by zero.
      int trackLength = Math.max((vertical ? getHeight() : getWidth()) - (overview ? 0 : 18), 1);
      // Scaled from track to content: a move of 10 over a track of 82 with content 800 scrolls 97
      // pixels; integer division turns very small moves into 0.
      scrollBy(moved * contentLength() / trackLength);
    }
    // Set after the first call, so that call only records the point.
    anchored = true;
    lastX = x;
    lastY = y;
  }

  /**
   * (x, y) is in the coordinates of the owner's parent, like the bar itself.
   */
  final boolean containsPoint(int x, int y) {
    if (contains(x, y)) {
      Screen2.activeBar = this;
      target = PageDecoder.currentPage;
      // Cleared on every tap, so the next drag starts from a fresh point.
      anchored = false;
      return true;
    }
    return false;
  }

  /**
   * Drawn by the owner box into PageDecoder.graphics; the bar lies in the coordinates of the
   * owner's parent, which is known only once the owner has been placed in the tree.
   */
  final void draw() {
    Graphics g = PageDecoder.graphics;
    if (g == null) {
      return;
    }
    // The parent is taken from the owner on every draw, so a bar follows its owner when it is
    // moved in the tree.
    parent = owner != null ? owner.parent : null;
    if (parent != null) {
      // The parent's screen offset is subtracted to turn parent coordinates into drawing
      // coordinates.
      paint(g, -parent.getScreenX(), -parent.getScreenY());
    } else {
      paint(g, 0, 0);
    }
  }

  /**
   * A 9 by 9 button with an arrow: dir 5 points up, 6 down, 2 left, any other right.
   */
  static final void drawArrow(Graphics g, int x, int y, int dir) {
    int savedColor = g.getColor();
    g.setColor(0xd4d0c8);
    g.fillRect(x, y, 9, 9);
    g.setColor(0x808080);
    g.drawRect(x, y, 8, 8);
    g.setColor(0);
    for (int i = 0; i < 3; i++) {
      if (dir == 5) {
        g.drawLine(x + 4 - i, y + 3 + i, x + 4 + i, y + 3 + i);
      } else if (dir == 6) {
        g.drawLine(x + 4 - i, y + 5 - i, x + 4 + i, y + 5 - i);
      } else if (dir == 2) {
        g.drawLine(x + 3 + i, y + 4 - i, x + 3 + i, y + 4 + i);
      } else {
        g.drawLine(x + 5 - i, y + 4 - i, x + 5 - i, y + 4 + i);
      }
    }
    g.setColor(savedColor);
  }
}
