/*
 * Draws and handles a tab strip of rowHeight height: a masthead button at the left, one item per
 * slot, buttons beside the active item, and one more button at the right end. draw lays the items
 * out left to right after the masthead, recomputing their widths from the slot count. As it
 * paints, it rebuilds hitAreas and the bounds of the five AlertItem buttons. containsPoint,
 * handleKeyPress, getPressedTarget, findHitArea and selectItemAt read those bounds along with
 * itemIndices and selectedIndex, so their answers match the most recent draw. Button presses come
 * back through onChanged, which maps each button's code bit to a command, a reload or a menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionBar extends Widget implements ValueListener {

	/**
	 * Shared by every instance and by the static helpers. The constructor sets it to the font
	 * height plus 4, but never below 20: a 12-pixel font gives 20, an 18-pixel font gives 22.
	 */
	static int rowHeight = 0;

	private int buttonSize;
	/**
	 * Width of each unselected item. It is a quarter of the canvas width left after the masthead,
	 * less one button width when maxSlots < slotCount. draw and getSelectedBounds recompute it.
	 */
	private int itemWidth;
	/**
	 * Width of the active item: two item widths, plus one item width per free slot, less the
	 * button width while free slots remain. Example with canvas 240, masthead 40, maxSlots 5 and 3
	 * slots: itemWidth is 50, so selectedWidth is 100 + 100 - 20 = 180.
	 */
	private int selectedWidth;

	/**
	 * Slot numbers in tab order as laid out by the last draw; -1 marks a position with no slot.
	 * selectedIndex is the position of the active slot in this array.
	 */
	private int[] itemIndices;
	private int selectedIndex;

	/**
	 * The byte each button is built with is the code bit onChanged tests. Button 0 sits at the
	 * bar's right end and shows only while slotCount < maxSlots. Button 1 sits at the active
	 * item's right end when there is more than one slot, and 2 covers the masthead. Buttons 3 and
	 * 4 sit beside the active label, and drawItem sets them to null when they are not shown.
	 */
	private AlertItem[] buttons = new AlertItem[5];
	/**
	 * Holds rectangles in the order draw paints them. The masthead comes first; then each
	 * unselected item adds its own rectangle, and the active item adds its counter, form and
	 * right-end buttons; the right-end bar button comes last. findHitArea steps left and right
	 * through this order.
	 */
	private Vector hitAreas;

	private Image iconImage;
	private BitmapFont font;

	/**
	 * Next insertion position in hitAreas; reset to 0 at the start of each draw.
	 */
	private byte hitCount;

	/**
	 * The bar starts at 0,0 with full width w and rowHeight height. Every button except 2 gets
	 * half the absolute difference between rowHeight and the 20-pixel button size as its first
	 * argument, so a 22-pixel row gives 1. Button 2 takes the masthead image's size.
	 */
	public ActionBar(int w) {
		parent = null;
		font = PageDecoder.xlargeFont;
		itemIndices = new int[THJava.maxSlots];
		hitAreas = new Vector();
		rowHeight = Math.max(font.getHeight() + 4, 20);
		setBounds(0, 0, w, rowHeight);
		buttonSize = 20;
		itemWidth = (THJava.app.getCanvas().getWidth()
				- (THJava.maxSlots < THJava.slotCount ? buttonSize : 0)
				- THJava.app.getCanvas().mastheadImage.getWidth()) >> 2;
		selectedWidth = (itemWidth << 1)
				+ (THJava.maxSlots - THJava.slotCount) * itemWidth
				- (THJava.slotCount < THJava.maxSlots ? buttonSize : 0);

		buttons[0] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1,
				buttonSize, buttonSize, this.parent, (byte) 2, this);
		buttons[1] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1,
				buttonSize, buttonSize, this.parent, (byte) 4, this);
		buttons[2] = new AlertItem(0, THJava.app.getCanvas().mastheadImage
				.getWidth(), THJava.app.getCanvas().mastheadImage.getHeight(),
				this.parent, (byte) 8, this);
		buttons[3] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1,
				buttonSize, buttonSize, this.parent, (byte) 16, this);
		buttons[4] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1,
				buttonSize, buttonSize, this.parent, (byte) 32, this);
	}

	/**
	 * Paints the bar and rebuilds the layout state that the other methods read. Font, colour and
	 * clip are saved first and restored in finally. That way the early return when there are no
	 * slots, and any exception caught here, still leave the Graphics as it was found.
	 */
	final void draw(Graphics g) {
		int x = this.left;
		// The bar normally sits rowHeight above the origin offset, so it can be partly scrolled
		// off. It is pinned at 0 when the soft-key bar is at its limit and the origin is not below
		// 0, when the active slot has state bit 1, or while the active slot is busy. isInBar,
		// getSelectedBounds and getPressedTarget repeat this test and must stay in step with it.
		int y = Screen2.originOffset - rowHeight;
		int w = this.getWidth();
		int h = this.getHeight();

		if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit && Screen2.originOffset <= 0)
				|| (TabSlots.slotStates[THJava.activeSlot] & 1) != 0
				|| ProgressBar.busy[THJava.activeSlot]) {
			y = 0;
		}
		Font oldFont = g.getFont();
		int oldColor = g.getColor();
		int oldClipX = g.getClipX(), oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
		try {
			// The clip covers the bar's height measured from its possibly negative top, plus 10
			// extra pixels; for example y = -8 and h = 22 clip to 24 rows.
			g.setClip(0, 0, w, h + y + 10);

			if (THJava.slotCount <= 0) {
				return;
			}
			// Hit areas are rebuilt from scratch, so rectangles from an earlier layout never
			// survive into this one.
			hitCount = 0;
			hitAreas = new Vector();

			Drawing.drawGradient(g, x, y, w, h, 625856, 3948613, 0, 0, 0);

			if (buttons[2] != null) {
				int hh = THJava.app.getCanvas().mastheadImage.getHeight();
				// The masthead is centred vertically only when the row is taller than the image;
				// otherwise it is top-aligned.
				Rect r = new Rect(x, y
						+ (rowHeight > hh ? (rowHeight - hh) >> 1 : 0),
						buttons[2].getWidth(), buttons[2].getHeight());
				hitAreas.insertElementAt(r, hitCount++);
				buttons[2].copyBoundsFrom(r);
				buttons[2].paint(g);
			}
			// Widths are recomputed every frame because slotCount may have changed since
			// construction.
			itemWidth = (THJava.app.getCanvas().getWidth()
					- (THJava.maxSlots < THJava.slotCount ? buttonSize : 0) - THJava.app
					.getCanvas().mastheadImage.getWidth()) >> 2;
			selectedWidth = (itemWidth << 1)
					+ (THJava.maxSlots - THJava.slotCount) * itemWidth
					- (THJava.slotCount < THJava.maxSlots ? buttonSize : 0);

			// Collect the slots in tab order, starting from the first one.
			int slot = TabSlots.findFirstSlot();
			itemIndices[0] = slot;

			// Each following position holds getNextSlot's successor of the previous slot. Once the
			// walk reaches a slot number above slotCount, the next position is set to -1 instead.
			for (int j = 1; j < THJava.slotCount; j++) {
				itemIndices[j] = (slot > THJava.slotCount) ? -1
						: TabSlots.getNextSlot(slot);
				slot = itemIndices[j];
			}
			int x1 = THJava.app.getCanvas().mastheadImage.getWidth();
			// Items are placed left to right starting after the masthead, and -1 positions are
			// skipped without taking any width. Only the active slot gets selectedWidth and
			// records its position in selectedIndex.
			for (short i = 0; i < THJava.slotCount; i++) {
				if (itemIndices[i] == -1) {
					continue;
				}
				int iw;

				if (itemIndices[i] == THJava.activeSlot) {
					selectedIndex = i;
					iw = selectedWidth;
				} else {
					iw = itemWidth;
				}
				drawItem(g, (short) itemIndices[i],
						itemIndices[i] == THJava.activeSlot, i, x1, y, iw, h);
				x1 += iw;
			}
			// Button 0 is pinned to the bar's right edge and is added only while free slots
			// remain.
			if (THJava.slotCount < THJava.maxSlots && buttons[0] != null) {
				Rect r = new Rect(this.getWidth() - buttonSize, y
						+ (Math.abs(rowHeight - buttonSize) >> 1) - 1,
						buttonSize, buttonSize);
				hitAreas.insertElementAt(r, hitCount++);
				buttons[0].copyBoundsFrom(r);
				buttons[0].paint(g);
			}
			hitAreas.trimToSize();

		} catch (Exception e) {
		}
		finally {
			g.setFont(oldFont);
			g.setColor(oldColor);
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}

	/**
	 * Chooses the text by flag: 1 is the slot title; 2 is one of two fixed strings depending on
	 * the active popup; 7 is the settings title; anything else is string 58. The text is then
	 * shortened to width w with Drawing.ellipsizeCopy and positioned.
	 */
	private void drawLabel(Graphics g, int x, int y, int w, int flag,
			short slot) {
		Label lbl = Strings.getString(58);
		switch (flag) {
		case 1:
			// Flag 1 tries title sources in this order: the pending node's view for sub-type 1
			// slots without state bit 1, the current page for the active slot, and the stored slot
			// name when state bit 0x2000 is set. After those come the node found by slot id, then
			// string 58.
			if ((TabSlots.slotSubTypes[slot] & 0xffff) == 1
					&& (TabSlots.slotStates[slot] & 1) != 1
					&& TabSlots.pendingNodes[slot] != null
					&& TabSlots.pendingNodes[slot].view != null) {
				lbl = Label.concat(
						Label.concat(Strings.getString(249),
								new Label(": ")),
						new Label(TabSlots.pendingNodes[slot].view.title));
			} else if (slot == THJava.activeSlot && PageDecoder.currentPage != null) {
				lbl = new Label(PageDecoder.currentPage.title);
			} else if ((TabSlots.slotStates[slot] & 0x2000) != 0
					&& TabSlots.slotNames[slot] != null) {
				lbl = new Label(TabSlots.slotNames[slot]);
			} else {
				TabSlots node;

				if ((node = TabSlots.findNode(slot,
						TabSlots.slotIds[slot]
								& 0xffff)) == null) {
					if (TabSlots.slotNames[slot] != null) {
						lbl = new Label(TabSlots.slotNames[slot]);
					}
				} else if (TabSlots.headNodes[slot] != null
						&& node.view != null) {
					lbl = new Label(node.view.title);
				}
				if (lbl == null || lbl.equals("")) {
					if (node.view != null
							&& !"".equals(node.view.getTitle())) {
						lbl = new Label(node.view.getTitle());
					} else {
						lbl = Strings.getString(58);
					}
				}
			}
			break;
		case 2:
			lbl = Strings
					.getString((Popup.active != null && Popup.active.type == 6) ? 115
							: 229);
			break;
		case 7:
			lbl = SettingsScreen.current.title;
			break;
		default:
			lbl = Strings.getString(58);
			break;
		}
		lbl = Drawing
				.ellipsizeCopy(lbl, w, font, -1);
		int tw = lbl.measureWidth(font, null);

		// Flag 1 labels lean toward the bar's centre. When the item's centre lies right of the
		// bar's centre, the text moves left by that distance, but never past the item's left edge;
		// if that shift would be negative, the text stays at x. Example: bar 240, item x 100, w
		// 60, text 20 gives item centre 130 and a shift of 20 - 10 = 10, so x is 110 rather than
		// 120.
		if (flag == 1) {
			int xm = this.getWidth() >> 1;
			int x2 = x + (w >> 1);

			if (x2 > xm) {
				if (((w - tw) >> 1) - (x2 - xm) >= 0) {
					x += ((w - tw) >> 1) - (x2 - xm);
				}
			} else {
				x += (w - tw) >> 1;
			}
		} else {
			x += (w - tw) >> 1;
		}

		// Vertical centring applies only when the row has more than 4 pixels to spare around the
		// font.
		if (font.getHeight() + 4 < rowHeight) {
			y += ((rowHeight - font.getHeight()) >> 1);
		}
		int oc = g.getColor();

		// Non-active slots draw in black. The active slot keeps the caller's colour, which
		// drawItem sets to white.
		if (slot != THJava.activeSlot) {
			g.setColor(0);
		}
		lbl.draw(g, x, y, font, 0);
		g.setColor(oc);

	}

	/**
	 * Picks the icon from the same source chain as a flag 1 label, decoding bytes with
	 * ImageItem.decodeImage. It falls back to the canvas's default icon, and the result overwrites
	 * iconImage on every call.
	 */
	private void drawIcon(Graphics g, int x, int y, short slot) {
		iconImage = null;
		if ((TabSlots.slotSubTypes[slot] & 0xffff) == 1
				&& (TabSlots.slotStates[slot] & 1) != 1
				&& TabSlots.pendingNodes[slot] != null
				&& TabSlots.pendingNodes[slot].view != null) {
			iconImage = ImageItem
					.decodeImage(TabSlots.pendingNodes[slot].view.metaData);
		} else if (slot == THJava.activeSlot && PageDecoder.currentPage != null) {
			iconImage = ImageItem.decodeImage(PageDecoder.currentPage.metaData);
		} else if ((TabSlots.slotStates[slot] & 0x2000) != 0
				&& TabSlots.slotNames[slot] != null
				&& TabSlots.slotData[slot] != null) {
			iconImage = ImageItem.decodeImage(TabSlots.slotData[slot]);
		} else {
			TabSlots node = TabSlots.findNode(slot, TabSlots.slotIds[slot]
					& 0xffff);
			if (TabSlots.headNodes[slot] != null && node != null
					&& node.view != null && node.view.metaData != null) {
				iconImage = ImageItem.decodeImage(node.view.metaData);
			} else if (node == null && TabSlots.slotData[slot] != null) {
				iconImage = ImageItem.decodeImage(TabSlots.slotData[slot]);
			}
		}
		if (iconImage == null) {
			iconImage = THJava.app.getCanvas().defaultFavIcon;
		}
		if (iconImage != null) {
			// Icons shorter than the row are centred vertically; taller ones stay top-aligned.
			if (iconImage.getHeight() < rowHeight) {
				y += (rowHeight - iconImage.getHeight()) >> 1;
			}
			try {
				g.drawImage(iconImage, x, y, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Paints one slot's item at x with width w. An unselected item gets its own gradient, a black
	 * left and top border, and a hit rectangle. The active item uses the bar background and
	 * registers its buttons instead. Items after the first start one pixel in, leaving a gap
	 * between neighbours.
	 */
	private void drawItem(Graphics g, short slot, boolean selected, int index,
			int x, int y, int w, int h) {
		if (!selected) {
			Rect r = new Rect(x + (index > 0 ? 1 : 0), 0, w
					- (index > 0 ? 1 : 0), y + h - 1);
			hitAreas.insertElementAt(r, hitCount++);

			Drawing.drawGradient(g, x + (index > 0 ? 1 : 0), 0, w
					- (index > 0 ? 1 : 0), y + h - 1, 625856,
					(TabSlots.slotStates[slot] & 4) != 0 ? 16777215
							: 750243, 0, 0, 0);
			g.setColor(0);
			g.drawLine(x + (index > 0 ? 1 : 0), 0, x + (index > 0 ? 1 : 0), y
					+ h - 1);
			g.drawLine(x + (index > 0 ? 1 : 0), 0, x + w - 1, 0);
		}
		g.setColor(16777215);
		int closeButtonWidth = 0;

		// With more than one slot, 20 pixels at the item's right end are reserved for button 1.
		// The settings label and the button layout below are narrowed by that amount.
		closeButtonWidth += THJava.slotCount > 1 ? buttonSize : 0;
		// Branch order decides what is shown. The settings title wins for the active item; next
		// comes the flag 2 label for state 0x100; then the normal icon and title; otherwise the
		// drawn mark or a default label.
		if (SettingsScreen.current != null && selected) {
			drawLabel(g, x, y + 2, w - closeButtonWidth, 7,
					slot);
		} else if ((TabSlots.slotStates[slot] & 0x100) != 0
				&& ((TabSlots.slotStates[slot] & 0x80) != 0 || (TabSlots.slotStates[slot] & 1) == 0)) {
			drawLabel(g, x, y + 2, w, 2, slot);
		} else if ((TabSlots.slotStates[slot] & 1) != 1
				&& ((TabSlots.slotStates[slot] & 0x80) == 0 || SettingsScreen.current == null || SettingsScreen.mode != 0)) {

			// Bit 1: form button, bit 2: counter button.
			byte special = 0;
			int specialWidth = 0;

			// Bit 1 is set when the slot has no page object, has stored form entries and has a
			// false slot flag. Bit 2 is set when its sub-type is positive and the flag is false.
			if (THJava.slotPages[slot] == null && PageDecoder.history.formCounts[slot] > 0
					&& !THJava.slotFlags[slot]) {
				special = 1;
			}
			if ((TabSlots.slotSubTypes[slot] & 0xffff) > 0 && !THJava.slotFlags[slot]) {
				special |= 2;
			}
			if (w >= 20) {
				drawIcon(g, x + 4, y, slot);
			}
			if (selected) {
				Rect formRect = null;

				Rect counterRect = null;

				// Buttons are placed from the right, each taking 20 pixels, and only while at
				// least 20 pixels of label room remain. Example: x 40, w 180 and a 20-pixel right
				// button put the form box at 184 and the counter box at 164.
				if ((special & 1) != 0 && x + w > closeButtonWidth + 20
						&& w - 20 - closeButtonWidth >= 20) {
					formRect = new Rect(
							x + w - 20 - closeButtonWidth + 4,
							y
									+ (Math.abs(rowHeight - 11) >> 1)
									- 1, 11,
							11);
					specialWidth += 20;
				}
				if ((special & 2) != 0 && x + w > specialWidth + 16 + closeButtonWidth
						&& w - specialWidth - 16 - closeButtonWidth >= 20) {
					counterRect = new Rect(x + w - specialWidth - 16 - closeButtonWidth, y
							+ (Math.abs(rowHeight - 14) >> 1)
							- 1, 14, 14);
					specialWidth += 20;
				}
				// A button whose box is not placed this frame is set to null, so press tests skip
				// it. It is recreated with the same code bit when it is needed again.
				if (counterRect != null) {
					if (buttons[4] == null) {
						buttons[4] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1, buttonSize, buttonSize, this.parent, (byte) 32, this);
					}
					hitAreas.insertElementAt(counterRect, hitCount++);
					buttons[4].copyBoundsFrom(counterRect);
					buttons[4].paint(g);
				} else {
					buttons[4] = null;
				}
				if (formRect != null) {
					if (buttons[3] == null) {
						buttons[3] = new AlertItem(Math.abs(rowHeight - buttonSize) >> 1, buttonSize, buttonSize, this.parent, (byte) 16, this);
					}
					hitAreas.insertElementAt(formRect, hitCount++);
					buttons[3].copyBoundsFrom(formRect);
					buttons[3].paint(g);
				} else {
					buttons[3] = null;
				}
				specialWidth += closeButtonWidth;
			}
			// The label starts 20 pixels in, after the icon, and is drawn only when more than 36
			// pixels remain beyond the buttons. With w 180 and 60 pixels taken, the label gets
			// 100.
			if (w - specialWidth - 36 > 0) {
				drawLabel(g, x + 20, y + 2, w - specialWidth - 20,
						1, slot);
			}
		} else {
			// The mark needs 40 pixels, plus 20 more for the active item. Wider spaces centre a
			// 42-pixel span; spaces too narrow for the mark but at least 4 pixels wide fall back
			// to the default label.
			if (w - (selected ? 20 : 0) - 40 >= 0) {
				int aw = w - (selected ? 20 : 0);
				drawBrandMark(
						g,
						aw > 42 ? x + 4 + ((aw - 42) >> 1)
								: x + 4, y, selected ? 0x00FFFFFF : 0x00222222);
			} else if (w - 4 - (selected ? 20 : 0) >= 0) {
				drawLabel(g, x + 2, y + 2, w - 4 - (selected ? 20 : 0),
						-1, slot);
			}
		}

		// Button 1 is placed at the item's right end, so it moves with the active item.
		if (THJava.slotCount > 1 && selected && buttons[1] != null) {
			Rect r = new Rect(x + (index > 0 ? 1 : 0) + w - buttonSize, y
					+ (Math.abs(rowHeight - buttonSize) >> 1) - 1, buttonSize,
					buttonSize);
			hitAreas.insertElementAt(r, hitCount++);
			buttons[1].copyBoundsFrom(r);
			buttons[1].paint(g);
		}
	}

	// Draws a small four-glyph mark built from rectangles.
	private void drawBrandMark(Graphics g, int x, int y, int color) {
		g.setColor(color);
		// Centres the 10-pixel-tall mark within the widget's height. The glyphs advance 12, 12 and
		// 6 pixels, so the mark spans 40.
		int top = y + ((this.getHeight() - 10) >> 1);
		g.drawRect(x, top, 7, 5);
		g.drawRect(x + 1, top + 1, 5, 3);
		g.drawRect(x, top + 4, 9, 5);
		g.drawRect(x + 1, top + 5, 7, 3);
		x += 12;
		g.drawRect(x, top, 9, 9);
		g.drawRect(x + 1, top + 1, 7, 7);
		x += 12;
		g.fillRect(x, top, 2, 10);
		g.fillRect(x + 2, top + 8, 5, 2);
		x += 6;
		g.fillRect(x, top, 10, 2);
		g.fillRect(x + 4, top + 2, 2, 8);
	}

	/**
	 * Uses the same top as draw, but tests y from 0 down to that top plus the height. x is tested
	 * from 0 to the full width, with both ends inclusive.
	 */
	final boolean isInBar(int x, int y) {
		int py = Screen2.originOffset - rowHeight;

		if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit && Screen2.originOffset <= 0)
				|| (TabSlots.slotStates[THJava.activeSlot] & 1) != 0
				|| ProgressBar.busy[THJava.activeSlot]) {
			py = 0;
		}
		if (x >= 0 && x <= this.getWidth() && y >= 0
				&& y <= py + this.getHeight()) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored while an installed widget is active or the current page is loading. Only the first
	 * matching bit, in the order 2, 4, 8, 16, 32, acts.
	 */
	public final void onChanged(Widget source, int code) {
		if (InstalledWidget.isActive()
				|| (PageDecoder.currentPage != null && PageDecoder.currentPage.loading)) {
			return;
		}
		if ((code & 2) != 0) {
			THJava.app.handleCommand(THJava.activeSlot, 188);
			return;
		} else if ((code & 4) != 0) {
			THJava.app.handleCommand(THJava.activeSlot, 189);
			return;
		} else if ((code & 8) != 0) {
			// With state bit 1 set and 0x80 clear, this sends a fixed command to the slot.
			// Otherwise, if the slot is idle and 0x80 is clear, it reloads using the slot's
			// two-bit nav action.
			if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0
					&& (TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0) {
				THJava.sendCommand(THJava.activeSlot, "<url,www.home-page.example>\r\n");
				return;
			}
			if (!ProgressBar.busy[THJava.activeSlot] && (TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0) {
				// navState packs two bits per slot: slot 2 reads bits 4 and 5, so navState 0x30
				// gives action 3.
				int navAction = (PageDecoder.navState >> (THJava.activeSlot << 1)) & 3;
				Loader2.reload(navAction, true);
				return;
			}
		} else if ((code & 0x10) != 0) {
			// Form entries belong to the active item as of the last draw. A single entry is shown
			// directly; more than one opens a list menu of them.
			int idx = itemIndices[selectedIndex];
			int count = PageDecoder.history.formCounts[idx];

			if (count == 1) {
				BrowserStore.showFormValue(idx, 0);
				return;
			}
			Label[] menuItems = new Label[count];

			for (int i = 0; i < count; i++) {
				menuItems[i] = PageDecoder.history.formControls[idx][i];
			}
			new ListMenu(menuItems, 24, idx).onShow();
		} else if ((code & 0x20) != 0) {
			// Sub-type 1 gives strings 348 and 351, with 350 between them when currentSubFlags
			// exceeds 1; sub-type 2 gives only 349.
			if (THJava.currentSubType > 0) {
				int itemCount = 1;
				int idx = 0;

				if (THJava.currentSubType == 1) {
					itemCount = 2 + (THJava.currentSubFlags > 1 ? 1 : 0);
				}
				Label[] labels = new Label[itemCount];

				if (THJava.currentSubType == 1) {
					labels[idx++] = Strings.getString(348);
				}
				if (THJava.currentSubType == 2
						|| (THJava.currentSubType == 1 && THJava.currentSubFlags > 1)) {
					labels[idx++] = THJava.currentSubType == 2 ? Strings
							.getString(349) : Strings
							.getString(350);
				}
				if (THJava.currentSubType == 1) {
					labels[idx] = Strings.getString(351);
				}
				new ListMenu(labels, 43,
						itemIndices[selectedIndex]).onShow();
			}
		}
	}

	/**
	 * Acts only when nothing is focused and the bar is visible, on a fire press with a negative
	 * key code, or on the fire code itself when a QWERTY keyboard is present. The cursor is tested
	 * against buttons 0, 1, 2, 3 and 4 in that order. On a miss, a single-slot bar returns false
	 * and a multi-slot bar tries to switch to the item under the cursor. Any exception yields
	 * false.
	 */
	final boolean handleKeyPress(int code) {
		boolean handled = false;

		if (InstalledWidget.isActive()
				|| (PageDecoder.currentPage != null && PageDecoder.currentPage.loading)) {
			return false;
		}
		if (Screen2.focusedWidget == null && isPanelVisible()) {
			// Slots with any of state bits 0x80, 0x100, 0x200 or 0x400 leave the key to other
			// handlers, as do slots whose current node's view has type 2.
			if ((TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0) {
				return false;
			}
			int slotId = TabSlots.slotIds[THJava.activeSlot]
					& 0xffff;
			TabSlots node = TabSlots.findNode(THJava.activeSlot, slotId);

			if (TabSlots.headNodes[THJava.activeSlot] != null && node != null
					&& node.view != null && node.view.type == 2) {
				return false;
			}
			try {
				Screen2 canvas = THJava.app.getCanvas();

				if ((canvas.getGameAction(code) == Screen2.FIRE && code < 0)
						|| (THJava.hasQwertyKeyboard && code == Screen2.FIRE)) {
					int deviceX = canvas.cursorPosX;
					int deviceY = canvas.cursorPosY;

					// In a non-zero canvas mode with a positive origin offset, the offset is added
					// to the cursor y before it is compared with button bounds.
					if (canvas.mode != 0 && Screen2.originOffset > 0) {
						deviceY += Screen2.originOffset;
					}
					if (THJava.slotCount < THJava.maxSlots && buttons[0] != null
							&& buttons[0].containsPoint(deviceX, deviceY)) {
						handled = true;
					} else if (THJava.slotCount > 1
							&& buttons[1] != null
							&& buttons[1].containsPoint(deviceX, deviceY)) {
						handled = true;
					} else if (buttons[2] != null
							&& buttons[2].containsPoint(deviceX, deviceY)) {
						handled = true;
					} else if (THJava.slotPages[itemIndices[selectedIndex]] == null
							&& PageDecoder.history.formCounts[itemIndices[selectedIndex]] > 0
							&& buttons[3] != null
							&& buttons[3].containsPoint(deviceX, deviceY)) {
						handled = true;
					} else if ((TabSlots.slotSubTypes[itemIndices[selectedIndex]] & 0xffff) > 0
							&& buttons[4] != null
							&& (buttons[4].containsPoint(deviceX, deviceY))) {
						handled = true;
					} else if (THJava.slotCount <= 1) {
						return false;
					} else {
						handled = selectItemAt(deviceX, deviceY);
					}
				}
			} catch (Exception ex) {
				return false;
			}
		}
		return handled;
	}

	/**
	 * Gated the same way as handleKeyPress, but the buttons are tried in the order 2, 0, 3, 1, 4.
	 * A miss falls through to selectItemAt even with one slot; in that case it reports a hit only
	 * on the masthead or the active item.
	 */
	final boolean containsPoint(int x, int y) {
		boolean hit = false;

		if (InstalledWidget.isActive()
				|| (PageDecoder.currentPage != null && PageDecoder.currentPage.loading)) {
			return false;
		}
		if (Screen2.focusedWidget == null && isPanelVisible()) {
			if ((TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0
					|| (TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0) {
				return false;
			}
			int slotId = TabSlots.slotIds[THJava.activeSlot]
					& 0xffff;
			TabSlots node = TabSlots.findNode(THJava.activeSlot, slotId);

			if (TabSlots.headNodes[THJava.activeSlot] != null && node != null
					&& node.view != null && node.view.type == 2) {
				return false;
			}
			try {
				if (buttons[2] != null && buttons[2].containsPoint(x, y)) {
					hit = true;
				} else if (THJava.slotCount < THJava.maxSlots
						&& buttons[0] != null && buttons[0].containsPoint(x, y)) {
					hit = true;
				} else if (THJava.slotPages[itemIndices[selectedIndex]] == null
						&& PageDecoder.history.formCounts[itemIndices[selectedIndex]] > 0
						&& buttons[3] != null && buttons[3].containsPoint(x, y)) {
					hit = true;
				} else if (THJava.slotCount > 1
						&& buttons[1] != null
						&& buttons[1].containsPoint(x, y)) {
					hit = true;
				} else if ((TabSlots.slotSubTypes[itemIndices[selectedIndex]] & 0xffff) > 0
						&& buttons[4] != null
						&& buttons[4].containsPoint(x, y)) {
					hit = true;
				}
				if (hit) {
					return true;
				} else {
					hit = selectItemAt(x, y);
				}
			} catch (Exception ex) {
				return false;
			}
		}
		return hit;
	}

	/**
	 * Returns the active item's rectangle less button 1's 20 pixels, using widths recomputed here,
	 * though it still relies on itemIndices from draw. Height comes from the font selectFont picks
	 * for the canvas width (size 1 up to 160 pixels, otherwise 2), not from rowHeight. If the
	 * active slot is not in itemIndices, a full-width rectangle at 0,0 is returned.
	 */
	final Rect getSelectedBounds() {
		itemWidth = (THJava.app.getCanvas().getWidth()
				- (THJava.maxSlots < THJava.slotCount ? buttonSize : 0) - THJava.app
				.getCanvas().mastheadImage.getWidth()) >> 2;
		selectedWidth = (itemWidth << 1)
				+ (THJava.maxSlots - THJava.slotCount) * itemWidth
				- (THJava.slotCount < THJava.maxSlots ? buttonSize : 0);

		int x = THJava.app.getCanvas().mastheadImage.getWidth();
		int y = Screen2.originOffset - rowHeight;

		if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit && Screen2.originOffset <= 0)
				|| (TabSlots.slotStates[THJava.activeSlot] & 1) != 0
				|| ProgressBar.busy[THJava.activeSlot]) {
			y = 0;
		}
		int lf = PageDecoder.selectFont(
				THJava.app.getCanvas().getWidth() <= 160 ? 1
						: 2, false).getHeight();
		int h = Math.max(lf + 4, 20);

		for (int i = 0; i < THJava.slotCount; i++) {
			if (itemIndices[i] == THJava.activeSlot) {
				return new Rect(x, y, selectedWidth
						- (THJava.slotCount > 1 ? buttonSize : 0), h);
			} else {
				x += itemWidth;
			}
		}
		return new Rect(0, 0, THJava.app.getCanvas().getWidth(), h);
	}

	/**
	 * Returns a new Widget shaped like the chosen rectangle, an empty Widget when none is chosen,
	 * and null only when hitAreas is null. Areas are scanned in paint order, and the first one
	 * that contains the point, or whose right edge is at or beyond px, decides.
	 */
	final Widget findHitArea(int px, int py, int dir) {
		Widget bw = new Widget();

		if (hitAreas == null) {
			return null;
		}
		Rect r = null;

		// Pick the hit area under the point, or its neighbour in the given direction.
		for (int n = 0, total = hitAreas.size(); n < total; n++) {
			Rect r2 = (Rect) hitAreas.elementAt(n);

			if (px >= r2.left && px <= r2.right && py >= r2.top
					&& py <= r2.bottom) {
				// Inside an area, RIGHT moves to the next area and LEFT to the previous one,
				// staying put at either end. In a gap, RIGHT takes the area just reached, LEFT the
				// one before it, and any other direction chooses nothing. Example: with areas 0-40
				// and 41-90, px 60 with LEFT gives the 0-40 area.
				if (dir == Screen2.RIGHT && n + 1 < total) {
					r = (Rect) hitAreas.elementAt(n + 1);
				} else if (dir == Screen2.LEFT && n - 1 >= 0) {
					r = (Rect) hitAreas.elementAt(n - 1);
				} else {
					r = r2;
				}
				break;
			} else {
				if (r2.right < px) {
					continue;
				} else if (dir == Screen2.RIGHT) {
					r = r2;
				} else if (dir == Screen2.LEFT && n - 1 >= 0) {
					r = (Rect) hitAreas.elementAt(n - 1);
				}
				break;
			}
		}
		if (r != null) {
			bw = new Widget();
			bw.setBounds(r.left, r.top, r.width(), r.height());
		}
		return bw;
	}

	/**
	 * Walks the items using the widths from the last draw, starting after the masthead. A point on
	 * the masthead button or the active item counts as handled with no change; a point on another
	 * item switches from the active slot to that one. Ranges are inclusive at both ends, so a
	 * boundary x matches the left item first.
	 */
	private boolean selectItemAt(int x, int y) {
		if (!isInBar(x, y) || !isPanelVisible()) {
			return false;
		}
		int x1 = THJava.app.getCanvas().mastheadImage.getWidth();

		if (buttons[2] != null && buttons[2].contains(x, y)) {
			return true;
		}
		for (int n = 0; n < THJava.slotCount; n++) {
			int w = (itemIndices[n] == THJava.activeSlot ? selectedWidth : itemWidth);

			if (x >= x1 && x <= x1 + w) {
				if (selectedIndex > n) {
					TabSlots.switchTo((short) itemIndices[selectedIndex],
							(short) itemIndices[n]);
					return true;
				} else if (selectedIndex < n) {
					TabSlots.switchTo((short) itemIndices[selectedIndex],
							(short) itemIndices[n]);
					return true;
				} else if (selectedIndex == n) {
					return true;
				}
			}
			x1 += w;
		}
		return false;
	}

	/**
	 * Returns the button under the cursor, tested in the order 0, 1, 2, 3, 4. Failing that, it
	 * returns a new Widget covering the unselected item whose x range holds the cursor, at the
	 * bar's current top with rowHeight height; only the cursor x is checked for items. Returns
	 * null when the bar is hidden, when there is a single slot, or when nothing matches.
	 */
	final Widget getPressedTarget() {
		if (!isPanelVisible()) {
			return null;
		}
		Screen2 canvas = THJava.app.getCanvas();
		int rx = canvas.cursorPosX;
		int ry = canvas.cursorPosY;
		int idx = itemIndices[selectedIndex];

		if (THJava.slotCount < THJava.maxSlots && buttons[0] != null
				&& buttons[0].contains(rx, ry)) {
			return buttons[0];
		} else if (THJava.slotCount > 1 && buttons[1] != null
				&& buttons[1].contains(rx, ry)) {
			return buttons[1];
		} else if (buttons[2] != null && buttons[2].contains(rx, ry)) {
			return buttons[2];
		} else if (THJava.slotPages[idx] == null
				&& PageDecoder.history.formCounts[idx] > 0 && buttons[3] != null
				&& buttons[3].contains(rx, ry)) {

			return buttons[3];
		} else if ((TabSlots.slotSubTypes[idx] & 0xffff) > 0
				&& buttons[4] != null && buttons[4].contains(rx, ry)) {

			return buttons[4];
		}
		if (THJava.slotCount == 1) {
			return null;
		}
		Widget bw = new Widget();
		int x1 = THJava.app.getCanvas().mastheadImage.getWidth();
		int y = Screen2.originOffset - rowHeight;

		if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit && Screen2.originOffset <= 0)
				|| (TabSlots.slotStates[THJava.activeSlot] & 1) != 0
				|| ProgressBar.busy[THJava.activeSlot]) {
			y = 0;
		}
		for (int n = 0; n < THJava.slotCount; n++) {
			int w = (itemIndices[n] == THJava.activeSlot ? selectedWidth : itemWidth);

			if (rx >= x1 && rx <= x1 + w && itemIndices[n] != THJava.activeSlot) {
				bw.setBounds(x1, y, w, rowHeight);
				return bw;
			}
			x1 += w;
		}
		return null;
	}

	/**
	 * The bar counts as visible when the soft-key bar sits at its limit or the origin offset is
	 * positive.
	 */
	static boolean isPanelVisible() {
		if (!(SoftKeyBar.barTop == SoftKeyBar.barTopLimit || Screen2.originOffset > 0)) {
			return false;
		}
		return true;
	}
}
