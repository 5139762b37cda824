import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. It is also the listener for alerts made in showConfirmAlert, so alert commands
 * arrive in commandAction too.
 */
public final class Screen2 extends Canvas implements CommandListener {
  public static int flags = 0;
  private static int dragMode = 0;
  public static boolean paused = false;
  public static boolean dragging = false;
  private boolean initialized = false;
  private boolean dragging2 = false;
  private boolean cursorActive = false;
  public static ScrollBar activeBar = null;
  public static boolean busy = false;
  private Rect viewRect = new Rect(0, 0, 0, 0);
  private boolean ignoreInput = false;
  private Triangle dialog = null;
  public boolean autoScroll = true;
  private int keyCode = 0;
  public boolean dirty2 = false;
  private long elapsedMs = 0L;
  private Command firstCommand, secondCommand, backCommand, backCommand2, downCommand, actionCommand;
  public static int lastMenuIndex;
  public Image overlayImage = null;
  public static int gameHeight;
  public static int gameWidth;
  public int mode;
  public Image buffer;
  private static int scaleNum, scaleDen;
  public int mapWidth;
  public int mapHeight;
  public int screenHeight;
  private int cellHeight;
  public int bottomLimit2;
  public int offsetX;
  public int scrollOffsetY;
  Image tfImage = ImageItem.loadImage("/tf.png");
  int cursorX3 = 0;
  int cursorY2 = 0;
  private int dragStartX = 0;
  private int dragStartY = 0;
  private int cooldown = 8;
  private int anchorY = 0;
  public int scrollX = 0;
  public int scrollY = 0;
  public static int cursorMode;
  public static Widget currentScreen;
  boolean isLocked = false;
  public boolean actionPending = false;
  private boolean clickConsumed = false;
  int fontStatus = 0;
  private static int leftWeight, loadGeneration;
  private static long lastKeyTime;
  public boolean confirmPending = false;
  static byte keyMode;
  public Rect dirtyRect = null;
  static byte bookmarkMode;
  byte pointerState = 0;
  private int lastHeight = 0;
  private int lastMapX = 0;
  static Screen overlay;

  

  /**
   * Copies, fills or tiles one widget's visible part onto PageDecoder.graphics. Mode 2 works from
   * the parent's container, the other modes from the parent. Every path that sets a clip restores
   * the caller's clip before leaving.
   */
  public final void drawLayer(Widget widget, int mode, Image image) {
    int cleanClipX = PageDecoder.graphics.getClipX();
    int cleanClipY = PageDecoder.graphics.getClipY();
    int cleanClipW = PageDecoder.graphics.getClipWidth();
    int cleanClipH = PageDecoder.graphics.getClipHeight();

    Rect rect = mode == 2 ? (new Rect((widget.parent.container).visibleRect)) : (new Rect((widget.parent).visibleRect));

    if (rect.top < widget.top) {
      rect.top = widget.top;
    }

    if (rect.bottom > widget.bottom) {
      rect.bottom = widget.bottom;
    }

    if (rect.left < widget.left) {
      rect.left = widget.left;
    }

    if (rect.right > widget.right) {
      rect.right = widget.right;
    }

    Rect rect2 = PageDecoder.currentPage.visibleRect;

    // The page's visible rect also limits the result, but only for a top-level container. Nested
    // containers are already bounded by their parent.
    if ((mode == 2 ? widget.parent.container : widget.parent).container == null) {
      if (rect.top < rect2.top) {
        rect.top = rect2.top;
      }

      if (rect.bottom > rect2.bottom) {
        rect.bottom = rect2.bottom;
      }

      if (rect.left < rect2.left) {
        rect.left = rect2.left;
      }

      if (rect.right > rect2.right) {
        rect.right = rect2.right;
      }
    }

    if (rect.width() > 0 && rect.height() > 0) {
      int scrollOff = 0;

      if ((mode == 2 ? widget.parent.container : widget.parent).mode == 0) {
        scrollOff = (((rect.top - ActionBar.rowHeight)) + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum;
      } else {
        scrollOff = (rect.top - (mode == 2 ? widget.parent.container.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum;
      }

      int drawY = scrollOff + screenHeight;
      // Scaling to the screen is value * scaleDen / scaleNum. The x origin truncates while the
      // size rounds up.
      int drawX = ((rect.left - (mode == 2 ? widget.parent.container.getScrollOffsetX() : widget.parent.getScrollOffsetX())) * scaleDen) / scaleNum;
      // Width and height round up so partly covered pixels are still drawn. Example: width 10 with
      // scaleDen 3 and scaleNum 4 gives (30 + 3) / 4 = 8, not 7.
      int drawW = (rect.width() * scaleDen + scaleNum - 1) / scaleNum;
      int drawH = (rect.height() * scaleDen + scaleNum - 1) / scaleNum;
      PageDecoder.graphics.setClip(viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
      PageDecoder.graphics.clipRect(drawX, drawY, drawW, drawH);

      try {
        if (mode == 0 || mode == 2) {
          int srcX = rect.left - (mode == 2 ? widget.parent.container.getScreenX() : widget.parent.getScreenX());
          int srcY = rect.top - (mode == 2 ? widget.parent.container.getScreenY() : widget.parent.getScreenY());

          // A source offset before the buffer's origin is cut off. Moving rect.top by the same
          // amount keeps the rect aligned with the source.
          if (srcY < 0) {
            rect.top -= srcY;
            srcY = 0;
          }

          if (srcX < 0) {
            rect.left -= srcX;
            srcX = 0;
          }

          leftWeight = 0;
          loadGeneration = 0;
          drawScaledImage(buffer, PageDecoder.graphics, srcX, srcY, rect.width(), rect.height(), drawX, drawY, drawW, drawH, scaleDen, scaleNum);
        } else if (mode == 1) {
          Triangle t = (Triangle) widget;

          if (t.mode == 1) {
            int dy1 = (mode == 2 ? widget.parent.container.mode : widget.parent.mode) == 0 ? (t.bottom - ActionBar.rowHeight + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum + screenHeight : (t.bottom - (mode == 2 ? widget.parent.container.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum + screenHeight;
            int dy2 = (mode == 2 ? widget.parent.container.mode : widget.parent.mode) == 0 ? (t.thirdY - ActionBar.rowHeight + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum + screenHeight : (t.thirdY - (mode == 2 ? widget.parent.container.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().cursorY) * scaleDen / scaleNum + screenHeight;
            PageDecoder.graphics.fillTriangle(drawX, drawY, t.right * scaleDen / scaleNum, dy1, t.thirdX * scaleDen / scaleNum, dy2);
          } else {
            PageDecoder.graphics.fillRect(drawX, drawY, drawW, drawH);
          }
        } else if (mode == 3 && image != null) {
          int imgW = image.getWidth();
          int imgH = image.getHeight();
          int ratioNum = scaleDen;
          int ratioDen = scaleNum;

          if (((ImageItem) widget).pinned) {
            // Tile size rounds to the nearest pixel and is never below 1. Example: a 10 px image
            // at 3/4 gives (30 + 2) / 4 = 8.
            int tileW = Math.max((imgW * ratioNum + (ratioDen >> 1)) / ratioDen, 1);
            int tileH = Math.max((imgH * ratioNum + (ratioDen >> 1)) / ratioDen, 1);
            Image tileImg;

            if (!((ImageItem) widget).flipped) {
              tileImg = Image.createImage(tileW, tileH);
              drawScaledImage(image, tileImg.getGraphics(), 0, 0, imgW, imgH, 0, 0, tileW, tileH, ratioNum, ratioDen);
            } else {
              tileImg = scaleImage(null, 0, 0, tileW, tileH, image, 0, 0, ratioNum, ratioDen, ((ImageItem) widget).flipped);
            }

            if (tileImg != null) {
              int tiledW = tileImg.getWidth();
              int tiledH = tileImg.getHeight();

              // A zero-sized tile would make the modulo below divide by zero, so nothing is drawn.
              if (tiledW == 0 || tiledH == 0) {
                PageDecoder.graphics.setClip(cleanClipX, cleanClipY, cleanClipW, cleanClipH);
                return;
              }

              // The modulo anchors the tile grid at the widget's own origin, so scrolling does not
              // shift the pattern. A nonzero offset needs one extra row or column to cover the
              // partial tile.
              int offY = ((rect.top - widget.top) * scaleDen / scaleNum) % tiledH;
              int offX = ((rect.left - widget.left) * scaleDen / scaleNum) % tiledW;
              int maxCol = Math.max((drawW + tiledW - 1) / tiledW, 1) + (offX == 0 ? 0 : 1);
              int maxRow = Math.max((drawH + tiledH - 1) / tiledH, 1) + (offY == 0 ? 0 : 1);
              int ty = drawY - offY;

              for (int row = 0; row < maxRow; row++) {
                int tx = drawX - offX;

                for (int col = 0; col < maxCol; col++) {
                  PageDecoder.graphics.drawImage(tileImg, tx, ty, 20);
                  tx += tiledW;
                }

                ty += tiledH;
              }
            }
          } else {
            int offX = rect.left - widget.left;
            int offY = rect.top - widget.top;
            int clipW = rect.width();
            int clipH = rect.height();

            // The 4/3 ratio change, with source offsets scaled by 3/4, applies only when the image
            // and widget sizes differ by more than 1 px. Example: ratio 1/1 becomes 4/3.
            if (Math.abs(imgW - widget.getWidth()) > 1 || Math.abs(imgH - widget.getHeight()) > 1) {
              if (SettingsStore.musicMode == 6) {
                ratioNum <<= 2;
                ratioDen *= 3;
                offX = offX * 3 >> 2;
                offY = offY * 3 >> 2;
                clipW = clipW * 3 >> 2;
                clipH = clipH * 3 >> 2;
              }
            }

            // The visible part starts past the image's edge, so there is nothing to draw.
            if (offX >= imgW || offY >= imgH) {
              PageDecoder.graphics.setClip(cleanClipX, cleanClipY, cleanClipW, cleanClipH);
              return;
            }

            int srcX = Math.max(offX, 0);
            int srcY = Math.max(offY, 0);
            // Source width and height are at least 1 so the scaled draw always gets a non-empty
            // area.
            int w = Math.max(clipW, 1);
            int h = Math.max(clipH, 1);

            if (!((ImageItem) widget).flipped) {
              drawScaledImage(image, PageDecoder.graphics, srcX, srcY, w, h, drawX, drawY, drawW, drawH, ratioNum, ratioDen);
            } else {
              scaleImage(PageDecoder.graphics, drawX, drawY, drawW, drawH, image, srcX, srcY, ratioNum, ratioDen, ((ImageItem) widget).flipped);
            }
          }
        }

      } catch (Exception e) {
      }

      PageDecoder.graphics.setClip(cleanClipX, cleanClipY, cleanClipW, cleanClipH);
    }
  }

  public final synchronized void tick() {
  }

  /**
   * Labels 19 and 20 swap secondCommand and backCommand. Any other label first removes all three
   * action commands, so a label that matches none leaves all three removed.
   */
  public final void updateCommands(String label) {
    if (label.equals(Strings.getString(19).toString()) || label.equals(Strings.getString(20).toString())) {
      if (0 == label.compareTo(Strings.getString(19).toString())) {
        removeCommand(backCommand);
        addCommand(secondCommand);
        return;
      }

      if (0 == label.compareTo(Strings.getString(20).toString())) {
        removeCommand(secondCommand);
        addCommand(backCommand);
      }

      return;
    }

    removeCommand(backCommand2);
    removeCommand(actionCommand);
    removeCommand(downCommand);

    if (label.equals(Strings.getString(26).toString())) {
      addCommand(backCommand2);
      return;
    }

    if (label.equals(Strings.getString(27).toString())) {
      addCommand(downCommand);
      return;
    }

    if (label.equals(Strings.getString(29).toString())) {
      addCommand(actionCommand);
    }
  }

  public final void commandAction(Command command, Displayable alert) {
    TimerTick.pressStartTime = 0L;

    try {
      dragging = false;
      updatePointer((Rect) null);
      lastKeyTime = Drawing.nowMillis();

      // Only on these devices are soft commands turned into app commands or key presses.
      if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
        if (command == backCommand2) {
          THJava.app.handleCommand(THJava.activeSlot, 5);
        } else if (command == downCommand) {
          THJava.app.handleCommand(THJava.activeSlot, 6);
        } else if (command == actionCommand) {
          THJava.app.handleCommand(THJava.activeSlot, 27);
        } else if (command == firstCommand) {
          keyPressed(10);
        } else if (command == secondCommand) {
          keyPressed(SoftKeyBar.leftKeyCode);
        } else if (command == backCommand) {
          keyPressed(SoftKeyBar.rightKeyCode);
        }

        handlePendingActions();
      }

      // Label 18 is the command that showConfirmAlert adds in mode 0, and label 48 is the one it
      // adds otherwise.
      if (command.getLabel().equals(Strings.getString(18).toString())) {
        THJava.app.destroyApp(true);
        THJava.app.notifyDestroyed();
        return;
      }

      if (command.getLabel().equals(Strings.getString(48).toString())) {
        setDisplay(this);
        return;
      }
    } catch (OutOfMemoryError oom) {
      THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
    }
  }

  /**
   * In mode 0 the alert appears only when free memory is below the reserve. Returns whether an
   * alert was shown.
   */
  public static boolean showConfirmAlert(int mode) {
    if (mode == 0 && THJava.getFreeMemory() >= THJava.memoryReserve) {
      return false;
    }

    Alert a;
    if (mode == 0) {
      a = new Alert(Strings.getString(52).toString(), Strings.getString(57).toString(), (javax.microedition.lcdui.Image) null, AlertType.CONFIRMATION);
      a.addCommand(new Command(Strings.getString(18).toString(), 4, 1));
    } else {
      a = new Alert(Strings.getString(52).toString(), new StringBuffer().append(Strings.getString(57).toString()).append(Strings.getString(302).toString()).toString(), (javax.microedition.lcdui.Image) null, AlertType.CONFIRMATION);
      a.addCommand(new Command(Strings.getString(48).toString(), 4, 1));
    }

    // -2 is Alert.FOREVER, so the alert stays until one of its commands is chosen.
    a.setTimeout(-2);
    a.setCommandListener(THJava.app.getCanvas());
    setDisplay(a);
    return true;
  }

  static void setDisplay(Displayable d) {
    // Clears the drag flag so a drag in progress does not carry over to the new screen.
    dragging = false;
    Display.getDisplay(THJava.app).setCurrent(d);
  }

  static void clearOverlay() {
    Screen2 canvas = THJava.app.getCanvas();

    if (canvas.overlayImage != null) {
      canvas.overlayImage = null;
      THJava.repaintCanvas();
    }
  }

  final void requestRedraw() {
    clickConsumed = true;
  }


  /**
   * Width and height are swapped while SettingsStore.pointerEnabled is set.
   */
  public final int getScreenHeight() {
    return SettingsStore.pointerEnabled ? getWidth() : getHeight();
  }

  public final int getScreenWidth() {
    return SettingsStore.pointerEnabled ? getHeight() : getWidth();
  }

  

  private void handleIdle() {
    clickConsumed = false;

    // keyMode 1 is the selection state set by beginSelection.
    if (1 == keyMode) {
      THJava.app.handleCommand(THJava.activeSlot, 36);
      repaint();
    } else {
      if (!actionPending && !isLocked && (TabSlots.slotStates[THJava.activeSlot] & 16) == 0) {
        if (!confirmPending) {
          int mapX = offsetX + cursorX3;
          int mapY = scrollOffsetY + cursorY2;
          Widget target;
          if (currentScreen != null && !(currentScreen instanceof ImageItem) && !(currentScreen instanceof ScrollBar)) {
            target = currentScreen;
            // Hit-tests the centre of the focused widget rather than the cursor.
            int cx = target.left + (target.getWidth() >> 1);
            int cy = target.top + (target.getHeight() >> 1);
            target.containsPoint(cx, cy);
          } else if (PageDecoder.currentPage != null) {
            PageDecoder.currentPage.containsPoint(mapX, mapY);
          }
        }

        repaint();
      } else if (currentScreen != null && currentScreen instanceof IconButton) {
        if (((IconButton) currentScreen).shape == 1) {
          return;
        }
      }
    }
  }

  final void checkLongPress2() {
    // Starts a selection at the current cursor after 800 ms with no key; -1 keeps the cursor where
    // it is.
    if (confirmPending && Drawing.nowMillis() - lastKeyTime > 800L && beginSelection(-1, -1)) {
      return;
    }
  }

  

  /**
   * dirtyRect is set before clipping to the overlay, and it must already exist, since
   * beginSelection creates it. With null graphics only dirtyRect is updated.
   */
  private void drawSelectionRect(Graphics graphics) {
    int absW;
    int absH;
    int minX;
    int minY;
    if (THJava.overlayActive && THJava.overlay != null) {
      minX = Math.min(dragStartX - offsetX + scrollX - (THJava.overlay.bounds.left - lastMapX), cursorX3);
      minY = Math.min(dragStartY - scrollOffsetY + scrollY - (THJava.overlay.bounds.top - lastHeight), cursorY2);
      absW = Math.abs(dragStartX - offsetX + scrollX - (THJava.overlay.bounds.left - lastMapX) - cursorX3);
      absH = Math.abs(dragStartY - scrollOffsetY + scrollY - (THJava.overlay.bounds.top - lastHeight) - cursorY2);
      dirtyRect.set(THJava.overlay.bounds.left + (minX + offsetX - scrollX) - THJava.overlay.left, THJava.overlay.bounds.top + (minY + scrollOffsetY - scrollY) - THJava.overlay.top, absW, absH);

      if (minX < THJava.overlay.left - offsetX + scrollX) {
        absW -= THJava.overlay.left - offsetX + scrollX - minX;
        minX = THJava.overlay.left - offsetX + scrollX;
      }

      if (minY < THJava.overlay.top - scrollOffsetY + scrollY) {
        absH -= THJava.overlay.top - scrollOffsetY + scrollY - minY;
        minY = THJava.overlay.top - scrollOffsetY + scrollY;
      }

      if (minX + absW > ((Box) THJava.overlay).right - offsetX + scrollX) {
        absW -= minX + absW - (((Box) THJava.overlay).right - offsetX + scrollX);
      }

      if (minY + absH > THJava.overlay.scrollEnd.top - scrollOffsetY + scrollY) {
        absH -= minY + absH - (THJava.overlay.scrollEnd.top - scrollOffsetY + scrollY);
      }
    } else {
      minX = Math.min(dragStartX - offsetX + scrollX, cursorX3);
      minY = Math.min(dragStartY - scrollOffsetY + scrollY, cursorY2);
      absW = Math.abs(dragStartX - offsetX + scrollX - cursorX3);
      absH = Math.abs(dragStartY - scrollOffsetY + scrollY - cursorY2);
      dirtyRect.set(minX + offsetX - scrollX, minY + scrollOffsetY - scrollY, absW, absH);
    }

    if (graphics != null) {
      int savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);
      // 1 is the dotted stroke; the solid stroke and the saved colour are restored afterwards.
      graphics.setStrokeStyle(1);
      graphics.drawRect(minX, minY, absW, absH);
      graphics.setStrokeStyle(0);
      graphics.setColor(savedColor);
    }
  }

  /**
   * Enters selection mode only when no drag, menu, panel, overlay or blocking slot flag is active.
   * Returns false without any change otherwise.
   */
  final boolean beginSelection(int x, int y) {
    if (!cursorActive && !dragging && keyMode == 0 && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0 && !actionPending && !isLocked && mode <= 0 && !ProgressBar.busy[THJava.activeSlot] && PopupMenu.active == null && !SoftKeyBar.hasActivePanel() && overlay == null) {
      // Runs the alpha probes only once, because detectRenderCaps always sets a bit.
      if (bookmarkMode == 0) {
        detectRenderCaps();
      }

      if (x != -1) {
        cursorX3 = x;
        cursorY2 = y;
      }

      confirmPending = false;
      resetInput();
      keyMode = 1;

      if (THJava.overlayActive && THJava.overlay != null) {
        lastHeight = THJava.overlay.bounds.top;
        lastMapX = THJava.overlay.bounds.left;
      }

      // The drag start is kept in page coordinates so that scrolling during the selection does not
      // move it.
      dragStartX = cursorX3 - scrollX + offsetX;
      dragStartY = cursorY2 - scrollY + scrollOffsetY;
      dirtyRect = new Rect();
      THJava.setMenuOffset(true);
      SoftKeyBar.instance.setItem(Strings.getString(19), 164, 0);
      SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
      // The cursor moves 20 px diagonally so the first rectangle is not empty. The direction flips
      // at the screen or overlay edge.
      int dx = 20;
      int dy = 20;

      if (cursorY2 + 20 > getScreenHeight()) {
        dy = -20;
      }

      if (cursorX3 + 20 > getScreenWidth()) {
        dx = -20;
      }

      if (THJava.overlayActive && THJava.overlay != null) {
        if (cursorY2 - scrollY + scrollOffsetY + dy > THJava.overlay.scrollEnd.top) {
          dy = -dy;
        }

        if (cursorX3 - scrollX + offsetX + dx > ((Box) THJava.overlay).right) {
          dx = -dx;
        }
      }

      cursorX3 += dx;
      cursorY2 += dy;
      drawSelectionRect((Graphics) null);
      cursorMode = 0;

      if (THJava.overlayActive && THJava.overlay != null) {
        THJava.overlay.renderContent(null, false, false);
      } else {
        PageDecoder.currentPage.renderer.renderContent(null, false, false);
      }

      repaint();
      cooldown = 4;
      return true;
    } else {
      return false;
    }
  }

  

  

  // Tiles an image, or a one-pixel-wide column of pixels, over the given area.
  static void drawTiled(Graphics graphics, Image image, int[] pixels, int x, int y, int w, int h) {
    int ox = graphics.getClipX();
    int oy = graphics.getClipY();
    int ow = graphics.getClipWidth();
    int oh = graphics.getClipHeight();

    // Negative origins are cut back to 0, and the size shrinks by the same amount.
    if (x < 0) {
      w += x;
      x = 0;
    }

    if (y < 0) {
      h += y;
      y = 0;
    }

    graphics.setClip(x, y, w, h);
    int imgH;
    int imgW;

    if (image != null) {
      imgH = image.getHeight();
      imgW = image.getWidth();
    } else {
      // Without an image, pixels is drawn as a 1 px wide column that is pixels.length tall.
      imgH = pixels.length;
      imgW = 1;
    }

    // Tile counts round up. Example: w 25 with a 10 px image gives 3 columns.
    int tw = (w + (imgW - 1)) / imgW;
    int th = (h + (imgH - 1)) / imgH;
    int by = 0;

    for (int i = 0; i < th; i++) {
      for (int j = 0; j < tw; j++) {
        if (image != null) {
          graphics.drawImage(image, x + by, y, 20);
        } else {
          graphics.drawRGB(pixels, 0, 1, x + by, y, imgW, imgH, true);
        }

        by += imgW;
      }

      by = 0;
      y += imgH;
    }

    graphics.setClip(ox, oy, ow, oh);
  }

  

  // Draws a translucent pixel over white and checks whether it was blended.
  private static boolean probeAlphaSupport(boolean useDrawRgb) {
    boolean success = false;
    Image testImg = Image.createImage(1, 1);
    Graphics g = testImg.getGraphics();
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, 1, 1);
    int[] src = new int[1];
    // The source pixel is translucent black drawn over opaque white; reading back pure opaque
    // black or pure opaque white means no blending happened on this path.
    src[0] = 1610612736;
    int[] result = new int[1];

    if (!useDrawRgb) {
      Image rgbImg = Image.createRGBImage(src, 1, 1, true);
      g.drawImage(rgbImg, 0, 0, 20);
    } else {
      g.drawRGB(src, 0, 1, 0, 0, 1, 1, true);
    }

    testImg.getRGB(result, 0, 1, 0, 0, 1, 1);

    if (result[0] != -16777216 && result[0] != -1) {
      success = true;
    }

    return success;
  }

  // Records which alpha blending path works on this device.
  static void detectRenderCaps() {
    if (!probeAlphaSupport(false)) {
      if (probeAlphaSupport(true)) {
        bookmarkMode |= 4;
      } else {
        bookmarkMode |= 1;
      }
    } else {
      bookmarkMode |= 2;
    }
  }


  final void updatePointer(Rect rect) {
    if (pointerState == 1) {
      // A null rect also ends pointer state 1, after that state's last render.
      if (rect == null) {
        pointerState = 0;
      }

      if (THJava.overlayActive && THJava.overlay != null) {
        THJava.overlay.renderContent(rect, false, true);
      } else {
        PageDecoder.currentPage.renderer.renderContent(rect, false, true);
      }
    }
  }

  // Checks whether drawRGB honours the translation of the graphics context.
  final void probeImageSupport() {
    try {
      Image img = Image.createImage(1, 2);
      Graphics g = img.getGraphics();
      int[] rgb = new int[1];
      g.setColor(255, 255, 255);
      rgb[0] = 0;
      g.fillRect(0, 0, 1, 2);
      g.translate(0, 1);
      g.drawRGB(rgb, 0, 1, 0, 0, 1, 1, false);
      img.getRGB(rgb, 0, 1, 0, 1, 1, 1);

      if (rgb[0] != -16777216) {
        fontStatus = 1;
      }
    } catch (Exception e) {
    } finally {
      if (fontStatus == 0) {
        fontStatus = 2;
      }
    }
  }

  

  private void handlePointerEvent(int x, int y, int type) {
    // While ignoreInput is set, a tap inside the scroll window only clears the flag and is
    // consumed.
    if (ignoreInput && ActionBar.isPanelVisible() && THJava.scrollWindow != null) {
      if (THJava.scrollWindow.containsPoint(x, y)) {
        ignoreInput = false;
        return;
      }
    }

    // The menu bar sees the pointer first unless a scroll bar is being dragged.
    if (activeBar == null) {
      if (THJava.menuBar.handlePointer(x, y, dragging)) {
        return;
      }
    }

    if (actionPending || isLocked) return;

    if (overlay != null) {
      overlay.onPointerReleased(x, y);
      return;
    }

    cursorX3 = x;
    cursorY2 = y;

    // Outside mode 0, the top cellHeight rows act as a separate strip. Below it, y is shifted up
    // by cellHeight + 1.
    if (mode != 0 && y <= cellHeight) {
      if (type == 2 && !actionPending && !isLocked) {
        scrollToPoint(x, y);
        handleAction(0);
        repaint();
        return;
      }
    } else {
      if (mode != 0 && y > cellHeight) {
        cursorY2 -= cellHeight + 1;
      }

      cursorX3 = Math.max(cursorX3, 0);
      // The upper bound is applied last, so if mapWidth is below 10 the x ends negative. Only
      // modes 0 and 2 get a y upper bound.
      cursorX3 = Math.min(cursorX3, mapWidth - 10);
      cursorY2 = Math.max(cursorY2, 0);

      if (mode == 0) {
        cursorY2 = Math.min(cursorY2, mapHeight - 13);
      } else if (mode == 2) {
        cursorY2 = Math.min(cursorY2, bottomLimit2 - 13);
      }

      handleAction(0);

      if ((mode == 0 || y > cellHeight) && type == 2 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0) {
        handleKeyEvent2(8);
        return;
      }
    }
  }

  


  /**
   * Trims the rectangle to the current clip. If nothing remains, the width or height goes negative
   * and fillRect draws nothing.
   */
  public static void fillClipped(int x, int y, int w, int h, Graphics g) {
    if (x < g.getClipX()) {
      w -= g.getClipX() - x;
      x = g.getClipX();
    }

    if (y < g.getClipY()) {
      h -= g.getClipY() - y;
      y = g.getClipY();
    }

    g.fillRect(x, y, Math.min(w, g.getClipX() + g.getClipWidth() - x), Math.min(h, g.getClipY() + g.getClipHeight() - y));
  }

  

  private void drawHeader(Graphics graphics) {
    // The header is drawn only when a scroll mode is pending. The panel is contentH + 21 tall and
    // ends with two 1 px lines.
    if (THJava.nextScrollMode != 0) {
      int savedColor = graphics.getColor();
      int contentH = PageDecoder.selectSizes(2, false).getHeight() + 6;
      graphics.setColor(16777215);
      graphics.drawRect(0, ActionBar.rowHeight, getScreenWidth(), contentH + 21);
      graphics.fillRect(0, ActionBar.rowHeight, getScreenWidth(), contentH + 21);

      // The three views are painted only in scroll mode 1, and only when all three exist.
      if (THJava.nextScrollMode == 1 && THJava.app.pageView != null && THJava.app.secondaryPageView != null && THJava.app.selectedLink != null) {
        THJava.app.pageView.paint(graphics);
        THJava.app.secondaryPageView.paint(graphics);
        THJava.app.selectedLink.paint(graphics);
      }

      graphics.setColor(8421504);
      graphics.fillRect(0, ActionBar.rowHeight + contentH + 20, getScreenWidth(), 1);
      graphics.setColor(12632256);
      graphics.fillRect(0, ActionBar.rowHeight + contentH + 21, getScreenWidth(), 1);
      graphics.setColor(savedColor);
    }
  }
}
