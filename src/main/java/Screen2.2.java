import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that draws the page buffer in a single view (mode 0) or split into two panes, with the
 * pointer cursor, scroll bars, popups and menu bar on top. Most state is static and shared with
 * the rest of the program.
 */
public final class Screen2 extends Canvas implements CommandListener {
    public static int flags = 0;
    private static int dragMode = 0;
    public static boolean paused = false;
    public static boolean dragging = false;
    public static ScrollBar activeBar = null;
    public static boolean busy = false;
    private Rect viewRect = new Rect(0, 0, 0, 0);
    /**
     * Indexes a four-entry suffix table in paint, so it must stay within 0..3.
     */
    public static byte loadingDots;
    private boolean needsLayout = false;
    private Triangle dialog = null;
    public boolean dirty = false;
    public static boolean hideMenu = false;
    public boolean autoScroll = true;
    public static boolean busy2 = false;
    static boolean ready = false;
    /**
     * Counts how many paints in a row found the layout not ready; see the deferral in paint.
     */
    private int keyCode = 0;
    public boolean dirty2 = false;
    private long elapsedMs = 0L;
    private long frameStartTime = 0L;
    private Command backCommand;
    private Command backCommand2;
    public Image overlayImage = null;
    private boolean keysEnabled = true;
    public static int gameHeight;
    public static int gameWidth;
    public int mode;
    public Image buffer;
    public int mapWidth;
    public int mapHeight;
    public int screenHeight;
    public int splitY;
    public int bottomLimit2;
    public int offsetX;
    public int scrollOffsetY;
    private int gridSize;
    private int maxScrollY;
    private int bandX;
    private int bandY;
    private int bandHeight;
    private int bandWidthBase;
    Image allIcons = ImageItem.readImage("/all.png");
    Image tfImage = ImageItem.readImage("/tf.png");
    int cursorX3 = 0;
    int cursorY2 = 0;
    private int cooldown = 8;
    private int actionCode = 0;
    private int anchorY = 0;
    private int clampedY = 0;
    private int clampedX = 0;
    public int scrollY = 0;
    public static int cursorMode;
    public static Widget currentScreen;
    public static boolean bufferDirty;
    static int originOffset;
    private boolean clickConsumed = false;
    private int delay = 0;
    private Timer repaintTimer = new Timer();
    private TimerTick timerTask = null;
    public static ScrollBar horizontalScrollbar;
    public static ScrollBar horizontalBar;
    private static int activeBarIndex;
    public Image backBuffer = null;
    public Sprite cursorSprite = null;
    private Graphics cachedGraphics = null;
    int fontStatus = 0;
    static byte keyMode;
    static Screen overlay;

    protected final void paint(Graphics g) {
      try {
         if (THJava.needsRefresh) {
            return;
         }

         // hideMenu stays true while a frame is drawn; every return below clears it first.
         hideMenu = true;
         int passes = 1;
         if (!SettingsStore.pointerEnabled) {
            this.backBuffer = null;
            this.cursorSprite = null;
            this.cachedGraphics = g;
         } else {
            this.cachedGraphics = this.backBuffer.getGraphics();
            this.cachedGraphics.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            passes = this.fontStatus;
         }

         boolean tooltipActive = false;
         InstalledWidget target;
         if ((target = InstalledWidget.getTooltipTarget()) != null) {
            if (InstalledWidget.tooltipWidget != null && InstalledWidget.tooltipWidget != target) {
               InstalledWidget.cancelTooltip();
            }

            InstalledWidget.tooltipWidget = target;
            tooltipActive = InstalledWidget.tooltipRunning;
         }

         // With a pointer back buffer the scene is drawn fontStatus times, each pass shifted up by
         // (mapHeight >> (fontStatus >> 1)) * pass. For example, fontStatus 2 and mapHeight 320
         // give two passes, the second shifted by 160. The shift is undone at the end of each
         // pass.
         for(int pass = 0; pass < passes; ++pass) {
            if (SettingsStore.pointerEnabled) {
               this.cachedGraphics.translate(0, -((this.mapHeight >> (this.fontStatus >> 1)) * pass));
            }

            if (THJava.overlayActive) {
               cursorMode = 1;
            }

            if (paused) {
               hideMenu = false;
               return;
            }

            if (THJava.isP910Device) {
               THJava.isP910Device = false;
               setFullScreenMode(true);
            }

            if (this.overlayImage != null) {
               int x2 = this.getWidth() >> 1;
               // White fill, then the image centred (anchor 3 is HCENTER|VCENTER) in a small bold
               // system font.
               this.cachedGraphics.setColor(16777215);
               this.cachedGraphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
               Font font = Font.getFont(0, 1, 8);
               this.cachedGraphics.setFont(font);
               this.cachedGraphics.drawImage(this.overlayImage, x2, this.getHeight() >> 1, 3);
               // The addition binds before the shift, so this is the bottom of the centred image
               // plus 5. A 320 px screen and a 40 px image give 180 + 5 = 185.
               int y2 = (this.getHeight() + this.overlayImage.getHeight() >> 1) + 5;
               this.cachedGraphics.setColor(0);
               String[] s = new String[]{".  ", ".. ", "...", "   "};
               Label s2;
               if ((s2 = Strings.getString(240)) != null && s2.length2() > 0) {
                  s2 = Label.concat(s2, new Label(s[loadingDots]));
                  if (PageDecoder.mediumSizes != null) {
                     x2 -= s2.measureWidth(PageDecoder.mediumSizes, null) >> 1;
                  }
                  s2.draw(this.cachedGraphics, x2, y2, PageDecoder.mediumSizes, 17);
               }

               if (overlay != null) {
                  overlay.paint(this.cachedGraphics);
                  THJava.menuBar.paint(this.cachedGraphics);
               }

               hideMenu = false;
               return;
            }

            if (this.buffer == null) {
               hideMenu = false;
               return;
            }

            // On BlackBerry and Windows CE only the menu bar is awaited. Elsewhere the session
            // must be initialised and mapHeight must match the screen height. The first such paint
            // only asks for another repaint; the second starts the session anyway.
            if ((!THJava.isBlackBerry && !THJava.isWindowsCeDevice) ? !THJava.initialized || this.mapHeight != this.getScreenHeight() : THJava.menuBar == null) {
               if (this.keyCode <= 0) {
                  ++this.keyCode;
                  this.repaint();
                  hideMenu = false;
                  return;
               }

               this.keyCode = 0;
               THJava.startSession();
            }

            this.keyCode = 0;
            if (TabSlots.slotViews[THJava.activeSlot] != null && this.getMode() == 0) {
               TabSlots.slotViews[THJava.activeSlot].onHide();
            }

            if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
               syncCurrentMenu();
            }

            cursorMode = TabSlots.resolveTab(cursorMode);
            int focusedSlot;
            if ((focusedSlot = TabSlots.findFocusedIndex()) != THJava.activeSlot) {
               focusedSlot = -1;
            }

            if (this.mode == 0) {
               this.cachedGraphics.drawRegion(this.buffer, this.offsetX, this.scrollOffsetY, this.mapWidth, this.mapHeight, 0, 0, 0, 0);
               if (keyMode == 1) {
                  drawSelectionRect(this.cachedGraphics);
               }

               this.drawHeader(this.cachedGraphics);
               // originOffset is rowHeight minus how far scrollOffsetY has moved past scrollY. The
               // split-view branch reuses it as the height taken by the scroll window.
               if ((originOffset = ActionBar.rowHeight - (-this.scrollY + this.scrollOffsetY)) <= 0 && SoftKeyBar.barTop != SoftKeyBar.barTopLimit && !ProgressBar.busy[THJava.activeSlot]) {
                  originOffset = 0;
               } else if (THJava.scrollWindow != null) {
                  THJava.scrollWindow.paint(this.cachedGraphics);
                  if (THJava.scrollWindow.contains(this.cursorX3, this.cursorY2)) {
                     int y3 = this.cursorY2;
                     // The shift binds after the addition: the cursor snaps to the midpoint of top
                     // and bottomOffset. It is put back if the window has nothing selected.
                     this.cursorY2 = THJava.scrollWindow.top + ((ActionBar)THJava.scrollWindow).bottomOffset >> 1;
                     if ((currentScreen = THJava.scrollWindow.getSelected()) != null) {
                        cursorMode = 1;
                     } else {
                        this.cursorY2 = y3;
                     }
                  }
               }

               if (!dragging) {
                  if (activeBarIndex == 1 && horizontalBar != null) {
                     horizontalBar.paint(this.cachedGraphics);
                  } else if (activeBarIndex == 2 && horizontalScrollbar != null) {
                     horizontalScrollbar.paint(this.cachedGraphics);
                  }

                  // The cursor is drawn only with no overlay and none of state bits 256, 512 or
                  // 1024 set. The popup menu below is drawn only when one of those bits is set.
                  if (overlay == null && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
                     if (cursorMode == 1 && (currentScreen != null || THJava.overlayActive)) {
                        try {
                           if (currentScreen != null && !(currentScreen instanceof AccountList)) {
                              this.paintCursor(this.cachedGraphics, currentScreen, tooltipActive);
                              if (((Widget)currentScreen).flags == 2 && currentScreen instanceof TextField) {
                                 ((TextField)currentScreen).paintEmpty(this.cachedGraphics);
                              }
                           }

                           if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || !(currentScreen instanceof Attachment) || ((Attachment)currentScreen).flags5 == 4) {
                              // allIcons holds cursor images 13 px high. Columns 0–9 go with
                              // cursorMode 0, 10–19 with mode 1 and 33–44 with mode 2.
                              this.cachedGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorX3, this.cursorY2, 0);
                           }
                        } catch (Exception e) {
                        }
                     } else if (cursorMode == 2) {
                        try {
                           if (currentScreen != null && currentScreen instanceof TextField && ((TextField)currentScreen).kind == 0 && focusedSlot >= 0) {
                              this.paintCursor(this.cachedGraphics, currentScreen, tooltipActive);
                              ((TextField)currentScreen).paintEmpty(this.cachedGraphics);
                              // Once a text field has drawn its own cursor, mode 2 drops to mode 1
                              // so the mode-1 image is used.
                              if (cursorMode == 2) {
                                 cursorMode = 1;
                              }
                           }
                        } catch (Exception e) {
                        }

                        if (cursorMode == 1) {
                           if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || !(currentScreen instanceof Attachment) || ((Attachment)currentScreen).flags5 == 4) {
                              this.cachedGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorX3, this.cursorY2, 0);
                           }
                        } else {
                           this.cachedGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorX3, this.cursorY2, 0);
                        }
                     } else {
                        this.cachedGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorX3, this.cursorY2, 0);
                     }
                  }
               }
            } else {
               if (originOffset > 0) {
                  if (THJava.scrollWindow != null && !ProgressBar.busy[THJava.activeSlot]) {
                     THJava.scrollWindow.paint(this.cachedGraphics);
                  }
               } else {
                  originOffset = 0;
               }

               // Top pane: rows from screenHeight onwards of the buffer, placed below the scroll
               // window's originOffset rows.
               this.cachedGraphics.drawRegion(this.buffer, 0, this.screenHeight, this.mapWidth, this.splitY - originOffset, 0, 0, originOffset, 0);
               if (!dragging) {
                  if (activeBarIndex == 3 && horizontalBar != null) {
                     horizontalBar.paint(this.cachedGraphics);
                  } else if (activeBarIndex == 4 && horizontalScrollbar != null) {
                     horizontalScrollbar.paint(this.cachedGraphics);
                  }
               }

               this.cachedGraphics.setColor(0);
               this.cachedGraphics.drawLine(0, this.splitY, this.mapWidth, this.splitY);
               // With dirty2 the lower pane is read one rowHeight further down, then scrollOffsetY
               // is moved back. Because of the two clamps, it ends lower than it started when it
               // was within rowHeight of maxScrollY.
               if (bufferDirty) {
                  if (this.dirty2) {
                     this.scrollOffsetY += ActionBar.rowHeight;
                     this.scrollOffsetY = Math.min(this.scrollOffsetY, this.maxScrollY);
                  }

                  this.cachedGraphics.drawRegion(this.buffer, this.offsetX, this.scrollOffsetY, this.mapWidth, this.bottomLimit2, 0, 0, this.splitY + 1, 0);
                  if (this.dirty2) {
                     this.scrollOffsetY -= ActionBar.rowHeight;
                     this.scrollOffsetY = Math.max(this.scrollOffsetY, 0);
                  }
               } else if (SettingsStore.pointerEnabled) {
                  g.setClip(this.bottomLimit2, 0, this.getScreenHeight(), this.getScreenWidth());
               }

               // Red outer and yellow inner frames around the lower pane and around the band
               // rectangle.
               this.cachedGraphics.setColor(16711680);
               this.cachedGraphics.drawRect(0, this.splitY, this.mapWidth - 1, this.bottomLimit2);
               this.cachedGraphics.setColor(16776960);
               this.cachedGraphics.drawRect(1, this.splitY + 1, this.mapWidth - 3, this.bottomLimit2 - 2);
               this.cachedGraphics.setColor(16711680);
               this.cachedGraphics.drawRect(this.bandX, this.bandY, this.bandHeight, this.bandWidthBase);
               this.cachedGraphics.setColor(16776960);
               this.cachedGraphics.drawRect(this.bandX + 1, this.bandY + 1, this.bandHeight - 2, this.bandWidthBase - 2);
               this.drawHeader(this.cachedGraphics);
               if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit || ProgressBar.busy[THJava.activeSlot]) && THJava.scrollWindow != null) {
                  THJava.scrollWindow.paint(this.cachedGraphics);
               }

               if (overlay == null && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
                  try {
                     if (cursorMode == 0) {
                        // In split view each cursor image is drawn twice: at (clampedY, clampedX)
                        // and at the cursor position moved down into the lower pane.
                        this.cachedGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.clampedY, this.clampedX, 20);
                        this.cachedGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorX3, this.cursorY2 + this.splitY + 1, 20);
                     } else if (currentScreen == null && !THJava.overlayActive) {
                        if (cursorMode == 2) {
                           this.cachedGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.clampedY, this.clampedX, 0);
                           this.cachedGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorX3, this.cursorY2 + this.splitY + 1, 20);
                        } else {
                           this.cachedGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.clampedY, this.clampedX, 20);
                           this.cachedGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorX3, this.cursorY2 + this.splitY + 1, 20);
                        }
                     } else {
                        if (currentScreen != null && (cursorMode != 2 || currentScreen instanceof TextField && ((TextField)currentScreen).kind == 0 && focusedSlot >= 0)) {
                           this.paintCursor(this.cachedGraphics, currentScreen, tooltipActive);
                           if (((Widget)currentScreen).flags == 2 && currentScreen instanceof TextField) {
                              ((TextField)currentScreen).paintEmpty(this.cachedGraphics);
                           }

                           if (cursorMode == 2) {
                              cursorMode = 1;
                           }
                        }

                        if (cursorMode == 2) {
                           this.cachedGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.clampedY, this.clampedX, 0);
                           this.cachedGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorX3, this.cursorY2 + this.splitY + 1, 20);
                        } else {
                           this.cachedGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.clampedY, this.clampedX, 20);
                           this.cachedGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorX3, this.cursorY2 + this.splitY + 1, 20);
                        }
                     }
                  } catch (Exception e) {
                  }
               }
            }

            // The active screen is drawn only on the first pass.
            if (pass == 0 && THJava.app.activeScreen != null) {
               THJava.app.activeScreen.paint(this.cachedGraphics);
            }

            if (((TabSlots.slotStates[THJava.activeSlot] & 1024) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 256) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 512) != 0) && PopupMenu.current != null) {
               try {
                  PopupMenu.current.paint(this.cachedGraphics);
               } catch (Exception e) {
               } catch (OutOfMemoryError e) {
                  THJava.reclaimMemory(THJava.memoryReserve, (Box)null);
               }

               try {
                  PopupMenu.current.update();
               } catch (Exception e) {
               }
            }

            THJava.menuBar.paint(this.cachedGraphics);
            if (overlay != null) {
               overlay.paint(this.cachedGraphics);
               // The menu bar is drawn again so it stays above the overlay.
               THJava.menuBar.paint(this.cachedGraphics);
            }

            if (SettingsStore.pointerEnabled) {
               if (this.fontStatus == 2 && pass == 0) {
                  // On the first of two passes the sprite sits half a map height to the right.
                  this.cursorSprite.setPosition(this.mapHeight >> 1, 0);
               } else {
                  this.cursorSprite.setPosition(0, 0);
               }

               this.cursorSprite.paint(g);
               this.cachedGraphics.translate(0, (this.mapHeight >> (this.fontStatus >> 1)) * pass);
            }
         }

         hideMenu = false;
      } catch (OutOfMemoryError e) {
         THJava.reclaimMemory(THJava.memoryReserve, (Box)null);
      }
   }

    public final void scheduleTimer(int delay2) {
      this.resetInput();
      this.delay = delay2;
      // A cancelled java.util.Timer cannot schedule again, so a new one is made each time.
      // resetInput has already cancelled the previous one.
      this.repaintTimer = new Timer();
      if ((TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && overlay == null) {
         this.timerTask = new TimerTick(this, this.delay, -100000);
      } else {
         this.timerTask = new TimerTick(this, 1000, this.delay);
      }

      // Delay 999 fires after 300 ms; any other delay after 600 ms.
      if (delay2 == 999) {
         this.repaintTimer.schedule(this.timerTask, 300L);
      } else {
         this.repaintTimer.schedule(this.timerTask, 600L);
      }

   }

    /**
     * Cancels the pending tick. Both fields are nulled, so a second call does nothing.
     */
    private void stopTimer() {
      if (this.repaintTimer != null && this.timerTask != null) {
         this.delay = 0;
         boolean confirmed = false;
         // A tick that has repeated at least once ends with moveCursor(0). A pressStartTime of 1
         // or 6 counts as confirmed.
         if (this.timerTask.repeats > 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
            moveCursor(0);
            if (this.timerTask.pressStartTime == 1 || this.timerTask.pressStartTime == 6) {
               confirmed = true;
            }
         }

         this.repaintTimer.cancel();
         this.timerTask.pressStartTime = 0;
         this.repaintTimer = null;
         this.timerTask = null;
         this.handlePendingActions();
         // Requires a confirmed press and slot bit 1. Link kind 10 pairs only with flags5 10;
         // other kinds pair with flags5 0 or 1.
         if (THJava.pendingLinkMove && currentScreen != null && THJava.pendingLink != null && currentScreen instanceof Attachment && (THJava.pendingLink.kind != 10 && (((Attachment)currentScreen).flags5 == 0 || ((Attachment)currentScreen).flags5 == 1) || THJava.pendingLink.kind == 10 && ((Attachment)currentScreen).flags5 == 10) && confirmed && (TabSlots.slotStates[THJava.activeSlot] & 1) == 1) {
            AccountList.activePanel.onChanged(currentScreen, 12);
         }
      }

   }

    public final void resetInput() {
      this.stopTimer();
      this.clickConsumed = false;
   }

    // Scrolls sideways so that the widget under the cursor comes into view.
    private void scrollToEntity(int key) {
      try {
         // Only keys 1, 2, 5 and 6 can scroll; everything else and any exception do nothing.
         if ((key == 1 || key == 6 || key == 2 || key == 5) && PageDecoder.currentPage != null && PageDecoder.currentPage.widgets.size() > 0) {
            Rect box = new Rect();
            Triangle pi = null;
            int index = 0;
            int size = PageDecoder.currentPage.widgets.size();

            for(; index < size; ++index) {
               int n = (pi = (Triangle)PageDecoder.currentPage.widgets.elementAt(index)).owner.getScreenX() + this.offsetX;
               int n2 = pi.owner.getScreenY() + this.scrollOffsetY;
               box.set(pi.left - n, pi.top - n2, pi.getWidth(), pi.getHeight());
               // Bounds are inclusive on all four sides. The first widget containing the cursor
               // wins.
               if (this.cursorX3 >= box.left && this.cursorX3 <= box.right && this.cursorY2 >= box.top && this.cursorY2 <= box.bottom) {
                  break;
               }
            }

            if (index == size) {
               // Forgets the remembered widget, so the next widget under the cursor may scroll
               // again.
               this.dialog = null;
               return;
            }

            // Each widget scrolls the view at most once in a row, until the cursor leaves all
            // widgets.
            if (pi != this.dialog) {
               int amount = 0;
               if (box.right > this.mapWidth && this.cursorX3 > box.left + box.width() / 5) {
                  // Centres the widget horizontally. A map 240 wide and a box at left 200, width
                  // 100 give 200 − 70 = 130. The cursor moves back by the same amount, not below
                  // 0.
                  amount = Math.max(box.left - (this.mapWidth - box.width() >> 1), 0);
                  key = 5;
                  this.cursorX3 = Math.max(this.cursorX3 - amount, 0);
               }

               // If both sides overflow, this branch wins and the key becomes 2.
               if (box.left < 0 && this.cursorX3 < box.right - box.width() / 5) {
                  // A box at left −40, width 100 in a 240 map gives 70 + 40 = 110. The cursor
                  // stays at least 10 px from the right edge.
                  amount = Math.max((this.mapWidth - box.width() >> 1) - box.left, 0);
                  key = 2;
                  this.cursorX3 = Math.min(this.cursorX3 + amount, this.mapWidth - 10);
               }

               if (amount != 0) {
                  this.dialog = pi;
                  this.gridSize = amount;
                  this.needsLayout = true;
                  this.handleKeyEvent2(key);
                  return;
               }
            }

            return;
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

    /**
     * Moves focus in the direction of key 1, 6, 2 or 5, or to the point under the cursor for any
     * other key. Returns false when a scroll bar consumed the key or a panel had to be focused
     * first; true otherwise, including after an exception.
     */
    final boolean handleAction(int key) {
      try {
         if ((key == 1 || key == 6) && (TabSlots.slotStates[THJava.activeSlot] & 128) != 0) {
            if (SettingsScreen.current != null) {
               if (SettingsScreen.current.context.page.keys.matches(key)) {
                  SettingsScreen.current.worker = new AnimationThread(this, (byte)7);
                  SettingsScreen.current.worker.start();
               }

               // Returns true whenever a settings screen exists, whether or not its worker was
               // started.
               return true;
            }
         } else if (SettingsScreen.current != null && currentScreen != null) {
            SettingsScreen.current.worker = new AnimationThread(this, (byte)7);
            SettingsScreen.current.worker.start();
         }

         if (PageDecoder.currentPage != null && PageDecoder.currentPage.mode == 1 && (key == 1 || key == 6 || key == 2 || key == 5)) {
            if (PageDecoder.currentPage.keys.matches(key)) {
               if (currentScreen instanceof AccountList) {
                  AccountList panel = (AccountList)currentScreen;
                  if (key == 1) {
                     currentScreen = AccountList.activePanel;
                     panel = AccountList.activePanel;
                     this.cursorX3 = AccountList.activePanel.left + (AccountList.activePanel.getWidth() >> 1);
                  }

                  if (panel != null) {
                     if (!panel.focused) {
                        panel.containsPoint(panel.left + (panel.getWidth() >> 1), panel.top + (panel.getHeight() >> 1));
                        return false;
                     }

                     return true;
                  }
               }

               return true;
            }

            if (currentScreen instanceof Attachment) {
               return true;
            }
         }

         // 18 is the depth of the search strip beside the cursor. Up and down use a strip 24 wide
         // starting 8 px to the left; left and right use one 8 high; other keys use a 1×1 point.
         this.cooldown = 18;
         Widget found = null;
         int ptrX = 0;
         int ptrY = 0;
         int ptrW;
         int ptrH;
         if (key == 2) {
            ptrX = -this.cooldown;
            ptrW = this.cooldown;
            ptrH = 8;
         } else if (key == 5) {
            ptrX = 1;
            ptrW = this.cooldown;
            ptrH = 8;
         } else if (key == 1) {
            ptrX -= 8;
            ptrY = -this.cooldown;
            ptrW = 24;
            ptrH = this.cooldown;
         } else if (key == 6) {
            ptrX -= 8;
            ptrY = 1;
            ptrW = 24;
            ptrH = this.cooldown;
         } else {
            ptrX = 0;
            ptrY = 0;
            ptrW = 1;
            ptrH = 1;
         }

         // Cursor offsets turn screen coordinates into buffer coordinates.
         int px = this.cursorX3 + this.offsetX + ptrX;
         int py = this.cursorY2 + this.scrollOffsetY + ptrY;
         Rect ptrBounds = new Rect(px, py, ptrW, ptrH);
         if (currentScreen != null && currentScreen instanceof ScrollBar) {
            ScrollBar bar;
            // A scroll bar at its edge takes vertical keys, and otherwise horizontal keys. Focus
            // stays on it when it scrolled.
            if ((bar = (ScrollBar)currentScreen).atEdge && (key == 1 || key == 6)) {
               boolean scrolled = bar.scrollByKey(key == 6);
               if (scrolled) {
                  return false;
               }
            } else if (!bar.atEdge && (key == 2 || key == 5) && bar.scrollByKey(key == 5)) {
               return false;
            }
         }

         if (PageDecoder.currentPage != null && PageDecoder.currentPage.finder != null && (this.autoScroll || key == 0 || !THJava.isBlackBerry)) {
            found = PageDecoder.currentPage.finder.find(this.cursorX3 + this.offsetX, this.cursorY2 + this.scrollOffsetY, ptrBounds, key);
         }

         // While dragging in single view, only a scroll bar can take focus.
         if (found != null && (!dragging || this.mode != 0 || found instanceof ScrollBar)) {
            currentScreen = found;
            cursorMode = 1;
         } else {
            currentScreen = null;
            cursorMode = 0;
         }
      } catch (Exception e) {
      }

      return true;
   }

    // Turns the direction keys a quarter turn before they are handled.
    private int translateKey(int keyCode) {
      // Keys are turned only before the first timer tick and only while state bits 256, 512 and
      // 1024 are clear. Otherwise the code is returned unchanged.
      if (TimerTick.lastTick == 0L) {
         int m = 0;
         if ((TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0) {
            // The digit codes follow the Canvas KEY_NUM values: 2 to 4, 4 to 8, 8 to 6, 6 to 2.
            // The other two groups of four codes cycle the same way among themselves.
            if (keyCode == 50) {
               keyCode = 52;
               m = 1;
            } else if (keyCode == 52) {
               keyCode = 56;
               m = 1;
            } else if (keyCode == 56) {
               keyCode = 54;
               m = 1;
            } else if (keyCode == 54) {
               keyCode = 50;
               m = 1;
            } else if (keyCode == 117) {
               keyCode = 104;
            } else if (keyCode == 104) {
               keyCode = 110;
            } else if (keyCode == 110) {
               keyCode = 107;
            } else if (keyCode == 107) {
               keyCode = 117;
            } else if (keyCode == 101) {
               keyCode = 115;
            } else if (keyCode == 115) {
               keyCode = 120;
            } else if (keyCode == 120) {
               keyCode = 102;
            } else if (keyCode == 102) {
               keyCode = 101;
            }
         }

         // m marks a digit already turned, so it skips the game-action step.
         if (m == 0) {
            int gameAction;
            if (keyCode < 0) {
               gameAction = this.getGameAction(keyCode);
            } else {
               // A positive code is used directly as a game action. Callers may pass UP 1, LEFT 2,
               // RIGHT 5 or DOWN 6 themselves.
               gameAction = keyCode;
            }

             // Game actions turn the same way as the digits: UP to LEFT, LEFT to DOWN, DOWN to
             // RIGHT, RIGHT to UP.
             switch (gameAction) {
                 case 1:
                     keyCode = 2;
                     break;
                 case 6:
                     keyCode = 5;
                     break;
                 case 2:
                     keyCode = 6;
                     break;
                 case 5:
                     keyCode = 1;
                     break;
             }
         }
      }

      return keyCode;
   }
}
