import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class Screen2 extends Canvas implements CommandListener {

	public static Object lock = new Object();
	public static int flags = 0;

	private static int counter = 0;
	public static boolean paused = false;
	public static boolean dragging = false;

	private boolean initialized = false;
	private int lastState = 0;
	private boolean dragging2 = false;
	private boolean cursorActive = false;

	public static ScrollBar activeBar = null;
	public static boolean busy = false;
	private Rect viewRect = new Rect(0, 0, 0, 0);
	public static byte layoutMode;

	private boolean ignoreInput = false;
	private boolean needsLayout = false;
	private Triangle dialog = null;
	public boolean dirty = false;
	public static boolean hideMenu = false;
	public boolean autoScroll = true;
	public static boolean busy2 = false;
	static boolean ready = false;

	private int keyCode = 0;
	public boolean dirty2 = false;

	private long elapsedMs = 0;
	private long frameStartTime = 0;
	private long longPressMs = 250;
	private int pageIndex = 1;
	private int repeatStep = 0;
	private int lastRepeatKey = 0;
	private int pageCount = 0;

	private Command firstCommand;
	private Command secondCommand;
	private Command backCommand;
	private Command backCommand2;
	private Command downCommand;
	private Command actionCommand;

	public static int lastMenuIndex = 0;

	public Image overlayImage = null;
	private boolean keysEnabled = true;
	public static int gameHeight = 10;
	public static int gameWidth = 14;

	public int mode;
	public Image buffer;
	private static int scaleNum = 2;
	private static int scaleDen = 1;
	public int mapWidth;
	public int mapHeight;
	private int bufferWidth;
	public int bottomLimit;
	public int screenWidth;
	public int screenHeight;
	private int cellWidth;
	private int cellHeight;
	private static int clampY;
	public int contentWidth;
	public int contentHeight;
	public int splitY;
	public int bottomLimit2;
	public int offsetX;
	public int scrollOffsetY;
	private int gridSize;
	private int extraHeight;
	private int maxScrollY;
	private int bandX;
	private int bandY;
	private int bandHeight;
	private int bandWidthBase;
	private int bandSpan;
	private int rowCount;
	private int colCount;
	private int cursorX;
	private int cursorX2;
	private int cursorY;
	private int firstVisible;
	private int lastCursorY;
	private int maxPaintedWidth;
	private int maxPaintedHeight;
	boolean keyLocked = false;
	private boolean inHandler = false;

	Image allIcons = ImageItem.readImage("/all.png");
	Image favIcons = ImageItem.readImage("/fav.png");

	public static Image rssIcon = ImageItem.readImage("/rss.png");
	public static Image popupImage = ImageItem.readImage("/popup.png");
	Image defaultFavIcon = favIcons;
	Image mastheadImage = ImageItem.readImage("/masthead.png");
	Image boarderImage = ImageItem.readImage("/mhboarder.png");
	Image tfImage = ImageItem.readImage("/tf.png");
	Image folderImage = ImageItem.readImage("/folderImage.png");
	Image faviconImage = ImageItem.readImage("/favicon.png");
	Image searchImage = ImageItem.readImage("/search.png");
	public static Image finalImage = ImageItem.readImage("/final.png");

	int cursorX3 = 0;
	int cursorY2 = 0;

	private int dragStartX = 0;
	private int dragStartY = 0;
	private int cooldown = 8;
	private int actionCode = 0;

	private int pageY = 0;
	private int anchorX = 0;
	private int anchorY = 0;
	private int gestureTicks = 0;

	private int clampedY = 0;
	private int clampedX = 0;
	public int scrollX = 0;
	public int scrollY = 0;
	public static int cursorMode = 0;
	public static Widget currentScreen = null;
	boolean isLocked = false;
	public boolean actionPending = false;

	public static boolean autoRedraw = false;
	public static boolean bufferDirty = true;
	static int originOffset = 0;

	private boolean clickConsumed = false;
	private int delay = 0;
	private Timer repaintTimer = new Timer();
	private TimerTick timerTask = null;
	private Image offscreenImage = Image.createImage(50, 50);
	private Graphics offscreenGraphics = offscreenImage.getGraphics();
	private byte navMode = 0;
	public static ScrollBar horizontalScrollbar;
	public static ScrollBar horizontalBar;
	private static int activeBarIndex = 0;
	public Image backBuffer = null;
	public Sprite cursorSprite = null;
	private Graphics cachedGraphics = null;
	private boolean buffered = false;
	int fontStatus = 0;
	private byte cursorFrame = 0;

	private static int[] pixelBuffer = null;
	private static int pixelBufferSize = 0;
	private static int[] rowBuffer = null;
	private static int lastRepeat = 0;
	private static int leftWeight = 0;
	private static int loadGeneration = 0;
	static byte connectionType = 0;
	static boolean offline = false;
	private static long lastKeyTime = 0;
	public boolean confirmPending = false;
	static byte keyMode = 0;
	public Rect dirtyRect = null;

	static String homeUrl = "";
	static byte bookmarkMode = 0;
	byte stateFlag = 0;
	private int lastX = 0;
	private int lastY = 0;
	static Overlay overlay = null;

	static {
		// Built at class load and never read.
		int[][] pairs = { { 0, 45 }, { 0, 115 }, { 100, 51 }, { 0, 62 }, { 90, 103 }, { 90, 48 }, { 90, 115 },
				{ 184, 287 }, { 91, 62 }, { 116, 99 }, { 94, 79 }, { 36, 21 }, { 93, 46 }, { 137, 20 }, { 29, 91 },
				{ 3, 59 }, { 157, 115 }, { 203, 352 }, { 103, 136 }, { 188, 303 }, { 187, 289 }, { 173, 275 },
				{ 178, 284 }, { 0, 26 }, { 174, 276 }, { 175, 170 }, { 176, 171 }, { 177, 280 }, { 27, 285 },
				{ 98, 125 }, { 8, 30 }, { 129, 62 }, { 126, 5 }, { 125, 46 }, { 98, 124 }, { 136, 165 }, { 37, 22 },
				{ 198, 64 }, { 198, 63 }, { 92, 122 }, { 180, 281 }, { 183, 281 }, { 6, 27 }, { 191, 31 }, { 5, 26 },
				{ 7, 28 }, { 155, 115 }, { 4, 25 }, { 156, 23 }, { 123, 4 }, { 18, 42 }, { 130, 0 }, { 132, 151 },
				{ 134, 123 }, { 105, 46 }, { 106, 47 }, { 24, 80 }, { 102, 275 }, { 138, 166 }, { 102, 275 },
				{ 19, 120 }, { 167, 263 }, { 17, 39 }, { 0, 145 }, { 0, 146 }, { 117, 45 }, { 117, 48 }, { 25, 170 },
				{ 25, 171 }, { 119, 128 }, { 120, 20 }, { 121, 127 }, { 165, 261 }, { 166, 262 }, { 145, 27 },
				{ 100, 107 }, { 100, 128 }, { 100, 48 }, { 0, 26 }, { 0, 20 }, { 2, 20 }, { 171, 46 }, { 169, 99 },
				{ 170, 79 } };
	}

	public final Image getBuffer() {

		return buffer;
	}

	public final void updateCommands() {
		// Soft commands exist only on these devices. Old ones are removed before being rebuilt so
		// repeated calls do not add duplicates.
		if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
			removeCommand(backCommand2);
			removeCommand(downCommand);
			removeCommand(actionCommand);
			actionCommand = new Command(Strings.getString(351).toString()
					.trim(), 4, 2);

			removeCommand(firstCommand);
			removeCommand(secondCommand);
			removeCommand(backCommand);
			downCommand = new Command(Strings.getString(27).toString(), 4, 2);
			backCommand2 = new Command(Strings.getString(26).toString(), 4, 2);
			firstCommand = new Command(Strings.getString(45).toString(), 4, 0);
			// Only BlackBerry gets firstCommand. secondCommand is added on both device types.
			if (THJava.isBlackBerry) {
				addCommand(firstCommand);
			}
			secondCommand = new Command(Strings.getString(19).toString(), 4, 1);
			addCommand(secondCommand);
			backCommand = new Command(Strings.getString(20).toString(), 4, 1);

		}

	}

	public Screen2() {
		mapWidth = getScreenWidth();
		mapHeight = getScreenHeight();
		this.overlayImage = ImageItem.readImage("/thsplash.png");

		if (hasPointerEvents()) {
			THJava.showKeyboardHint = false;
		} else {
			THJava.showKeyboardHint = true;
		}
		// The default scroll speed is set only when stored settings failed to load: 1 without a
		// pointer, 0 with one.
		if (!SettingsStore.loadedOk) {
			SettingsStore.scrollSpeed = (!hasPointerEvents()) ? (byte) 1
					: (byte) 0;
		}

		if (!THJava.isP910Device) {
			setFullScreenMode(true);
		}
		// Check to see if compact help should be enabled.
		if (getWidth() >= getHeight()) {
			THJava.compactHelp = true;
		}
		if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
			updateCommands();
			this.setCommandListener(this);
			if (getWidth() >= getHeight()) {
				THJava.isIntentDevice = true;
			}
		}
		String kbd = null;
		// A keyboard property containing QWTY forces the compact help and intent-device flags.
		if ((kbd = THJava.app.getAppProperty("BOLT_KBD")) != null) {
			if (kbd.indexOf("QWTY") >= 0) {
				THJava.compactHelp = true;
				THJava.isIntentDevice = true;
			}

		}

	}

	public final void initScreen(MIDlet m) {
		// region Get device detection
		// region Detect Device Type
		if (THJava.isBlackBerry || THJava.isIntentDevice) {
			// BlackBerry and intent devices already set
		} else if (getWidth() > getHeight()) {
			THJava.isIntentDevice = true;
		} else {
			THJava.isIntentDevice = false;
		}
		// endregion

		mapHeight = getScreenHeight();
		mapWidth = getScreenWidth();
		clampY = mapWidth;
		cellWidth = mapWidth;
		cellHeight = (mapHeight * 67) / 100;

		// If the rows left below the upper pane (mapHeight - 1 - cellHeight) are an odd count,
		// shrink cellHeight by one so that remainder is even. For example, 320 gives 214, leaving
		// 105, so cellHeight becomes 213.
		if (((mapHeight - 1 - cellHeight) % 2) == 1) {
			--cellHeight;
		}

		// With scaleNum 2 and scaleDen 1 the content is double the cell size. For example, a
		// 240-wide cell gives 480.
		contentWidth = (cellWidth * scaleNum) / scaleDen;
		contentHeight = (cellHeight * scaleNum) / scaleDen;

		// Ensure pixelBuffer is large enough (size needed is 10 * pixelBufferSize)
		if (pixelBufferSize < contentWidth || pixelBufferSize < contentHeight) {
			pixelBufferSize = Math.max(contentWidth, contentHeight);
			pixelBuffer = new int[10 * pixelBufferSize];
		}
		bufferWidth = mapWidth;

		if (SettingsStore.pointerEnabled) {
			// mapHeight - (mapHeight >> 1) is half the height rounded up. For example, 320 with
			// cellHeight 213 gives 160 + 213 = 373.
			bottomLimit = (mapHeight - (mapHeight >> 1)) + cellHeight;
		} else {
			bottomLimit = mapHeight + cellHeight;
		}

		Runtime runtime = Runtime.getRuntime();
		// Calculate color depth and alpha bits
		Display display = Display.getDisplay(m);
		int numColors = display.numColors();
		int numAlphaLevels = display.numAlphaLevels();
		int colorBits = 0;
		int alphaBits = 0;
		int bit = 1;
		int bitIndex = 0;

		// Walks all 32 bits until the shift overflows to zero, keeping the index of the highest
		// set bit in each count. For example, 65536 colours gives colorBits 16 and 256 alpha
		// levels gives alphaBits 8.
		while (bit != 0) {
			if ((bit & numColors) != 0) {
				colorBits = bitIndex;
			}
			if ((bit & numAlphaLevels) != 0) {
				alphaBits = bitIndex;
			}

			bit <<= 1;
			bitIndex++;
		}

		// Check if we can allocate required buffer
		if (bufferWidth * bottomLimit * ((alphaBits + colorBits + 7) / 8) + THJava.memoryReserve > runtime
				.totalMemory()) {
			keysEnabled = false;
		}

		if (!keysEnabled) {
			bottomLimit = mapHeight;
		}

		screenWidth = bufferWidth;
		extraHeight = screenWidth - mapWidth;
		splitY = (mapHeight * 67) / 100;
		bottomLimit2 = mapHeight - 1 - splitY;

		// Same parity rule for the split, but done by moving one row from splitY to bottomLimit2,
		// so their sum stays mapHeight - 1. For example, 320 gives 214/105, which becomes 213/106.
		if ((bottomLimit2 & 1) == 1) {
			++bottomLimit2;
			--splitY;
		}

		bandHeight = (mapWidth * scaleDen) / scaleNum;
		// Adding scaleNum / 2 before dividing rounds to the nearest value. For example, 105 gives
		// (105 + 1) / 2 = 53.
		bandWidthBase = ((bottomLimit2 * scaleDen) + (scaleNum >> 1)) / scaleNum;

		// Must run after bottomLimit, cellHeight and bottomLimit2 are final, because the scroll
		// bounds are derived from them.
		updateScrollBounds();
		gridSize = 6;
		// The buffer is created again on every call and handed to PageDecoder, so it must follow
		// the last change to bottomLimit.
		buffer = Image.createImage(bufferWidth, bottomLimit);
		PageDecoder.setGraphics(buffer.getGraphics());

		// Flag bit 2 keeps the current scroll and cursor positions across a re-init. Without it
		// they are reset and the cursor is centred on screen.
		if ((flags & 2) != 2) {
			offsetX = 0;
			scrollOffsetY = 0;
			bandX = 0;
			bandY = originOffset;
			cursorX3 = mapWidth >> 1;
			cursorY2 = mapHeight >> 1;
			clampedY = 0;
			clampedX = originOffset;
		}
		// endregion
	}

	public final void updateScrollBounds() {
		if (mode == 0) {
			screenHeight = bottomLimit;

			// While a settings screen is open the bound is not clamped at zero.
			if (SettingsScreen.current != null) {
				maxScrollY = screenHeight - mapHeight;
			} else {
				if (PageDecoder.currentPage != null) {
					// A page shorter than the buffer limits scrolling to the page's own height.
					maxScrollY = Math.min(screenHeight, PageDecoder.currentPage.height);
				} else {
					maxScrollY = screenHeight;
				}
				maxScrollY = maxScrollY - mapHeight;
				maxScrollY = Math.max(maxScrollY, 0);
			}
		} else {
			// In the split modes the upper cell is excluded and scrolling is measured against the
			// lower pane height.
			screenHeight = bottomLimit - cellHeight;
			maxScrollY = screenHeight - bottomLimit2;
		}
	}

	private void paintCursor(Graphics g, Widget widget, boolean showTooltip) {
		// Scroll bars never get a focus outline.
		if (widget instanceof ScrollBar) {
			return;
		}
		int left;
		int top;
		// Top-level widgets already hold screen coordinates. Nested ones are shifted by their
		// parent's screen origin and the current scroll offsets.
		if (widget != null && widget.parent == null) {
			left = widget.left;
			top = widget.top;
		} else {
			left = widget.left - widget.parent.getScreenX() - offsetX;
			top = widget.top - widget.parent.getScreenY() - scrollOffsetY;
		}
		int clipTop = 0;
		int clipWidth = mapWidth;
		int clipHeight = mapHeight;
		// In mode 2 the outline is moved into, and clipped to, the pane below splitY.
		if (mode == 2) {
			top += splitY + 1;
			clipTop = splitY + 1;
			clipHeight -= clipTop;
		}
		g.setColor(21964);
		g.setClip(0, clipTop, clipWidth, clipHeight);
		if (widget != null && widget instanceof AlertItem) {
			// AlertItems with any of bits 2, 4, 16 or 32 get a rectangle. Otherwise bit 8 gets a
			// double ring.
			if ((((AlertItem) widget).flags4 & 2) == 0
					&& (((AlertItem) widget).flags4 & 4) == 0
					&& (((AlertItem) widget).flags4 & 16) == 0
					&& (((AlertItem) widget).flags4 & 32) == 0) {
				if ((((AlertItem) widget).flags4 & 8) != 0) {
					g.setColor(21964);
					g.drawArc(left, top, widget.getWidth(), widget.getHeight(), 0, 360);
					g.drawArc(left - 1, top - 1, widget.getWidth() + 2, widget.getHeight() + 2, 0, 360);
				}
			} else {
				g.drawRect(left, top, widget.getWidth() + 1, widget.getHeight());
			}
		}

		// Skips the outer rectangle for ringed alert items, and for painted attachments while the
		// active panel is in state 1.
		if ((widget == null || !(widget instanceof AlertItem) || (((AlertItem) widget).flags4 & 8) == 0)
				&& (!(widget instanceof Attachment)
				|| ((Attachment) widget).painter == null
				|| AccountList.activePanel.state != 1)) {
			g.drawRect(left - 1, top - 1, widget.getWidth() + 1, widget.getHeight());
		}

		// The full-screen clip is restored so tooltips can draw outside the pane.
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
			if (Attachment.selectedItem != null) {
				if (Attachment.selectedItem.painter != null) {
					if (AccountList.activePanel != null) {
						if (AccountList.activePanel.focusItem == null) {
							if (SoftKeyBar.activePanel == null) {
								if (InstalledWidget.tooltipRunning) {
									InstalledWidget painter = Attachment.selectedItem.painter;
									if (showTooltip) {
										painter.drawTooltip(g);
									}
								}
							}
						}
					}
				}
			}
		}
		if (SettingsScreen.current != null) {
			if (SettingsScreen.current.visible && overlay == null) {
				SettingsScreen.paintTooltip(g);
			}
		}

	}

}
