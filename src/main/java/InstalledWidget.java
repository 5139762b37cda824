/*
 * Keeps two in-memory lists of widget entries: an installed list mirrored in the "installedwidget"
 * record store, and an available list filled from server data. Each entry is laid out and painted
 * as a card with an icon, a check mark and wrapped text. readFrom parses a tagged byte stream into
 * either list or applies single install changes, which go through setInstalled, saveStore and
 * loadStore to keep the record store in step. Class initialization loads the store and creates or
 * refreshes the placeholder entry with id 32000 before any list is rebuilt. layout must run before
 * draw, since draw paints the rows and lineCounts that layout builds, and static tooltip helpers
 * manage one animation thread and draw a description bubble for the focused entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class InstalledWidget
{
	/**
	 * Default icon for placeholder-style entries; the static block switches to the small variant
	 * on screens narrower than 200 pixels.
	 */
	private static String iconPath = "/WebAppStoreLarge.png";

	int id;
	private String title;
	private String description;
	Image icon;
	/**
	 * Raw icon bytes, kept so serialize can write them and layout can retry decoding when icon is
	 * null.
	 */
	byte[] iconData;
	/**
	 * State 6 marks placeholder-style entries: they get the default icon on load, no check mark,
	 * and a fallback tooltip text.
	 */
	int state;
	boolean installed;
	byte layoutMode = LAYOUT_MODE_BOTH;
	/**
	 * Wrapped text rows built by layout, title rows first and then description rows.
	 */
	private Vector lines;
	// low byte: number of title lines, next byte: number of description lines
	private int lineCounts;
	/**
	 * Cell size recorded by layout; draw uses it for the frame and icon centering, drawTooltip for
	 * the arrow and bubble placement.
	 */
	int width;
	int height;

	/**
	 * Compared with the version string in record 1 of the store and with the version sent by the
	 * server; loadStore and readFrom overwrite it with the versions they read.
	 */
	private static int storeVersion = 2;
	/**
	 * Bit 2 is set when the server reports a newer version than the cached store.
	 */
	private static byte flags = 0;
	/**
	 * Arrays grow in steps of three, so slots from the count up to the length may be null; the
	 * count, not the length, bounds every loop over them.
	 */
	static InstalledWidget installedWidgets[];
	static int installedCount;
	static InstalledWidget availableWidgets[];
	static int availableCount;
	/**
	 * Entry whose save hit a full record store, set by saveStore after it shows the error page.
	 */
	static InstalledWidget rejectedWidget = null;
	/**
	 * Entry with id 32000; readFrom puts it first whenever it rebuilds the installed list.
	 */
	private static InstalledWidget placeholderWidget = null;

	/**
	 * Loaded once at class initialization; draw uses the corner for selected frames and the check
	 * for installed entries.
	 */
	private static Image cornerImage = ImageItem.readImage("/corner.png");
	private static Image checkImage = ImageItem.readImage("/check.png");

	/**
	 * Runs loadStore before looking for id 32000, so a placeholder saved earlier keeps its stored
	 * icon bytes; either way its title and description come from string 276.
	 */
	static
	{
		if (THJava.app.getCanvas().screenWidth < 200)
		{
			iconPath = "/WebAppStoreSmall.png";
		}
		loadStore();
		// the placeholder entry is stored under id 32000
		widgetsLoaded = ((placeholderWidget = findById(32000, installedWidgets, installedCount)) != null);

		if (!InstalledWidget.widgetsLoaded)
		{
			// No stored placeholder exists, so one is built marked installed with the default
			// icon; it is not written to the store here.
			placeholderWidget = new InstalledWidget();
			placeholderWidget.state = 6;
			placeholderWidget.id = 32000;
			placeholderWidget.title = Strings.getString(276).toString();
			placeholderWidget.description = placeholderWidget.title;
			placeholderWidget.icon = ImageItem.readImage(iconPath);
			placeholderWidget.installed = true;
		}
		else if (placeholderWidget != null)
		{
			placeholderWidget.title = Strings.getString(276).toString();
			placeholderWidget.description = placeholderWidget.title;
		}
	}

	/**
	 * Reads the record layout written by serialize: int id, int state, boolean installed, two UTF
	 * strings, an int icon length and that many icon bytes. Any read error, or an icon length
	 * larger than the bytes left, yields null so loadStore skips the record; an icon that fails to
	 * decode keeps its bytes and a null icon, which layout retries.
	 */
	private static InstalledWidget deserialize(byte[] b)
	{
		if (b == null)
		{
			return null;
		}
		InstalledWidget w = new InstalledWidget();
		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
			w.id = input.readInt();
			w.state = input.readInt();
			w.installed = input.readBoolean();
			w.title = input.readUTF();
			w.description = input.readUTF();
			int count = input.readInt();
			if (count > input.available())
			{
				throw new EOFException();
			}
			if (count > 0)
			{
				w.iconData = new byte[count];
				input.read(w.iconData);
				try
				{
					w.icon = Image.createImage(w.iconData, 0, count);
				}
				catch (Exception ex)
				{
				}
			}
			input.close();
		}
		catch (Exception ex)
		{
			w = null;
		}
		return w;
	}

	/**
	 * Writes the layout deserialize reads, with a zero length when there are no icon bytes; any
	 * write error returns null.
	 */
	private byte[] serialize()
	{
		byte data[] = null;
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream(256);
			DataOutputStream out = new DataOutputStream(output);
			out.writeInt(id);
			out.writeInt(state);
			out.writeBoolean(installed);
			out.writeUTF(title);
			out.writeUTF(description);
			if (iconData == null)
			{
				out.writeInt(0);
			}
			else
			{
				out.writeInt(iconData.length);
				out.write(iconData);
			}
			out.flush();
			data = output.toByteArray();
			out.close();
		}
		catch (Exception ex)
		{
		}
		return data;
	}

	public InstalledWidget()
	{
		lines = new Vector();
		lines.trimToSize();
	}

	/**
	 * Rebuilds the wrapped text rows and the cell height. In mode 0 text wraps at lineOffset and
	 * the height is lineOffset + 26, without the text; mode 2 wraps at width - 26 and adds one
	 * normal-font line height per row; mode 3 and any other mode build no rows. Example in mode 2
	 * with lineOffset 40, line height 12 and 5 rows: height is 40 + 60 + 26 = 126.
	 */
	final void layout(int width, int height, byte layoutMode)
	{
		BitmapFont normalFont = PageDecoder.selectFont(PageDecoder.sizes[1], false);
		BitmapFont boldFont = PageDecoder.selectFont(PageDecoder.sizes[1], true);

		// Entries loaded with undecodable icon bytes get another decode attempt here; a failure
		// leaves the icon null.
		if (icon == null && iconData != null)
		{
			try
			{
				icon = Image.createImage(iconData, 0, iconData.length);
			}
			catch (Exception e)
			{
				icon = null;
			}
		}
		this.width = width;
		this.height = height;
		width -= 26;
		int wrapWidth = lineOffset;
		height = lineOffset;
		this.layoutMode = layoutMode;
		if (lines == null)
		{
			lines = new Vector();
		}
		else
		{
			lines.removeAllElements();
		}
		if (this.layoutMode == LAYOUT_MODE_BOTH ||
			this.layoutMode == LAYOUT_MODE_MEASURE_ONLY ||
			this.layoutMode == LAYOUT_MODE_MEASURE_ICON_ONLY)
		{
			if (this.layoutMode == LAYOUT_MODE_MEASURE_ONLY)
			{
				wrapWidth = width;
			}
			if (this.layoutMode != LAYOUT_MODE_MEASURE_ICON_ONLY)
			{
				if (title != null)
				{
					lines = Drawing.wrapText(title, wrapWidth, boldFont, lines);
					lineCounts = lines.size();
				}
				if (description != null)
				{
					lines = Drawing.wrapText(description, wrapWidth, normalFont, lines);
					// The low byte keeps the title row count and the next byte the description
					// rows; 2 title rows and 3 description rows give 0x0302.
					lineCounts |= ((lines.size() - lineCounts) << 8);
				}
			}
			if (this.layoutMode == LAYOUT_MODE_MEASURE_ONLY)
			{
				// Every row is measured with the normal font's line height, title rows included.
				height += (normalFont.getLineHeight() * lines.size());
			}
		}
		lines.trimToSize();
		height += 26;
		this.height = height;
	}

	/**
	 * True only while a page is current and its type is 2.
	 */
	public static boolean isActive()
	{
		return ((PageDecoder.currentPage != null && PageDecoder.currentPage.type == 2));
	}

	/**
	 * Paints the card at (x, y) using the size from layout. Selected cards are inset by 3 pixels
	 * and framed with four gradient bands, rotated corner images and a blue fill; others get a
	 * white fill. Content then starts 13 pixels further in.
	 */
	final void draw(Graphics g, int x, int y, boolean selected)
	{
		if (PageDecoder.sizes == null)
		{
			return;
		}

		BitmapFont normalFont = PageDecoder.selectFont(PageDecoder.sizes[1], false);
		BitmapFont boldFont = PageDecoder.selectFont(PageDecoder.sizes[1], true);

		int oldcolor = g.getColor();

		if (selected)
		{
			x += 3;
			y += 3;
			int w = width - 6;
			int h = height - 6;

			Drawing.drawGradient(g, x + 10, y, w - 20, 10, 0x869edb, 0x3b70cd, 0, 0, 0);
			Drawing.drawGradient(g, x, y + 10, 10, h - 20, 0x869edb, 0x3b70cd, 0, 0, 1);
			Drawing.drawGradient(g, x + w - 10, y + 10, 10, h - 20, 0x3b70cd, 0x869edb, 0, 0, 1);
			Drawing.drawGradient(g, x + 10, y + h - 10, w - 20, 10, 0x3b70cd, 0x869edb, 0, 0, 0);

			int ch = cornerImage.getHeight();
			int cw = cornerImage.getWidth();
			g.drawRegion(cornerImage, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cw, ch, Sprite.TRANS_ROT90, x + w - 10, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + w - 10, y + h - 10, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cw, ch, Sprite.TRANS_ROT270, x, y + h - 10, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x3b70cd);
			g.fillRect(x + 10, y + 10, w - 20, h - 20);
			Drawing.drawRaisedBorder(g, x + 4, y + 4, w - 4, h - 4);
		}
		else
		{
			g.setColor(0xffffff);
			g.fillRect(x, y, width, height);
			Drawing.drawRaisedBorder(g, x + 4, y + 4, width - 8, height - 8);
		}
		x += 13;
		y += 13;
		if (icon != null)
		{
			// Centers the icon within width - 20 pixels.
			g.drawImage(icon, x + ((width - 20 - icon.getWidth()) >> 1), y, Graphics.TOP | Graphics.LEFT);
		}
		// The check mark overlays the icon only for installed, non-placeholder entries while the
		// active panel has list type 35 and no focused item; it is centered on the icon's width
		// when there is an icon.
		if (installed)
		{
			if (AccountList.activePanel != null)
			{
				if (AccountList.activePanel.listType == 35 && state != 6)
				{
					if (AccountList.activePanel.focusItem == null)
					{
						if (checkImage != null)
						{
							g.drawImage(checkImage, x + ((width - 20 - (icon != null ? icon.getWidth() : checkImage.getWidth())) >> 1), y, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		y += lineOffset;

		g.setColor(0);
		BitmapFont font = boldFont;
		int lineHeight = boldFont.getLineHeight();

		for (int i = 0; i < lines.size(); ++i)
		{
			// Rows before index (lineCounts & 0xff) are title rows in bold; from there on the
			// normal font is used.
			if (i == (lineCounts & 0xff))
			{
				font = normalFont;
				lineHeight = normalFont.getLineHeight();
			}
			font.drawText(g, BitmapFont.encode((String) lines.elementAt(i)), x, y + font.getBaseline());
			y += lineHeight;
		}
		g.setColor(oldcolor);
	}

	/**
	 * Draws the description as white text on a dark bubble with a pointer arrow. Text is wrapped
	 * to the screen width minus 20 and tabs become line breaks. The bubble width is the widest
	 * newline-terminated segment plus 5, and its height is (newlines + 1) font heights plus 5.
	 */
	final void drawTooltip(Graphics g)
	{
		Screen2 c = THJava.app.getCanvas();
		String release_note = description;
		if (state == 6 && (release_note == null || release_note.length() <= 0))
		{
			release_note = Strings.getString(276).toString();
		}

		int x = c.scrollX;
		int y = c.scrollY + (height >> 1);

		int h, w;

		int max_width = c.screenWidth - 20;

		Font font = SoftKeyBar.createFont(Font.STYLE_PLAIN);

		release_note = Drawing.insertBreaks(release_note, max_width, font);
		release_note = release_note.replace('\t', '\n');
		int line_width = 0;
		int line_start = 0;
		int line_end;
		// Without any line break the width is the text width plus 5, capped at max_width.
		if ((line_end = release_note.indexOf('\n')) == -1)
		{
			line_width = Math.min(max_width, font.stringWidth(release_note) + 5);
		}
		h = 0;
		while (line_end != -1)
		{
			line_width = Math.max(line_width, font.stringWidth(release_note.substring(line_start, line_end)) + 5);
			h++;
			line_start = line_end;
			line_end = release_note.indexOf("\n", line_end + 1);
		}

		int txth = h + 1;

		Attachment item = null;
		if (Screen2.focusedWidget instanceof Attachment)
		{
			item = (Attachment) Screen2.focusedWidget;
		}
		// topmost position the tooltip may be moved up to
		int minY = y;
		// With a focused attachment the bubble sits just below the item in screen coordinates, and
		// minY limits how far it may later be moved up.
		if (item != null)
		{
			x = item.left - c.scrollX + c.offsetX;
			y = item.top - c.scrollY + c.scrollOffsetY + height;
			minY = y - height + 13;
		}
		int ix = x + (width >> 1);
		int iy = y - 13;

		h = txth * font.getHeight() + 5;
		// move the tooltip up when it would cover the soft key bar

		int bottom = c.screenHeight - SoftKeyBar.barHeight;
		// Example: bottom 300, y 280 and h 50 give dy = -30, so the bubble moves to 250 if that is
		// still below minY, and the arrow moves with it.
		if (y + h > bottom)
		{
			int dy = bottom - (y + h);
			if (y + dy > minY)
			{
				y += dy;
				iy = y - 13;
			}
		}

		w = line_width;

		// Shifts the bubble left so its right edge plus 2 pixels stays on screen.
		if (x + w + 2 > c.screenWidth)
		{
			x += (c.screenWidth - (x + w + 2));
		}

		// draw the pointer arrow
		g.drawRegion(c.allIcons, 0, 0, 10, 13, Sprite.TRANS_NONE, ix, iy, 0);

		int currentClipX = g.getClipX();
		int currentClipY = g.getClipY();
		int currentClipWidth = g.getClipWidth();
		int currentClipHeight = g.getClipHeight();
		g.setClip(x - 1, y - 1, w + 2, h + 2);

		// Without alpha support (bit 2 of alphaCaps clear) the background is opaque black;
		// otherwise a one-pixel column of half-transparent black is tiled across the box.
		if ((Screen2.alphaCaps & 2) == 0)
		{
			g.setColor(0);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
		}
		else
		{
			int pixels[] = new int[h];
			for (int i = 0; i < h; ++i)
			{
				pixels[i] = 0x80000000;
			}
			Image img = Image.createRGBImage(pixels, 1, h, true);
			Screen2.drawTiled(g, img, null, x - 1, y - 1, w + 2, h + 2);
		}

		int oldColor = g.getColor();
		Font orgFont = g.getFont();
		g.setFont(font);

		g.setColor(0xffffff);

		// Draws each line and steps down one font height; the text after the last break is drawn
		// last.
		do
		{
			int endline = release_note.indexOf('\n');
			if (endline >= 0)
			{
				g.drawString(release_note.substring(0, endline), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
				release_note = release_note.substring(endline + 1);
				y += font.getHeight();
			}
			else
			{
				g.drawString(release_note, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
		while (true);
		// Restores the clip, color and font saved earlier so later painting is unaffected.
		g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
		g.setColor(oldColor);
		g.setFont(orgFont);
	}

	/**
	 * Sets the installed flag of the entry with this id in the given list and persists it.
	 * Installing appends the entry's record to the store and reverts the flag if saving fails.
	 * Uninstalling from the installed list first reloads the store into that list, clears the flag
	 * in the available list too, removes the entry and rewrites the whole store; the reloaded list
	 * is then dropped, leaving installedWidgets null and the count 0. Uninstalling in the
	 * available list only clears the flag.
	 */
	private static void setInstalled(int id, boolean installed, InstalledWidget widgetArray[], int count)
	{
		int i = 0;
		boolean isTempWidgets = false;
		if (!installed && widgetArray == installedWidgets)
		{
			isTempWidgets = true;
			// loadStore merges stored records into the current installed list, because addWidget
			// skips ids already present.
			loadStore();
			widgetArray = installedWidgets;
			count = installedCount;
		}
		for (i = 0; i < count; ++i)
		{
			if (id == widgetArray[i].id)
			{
				widgetArray[i].installed = installed;
				break;
			}
		}

		// i equals count when no entry has the id, and then nothing is saved or removed.
		if (i < count)
		{
			if (installed)
			{
				if (!saveStore(widgetArray[i], false))
				{
					widgetArray[i].installed = false;
					return;
				}
			}
			else
			{
				if (widgetArray != availableWidgets)
				{
					if (availableWidgets != null)
					{
						setInstalled(id, installed, availableWidgets, availableCount);
					}
					removeWidget(widgetArray[i], true);
					saveStore(null, false);
				}
			}
		}
		if (isTempWidgets)
		{
			installedWidgets = null;
			installedCount = 0;
		}
	}

	/**
	 * Gives the placeholder the received icon bytes, rewrites the store with it as the first
	 * widget record, then empties the installed list and reloads it from the store. Since
	 * addWidget puts it in the installed list, saveStore writes it twice; the reload keeps one
	 * copy because addWidget skips repeated ids.
	 */
	static void loadPlaceholder(byte b[])
	{
		try
		{
			placeholderWidget.iconData = b;
			placeholderWidget.icon = ImageItem.decodeImage(b);
			addWidget(placeholderWidget, true);
			saveStore(placeholderWidget, true);
			installedCount = 0;
			installedWidgets = null;
			loadStore();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * With a widget and init false, appends one serialized record, creating the store if needed.
	 * With a null widget or init true, deletes the store and rebuilds it: record 1 holds
	 * storeVersion as a decimal string, then the given widget when init is true, then every
	 * installed entry. A full store shows an error page and remembers the widget in
	 * rejectedWidget; any failure returns false, and the store is closed in every case.
	 */
	private static boolean saveStore(InstalledWidget widget, boolean init)
	{
		boolean ok = true;

		if (widget == null || init)
		{
			try
			{
				RecordStore.deleteRecordStore("installedwidget");
			}
			catch (Exception ex)
			{
			}
		}
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("installedwidget", true);

			if (widget == null || init)
			{
				int count = installedCount;
				byte b[] = String.valueOf(storeVersion).getBytes();
				store.addRecord(b, 0, b.length);

				if (init)
				{
					System.out.println(">>>>>>>>>>>widget id:" + widget.id);
					b = widget.serialize();
					store.addRecord(b, 0, b.length);
				}
				for (int i = 0; i < count; ++i)
				{
					b = installedWidgets[i].serialize();
					store.addRecord(b, 0, b.length);
				}
			}
			else
			{
				byte b[] = widget.serialize();
				store.addRecord(b, 0, b.length);
			}
		}
		catch (RecordStoreFullException e)
		{
			PageLoader.create(Strings.getString(58), Strings.getString(57), 1, 182, 0, THJava.activeSlot);
			rejectedWidget = widget;
			ok = false;
		}
		catch (Exception ex)
		{
			ok = false;
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception ex1)
			{
			}
		}
		return ok;
	}

	static boolean widgetsLoaded;

	/**
	 * Reads the store back into the installed list. Record 1 must parse as a version at least
	 * storeVersion, and records from 2 on are deserialized, with unreadable ones skipped and
	 * duplicate ids dropped by addWidget. An older version marks the store for deletion after
	 * closing, and storeVersion takes the stored value; with storeVersion 2 and record "1",
	 * nothing is loaded, the store is deleted and storeVersion becomes 1. A missing store or an
	 * unparsable version returns false.
	 */
	static boolean loadStore()
	{
		boolean ok = true;
		boolean corrupted = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("installedwidget", false);
			int num_recs = store.getNumRecords();
			int version = 0;
			int rec_id = 1;
			// an outdated store is deleted once it is closed
			if ((version = Integer.parseInt(new String(store.getRecord(rec_id++)))) < storeVersion)
			{
				corrupted = true;
			}
			else
			{
				while (rec_id <= num_recs)
				{
					byte b[] = store.getRecord(rec_id++);
					InstalledWidget w = deserialize(b);
					if (w != null)
					{
						// Placeholder-style entries stored without icon bytes get the default
						// icon.
						if (w.state == 6 && w.icon == null)
						{
							w.icon = ImageItem.readImage(iconPath);
						}
						addWidget(w, true);
					}
				}
			}
			storeVersion = version;
		}
		catch (Exception ex)
		{
			ok = false;
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}

				if (corrupted)
				{
					RecordStore.deleteRecordStore("installedwidget");
				}
			}
			catch (Exception ex)
			{
			}
		}
		return ok;
	}

	/**
	 * Appends to the installed or available list unless an entry with the same id is already
	 * there. The array starts at 3 slots and grows by 3 when full; a full 3-slot array is copied
	 * into a 6-slot one before the fourth entry is stored.
	 */
	private static void addWidget(InstalledWidget widget, boolean isInstalled)
	{
		int i = 0;
		InstalledWidget temp[] = null;
		int count = 0;
		if (isInstalled)
		{
			temp = installedWidgets;
			count = installedCount;
		}
		else
		{
			temp = availableWidgets;
			count = availableCount;
		}
		for (i = 0; i < count; i++)
		{
			if (widget.id == temp[i].id)
			{
				return;
			}
		}
		if (temp == null)
		{
			temp = new InstalledWidget[3];
		}
		else if (count == temp.length)
		{
			InstalledWidget arr[] = new InstalledWidget[count + 3];
			for (i = 0; i < count; ++i)
			{
				arr[i] = temp[i];
			}
			temp = arr;
		}
		temp[count++] = widget;

		if (!isInstalled)
		{
			availableWidgets = temp;
			availableCount = count;
		}
		else
		{
			installedWidgets = temp;
			installedCount = count;
		}
	}

	/**
	 * Matches by object identity, not id, shifts later entries down one slot and nulls the freed
	 * last slot; an entry not in the list leaves it unchanged.
	 */
	private static void removeWidget(InstalledWidget widget, boolean isInstalled)
	{
		if (widget != null)
		{
			InstalledWidget temp[] = null;
			int count = 0;
			if (isInstalled)
			{
				temp = installedWidgets;
				count = installedCount;
			}
			else
			{
				temp = availableWidgets;
				count = availableCount;
			}

			for (int i = 0; i < count; i++)
			{
				if (widget == temp[i])
				{
					for (i = i + 1; i < count; ++i)
					{
						temp[i - 1] = temp[i];
					}
					count--;
					temp[count] = null;
					break;
				}
			}
			if (!isInstalled)
			{
				availableWidgets = temp;
				availableCount = count;
			}
			else
			{
				installedWidgets = temp;
				installedCount = count;
			}
		}
	}

	/**
	 * Sent by the server at the start of a list read and -1 until then; layout uses it as the mode
	 * 0 wrap width and the starting height, and draw as the vertical offset of the text.
	 */
	static int lineOffset = -1;

	// 7 bits per byte, most significant first; a byte with the high bit set ends the value
	private static int readVarInt(ByteSource source)
	{
		int value = 0;
		byte data = 0;
		do
		{
			data = source.readByte();
			// Example: bytes 0x01 then 0x85 give (1 << 7) | 5 = 133.
			value = (value << 7) | (data & 0x7f);
		}
		while ((data & 0x80) == 0);

		return value;
	}

	// a length prefix never exceeds the bytes still left in the source
	private static int readLength(ByteSource source)
	{
		int len = readVarInt(source);
		// A negative result, which can occur when many groups shift into the sign bit, is rejected
		// along with over-long ones.
		if (len < 0 || len > source.remaining)
		{
			throw new IllegalArgumentException();
		}
		return len;
	}

	/**
	 * Parses one server message. The first byte picks the target: 0 and 1 carry lineOffset and a
	 * version and then reset the available or installed list, while 3 and 4 change the installed
	 * flag of single entries. Tagged ops follow until a 0xFF byte: 0 starts an entry by id, 1 sets
	 * state, 2 title, 5 description, 3 icon bytes, 4 installed flag, and 6 turns on edit mode.
	 * Unknown tags carry no payload and are skipped.
	 */
	static void readFrom(ByteSource source)
	{
		InstalledWidget widget = null;
		boolean edit = false;
		int wgId = -1;
		byte entryType = -1;
		try
		{
			byte op = 0;
			// 1 fills the installed list, 0 the available list, 3 and 4 update single entries
			entryType = source.readByte();

			if (entryType == 1 || entryType == 0)
			{
				lineOffset = readVarInt(source);

				int version = readVarInt(source);
				if (entryType == 0 && version > storeVersion)
				{
					// a newer version invalidates the cached store
					try
					{
						RecordStore.deleteRecordStore("installedwidget");
					}
					catch (Exception ex)
					{
					}
					flags |= 2;
				}
				storeVersion = version;
			}

			if (entryType == 1)
			{
				installedCount = 0;
				installedWidgets = null;

				// The installed list is rebuilt with the placeholder as its first entry.
				addWidget(placeholderWidget, true);
			}
			else if (entryType == 0)
			{
				availableCount = 0;
				availableWidgets = null;
			}

			long totalLength = source.remaining;
			while (op != -1)
			{
				op = source.readByte();
				switch (op)
				{
					case 0:
					{
						wgId = readVarInt(source);
						// In edit mode later ids only change which entry op 3 looks up, and fields
						// keep going to the current widget object; for types 3 and 4 new entries
						// are not put in any list.
						if (!edit)
						{
							widget = new InstalledWidget();
							if (entryType == 1 || entryType == 0)
							{
								addWidget(widget, (entryType == 1));
							}
							widget.id = wgId;
						}
						try
						{
							// Progress is the percentage of the message consumed plus the slot's
							// current value, applied only below 100; 250 of 1000 bytes read with a
							// current value of 40 gives 65. Errors here do not stop parsing.
							int currentProgress = (int) (((totalLength - source.remaining) * 100) / totalLength);
							currentProgress += THJava.app.progressBar.value[THJava.activeSlot];
							if (currentProgress < 100)
							{
								THJava.app.progressBar.setProgress(THJava.activeSlot, currentProgress);
							}
						}
						catch (Exception ex)
						{
						}
					}
					break;

					case 2:
					{
						int len = readLength(source);
						byte b[] = new byte[len];
						source.readBytes(b);
						widget.title = BitmapFont.decode(b);
					}
					break;

					case 5:
					{
						int len = readLength(source);
						byte b[] = new byte[len];
						source.readBytes(b);
						widget.description = BitmapFont.decode(b);
					}
					break;

					case 3:
					{
						int len = readLength(source);
						byte b[] = new byte[len];
						source.readBytes(b);
						// The icon goes to the entry with the last id read, searching only the
						// list chosen by type 0 or 1, and that entry becomes the target of later
						// ops.
						widget = null;
						if (entryType == 0)
						{
							widget = findById(wgId, availableWidgets, availableCount);
						}
						else if (entryType == 1)
						{
							widget = findById(wgId, installedWidgets, installedCount);
						}
						if (widget != null)
						{
							widget.iconData = b;
							try
							{
								widget.icon = Image.createImage(b, 0, len);
							}
							catch (Exception e)
							{
							}
						}
					}
					break;

					case 1:
						widget.state = readVarInt(source);
						break;

					case 6:
						edit = true;
						break;

					case 4:
					{
						widget.installed = (readVarInt(source) == 1);
						// Type 3 applies the flag through the available list; type 4 applies it
						// through the installed list and then clears the flag on the available
						// entry with the same id.
						if (entryType == 3)
						{
							setInstalled(widget.id, widget.installed, availableWidgets, availableCount);
						}
						else if (entryType == 4)
						{
							setInstalled(widget.id, widget.installed, installedWidgets, installedCount);
							for (int i = 0; i < availableCount; ++i)
							{
								if (availableWidgets[i].id == widget.id)
								{
									availableWidgets[i].installed = false;
									break;
								}
							}
						}
					}
					break;

					default:
						break;
				}
			}
			// A full installed-list read is persisted by rewriting the whole store.
			if (entryType == 1)
			{
				saveStore(null, false);
			}
		}
		catch (Exception ex)
		{
			// The partially built entry is removed from its list for installed-list reads, or for
			// available-list reads outside edit mode, and the exception is passed on.
			if (widget != null)
			{
				if (edit == false && entryType == 0 || entryType == 1)
				{
					removeWidget(widget, (entryType == 1));
				}
			}
			throw ex;
		}
	}

	private static InstalledWidget findById(int id, InstalledWidget arr[], int count)
	{
		for (int i = 0; i < count; ++i)
		{
			if (id == arr[i].id)
			{
				return arr[i];
			}
		}
		return null;
	}

	/**
	 * Builds a status line "<WG code ...>" ended by CR LF. Codes 0 and 1 add the screen width and
	 * the height minus the action bar row, 3 and 4 the entry id, and 2 the size, id and state;
	 * code 4 for id 17 gives "<WG 4 17>\r\n".
	 */
	static String buildStatusString(InstalledWidget wg, int code)
	{
		String status = "<WG " + code;
		if (code == 0 || code == 1)
		{
			status += (" " + THJava.app.getCanvas().getScreenWidth() + " " + (THJava.app.getCanvas().getScreenHeight() - ActionBar.rowHeight));
		}
		if ((code == 3 || code == 4) && wg != null)
		{
			status += (" " + wg.id);
		}
		if (code == 2 && wg != null)
		{
			status += (" " + THJava.app.getCanvas().getScreenWidth() + " " + (THJava.app.getCanvas().getScreenHeight() - ActionBar.rowHeight) + " " + wg.id + " " + wg.state);
		}
		status += (">\r\n");
		return status;
	}

	static void sendStatus(InstalledWidget wg)
	{
		THJava.sendCommand(THJava.activeSlot, buildStatusString(wg, 4));
	}

	static boolean isTooltipEnabled()
	{
		if (AccountList.activePanel != null && AccountList.activePanel.mode == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stops any running tooltip thread first and waits for it to end, so only one exists at a
	 * time.
	 */
	static void startTooltipThread()
	{
		System.out.println("Starting tooltip thread");
		if (tooltipThread != null)
		{
			stopTooltipThread();
		}
		tooltipThread = new AnimationThread(THJava.app.getCanvas(), (byte) 8);
		tooltipThread.start();
	}

	static AnimationThread tooltipThread = null;
	static boolean tooltipRunning = false;
	static InstalledWidget tooltipWidget = null;

	/**
	 * Returns the entry painted by the focused attachment only when bit 1 of the active slot's
	 * state is set and the active panel is in mode 1 with no focused item; otherwise null.
	 */
	static InstalledWidget getTooltipTarget()
	{
		if (((TabSlots.slotStates[THJava.activeSlot]) & 1) != 0)
		{
			if (Screen2.focusedWidget instanceof Attachment)
			{
				if (((Attachment) Screen2.focusedWidget).painter != null)
				{
					if (AccountList.activePanel != null && AccountList.activePanel.mode == 1)
					{
						if (AccountList.activePanel.focusItem == null)
						{
							return ((Attachment) Screen2.focusedWidget).painter;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clears tooltipRunning and wakes the thread without stopping it, unlike stopTooltipThread.
	 */
	static void cancelTooltip()
	{
		if (tooltipThread != null)
		{
			tooltipRunning = false;
			Drawing.notifyOn(tooltipThread, tooltipThread);
		}
	}

	/**
	 * Blocks the caller, polling every 50 ms, until the thread has ended, then drops the thread
	 * and target references.
	 */
	static void stopTooltipThread()
	{
		if (tooltipThread != null)
		{
			System.out.println(">>>>Stopping tooltip thread");
			tooltipRunning = false;
			tooltipThread.stopped = true;
			Drawing.notifyOn(tooltipThread, tooltipThread);
			while (tooltipThread.isAlive())
			{
				Drawing.sleep(50);
			}
			tooltipThread = null;
			tooltipWidget = null;
		}
	}

	/**
	 * Empties only the available list; installed entries and the store are untouched.
	 */
	static void clear()
	{
		availableWidgets = null;
		availableCount = 0;
	}

	/**
	 * Checks only the available list for an entry flagged installed.
	 */
	static boolean hasInstalled()
	{
		for (int i = 0; i < availableCount; ++i)
		{
			if (availableWidgets[i].installed)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Modes for layout; any other value builds no text rows.
	 */
	static final byte LAYOUT_MODE_BOTH = 0;
	static final byte LAYOUT_MODE_MEASURE_ONLY = 2;
	static final byte LAYOUT_MODE_MEASURE_ICON_ONLY = 3;
}
