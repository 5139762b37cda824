import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Screen2 extends Canvas implements CommandListener {
	public static int flags = 0;
	private static int dragMode = 0;
	public static boolean paused = false;
	public static boolean dragging = false;
	public static ActionBar activeBar = null;
	public static boolean busy = false;
	private Rect viewRect = new Rect(0, 0, 0, 0);
	public static byte layoutMode;
	private DialogBox dialog = null;

	public boolean dirty = false;
	public boolean autoScroll = true;
	static boolean ready = false;
	private int keyCode = 0;
	public boolean dirty2 = false;
	private long elapsedMs = 0L;
	private long frameStartTime = 0L;
	private long longPressMs = 250L;
	private int pageIndex = 1;
	private int repeatStep = 0;
	private int lastRepeatKey = 0;
	private int pageCount = 0;
	private Command firstCommand;
	private Command secondCommand;
	private Command backCommand;
	private Command backCommand2;
	public static int lastMenuIndex;
	/**
	 * Image drawn on top of all other elements. While it is non-null,
	 * key presses are ignored.
	 */
	public Image overlayImage = null;
	public int mode;
	public int screenWidth;
	public int screenHeight;
	public int contentWidth;
	public int offsetX;
	public int scrollOffsetY;
	private int gridSize;
	private boolean inHandler = false;
	Image tfImage = Resources.readImage("/tf.png");
	int cursorX3 = 0;
	int cursorY2 = 0;
	private int cooldown = 8;
	private int actionCode = 0;
	private int anchorX = 0;
	private int anchorY = 0;
	private int gestureTicks = 0;
	public int scrollX = 0;
	public int scrollY = 0;
	public static int cursorMode;
	public static Widget currentScreen;
	boolean isLocked = false;
	public boolean actionPending = false;
	private boolean clickConsumed = false;
	private KeyTimer timerTask = null;
	private static int activeBarIndex;
	public Sprite cursorSprite = null;
	private byte cursorFrame = 0;
	static boolean offline;
	private static long lastKeyTime;
	public boolean confirmPending = false;
	static byte keyMode;

	public Rect dirtyRect = null;
	/** Overlay that gets key events before the page does. */
	static Overlay overlay;

	protected final void keyPressed(int keyCode) {
		try {
			lastKeyTime = 0L;
			dragging = false;

			if (keyMode == 1) {
				if (keyCode == SoftKeys.rightKeyCode) {
					updatePointer((Rect) null);
				}
			} else if (keyMode == 2) {
				updatePointer((Rect) null);
				keyMode = 0;
			}

			// With bit 0x80 set on the active slot, any key cancels the pending request. The
			// notify wakes whatever waits on it.
			if (((Slots.flags[THJava.activeSlot] & 0x80) != 0) && (Session.current != null)) {
				if (Session.current.pendingRequest != null) {
					// Cancel request.
					Session.current.pendingRequest.cancelled = true;
					Util.notifyOn(Session.current.pendingRequest, Session.current.pendingRequest);
					Session.current.pendingRequest = null;
				}
				Session.current.active = false;
			}
			// In keyMode 1 only the soft keys and negative (device-specific) codes get past this
			// point.
			if ((keyMode == 1) && (keyCode != SoftKeys.leftKeyCode) && (keyCode != SoftKeys.rightKeyCode) && (keyCode >= 0)) {
				return;
			}
			if (Settings.pointerEnabled && ((!isSpecialMode()) || (isNavigationKey(keyCode)))) {
				keyCode = translateKey(keyCode);
			}
			// A positive flags value without bit 8 blocks every key press.
			if (flags > 0 && (flags & 8) != 8) {
				return;
			}
			activeBarIndex = 0;
			// oldKeyCode holds the code before alpha, QWERTY and numpad mapping. The overlay, the
			// per-slot handler and the re-dispatch below need this code.
			int oldKeyCode = keyCode;

			if (!THJava.initialized) {
				return;
			}

			lastKeyTime = Util.currentTime();
			// Doubling a tap: a second press within 130 ms shifts cursorFrame 1 to 4 or 2 to 8.
			// Two quick presses of '8' then jump to the page bottom, and two quick presses of '2'
			// jump to the top.
			if (!THJava.isBlackBerry && mode == 0 && cursorFrame != 0
			&& lastKeyTime - frameStartTime < 130L)
			{
				cursorFrame <<= 2;
			}

			if (this.clickConsumed || ((Slots.flags[THJava.activeSlot] & 0x100) != 0)
			|| ((Slots.flags[THJava.activeSlot] & 0x200) != 0)) {
				stopTimer();
			}
			if (THJava.isWindowsCeDevice && keyCode == 0) {
				return;
			}
			// Key-repeat acceleration. Only the game actions UP(1), DOWN(6), LEFT(2) and RIGHT(5)
			// take part; any other key resets the counters.
			if (THJava.isSmartphone && KeyTimer.pressStartTime == 0L) {
				int key = keyCode;
				if (keyCode != 1 && key != 6 && key != 2 && key != 5) {
					this.pageIndex = 1;
					this.repeatStep = 0;
					this.autoScroll = false;
					this.lastRepeatKey = key;
				} else {
					// elapsedMs is the time since the previous press. keyReleased also sets
					// frameStartTime, so the gap can run from the release.
					this.elapsedMs = Util.currentTime() - this.frameStartTime;
					this.frameStartTime += this.elapsedMs;
					this.autoScroll = true;
					if (this.mode == 2) {
						// In mode 2 the gap counts as shorter: 400 ms becomes 240 ms. Outside mode
						// 2, UP is scaled by 4/5, so 350 ms becomes 280 ms.
						this.elapsedMs = this.elapsedMs * 3L / 5L;
						this.repeatStep = Math.max(this.repeatStep, 1);
					} else if (key == 1) {
						this.elapsedMs = (this.elapsedMs << 2) / 5L;
					}

					// A repeat of the same key within 300 ms that is faster than longPressMs adds
					// a step. Past 3 steps pageIndex grows. A slower repeat lowers both.
					if (this.elapsedMs <= 300L && this.lastRepeatKey == key) {
						if (this.elapsedMs < this.longPressMs) {
							++this.repeatStep;
							if (this.repeatStep > 3) {
								++this.pageIndex;
							}
						} else if (this.pageIndex > 2) {
							this.pageIndex = 2;
							this.repeatStep = 2;
						} else {
							--this.pageIndex;
							--this.repeatStep;
						}

						// pageIndex stays within 1..10. At the top, repeatStep is pinned at 12 so
						// one slow press does not drop it far.
						if (this.pageIndex > 10) {
							this.pageIndex = 10;
							this.repeatStep = 12;
						} else if (this.pageIndex <= 0) {
							this.pageIndex = 1;
							this.repeatStep = Math.max(this.repeatStep, 0);
						}
					} else {
						this.pageIndex = 1;
						this.repeatStep = 0;
						this.lastRepeatKey = key;
					}
				}
			}

			if (
					((Slots.flags[THJava.activeSlot] & 0x100) == 0) &&
					((Slots.flags[THJava.activeSlot] & 0x200) == 0)
					&& (!isSpecialMode()) && ((Slots.flags[THJava.activeSlot] & 0x400) == 0)
					&& Page.current != null
					)
			{
				keyCode = mapAlphaKey(keyCode);
				if (THJava.isBlackBerry) {
					keyCode = mapQwertyKey(keyCode);
				} else if (THJava.isWindowsCeDevice) {
					keyCode = mapNumpadKey(keyCode);
				} else if ((THJava.isBlackBerry || THJava.isWindowsCeDevice || THJava.isIntentDevice) && (keyCode == 10 || keyCode == 13)) {
					keyCode = 8;
				}
			}
			if (KeyTimer.pressStartTime != 0L) {
				if (KeyTimer.handleKey(keyCode)) {
					return;
				}
				if (Settings.pointerEnabled && ((!isSpecialMode()) || (isNavigationKey(oldKeyCode)))) {
					keyPressed(oldKeyCode);
					return;
				}
			}

			// The first handler that consumes the key wins: menu bar, then scroll window, then
			// overlay. While an overlay image is shown the key is dropped.
			if (THJava.menuBar.handleKeyPress(keyCode, this)) {
				if (this.clickConsumed) {
					try {
						if (keyCode < 0) {
							this.scheduleTimer(this.getGameAction(keyCode));
						} else {
							this.scheduleTimer(keyCode);
						}
					} catch (Exception ignored) {
					}
				}
				return;
			} else if (THJava.scrollWindow != null && THJava.scrollWindow.handleKey(keyCode)) {
				confirmPending = false;
				return;
			} else if (overlay != null && overlay.handleKey(oldKeyCode, false)) {
				return;
			} else if (this.overlayImage != null) {
				return;
			} else {
				int typedKey;
				// In special mode, typing a digit or printable character first focuses the input
				// field by probing its centre. '+' binds before '>>', so left 10 and right 50
				// probe x = 30.
				if (this.isSpecialMode() && ((typedKey = !THJava.isBlackBerry && !THJava.isWindowsCeDevice && !THJava.isIntentDevice || keyCode != 8 ? keyCode : oldKeyCode) >= 48 && typedKey <= 57 && !THJava.isIntentDevice
				|| (!THJava.isBlackBerry && THJava.isIntentDevice && typedKey >= 32) || THJava.isBlackBerry && typedKey >= 32 || THJava.isSonyEricsson && typedKey == 35)) {
					if (currentScreen instanceof InputField) {
						InputField textField = (InputField) currentScreen;
						InputField textFieldRef = textField;
						textField.containsPoint(
								textField.left + textFieldRef.right >> 1,
								textFieldRef.top + textFieldRef.bottom >> 1);
					}
					if (TextEditor.active != null) {
						TextEditor.active.setMode(5);
					}
				}

				if (KeyTimer.pressStartTime == 0L && KeyTimer.handleKey(keyCode)) {
					return;
				} else {
					if (((Slots.flags[THJava.activeSlot] & 0x100) != 0)
					|| ((Slots.flags[THJava.activeSlot] & 0x200) != 0)
					|| ((Slots.flags[THJava.activeSlot] & 0x400) != 0)) {
						try {
							int editKey = !THJava.isBlackBerry && !THJava.isWindowsCeDevice && !THJava.isIntentDevice || keyCode != 8 ? keyCode : oldKeyCode;
							if (TextEditor.active != null && TextEditor.active.handleKey(editKey))
							{
								if (TextEditor.active != null)
								{
									if (TextEditor.active.processKey(editKey)) {
										this.scheduleTimer(editKey);
									}
								}
							}
						} catch (Exception ignored) {
						}
						if (Settings.scrollSpeed != 1) {
							return;
						}
						pageCount = 0;

						if (TextEditor.active != null)
						pageCount = TextEditor.active.getExitDirection();
						if (pageCount == 0) {
							return;
						}
					}

					if (Slots.keyHandlers[THJava.activeSlot] != null && Slots.keyHandlers[THJava.activeSlot].handleKey(oldKeyCode)) {
						return;
					}
					if (keyCode >= 0 && (Settings.scrollSpeed != 1 || pageCount == 0)) {
						if (keyCode == 42 || keyCode == 35
							|| keyCode == 53
						)
						{
							int tries;
							// '*', '#' and '5' claim actionPending. They wait at most 20 x 50 ms =
							// 1 s for it to clear, and the key is dropped if it never does.
							for (tries = 0; tries < 20; ++tries) {
								if (!this.actionPending) {
									this.actionPending = true;
									break;
								}
								Util.sleep(50);
							}
							if (tries == 20) {
								return;
							}
						}
						// Arrow actions reach handleAction only when not accelerating (pageIndex
						// 1). A false result turns the key into 0.
						if ((keyMode == 0) &&
							(mode != 1) &&
							(
							(keyCode == 1) ||
							(keyCode == 6) ||
							(keyCode == 2) ||
							(keyCode == 5)
							)
							&&
							(pageIndex == 1)) {
							if (false == this.handleAction(keyCode)) {
								keyCode = 0;
							}
						}

						if (THJava.isBlackBerry) {
							this.handleTextInputKey(keyCode);
							if (THJava.pendingLinkMove && MenuItem.focused != null && THJava.pendingLink != null
								&& ((THJava.pendingLink.kind != 10 && (MenuItem.focused.kind == 0 || MenuItem.focused.kind == 1))
									|| THJava.pendingLink.kind == 10 && MenuItem.focused.kind == 10) &&
								((keyCode == 1 || keyCode == 6) && (Slots.flags[THJava.activeSlot] & 1) == 1)) {
								Panels.activePanel.activate(MenuItem.focused, 10);
							}
						} else if (mode != 0 || THJava.compactHelp || THJava.overlayActive) {
							this.handleKeyEvent2(keyCode);
							this.cursorFrame = 0;
						} else if (this.cursorFrame == 4 && keyCode == 56) {
							this.scrollTo(-scrollX + offsetX, Page.current.contentHeight);
							this.handleAction(0);
							this.cursorFrame = 0;
						} else if (this.cursorFrame == 8 && keyCode == 50) {
							this.scrollTo(-scrollX + offsetX, 0);
							this.handleAction(0);
							this.cursorFrame = 0;
						} else {
							this.handleKeyEvent2(keyCode);
							if (keyCode == 56) {
								this.cursorFrame = 1;
							} else if (keyCode == 50) {
								this.cursorFrame = 2;
							} else {
								this.cursorFrame = 0;
							}
						}

						// A non-negative anchorX replays anchorY as a key, with cooldown set to
						// anchorX.
						if (keyMode == 0 && anchorX >= 0) {
							this.gridSize = 6;
							this.cooldown = anchorX;
							this.handleKeyEvent2(anchorY);
						}

						if (true == this.clickConsumed) {
							scheduleTimer(keyCode);
						}

						if (keyMode == 0) {
							useLargeText();
							this.setAnchor(0, 0);
						}
						scrollToEntity(keyCode);
					} else {
						// The editor's exit direction 1 becomes RIGHT(5) and 2 becomes LEFT(2).
						// Any other value falls back to the game action.
						if (Settings.scrollSpeed == 1) {
							if (pageCount == 1) {
								keyCode = 5;
							} else if (pageCount == 2) {
								keyCode = 2;
							} else {
								keyCode = this.getGameAction(keyCode);
							}
						} else {
							keyCode = this.getGameAction(keyCode);
						}
						if ((keyMode == 0) &&
							(mode != 1) &&
							(
							(keyCode == 1) ||
							(keyCode == 6) ||
							(keyCode == 2) ||
							(keyCode == 5)
							)
							) {
							if (false == this.handleAction(keyCode)) {
								keyCode = 0;
							}
						}
						if (keyCode == 8 && !Tooltip.isTooltipEnabled()) {
							confirmPending = true;
						}
						this.handleKeyEvent2(keyCode);
						if (THJava.pendingLinkMove && MenuItem.focused != null && THJava.pendingLink != null
							&& ((THJava.pendingLink.kind != 10 && (MenuItem.focused.kind == 0 || MenuItem.focused.kind == 1)) ||
							 THJava.pendingLink.kind == 10 && MenuItem.focused.kind == 10) &&
							(keyCode == 1 || keyCode == 6) && (Slots.flags[THJava.activeSlot] & 1) == 1) {
							Panels.activePanel.activate(MenuItem.focused, 10);
						}

						if (keyMode == 0 && anchorX >= 0) {
							this.gridSize = 6;
							this.cooldown = anchorX;
							this.handleKeyEvent2(anchorY);
						}

						if (true == this.clickConsumed) {
							// LEFT or RIGHT on a menu item ends the held click instead of starting
							// the repeat timer.
							if (currentScreen instanceof MenuItem && (keyCode == 2 || keyCode == 5)) {
								this.clickConsumed = false;
							} else {
								scheduleTimer(keyCode);
							}
						}
						if (keyMode == 0) {
							useLargeText();
							this.setAnchor(0, 0);
						}
						scrollToEntity(keyCode);
					}
				}
			}
		}
		catch (OutOfMemoryError oom)
		{
			THJava.reclaimMemory(THJava.memoryReserve, (Task) null);
			showConfirmAlert(0);
		}
	}

	// Recomputes the selection after a move in the given direction and handles
	// the strip between the old and the new selection.
	private void extendSelection(int which) {
		// The copy is needed because updateSelection replaces dirtyRect.
		Rect oldRect = new Rect(dirtyRect);
		updateSelection((Graphics) null);
		int newArea = oldRect.overlapArea(dirtyRect);
		// The selection shrank or moved away, so the strip of the old rectangle it left is handed
		// to updatePointer. Edges are inclusive: old bottom 200 and new bottom 180 for UP give a
		// strip of height 21.
		if (newArea < oldRect.width() * oldRect.height()) {
			Rect rect = new Rect();
			if (which == 1) {
				rect.set(oldRect.left, dirtyRect.bottom,
						 oldRect.width(), oldRect.bottom - dirtyRect.bottom+1);
			} else if (which == 2) {
				rect.set(dirtyRect.right, oldRect.top,
						 oldRect.right - dirtyRect.right+1, oldRect.height());
			} else if (which == 6) {
				rect.set(oldRect.left, oldRect.top,
						 oldRect.width(), dirtyRect.top - oldRect.top+1);
			} else if (which == 5) {
				rect.set(oldRect.left, oldRect.top,
						 dirtyRect.left - oldRect.left+1, oldRect.height());
			}
			updatePointer(rect);
			return;
		}

		// The selection grew, so only the newly added strip is scrolled into view.
		Rect rect = new Rect();
		if (which == 1)
			rect.set(oldRect.left, dirtyRect.top,
					 oldRect.width(), oldRect.top - dirtyRect.top+1);
		else if (which == 2)
			rect.set(dirtyRect.left, oldRect.top,
					 oldRect.left - dirtyRect.left+1, oldRect.height());
		else if (which == 6)
			rect.set(oldRect.left, oldRect.bottom,
					 oldRect.width(), dirtyRect.bottom - oldRect.bottom+1);
		else if (which == 5)
			rect.set(oldRect.right, oldRect.top,
					 dirtyRect.right - oldRect.right + 1, oldRect.height());
		if (THJava.overlayActive && THJava.overlay != null) {
			THJava.overlay.scrollIntoView(rect, false, false);
		} else {
			Page.current.layout.scrollIntoView(rect, false, false);
		}
	}
	/**
	 * True only when no editor flag (0x100, 0x200, 0x400) is set, an InputField is current,
	 * scrollSpeed is 1 and text input mode is on.
	 */
	public static boolean isSpecialMode() {
		if (((Slots.flags[THJava.activeSlot] & 0x100) == 0)
				&& ((Slots.flags[THJava.activeSlot] & 0x200) == 0)
				&& ((Slots.flags[THJava.activeSlot] & 0x400) == 0)
				&& Screen2.currentScreen != null
				&& Screen2.currentScreen instanceof InputField
				&& Settings.scrollSpeed == 1
				&& THJava.textInputMode) {
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Handle text input on RIM devices.
	 *
	 * @param key
	 *            the key that was pressed by the user
	 */
	private void handleTextInputKey(int key) {

		if (!THJava.isBlackBerry) {
			return;
		}
		// T/t jumps to the top, B/b to the bottom.
		if (key == 84 || key == 116)
		{
			this.scrollTo(-this.scrollX + this.offsetX, 0);
			if (this.mode != 0)
			{
				this.paintScroll(false);
			}
			this.handleAction(0);
		}
		else
		{
			// B/b jumps to the bottom.
			if (key == 66 || key == 98) {
				this.scrollTo(-this.scrollX + this.offsetX, Page.current.contentHeight);
				if (this.mode != 0) {
					this.paintScroll(false);
				}
				this.handleAction(0);
			} else if ((key == 73 || key == 105) && !SlotLocks.locked[THJava.activeSlot] &&
					   Page.current != null &&
					   (Page.current.type == 0 || Page.current.type == 1)) {
				if (Settings.musicMode < (THJava.singleColumn ? 6 : 5)) {
					THJava.app.handleScroll("", Settings.musicMode);
				}
			} else {
				if ((key == 79 || key == 111) && !SlotLocks.locked[THJava.activeSlot] &&
					Page.current != null &&
					(Page.current.type == 0 || Page.current.type == 1)) {
					if (Settings.musicMode > 1) {
						THJava.app.handleScroll("", Settings.musicMode - 2);
					}
					return;
				}
				if (this.pageIndex == 1) {
					if (keyMode == 1) {
						this.cooldown = 4;
					}
					this.handleKeyEvent2(key);
				} else {
					// While accelerating, the cooldown grows with pageIndex: 3 gives 54 in keyMode
					// 0, and 12 otherwise.
					if (keyMode == 0) {
						this.cooldown = this.pageIndex * 18;
					} else {
						this.cooldown = this.pageIndex << 2;
					}
					this.handleKeyEvent2(key);
					if (keyMode == 0) {
						this.handleAction(0);
					}
				}
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			dragging = false;
			this.pageCount = 0;
			if ( ((Slots.flags[THJava.activeSlot] & 0x100) != 0)
				|| ((Slots.flags[THJava.activeSlot] & 0x200) != 0)
				|| ((Slots.flags[THJava.activeSlot] & 0x400) != 0)
			) {
				if (TextEditor.active != null && TextEditor.active.editType != 7 && keyCode == 10) {
					TextEditor.active.close();
					confirmPending = false;
				}
			} else {
				if (keyCode >= 0 && (this.pageIndex == 1 || !THJava.isBlackBerry)) {
					keyCode = mapAlphaKey(keyCode);
					if (THJava.isBlackBerry) {
						keyCode = mapQwertyKey(keyCode);
					}
					if (THJava.isWindowsCeDevice) {
						keyCode = mapNumpadKey(keyCode);
					}
				}
			}
			// A release always clears drag, gesture and held-click state, whichever branch ran
			// above.
			this.resetInput();
			this.flushPending();
			Screen2.dragMode = 0;
			this.gridSize = 6;
			this.gestureTicks = 0;
			this.clickConsumed = false;
			this.handlePendingActions();
			// On Sony Ericsson, -11 acts as a soft key. Command 5 is sent as 113.
			if (THJava.isSonyEricsson && keyCode == -11) {
				Screen2 screen = this;
				KeyTimer.pressStartTime = 0L;
				int command = 0;
				if (THJava.isBlackBerry || THJava.isSonyEricsson) {
					if (keyMode == 1) {
						screen.updatePointer((Rect) null);
						THJava.app.handleCommand(THJava.activeSlot, 2);
					} else {
						if ((Slots.flags[THJava.activeSlot] & 0x100) == 0
								&& ((Slots.flags[THJava.activeSlot] & 0x200) == 0)
								|| SoftKeys.activeMenu != null) {
							command = (overlay != null && (overlay instanceof ListOverlay)) && SoftKeys.instance.commands.count() <= 0 && ListOverlay.current != null && ListOverlay.current.getPendingKey() != 41 ? SoftKeys.instance.slotId(0) : SoftKeys.instance.slotId(1);
						} else {
							command = 92;
						}
						if (command == 5) {
							command = 113;
						}
						THJava.app.handleCommand(THJava.activeSlot, command);
						screen.repaint();
					}
				}
			}
			if (THJava.browserSession != null
				&& ((Slots.flags[THJava.activeSlot] & 0x10) == 0)
				) {
				if (!THJava.isBlackBerry && THJava.memoryReserve > THJava.getFreeMemory()) {
					THJava.reclaimMemory(THJava.memoryReserve, (Task) null);
				}
			}
			// The next press measures its repeat gap from this release.
			if (THJava.isBlackBerry || mode == 0) {
				this.frameStartTime = Util.currentTime();
			}
		}
		catch (OutOfMemoryError oom)
		{
			THJava.reclaimMemory(THJava.memoryReserve, (Task) null);
			showConfirmAlert(0);
		}
	}

	final void checkLongPress() {
		// After 800 ms with no key, a pending long press fires command 34.
		if (offline && Util.currentTime() - lastKeyTime > 800L) {
			offline = false;
			this.resetInput();
			THJava.app.handleCommand(THJava.activeSlot, 34);
		}
	}

	/**
	 * Requires cursor >= 1, since the character before the cursor is replaced. It runs only after
	 * 800 ms without a key.
	 */
	final void commitCharacter(int ch) {
		if ( ready && (TextEditor.active != null) && Util.currentTime() - lastKeyTime > 800L) {
			this.resetInput();

			if (THJava.isIntentDevice) {
				TextEditor.active.buffer.setCharAt(TextEditor.active.cursor - 1, TextEditor.convertChar((char) ch));
			} else {
				TextEditor.active.buffer.setCharAt(TextEditor.active.cursor - 1, (char) ch);
			}
			TextEditor.active.text = TextEditor.active.buffer.toString();
			TextEditor.active.refresh();
			// editType 0 submits the text; editType 2 only copies it to THJava.editedText.
			if (TextEditor.active.editType == 0) {
				TextEditor.active.submit(TextEditor.active.text);
			} else if (TextEditor.active.editType == 2) {
				THJava.editedText = TextEditor.active.text;
			}
			ready = false;
		}
	}

	private void handlePendingActions() {
		if (offline) {
			offline = false;
			// A press held over 800 ms gives command 34; a shorter one gives 113.
			if (Util.currentTime() - lastKeyTime > 800L) {
				THJava.app.handleCommand(THJava.activeSlot, 34);
			} else {
				THJava.app.handleCommand(THJava.activeSlot, 113);
			}
		}

		if (confirmPending) {
			confirmPending = false;
			this.resetInput();
			if (Util.currentTime() - lastKeyTime > 800L) {
				// A long confirm tries to begin a selection first. If that fails it falls back to
				// handleIdle.
				if (this.beginSelection(-1, -1)) {
					return;
				}
				this.handleIdle();
			} else {
				this.handleIdle();
			}
		}
	}

	private boolean isNavigationKey(int key) {
		// Only negative codes in text input mode count, mapped through getGameAction. Errors from
		// that mapping count as false.
		if (THJava.textInputMode && key < 0) {
			try {
				key = this.getGameAction(key);
				return key == 2 || key == 5 || key == 1 || key == 6;
			} catch (Exception ignored) {
			}
		}

		return false;
	}

	private static int mapNumpadKey(int key) {
		// O becomes '5', P becomes '*' and space becomes '0'.
		if (key == 79) {
			key = 53;
		} else if (key == 80) {
			key = 42;
		} else if (key == 32) {
			key = 48;
		}

		return key;
	}

	// Maps letter keys to the matching numeric keypad codes.
	final int mapAlphaKey(int oldKey) {
		int newKey = oldKey;
		// 'q' always becomes '#'. The other letters are remapped only in compactHelp mode.
		if (oldKey == 113) {
			newKey = 35;
		} else if (THJava.compactHelp) {
			if (oldKey == 10) {
				newKey = 8;
			} else if (oldKey == 32) {
				newKey = 56;
			} else if (oldKey == 117) {
				// u, h, n and k become UP, LEFT, DOWN and RIGHT, and they switch autoScroll on.
				newKey = 1;
				this.autoScroll = true;
			} else if (oldKey == 104) {
				newKey = 2;
				this.autoScroll = true;
			} else if (oldKey == 110) {
				newKey = 6;
				this.autoScroll = true;
			} else if (oldKey == 107) {
				newKey = 5;
				this.autoScroll = true;
			} else if (oldKey == 100) {
				newKey = 53;
			} else if (oldKey == 97) {
				newKey = 42;
			} else if (oldKey == 101) {
				newKey = 50;
			} else if (oldKey == 120) {
				newKey = 56;
			} else if (oldKey == 115) {
				newKey = 52;
			} else if (oldKey == 102) {
				newKey = 54;
			} else if (oldKey == 119) {
				newKey = 49;
			} else if (oldKey == 114 || oldKey == 103) {
				newKey = 51;
			} else if (oldKey == 122 || oldKey == 118) {
				newKey = 55;
			} else if (oldKey == 99) {
				newKey = 57;
			} else if (oldKey == 137) {
				newKey = 48;
			}
		}

		return newKey;
	}

	static int mapQwertyKey(int oldKey) {
		int newKey = oldKey;
		// Enter becomes FIRE(8) and backspace becomes 0. Outside compactHelp, 'G' becomes '5'.
		if (oldKey == 10) {
			newKey = 8;
		} else if (oldKey == 8) {
			newKey = 0;
		} else if (!THJava.compactHelp) {
			if (oldKey == 53) {
				newKey = 53;
			} else if (oldKey == 55) {
				newKey = 55;
			} else if (oldKey == 57) {
				newKey = 57;
			} else if (oldKey == 'G') {
				newKey = 53;
			}
		}

		return newKey;
	}

	public final void handleKeyEvent(int keyCode) {
		pageCount = 0;
		try {
		// 999 is the timer's own code. It stops repeats and, while dragging in mode 0, re-renders
		// the page at the current scroll. actionPending and isLocked keep this from running twice
		// at once.
		if (keyCode == 999) {
			this.timerTask.repeats = 0;
			if (Page.current != null && dragging && this.mode == 0 && !this.actionPending && !this.isLocked) {
				this.actionPending = true;
				this.isLocked = true;
				Page.current.setViewport(0, 0, this.screenWidth, this.screenHeight);
				Page.current.setOrigin(-this.scrollX, -this.scrollY, this.screenWidth, this.screenHeight);
				Page.current.render(false, false);
				this.repaint();
				this.actionPending = false;
				this.isLocked = false;
			}
			return;
		}

		if (THJava.menuBar.handleKeyPress(keyCode, this)) {
			return;
		}

		if ( ((Slots.flags[THJava.activeSlot] & 0x100) != 0)
				|| ((Slots.flags[THJava.activeSlot] & 0x200) != 0)
				|| ((Slots.flags[THJava.activeSlot] & 0x400) != 0)
			) {
			if (TextEditor.active != null && !SoftKeys.isMenuOpen()) {
				if (TextEditor.active.editType == 9 && (keyCode == 6 || keyCode == 1)) {
					if (keyCode == 6) {
						++Session.listIndex;
						TextEditor.active.scrollDown(1);
					} else if (keyCode == 1) {
						--Session.listIndex;
						TextEditor.active.scrollUp(1);
					}
				} else {
					TextEditor.active.handleKey(keyCode);
				}
				this.pageCount = TextEditor.active.getExitDirection();
				if (this.pageCount == 0) {
					return;
				}

				// Editor exit direction 1 continues as RIGHT(5), and any other non-zero direction
				// as LEFT(2).
				keyCode = this.pageCount == 1 ? 5 : 2;
			}
		}

		if (overlay != null && overlay.handleKey(keyCode, true)) {
			return;
		}
		cursorMode = 0;
		currentScreen = null;
		if (keyCode == 0 && keyMode == 0) {
			this.handleAction(0);
			this.repaint();
			return;
		}

		int oldY = -this.scrollY + this.scrollOffsetY;
		int oldCursorY = this.cursorY2;
		int oldX = -this.scrollX + this.offsetX;
		int oldCursorX = this.cursorX3;
		int dialogHeightBefore = 0;
		int dialogHeightAfter = 1;
		if (THJava.overlayActive && THJava.overlay != null) {
			int bottom = THJava.overlay.bottom;
			dialogHeightBefore = bottom - THJava.overlay.viewport.top;
		}
		this.handleKeyEvent2(keyCode);
		if (THJava.overlayActive && THJava.overlay != null) {
			int bottom = THJava.overlay.bottom;
			dialogHeightAfter = bottom - THJava.overlay.viewport.top;
		}
		// The move changed neither scroll, cursor nor dialog height. While dragging the page is
		// re-rendered; otherwise pending work is flushed.
		if (((keyCode == 1 || keyCode == 6) && oldY == -this.scrollY + this.scrollOffsetY && oldCursorY == this.cursorY2
				|| (keyCode == 2 || keyCode == 5) && oldX == -this.scrollX + this.offsetX && oldCursorX == this.cursorX3)
				&& (THJava.overlay == null || dialogHeightBefore == dialogHeightAfter)) {
			if (dragging && this.mode == 0) {
				this.handleKeyEvent(999);
				return;
			}
			if (this.mode != 0) {
				this.flushPending();
			}
		}
		}
		catch (OutOfMemoryError oom)
		{
			THJava.reclaimMemory(THJava.memoryReserve, (Task) null);
		}
	}

	public static void syncCurrentMenu() {
		if (((Slots.flags[THJava.activeSlot] & 0x200) == 0) &&
			((Slots.flags[THJava.activeSlot] & 0x80) == 0)) {
			// The previously focused item in the active panel is hidden before focus moves. onHide
			// on the new item runs with syncing set.
			if (MenuItem.focused != null && MenuItem.focused.parentMenu == Panels.activePanel) {
				MenuItem.focused.onHide();
			}
			if (currentScreen instanceof MenuItem) {
				MenuItem item = (MenuItem) currentScreen;
				MenuItem.focused = item;
				if (item != null) {
					MenuItem.syncing = true;
					MenuItem.focused.onHide();
					MenuItem.syncing = false;
					return;
				}
			} else {
				MenuItem.focused = null;
			}
		}

	}
}
