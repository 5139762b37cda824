import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/*
 * Main canvas: keeps the visible part of the current page in an off-screen buffer,
 * moves the cursor and scrolls the page on direction keys, and dispatches shortcut keys.
 */
public final class MainCanvas extends Canvas implements CommandListener {
  private static int dragMode = 0;
  public static boolean paused = false;
  public static boolean dragging = false;
  public static boolean busy = false;
  private boolean needsLayout = false;
  public boolean autoScroll = true;
  private int keyCode = 0;
  private int pageCount = 0;
  private Command backCommand2;
  public int mode;
  public Image buffer;
  public int contentWidth;
  public int mapHeight;
  public int bottomLimit;
  public int screenWidth;
  public int screenHeight;
  public int contentHeight;
  public int bottomLimit2;
  public int altViewHeight;
  public int offsetX;
  public int scrollOffsetY;
  private int gridSize;
  private int extraHeight;
  private int maxScrollY;
  private int colCount;
  private int cursorX;
  private int cursorX2;
  private int cursorY;
  private boolean inHandler = false;
  int cursorX3 = 0;
  int cursorY2 = 0;
  private int cooldown = 8;
  private int gestureTicks = 0;
  public int scrollX = 0;
  public int scrollY = 0;
  boolean isLocked = false;
  public boolean actionPending = false;
  public static boolean bufferDirty;
  static int originOffset;
  private boolean clickConsumed = false;
  private byte navMode = 0;
  private static int activeBarIndex;
  public boolean confirmPending = false;
  static byte keyMode;

  /**
   * Handles one key press: moves the cursor, or scrolls the viewport and then the buffer, or runs
   * a shortcut. It ends with one repaint. Key values 1, 2, 5, 6 and 8 are the Canvas game actions
   * UP, LEFT, RIGHT, DOWN and FIRE.
   */
  public final void handleKeyEvent(int key) {
    // Re-entry is refused only while an overlay is active. inHandler is cleared in finally on
    // every exit.
    if (THJava.overlayActive && inHandler) {
      return;
    }
    try {
      inHandler = true;
      // During a pending link move, FIRE (only with pointer support), UP and DOWN first resync the
      // menu. When not dragging, any key other than 0, 1, 2, 5, 6 and 8 cancels the move. FIRE
      // also cancels it unless the selected item's kind is 5, 0, 1 or 10.
      if (THJava.pendingLinkMove) {
        if (key == 8 && hasPointerEvents() || key == 1 || key == 6) {
          syncCurrentMenu();
        }
        if (!dragging
            && (key != 1
                && key != 6
                && key != 8
                && key != 2
                && key != 5
                && key != 0
                || key == 8
                    && (Selection.selectedItem == null
                        || Selection.selectedItem != null
                            && Selection.selectedItem.kind != 5
                            && Selection.selectedItem.kind != 0
                            && Selection.selectedItem.kind != 1
                            && Selection.selectedItem.kind != 10))) {
          THJava.cancelLinkMove();
        }
      }
      // '*' (42) and '5' (53) skip these gates. Other keys are dropped until the navigator is
      // ready, a page exists and bufferDirty is set. The bufferDirty return leaves actionPending
      // as it was.
      if (key != 42 && key != 53) {
        if (!Navigator.ready) {
          actionPending = false;
          return;
        }
        if (Pages.currentPage == null) {
          actionPending = false;
          return;
        }
        if (!bufferDirty) {
          return;
        }
      }
      int screenPadX = cursorX3;
      int screenPadY = cursorY2;
      // gestureTicks is capped at 20 below, so accel runs 0 to 10. With cooldown at its initial 8,
      // a step grows from 8 to 18 pixels.
      int accel = gestureTicks >> 1;
      int viewHeight;
      if (mode == 0) {
        // After a press that shifted the buffer (navMode bit 1 in mode 0, bit 2 otherwise), the
        // page step grows by 2, up to half the view height. The bit is then cleared.
        if (clickConsumed && (navMode & 1) == 1) {
          navMode = 0;
          if (gridSize < mapHeight >> 1) {
            gridSize += 2;
          }
        }
        viewHeight = mapHeight;
      } else {
        if (clickConsumed && (navMode & 2) == 2) {
          navMode = 0;
          if (gridSize < altViewHeight >> 1) {
            gridSize += 2;
          }
        }
        viewHeight = altViewHeight;
      }
      // The numeric keys 2, 8, 4 and 6 act as the direction keys
      if (key == 50) {
        key = 1;
        autoScroll = false;
      } else if (key == 56) {
        key = 6;
        autoScroll = false;
      } else if (key == 52) {
        key = 2;
        autoScroll = false;
      } else if (key == 54) {
        key = 5;
        autoScroll = false;
      } else if (!dragging
          && ((Slots.slotStates[THJava.activeSlot] & 512) == 0
              || Settings.scrollSpeed != 1)
          || THJava.isBlackBerry) {
        if (!THJava.isBlackBerry) {
          autoScroll = true;
        }
      } else {
        autoScroll = false;
      }
      // An open overlay always moves the cursor rather than the page.
      if (THJava.overlayActive) {
        autoScroll = true;
      }
      // Numeric direction keys page by three quarters of the view: viewHeight 200 gives gridSize
      // 150.
      if (!autoScroll
          && !dragging
          && ((Slots.slotStates[THJava.activeSlot] & 512) == 0
              || Settings.scrollSpeed != 1)) {
        gridSize = viewHeight - (viewHeight >> 2);
      }
      // A pending layout makes this one press scroll the page and is consumed by it.
      if (needsLayout) {
        autoScroll = false;
        needsLayout = false;
      }
      // Character labels are raw key codes (66 and up, or 42 and 48 to 57). They never collide
      // with the game action values.
      switch (key) {
        case 'B':
        case 'b':
          if (THJava.compactHelp) {
            // Jumps to the page bottom while keeping the current horizontal position. The 'T' key
            // does the same for the top.
            copyRegionTo(-scrollX + offsetX, Pages.currentPage.pageHeight);
            if (mode != 0) {
              paintScroll(false);
            }

            handleAction(0);
          }
          break;
        case 'T':
        case 't':
          if (THJava.compactHelp) {
            copyRegionTo(-scrollX + offsetX, 0);
            if (mode != 0) {
              paintScroll(false);
            }

            handleAction(0);
          }
          break;
        case 'I':
        case 'i':
          // musicMode may rise to 6 in single column layout, otherwise to 5. 'O' lowers it only
          // while it is above 1.
          if (THJava.compactHelp
              && !SlotLocks.busy[THJava.activeSlot]
              && Pages.currentPage != null
              && (Pages.currentPage.pageKind == 0
                  || Pages.currentPage.pageKind == 1)
              && Settings.musicMode < (THJava.singleColumn ? 6 : 5)) {
            THJava.app.sendText("", Settings.musicMode);
          }
          break;
        case 'O':
        case 'o':
          if (THJava.compactHelp
              && !SlotLocks.busy[THJava.activeSlot]
              && Pages.currentPage != null
              && (Pages.currentPage.pageKind == 0
                  || Pages.currentPage.pageKind == 1)
              && Settings.musicMode > 1) {
            THJava.app.sendText("", Settings.musicMode - 2);
          }
          break;
        case '1':
          if (!Popup.isActive()
              && Pages.currentPage != null
              && !Pages.currentPage.loading
              && !SlotLocks.busy[THJava.activeSlot]
              && (Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            // navState holds two bits per slot. Slot 2 reads bits 4 and 5.
            Navigator.setFlag(Pages.navState >> (THJava.activeSlot << 1) & 3, true);
          }
          break;
        case '7':
          if (!SlotLocks.busy[THJava.activeSlot]
              && (Slots.slotStates[THJava.activeSlot] & 1) == 0
              && mode != 2
              && (Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.sendCommand(THJava.activeSlot, 103);
          }
          break;
        case '0':
          if (!Popup.isActive()
              && Pages.currentPage != null
              && !Pages.currentPage.loading
              && !SlotLocks.busy[THJava.activeSlot]
              && (Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.sendCommand(THJava.activeSlot, 8);
          }
          break;
        case '*':
          if (!Popup.isActive()
              && Pages.currentPage != null
              && !Pages.currentPage.loading
              && !SlotLocks.busy[THJava.activeSlot]
              && (Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.sendCommand(THJava.activeSlot, 24);
          }
          break;
        case '5':
          // '5' toggles only between mode 0 and mode 2. Any other mode is left as is.
          if (Pages.currentPage.pageKind == 0) {
            Pages.fontMode = (byte) (2 - THJava.app.getCurrentEntry().mode);
          }

          if ((Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            if (mode == 0) {
              setMode(2);
            } else if (mode == 2) {
              setMode(0);
            }
          }
          break;
        case '3':
          if ((Slots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.sendCommand(THJava.activeSlot, 28);
          }
          break;
        case '9':
          if (THJava.currentPageId < THJava.currentPageFlags
              && (Slots.slotStates[THJava.activeSlot] & 1) == 0) {
            THJava.app.sendCommand(THJava.activeSlot, 4);
          }
          break;
        case 1:
          // A press arriving while actionPending is still set returns without moving or
          // repainting.
          if (!actionPending) {
            actionPending = true;
            if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.ticker != null
                && THJava.overlay.ticker.tickAt(false)) {
              clickConsumed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorX3;
                int my = -scrollY + scrollOffsetY + cursorY2;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                // The overlay closes when the probe point 5 px above the cursor misses it. In
                // modes other than 0 the probe is lowered by originOffset. In keyMode 1, command 2
                // is sent first.
                if (!THJava.overlay.hitTest(mx, my - 5)) {
                  if (keyMode == 1) {
                    THJava.app.sendCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              // The cursor moves alone while it stays a step above the margin. Example: viewHeight
              // 200, padY 120 and step 8 give margin 50; since 120 >= 58, padY becomes 112.
              int margin = Math.min(viewHeight >> 2, screenPadY);
              clickConsumed = true;
              if (autoScroll
                  && screenPadY >= cooldown + accel + margin) {
                screenPadY -= cooldown + accel;
              } else if (autoScroll
                  && (scrollY == 0 || isLocked)
                  && scrollOffsetY == 0
                  && screenPadY > 0) {
                screenPadY = Math.max(screenPadY - (cooldown + accel), 0);
              } else if (scrollOffsetY - scrollY > 0) {
                if (cooldown + accel > gridSize && !dragging) {
                  gridSize = cooldown + accel;
                }

                if (Slots.slotViews[THJava.activeSlot] != null) {
                  Slots.slotViews[THJava.activeSlot].dirty = true;
                }

                activeBarIndex = 2;
                if (scrollOffsetY >= gridSize) {
                  cursorX = gridSize;
                  if (autoScroll) {
                    cursorX = cursorX - (screenPadY - margin);
                    cursorX = Math.max(cursorX, 0);
                    screenPadY = margin;
                  }

                  // -17 is ~16: every viewport move clears bit 16 of loadFlags.
                  Settings.loadFlags &= -17;
                  scrollOffsetY -= cursorX;
                  scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                } else if (!isLocked && scrollY != 0) {
                  isLocked = true;
                  if (autoScroll) {
                    gridSize = gridSize - (screenPadY - margin);
                    gridSize = Math.max(gridSize, 0);
                    screenPadY = margin;
                  }

                  // The buffer shifts down by scroll and the viewport lands at scroll - cursorX,
                  // so the view moves exactly gridSize. Example: gridSize 40, scrollOffsetY 10,
                  // scrollY -300, maxScrollY 60 give cursorX 30, scrollTarget 90, scroll 90 and
                  // scrollOffsetY 60. The view top (-scrollY + scrollOffsetY) goes from 310 to
                  // 270.
                  cursorX = gridSize - scrollOffsetY;
                  int scrollTarget = maxScrollY - scrollOffsetY + gridSize;
                  Settings.loadFlags &= -17;
                  int scroll;
                  if (scrollOffsetY - scrollY < gridSize) {
                    scrollOffsetY = 0;
                    scroll = -scrollY;
                  } else {
                    scroll = Math.min(scrollTarget, -scrollY);
                    scrollOffsetY = scroll - cursorX;
                  }

                  // Copies the buffer down by scroll pixels and repaints only the uncovered strip
                  // at the top. scrollY changes by the same amount, so -scrollY + scrollOffsetY
                  // keeps naming the page row at the view top. With slot state bit 16 set, the
                  // same steps run holding this canvas's monitor.
                  if (scroll > 0) {
                    navMode = (byte) (navMode | 1);
                    if ((Slots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollY = scrollY + scroll;
                        copyRegion(buffer, Pages.graphics, 0, 0, screenWidth, screenHeight - scroll, 0, scroll);
                        Pages.currentPage.clearRegion(0, 0, screenWidth, scroll);
                        Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                        Pages.currentPage.flush();
                      }
                    } else {
                      scrollY = scrollY + scroll;
                      copyRegion(buffer, Pages.graphics, 0, 0, screenWidth, screenHeight - scroll, 0, scroll);
                      Pages.currentPage.clearRegion(0, 0, screenWidth, scroll);
                      Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                      Pages.currentPage.flush();
                    }
                  }

                  isLocked = false;
                } else if (scrollOffsetY > 0) {
                  Settings.loadFlags &= -17;
                  if (autoScroll) {
                    screenPadY = Math.max(screenPadY - (gridSize - scrollOffsetY), 0);
                  }

                  scrollOffsetY = 0;
                }

                // In modes other than 0, when the view top passes cursorY, cursorY is pulled
                // along. Bit 2 of navMode is set and timer type 1 is scheduled.
                if (mode != 0 && cursorY < scrollY - scrollOffsetY) {
                  navMode = (byte) (navMode | 2);
                  cursorX = scrollY - scrollOffsetY - cursorY;
                  cursorY = cursorY + cursorX;
                  activeBarIndex = 4;
                  scheduleTimer((byte) 1);
                }

                // originOffset is only recomputed with the page at its top and cursorY less than
                // one row above it.
                if (originOffset != Layout.rowHeight
                    && mode != 0
                    && -scrollY == 0
                    && scrollOffsetY == 0
                    && -cursorY < Layout.rowHeight) {
                  originOffset = Layout.rowHeight - -cursorY;
                }

                updateBars();
              }

              cursorY2 = screenPadY;
              if (keyMode == 1) {
                extendSelection(1);
              }
            }
            break;
          }
          return;
        case 2:
          if (!actionPending) {
            actionPending = true;
            if (THJava.focusGrid != null
                && Layout.isGridMode()
                && THJava.focusGrid.contains(cursorX3, cursorY2)
                && mode == 0) {
              // Move the cursor to the centre of the neighbouring grid cell
              if (autoScroll && cursorX3 >= cooldown + accel) {
                GridCell cell;
                if ((cell = THJava.focusGrid.findNeighbor(cursorX3, cursorY2, 2)) != null) {
                  cursorX3 = cell.left + (cell.width() >> 1);
                }
              } else {
                cursorX3 = 0;
              }
              clickConsumed = true;
            } else if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.titleBar != null
                && THJava.overlay.titleBar.tickAt(false)) {
              clickConsumed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorX3;
                int my = -scrollY + scrollOffsetY + cursorY2;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.hitTest(mx - 5, my)) {
                  if (keyMode == 1) {
                    THJava.app.sendCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              int margin = Math.min(contentWidth >> 2, screenPadX);
              clickConsumed = true;
              if (autoScroll && screenPadX >= cooldown + accel + margin) {
                screenPadX -= cooldown + accel;
              } else if (autoScroll
                  && (scrollX == 0 || isLocked)
                  && offsetX == 0
                  && screenPadX > 0) {
                screenPadX = Math.max(screenPadX - (cooldown + accel), 0);
              } else if (offsetX - scrollX > 0) {
                if (cooldown > gridSize && !dragging) {
                  gridSize = cooldown;
                }

                activeBarIndex = 1;
                if (Slots.slotViews[THJava.activeSlot] != null) {
                  Slots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (offsetX >= gridSize) {
                  colCount = gridSize;
                  if (autoScroll) {
                    colCount = colCount - (screenPadX - margin);
                    screenPadX = margin;
                  }

                  offsetX -= colCount;
                } else if (!isLocked && scrollX != 0) {
                  isLocked = true;
                  if (autoScroll) {
                    int screenScrollY = screenPadX - margin;
                    screenPadX = screenPadX - screenScrollY;
                    screenPadX = Math.max(screenPadX, 0);
                    gridSize = gridSize - screenScrollY;
                  }

                  colCount = gridSize - offsetX;
                  // Left shift mirrors the upward one. extraHeight is the upper bound for offsetX,
                  // and a shift that would pass scrollX 0 is cut to -scrollX, with the excess
                  // taken off the cursor.
                  int scrollTarget = extraHeight - offsetX + gridSize;
                  if (offsetX - scrollX < gridSize) {
                    offsetX = 0;
                    scrollTarget = -scrollX;
                  } else {
                    if (scrollTarget + scrollX > 0) {
                      screenPadX = Math.max(screenPadX - (scrollTarget + scrollX), 0);
                      scrollTarget = -scrollX;
                    }

                    offsetX = scrollTarget - colCount;
                  }

                  if (scrollTarget > 0) {
                    Settings.loadFlags &= -17;
                    navMode = (byte) (navMode | 1);
                    if ((Slots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollX = scrollX + scrollTarget;
                        copyRegion(
                            buffer,
                            Pages.graphics,
                            0,
                            0,
                            screenWidth - scrollTarget,
                            screenHeight,
                            scrollTarget,
                            0);
                        Pages.currentPage.clearRegion(0, 0, scrollTarget, screenHeight);
                        Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                        Pages.currentPage.flush();
                      }
                    } else {
                      scrollX = scrollX + scrollTarget;
                      copyRegion(
                          buffer,
                          Pages.graphics,
                          0,
                          0,
                          screenWidth - scrollTarget,
                          screenHeight,
                          scrollTarget,
                          0);
                      Pages.currentPage.clearRegion(0, 0, scrollTarget, screenHeight);
                      Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                      Pages.currentPage.flush();
                    }
                  }

                  isLocked = false;
                } else if (offsetX > 0) {
                  offsetX = 0;
                  screenPadX = margin;
                }

                if (mode != 0 && cursorX2 < scrollX - offsetX) {
                  navMode = (byte) (navMode | 2);
                  colCount = scrollX - offsetX - cursorX2;
                  cursorX2 = cursorX2 + colCount;
                  activeBarIndex = 3;
                  scheduleTimer((byte) 3);
                }

                updateBars();
              }

              cursorX3 = screenPadX;
              if (keyMode == 1) {
                extendSelection(2);
              }
            }

            if (pageCount == 2) {
              THJava.syncMarkerPosition();
            }
            break;
          }
          return;
        case 5:
          if (!actionPending) {
            actionPending = true;
            if (THJava.focusGrid != null
                && Layout.isGridMode()
                && THJava.focusGrid.contains(cursorX3, cursorY2)
                && mode == 0) {
              // Move the cursor to the centre of the neighbouring grid cell
              if (autoScroll && cursorX3 + 10 + (cooldown + accel) <= contentWidth) {
                GridCell cell;
                if ((cell = THJava.focusGrid.findNeighbor(cursorX3, cursorY2, 5)) != null) {
                  cursorX3 = cell.left + (cell.width() >> 1);
                }
              } else if (autoScroll && cursorX3 + 10 < contentWidth) {
                cursorX3 = contentWidth - 10;
              }
              clickConsumed = true;
            } else if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.titleBar != null
                && THJava.overlay.titleBar.tickAt(true)) {
              clickConsumed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorX3;
                int my = -scrollY + scrollOffsetY + cursorY2;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.hitTest(mx + 10, my)) {
                  if (keyMode == 1) {
                    THJava.app.sendCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              // The right margin is a quarter of contentWidth. Once the cursor is already in that
              // quarter, or pageCount is 1, the margin becomes the space left so the cursor holds
              // still. Example: contentWidth 240, padX 200 give 240 - 200 - 10 = 30.
              int margin = contentWidth >> 2;
              if (screenPadX > contentWidth - margin || pageCount == 1) {
                margin = contentWidth - screenPadX - 5 - 5;
              }
              clickConsumed = true;
              // 5 + 5 keeps a 10 px band at the right edge. The vertical cases keep 5 + 5 + 3 = 13
              // px at the bottom.
              if (autoScroll && screenPadX + 5 + 5 + cooldown + accel <= contentWidth - margin) {
                screenPadX += cooldown + accel;
              } else if (autoScroll
                  && (scrollX - offsetX <= contentWidth - Pages.currentPage.pageWidth
                      || isLocked)
                  && offsetX == extraHeight
                  && screenPadX + 5 + 5 < contentWidth) {
                screenPadX = Math.min(screenPadX + (cooldown + accel), contentWidth - 5 - 5);
              } else if (offsetX + contentWidth - scrollX < Pages.currentPage.pageWidth) {
                if (cooldown > gridSize && !dragging) {
                  gridSize = cooldown;
                }
                activeBarIndex = 1;
                if (Slots.slotViews[THJava.activeSlot] != null) {
                  Slots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (offsetX + gridSize <= extraHeight) {
                  colCount = gridSize;
                  if (autoScroll) {
                    colCount = colCount - (contentWidth - (screenPadX + 5 + 5));
                    screenPadX = contentWidth - 5 - 5 - margin;
                  }
                  offsetX = offsetX + colCount;
                } else if (!isLocked && screenWidth - scrollX != Pages.currentPage.pageWidth) {
                  isLocked = true;
                  if (autoScroll) {
                    int screenScrollY = contentWidth - 5 - 5 - margin - screenPadX;
                    screenPadX = Math.min(screenPadX + screenScrollY, contentWidth - 5 - 5);
                    gridSize = gridSize - screenScrollY;
                  }

                  // Horizontal counterpart of the downward shift. It is clamped so screenWidth -
                  // scrollX never passes pageWidth, and offsetX stays within extraHeight.
                  int scroll = offsetX + gridSize;
                  if (screenWidth - scrollX + scroll > Pages.currentPage.pageWidth) {
                    scroll = Pages.currentPage.pageWidth - screenWidth + scrollX;
                    offsetX = offsetX - scroll + gridSize;
                    offsetX = Math.min(offsetX, extraHeight);
                  } else {
                    offsetX = 0;
                  }

                  if (scroll > 0) {
                    Settings.loadFlags &= -17;
                    navMode = (byte) (navMode | 1);

                    if ((Slots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollX = scrollX - scroll;
                        copyRegion(
                            buffer,
                            Pages.graphics,
                            scroll,
                            0,
                            screenWidth - scroll,
                            screenHeight,
                            0,
                            0);
                        Pages.currentPage.clearRegion(screenWidth - scroll, 0, scroll, screenHeight);
                        Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                        Pages.currentPage.flush();
                      }
                    } else {
                      scrollX = scrollX - scroll;
                      copyRegion(
                          buffer,
                          Pages.graphics,
                          scroll,
                          0,
                          screenWidth - scroll,
                          screenHeight,
                          0,
                          0);
                      Pages.currentPage.clearRegion(screenWidth - scroll, 0, scroll, screenHeight);
                      Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                      Pages.currentPage.flush();
                    }
                  }

                  isLocked = false;
                } else if (offsetX < extraHeight) {
                  offsetX = extraHeight;
                  screenPadX = contentWidth - 5 - 5 - margin;
                }

                if (mode != 0 && offsetX + contentWidth - scrollX > contentHeight - cursorX2) {
                  navMode = (byte) (navMode | 2);
                  colCount = offsetX + contentWidth - scrollX - contentHeight + cursorX2;
                  cursorX2 = cursorX2 - colCount;
                  activeBarIndex = 3;
                  scheduleTimer((byte) 4);
                }
                updateBars();
              }
              cursorX3 = screenPadX;
              if (keyMode == 1) {
                extendSelection(5);
              }
            }
            if (pageCount == 1) {
              THJava.syncMarkerPosition();
            }
            break;
          }
          return;
        case 6:
          if (!actionPending) {
            actionPending = true;
            if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.ticker != null
                && THJava.overlay.ticker.tickAt(true)) {
              clickConsumed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorX3;
                int my = -scrollY + scrollOffsetY + cursorY2;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.hitTest(mx, my + 10)) {
                  if (keyMode == 1) {
                    THJava.app.sendCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              // Same margin rule downward, with the 13 px bottom band.
              int margin = viewHeight >> 2;
              if (screenPadY > viewHeight - margin) {
                margin = viewHeight - screenPadY - 5 - 5 - 3;
              }
              clickConsumed = true;
              if (autoScroll && screenPadY + 5 + 5 + 3 + cooldown + accel <= viewHeight - margin) {
                screenPadY += cooldown + accel;
              } else if (autoScroll
                  && (scrollY - scrollOffsetY <= viewHeight - Pages.currentPage.pageHeight
                      || isLocked)
                  && scrollOffsetY == maxScrollY
                  && screenPadY + 5 + 5 + 3 < viewHeight) {
                screenPadY = Math.min(screenPadY + (cooldown + accel), viewHeight - 5 - 5 - 3);
              } else if (scrollOffsetY + viewHeight - scrollY < Pages.currentPage.pageHeight) {
                if (cooldown + accel > gridSize && !dragging) {
                  gridSize = cooldown + accel;
                }

                activeBarIndex = 2;
                if (Slots.slotViews[THJava.activeSlot] != null) {
                  Slots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (scrollOffsetY + gridSize <= maxScrollY) {
                  cursorX = gridSize;
                  if (autoScroll) {
                    cursorX = cursorX - (viewHeight - margin - (screenPadY + 5 + 5 + 3));
                    cursorX = Math.max(cursorX, 0);
                    screenPadY = viewHeight - 5 - 5 - 3 - margin;
                  }

                  Settings.loadFlags &= -17;
                  scrollOffsetY += cursorX;
                  scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                } else if (!isLocked && screenHeight - scrollY != Pages.currentPage.pageHeight) {
                  isLocked = true;
                  if (autoScroll) {
                    int screenScrollY = screenPadY;
                    screenPadY = viewHeight - 5 - 5 - 3 - margin;
                    gridSize = gridSize - Math.max(0, screenPadY - screenScrollY);
                  }

                  // scroll is how far the buffer shifts up. Near the page end it is clamped to
                  // what is left, and the viewport takes the rest of gridSize. Example: pageHeight
                  // 1000, screenHeight 320, gridSize 40, scrollOffsetY 20. With scrollY -600, 320
                  // + 600 + 60 fits, so scroll is 60 and the offset returns to 0. With scrollY
                  // -660, scroll is 20 and scrollOffsetY becomes 40. The view moves 40 either way.
                  int scroll = scrollOffsetY + gridSize;
                  Settings.loadFlags &= -17;
                  if (screenHeight - scrollY + scroll > Pages.currentPage.pageHeight) {
                    // Math.max keeps scroll from going negative when the page is shorter than the
                    // screen.
                    scroll = Math.max(0, Pages.currentPage.pageHeight - screenHeight + scrollY);
                    scrollOffsetY = scrollOffsetY - scroll + gridSize;
                    scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                  } else {
                    scrollOffsetY = 0;
                  }
                  navMode = (byte) (navMode | 1);
                  if ((Slots.slotStates[THJava.activeSlot] & 16) != 0) {
                    synchronized (this) {
                      scrollY = scrollY - scroll;
                      copyRegion(
                          buffer,
                          Pages.graphics,
                          0,
                          scroll,
                          screenWidth,
                          screenHeight - scroll,
                          0,
                          0);
                      Pages.currentPage.clearRegion(0, screenHeight - scroll, screenWidth, scroll);
                      Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                      Pages.currentPage.flush();
                    }
                  } else {
                    scrollY = scrollY - scroll;
                    scrollY = Math.min(0, scrollY);
                    copyRegion(
                        buffer,
                        Pages.graphics,
                        0,
                        scroll,
                        screenWidth,
                        screenHeight - scroll,
                        0,
                        0);
                    Pages.currentPage.clearRegion(0, screenHeight - scroll, screenWidth, scroll);
                    Pages.currentPage.invalidate(-scrollX, -scrollY, screenWidth, screenHeight);
                    Pages.currentPage.flush();
                  }
                  isLocked = false;
                } else if (scrollOffsetY < maxScrollY) {
                  if (autoScroll) {
                    if (mode == 0 && originOffset > 0) {
                      originOffset = 0;
                    }

                    screenPadY =
                        Math.min(
                            screenPadY + (gridSize - (maxScrollY - scrollOffsetY)),
                            viewHeight - 5 - 5 - 3);
                  }

                  Settings.loadFlags &= -17;
                  scrollOffsetY = maxScrollY;
                }

                // Shrinks originOffset so the view bottom plus the offset does not pass
                // bottomLimit2.
                if (originOffset > 0 && mode != 0) {
                  if (-scrollY + scrollOffsetY + viewHeight + cursorY + originOffset > bottomLimit2) {
                    originOffset =
                        -scrollY
                            + scrollOffsetY
                            + viewHeight
                            + cursorY
                            + originOffset
                            - bottomLimit2;
                  }

                  if (originOffset > 0 && originOffset < Layout.rowHeight) {
                    activeBarIndex = 4;
                  }
                }
                if (mode != 0
                    && scrollOffsetY + viewHeight - scrollY > bottomLimit2 - cursorY) {
                  originOffset = 0;
                  navMode = (byte) (navMode | 2);
                  activeBarIndex = 4;
                  cursorX = scrollOffsetY + viewHeight - scrollY - bottomLimit2 + cursorY;
                  cursorY -= cursorX;
                  scheduleTimer((byte) 2);
                }
                updateBars();
              }
              cursorY2 = screenPadY;
              if (keyMode == 1) {
                extendSelection(6);
              }
            }
            break;
          }
          return;
        case 8:
          // FIRE: resolves a pending confirmation if there is one. Otherwise it returns without
          // repaint in keyMode 1, or goes idle.
          resetInput();
          if (confirmPending) {
            confirmAction(8);
            break;
          }
          if (keyMode == 1) {
            return;
          }
          handleIdle();
          break;
      }
      if (mode != 0) {
        updateViewport();
      }
      // Each consumed press adds a tick, up to 20, and keeps the step at least cooldown + ticks /
      // 2.
      if (clickConsumed && gestureTicks < 20) {
        gestureTicks++;
        if (gridSize < cooldown + (gestureTicks >> 1) && !dragging) {
          gridSize = cooldown + (gestureTicks >> 1);
        }
      }

      // With autoScroll off the page moved, so the action at the new position runs at once.
      if (!autoScroll && !dragging) {
        handleAction(0);
      }

      // The slot view is refreshed at most once per key, however many branches marked it.
      if (Slots.slotViews[THJava.activeSlot] != null
          && Slots.slotViews[THJava.activeSlot].dirty) {
        Slots.slotViews[THJava.activeSlot].dirty = false;
        Slots.slotViews[THJava.activeSlot].refresh();
      }

      repaint();
    } catch (Exception ex) {
      if (Pages.currentPage != null) {
        Pages.currentPage.clearRegion(0, 0, screenWidth, screenHeight);
      }
      Pages.graphics.setClip(0, 0, screenWidth, bottomLimit);
      isLocked = false;
    } catch (OutOfMemoryError oom) {
      THJava.handleOutOfMemory();
    } finally {
      inHandler = false;
      Pages.graphics.setClip(0, 0, screenWidth, bottomLimit);
    }
    // Reached after normal completion or a caught error, but not after any return inside try.
    actionPending = false;
  }

}
