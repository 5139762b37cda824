import java.util.Timer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class Screen2 extends Canvas implements CommandListener {

	public static Object lock = new Object();
	/**
	 * Bit flags. Bit 1 makes sizeChanged hand the resize to an AnimationThread, bit 2 makes
	 * initScreen keep scroll and cursor (relayout sets it), and bit 4 marks a relayout running
	 * inside sizeChanged. keyPressed drops keys while any bit is set, unless bit 8 is among them.
	 */
	public static int flags = 0;

	/**
	 * Fraction of an overview row, in 1/64 units, left over by redrawEdge's vertical shifts. Key
	 * and pointer releases reset it to 0, so a new gesture starts without carry.
	 */
	private static int rowCarry = 0;
	/**
	 * While set, paint returns at the start of each pass without drawing.
	 */
	public static boolean paused = false;
	/**
	 * Set by pointerDragged once the pointer moves more than 5 px. Key presses and releases,
	 * pointer release, setDisplay and commandAction clear it. While it is set, handleAction in
	 * single view accepts only scroll bars as focus, and applyKey stops growing scrollStep.
	 */
	public static boolean dragging = false;

	/**
	 * Set when a press in split view lands on the overview above splitY. Drags then move the view
	 * to the touched map point instead of scrolling the page.
	 */
	private boolean pressInOverview = false;
	/**
	 * Direction of the overview drag scroll now running: 0 for none, 1 for upward (band near the
	 * top), 6 for downward (pointer below the divider). These match the UP and DOWN game action
	 * values.
	 */
	private int dragDirection = 0;
	/**
	 * Set when an overview drag reaches within 11 px of the top or bottom; every press clears it.
	 */
	private boolean edgeReached = false;
	/**
	 * Whether the last press was in one of the soft-key zones at the bottom corners. Several drag
	 * and release paths skip popup and selection handling while it is set.
	 */
	private boolean pressOnSoftKey = false;

	/**
	 * The scroll bar being moved by the current drag. pointerDragged passes the pointer's buffer
	 * position to it, and pointerReleased clears it.
	 */
	public static ScrollBar activeBar = null;
	public static boolean busy = false;
	/**
	 * Starting clip for drawLayer, which intersects it with the destination rectangle before
	 * drawing.
	 */
	private Rect viewRect = new Rect(0, 0, 0, 0);
	/**
	 * Index into paint's four splash dot strings, so it must stay within 0 to 3.
	 */
	public static byte loadingDots;

	/**
	 * Set when a pointer press falls inside the tab bar. The press is then left to the tab bar,
	 * and the release skips the popup and soft-key handling.
	 */
	private boolean pressInTabBar = false;
	/**
	 * Makes the next applyKey scroll by the whole scrollStep (autoScroll off), once.
	 * scrollToWidget sets it together with the step.
	 */
	boolean scrollPageOnce = false;
	/**
	 * The wide area scrollToWidget last scrolled into view, so further moves inside the same area
	 * do not scroll it again.
	 */
	private Triangle scrolledWidget = null;
	/**
	 * Cleared on every press. While set, pointerReleased does not pass the release to a popup's
	 * handleTap.
	 */
	public boolean dirty = false;
	public static boolean painting = false;
	/**
	 * When true, direction keys move the cursor and scroll only once it reaches a margin. When
	 * false, each key scrolls the view by scrollStep. Numeric direction keys and drags clear it,
	 * and pointer release sets it again.
	 */
	public boolean autoScroll = true;
	/**
	 * While set, drags do not scroll the page.
	 */
	public static boolean screenPushed = false;
	/**
	 * Set while a multi-tap character is waiting to be committed by commitCharacter.
	 */
	static boolean charPending = false;

	/**
	 * Number of consecutive paints that found the session not ready.
	 */
	private int sessionWaits = 0;
	/**
	 * Set when split view is entered from single view; paint then reads the lower pane one
	 * ActionBar.rowHeight further down.
	 */
	public boolean zoomEntered = false;

	/**
	 * Gap between the two latest direction presses. keyPressed scales it before comparing it with
	 * the 300 ms and fastRepeatMs limits.
	 */
	private long elapsedMs = 0;
	/**
	 * Time of the previous press or release, used to measure elapsedMs.
	 */
	private long prevKeyTime = 0;
	/**
	 * Presses closer than this, after scaling, count as fast repeats and add a repeatStep.
	 */
	private long fastRepeatMs = 250;
	/**
	 * Acceleration level for quickly repeated direction keys, kept within 1 to 10. Above 1,
	 * keyPressed skips handleAction, and handleTextInputKey enlarges stepSize.
	 */
	private int repeatSpeed = 1;
	private int repeatStep = 0;
	/**
	 * Key whose repeats are being counted; another key resets the acceleration.
	 */
	private int lastRepeatKey = 0;
	/**
	 * Direction in which a popup editor was left: 1 for right, 2 for left, 0 for none. Every
	 * release and every handleKeyEvent call resets it.
	 */
	private int exitDirection = 0;

	/**
	 * The six commands exist only when isBlackBerry or isWindowsCeDevice is set. updateSoftKeys
	 * creates them, and commandAction matches them by identity.
	 */
	private Command selectCommand;
	private Command menuCommand;
	private Command cancelCommand;
	private Command backCommand;
	private Command stopCommand;
	private Command actionCommand;

	public static int lastMenuIndex = 0;

	/**
	 * While non-null, paint shows only the splash, and keyPressed drops keys after the handlers
	 * that run first. clearSplash releases it.
	 */
	public Image splashImage = null;
	/**
	 * False when the estimated memory for the full buffer (page window plus overview rows) exceeds
	 * total memory. The buffer then gets only viewHeight rows.
	 */
	private boolean bufferFits = true;
	public static int iconWidth = 10;
	public static int iconHeight = 14;

	/**
	 * Display mode: 0 is the single full-screen view and 2 the split view with the overview map
	 * above the zoomed pane. Several key paths also test for 1.
	 */
	public int mode;
	/**
	 * Off-screen image rendered by PageDecoder. Rows 0 to screenHeight hold the page window; in
	 * split view, the overviewHeight rows after them hold the scaled overview.
	 */
	public Image buffer;
	/**
	 * Ratio between content pixels and overview pixels: an overview length is a content length
	 * times scaleDen / scaleNum. updateScale chooses it from the page width.
	 */
	private static int scaleNum = 2;
	private static int scaleDen = 1;
	/**
	 * Visible canvas size, already swapped in landscape by getScreenWidth and getScreenHeight.
	 */
	public int viewWidth;
	public int viewHeight;
	private int bufferWidth;
	public int bufferHeight;
	/**
	 * Size of the page window inside the buffer. In split view, updateScrollBounds takes the
	 * overview rows off screenHeight.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Size of the overview map pane; its height is about two thirds of the view.
	 */
	private int overviewWidth;
	private int overviewHeight;
	/**
	 * Page width in overview pixels, used as an extra right limit for the marker and the band.
	 */
	private static int overviewPageWidth;
	/**
	 * Overview size expressed in content pixels: the overview size times scaleNum / scaleDen.
	 */
	public int contentWidth;
	public int contentHeight;
	/**
	 * Row of the divider between the overview and the lower pane. lowerPaneHeight is the pane
	 * below it, so splitY + 1 + lowerPaneHeight equals viewHeight.
	 */
	public int splitY;
	public int lowerPaneHeight;
	/**
	 * Position of the visible view inside the buffer window. The content row under the cursor is
	 * -scrollY + scrollOffsetY + cursorPosY, and likewise horizontally.
	 */
	public int offsetX;
	public int scrollOffsetY;
	/**
	 * Pixels a page scroll moves the view. Releases and drags reset it to 6, numeric keys set it
	 * to three quarters of the pane, and repeats grow it.
	 */
	private int scrollStep;
	/**
	 * Largest offsetX and scrollOffsetY that keep the view inside the buffer window.
	 */
	private int maxOffsetX;
	private int maxScrollY;
	/**
	 * Rectangle on the overview marking the part shown in the lower pane, in overview pixels.
	 */
	private int bandX;
	private int bandY;
	private int bandWidth;
	private int bandHeight;
	private int bandSpan;
	private int rowCount;
	/**
	 * Distance applied by the last horizontal and vertical move. It is also used for the amount
	 * the overview window follows.
	 */
	private int stepX;
	int stepY;
	/**
	 * Offset of the overview window into content coordinates. Like scrollX and scrollY it is zero
	 * or negative, and it follows the view when the view leaves the overview.
	 */
	private int overviewOffsetX;
	int overviewOffsetY;
	/**
	 * Overview offsets at the last repaintOverview. flushPending redraws the overview when they
	 * differ from the current ones.
	 */
	private int lastOverviewX;
	private int lastOverviewY;
	private int maxPaintedWidth;
	private int maxPaintedHeight;
	/**
	 * When set together with THJava.singleColumn, flushPending renders the page once more.
	 */
	boolean keyLocked = false;
	/**
	 * Set while applyKey runs; with an overlay active, a nested applyKey returns at once.
	 */
	private boolean inHandler = false;

	/**
	 * Cursor sheet. paint draws a 10 by 13 region at x 0 for the plain pointer and at x 10 for the
	 * focus pointer, and a 12 by 13 region at x 33 for cursorMode 2.
	 */
	Image allIcons = ImageItem.readImage("/all.png");
	Image favIcons = ImageItem.readImage("/fav.png");

	public static Image rssIcon = ImageItem.readImage("/rss.png");
	public static Image popupImage = ImageItem.readImage("/popup.png");
	Image defaultFavIcon = favIcons;
	Image mastheadImage = ImageItem.readImage("/masthead.png");
	Image mastheadBorderImage = ImageItem.readImage("/mhboarder.png");
	Image tfImage = ImageItem.readImage("/tf.png");
	Image folderImage = ImageItem.readImage("/folderImage.png");
	Image faviconImage = ImageItem.readImage("/favicon.png");
	Image searchImage = ImageItem.readImage("/search.png");
	public static Image finalImage = ImageItem.readImage("/final.png");

	/**
	 * Cursor position in view coordinates. In split view, y is measured from the top of the lower
	 * pane.
	 */
	int cursorPosX = 0;
	int cursorPosY = 0;

	/**
	 * Selection anchor in content coordinates, set by beginSelection.
	 */
	private int dragStartX = 0;
	private int dragStartY = 0;
	/**
	 * Pixels the cursor moves per direction key. It starts at 8; handleAction and useLargeStep set
	 * 18, and beginSelection sets 4 for finer moves.
	 */
	private int stepSize = 8;
	/**
	 * Pointer position that drag distances are measured from; each drag step moves it along the
	 * dominant axis.
	 */
	private int dragX = 0;

	private int dragY = 0;
	/**
	 * When replayStep is not negative, keyPressed applies replayKey once more after each key, with
	 * stepSize set to replayStep. setReplay stores both.
	 */
	private int replayStep = 0;
	private int replayKey = 0;
	/**
	 * Number of direction keys handled while repeating was armed, capped at 20. Half of it is
	 * added to each cursor step.
	 */
	private int gestureTicks = 0;

	/**
	 * Top-left of the cursor copy drawn on the overview, in coordinates of the upper pane.
	 */
	private int markerX = 0;
	private int markerY = 0;
	/**
	 * Negated content position of the buffer window's top-left corner. The clamps elsewhere keep
	 * both at 0 or below.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * 0 draws the plain pointer, 1 draws the focus frame and focus pointer, and 2 draws the icon
	 * at x 33 or, for a suitable text field, the focus frame.
	 */
	public static int cursorMode = 0;
	/**
	 * Widget that handleAction picked near the cursor. paint, handleFire and the editing checks
	 * read it.
	 */
	public static Widget focusedWidget = null;
	/**
	 * Set while the buffer is being shifted or rendered. Pointer handlers and flushPending wait or
	 * skip while it is set, and applyKey uses it to stop nested shifts.
	 */
	boolean isLocked = false;
	/**
	 * Claimed by applyKey for one direction key, by keyPressed for *, # and 5, and by pointer
	 * renders. While it is set, other direction keys and pointer input are dropped.
	 */
	public boolean actionPending = false;

	/**
	 * Requests a full render at the current scroll. renderPage then also resets the viewport, and
	 * flushPending renders while it is set.
	 */
	public static boolean autoRedraw = false;
	/**
	 * False while a page loads. applyKey then drops most keys, and neither the lower pane nor the
	 * overview markers are drawn.
	 */
	public static boolean pageReady = true;
	/**
	 * Rows at the top of the view given to the tab bar. paint recomputes it in single view;
	 * setZoomMode and upward moves in split view recompute it from the overview offsets.
	 */
	static int originOffset = 0;

	/**
	 * Set when a direction key was handled, so that a held key keeps repeating through
	 * scheduleTimer; releases clear it.
	 */
	private boolean keyRepeatArmed = false;
	/**
	 * Key the pending TimerTick repeats; stopTimer clears it.
	 */
	private int timerKey = 0;
	/**
	 * Timer of the current repeat. scheduleTimer replaces it, because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	private Timer repeatTimer = new Timer();
	private TimerTick repeatTick = null;
	private Image offscreenImage = Image.createImage(50, 50);
	private Graphics offscreenGraphics = offscreenImage.getGraphics();
	/**
	 * Bit 1 marks that the buffer was shifted in a scroll, bit 2 that the overview window moved.
	 * applyKey reads and clears them to grow scrollStep for held keys.
	 */
	private byte shiftFlags = 0;
	/**
	 * Page scroll bars shared with other classes. setZoomMode sizes them for the current mode, and
	 * updateBars moves their thumbs.
	 */
	public static ScrollBar verticalBar;
	public static ScrollBar horizontalBar;
	/**
	 * Which bar paint shows when not dragging: 1 horizontal and 2 vertical in single view, 3 and 4
	 * in split view, 0 none. Presses and keys reset it.
	 */
	private static int activeBarIndex = 0;
	/**
	 * In landscape, paint draws each pass into backBuffer and puts it on screen through
	 * rotatedSprite. Outside landscape both are dropped and passGraphics is the screen.
	 */
	public Image backBuffer = null;
	public Sprite rotatedSprite = null;
	private Graphics passGraphics = null;
	private boolean buffered = false;
	/**
	 * Number of passes paint makes in landscape, 1 or 2, chosen by probeImageSupport.
	 */
	int paintPasses = 0;
	/**
	 * Tracks quick double presses of 8 and 2: it is 1 or 2 after the first press, and a second
	 * press within 130 ms shifts it to 4 or 8.
	 */
	private byte doublePress = 0;

	/**
	 * Scratch pixel arrays shared by all scaling calls. pixelBuffer holds ten times
	 * pixelBufferSize ints, and both arrays are only ever replaced by larger ones.
	 */
	private static int[] pixelBuffer = null;
	private static int pixelBufferSize = 0;
	private static int[] rowBuffer = null;
	private static int rowBufferSize = 0;
	/**
	 * Weights of the second sample in the slow scaling path, taken from the first column of each
	 * row.
	 */
	private static int leftWeight = 0;
	private static int rightWeight = 0;
	static byte connectionType = 0;
	static boolean backPending = false;
	/**
	 * Time of the last key or pointer press, or 0 when reset. Gaps of more than 800 ms from it
	 * mark long presses: back sends command 34, a confirm or pointer hold begins a selection, and
	 * a pending character is committed.
	 */
	private static long lastKeyTime = 0;
	/**
	 * Set by a FIRE press; the matching release resolves it in handlePendingActions.
	 */
	public boolean confirmPending = false;
	/**
	 * 0 for normal input and 1 while a selection rectangle is being drawn, set by beginSelection.
	 * In mode 2, a key press clears the pointer highlight and sets it back to 0.
	 */
	static byte keyMode = 0;
	/**
	 * Current selection in content coordinates. beginSelection replaces it and drawSelectionRect
	 * updates it.
	 */
	public Rect selectionRect = null;

	static String homeUrl = "";
	/**
	 * Bits recorded by detectRenderCaps; 0 means the probe has not run yet.
	 */
	static byte alphaCaps = 0;
	/**
	 * 1 while a pointer highlight is drawn. updatePointer re-renders the highlight, and a null
	 * rectangle resets this to 0.
	 */
	byte pointerState = 0;
	/**
	 * Overlay bounds at the moment the selection began, used to follow the overlay if it moves.
	 */
	private int selectionOverlayTop = 0;
	private int selectionOverlayLeft = 0;
	/**
	 * A screen drawn over the canvas. It gets keys and pointer input before the page does, and the
	 * cursor is hidden while it is set.
	 */
	static Screen overlay = null;

	// Edge strip of the overview redrawn by redrawEdge.
	private int dirtyX;
	private int dirtyY;
	private int dirtyWidth;
	private int dirtyHeight;
	/**
	 * Overview offsets saved when split view is entered during a locked render.
	 */
	private int savedOverviewOffsetX;
	private int savedOverviewOffsetY;
	/**
	 * Selects the nearest-neighbour path of drawScaledImage instead of the averaging one.
	 */
	public static boolean fastScaling;
	/**
	 * Bit 1 is set by activateAtCursor around the page's tap handling; bit 2 makes
	 * activateAtCursor return at once.
	 */
	static byte updateFlags;
	/**
	 * In split view, makes flushPending redraw the overview after a move changed the overview
	 * offsets.
	 */
	static boolean smoothScroll = false;
	static boolean autoHideBar = false;
	static boolean menuVisible = false;
	static boolean forceLayout = false;
	static boolean suppressEvents = false;
	static Object savedFocus = null;
	static Object savedScroll = null;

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

	/**
	 * Removes the previous commands before creating new ones, since commandAction compares
	 * commands by identity. The back, stop and action commands are created here but not added;
	 * updateCommands adds the one matching a label.
	 */
	public final void updateSoftKeys() {
		if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
			removeCommand(backCommand);
			removeCommand(stopCommand);
			removeCommand(actionCommand);
			actionCommand = new Command(Strings.getString(351).toString()
					.trim(), Command.OK, 2);

			removeCommand(selectCommand);
			removeCommand(menuCommand);
			removeCommand(cancelCommand);
			stopCommand = new Command(Strings.getString(27).toString(), Command.OK, 2);
			backCommand = new Command(Strings.getString(26).toString(), Command.OK, 2);
			selectCommand = new Command(Strings.getString(45).toString(), Command.OK, 0);
			// Only BlackBerry gets selectCommand. menuCommand is added on both device types.
			if (THJava.isBlackBerry) {
				addCommand(selectCommand);
			}
			menuCommand = new Command(Strings.getString(19).toString(), Command.OK, 1);
			addCommand(menuCommand);
			cancelCommand = new Command(Strings.getString(20).toString(), Command.OK, 1);

		}

	}

	/**
	 * Sizes the view from the canvas before full-screen mode is set; initScreen measures it again
	 * later.
	 */
	public Screen2() {
		viewWidth = getScreenWidth();
		viewHeight = getScreenHeight();
		this.splashImage = ImageItem.readImage("/thsplash.png");

		// Touch devices get no keyboard hint.
		if (hasPointerEvents()) {
			THJava.showKeyboardHint = false;
		} else {
			THJava.showKeyboardHint = true;
		}
		// Edit in place is defaulted only when stored settings failed to load: 1 without a
		// pointer, 0 with one.
		if (!SettingsStore.loadedOk) {
			SettingsStore.editInPlace = (!hasPointerEvents()) ? (byte) 1
					: (byte) 0;
		}

		// With isP910Device set, full-screen mode is not set here; the first paint sets it and
		// clears the flag.
		if (!THJava.isP910Device) {
			setFullScreenMode(true);
		}
		// Check to see if compact help should be enabled.
		if (getWidth() >= getHeight()) {
			THJava.compactHelp = true;
		}
		if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
			updateSoftKeys();
			this.setCommandListener(this);
			// On these two device types, a screen at least as wide as it is high also marks a
			// QWERTY keyboard.
			if (getWidth() >= getHeight()) {
				THJava.hasQwertyKeyboard = true;
			}
		}
		String kbd = null;
		// A keyboard property containing QWTY forces the compact help and QWERTY keyboard flags.
		if ((kbd = THJava.app.getAppProperty("BOLT_KBD")) != null) {
			if (kbd.indexOf("QWTY") >= 0) {
				THJava.compactHelp = true;
				THJava.hasQwertyKeyboard = true;
			}

		}

	}

	/**
	 * Computes the layout from the current screen size: pane sizes, overview scale, buffer size
	 * (smaller when memory is short), scroll bounds and band size. It then creates a new buffer.
	 * Unless flags bit 2 is set, scroll, cursor, band and marker are reset to the top-left.
	 */
	public final void initScreen(MIDlet m) {
		// Devices already known to have a keyboard keep the flag; others get it from landscape
		// proportions.
		if (THJava.isBlackBerry || THJava.hasQwertyKeyboard) {
			// BlackBerry and QWERTY keyboard devices already set
		} else if (getWidth() > getHeight()) {
			THJava.hasQwertyKeyboard = true;
		} else {
			THJava.hasQwertyKeyboard = false;
		}

		viewHeight = getScreenHeight();
		viewWidth = getScreenWidth();
		overviewPageWidth = viewWidth;
		overviewWidth = viewWidth;
		// The upper pane takes 67 percent of the height: 320 gives 214.
		overviewHeight = (viewHeight * 67) / 100;

		// If the rows left below the upper pane (viewHeight - 1 - overviewHeight) are an odd count,
		// shrink overviewHeight by one so that remainder is even. For example, 320 gives 214, leaving
		// 105, so overviewHeight becomes 213.
		if (((viewHeight - 1 - overviewHeight) % 2) == 1) {
			--overviewHeight;
		}

		// Overview pane size in content pixels. With the starting 2/1 ratio, 240 by 213 covers 480
		// by 426.
		contentWidth = (overviewWidth * scaleNum) / scaleDen;
		contentHeight = (overviewHeight * scaleNum) / scaleDen;

		// Ensure pixelBuffer is large enough (size needed is 10 * pixelBufferSize)
		if (pixelBufferSize < contentWidth || pixelBufferSize < contentHeight) {
			pixelBufferSize = Math.max(contentWidth, contentHeight);
			pixelBuffer = new int[10 * pixelBufferSize];
		}
		// The buffer is as wide as the view, so maxOffsetX below is 0.
		bufferWidth = viewWidth;

		if (SettingsStore.landscape) {
			// viewHeight - (viewHeight >> 1) is half the height rounded up. For example, 320 with
			// overviewHeight 213 gives 160 + 213 = 373.
			bufferHeight = (viewHeight - (viewHeight >> 1)) + overviewHeight;
		} else {
			// Portrait needs a full view of page rows plus the overview rows: 320 + 213 = 533.
			bufferHeight = viewHeight + overviewHeight;
		}

		Runtime runtime = Runtime.getRuntime();
		// Calculate color depth and alpha bits
		Display display = Display.getDisplay(m);
		// The loop below finds the highest set bit of each count: 65536 colours give colorBits 16,
		// and 256 alpha levels give 8. It runs 32 times, until bit shifts out to 0.
		int numColors = display.numColors();
		int numAlphaLevels = display.numAlphaLevels();
		int colorBits = 0;
		int alphaBits = 0;
		int bit = 1;
		int bitIndex = 0;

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
		if (bufferWidth * bufferHeight * ((alphaBits + colorBits + 7) / 8) + THJava.memoryReserve > runtime
				.totalMemory()) {
			// Bytes per pixel are the bit sum rounded up: (8 + 16 + 7) / 8 = 3. A 240 by 533
			// buffer then needs 383760 bytes plus THJava.memoryReserve, which is compared with
			// Runtime.totalMemory.
			bufferFits = false;
		}

		if (!bufferFits) {
			// Without room, the buffer holds only one view of rows, leaving none for the overview.
			bufferHeight = viewHeight;
		}

		screenWidth = bufferWidth;
		// Both widths are viewWidth, so this is 0 and horizontal moves beyond the view shift the
		// buffer.
		maxOffsetX = screenWidth - viewWidth;
		// The split row uses the same 67 percent as overviewHeight.
		splitY = (viewHeight * 67) / 100;
		lowerPaneHeight = viewHeight - 1 - splitY;

		// Same parity rule for the split, but done by moving one row from splitY to lowerPaneHeight,
		// so their sum stays viewHeight - 1. For example, 320 gives 214/105, which becomes 213/106.
		if ((lowerPaneHeight & 1) == 1) {
			++lowerPaneHeight;
			--splitY;
		}

		// The band is the lower pane's size in overview pixels: with 2/1, a width of 240 gives 120
		// and a height of 106 gives (106 + 1) / 2 = 53.
		bandWidth = (viewWidth * scaleDen) / scaleNum;
		bandHeight = ((lowerPaneHeight * scaleDen) + (scaleNum >> 1)) / scaleNum;

		// Must run after bufferHeight, overviewHeight and lowerPaneHeight are final, because the scroll
		// bounds are derived from them.
		updateScrollBounds();
		scrollStep = 6;
		// The buffer is created again on every call and handed to PageDecoder, so it must follow
		// the last change to bufferHeight.
		buffer = Image.createImage(bufferWidth, bufferHeight);
		PageDecoder.setGraphics(buffer.getGraphics());

		// relayout sets bit 2 when it asks to keep the position.
		if ((flags & 2) != 2) {
			offsetX = 0;
			scrollOffsetY = 0;
			bandX = 0;
			// bandY and markerY start at originOffset, below the tab rows.
			bandY = originOffset;
			cursorPosX = viewWidth >> 1;
			cursorPosY = viewHeight >> 1;
			markerX = 0;
			markerY = originOffset;
		}
	}

	/**
	 * Sets screenHeight and maxScrollY for the current mode. In single view the limit is the
	 * smaller of buffer height and page height, minus the view, kept at 0 or more: buffer 533,
	 * page 500 and view 320 give 180. A settings screen uses the buffer height alone, without the
	 * lower clamp. In split view the overview rows are excluded, and the lower pane acts as the
	 * view.
	 */
	public final void updateScrollBounds() {
		if (mode == 0) {
			screenHeight = bufferHeight;

			if (SettingsScreen.current != null) {
				maxScrollY = screenHeight - viewHeight;
			} else {
				if (PageDecoder.currentPage != null) {
					maxScrollY = Math.min(screenHeight, PageDecoder.currentPage.height);
				} else {
					maxScrollY = screenHeight;
				}
				maxScrollY = maxScrollY - viewHeight;
				maxScrollY = Math.max(maxScrollY, 0);
			}
		} else {
			screenHeight = bufferHeight - overviewHeight;
			maxScrollY = screenHeight - lowerPaneHeight;
		}
	}

	/**
	 * Draws the focus marking for widget in view coordinates: its position minus its parent's
	 * screen origin and the view offsets. A widget without a parent already holds view
	 * coordinates. Scroll bars get no marking. In split view the frame is moved into the lower
	 * pane and clipped to it.
	 */
	private void paintFocus(Graphics g, Widget widget, boolean showTooltip) {
		if (widget instanceof ScrollBar) {
			return;
		}
		int left;
		int top;
		if (widget != null && widget.parent == null) {
			left = widget.left;
			top = widget.top;
		} else {
			left = widget.left - widget.parent.getScreenX() - offsetX;
			top = widget.top - widget.parent.getScreenY() - scrollOffsetY;
		}
		int clipTop = 0;
		int clipWidth = viewWidth;
		int clipHeight = viewHeight;
		if (mode == 2) {
			top += splitY + 1;
			clipTop = splitY + 1;
			clipHeight -= clipTop;
		}
		g.setColor(21964);
		g.setClip(0, clipTop, clipWidth, clipHeight);
		if (widget != null && widget instanceof AlertItem) {
			// An AlertItem with none of variants 2, 4, 16 and 32 gets a double ring, and only when
			// variant 8 is set. Any of those four variants instead gets a rectangle one pixel
			// wider than the widget.
			if ((((AlertItem) widget).variant & 2) == 0
					&& (((AlertItem) widget).variant & 4) == 0
					&& (((AlertItem) widget).variant & 16) == 0
					&& (((AlertItem) widget).variant & 32) == 0) {
				if ((((AlertItem) widget).variant & 8) != 0) {
					g.setColor(21964);
					g.drawArc(left, top, widget.getWidth(), widget.getHeight(), 0, 360);
					g.drawArc(left - 1, top - 1, widget.getWidth() + 2, widget.getHeight() + 2, 0, 360);
				}
			} else {
				g.drawRect(left, top, widget.getWidth() + 1, widget.getHeight());
			}
		}

		// The outer frame is drawn except for ring variants and for attachments with a painter
		// while the active panel is in mode 1.
		if ((widget == null || !(widget instanceof AlertItem) || (((AlertItem) widget).variant & 8) == 0)
				&& (!(widget instanceof Attachment)
				|| ((Attachment) widget).painter == null
				|| AccountList.activePanel.mode != 1)) {
			g.drawRect(left - 1, top - 1, widget.getWidth() + 1, widget.getHeight());
		}

		// The clip is reset to the full screen before tooltips, which may extend past the pane.
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		// The attachment tooltip needs slot bit 1, a painter, a panel without a focus item, no
		// soft-key panel, a running tooltip and showTooltip from paint.
		if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
			if (Attachment.selectedItem != null) {
				if (Attachment.selectedItem.painter != null) {
					if (AccountList.activePanel != null) {
						if (AccountList.activePanel.focusItem == null) {
							if (SoftKeyBar.activePanel == null) {
								if (InstalledWidget.tooltipRunning) {
									if (showTooltip) {
										Attachment.selectedItem.painter.drawTooltip(g);
									}
								}
							}
						}
					}
				}
			}
		}
		// The settings tooltip is drawn while the settings screen is busy and no overlay covers
		// it.
		if (SettingsScreen.current != null) {
			if (SettingsScreen.current.busy && overlay == null) {
				SettingsScreen.paintTooltip(g);
			}
		}

	}


    /**
     * Draws one frame. In single view it copies the visible part of the buffer, then draws the
     * header, tab bar, scroll bar and cursor. In split view it draws the overview and the lower
     * pane with their frames, plus two cursor copies. Popups, the soft-key bar and any overlay are
     * drawn last. In landscape the scene goes through a rotated back buffer in one or two passes.
     */
    protected final void paint(Graphics g) {
      try {
         // A pending refresh skips the frame entirely.
         if (THJava.needsRefresh) {
            return;
         }

         // painting stays true while a frame is drawn; every return below clears it first.
         painting = true;
         int passes = 1;
         if (!SettingsStore.landscape) {
            this.backBuffer = null;
            this.rotatedSprite = null;
            // Outside landscape, the frame is drawn straight onto the screen Graphics in one pass.
            this.passGraphics = g;
         } else {
            if (this.backBuffer == null) {
               // One pass's part of the map, put on the screen turned a quarter clockwise, as the
               // pointer input is turned back.
               this.backBuffer = Image.createImage(this.viewWidth, this.viewHeight >> (this.paintPasses >> 1));
               this.rotatedSprite = new Sprite(this.backBuffer);
               this.rotatedSprite.setTransform(Sprite.TRANS_ROT90);
            }
            this.passGraphics = this.backBuffer.getGraphics();
            this.passGraphics.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            // With paintPasses 2 the back buffer is half the view height, so each pass holds half
            // of the scene.
            passes = this.paintPasses;
         }

         boolean tooltipActive = false;
         InstalledWidget target;
         // A new tooltip target cancels the tooltip of the previous one; tooltipActive tells
         // paintFocus whether to draw it.
         if ((target = InstalledWidget.getTooltipTarget()) != null) {
            if (InstalledWidget.tooltipWidget != null && InstalledWidget.tooltipWidget != target) {
               InstalledWidget.cancelTooltip();
            }

            InstalledWidget.tooltipWidget = target;
            tooltipActive = InstalledWidget.tooltipRunning;
         }

         // With a pointer back buffer the scene is drawn paintPasses times, each pass shifted up by
         // (viewHeight >> (paintPasses >> 1)) * pass. For example, paintPasses 2 and viewHeight 320
         // give two passes, the second shifted by 160. The shift is undone at the end of each
         // pass.
         for(int pass = 0; pass < passes; ++pass) {
            if (SettingsStore.landscape) {
               this.passGraphics.translate(0, -((this.viewHeight >> (this.paintPasses >> 1)) * pass));
            }

            // An active overlay forces focus-style cursor drawing.
            if (THJava.overlayActive) {
               cursorMode = 1;
            }

            if (paused) {
               painting = false;
               return;
            }

            if (THJava.isP910Device) {
               THJava.isP910Device = false;
               setFullScreenMode(true);
            }

            if (this.splashImage != null) {
               int textX = this.getWidth() >> 1;
               // White fill, then the image centred, in a small bold
               // system font.
               this.passGraphics.setColor(16777215);
               this.passGraphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
               Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
               this.passGraphics.setFont(font);
               this.passGraphics.drawImage(this.splashImage, textX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
               // + binds tighter than >>, so this is half of the screen height plus the image
               // height: 320 and 100 give 210, plus 5 is 215, just below the image.
               int textY = (this.getHeight() + this.splashImage.getHeight() >> 1) + 5;
               this.passGraphics.setColor(0);
               String[] dots = new String[]{".  ", ".. ", "...", "   "};
               Label label;
               if ((label = Strings.getString(240)) != null && label.length() > 0) {
                  label = Label.concat(label, new Label(dots[loadingDots]));
                  if (PageDecoder.mediumFont != null) {
                     textX -= label.measureWidth(PageDecoder.mediumFont, null) >> 1;
                  }
                  label.draw(this.passGraphics, textX, textY, PageDecoder.mediumFont, Graphics.TOP | Graphics.HCENTER);
               }

               if (overlay != null) {
                  overlay.paint(this.passGraphics);
                  SoftKeyBar.instance.paint(this.passGraphics);
               }

               painting = false;
               return;
            }

            // Without a buffer from initScreen, nothing else can be drawn.
            if (this.buffer == null) {
               painting = false;
               return;
            }

            // On BlackBerry and Windows CE only the menu bar is awaited. Elsewhere the session
            // must be initialised and viewHeight must match the screen height. The first such paint
            // only asks for another repaint; the second starts the session anyway.
            if ((!THJava.isBlackBerry && !THJava.isWindowsCeDevice) ? !THJava.initialized || this.viewHeight != this.getScreenHeight() : SoftKeyBar.instance == null) {
               if (this.sessionWaits <= 0) {
                  ++this.sessionWaits;
                  this.repaint();
                  painting = false;
                  return;
               }

               this.sessionWaits = 0;
               THJava.startSession();
            }

            this.sessionWaits = 0;
            // The slot's own view draws itself only in single view.
            if (TabSlots.slotViews[THJava.activeSlot] != null && this.getMode() == 0) {
               TabSlots.slotViews[THJava.activeSlot].draw();
            }

            if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
               syncCurrentMenu();
            }

            // focusedSlot stays a tab index only when the focused tab is the active one; the
            // cursorMode 2 focus frame needs that.
            cursorMode = TabSlots.resolveTab(cursorMode);
            int focusedSlot;
            if ((focusedSlot = TabSlots.findFocusedIndex()) != THJava.activeSlot) {
               focusedSlot = -1;
            }

            if (this.mode == 0) {
               // Single view: the view rectangle is copied from (offsetX, scrollOffsetY) in the
               // buffer to the screen origin.
               this.passGraphics.drawRegion(this.buffer, this.offsetX, this.scrollOffsetY, this.viewWidth, this.viewHeight, 0, 0, 0, 0);
               if (keyMode == 1) {
                  drawSelectionRect(this.passGraphics);
               }

               this.drawHeader(this.passGraphics);
               // originOffset is rowHeight minus how far scrollOffsetY has moved past scrollY. The
               // split-view branch reuses it as the height taken by the tab bar.
               if ((originOffset = ActionBar.rowHeight - (-this.scrollY + this.scrollOffsetY)) <= 0 && SoftKeyBar.barTop != SoftKeyBar.barTopLimit && !ProgressBar.busy[THJava.activeSlot]) {
                  originOffset = 0;
               } else if (THJava.tabBar != null) {
                  THJava.tabBar.draw(this.passGraphics);
                  // The status line: while the slot loads, its tab shows the progress.
                  THJava.app.progressBar.draw(this.passGraphics);
                  // A cursor over the tab bar snaps to the bar's centre row. It keeps that row
                  // only when the bar reports a pressed target, which then takes focus.
                  if (THJava.tabBar.contains(this.cursorPosX, this.cursorPosY)) {
                     int savedY = this.cursorPosY;
                     this.cursorPosY = THJava.tabBar.top + THJava.tabBar.bottom >> 1;
                     if ((focusedWidget = THJava.tabBar.getPressedTarget()) != null) {
                        cursorMode = 1;
                     } else {
                        this.cursorPosY = savedY;
                     }
                  }
               }

               // Scroll bars and the cursor are hidden during a drag.
               if (!dragging) {
                  if (activeBarIndex == 1 && horizontalBar != null) {
                     horizontalBar.paint(this.passGraphics);
                  } else if (activeBarIndex == 2 && verticalBar != null) {
                     verticalBar.paint(this.passGraphics);
                  }

                  // The cursor is drawn only when there is no overlay and none of slot bits 1024,
                  // 256 and 512 is set.
                  if (overlay == null && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
                     if (cursorMode == 1 && (focusedWidget != null || THJava.overlayActive)) {
                        try {
                           if (focusedWidget != null && !(focusedWidget instanceof AccountList)) {
                              this.paintFocus(this.passGraphics, focusedWidget, tooltipActive);
                              if (focusedWidget.flags == 2 && focusedWidget instanceof TextField) {
                                 ((TextField)focusedWidget).paintEmpty(this.passGraphics);
                              }
                           }

                           // The focus pointer is hidden only when slot bit 1 is set and the focus
                           // is an attachment whose itemType is not 4.
                           if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || !(focusedWidget instanceof Attachment) || ((Attachment)focusedWidget).itemType == 4) {
                              this.passGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY, 0);
                           }
                        } catch (Exception e) {
                        }
                     } else if (cursorMode == 2) {
                        try {
                           if (focusedWidget != null && focusedWidget instanceof TextField && ((TextField)focusedWidget).kind == 0 && focusedSlot >= 0) {
                              this.paintFocus(this.passGraphics, focusedWidget, tooltipActive);
                              ((TextField)focusedWidget).paintEmpty(this.passGraphics);
                              if (cursorMode == 2) {
                                 cursorMode = 1;
                              }
                           }
                        } catch (Exception e) {
                        }

                        if (cursorMode == 1) {
                           if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || !(focusedWidget instanceof Attachment) || ((Attachment)focusedWidget).itemType == 4) {
                              this.passGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY, 0);
                           }
                        } else {
                           this.passGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorPosX, this.cursorPosY, 0);
                        }
                     } else {
                        this.passGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY, 0);
                     }
                  }
               }
            } else {
               // Split view: when originOffset is positive, the tab bar fills those top rows
               // unless the slot is loading.
               if (originOffset > 0) {
                  if (THJava.tabBar != null && !ProgressBar.busy[THJava.activeSlot]) {
                     THJava.tabBar.draw(this.passGraphics);
                  }
               } else {
                  originOffset = 0;
               }

               // The overview is copied from the buffer rows starting at screenHeight and placed
               // below the tab rows, so its bottom stays at splitY.
               this.passGraphics.drawRegion(this.buffer, 0, this.screenHeight, this.viewWidth, this.splitY - originOffset, 0, 0, originOffset, 0);
               if (!dragging) {
                  if (activeBarIndex == 3 && horizontalBar != null) {
                     horizontalBar.paint(this.passGraphics);
                  } else if (activeBarIndex == 4 && verticalBar != null) {
                     verticalBar.paint(this.passGraphics);
                  }
               }

               this.passGraphics.setColor(0);
               this.passGraphics.drawLine(0, this.splitY, this.viewWidth, this.splitY);
               // With zoomEntered the lower pane is read one rowHeight further down, then scrollOffsetY
               // is moved back. Because of the two clamps, it ends lower than it started when it
               // was within rowHeight of maxScrollY.
               if (pageReady) {
                  if (this.zoomEntered) {
                     this.scrollOffsetY += ActionBar.rowHeight;
                     this.scrollOffsetY = Math.min(this.scrollOffsetY, this.maxScrollY);
                  }

                  // The lower pane is the buffer window at (offsetX, scrollOffsetY), drawn from
                  // row splitY + 1.
                  this.passGraphics.drawRegion(this.buffer, this.offsetX, this.scrollOffsetY, this.viewWidth, this.lowerPaneHeight, 0, 0, this.splitY + 1, 0);
                  if (this.zoomEntered) {
                     this.scrollOffsetY -= ActionBar.rowHeight;
                     this.scrollOffsetY = Math.max(this.scrollOffsetY, 0);
                  }
               } else if (SettingsStore.landscape) {
                  // While the page loads in landscape, the lower pane is not copied and the screen
                  // clip is changed instead.
                  g.setClip(this.lowerPaneHeight, 0, this.getScreenHeight(), this.getScreenWidth());
               }

               // Two nested frames outline the lower pane; two more outline the band on the
               // overview that shows where the lower pane lies.
               this.passGraphics.setColor(16711680);
               this.passGraphics.drawRect(0, this.splitY, this.viewWidth - 1, this.lowerPaneHeight);
               this.passGraphics.setColor(16776960);
               this.passGraphics.drawRect(1, this.splitY + 1, this.viewWidth - 3, this.lowerPaneHeight - 2);
               this.passGraphics.setColor(16711680);
               this.passGraphics.drawRect(this.bandX, this.bandY, this.bandWidth, this.bandHeight);
               this.passGraphics.setColor(16776960);
               this.passGraphics.drawRect(this.bandX + 1, this.bandY + 1, this.bandWidth - 2, this.bandHeight - 2);
               this.drawHeader(this.passGraphics);
               // The tab bar is drawn on top again when the soft-key bar is at its top limit or
               // the slot is loading.
               if ((SoftKeyBar.barTop == SoftKeyBar.barTopLimit || ProgressBar.busy[THJava.activeSlot]) && THJava.tabBar != null) {
                  THJava.tabBar.draw(this.passGraphics);
               }

               if (overlay == null && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
                  try {
                     if (cursorMode == 0) {
                        // In split view each cursor image is drawn twice: at (markerX, markerY)
                        // and at the cursor position moved down into the lower pane.
                        this.passGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.markerX, this.markerY, Graphics.TOP | Graphics.LEFT);
                        this.passGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY + this.splitY + 1, Graphics.TOP | Graphics.LEFT);
                     } else if (focusedWidget == null && !THJava.overlayActive) {
                        if (cursorMode == 2) {
                           this.passGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.markerX, this.markerY, 0);
                           this.passGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorPosX, this.cursorPosY + this.splitY + 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                           this.passGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.markerX, this.markerY, Graphics.TOP | Graphics.LEFT);
                           this.passGraphics.drawRegion(this.allIcons, 0, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY + this.splitY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                     } else {
                        if (focusedWidget != null && (cursorMode != 2 || focusedWidget instanceof TextField && ((TextField)focusedWidget).kind == 0 && focusedSlot >= 0)) {
                           this.paintFocus(this.passGraphics, focusedWidget, tooltipActive);
                           if (focusedWidget.flags == 2 && focusedWidget instanceof TextField) {
                              ((TextField)focusedWidget).paintEmpty(this.passGraphics);
                           }

                           if (cursorMode == 2) {
                              cursorMode = 1;
                           }
                        }

                        if (cursorMode == 2) {
                           this.passGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.markerX, this.markerY, 0);
                           this.passGraphics.drawRegion(this.allIcons, 33, 0, 12, 13, 0, this.cursorPosX, this.cursorPosY + this.splitY + 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                           this.passGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.markerX, this.markerY, Graphics.TOP | Graphics.LEFT);
                           this.passGraphics.drawRegion(this.allIcons, 10, 0, 10, 13, 0, this.cursorPosX, this.cursorPosY + this.splitY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  } catch (Exception e) {
                  }
               }
            }

            // The active screen is drawn only in the first pass.
            if (pass == 0 && THJava.app.activeScreen != null) {
               THJava.app.activeScreen.paint(this.passGraphics);
            }

            // A popup is drawn while any of slot bits 1024, 256 and 512 is set. If memory runs out
            // while painting it, memory is freed and the frame goes on.
            if (((TabSlots.slotStates[THJava.activeSlot] & 1024) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 256) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 512) != 0) && Popup.active != null) {
               try {
                  Popup.active.paint(this.passGraphics);
               } catch (Exception e) {
               } catch (OutOfMemoryError e) {
                  THJava.reclaimMemory(THJava.memoryReserve, null);
               }

               try {
                  Popup.active.update();
               } catch (Exception e) {
               }
            }

            // The soft-key bar is drawn after the page, and again after an overlay so it stays on
            // top.
            SoftKeyBar.instance.paint(this.passGraphics);
            if (overlay != null) {
               overlay.paint(this.passGraphics);
               SoftKeyBar.instance.paint(this.passGraphics);
            }

            // In landscape each pass is put on screen rotated. With two passes, pass 0 goes to x =
            // viewHeight >> 1 and pass 1 to x 0, so the two rotated halves lie side by side; here
            // viewHeight is the physical width.
            if (SettingsStore.landscape) {
               if (this.paintPasses == 2 && pass == 0) {
                  this.rotatedSprite.setPosition(this.viewHeight >> 1, 0);
               } else {
                  this.rotatedSprite.setPosition(0, 0);
               }

               this.rotatedSprite.paint(g);
               this.passGraphics.translate(0, (this.viewHeight >> (this.paintPasses >> 1)) * pass);
            }
         }

         painting = false;
      } catch (OutOfMemoryError e) {
         THJava.reclaimMemory(THJava.memoryReserve, null);
      }
   }

    /**
     * Arms a one-shot repeat for key. resetInput first cancels any earlier tick, which also runs
     * the pending long-press actions. A new Timer is needed because the previous one was
     * cancelled.
     */
    public final void scheduleTimer(int key) {
      this.resetInput();
      this.timerKey = key;
      this.repeatTimer = new Timer();
      // Without an editor bit or overlay, the tick is given the key first and -100000 second;
      // otherwise it gets 1000 first and the key second.
      if ((TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && overlay == null) {
         this.repeatTick = new TimerTick(this, this.timerKey, -100000);
      } else {
         this.repeatTick = new TimerTick(this, 1000, this.timerKey);
      }

      // Key 999 fires after 300 ms; any other key after 600 ms.
      if (key == 999) {
         this.repeatTimer.schedule(this.repeatTick, 300L);
      } else {
         this.repeatTimer.schedule(this.repeatTick, 600L);
      }

   }

    /**
     * Cancels the running repeat and drops both references. handlePendingActions runs only after
     * repeatTick is null, so its own resetInput call returns here without recursing.
     */
    private void stopTimer() {
      if (this.repeatTimer != null && this.repeatTick != null) {
         this.timerKey = 0;
         boolean confirmed = false;
         // A tick that has repeated at least once ends with handleAction(0). A pressStartTime of 1
         // or 6 counts as confirmed.
         if (this.repeatTick.repeatKey > 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0) {
            handleAction(0);
            if (this.repeatTick.pressStartTime == 1 || this.repeatTick.pressStartTime == 6) {
               confirmed = true;
            }
         }

         this.repeatTimer.cancel();
         // pressStartTime is static on TimerTick and is read elsewhere as
         // TimerTick.pressStartTime, so this ends the held press for every reader.
         this.repeatTick.pressStartTime = 0;
         this.repeatTimer = null;
         this.repeatTick = null;
         this.handlePendingActions();
         // Requires a confirmed press and slot bit 1. Link kind 10 pairs only with itemType 10;
         // other kinds pair with itemType 0 or 1.
         if (THJava.pendingLinkMove && focusedWidget != null && THJava.pendingLink != null && focusedWidget instanceof Attachment && (THJava.pendingLink.kind != 10 && (((Attachment)focusedWidget).itemType == 0 || ((Attachment)focusedWidget).itemType == 1) || THJava.pendingLink.kind == 10 && ((Attachment)focusedWidget).itemType == 10) && confirmed && (TabSlots.slotStates[THJava.activeSlot] & 1) == 1) {
            AccountList.activePanel.onChanged(focusedWidget, 12);
         }
      }

   }

    /**
     * Stops any repeat and disarms repeating until the next handled direction key.
     */
    public final void resetInput() {
      this.stopTimer();
      this.keyRepeatArmed = false;
   }

    // Scrolls sideways so that the widget under the cursor comes into view.
    private void scrollToWidget(int key) {
      try {
         // Only direction keys on a page with wide areas are considered. The first area whose box,
         // in view coordinates, holds the cursor is picked.
         if ((key == UP || key == DOWN || key == LEFT || key == RIGHT) && PageDecoder.currentPage != null && PageDecoder.currentPage.wideAreas.size() > 0) {
            Rect box = new Rect();
            Triangle area = null;
            int index = 0;
            int size = PageDecoder.currentPage.wideAreas.size();

            for(; index < size; ++index) {
               // The area's position minus its parent's screen origin and the view offsets gives
               // view coordinates.
               int originX = (area = (Triangle)PageDecoder.currentPage.wideAreas.elementAt(index)).parent.getScreenX() + this.offsetX;
               int originY = area.parent.getScreenY() + this.scrollOffsetY;
               box.set(area.left - originX, area.top - originY, area.getWidth(), area.getHeight());
               if (this.cursorPosX >= box.left && this.cursorPosX <= box.right && this.cursorPosY >= box.top && this.cursorPosY <= box.bottom) {
                  break;
               }
            }

            // With no area under the cursor, the last area is forgotten, so entering it again
            // scrolls it once more.
            if (index == size) {
               this.scrolledWidget = null;
               return;
            }

            if (area != this.scrolledWidget) {
               int amount = 0;
               // If the box sticks out on the right and the cursor is past its first fifth, the
               // view scrolls right by enough to centre the box. With viewWidth 240, box left 100
               // and width 300, the amount is 100 - (-60 >> 1) = 130, and the cursor moves 130
               // left to stay on the same content.
               if (box.right > this.viewWidth && this.cursorPosX > box.left + box.width() / 5) {
                  amount = Math.max(box.left - (this.viewWidth - box.width() >> 1), 0);
                  key = 5;
                  this.cursorPosX = Math.max(this.cursorPosX - amount, 0);
               }

               // The mirror case for a box sticking out on the left; the cursor moves right but
               // stays 10 px inside the view.
               if (box.left < 0 && this.cursorPosX < box.right - box.width() / 5) {
                  amount = Math.max((this.viewWidth - box.width() >> 1) - box.left, 0);
                  key = 2;
                  this.cursorPosX = Math.min(this.cursorPosX + amount, this.viewWidth - 10);
               }

               // The scroll runs through applyKey as one whole step of exactly amount pixels.
               if (amount != 0) {
                  this.scrolledWidget = area;
                  this.scrollStep = amount;
                  this.scrollPageOnce = true;
                  this.applyKey(key);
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
     * Picks the widget to focus from the cursor and the key. Settings screens and list pages (type
     * 1) navigate their own roots first. Otherwise a probe rectangle beside the cursor, in buffer
     * coordinates, goes to findFocusTarget. Returns false when a scroll bar consumed the key or an
     * unfocused panel was tapped, which keyPressed turns into key 0; otherwise returns true.
     */
    final boolean handleAction(int key) {
      try {
         // With slot bit 128, the settings screen handles up and down itself, and a move starts
         // its animation worker.
         if ((key == UP || key == DOWN) && (TabSlots.slotStates[THJava.activeSlot] & 128) != 0) {
            if (SettingsScreen.current != null) {
               if (SettingsScreen.current.context.screen.root.navigate(key)) {
                  SettingsScreen.current.worker = new AnimationThread(this, (byte)7);
                  SettingsScreen.current.worker.start();
               }

               return true;
            }
         } else if (SettingsScreen.current != null && focusedWidget != null) {
            SettingsScreen.current.worker = new AnimationThread(this, (byte)7);
            SettingsScreen.current.worker.start();
         }

         // On list pages the root moves the focus. Moving up from an account list returns to the
         // active panel and centres the cursor on it.
         if (PageDecoder.currentPage != null && PageDecoder.currentPage.type == 1 && (key == UP || key == DOWN || key == LEFT || key == RIGHT)) {
            if (PageDecoder.currentPage.root.navigate(key)) {
               if (focusedWidget instanceof AccountList) {
                  AccountList panel = (AccountList)focusedWidget;
                  if (key == UP) {
                     focusedWidget = AccountList.activePanel;
                     panel = AccountList.activePanel;
                     this.cursorPosX = AccountList.activePanel.left + (AccountList.activePanel.getWidth() >> 1);
                  }

                  if (panel != null) {
                     if (!panel.focused) {
                        // An unfocused panel is tapped at its centre instead.
                        panel.containsPoint(panel.left + (panel.getWidth() >> 1), panel.top + (panel.getHeight() >> 1));
                        return false;
                     }

                     return true;
                  }
               }

               return true;
            }

            if (focusedWidget instanceof Attachment) {
               return true;
            }
         }

         this.stepSize = 18;
         Widget found = null;
         int ptrX = 0;
         int ptrY = 0;
         int ptrW;
         int ptrH;
         // Probe rectangles per key: LEFT is 18 by 8 just left of the cursor and RIGHT the same
         // just right of it; UP and DOWN are 24 by 18, starting 8 px left and placed above or
         // below. Key 0 probes the single pixel under the cursor.
         if (key == LEFT) {
            ptrX = -this.stepSize;
            ptrW = this.stepSize;
            ptrH = 8;
         } else if (key == RIGHT) {
            ptrX = 1;
            ptrW = this.stepSize;
            ptrH = 8;
         } else if (key == UP) {
            ptrX -= 8;
            ptrY = -this.stepSize;
            ptrW = 24;
            ptrH = this.stepSize;
         } else if (key == DOWN) {
            ptrX -= 8;
            ptrY = 1;
            ptrW = 24;
            ptrH = this.stepSize;
         } else {
            ptrX = 0;
            ptrY = 0;
            ptrW = 1;
            ptrH = 1;
         }

         int px = this.cursorPosX + this.offsetX + ptrX;
         int py = this.cursorPosY + this.scrollOffsetY + ptrY;
         Rect ptrBounds = new Rect(px, py, ptrW, ptrH);
         if (focusedWidget != null && focusedWidget instanceof ScrollBar) {
            ScrollBar bar;
            // A vertical scroll bar takes vertical keys, and otherwise horizontal keys. Focus
            // stays on it when it scrolled.
            if ((bar = (ScrollBar)focusedWidget).vertical && (key == UP || key == DOWN)) {
               if (bar.scrollByKey(key == DOWN)) {
                  return false;
               }
            } else if (!bar.vertical && (key == LEFT || key == RIGHT) && bar.scrollByKey(key == RIGHT)) {
               return false;
            }
         }

         // With isBlackBerry set and autoScroll off, only key 0 searches; other keys leave found
         // null and clear the focus.
         if (PageDecoder.currentPage != null && PageDecoder.currentPage.root != null && (this.autoScroll || key == 0 || !THJava.isBlackBerry)) {
            found = PageDecoder.currentPage.root.findFocusTarget(this.cursorPosX + this.offsetX, this.cursorPosY + this.scrollOffsetY, ptrBounds, key);
         }

         // A match becomes the focus unless a single-view drag is running, in which case only
         // scroll bars are taken.
         if (found != null && (!dragging || this.mode != 0 || found instanceof ScrollBar)) {
            focusedWidget = found;
            cursorMode = 1;
         } else {
            // No match clears the focus and returns the cursor to plain mode.
            focusedWidget = null;
            cursorMode = 0;
         }
      } catch (Exception e) {
      }

      return true;
   }

    // Turns the direction keys a quarter turn before they are handled.
    private int translateKey(int keyCode) {
      // Applies only while no key is held (pressStartTime 0) and no editor bit is set. The keypad
      // cycle 2, 4, 8, 6 and the letter cycles u, h, n, k and e, s, x, f follow the same turn,
      // since mapAlphaKey maps those letters to UP, LEFT, DOWN, RIGHT and to 2, 4, 8, 6.
      if (TimerTick.pressStartTime == 0L) {
         int m = 0;
         if ((TabSlots.slotStates[THJava.activeSlot] & 256) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1024) == 0) {
            if (keyCode == KEY_NUM2) {
               keyCode = KEY_NUM4;
               m = 1;
            } else if (keyCode == KEY_NUM4) {
               keyCode = KEY_NUM8;
               m = 1;
            } else if (keyCode == KEY_NUM8) {
               keyCode = KEY_NUM6;
               m = 1;
            } else if (keyCode == KEY_NUM6) {
               keyCode = KEY_NUM2;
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

         // Keypad codes already turned skip the game-action turn. Negative codes are turned
         // through getGameAction, and non-negative ones are taken as game actions themselves, so
         // UP becomes LEFT, LEFT becomes DOWN, DOWN becomes RIGHT and RIGHT becomes UP. Letter
         // codes match none and pass unchanged.
         if (m == 0) {
            int gameAction;
            if (keyCode < 0) {
               gameAction = this.getGameAction(keyCode);
            } else {
               gameAction = keyCode;
            }

             switch (gameAction) {
                 case UP:
                     keyCode = LEFT;
                     break;
                 case DOWN:
                     keyCode = RIGHT;
                     break;
                 case LEFT:
                     keyCode = DOWN;
                     break;
                 case RIGHT:
                     keyCode = UP;
                     break;
             }
         }
      }

      return keyCode;
   }

	/**
	 * Entry point for key presses. It cancels busy work, rotates and maps the code, and handles
	 * acceleration. The key is then offered in turn to TimerTick, the soft-key bar, the tab bar,
	 * the overlay, in-place editing, popup editors and the slot view. Whatever remains moves the
	 * cursor through handleAction and applyKey, with double-press jumps, replay and repeat
	 * scheduling.
	 */
	protected final void keyPressed(int keyCode) {
		try {
			// Cleared first, so a press dropped below leaves no press time behind.
			lastKeyTime = 0L;
			dragging = false;

			// In selection mode only the right soft key clears the highlight; keyMode 2 clears it
			// on any key and returns to normal input.
			if (keyMode == 1) {
				if (keyCode == SoftKeyBar.rightKeyCode) {
					updatePointer(null);
				}
			} else if (keyMode == 2) {
				updatePointer(null);
				keyMode = 0;
			}

			// With slot bit 0x80, any key stops the settings animation and clears its busy flag.
			if (((TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0) && (SettingsScreen.current != null)) {
				if (SettingsScreen.current.worker != null) {
					// Cancel request.
					SettingsScreen.current.worker.stopped = true;
					Drawing.notifyOn(SettingsScreen.current.worker, SettingsScreen.current.worker);
					SettingsScreen.current.worker = null;
				}
				SettingsScreen.current.busy = false;
			}
			// While selecting, keys other than the two soft keys pass only if their codes are
			// negative.
			if ((keyMode == 1) && (keyCode != SoftKeyBar.leftKeyCode) && (keyCode != SoftKeyBar.rightKeyCode) && (keyCode >= 0)) {
				return;
			}
			// Landscape turns the key unless an in-place edit receives a character, so typed text
			// is not rotated.
			if (SettingsStore.landscape && ((!isEditingInPlace()) || (isNavigationKey(keyCode)))) {
				keyCode = translateKey(keyCode);
			}
			if (flags > 0 && (flags & 8) != 8) {
				return;
			}
			activeBarIndex = 0;
			// oldKeyCode keeps the turned but unmapped code for overlays, slot views and typed
			// characters.
			int oldKeyCode = keyCode;

			if (!THJava.initialized) {
				return;
			}

			lastKeyTime = Drawing.nowMillis();
			// Doubling a tap: a second press within 130 ms shifts doublePress 1 to 4 or 2 to 8.
			// Two quick presses of '8' then jump to the page bottom, and two quick presses of '2'
			// jump to the top.
			if (!THJava.isBlackBerry && mode == 0 && doublePress != 0
			&& lastKeyTime - prevKeyTime < 130L)
			{
				doublePress <<= 2;
			}

			// A new press ends a running repeat, as does any key while a popup editor is open.
			if (this.keyRepeatArmed || ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0)
			|| ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0)) {
				stopTimer();
			}
			if (THJava.isWindowsCeDevice && keyCode == 0) {
				return;
			}
			// isSmartphone acceleration, skipped while TimerTick holds a press. Keys other than
			// directions reset it.
			if (THJava.isSmartphone && TimerTick.pressStartTime == 0L) {
				if (keyCode != UP && keyCode != DOWN && keyCode != LEFT && keyCode != RIGHT) {
					this.repeatSpeed = 1;
					this.repeatStep = 0;
					this.autoScroll = false;
					this.lastRepeatKey = keyCode;
				} else {
					// elapsedMs is the time since the previous press. keyReleased also sets
					// prevKeyTime, so the gap can run from the release.
					this.elapsedMs = Drawing.nowMillis() - this.prevKeyTime;
					this.prevKeyTime += this.elapsedMs;
					this.autoScroll = true;
					// The gap is scaled to 3/5 in split view and to 4/5 for UP in single view, so
					// a 300 ms gap gives 180 or 240, both fast against the 250 default.
					if (this.mode == 2) {
						this.elapsedMs = this.elapsedMs * 3L / 5L;
						this.repeatStep = Math.max(this.repeatStep, 1);
					} else if (keyCode == UP) {
						this.elapsedMs = (this.elapsedMs << 2) / 5L;
					}

					// A repeat of the same key within 300 ms that is faster than fastRepeatMs adds
					// a step. Past 3 steps repeatSpeed grows. A slower repeat lowers both.
					if (this.elapsedMs <= 300L && this.lastRepeatKey == keyCode) {
						if (this.elapsedMs < this.fastRepeatMs) {
							++this.repeatStep;
							if (this.repeatStep > 3) {
								++this.repeatSpeed;
							}
						} else if (this.repeatSpeed > 2) {
							this.repeatSpeed = 2;
							this.repeatStep = 2;
						} else {
							--this.repeatSpeed;
							--this.repeatStep;
						}

						// repeatSpeed stays within 1..10. At the top, repeatStep is pinned at 12 so
						// one slow press does not drop it far.
						if (this.repeatSpeed > 10) {
							this.repeatSpeed = 10;
							this.repeatStep = 12;
						} else if (this.repeatSpeed <= 0) {
							this.repeatSpeed = 1;
							this.repeatStep = Math.max(this.repeatStep, 0);
						}
					} else {
						this.repeatSpeed = 1;
						this.repeatStep = 0;
						this.lastRepeatKey = keyCode;
					}
				}
			}

			// Key mapping runs only on a page with no editor bit set and no in-place editing, so
			// editors get raw codes.
			if (
					((TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0) &&
					((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0)
					&& (!isEditingInPlace()) && ((TabSlots.slotStates[THJava.activeSlot] & 0x400) == 0)
					&& PageDecoder.currentPage != null
					)
			{
				keyCode = mapAlphaKey(keyCode);
				if (THJava.isBlackBerry) {
					keyCode = mapQwertyKey(keyCode);
				} else if (THJava.isWindowsCeDevice) {
					keyCode = mapNumpadKey(keyCode);
				} else if ((THJava.isBlackBerry || THJava.isWindowsCeDevice || THJava.hasQwertyKeyboard) && (keyCode == 10 || keyCode == 13)) {
					keyCode = FIRE;
				}
			}
			// While TimerTick holds a press, it gets the key first. If it declines in landscape,
			// keyPressed runs again with oldKeyCode.
			if (TimerTick.pressStartTime != 0L) {
				if (TimerTick.handleKey(keyCode)) {
					return;
				}
				if (SettingsStore.landscape && ((!isEditingInPlace()) || (isNavigationKey(oldKeyCode)))) {
					keyPressed(oldKeyCode);
					return;
				}
			}

			// The first handler that consumes the key wins: menu bar, then tab bar, then
			// overlay. While an overlay image is shown the key is dropped.
			if (SoftKeyBar.instance.handleKeyPress(keyCode, this)) {
				if (this.keyRepeatArmed) {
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
			} else if (THJava.tabBar != null && THJava.tabBar.handleKeyPress(keyCode)) {
				confirmPending = false;
				return;
			} else if (overlay != null && overlay.handleKey(oldKeyCode, false)) {
				return;
			} else if (this.splashImage != null) {
				return;
			} else {
				int typedKey;
				// A typed character while editing in place opens the text field by tapping its
				// centre and switches the popup to mode 5. Characters are digits on keypad
				// devices, codes 32 and up with a keyboard, and pound with isSonyEricsson.
				// Keyboard devices use oldKeyCode when mapping produced FIRE, so Enter stays
				// Enter.
				if (this.isEditingInPlace() && ((typedKey = !THJava.isBlackBerry && !THJava.isWindowsCeDevice && !THJava.hasQwertyKeyboard || keyCode != FIRE ? keyCode : oldKeyCode) >= KEY_NUM0 && typedKey <= KEY_NUM9 && !THJava.hasQwertyKeyboard
				|| (!THJava.isBlackBerry && THJava.hasQwertyKeyboard && typedKey >= 32) || THJava.isBlackBerry && typedKey >= 32 || THJava.isSonyEricsson && typedKey == KEY_POUND)) {
					if (focusedWidget instanceof TextField) {
						TextField textField = (TextField) focusedWidget;
						textField.containsPoint(
								textField.left + textField.right >> 1,
								textField.top + textField.bottom >> 1);
					}
					if (Popup.active != null) {
						Popup.active.setMode(5);
					}
				}

				// With no held press, TimerTick may still take the key.
				if (TimerTick.pressStartTime == 0L && TimerTick.handleKey(keyCode)) {
					return;
				} else {
					if (((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0)
					|| ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0)
					|| ((TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0)) {
						try {
							// Popup editors get the raw code when mapping produced FIRE on
							// keyboard devices. Keys the popup reports as repeatable schedule a
							// repeat.
							int editKey = !THJava.isBlackBerry && !THJava.isWindowsCeDevice && !THJava.hasQwertyKeyboard || keyCode != FIRE ? keyCode : oldKeyCode;
							if (Popup.active != null && Popup.active.handleKey(editKey))
							{
								if (Popup.active != null)
								{
									if (Popup.active.isRepeatKey(editKey)) {
										this.scheduleTimer(editKey);
									}
								}
							}
						} catch (Exception ignored) {
						}
						// Editing continues into page navigation only in edit-in-place mode, and
						// only when the popup reports that the key left it.
						if (SettingsStore.editInPlace != 1) {
							return;
						}
						exitDirection = 0;

						if (Popup.active != null)
						exitDirection = Popup.active.getExitDirection();
						if (exitDirection == 0) {
							return;
						}
					}

					// The tab's own view may consume the unmapped key.
					if (TabSlots.slotViews[THJava.activeSlot] != null && TabSlots.slotViews[THJava.activeSlot].handleKey(oldKeyCode)) {
						return;
					}
					// Non-negative codes (keypad and characters) go here. Negative codes, and keys
					// leaving an in-place editor, take the game-action path below.
					if (keyCode >= 0 && (SettingsStore.editInPlace != 1 || exitDirection == 0)) {
						if (keyCode == KEY_STAR || keyCode == KEY_POUND
							|| keyCode == KEY_NUM5
						)
						{
							// *, # and 5 wait up to 20 times 50 ms for actionPending to clear,
							// then claim it; if it stays busy, the key is dropped.
							int tries;
							for (tries = 0; tries < 20; ++tries) {
								if (!this.actionPending) {
									this.actionPending = true;
									break;
								}
								Drawing.sleep(50);
							}
							if (tries == 20) {
								return;
							}
						}
						// Arrow actions reach handleAction only when not accelerating (repeatSpeed
						// 1). A false result turns the key into 0.
						if ((keyMode == 0) &&
							(mode != 1) &&
							(
							(keyCode == UP) ||
							(keyCode == DOWN) ||
							(keyCode == LEFT) ||
							(keyCode == RIGHT)
							)
							&&
							(repeatSpeed == 1)) {
							if (false == this.handleAction(keyCode)) {
								keyCode = 0;
							}
						}

						// With isBlackBerry, letters and moves go through handleTextInputKey.
						// During a link move, up or down in a list slot (bit 1) reports the
						// selected item to the panel with 10.
						if (THJava.isBlackBerry) {
							this.handleTextInputKey(keyCode);
							if (THJava.pendingLinkMove && Attachment.selectedItem != null && THJava.pendingLink != null
								&& ((THJava.pendingLink.kind != 10 && (Attachment.selectedItem.kind == 0 || Attachment.selectedItem.kind == 1))
									|| THJava.pendingLink.kind == 10 && Attachment.selectedItem.kind == 10) &&
								((keyCode == UP || keyCode == DOWN) && (TabSlots.slotStates[THJava.activeSlot] & 1) == 1)) {
								AccountList.activePanel.onChanged(Attachment.selectedItem, 10);
							}
						} else if (mode != 0 || THJava.compactHelp || THJava.overlayActive) {
							this.applyKey(keyCode);
							this.doublePress = 0;
						} else if (this.doublePress == 4 && keyCode == KEY_NUM8) {
							this.scrollTo(-scrollX + offsetX, PageDecoder.currentPage.height);
							this.handleAction(0);
							this.doublePress = 0;
						} else if (this.doublePress == 8 && keyCode == KEY_NUM2) {
							this.scrollTo(-scrollX + offsetX, 0);
							this.handleAction(0);
							this.doublePress = 0;
						} else {
							// A single 8 or 2 arms doublePress for the next press.
							this.applyKey(keyCode);
							if (keyCode == KEY_NUM8) {
								this.doublePress = 1;
							} else if (keyCode == KEY_NUM2) {
								this.doublePress = 2;
							} else {
								this.doublePress = 0;
							}
						}

						// A non-negative replayStep replays replayKey as a key, with stepSize set to
						// replayStep.
						if (keyMode == 0 && replayStep >= 0) {
							this.scrollStep = 6;
							this.stepSize = replayStep;
							this.applyKey(replayKey);
						}

						if (true == this.keyRepeatArmed) {
							scheduleTimer(keyCode);
						}

						// stepSize goes back to 18 and the replay is cleared, so a replay applies
						// once.
						if (keyMode == 0) {
							useLargeStep();
							this.setReplay(0, 0);
						}
						// After the move, a wide area under the cursor may be scrolled into view.
						scrollToWidget(keyCode);
					} else {
						// Leaving an in-place editor turns its exit direction into RIGHT (1) or
						// LEFT (2).
						if (SettingsStore.editInPlace == 1) {
							if (exitDirection == 1) {
								keyCode = RIGHT;
							} else if (exitDirection == 2) {
								keyCode = LEFT;
							} else {
								keyCode = this.getGameAction(keyCode);
							}
						} else {
							keyCode = this.getGameAction(keyCode);
						}
						if ((keyMode == 0) &&
							(mode != 1) &&
							(
							(keyCode == UP) ||
							(keyCode == DOWN) ||
							(keyCode == LEFT) ||
							(keyCode == RIGHT)
							)
							) {
							if (false == this.handleAction(keyCode)) {
								keyCode = 0;
							}
						}
						// FIRE without tooltips marks a pending confirm; applyKey then leaves it
						// pending for the release.
						if (keyCode == FIRE && !InstalledWidget.isTooltipEnabled()) {
							confirmPending = true;
						}
						this.applyKey(keyCode);
						if (THJava.pendingLinkMove && Attachment.selectedItem != null && THJava.pendingLink != null
							&& ((THJava.pendingLink.kind != 10 && (Attachment.selectedItem.kind == 0 || Attachment.selectedItem.kind == 1)) ||
							 THJava.pendingLink.kind == 10 && Attachment.selectedItem.kind == 10) &&
							(keyCode == UP || keyCode == DOWN) && (TabSlots.slotStates[THJava.activeSlot] & 1) == 1) {
							AccountList.activePanel.onChanged(Attachment.selectedItem, 10);
						}

						if (keyMode == 0 && replayStep >= 0) {
							this.scrollStep = 6;
							this.stepSize = replayStep;
							this.applyKey(replayKey);
						}

						if (true == this.keyRepeatArmed) {
							// Horizontal keys on an attachment do not repeat.
							if (focusedWidget instanceof Attachment && (keyCode == LEFT || keyCode == RIGHT)) {
								this.keyRepeatArmed = false;
							} else {
								scheduleTimer(keyCode);
							}
						}
						if (keyMode == 0) {
							useLargeStep();
							this.setReplay(0, 0);
						}
						scrollToWidget(keyCode);
					}
				}
			}
		}
		catch (OutOfMemoryError oom)
		{
			// On running out of memory, memory is freed and the memory alert is shown if the
			// reserve is still not free.
			THJava.reclaimMemory(THJava.memoryReserve, null);
			showConfirmAlert(0);
		}
	}

	// Recomputes the selection after a move in the given direction and handles
	// the strip between the old and the new selection.
	private void extendSelection(int direction) {
		// The copy is needed because drawSelectionRect replaces selectionRect.
		Rect oldRect = new Rect(selectionRect);
		// Directions use the game action values UP 1, LEFT 2, DOWN 6 and RIGHT 5.
		drawSelectionRect(null);
		int newArea = oldRect.overlapArea(selectionRect);
		// A smaller overlap than the old area means the selection shrank on that side. The freed
		// strip goes to updatePointer: for example rows 142 to 150 when an upward move takes the
		// bottom from 150 to 142.
		if (newArea < oldRect.width() * oldRect.height()) {
			Rect rect = new Rect();
			if (direction == 1) {
				rect.set(oldRect.left, selectionRect.bottom,
						 oldRect.width(), oldRect.bottom - selectionRect.bottom+1);
			} else if (direction == 2) {
				rect.set(selectionRect.right, oldRect.top,
						 oldRect.right - selectionRect.right+1, oldRect.height());
			} else if (direction == 6) {
				rect.set(oldRect.left, oldRect.top,
						 oldRect.width(), selectionRect.top - oldRect.top+1);
			} else if (direction == 5) {
				rect.set(oldRect.left, oldRect.top,
						 selectionRect.left - oldRect.left+1, oldRect.height());
			}
			updatePointer(rect);
			return;
		}

		// Otherwise the selection grew, and the newly covered strip, one row wider than the gap,
		// is rendered in the overlay or the page.
		Rect rect = new Rect();
		if (direction == 1)
			rect.set(oldRect.left, selectionRect.top,
					 oldRect.width(), oldRect.top - selectionRect.top+1);
		else if (direction == 2)
			rect.set(selectionRect.left, oldRect.top,
					 oldRect.left - selectionRect.left+1, oldRect.height());
		else if (direction == 6)
			rect.set(oldRect.left, oldRect.bottom,
					 oldRect.width(), selectionRect.bottom - oldRect.bottom+1);
		else if (direction == 5)
			rect.set(oldRect.right, oldRect.top,
					 selectionRect.right - oldRect.right + 1, oldRect.height());
		if (THJava.overlayActive && THJava.overlay != null) {
			THJava.overlay.renderContent(rect, false, false);
		} else {
			PageDecoder.currentPage.root.renderContent(rect, false, false);
		}
	}
	/**
	 * True only when no editor flag (0x100, 0x200, 0x400) is set, an TextField is current,
	 * editInPlace is 1 and text input mode is on.
	 */
	public static boolean isEditingInPlace() {
		if (((TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0)
				&& ((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0)
				&& ((TabSlots.slotStates[THJava.activeSlot] & 0x400) == 0)
				&& Screen2.focusedWidget != null
				&& Screen2.focusedWidget instanceof TextField
				&& SettingsStore.editInPlace == 1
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

		// Only isBlackBerry keyboards get these letter commands.
		if (!THJava.isBlackBerry) {
			return;
		}
		// T/t jumps to the top, B/b to the bottom.
		if (key == 84 || key == 116)
		{
			this.scrollTo(-this.scrollX + this.offsetX, 0);
			if (this.mode != 0)
			{
				this.repaintOverview(false);
			}
			this.handleAction(0);
		}
		else
		{
			if (key == 66 || key == 98) {
				this.scrollTo(-this.scrollX + this.offsetX, PageDecoder.currentPage.height);
				if (this.mode != 0) {
					this.repaintOverview(false);
				}
				this.handleAction(0);
			} else if ((key == 73 || key == 105) && !ProgressBar.busy[THJava.activeSlot] &&
					   PageDecoder.currentPage != null &&
					   (PageDecoder.currentPage.type == 0 || PageDecoder.currentPage.type == 1)) {
				// 'I'/'i' and 'O'/'o' change the text size only on pages of type 0 or 1 that are
				// not loading. 'I' passes the current size while it is below 6 (single column) or
				// 5; 'O' passes two less while the size is above 1.
				if (SettingsStore.textSize < (THJava.singleColumn ? 6 : 5)) {
					THJava.app.setTextSize("", SettingsStore.textSize);
				}
			} else {
				if ((key == 79 || key == 111) && !ProgressBar.busy[THJava.activeSlot] &&
					PageDecoder.currentPage != null &&
					(PageDecoder.currentPage.type == 0 || PageDecoder.currentPage.type == 1)) {
					if (SettingsStore.textSize > 1) {
						THJava.app.setTextSize("", SettingsStore.textSize - 2);
					}
					return;
				}
				// Without acceleration the key moves normally, and selection mode uses 4 px steps.
				if (this.repeatSpeed == 1) {
					if (keyMode == 1) {
						this.stepSize = 4;
					}
					this.applyKey(key);
				} else {
					// While accelerating, the stepSize grows with repeatSpeed: 3 gives 54 in keyMode
					// 0, and 12 otherwise.
					if (keyMode == 0) {
						this.stepSize = this.repeatSpeed * 18;
					} else {
						this.stepSize = this.repeatSpeed << 2;
					}
					this.applyKey(key);
					if (keyMode == 0) {
						this.handleAction(0);
					}
				}
			}
		}
	}

	/**
	 * Ends a press. It closes a popup on Enter, resets repeat and step state, flushes pending
	 * renders, and resolves back and confirm presses. It also handles the isSonyEricsson key -11
	 * as a soft-key command, frees memory when it is low, and records the release time for the
	 * next acceleration gap.
	 */
	protected final void keyReleased(int keyCode) {
		try {
			dragging = false;
			this.exitDirection = 0;
			if ( ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0)
				|| ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0)
				|| ((TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0)
			) {
				// Enter (10) closes any popup except type 7 and drops a pending confirm.
				if (Popup.active != null && Popup.active.type != 7 && keyCode == 10) {
					Popup.active.close();
					confirmPending = false;
				}
			} else {
				// Only codes of 0 or more are mapped, and none of the mappings gives a negative
				// result, so mapped keys never match the -11 check below.
				if (keyCode >= 0 && (this.repeatSpeed == 1 || !THJava.isBlackBerry)) {
					keyCode = mapAlphaKey(keyCode);
					if (THJava.isBlackBerry) {
						keyCode = mapQwertyKey(keyCode);
					}
					if (THJava.isWindowsCeDevice) {
						keyCode = mapNumpadKey(keyCode);
					}
				}
			}
			// resetInput also runs handlePendingActions through stopTimer when a repeat was
			// running.
			this.resetInput();
			this.flushPending();
			// Carry, page step, tick count and repeat arming go back to their starting values for
			// the next press.
			Screen2.rowCarry = 0;
			this.scrollStep = 6;
			this.gestureTicks = 0;
			this.keyRepeatArmed = false;
			this.handlePendingActions();
			// Key -11 with isSonyEricsson acts as a soft key. In selection mode it ends the
			// selection with command 2. Otherwise it sends the soft-key bar's command, or 92 in a
			// popup editor, and command 5 is sent as 113.
			if (THJava.isSonyEricsson && keyCode == -11) {
				TimerTick.pressStartTime = 0L;
				int command = 0;
				if (THJava.isBlackBerry || THJava.isSonyEricsson) {
					if (keyMode == 1) {
						updatePointer(null);
						THJava.app.handleCommand(THJava.activeSlot, 2);
					} else {
						if ((TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0
								&& ((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0)
								|| SoftKeyBar.activePanel != null) {
							// A page loader overlay with no left item and a pending key other than
							// 41 uses soft key 0's command; all other cases use soft key 1's.
							command = (overlay != null && (overlay instanceof PageLoader)) && SoftKeyBar.instance.leftItem == null && PageLoader.current != null && PageLoader.current.getPendingKey() != 41 ? SoftKeyBar.instance.getCommand(0) : SoftKeyBar.instance.getCommand(1);
						} else {
							command = 92;
						}
						if (command == 5) {
							command = 113;
						}
						THJava.app.handleCommand(THJava.activeSlot, command);
						repaint();
					}
				}
			}
			if (PageDecoder.linkTable != null
				&& ((TabSlots.slotStates[THJava.activeSlot] & 0x10) == 0)
				) {
				// With a link table and slot bit 0x10 clear, devices other than isBlackBerry free
				// memory when free memory falls below the reserve.
				if (!THJava.isBlackBerry && THJava.memoryReserve > THJava.getFreeMemory()) {
					THJava.reclaimMemory(THJava.memoryReserve, null);
				}
			}
			// The release time starts the next gap for key acceleration.
			if (THJava.isBlackBerry || mode == 0) {
				this.prevKeyTime = Drawing.nowMillis();
			}
		}
		catch (OutOfMemoryError oom)
		{
			THJava.reclaimMemory(THJava.memoryReserve, null);
			showConfirmAlert(0);
		}
	}

	/**
	 * Ends a held back key: after 800 ms without a new press, it sends command 34 once and clears
	 * the pending flag.
	 */
	final void checkLongPress() {
		if (backPending && Drawing.nowMillis() - lastKeyTime > 800L) {
			backPending = false;
			this.resetInput();
			THJava.app.handleCommand(THJava.activeSlot, 34);
		}
	}

	/**
	 * Commits the pending multi-tap character ch once 800 ms have passed since the last key. It
	 * replaces the character before the popup cursor, converted through Popup.convertChar on
	 * keyboards. Popup type 0 then submits the text, and type 2 copies it to THJava.editedText.
	 */
	final void commitCharacter(int ch) {
		if ( charPending && (Popup.active != null) && Drawing.nowMillis() - lastKeyTime > 800L) {
			this.resetInput();

			if (THJava.hasQwertyKeyboard) {
				Popup.active.buffer.setCharAt(Popup.active.cursor - 1, Popup.convertChar((char) ch));
			} else {
				Popup.active.buffer.setCharAt(Popup.active.cursor - 1, (char) ch);
			}
			Popup.active.text = Popup.active.buffer.toString();
			Popup.active.refresh();
			if (Popup.active.type == 0) {
				Popup.active.submit(Popup.active.text);
			} else if (Popup.active.type == 2) {
				THJava.editedText = Popup.active.text;
			}
			charPending = false;
		}
	}

	/**
	 * Resolves presses whose meaning depends on hold time. Back sends 34 when held over 800 ms and
	 * 113 otherwise; confirm either begins a selection or fires.
	 */
	private void handlePendingActions() {
		if (backPending) {
			backPending = false;
			if (Drawing.nowMillis() - lastKeyTime > 800L) {
				THJava.app.handleCommand(THJava.activeSlot, 34);
			} else {
				THJava.app.handleCommand(THJava.activeSlot, 113);
			}
		}

		if (confirmPending) {
			confirmPending = false;
			// resetInput may re-enter here through stopTimer, but confirmPending is already
			// cleared, so the confirm does not repeat.
			this.resetInput();
			if (Drawing.nowMillis() - lastKeyTime > 800L) {
				// A long confirm tries to begin a selection first. If that fails it falls back to
				// handleFire.
				if (this.beginSelection(-1, -1)) {
					return;
				}
				this.handleFire();
			} else {
				this.handleFire();
			}
		}
	}

	/**
	 * Only negative codes in text input mode can be navigation keys; anything else, or a code
	 * getGameAction rejects, counts as text.
	 */
	private boolean isNavigationKey(int key) {
		if (THJava.textInputMode && key < 0) {
			try {
				key = this.getGameAction(key);
				return key == LEFT || key == RIGHT || key == UP || key == DOWN;
			} catch (Exception ignored) {
			}
		}

		return false;
	}

	/**
	 * 'O' becomes 5, 'P' becomes * and space becomes 0.
	 */
	private static int mapNumpadKey(int key) {
		if (key == 79) {
			key = KEY_NUM5;
		} else if (key == 80) {
			key = KEY_STAR;
		} else if (key == 32) {
			key = KEY_NUM0;
		}

		return key;
	}

	// Maps letter keys to the matching numeric keypad codes.
	final int mapAlphaKey(int oldKey) {
		int newKey = oldKey;
		// 'q' always becomes #. With compact help, Enter becomes FIRE, space becomes 8, u/h/n/k
		// become the arrow actions (turning autoScroll on), and e/s/x/f become 2/4/8/6. d, a, w,
		// r, g, z, v, c and 137 map to other digits and *. Unmatched codes pass unchanged.
		if (oldKey == 113) {
			newKey = KEY_POUND;
		} else if (THJava.compactHelp) {
			if (oldKey == 10) {
				newKey = FIRE;
			} else if (oldKey == 32) {
				newKey = KEY_NUM8;
			} else if (oldKey == 117) {
				newKey = UP;
				this.autoScroll = true;
			} else if (oldKey == 104) {
				newKey = LEFT;
				this.autoScroll = true;
			} else if (oldKey == 110) {
				newKey = DOWN;
				this.autoScroll = true;
			} else if (oldKey == 107) {
				newKey = RIGHT;
				this.autoScroll = true;
			} else if (oldKey == 100) {
				newKey = KEY_NUM5;
			} else if (oldKey == 97) {
				newKey = KEY_STAR;
			} else if (oldKey == 101) {
				newKey = KEY_NUM2;
			} else if (oldKey == 120) {
				newKey = KEY_NUM8;
			} else if (oldKey == 115) {
				newKey = KEY_NUM4;
			} else if (oldKey == 102) {
				newKey = KEY_NUM6;
			} else if (oldKey == 119) {
				newKey = KEY_NUM1;
			} else if (oldKey == 114 || oldKey == 103) {
				newKey = KEY_NUM3;
			} else if (oldKey == 122 || oldKey == 118) {
				newKey = KEY_NUM7;
			} else if (oldKey == 99) {
				newKey = KEY_NUM9;
			} else if (oldKey == 137) {
				newKey = KEY_NUM0;
			}
		}

		return newKey;
	}

	/**
	 * Enter becomes FIRE, and backspace (8) becomes 0, which applyKey ignores. Without compact
	 * help only 'G' changes, to 5; 5, 7 and 9 map to themselves.
	 */
	static int mapQwertyKey(int oldKey) {
		int newKey = oldKey;
		if (oldKey == 10) {
			newKey = FIRE;
		} else if (oldKey == 8) {
			newKey = 0;
		} else if (!THJava.compactHelp) {
			if (oldKey == KEY_NUM5) {
				newKey = KEY_NUM5;
			} else if (oldKey == KEY_NUM7) {
				newKey = KEY_NUM7;
			} else if (oldKey == KEY_NUM9) {
				newKey = KEY_NUM9;
			} else if (oldKey == 'G') {
				newKey = KEY_NUM5;
			}
		}

		return newKey;
	}

	/**
	 * Handles keys delivered outside keyPressed, such as repeat ticks. Key 999 ends a drag pause
	 * with a full render. For other keys the soft-key bar, popup editors and the overlay come
	 * first; then focus is cleared and the key is applied. If the key moved nothing, a drag or the
	 * split view is flushed.
	 */
	public final void handleKeyEvent(int keyCode) {
		exitDirection = 0;
		try {
		if (keyCode == 999) {
			// repeatTick must still exist here. Its repeat count is reset, so stopTimer does not
			// run handleAction for it.
			this.repeatTick.repeatKey = 0;
			// During a single-view drag, the whole buffer window is rendered at the current
			// scroll, guarded by actionPending and isLocked, which are cleared even if rendering
			// throws.
			if (PageDecoder.currentPage != null && dragging && this.mode == 0 && !this.actionPending && !this.isLocked) {
				this.actionPending = true;
				this.isLocked = true;
				PageDecoder.currentPage.setScreenRect(0, 0, this.screenWidth, this.screenHeight);
				PageDecoder.currentPage.setViewport(-this.scrollX, -this.scrollY, this.screenWidth, this.screenHeight);
				try {
					PageDecoder.currentPage.render();
					this.repaint();
				} finally {
					this.actionPending = false;
					this.isLocked = false;
				}
			}
			return;
		}

		if (SoftKeyBar.instance.handleKeyPress(keyCode, this)) {
			return;
		}

		if ( ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0)
				|| ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0)
				|| ((TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0)
			) {
			if (Popup.active != null && !SoftKeyBar.hasActivePanel()) {
				// In a list popup of type 9, up and down move TabSlots.listIndex and scroll one
				// line; other popups take the key themselves.
				if (Popup.active.type == 9 && (keyCode == DOWN || keyCode == UP)) {
					if (keyCode == DOWN) {
						++TabSlots.listIndex;
						Popup.active.scrollDown(1);
					} else if (keyCode == UP) {
						--TabSlots.listIndex;
						Popup.active.scrollUp(1);
					}
				} else {
					Popup.active.handleKey(keyCode);
				}
				// A key that leaves the popup continues as RIGHT (exit 1) or LEFT.
				this.exitDirection = Popup.active.getExitDirection();
				if (this.exitDirection == 0) {
					return;
				}

				keyCode = this.exitDirection == 1 ? RIGHT : LEFT;
			}
		}

		if (overlay != null && overlay.handleKey(keyCode, true)) {
			return;
		}
		cursorMode = 0;
		focusedWidget = null;
		// Key 0 only re-targets focus at the cursor.
		if (keyCode == 0 && keyMode == 0) {
			this.handleAction(0);
			this.repaint();
			return;
		}

		// Content position and cursor are recorded so a key that moved nothing can be detected. An
		// overlay's height is compared too, since scrolling it changes neither.
		int oldY = -this.scrollY + this.scrollOffsetY;
		int oldCursorY = this.cursorPosY;
		int oldX = -this.scrollX + this.offsetX;
		int oldCursorX = this.cursorPosX;
		int dialogHeightBefore = 0;
		int dialogHeightAfter = 0;
		if (THJava.overlayActive && THJava.overlay != null) {
			dialogHeightBefore = THJava.overlay.bottom - THJava.overlay.bounds.top;
		}
		this.applyKey(keyCode);
		if (THJava.overlayActive && THJava.overlay != null) {
			dialogHeightAfter = THJava.overlay.bottom - THJava.overlay.bounds.top;
		}
		if (((keyCode == UP || keyCode == DOWN) && oldY == -this.scrollY + this.scrollOffsetY && oldCursorY == this.cursorPosY
				|| (keyCode == LEFT || keyCode == RIGHT) && oldX == -this.scrollX + this.offsetX && oldCursorX == this.cursorPosX)
				&& (THJava.overlay == null || dialogHeightBefore == dialogHeightAfter)) {
			// A drag step that moved nothing ends the drag pause with a full render.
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
			THJava.reclaimMemory(THJava.memoryReserve, null);
		}
	}

	/**
	 * Moves the list highlight to the focused attachment, or clears it when the focus is something
	 * else. Skipped while slot bit 0x200 or 0x80 is set.
	 */
	public static void syncCurrentMenu() {
		if (((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0) &&
			((TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0)) {
			// The previously focused item in the active panel is drawn again before focus moves. draw
			// on the new item runs with highlighted set.
			if (Attachment.selectedItem != null && Attachment.selectedItem.parentMenu == AccountList.activePanel) {
				Attachment.selectedItem.draw();
			}
			if (focusedWidget instanceof Attachment) {
				Attachment item = (Attachment) focusedWidget;
				Attachment.selectedItem = item;
				if (item != null) {
					Attachment.highlighted = true;
					Attachment.selectedItem.draw();
					Attachment.highlighted = false;
					return;
				}
			} else {
				Attachment.selectedItem = null;
			}
		}

	}

    // Places the cursor marker and the visible band on the overview map
    private void placeOverviewMarkers() {
        // The overview map markers are only placed in mode 2, and only when the page is
        // ready.
        if (!pageReady) {
            return;
        }
        if (mode != 2) {
            return;
        }
        int markX = this.cursorPosX;
        int y;
        // Maps the cursor's content position to map pixels via scaleDen/scaleNum, then shifts it
        // below the title bar. Example: 200 * 1 / 4 + 20 = 70. The marker is 13 px high, so it is
        // kept within [0, overviewHeight - 13].
        if ((y = (cursorPosY + scrollOffsetY - scrollY + overviewOffsetY) * scaleDen / scaleNum + originOffset) < 0) {
            y = 0;
        } else if (y + 13 > overviewHeight) {
            y = overviewHeight - 13;
        }
        // A split row below the overview bottom pins the marker to the bottom.
        if (splitY > overviewHeight) {
            y = overviewHeight - 13;
        }
        markerY = y;
        // The marker never goes above the tab rows at the top.
        markerY = Math.max(markerY, originOffset);
        // Horizontal mapping: with scaleDen/scaleNum 1/2, cursor 100 and scrollX -200 give (100 +
        // 200) / 2 = 150.
        int x;
        // The marker is 10 px wide. overviewPageWidth also acts as a right limit, but only when it lies
        // inside overviewWidth.
        if ((x = (markX + offsetX - scrollX + overviewOffsetX) * scaleDen / scaleNum) < 0) {
            x = 0;
        } else if (x + 10 > overviewWidth) {
            x = overviewWidth - 10;
        } else if (overviewPageWidth < overviewWidth && x + 10 > overviewPageWidth) {
            x = overviewPageWidth - 10;
        }
        if (viewWidth > overviewWidth) {
            x = overviewWidth - 10;
        }
        markerX = x;
        int colW = bandWidth;
        // For the clamps the band counts one row taller than bandHeight, matching the drawRect
        // frame paint draws, which covers bandHeight + 1 rows.
        int colH = bandHeight + 1;
        int bandTop;
        // The band uses the same mapping as the marker but without cursorPosY/cursorPosX, so it tracks
        // the viewport origin rather than the tapped point.
        if ((bandTop = (scrollOffsetY - scrollY + overviewOffsetY) * scaleDen / scaleNum + originOffset) < 0) {
            bandTop = 0;
        } else if (bandTop + colH > overviewHeight) {
            bandTop = overviewHeight - colH;
        }
        if (splitY > overviewHeight) {
            bandTop = overviewHeight - colH;
        }
        bandY = bandTop;
        bandY = Math.max(bandY, originOffset);
        int bandLeft;
        if ((bandLeft = (offsetX - scrollX + overviewOffsetX) * scaleDen / scaleNum) < 0) {
            bandLeft = 0;
        } else if (bandLeft + colW > overviewWidth) {
            bandLeft = overviewWidth - colW;
        } else if (overviewPageWidth < overviewWidth && bandLeft + colW > overviewPageWidth) {
            bandLeft = overviewPageWidth - colW;
        }
        if (viewWidth > overviewWidth) {
            bandLeft = overviewWidth - colW;
        }
        bandX = bandLeft;
    }

    /**
     * Moves to the top-left of the page and resets the overview window, band and marker. Window
     * areas the page does not cover, and the overview rows, are cleared with the background
     * colour.
     */
    public final void resetView() {
        if (PageDecoder.currentPage == null) {
            return;
        }

        // Reset to top-left
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        scrollOffsetY = 0;
        activeBarIndex = 0;

        // Reset the overview band and marker
        bandX = 0;
        bandY = originOffset;
        markerX = 0;
        markerY = originOffset;

        // Reset the overview window to the origin
        overviewOffsetY = 0;
        overviewOffsetX = 0;
        lastOverviewY = 0;
        lastOverviewX = 0;

        // Reinit on-screen bounds
        PageDecoder.currentPage.setViewport(0, 0, screenWidth, screenHeight);
        PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
        // A page smaller than the window would leave old pixels beside or below it, so the whole
        // window is cleared first.
        if (PageDecoder.currentPage.width < screenWidth || PageDecoder.currentPage.height < screenHeight) {
            PageDecoder.graphics.setColor(PageDecoder.backgroundColor);
            fillClipped(0, 0, screenWidth, screenHeight, PageDecoder.graphics);
        }
        PageDecoder.graphics.setColor(PageDecoder.backgroundColor);
        // The overview rows below screenHeight are cleared as well; repaintOverview fills them
        // again.
        fillClipped(0, screenHeight, contentWidth, contentHeight, PageDecoder.graphics);
        if (mode != 0) {
            placeOverviewMarkers();
        }
    }

    /** Fast map pane render: direct dispatch to current page's paint */
    public final synchronized void renderPage() {
        // Synchronized on this canvas, the same monitor applyKey holds for shift-and-render when
        // slot bit 16 is set, so a full render never interleaves with a shift.
        Page layer;
        if ((layer = PageDecoder.currentPage) == null) {
            return;
        }
        try {
            // With autoRedraw, the viewport is first reset to the current scroll; otherwise the
            // page's current viewport and screen rectangle are used.
            if (autoRedraw) {
                layer.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                layer.setScreenRect(0, 0, screenWidth, screenHeight);
            }
            layer.render();
        } catch (Exception e) {
            // rendering errors are ignored
        }
    }

    public final int getMode() {
        return mode;
    }

    // Scrolls so that the tapped point on the overview map is centred in the viewport
    private void scrollToPoint(int x, int y) {
        // Both flags stay set until the end, so pointer handlers ignore input while the page
        // re-renders; they are cleared even when rendering throws.
        isLocked = true;
        actionPending = true;
        // The horizontal range is the page width, capped at the overview's content width.
        int visibleW = PageDecoder.currentPage.width > contentWidth ? contentWidth : PageDecoder.currentPage.width;

        // Horizontal: clamp target, then compute scroll offset
        int targetX;
        // Converts the map x to content x and clamps it to [0, visibleW - 10]. Near the left edge
        // the view scrolls to the start, near the right edge to the end, and otherwise the target
        // is centred. Example: viewWidth 240, visibleW 1000, overviewOffsetX 0, targetX 500 gives scrollX
        // = 120 - 500 = -380, so the view spans 380..620.
        if ((targetX = Math.min(Math.max(x * scaleNum / scaleDen, 0), visibleW - 10)) + 10 < viewWidth >> 1) {
            scrollX = overviewOffsetX;
        } else if (targetX + 10 + (viewWidth >> 1) < visibleW) {
            scrollX = (viewWidth >> 1) + overviewOffsetX - targetX;
        } else {
            scrollX = overviewOffsetX - visibleW + viewWidth;
        }
        scrollX = Math.min(scrollX, 0);
        cursorPosX = targetX + scrollX - overviewOffsetX;
        offsetX = 0;

        // Vertical: clamp target, then compute scroll offset
        int targetY;
        // Vertically, the same three cases use the lower pane height and contentHeight. Example at
        // 2/1: y 100 with originOffset 20 gives targetY 160. With lowerPaneHeight 106 and
        // contentHeight 426 the target is centred: scrollY = 53 - 160 = -107, then -87 after
        // adding originOffset.
        if ((targetY = Math.min(Math.max((y - originOffset) * scaleNum / scaleDen, 0), contentHeight - 13)) + 13 < lowerPaneHeight >> 1) {
            scrollY = overviewOffsetY;
        } else if (targetY + 13 + (lowerPaneHeight >> 1) < contentHeight) {
            scrollY = (lowerPaneHeight >> 1) + overviewOffsetY - targetY;
        } else {
            scrollY = overviewOffsetY - contentHeight + lowerPaneHeight;
        }
        scrollY = Math.min(scrollY, 0);
        scrollY += originOffset;
        // Clamp viewport from bottom
        if (scrollY < screenHeight - PageDecoder.currentPage.height) {
            scrollOffsetY = screenHeight - PageDecoder.currentPage.height - scrollY;
            scrollY = screenHeight - PageDecoder.currentPage.height;
        } else {
            scrollOffsetY = 0;
        }
        scrollY = Math.min(scrollY, 0);
        // Continuing the example with page height 1000 and screenHeight 320: scrollOffsetY is 0
        // and cursorPosY is 160 - 87 - 20 = 53, the middle of the lower pane.
        cursorPosY = targetY - scrollOffsetY + scrollY - overviewOffsetY - originOffset;
        // The marker is placed from cursorPosY before it is clamped at 0 on the next line.
        placeOverviewMarkers();
        cursorPosY = Math.max(cursorPosY, 0);

        // Commit scroll position and repaint
        PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
        PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
        try {
            PageDecoder.currentPage.render();
        } finally {
            isLocked = false;
            actionPending = false;
        }
    }

    // Proximity test: true if the difference between both values is within the tolerance
    private static boolean withinRange(int value, int reference, int tolerance) {
        if (value - reference <= tolerance && reference - value <= tolerance) {
            return true;
        }
        return false;
    }

    // Touch drag handler — dispatches drag gestures to list scrolling or map scrolling
    protected final void pointerDragged(int x, int y) {
        // A popup with slot bit 0x200 ignores drags unless it is a type 7 list.
        if ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0 && Popup.active != null && Popup.active.type != 7) {
            return;
        }
        int rawX = x;
        int rawY = y;
        if (!actionPending && !isLocked) {
            // Landscape undoes the screen's quarter turn: the view x is the raw y, and the view y
            // counts back from the raw width.
            if (SettingsStore.landscape) {
                x = y;
                y = getWidth() - 1 - rawX;
            }
            // Holding still for 800 ms before a drag starts a selection at the pointer;
            // beginSelection refuses once dragging is set.
            if (Drawing.nowMillis() - lastKeyTime > 800L && beginSelection(x, y)) {
                return;
            }
            // Moves of 5 px or less on both axes count as jitter.
            boolean moved = !(withinRange(y, dragY, 5) && withinRange(x, dragX, 5));
            if (moved) {
                if (overlay != null && overlay.handlePointer(x, y)) {
                    return;
                }
                if (SoftKeyBar.dispatchPointer(x, y)) {
                    return;
                }
            }
            // Two alternatives, both with a current list. One is a non-soft-key press with no
            // panel and option 0x100. The other is a mode 7 list with edit in place 1.
            if ((!pressOnSoftKey && SoftKeyBar.activePanel == null && (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0
                    || Popup.active != null && Popup.active.type == 7 && SettingsStore.editInPlace == 1)
                    && Popup.active != null) {
                if (Popup.active.type == 7 || !Popup.active.handleTap(x, y)) {
                    int dy;
                    // Dragging down by more than one item height scrolls by whole items. The
                    // remainder stays in dragY for the next event. Example: item height 20 and a
                    // 47 px move give 2 steps, with dragY set 7 px behind the finger.
                    if ((dy = dragY - y) < 0 && -dy > Popup.active.itemHeight) {
                        int distance;
                        int steps = (distance = -dy) / Popup.active.itemHeight;
                        // Type 7 lists move the selection by hit-testing the shifted point. Other
                        // lists move their visible window and cursor while the window stays within
                        // the list.
                        if (Popup.active.type == 7) {
                            Popup.active.selected = Popup.active.indexAt(Popup.active.pointX,
                                    Popup.active.pointY + steps * Popup.active.itemHeight, true);
                            Popup.active.refresh();
                        } else if (Popup.active.lastVisible + steps <= Popup.active.maxIndex) {
                            Popup.active.firstVisible += steps;
                            Popup.active.lastVisible += steps;
                            Popup.active.cursor += steps;
                        }
                        dragY = y - distance % Popup.active.itemHeight;
                        lastKeyTime = 0L;
                        return;
                    }
                    if (dy > 0 && dy > Popup.active.itemHeight) {
                        int steps = dy / Popup.active.itemHeight;
                        if (Popup.active.type == 7) {
                            Popup.active.selected = Popup.active.indexAt(Popup.active.pointX,
                                    Popup.active.pointY - steps * Popup.active.itemHeight, true);
                            Popup.active.refresh();
                        } else if (Popup.active.firstVisible - steps >= 0) {
                            Popup.active.firstVisible -= steps;
                            Popup.active.lastVisible -= steps;
                            Popup.active.cursor -= steps;
                        }
                        // Upward drags mirror this: 47 px up with item height 20 scroll back 2
                        // items and leave dragY 7 px below the finger.
                        dragY = y + dy % Popup.active.itemHeight;
                        lastKeyTime = 0L;
                    }
                }
                return;
            }
            // With edgeReached set, leaving a 40 px band around dragY restarts the gesture as a new press.
            // Raw coordinates are passed because pointerPressed rotates them itself.
            if (edgeReached && !withinRange(y, dragY, 40) && dragging) {
                pointerPressed(rawX, rawY);
                return;
            }
            // The first moved event turns the press into a drag. In single view the start point
            // first goes through handlePointerEvent as type 2, with dragging already set for
            // handleAction.
            if (!dragging && moved) {
                if (SoftKeyBar.activePanel != null) {
                    return;
                }
                if (mode == 0) {
                    dragging = true;
                    handlePointerEvent(x, y, 2);
                }
                dragging = true;
                dragDirection = 0;
            }
            // A scroll bar drag moves the cursor to the pointer and drags the bar to that buffer
            // position.
            if (activeBar != null) {
                handlePointerEvent(x, y, 1);
                int barX = cursorPosX + offsetX;
                y = cursorPosY + scrollOffsetY;
                activeBar.dragTo(barX, y);
            } else if (dragging && moved && !screenPushed && overlay == null) {
                // Each moved step cancels the pending timer; a new one is scheduled below.
                stopTimer();
                int dx = dragX - x;
                int dy = dragY - y;
                // Only the dominant axis of the drag is kept
                if (Math.abs(dx) < Math.abs(dy)) {
                    dx = 0;
                    dragY = y;
                } else {
                    dy = 0;
                    dragX = x;
                }
                // In selection mode the cursor follows the pointer, kept at 0 or more.
                if (keyMode == 1) {
                    cursorPosX = Math.max(0, x);
                    cursorPosY = Math.max(0, y);
                }
                scrollStep = 6;
                gestureTicks = 0;
                keyRepeatArmed = false;
                autoScroll = false;
                if (mode == 0) {
                    int marginX = 0;
                    int marginY = 0;
                    if (keyMode == 1) {
                        // In keyMode 1, the margin is three quarters of the view, so scrolling
                        // only triggers in the outer quarter. Example: height 320 gives marginY
                        // 240. An upward drag at y = 50 gives scrollStep 80 - 50 = 30, which is
                        // raised to at least 12.
                        marginX = viewWidth - (viewWidth >> 2);
                        marginY = viewHeight - (viewHeight >> 2);
                    }
                    // Outside selection, the content follows the finger. dy is the old y minus the
                    // new y, so an upward move of 30 px scrolls DOWN by 30, and scheduleTimer(999)
                    // fires 300 ms after the last step. In selection mode the view scrolls only
                    // when the pointer is in the outer quarter, towards that edge.
                    if (dy > 0) {
                        scrollStep = dy;
                        if (keyMode == 1) {
                            if (y < viewHeight - marginY) {
                                scrollStep = viewHeight - marginY - y;
                                scrollStep = Math.max(12, scrollStep);
                                scheduleTimer(1);
                                applyKey(UP);
                            }
                        } else {
                            applyKey(DOWN);
                            scheduleTimer(999);
                        }
                    } else if (dy < 0) {
                        scrollStep = -dy;
                        if (keyMode == 1) {
                            if (y > marginY) {
                                scrollStep = y - marginY;
                                scrollStep = Math.max(12, scrollStep);
                                scheduleTimer(6);
                                applyKey(DOWN);
                            }
                        } else {
                            applyKey(UP);
                            scheduleTimer(999);
                        }
                    }
                    // The horizontal part works the same way, with dx and the left and right
                    // margins.
                    scrollStep = 6;
                    gestureTicks = 0;
                    keyRepeatArmed = false;
                    autoScroll = false;
                    if (dx > 0) {
                        scrollStep = dx;
                        if (keyMode == 1) {
                            if (x < viewWidth - marginX) {
                                scrollStep = viewWidth - marginX - x;
                                scrollStep = Math.max(12, scrollStep);
                                scheduleTimer(2);
                                applyKey(LEFT);
                            }
                        } else {
                            applyKey(RIGHT);
                            scheduleTimer(999);
                        }
                    } else if (dx < 0) {
                        scrollStep = -dx;
                        if (keyMode == 1) {
                            if (x > marginX) {
                                scrollStep = x - marginX;
                                scrollStep = Math.max(12, scrollStep);
                                scheduleTimer(5);
                                applyKey(RIGHT);
                            }
                        } else {
                            applyKey(LEFT);
                            scheduleTimer(999);
                        }
                    }
                } else if (pressInOverview) {
                    // Overview drags hide the focus and use the pointer position on the map.
                    cursorMode = 0;
                    // Below the divider, the scroll step equals the distance past it. dragDirection
                    // records the direction, so a direction change first repaints the scroll.
                    if (y > splitY) {
                        if (dragDirection == 1) {
                            dragDirection = 0;
                            repaintOverview(true);
                        }
                        scrollStep = y - splitY;
                        scheduleTimer(6);
                        applyKey(DOWN);
                        dragDirection = 6;
                    } else {
                        if (dragDirection == 6 || dragDirection != 0 && (dx != 0 || bandY >= 50)) {
                            dragDirection = 0;
                            repaintOverview(true);
                        }
                        // Above the divider, the view jumps to the touched map point. When the
                        // band then sits within 50 px of the top, the view also scrolls up by the
                        // rest: bandY 30 gives a 20 px step.
                        scrollToPoint(x, y);
                        if (bandY < 50) {
                            scrollStep = 50 - bandY;
                            scheduleTimer(1);
                            applyKey(UP);
                            dragDirection = 1;
                        }
                    }
                }
            }
            // Within 11 px of the top or bottom limit, a running scroll is flushed and edgeReached is
            // set.
            if ((y < 11 || y > viewHeight - 11) && dragDirection != 0) {
                flushPending();
                edgeReached = true;
            }
            repaint();
        }
    }

    /**
     * Starts a press. It clears previous state, cancels settings animations, rotates the point in
     * landscape and records it as the drag origin. It then classifies the press (soft-key zone,
     * tab bar, soft-key bar, page scroll bar or overview), and in the overview it jumps the view
     * to the touched point.
     */
    protected final void pointerPressed(int x, int y) {
        pressInTabBar = false;
        dirty = false;
        // Presses that arrive while a scroll or render runs are dropped.
        if (!actionPending && !isLocked) {
            stopTimer();
            pressInOverview = false;
            updatePointer(null);
            if ((TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0 && SettingsScreen.current != null) {
                if (SettingsScreen.current.worker != null) {
                    SettingsScreen.current.worker.stopped = true;
                    Drawing.notifyOn(SettingsScreen.current.worker, SettingsScreen.current.worker);
                    SettingsScreen.current.worker = null;
                }
                SettingsScreen.current.busy = false;
            }
            lastKeyTime = Drawing.nowMillis();
            // dragX briefly holds the raw x for the rotation and is overwritten below.
            if (SettingsStore.landscape) {
                dragX = x;
                x = y;
                y = getWidth() - 1 - dragX;
            }
            activeBarIndex = 0;
            dragX = x;
            dragY = y;
            edgeReached = false;
            // Presses in the soft-key zones at the bottom corners
            if (y >= SoftKeyBar.barTop && (x < SoftKeyBar.menuZone || x >= SoftKeyBar.screenWidth
                    - (SoftKeyBar.instance.rightItem.equalsText(Strings.getString(40)) ? SoftKeyBar.instance.rightWidth : SoftKeyBar.menuZone))) {
                pressOnSoftKey = true;
            } else {
                pressOnSoftKey = false;
                // With slot bit 0x400 and no touch allowed, only soft-key presses continue.
                if ((TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0 && !THJava.allowTouch) {
                    return;
                }
            }
            if (hasPointerEvents() && THJava.tabBar != null && THJava.tabBar.containsPoint(x, y)) {
                pressInTabBar = true;
                return;
            }
            if (SoftKeyBar.instance.handlePointer(x, y, true)) {
                return;
            }
            // A press on the page's scroll bar makes it the active bar, which the drag then moves.
            if (mode == 0 && verticalBar != null) {
                verticalBar.containsPoint(x, y);
            }
            // Overview presses are taken only with no soft-key panel, no overlay and none of slot
            // bits 0x80, 0x100 and 0x200.
            if (mode != 0 && y < splitY && SoftKeyBar.activePanel == null && overlay == null
                    && (TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0
                    && (TabSlots.slotStates[THJava.activeSlot] & 0x100) == 0
                    && (TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0) {
                pressInOverview = true;
                scrollToPoint(x, y);
                cursorMode = 0;
                repaint();
            }
        }
    }

    /**
     * Ends a press. A long hold begins a selection, and soft-key, editor and popup taps are
     * resolved. A tap or bar drag becomes a pointer event, while the end of a drag renders the
     * whole window and re-targets focus. Repeat state is then reset and pending actions resolved.
     */
    protected final void pointerReleased(int x, int y) {
        pressInOverview = false;
        int releaseMode = 0;
        if (SettingsStore.landscape) {
            int rawX = x;
            x = y;
            y = getWidth() - 1 - rawX;
        }
        // A hold over 800 ms without dragging becomes a selection at the release point.
        if (Drawing.nowMillis() - lastKeyTime > 800L && beginSelection(x, y)) {
            return;
        }
        stopTimer();
        // A right soft-key tap in a popup editor sends code 8 to the popup, the same code
        // mapQwertyKey treats as backspace.
        if (SoftKeyBar.activePanel == null && SoftKeyBar.isRightSoftkeyTap(x, y) && !pressInTabBar
                && ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0)) {
            if (Popup.active != null) {
                Popup.active.handleKey(8);
            }
            return;
        }
        if (!pressOnSoftKey && !pressInTabBar && (TabSlots.slotStates[THJava.activeSlot] & 0x400) != 0 && !THJava.allowTouch) {
            return;
        }
        // A list editor in split view consumes page taps.
        if (mode == 2 && !pressInTabBar && (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0 && !pressOnSoftKey
                && SoftKeyBar.activePanel == null) {
            return;
        }
        // In edit-in-place mode, a tap the popup itself does not take sends command 92 for popup
        // type 6. In a list (0x100) it selects the tapped entry and sends 90 when held over 400
        // ms. Other editors send 90 at once.
        if (!pressOnSoftKey && SoftKeyBar.activePanel == null && !pressInTabBar
                && ((TabSlots.slotStates[THJava.activeSlot] & 0x200) != 0 || (TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0)
                && SettingsStore.editInPlace == 1 && Popup.active != null && !dirty && !Popup.active.handleTap(x, y)) {
            if (Popup.active.type == 6) {
                THJava.app.handleCommand(THJava.activeSlot, 92);
            } else if ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0) {
                Popup.active.selectAt(x, y);
                if (Drawing.nowMillis() - lastKeyTime > 400L && lastKeyTime != 0L) {
                    THJava.app.handleCommand(THJava.activeSlot, 90);
                }
            } else {
                THJava.app.handleCommand(THJava.activeSlot, 90);
            }
        }
        // A tap, a scroll bar drag or a press with a soft-key panel is handled as a type 2 pointer
        // event at the release point. lastKeyTime is restored afterwards, and releaseMode 1 marks
        // that the event entered selection mode.
        if (!dragging || activeBar != null || SoftKeyBar.activePanel != null) {
            dragging = false;
            // The pointer event handler may reset the key time, so it is kept here
            long savedKeyTime = lastKeyTime;
            if (keyMode == 0) {
                releaseMode = 2;
            }
            handlePointerEvent(x, y, 2);
            if (keyMode == 1 && releaseMode == 2) {
                releaseMode = 1;
            }
            lastKeyTime = savedKeyTime;
            if (activeBar != null && activeBar.target != null) {
                activeBar.target.finish();
            }
        }
        // In selection mode, a plain tap moves the cursor there and sends command 2.
        if (releaseMode != 1 && !dragging && keyMode == 1 && SoftKeyBar.activePanel == null) {
            this.cursorPosX = x;
            this.cursorPosY = y;
            THJava.app.handleCommand(THJava.activeSlot, 2);
            return;
        }
        rowCarry = 0;
        scrollStep = 6;
        gestureTicks = 0;
        keyRepeatArmed = false;
        // The end of a drag renders the whole buffer window at the final scroll and, outside
        // selection mode, re-targets focus.
        if (dragging) {
            dragging = false;
            if (PageDecoder.currentPage != null && mode == 0 && !actionPending && !isLocked) {
                actionPending = true;
                isLocked = true;
                PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                try {
                    PageDecoder.currentPage.render();
                } finally {
                    actionPending = false;
                    isLocked = false;
                }
            }
            if (keyMode == 0) {
                handleAction(0);
            }
        }
        autoScroll = true;
        activeBar = null;
        flushPending();
        handlePendingActions();
        // During a link move, releasing over a matching list attachment in a list slot reports it
        // to the panel with 12. A link of itemType 10 matches itemType 10; any other matches 0 or
        // 1.
        if (THJava.pendingLinkMove && focusedWidget != null && THJava.pendingLink != null
                && focusedWidget instanceof Attachment
                && (THJava.pendingLink.itemType != 10
                        && (((Attachment) focusedWidget).itemType == 0 || ((Attachment) focusedWidget).itemType == 1)
                    || THJava.pendingLink.itemType == 10 && ((Attachment) focusedWidget).itemType == 10)
                && (TabSlots.slotStates[THJava.activeSlot] & 1) == 1) {
            AccountList.activePanel.onChanged(focusedWidget, 12);
        }
        THJava.repaintCanvas();
    }

    // Flushes a pending scroll redraw, waiting up to 20 x 50 ms for a running paint to finish
    final void flushPending() {
        // While keyLocked is set, single-column pages are rendered once more.
        if (keyLocked && THJava.singleColumn) {
            rerender(1);
        }
        // After an overview shift, waits up to 20 times 50 ms for the guards to clear, then
        // redraws the overview. On failure the screen rectangle and clip are restored; if the
        // guards never clear, the redraw is skipped.
        if (smoothScroll && mode != 0 && (overviewOffsetX != lastOverviewX || overviewOffsetY != lastOverviewY)) {
            for (int i = 0; i < 20; i++) {
                if (!actionPending && !isLocked) {
                    try {
                        actionPending = true;
                        repaintOverview(true);
                    } catch (Exception e) {
                        if (PageDecoder.currentPage != null) {
                            PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            PageDecoder.graphics.setClip(0, 0, screenWidth, bufferHeight);
                        }
                    }
                    actionPending = false;
                    repaint();
                    return;
                }
                Drawing.sleep(50);
            }
            return;
        }
        // A requested full render also waits up to a second, and the loop ends early if autoRedraw
        // is cleared meanwhile.
        if (autoRedraw) {
            for (int i = 0; autoRedraw && i < 20; i++) {
                if (!actionPending && !isLocked) {
                    if (PageDecoder.currentPage != null) {
                        try {
                            isLocked = true;
                            PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                            PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            PageDecoder.currentPage.render();
                        } catch (Exception e) {
                            PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                            PageDecoder.graphics.setClip(0, 0, screenWidth, bufferHeight);
                        }
                    }
                    isLocked = false;
                    repaint();
                    return;
                }
                Drawing.sleep(50);
            }
        }
    }

    // Screen resize handler — re-layouts view for new dimensions
    protected final void sizeChanged(int w, int h) {
        try {
            // While bit 1 is set, the resize is left to an AnimationThread of type 0.
            if ((flags & 1) == 1) {
                new AnimationThread(this, (byte) 0).start();
                return;
            }
            flags |= 4;
            // Bit 4 is set only for the duration of the relayout.
            relayout(w, h, false);
            flags &= ~4;
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryReserve, null);
            showConfirmAlert(0);
        }
    }

  /**
   * Draws the visible part of widget into the overview rows of the buffer, scaled to overview
   * pixels. The part is the container's visible rectangle (the grandparent's for mode 2) cut to
   * the widget, and also to the page's visible rectangle when the container is top level. Modes 0
   * and 2 scale the already rendered page pixels, mode 1 fills a triangle or rectangle, and mode 3
   * scales or tiles image.
   */
  public final void drawLayer(Widget widget, int mode, Image image) {
    // The clip is saved so that every return can restore it.
    int cleanClipX = PageDecoder.graphics.getClipX();
    int cleanClipY = PageDecoder.graphics.getClipY();
    int cleanClipW = PageDecoder.graphics.getClipWidth();
    int cleanClipH = PageDecoder.graphics.getClipHeight();

    // In mode 2 the widget sits one level deeper, so its grandparent acts as the container
    // throughout.
    Rect rect = mode == 2 ? (new Rect((widget.parent.parent).visibleRect)) : (new Rect((widget.parent).visibleRect));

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

    Rect pageRect = PageDecoder.currentPage.visibleRect;

    // Only a top-level container is also cut to the page's visible rectangle.
    if ((mode == 2 ? widget.parent.parent : widget.parent).parent == null) {
      if (rect.top < pageRect.top) {
        rect.top = pageRect.top;
      }

      if (rect.bottom > pageRect.bottom) {
        rect.bottom = pageRect.bottom;
      }

      if (rect.left < pageRect.left) {
        rect.left = pageRect.left;
      }

      if (rect.right > pageRect.right) {
        rect.right = pageRect.right;
      }
    }

    // An empty intersection draws nothing.
    if (rect.width() > 0 && rect.height() > 0) {
      int scrollOff = 0;

      // For a container in mode 0 the top is measured from the page; otherwise it is measured from
      // the container's scroll offset. The row height is removed and the result scaled: top 220,
      // row height 20 and ratio 1/2 give 100, drawn at screenHeight + 100.
      if ((mode == 2 ? widget.parent.parent : widget.parent).mode == 0) {
        scrollOff = (((rect.top - ActionBar.rowHeight)) + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum;
      } else {
        scrollOff = (rect.top - (mode == 2 ? widget.parent.parent.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum;
      }

      int drawY = scrollOff + screenHeight;
      int drawX = ((rect.left - (mode == 2 ? widget.parent.parent.getScrollOffsetX() : widget.parent.getScrollOffsetX())) * scaleDen) / scaleNum;
      // Sizes are rounded up so partly covered overview pixels are drawn: 101 px at 1/2 gives 51.
      int drawW = (rect.width() * scaleDen + scaleNum - 1) / scaleNum;
      int drawH = (rect.height() * scaleDen + scaleNum - 1) / scaleNum;
      // The clip is viewRect narrowed to the destination, so the widget's drawing stays within its
      // own overview area.
      PageDecoder.graphics.setClip(viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
      PageDecoder.graphics.clipRect(drawX, drawY, drawW, drawH);

      try {
        if (mode == 0 || mode == 2) {
          // Source positions are relative to the container's screen origin.
          int srcX = rect.left - (mode == 2 ? widget.parent.parent.getScreenX() : widget.parent.getScreenX());
          int srcY = rect.top - (mode == 2 ? widget.parent.parent.getScreenY() : widget.parent.getScreenY());

          // A source offset before the buffer's origin is cut off. Moving rect.top by the same
          // amount, and the destination by its scaled size, keeps both aligned with the source.
          if (srcY < 0) {
            rect.top -= srcY;
            drawY -= srcY * scaleDen / scaleNum;
            srcY = 0;
          }

          if (srcX < 0) {
            rect.left -= srcX;
            drawX -= srcX * scaleDen / scaleNum;
            srcX = 0;
          }

          // The averaging weights are reset so the first column of each row sets them afresh.
          leftWeight = 0;
          rightWeight = 0;
          drawScaledImage(buffer, PageDecoder.graphics, srcX, srcY, rect.width(), rect.height(), drawX, drawY, drawW, drawH, scaleDen, scaleNum);
        } else if (mode == 1) {
          Triangle t = (Triangle) widget;

          // Triangle mode 1 maps its corners with the same formula as the top edge; other shapes
          // fill the destination rectangle.
          if (t.mode == 1) {
            int secondY = (mode == 2 ? widget.parent.parent.mode : widget.parent.mode) == 0 ? (t.bottom - ActionBar.rowHeight + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum + screenHeight : (t.bottom - (mode == 2 ? widget.parent.parent.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum + screenHeight;
            int thirdY = (mode == 2 ? widget.parent.parent.mode : widget.parent.mode) == 0 ? (t.thirdY - ActionBar.rowHeight + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum + screenHeight : (t.thirdY - (mode == 2 ? widget.parent.parent.getScrollOffsetY() : widget.parent.getScrollOffsetY()) - ActionBar.rowHeight + THJava.app.getCanvas().overviewOffsetY) * scaleDen / scaleNum + screenHeight;
            PageDecoder.graphics.fillTriangle(drawX, drawY, t.right * scaleDen / scaleNum, secondY, t.thirdX * scaleDen / scaleNum, thirdY);
          } else {
            PageDecoder.graphics.fillRect(drawX, drawY, drawW, drawH);
          }
        } else if (mode == 3 && image != null) {
          int imgW = image.getWidth();
          int imgH = image.getHeight();
          int ratioNum = scaleDen;
          int ratioDen = scaleNum;

          // A pinned image is scaled to one tile, rounded to the nearest pixel and at least 1 by
          // 1. The tile is then repeated over the destination, starting at the part's offset
          // within the widget.
          if (((ImageItem) widget).pinned) {
            int tileW = Math.max((imgW * ratioNum + (ratioDen >> 1)) / ratioDen, 1);
            int tileH = Math.max((imgH * ratioNum + (ratioDen >> 1)) / ratioDen, 1);
            Image tileImg;

            // Flipped images are scaled into a new image through scaleImage; others are drawn
            // scaled into a new mutable tile.
            if (!((ImageItem) widget).flipped) {
              tileImg = Image.createImage(tileW, tileH);
              drawScaledImage(image, tileImg.getGraphics(), 0, 0, imgW, imgH, 0, 0, tileW, tileH, ratioNum, ratioDen);
            } else {
              tileImg = scaleImage(null, 0, 0, tileW, tileH, image, 0, 0, ratioNum, ratioDen, ((ImageItem) widget).flipped);
            }

            if (tileImg != null) {
              int tiledW = tileImg.getWidth();
              int tiledH = tileImg.getHeight();

              if (tiledW == 0 || tiledH == 0) {
                PageDecoder.graphics.setClip(cleanClipX, cleanClipY, cleanClipW, cleanClipH);
                return;
              }

              // The offsets wrap within a tile, and a non-zero offset needs one extra row or
              // column to cover the far edge. Example: drawW 50, a 20 px tile and offX 5 give 3 +
              // 1 columns, starting 5 px left.
              int offY = ((rect.top - widget.top) * scaleDen / scaleNum) % tiledH;
              int offX = ((rect.left - widget.left) * scaleDen / scaleNum) % tiledW;
              int maxCol = Math.max((drawW + tiledW - 1) / tiledW, 1) + (offX == 0 ? 0 : 1);
              int maxRow = Math.max((drawH + tiledH - 1) / tiledH, 1) + (offY == 0 ? 0 : 1);
              int ty = drawY - offY;

              for (int row = 0; row < maxRow; row++) {
                int tx = drawX - offX;

                for (int col = 0; col < maxCol; col++) {
                  PageDecoder.graphics.drawImage(tileImg, tx, ty, Graphics.TOP | Graphics.LEFT);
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

            // When the image size differs from the widget's by more than a pixel at text size 6,
            // the scale ratio grows by 4/3, and the source offsets and size shrink to 3/4.
            if (Math.abs(imgW - widget.getWidth()) > 1 || Math.abs(imgH - widget.getHeight()) > 1) {
              if (SettingsStore.textSize == 6) {
                ratioNum <<= 2;
                ratioDen *= 3;
                offX = offX * 3 >> 2;
                offY = offY * 3 >> 2;
                clipW = clipW * 3 >> 2;
                clipH = clipH * 3 >> 2;
              }
            }

            // A part that starts past the image has nothing to draw.
            if (offX >= imgW || offY >= imgH) {
              PageDecoder.graphics.setClip(cleanClipX, cleanClipY, cleanClipW, cleanClipH);
              return;
            }

            int srcX = Math.max(offX, 0);
            int srcY = Math.max(offY, 0);
            int w = Math.max(clipW, 1);
            int h = Math.max(clipH, 1);

            // Flipped images are drawn row by row through scaleImage, with the flag passed as its
            // alpha switch.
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
   * Labels 19 and 20 swap menuCommand and cancelCommand. Any other label first removes all three
   * action commands, so a label that matches none leaves all three removed.
   */
  public final void updateCommands(String label) {
    if (label.equals(Strings.getString(19).toString()) || label.equals(Strings.getString(20).toString())) {
      if (0 == label.compareTo(Strings.getString(19).toString())) {
        removeCommand(cancelCommand);
        addCommand(menuCommand);
        return;
      }

      if (0 == label.compareTo(Strings.getString(20).toString())) {
        removeCommand(menuCommand);
        addCommand(cancelCommand);
      }

      return;
    }

    // Back, action and stop are exclusive: only the one matching string 26, 27 or 29 is added
    // back.
    removeCommand(backCommand);
    removeCommand(actionCommand);
    removeCommand(stopCommand);

    if (label.equals(Strings.getString(26).toString())) {
      addCommand(backCommand);
      return;
    }

    if (label.equals(Strings.getString(27).toString())) {
      addCommand(stopCommand);
      return;
    }

    if (label.equals(Strings.getString(29).toString())) {
      addCommand(actionCommand);
    }
  }

  /**
   * Handles both the device commands and the memory alert commands. With isBlackBerry or
   * isWindowsCeDevice, commands map to app commands 5, 6 and 27 or are replayed as key presses
   * (Enter, left and right soft keys); pending long presses are then resolved. The alerts from
   * showConfirmAlert carry labels from strings 18 and 48 and use this canvas as listener: 18 ends
   * the MIDlet, and 48 shows the canvas again.
   */
  public final void commandAction(Command command, Displayable alert) {
    // A command ends any held press tracked by TimerTick.
    TimerTick.pressStartTime = 0L;

    try {
      dragging = false;
      updatePointer(null);
      lastKeyTime = Drawing.nowMillis();

      if (THJava.isBlackBerry || THJava.isWindowsCeDevice) {
        if (command == backCommand) {
          THJava.app.handleCommand(THJava.activeSlot, 5);
        } else if (command == stopCommand) {
          THJava.app.handleCommand(THJava.activeSlot, 6);
        } else if (command == actionCommand) {
          THJava.app.handleCommand(THJava.activeSlot, 27);
        } else if (command == selectCommand) {
          keyPressed(10);
        } else if (command == menuCommand) {
          keyPressed(SoftKeyBar.leftKeyCode);
        } else if (command == cancelCommand) {
          keyPressed(SoftKeyBar.rightKeyCode);
        }

        handlePendingActions();
      }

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
      THJava.reclaimMemory(THJava.memoryReserve, null);
    }
  }

  /**
   * Shows the memory alert and returns whether one is shown. Mode 0 returns false without an alert
   * while free memory still covers the reserve. Other modes always show one, with string 302
   * appended and a command labelled by string 48 instead of 18.
   */
  public static boolean showConfirmAlert(int mode) {
    if (mode == 0 && THJava.getFreeMemory() >= THJava.memoryReserve) {
      return false;
    }

    Alert a;
    if (mode == 0) {
      a = new Alert(Strings.getString(52).toString(), Strings.getString(57).toString(), null, AlertType.CONFIRMATION);
      a.addCommand(new Command(Strings.getString(18).toString(), Command.OK, 1));
    } else {
      a = new Alert(Strings.getString(52).toString(), new StringBuffer().append(Strings.getString(57).toString()).append(Strings.getString(302).toString()).toString(), null, AlertType.CONFIRMATION);
      a.addCommand(new Command(Strings.getString(48).toString(), Command.OK, 1));
    }

    // The alert stays until one of its commands is chosen.
    a.setTimeout(Alert.FOREVER);
    // The canvas is the listener, so commandAction handles the alert's command.
    a.setCommandListener(THJava.app.getCanvas());
    setDisplay(a);
    return true;
  }

  /**
   * After a display change the canvas does not see the pointer release, so dragging is cleared
   * here.
   */
  static void setDisplay(Displayable d) {
    dragging = false;
    Display.getDisplay(THJava.app).setCurrent(d);
  }

  /**
   * Drops the splash so that paint draws the page.
   */
  static void clearSplash() {
    Screen2 canvas = THJava.app.getCanvas();

    if (canvas.splashImage != null) {
      canvas.splashImage = null;
      THJava.repaintCanvas();
    }
  }

  final void armKeyRepeat() {
    keyRepeatArmed = true;
  }


  /**
   * Width and height are swapped while SettingsStore.landscape is set.
   */
  public final int getScreenHeight() {
    return SettingsStore.landscape ? getWidth() : getHeight();
  }

  public final int getScreenWidth() {
    return SettingsStore.landscape ? getHeight() : getWidth();
  }

  

  /**
   * Handles FIRE. In selection mode it sends command 36. Otherwise, when nothing is busy, slot bit
   * 16 is clear and no confirm is pending, it taps the focused widget at its centre. With no
   * focus, or an image or scroll bar as focus, it taps the page at the cursor instead.
   */
  private void handleFire() {
    keyRepeatArmed = false;

    if (1 == keyMode) {
      THJava.app.handleCommand(THJava.activeSlot, 36);
      repaint();
    } else {
      if (!actionPending && !isLocked && (TabSlots.slotStates[THJava.activeSlot] & 16) == 0) {
        if (!confirmPending) {
          int pageX = offsetX + cursorPosX;
          int pageY = scrollOffsetY + cursorPosY;
          Widget target;
          if (focusedWidget != null && !(focusedWidget instanceof ImageItem) && !(focusedWidget instanceof ScrollBar)) {
            target = focusedWidget;
            int cx = target.left + (target.getWidth() >> 1);
            int cy = target.top + (target.getHeight() >> 1);
            target.containsPoint(cx, cy);
          } else if (PageDecoder.currentPage != null) {
            PageDecoder.currentPage.containsPoint(pageX, pageY);
          }
        }

        repaint();
      } else if (focusedWidget != null && focusedWidget instanceof IconButton) {
        if (((IconButton) focusedWidget).shape == 1) {
          return;
        }
      }
    }
  }

  /**
   * If a confirm is still held past 800 ms, begins a selection from the cursor.
   */
  final void checkSelectionHold() {
    if (confirmPending && Drawing.nowMillis() - lastKeyTime > 800L && beginSelection(-1, -1)) {
      return;
    }
  }

  

  /**
   * selectionRect is set before clipping to the overlay, and it must already exist, since
   * beginSelection creates it. With null graphics only selectionRect is updated.
   */
  private void drawSelectionRect(Graphics graphics) {
    int absW;
    int absH;
    int minX;
    int minY;
    // With an overlay, the anchor is moved by how far the overlay moved since beginSelection, and
    // selectionRect is stored relative to the overlay's own origin. The drawn rectangle is then
    // cut to the overlay's interior, above its horizontal scroll bar.
    if (THJava.overlayActive && THJava.overlay != null) {
      minX = Math.min(dragStartX - offsetX + scrollX - (THJava.overlay.bounds.left - selectionOverlayLeft), cursorPosX);
      minY = Math.min(dragStartY - scrollOffsetY + scrollY - (THJava.overlay.bounds.top - selectionOverlayTop), cursorPosY);
      absW = Math.abs(dragStartX - offsetX + scrollX - (THJava.overlay.bounds.left - selectionOverlayLeft) - cursorPosX);
      absH = Math.abs(dragStartY - scrollOffsetY + scrollY - (THJava.overlay.bounds.top - selectionOverlayTop) - cursorPosY);
      selectionRect.set(THJava.overlay.bounds.left + (minX + offsetX - scrollX) - THJava.overlay.left, THJava.overlay.bounds.top + (minY + scrollOffsetY - scrollY) - THJava.overlay.top, absW, absH);

      if (minX < THJava.overlay.left - offsetX + scrollX) {
        absW -= THJava.overlay.left - offsetX + scrollX - minX;
        minX = THJava.overlay.left - offsetX + scrollX;
      }

      if (minY < THJava.overlay.top - scrollOffsetY + scrollY) {
        absH -= THJava.overlay.top - scrollOffsetY + scrollY - minY;
        minY = THJava.overlay.top - scrollOffsetY + scrollY;
      }

      if (minX + absW > THJava.overlay.right - offsetX + scrollX) {
        absW -= minX + absW - (THJava.overlay.right - offsetX + scrollX);
      }

      if (minY + absH > THJava.overlay.hScrollBar.top - scrollOffsetY + scrollY) {
        absH -= minY + absH - (THJava.overlay.hScrollBar.top - scrollOffsetY + scrollY);
      }
    } else {
      // The anchor is taken back to view coordinates with the current scroll, and the rectangle
      // spans the anchor and the cursor in either order: anchor 50 and cursor 20 give left 20 and
      // width 30.
      minX = Math.min(dragStartX - offsetX + scrollX, cursorPosX);
      minY = Math.min(dragStartY - scrollOffsetY + scrollY, cursorPosY);
      absW = Math.abs(dragStartX - offsetX + scrollX - cursorPosX);
      absH = Math.abs(dragStartY - scrollOffsetY + scrollY - cursorPosY);
      selectionRect.set(minX + offsetX - scrollX, minY + scrollOffsetY - scrollY, absW, absH);
    }

    if (graphics != null) {
      int savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);
      // Stroke style 1 is Graphics.DOTTED. It is reset to SOLID, so later drawing is unaffected.
      graphics.setStrokeStyle(1);
      graphics.drawRect(minX, minY, absW, absH);
      graphics.setStrokeStyle(0);
      graphics.setColor(savedColor);
    }
  }

  /**
   * Enters selection mode only when nothing else owns input: single view, no drag, no soft-key
   * press, editor, popup, soft-key panel, overlay, load or busy flag. The anchor is the cursor (or
   * x, y when x is not -1) in content coordinates, and the soft keys get strings 19 and 20. The
   * cursor then moves 20 px diagonally, so the selection starts as a 20 by 20 square. Returns
   * whether selection began.
   */
  final boolean beginSelection(int x, int y) {
    if (!pressOnSoftKey && !dragging && keyMode == 0 && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0 && !actionPending && !isLocked && mode <= 0 && !ProgressBar.busy[THJava.activeSlot] && Popup.active == null && !SoftKeyBar.hasActivePanel() && overlay == null) {
      // Blending support is probed once, before the first selection.
      if (alphaCaps == 0) {
        detectRenderCaps();
      }

      if (x != -1) {
        cursorPosX = x;
        cursorPosY = y;
      }

      confirmPending = false;
      resetInput();
      keyMode = 1;

      if (THJava.overlayActive && THJava.overlay != null) {
        selectionOverlayTop = THJava.overlay.bounds.top;
        selectionOverlayLeft = THJava.overlay.bounds.left;
      }

      dragStartX = cursorPosX - scrollX + offsetX;
      dragStartY = cursorPosY - scrollY + scrollOffsetY;
      selectionRect = new Rect();
      THJava.setMenuOffset(true);
      SoftKeyBar.instance.setItem(Strings.getString(19), 164, 0);
      SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
      int dx = 20;
      int dy = 20;

      // The 20 px offset flips to -20 where it would leave the screen or the overlay.
      if (cursorPosY + 20 > getScreenHeight()) {
        dy = -20;
      }

      if (cursorPosX + 20 > getScreenWidth()) {
        dx = -20;
      }

      if (THJava.overlayActive && THJava.overlay != null) {
        if (cursorPosY - scrollY + scrollOffsetY + dy > THJava.overlay.hScrollBar.top) {
          dy = -dy;
        }

        if (cursorPosX - scrollX + offsetX + dx > THJava.overlay.right) {
          dx = -dx;
        }
      }

      cursorPosX += dx;
      cursorPosY += dy;
      drawSelectionRect(null);
      cursorMode = 0;

      if (THJava.overlayActive && THJava.overlay != null) {
        THJava.overlay.renderContent(null, false, false);
      } else {
        PageDecoder.currentPage.root.renderContent(null, false, false);
      }

      // Cursor steps become 4 px for fine adjustment.
      repaint();
      stepSize = 4;
      return true;
    } else {
      return false;
    }
  }

  

  

  // Tiles an image, or a one-pixel-wide column of pixels, over the given area.
  static void drawTiled(Graphics graphics, Image image, int[] pixels, int x, int y, int w, int h) {
    // Clips to the area, trimmed at the top-left origin, then draws whole tiles from the top-left
    // and restores the previous clip. Tile counts round up: a width of 25 with 10 px tiles gives
    // 3. With pixels, the tile is one pixel wide and pixels.length high.
    int ox = graphics.getClipX();
    int oy = graphics.getClipY();
    int ow = graphics.getClipWidth();
    int oh = graphics.getClipHeight();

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
      imgH = pixels.length;
      imgW = 1;
    }

    int tw = (w + (imgW - 1)) / imgW;
    int th = (h + (imgH - 1)) / imgH;
    int by = 0;

    for (int i = 0; i < th; i++) {
      for (int j = 0; j < tw; j++) {
        if (image != null) {
          graphics.drawImage(image, x + by, y, Graphics.TOP | Graphics.LEFT);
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
    // The source pixel is a translucent value drawn over white. A result that is neither opaque
    // black (-16777216) nor unchanged white (-1) shows blending. Without useDrawRgb the pixel goes
    // through Image.createRGBImage; otherwise it goes through drawRGB.
    boolean success = false;
    Image testImg = Image.createImage(1, 1);
    Graphics g = testImg.getGraphics();
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, 1, 1);
    int[] src = new int[1];
    src[0] = 1610612736;
    int[] result = new int[1];

    if (!useDrawRgb) {
      Image rgbImg = Image.createRGBImage(src, 1, 1, true);
      g.drawImage(rgbImg, 0, 0, Graphics.TOP | Graphics.LEFT);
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
    // Bit 2 records that createRGBImage blends, bit 4 that only drawRGB does, and bit 1 that
    // neither does. One bit is always set, so alphaCaps is non-zero afterwards.
    if (!probeAlphaSupport(false)) {
      if (probeAlphaSupport(true)) {
        alphaCaps |= 4;
      } else {
        alphaCaps |= 1;
      }
    } else {
      alphaCaps |= 2;
    }
  }


  final void updatePointer(Rect rect) {
    if (pointerState == 1) {
      if (rect == null) {
        pointerState = 0;
      }

      if (THJava.overlayActive && THJava.overlay != null) {
        THJava.overlay.renderContent(rect, false, true);
      } else {
        PageDecoder.currentPage.root.renderContent(rect, false, true);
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
        paintPasses = 1;
      }
    } catch (Exception e) {
    } finally {
      if (paintPasses == 0) {
        paintPasses = 2;
      }
    }
  }

  

  private void handlePointerEvent(int x, int y, int type) {
    // While pressInTabBar is set, a tap inside the tab bar only clears the flag and is
    // consumed.
    if (pressInTabBar && ActionBar.isPanelVisible() && THJava.tabBar != null) {
      if (THJava.tabBar.containsPoint(x, y)) {
        pressInTabBar = false;
        return;
      }
    }

    if (activeBar == null) {
      if (SoftKeyBar.instance.handlePointer(x, y, dragging)) {
        return;
      }
    }

    if (actionPending || isLocked) return;

    if (overlay != null) {
      overlay.onPointerReleased(x, y);
      return;
    }

    cursorPosX = x;
    cursorPosY = y;

    // Outside mode 0, the top overviewHeight rows act as a separate strip. Below it, y is shifted up
    // by overviewHeight + 1.
    if (mode != 0 && y <= overviewHeight) {
      if (type == 2 && !actionPending && !isLocked) {
        scrollToPoint(x, y);
        handleAction(0);
        repaint();
        return;
      }
    } else {
      if (mode != 0 && y > overviewHeight) {
        cursorPosY -= overviewHeight + 1;
      }

      cursorPosX = Math.max(cursorPosX, 0);
      // The upper bound is applied last, so if viewWidth is below 10 the x ends negative. Only
      // modes 0 and 2 get a y upper bound.
      cursorPosX = Math.min(cursorPosX, viewWidth - 10);
      cursorPosY = Math.max(cursorPosY, 0);

      if (mode == 0) {
        cursorPosY = Math.min(cursorPosY, viewHeight - 13);
      } else if (mode == 2) {
        cursorPosY = Math.min(cursorPosY, lowerPaneHeight - 13);
      }

      handleAction(0);

      if ((mode == 0 || y > overviewHeight) && type == 2 && (TabSlots.slotStates[THJava.activeSlot] & 512) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 256) == 0) {
        applyKey(FIRE);
        return;
      }
    }
  }

  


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
    if (THJava.nextScrollMode != 0) {
      int savedColor = graphics.getColor();
      int contentH = PageDecoder.selectFont(2, false).getHeight() + 6;
      graphics.setColor(16777215);
      graphics.drawRect(0, ActionBar.rowHeight, getScreenWidth(), contentH + 21);
      graphics.fillRect(0, ActionBar.rowHeight, getScreenWidth(), contentH + 21);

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

  public final void applyKey(int key) {
    if (THJava.overlayActive && inHandler) {
      return;
    }
    try {
      inHandler = true;
      if (THJava.pendingLinkMove) {
        if (key == FIRE && hasPointerEvents() || key == UP || key == DOWN) {
          syncCurrentMenu();
        }
        if (!dragging
            && (key != UP
                && key != DOWN
                && key != FIRE
                && key != LEFT
                && key != RIGHT
                && key != 0
                || key == FIRE
                    && (Attachment.selectedItem == null
                        || Attachment.selectedItem != null
                            && Attachment.selectedItem.kind != 5
                            && Attachment.selectedItem.kind != 0
                            && Attachment.selectedItem.kind != 1
                            && Attachment.selectedItem.kind != 10))) {
          THJava.cancelLinkMove();
        }
      }
      // '*' (42) and '5' (53) skip these gates. Other keys are dropped until the session is
      // started, a page exists and pageReady is set. The pageReady return leaves actionPending
      // as it was.
      if (key != KEY_STAR && key != KEY_NUM5) {
        if (!THJava.initialized) {
          actionPending = false;
          return;
        }
        if (PageDecoder.currentPage == null) {
          actionPending = false;
          return;
        }
        if (!pageReady) {
          return;
        }
      }
      int screenPadX = cursorPosX;
      int screenPadY = cursorPosY;
      // gestureTicks is capped at 20 below, so accel runs 0 to 10. With stepSize at its initial 8,
      // a step grows from 8 to 18 pixels.
      int accel = gestureTicks >> 1;
      int paneHeight;
      if (mode == 0) {
        // After a press that shifted the buffer (shiftFlags bit 1 in mode 0, bit 2 otherwise), the
        // page step grows by 2, up to half the view height. The bit is then cleared.
        if (keyRepeatArmed && (shiftFlags & 1) == 1) {
          shiftFlags = 0;
          if (scrollStep < viewHeight >> 1) {
            scrollStep += 2;
          }
        }
        paneHeight = viewHeight;
      } else {
        if (keyRepeatArmed && (shiftFlags & 2) == 2) {
          shiftFlags = 0;
          if (scrollStep < lowerPaneHeight >> 1) {
            scrollStep += 2;
          }
        }
        paneHeight = lowerPaneHeight;
      }
      // The numeric keys 2, 8, 4 and 6 act as the direction keys
      if (key == KEY_NUM2) {
        key = 1;
        autoScroll = false;
      } else if (key == KEY_NUM8) {
        key = 6;
        autoScroll = false;
      } else if (key == KEY_NUM4) {
        key = 2;
        autoScroll = false;
      } else if (key == KEY_NUM6) {
        key = 5;
        autoScroll = false;
      } else if (!dragging
          && ((TabSlots.slotStates[THJava.activeSlot] & 512) == 0
              || SettingsStore.editInPlace != 1)
          || THJava.isBlackBerry) {
        if (!THJava.isBlackBerry) {
          autoScroll = true;
        }
      } else {
        autoScroll = false;
      }
      if (THJava.overlayActive) {
        autoScroll = true;
      }
      // Numeric direction keys page by three quarters of the view: paneHeight 200 gives scrollStep
      // 150.
      if (!autoScroll
          && !dragging
          && ((TabSlots.slotStates[THJava.activeSlot] & 512) == 0
              || SettingsStore.editInPlace != 1)) {
        scrollStep = paneHeight - (paneHeight >> 2);
      }
      if (scrollPageOnce) {
        autoScroll = false;
        scrollPageOnce = false;
      }
      switch (key) {
        case 'B':
        case 'b':
          if (THJava.compactHelp) {
            scrollTo(-scrollX + offsetX, PageDecoder.currentPage.height);
            if (mode != 0) {
              repaintOverview(false);
            }

            handleAction(0);
          }
          break;
        case 'T':
        case 't':
          if (THJava.compactHelp) {
            scrollTo(-scrollX + offsetX, 0);
            if (mode != 0) {
              repaintOverview(false);
            }

            handleAction(0);
          }
          break;
        case 'I':
        case 'i':
          // textSize may rise to 6 in single column layout, otherwise to 5. 'O' lowers it only
          // while it is above 1.
          if (THJava.compactHelp
              && !ProgressBar.busy[THJava.activeSlot]
              && PageDecoder.currentPage != null
              && (PageDecoder.currentPage.type == 0
                  || PageDecoder.currentPage.type == 1)
              && SettingsStore.textSize < (THJava.singleColumn ? 6 : 5)) {
            THJava.app.setTextSize("", SettingsStore.textSize);
          }
          break;
        case 'O':
        case 'o':
          if (THJava.compactHelp
              && !ProgressBar.busy[THJava.activeSlot]
              && PageDecoder.currentPage != null
              && (PageDecoder.currentPage.type == 0
                  || PageDecoder.currentPage.type == 1)
              && SettingsStore.textSize > 1) {
            THJava.app.setTextSize("", SettingsStore.textSize - 2);
          }
          break;
        case '1':
          if (!InstalledWidget.isActive()
              && PageDecoder.currentPage != null
              && !PageDecoder.currentPage.loading
              && !ProgressBar.busy[THJava.activeSlot]
              && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            Loader2.reload(PageDecoder.navState >> (THJava.activeSlot << 1) & 3, true);
          }
          break;
        case '7':
          if (!ProgressBar.busy[THJava.activeSlot]
              && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0
              && mode != 2
              && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.handleCommand(THJava.activeSlot, 103);
          }
          break;
        case '0':
          if (!InstalledWidget.isActive()
              && PageDecoder.currentPage != null
              && !PageDecoder.currentPage.loading
              && !ProgressBar.busy[THJava.activeSlot]
              && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.handleCommand(THJava.activeSlot, 8);
          }
          break;
        case '*':
          if (!InstalledWidget.isActive()
              && PageDecoder.currentPage != null
              && !PageDecoder.currentPage.loading
              && !ProgressBar.busy[THJava.activeSlot]
              && (TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.handleCommand(THJava.activeSlot, 24);
          }
          break;
        case '5':
          if (PageDecoder.currentPage.type == 0) {
            PageDecoder.savedZoomMode = (byte) (2 - THJava.app.getCurrentEntry().mode);
          }

          if ((TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            if (mode == 0) {
              setZoomMode(2);
            } else if (mode == 2) {
              setZoomMode(0);
            }
          }
          break;
        case '3':
          if ((TabSlots.slotStates[THJava.activeSlot] & 128) == 0) {
            THJava.app.handleCommand(THJava.activeSlot, 28);
          }
          break;
        case '9':
          if (THJava.currentPageId < THJava.currentPageFlags
              && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
            THJava.app.handleCommand(THJava.activeSlot, 4);
          }
          break;
        case UP:
          if (!actionPending) {
            actionPending = true;
            if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.vScrollBar != null
                && THJava.overlay.vScrollBar.scrollByKey(false)) {
              keyRepeatArmed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorPosX;
                int my = -scrollY + scrollOffsetY + cursorPosY;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.contains(mx, my - 5)) {
                  if (keyMode == 1) {
                    THJava.app.handleCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              // The cursor moves alone while it stays a step above the margin. Example: paneHeight
              // 200, padY 120 and step 8 give margin 50; since 120 >= 58, padY becomes 112.
              int margin = Math.min(paneHeight >> 2, screenPadY);
              keyRepeatArmed = true;
              if (autoScroll
                  && screenPadY >= stepSize + accel + margin) {
                screenPadY -= stepSize + accel;
              } else if (autoScroll
                  && (scrollY == 0 || isLocked)
                  && scrollOffsetY == 0
                  && screenPadY > 0) {
                screenPadY = Math.max(screenPadY - (stepSize + accel), 0);
              } else if (scrollOffsetY - scrollY > 0) {
                if (stepSize + accel > scrollStep && !dragging) {
                  scrollStep = stepSize + accel;
                }

                if (TabSlots.slotViews[THJava.activeSlot] != null) {
                  TabSlots.slotViews[THJava.activeSlot].dirty = true;
                }

                activeBarIndex = 2;
                if (scrollOffsetY >= scrollStep) {
                  stepY = scrollStep;
                  if (autoScroll) {
                    stepY = stepY - (screenPadY - margin);
                    stepY = Math.max(stepY, 0);
                    screenPadY = margin;
                  }

                  SettingsStore.loadFlags &= -17;
                  scrollOffsetY -= stepY;
                  scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                } else if (!isLocked && scrollY != 0) {
                  isLocked = true;
                  if (autoScroll) {
                    scrollStep = scrollStep - (screenPadY - margin);
                    scrollStep = Math.max(scrollStep, 0);
                    screenPadY = margin;
                  }

                  // The buffer shifts down by scroll and the viewport lands at scroll - stepY,
                  // so the view moves exactly scrollStep. Example: scrollStep 40, scrollOffsetY 10,
                  // scrollY -300, maxScrollY 60 give stepY 30, scrollTarget 90, scroll 90 and
                  // scrollOffsetY 60. The view top (-scrollY + scrollOffsetY) goes from 310 to
                  // 270.
                  stepY = scrollStep - scrollOffsetY;
                  int scrollTarget = maxScrollY - scrollOffsetY + scrollStep;
                  SettingsStore.loadFlags &= -17;
                  int scroll;
                  if (scrollOffsetY - scrollY < scrollStep) {
                    scrollOffsetY = 0;
                    scroll = -scrollY;
                  } else {
                    scroll = Math.min(scrollTarget, -scrollY);
                    scrollOffsetY = scroll - stepY;
                  }

                  if (scroll > 0) {
                    shiftFlags = (byte) (shiftFlags | 1);
                    if ((TabSlots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollY = scrollY + scroll;
                        copyArea(buffer, PageDecoder.graphics, 0, 0, screenWidth, screenHeight - scroll, 0, scroll);
                        PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, scroll);
                        PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                        PageDecoder.currentPage.render();
                      }
                    } else {
                      scrollY = scrollY + scroll;
                      copyArea(buffer, PageDecoder.graphics, 0, 0, screenWidth, screenHeight - scroll, 0, scroll);
                      PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, scroll);
                      PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                      PageDecoder.currentPage.render();
                    }
                  }

                  isLocked = false;
                } else if (scrollOffsetY > 0) {
                  SettingsStore.loadFlags &= -17;
                  if (autoScroll) {
                    screenPadY = Math.max(screenPadY - (scrollStep - scrollOffsetY), 0);
                  }

                  scrollOffsetY = 0;
                }

                // In modes other than 0, when the view top passes overviewOffsetY, overviewOffsetY is pulled
                // along. Bit 2 of shiftFlags is set and timer type 1 is scheduled.
                if (mode != 0 && overviewOffsetY < scrollY - scrollOffsetY) {
                  shiftFlags = (byte) (shiftFlags | 2);
                  stepY = scrollY - scrollOffsetY - overviewOffsetY;
                  overviewOffsetY = overviewOffsetY + stepY;
                  activeBarIndex = 4;
                  scheduleTimer(1);
                }

                // originOffset is only recomputed with the page at its top and overviewOffsetY less than
                // one row above it.
                if (originOffset != ActionBar.rowHeight
                    && mode != 0
                    && -scrollY == 0
                    && scrollOffsetY == 0
                    && -overviewOffsetY < ActionBar.rowHeight) {
                  originOffset = ActionBar.rowHeight - -overviewOffsetY;
                }

                updateBars();
              }

              cursorPosY = screenPadY;
              if (keyMode == 1) {
                extendSelection(1);
              }
            }
            break;
          }
          return;
        case LEFT:
          if (!actionPending) {
            actionPending = true;
            if (THJava.tabBar != null
                && ActionBar.isPanelVisible()
                && THJava.tabBar.contains(cursorPosX, cursorPosY)
                && mode == 0) {
              // Move the cursor to the centre of the neighbouring grid cell
              if (autoScroll && cursorPosX >= stepSize + accel) {
                Widget cell;
                if ((cell = THJava.tabBar.findHitArea(cursorPosX, cursorPosY, 2)) != null) {
                  cursorPosX = cell.left + (cell.getWidth() >> 1);
                }
              } else {
                cursorPosX = 0;
              }
              keyRepeatArmed = true;
            } else if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.hScrollBar != null
                && THJava.overlay.hScrollBar.scrollByKey(false)) {
              keyRepeatArmed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorPosX;
                int my = -scrollY + scrollOffsetY + cursorPosY;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.contains(mx - 5, my)) {
                  if (keyMode == 1) {
                    THJava.app.handleCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              int margin = Math.min(viewWidth >> 2, screenPadX);
              keyRepeatArmed = true;
              if (autoScroll && screenPadX >= stepSize + accel + margin) {
                screenPadX -= stepSize + accel;
              } else if (autoScroll
                  && (scrollX == 0 || isLocked)
                  && offsetX == 0
                  && screenPadX > 0) {
                screenPadX = Math.max(screenPadX - (stepSize + accel), 0);
              } else if (offsetX - scrollX > 0) {
                if (stepSize > scrollStep && !dragging) {
                  scrollStep = stepSize;
                }

                activeBarIndex = 1;
                if (TabSlots.slotViews[THJava.activeSlot] != null) {
                  TabSlots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (offsetX >= scrollStep) {
                  stepX = scrollStep;
                  if (autoScroll) {
                    stepX = stepX - (screenPadX - margin);
                    screenPadX = margin;
                  }

                  offsetX -= stepX;
                } else if (!isLocked && scrollX != 0) {
                  isLocked = true;
                  if (autoScroll) {
                    int padShift = screenPadX - margin;
                    screenPadX = screenPadX - padShift;
                    screenPadX = Math.max(screenPadX, 0);
                    scrollStep = scrollStep - padShift;
                  }

                  stepX = scrollStep - offsetX;
                  // Left shift mirrors the upward one. maxOffsetX is the upper bound for offsetX,
                  // and a shift that would pass scrollX 0 is cut to -scrollX, with the excess
                  // taken off the cursor.
                  int scrollTarget = maxOffsetX - offsetX + scrollStep;
                  if (offsetX - scrollX < scrollStep) {
                    offsetX = 0;
                    scrollTarget = -scrollX;
                  } else {
                    if (scrollTarget + scrollX > 0) {
                      screenPadX = Math.max(screenPadX - (scrollTarget + scrollX), 0);
                      scrollTarget = -scrollX;
                    }

                    offsetX = scrollTarget - stepX;
                  }

                  if (scrollTarget > 0) {
                    SettingsStore.loadFlags &= -17;
                    shiftFlags = (byte) (shiftFlags | 1);
                    if ((TabSlots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollX = scrollX + scrollTarget;
                        copyArea(
                            buffer,
                            PageDecoder.graphics,
                            0,
                            0,
                            screenWidth - scrollTarget,
                            screenHeight,
                            scrollTarget,
                            0);
                        PageDecoder.currentPage.setScreenRect(0, 0, scrollTarget, screenHeight);
                        PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                        PageDecoder.currentPage.render();
                      }
                    } else {
                      scrollX = scrollX + scrollTarget;
                      copyArea(
                          buffer,
                          PageDecoder.graphics,
                          0,
                          0,
                          screenWidth - scrollTarget,
                          screenHeight,
                          scrollTarget,
                          0);
                      PageDecoder.currentPage.setScreenRect(0, 0, scrollTarget, screenHeight);
                      PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                      PageDecoder.currentPage.render();
                    }
                  }

                  isLocked = false;
                } else if (offsetX > 0) {
                  offsetX = 0;
                  screenPadX = margin;
                }

                if (mode != 0 && overviewOffsetX < scrollX - offsetX) {
                  shiftFlags = (byte) (shiftFlags | 2);
                  stepX = scrollX - offsetX - overviewOffsetX;
                  overviewOffsetX = overviewOffsetX + stepX;
                  activeBarIndex = 3;
                  scheduleTimer(3);
                }

                updateBars();
              }

              cursorPosX = screenPadX;
              if (keyMode == 1) {
                extendSelection(2);
              }
            }

            if (exitDirection == 2) {
              THJava.syncMarkerPosition();
            }
            break;
          }
          return;
        case RIGHT:
          if (!actionPending) {
            actionPending = true;
            if (THJava.tabBar != null
                && ActionBar.isPanelVisible()
                && THJava.tabBar.contains(cursorPosX, cursorPosY)
                && mode == 0) {
              // Move the cursor to the centre of the neighbouring grid cell
              if (autoScroll && cursorPosX + 10 + (stepSize + accel) <= viewWidth) {
                Widget cell;
                if ((cell = THJava.tabBar.findHitArea(cursorPosX, cursorPosY, 5)) != null) {
                  cursorPosX = cell.left + (cell.getWidth() >> 1);
                }
              } else if (autoScroll && cursorPosX + 10 < viewWidth) {
                cursorPosX = viewWidth - 10;
              }
              keyRepeatArmed = true;
            } else if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.hScrollBar != null
                && THJava.overlay.hScrollBar.scrollByKey(true)) {
              keyRepeatArmed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorPosX;
                int my = -scrollY + scrollOffsetY + cursorPosY;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.contains(mx + 10, my)) {
                  if (keyMode == 1) {
                    THJava.app.handleCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              // The right margin is a quarter of viewWidth. Once the cursor is already in that
              // quarter, or exitDirection is 1, the margin becomes the space left so the cursor holds
              // still. Example: viewWidth 240, padX 200 give 240 - 200 - 10 = 30.
              int margin = viewWidth >> 2;
              if (screenPadX > viewWidth - margin || exitDirection == 1) {
                margin = viewWidth - screenPadX - 5 - 5;
              }
              keyRepeatArmed = true;
              if (autoScroll && screenPadX + 5 + 5 + stepSize + accel <= viewWidth - margin) {
                screenPadX += stepSize + accel;
              } else if (autoScroll
                  && (scrollX - offsetX <= viewWidth - PageDecoder.currentPage.width
                      || isLocked)
                  && offsetX == maxOffsetX
                  && screenPadX + 5 + 5 < viewWidth) {
                screenPadX = Math.min(screenPadX + (stepSize + accel), viewWidth - 5 - 5);
              } else if (offsetX + viewWidth - scrollX < PageDecoder.currentPage.width) {
                if (stepSize > scrollStep && !dragging) {
                  scrollStep = stepSize;
                }
                activeBarIndex = 1;
                if (TabSlots.slotViews[THJava.activeSlot] != null) {
                  TabSlots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (offsetX + scrollStep <= maxOffsetX) {
                  stepX = scrollStep;
                  if (autoScroll) {
                    stepX = stepX - (viewWidth - margin - (screenPadX + 5 + 5));
                    screenPadX = viewWidth - 5 - 5 - margin;
                  }
                  offsetX = offsetX + stepX;
                } else if (!isLocked && screenWidth - scrollX != PageDecoder.currentPage.width) {
                  isLocked = true;
                  if (autoScroll) {
                    int padShift = viewWidth - 5 - 5 - margin - screenPadX;
                    screenPadX = Math.min(screenPadX + padShift, viewWidth - 5 - 5);
                    scrollStep = scrollStep - padShift;
                  }

                  // Horizontal counterpart of the downward shift. It is clamped so screenWidth -
                  // scrollX never passes the page width, and offsetX stays within maxOffsetX.
                  int scroll = offsetX + scrollStep;
                  if (screenWidth - scrollX + scroll > PageDecoder.currentPage.width) {
                    scroll = PageDecoder.currentPage.width - screenWidth + scrollX;
                    offsetX = offsetX - scroll + scrollStep;
                    offsetX = Math.min(offsetX, maxOffsetX);
                  } else {
                    offsetX = 0;
                  }

                  if (scroll > 0) {
                    SettingsStore.loadFlags &= -17;
                    shiftFlags = (byte) (shiftFlags | 1);

                    if ((TabSlots.slotStates[THJava.activeSlot] & 16) != 0) {
                      synchronized (this) {
                        scrollX = scrollX - scroll;
                        copyArea(
                            buffer,
                            PageDecoder.graphics,
                            scroll,
                            0,
                            screenWidth - scroll,
                            screenHeight,
                            0,
                            0);
                        PageDecoder.currentPage.setScreenRect(screenWidth - scroll, 0, scroll, screenHeight);
                        PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                        PageDecoder.currentPage.render();
                      }
                    } else {
                      scrollX = scrollX - scroll;
                      copyArea(
                          buffer,
                          PageDecoder.graphics,
                          scroll,
                          0,
                          screenWidth - scroll,
                          screenHeight,
                          0,
                          0);
                      PageDecoder.currentPage.setScreenRect(screenWidth - scroll, 0, scroll, screenHeight);
                      PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                      PageDecoder.currentPage.render();
                    }
                  }

                  isLocked = false;
                } else if (offsetX < maxOffsetX) {
                  offsetX = maxOffsetX;
                  screenPadX = viewWidth - 5 - 5 - margin;
                }

                if (mode != 0 && offsetX + viewWidth - scrollX > contentWidth - overviewOffsetX) {
                  shiftFlags = (byte) (shiftFlags | 2);
                  stepX = offsetX + viewWidth - scrollX - contentWidth + overviewOffsetX;
                  overviewOffsetX = overviewOffsetX - stepX;
                  activeBarIndex = 3;
                  scheduleTimer(4);
                }
                updateBars();
              }
              cursorPosX = screenPadX;
              if (keyMode == 1) {
                extendSelection(5);
              }
            }
            if (exitDirection == 1) {
              THJava.syncMarkerPosition();
            }
            break;
          }
          return;
        case DOWN:
          if (!actionPending) {
            actionPending = true;
            if (THJava.overlayActive
                && THJava.overlay != null
                && THJava.overlay.vScrollBar != null
                && THJava.overlay.vScrollBar.scrollByKey(true)) {
              keyRepeatArmed = true;
            } else {
              if (THJava.overlayActive && THJava.overlay != null) {
                int mx = -scrollX + offsetX + cursorPosX;
                int my = -scrollY + scrollOffsetY + cursorPosY;
                if (mode != 0 && originOffset > 0) {
                  my += originOffset;
                }
                if (!THJava.overlay.contains(mx, my + 10)) {
                  if (keyMode == 1) {
                    THJava.app.handleCommand(THJava.activeSlot, 2);
                  }
                  THJava.overlayActive = false;
                  THJava.overlay = null;
                }
              }
              int margin = paneHeight >> 2;
              if (screenPadY > paneHeight - margin) {
                margin = paneHeight - screenPadY - 5 - 5 - 3;
              }
              keyRepeatArmed = true;
              if (autoScroll && screenPadY + 5 + 5 + 3 + stepSize + accel <= paneHeight - margin) {
                screenPadY += stepSize + accel;
              } else if (autoScroll
                  && (scrollY - scrollOffsetY <= paneHeight - PageDecoder.currentPage.height
                      || isLocked)
                  && scrollOffsetY == maxScrollY
                  && screenPadY + 5 + 5 + 3 < paneHeight) {
                screenPadY = Math.min(screenPadY + (stepSize + accel), paneHeight - 5 - 5 - 3);
              } else if (scrollOffsetY + paneHeight - scrollY < PageDecoder.currentPage.height) {
                if (stepSize + accel > scrollStep && !dragging) {
                  scrollStep = stepSize + accel;
                }

                activeBarIndex = 2;
                if (TabSlots.slotViews[THJava.activeSlot] != null) {
                  TabSlots.slotViews[THJava.activeSlot].dirty = true;
                }

                if (scrollOffsetY + scrollStep <= maxScrollY) {
                  stepY = scrollStep;
                  if (autoScroll) {
                    stepY = stepY - (paneHeight - margin - (screenPadY + 5 + 5 + 3));
                    stepY = Math.max(stepY, 0);
                    screenPadY = paneHeight - 5 - 5 - 3 - margin;
                  }

                  SettingsStore.loadFlags &= -17;
                  scrollOffsetY += stepY;
                  scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                } else if (!isLocked && screenHeight - scrollY != PageDecoder.currentPage.height) {
                  isLocked = true;
                  if (autoScroll) {
                    int oldPadY = screenPadY;
                    screenPadY = paneHeight - 5 - 5 - 3 - margin;
                    scrollStep = scrollStep - Math.max(0, screenPadY - oldPadY);
                  }

                  // scroll is how far the buffer shifts up. Near the page end it is clamped to
                  // what is left, and the viewport takes the rest of scrollStep. Example: page height
                  // 1000, screenHeight 320, scrollStep 40, scrollOffsetY 20. With scrollY -600, 320
                  // + 600 + 60 fits, so scroll is 60 and the offset returns to 0. With scrollY
                  // -660, scroll is 20 and scrollOffsetY becomes 40. The view moves 40 either way.
                  int scroll = scrollOffsetY + scrollStep;
                  SettingsStore.loadFlags &= -17;
                  if (screenHeight - scrollY + scroll > PageDecoder.currentPage.height) {
                    scroll = Math.max(0, PageDecoder.currentPage.height - screenHeight + scrollY);
                    scrollOffsetY = scrollOffsetY - scroll + scrollStep;
                    scrollOffsetY = Math.min(scrollOffsetY, maxScrollY);
                  } else {
                    scrollOffsetY = 0;
                  }
                  shiftFlags = (byte) (shiftFlags | 1);
                  if ((TabSlots.slotStates[THJava.activeSlot] & 16) != 0) {
                    synchronized (this) {
                      scrollY = scrollY - scroll;
                      copyArea(
                          buffer,
                          PageDecoder.graphics,
                          0,
                          scroll,
                          screenWidth,
                          screenHeight - scroll,
                          0,
                          0);
                      PageDecoder.currentPage.setScreenRect(0, screenHeight - scroll, screenWidth, scroll);
                      PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                      PageDecoder.currentPage.render();
                    }
                  } else {
                    scrollY = scrollY - scroll;
                    scrollY = Math.min(0, scrollY);
                    copyArea(
                        buffer,
                        PageDecoder.graphics,
                        0,
                        scroll,
                        screenWidth,
                        screenHeight - scroll,
                        0,
                        0);
                    PageDecoder.currentPage.setScreenRect(0, screenHeight - scroll, screenWidth, scroll);
                    PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                    PageDecoder.currentPage.render();
                  }
                  isLocked = false;
                } else if (scrollOffsetY < maxScrollY) {
                  if (autoScroll) {
                    if (mode == 0 && originOffset > 0) {
                      originOffset = 0;
                    }

                    screenPadY =
                        Math.min(
                            screenPadY + (scrollStep - (maxScrollY - scrollOffsetY)),
                            paneHeight - 5 - 5 - 3);
                  }

                  SettingsStore.loadFlags &= -17;
                  scrollOffsetY = maxScrollY;
                }

                // Shrinks originOffset so the view bottom plus the offset does not pass
                // contentHeight.
                if (originOffset > 0 && mode != 0) {
                  if (-scrollY + scrollOffsetY + paneHeight + overviewOffsetY + originOffset > contentHeight) {
                    originOffset -=
                        -scrollY
                            + scrollOffsetY
                            + paneHeight
                            + overviewOffsetY
                            + originOffset
                            - contentHeight;
                  }

                  if (originOffset > 0 && originOffset < ActionBar.rowHeight) {
                    activeBarIndex = 4;
                  }
                }
                if (mode != 0
                    && scrollOffsetY + paneHeight - scrollY > contentHeight - overviewOffsetY) {
                  originOffset = 0;
                  shiftFlags = (byte) (shiftFlags | 2);
                  activeBarIndex = 4;
                  stepY = scrollOffsetY + paneHeight - scrollY - contentHeight + overviewOffsetY;
                  overviewOffsetY -= stepY;
                  scheduleTimer(2);
                }
                updateBars();
              }
              cursorPosY = screenPadY;
              if (keyMode == 1) {
                extendSelection(6);
              }
            }
            break;
          }
          return;
        case FIRE:
          // FIRE: resolves a pending confirmation if there is one. Otherwise it returns without
          // repaint in keyMode 1, or runs handleFire.
          resetInput();
          if (confirmPending) {
            confirmAction(8);
            break;
          }
          if (keyMode == 1) {
            return;
          }
          handleFire();
          break;
      }
      if (mode != 0) {
        placeOverviewMarkers();
      }
      // Each consumed press adds a tick, up to 20, and keeps the step at least stepSize + ticks /
      // 2.
      if (keyRepeatArmed && gestureTicks < 20) {
        gestureTicks++;
        if (scrollStep < stepSize + (gestureTicks >> 1) && !dragging) {
          scrollStep = stepSize + (gestureTicks >> 1);
        }
      }

      if (!autoScroll && !dragging) {
        handleAction(0);
      }

      if (TabSlots.slotViews[THJava.activeSlot] != null
          && TabSlots.slotViews[THJava.activeSlot].dirty) {
        TabSlots.slotViews[THJava.activeSlot].dirty = false;
        TabSlots.slotViews[THJava.activeSlot].updateVisibility();
      }

      repaint();
    } catch (Exception ex) {
      if (PageDecoder.currentPage != null) {
        PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
      }
      PageDecoder.graphics.setClip(0, 0, screenWidth, bufferHeight);
      isLocked = false;
    } catch (OutOfMemoryError oom) {
      THJava.reclaimMemory(THJava.memoryReserve, null);
    } finally {
      inHandler = false;
      PageDecoder.graphics.setClip(0, 0, screenWidth, bufferHeight);
    }
    actionPending = false;
  }

    /**
     * The buffer holds a screenWidth by screenHeight window of content starting at -contentOffset.
     * offsetX and scrollOffsetY place the view inside that window. An axis whose content fits the view
     * is left unchanged.
     */
    public final void scrollTo(int x, int y) {
        if (PageDecoder.currentPage.height - viewHeight > 0) {
            // Past the last full window, the window is pinned to the content end (offset at most
            // 0) and the rest goes into scrollOffsetY. scrollOffsetY is then kept so the view bottom stays
            // within the window. With content 1000, buffer 400 and view 300, y = 700 gives offset
            // -600 and scrollOffsetY 100. y = 900 gives scrollOffsetY 300, pulled back by 200 to 100.
            if (y > PageDecoder.currentPage.height - screenHeight) {
                scrollY = -(PageDecoder.currentPage.height - screenHeight);
                scrollY = Math.min(0, scrollY);
                scrollOffsetY = y + scrollY;
                scrollOffsetY -= Math.max(0, scrollOffsetY + viewHeight - Math.min(screenHeight, PageDecoder.currentPage.height));
                if (mode != 0) {
                    scrollOffsetY = Math.min(PageDecoder.currentPage.height, y) - scrollY;
                }
            } else {
                scrollY = -y;
                scrollOffsetY = 0;
            }
        }
        if (PageDecoder.currentPage.width - viewWidth > 0) {
            if (x > PageDecoder.currentPage.width - screenWidth) {
                scrollX = -(PageDecoder.currentPage.width - screenWidth);
                // Horizontally offsetX is always 0; only the window moves.
                offsetX = 0;
            } else {
                scrollX = -x;
                offsetX = 0;
            }
        }
        PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
        PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
        if ((TabSlots.slotStates[THJava.activeSlot] & 0x10) == 0) {
            PageDecoder.currentPage.render();
        }
        if (mode != 0) {
            setZoomMode(2);
        }
    }

    // Nearest-neighbour scaling; draws row by row into graphics, or builds an image when graphics is null.
    private static Image scaleImage(Graphics graphics, int x, int y, int width, int height, Image image, int srcX,
            int srcY, int destUnits, int srcUnits, boolean processAlpha) {
        int imageWidth = image.getWidth();
        int toImage = graphics == null ? 1 : 0;
        int rowStart = 0;
        int[] pixels;
        int[] sourceRow;
        try {
            if (toImage != 0) {
                pixels = new int[width * height];
            } else {
                pixels = new int[width];
            }
            sourceRow = new int[imageWidth];
        } catch (OutOfMemoryError e1) {
            THJava.showError(THJava.lowMemoryMessage, null);
            return null;
        }
        if (width > 0 && height > 0) {
            int lastRow = image.getHeight() - 1;
            int rowEnd;
            if ((rowEnd = (imageWidth - 1 - srcX) * destUnits / srcUnits + 1) > width) {
                rowEnd = width;
            }
            int srcYAcc = 0;
            if (rowEnd > width) {
                rowEnd = width;
            }
            try {
                for (int row = 0; row < height; row++) {
                    int sourceY;
                    if ((sourceY = srcY + srcYAcc / destUnits) > lastRow) {
                        sourceY = lastRow;
                    }
                    image.getRGB(sourceRow, 0, imageWidth, 0, sourceY, imageWidth, 1);
                    int srcXAcc = 0;
                    for (int k = rowStart; k < rowEnd; k++) {
                        pixels[k] = sourceRow[srcXAcc / destUnits + srcX];
                        srcXAcc += srcUnits;
                    }
                    for (int k = rowEnd; k < width + rowStart; k++) {
                        pixels[k] = sourceRow[srcX + imageWidth - 1];
                    }
                    if (toImage != 0) {
                        rowStart += width;
                        rowEnd += width;
                    } else {
                        graphics.drawRGB(pixels, 0, width, x, y + row, width, 1, processAlpha);
                    }
                    srcYAcc += srcUnits;
                }
                if (toImage == 0) {
                    return null;
                }
                return Image.createRGBImage(pixels, width, height, true);
            } catch (Exception e1) {
                return null;
            }
        }
        return null;
    }

    // Draws a region of image scaled by scaleNum/scaleDen; the slow path averages source pixels.
    private static void drawScaledImage(Image image, Graphics graphics, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int destWidth, int destHeight, int scaleNum, int scaleDen) {
        if (destWidth != 0 && destHeight != 0) {
            if (fastScaling) {
                int destRow = destY;
                int destColumn = destX;
                int offset = 0;
                // Fast path: nearest neighbour, one line at a time. scaledLength is the longer
                // side times scaleNum/scaleDen, so pixelBuffer must hold at least scaledLength
                // entries.
                int scaledLength = Math.max(srcWidth, srcHeight) * scaleNum / scaleDen;
                int shift = 0;
                if (scaleNum > scaleDen) {
                    shift = scaledLength - Math.max(srcWidth, srcHeight);
                }
                try {
                    if (srcWidth > srcHeight) {
                        int srcAcc = srcY * scaleNum;
                        int destBottom = destHeight + destY;
                        for (; offset < srcHeight && destRow < destBottom; offset = srcAcc / scaleNum - srcY) {
                            image.getRGB(pixelBuffer, 0, srcWidth, srcX, srcY + offset, srcWidth, 1);
                            if (shift > 0) {
                                for (int k = srcWidth - 1; k >= 0; k--) {
                                    pixelBuffer[k + shift] = pixelBuffer[k];
                                }
                            }
                            int k = 0;
                            int acc = 0;
                            while (k < scaledLength) {
                                pixelBuffer[k] = pixelBuffer[acc / scaleNum + shift];
                                k++;
                                acc += scaleDen;
                            }
                            do {
                                graphics.drawRGB(pixelBuffer, 0, scaledLength, destX, destRow, scaledLength, 1, false);
                                destRow++;
                                srcAcc += scaleDen;
                            } while (offset == srcAcc / scaleNum - srcY);
                        }
                        return;
                    }
                    int srcAcc = srcX * scaleNum;
                    int destRight = destWidth + destX;
                    for (; offset < srcWidth && destColumn < destRight; offset = srcAcc / scaleNum - srcX) {
                        image.getRGB(pixelBuffer, 0, 1, srcX + offset, srcY, 1, srcHeight);
                        if (shift > 0) {
                            for (int k = srcHeight - 1; k >= 0; k--) {
                                pixelBuffer[k + shift] = pixelBuffer[k];
                            }
                        }
                        int k = 0;
                        int acc = 0;
                        while (k < scaledLength) {
                            pixelBuffer[k] = pixelBuffer[acc / scaleNum + shift];
                            k++;
                            acc += scaleDen;
                        }
                        do {
                            graphics.drawRGB(pixelBuffer, 0, 1, destColumn, destY, 1, scaledLength, false);
                            destColumn++;
                            srcAcc += scaleDen;
                        } while (offset == srcAcc / scaleNum - srcX);
                    }
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            int step = (scaleDen << 6) / scaleNum;
            int extraRows = (scaleNum + scaleDen) / scaleNum;
            if (srcX + srcWidth > image.getWidth()) {
                srcWidth = image.getWidth() - srcX;
            }
            int scaledWidth64;
            int outWidth = (scaledWidth64 = (srcWidth * scaleNum << 6) / scaleDen) >> 6;
            if ((scaledWidth64 & 0x3f) > 0) {
                outWidth++;
            }
            if (outWidth > destWidth) {
                outWidth = destWidth;
            }
            // rowBuffer only grows and is shared by all calls.
            if (outWidth > rowBufferSize) {
                rowBuffer = new int[outWidth];
                rowBufferSize = outWidth;
            }
            try {
                int srcAcc = srcY * scaleNum;
                int destBottom = destHeight + destY;
                for (int srcPos = 0; srcPos < srcHeight << 6 && destY < destBottom; srcPos += step) {
                    int rowOffset = srcPos >> 6;
                    if (srcY + rowOffset + extraRows + 1 > image.getHeight()) {
                        extraRows = 0;
                        if (srcY + rowOffset + 1 > image.getHeight()) {
                            return;
                        }
                    }
                    image.getRGB(pixelBuffer, 0, srcWidth, srcX, srcY + rowOffset, srcWidth, extraRows + 1);
                    int column = 0;
                    int columnPos = 0;
                    while (column < outWidth) {
                        int stride;
                        if (column == outWidth - 1) {
                            stride = 0;
                        } else {
                            stride = 1;
                        }
                        int first = columnPos >> 6;
                        int end64;
                        int last = (end64 = columnPos + step) >> 6;
                        int headWeight = 64 - (columnPos - (first << 6));
                        int tailWeight;
                        if ((tailWeight = end64 - (last << 6)) == 0) {
                            tailWeight = 64;
                        }
                        // leftWeight and rightWeight are taken from column 0 of each row and
                        // reused as the second sample's weights in every column. Column 0 starts
                        // at 0, so leftWeight is always 64. At step 96, rightWeight is 32.
                        if (first == 0) {
                            leftWeight = headWeight;
                            rightWeight = tailWeight;
                        }
                        if (tailWeight < 64) {
                            last++;
                        }
                        int span;
                        int middle;
                        int middleOffset = (middle = (span = Math.min(last - first, extraRows)) >> 1) * srcWidth;
                        int rowPos = srcWidth;
                        int pixel1 = pixelBuffer[first + middleOffset];
                        int pixel2 = pixelBuffer[first + stride * middle];
                        int red = 0 + (((0xff0000 & pixel1) >> 16) * headWeight >> 6)
                                + (((0xff0000 & pixel2) >> 16) * leftWeight >> 6);
                        int green = 0 + (((0xff00 & pixel1) >> 8) * headWeight >> 6)
                                + (((0xff00 & pixel2) >> 8) * leftWeight >> 6);
                        int blue = 0 + ((0xff & pixel1) * headWeight >> 6) + ((0xff & pixel2) * leftWeight >> 6);
                        int weight = 0 + (headWeight + leftWeight);
                        int index;
                        for (index = 1; index < span - 1; index++) {
                            int pixel3 = pixelBuffer[first + middleOffset + stride * index];
                            int pixel4 = pixelBuffer[first + rowPos + stride * middle];
                            red = red + ((0xff0000 & pixel3) >> 16) + ((0xff0000 & pixel4) >> 16);
                            green = green + ((0xff00 & pixel3) >> 8) + ((0xff00 & pixel4) >> 8);
                            blue = blue + (0xff & pixel3) + (0xff & pixel4);
                            weight += 128;
                            rowPos += srcWidth;
                        }
                        int pixel3 = pixelBuffer[first + middleOffset + stride * index];
                        int pixel4 = pixelBuffer[first + rowPos + stride * middle];
                        int totalRed = red + (((0xff0000 & pixel3) >> 16) * tailWeight >> 6)
                                + (((0xff0000 & pixel4) >> 16) * rightWeight >> 6);
                        int totalGreen = green + (((0xff00 & pixel3) >> 8) * tailWeight >> 6)
                                + (((0xff00 & pixel4) >> 8) * rightWeight >> 6);
                        int totalBlue = blue + ((0xff & pixel3) * tailWeight >> 6) + ((0xff & pixel4) * rightWeight >> 6);
                        // tailWeight and rightWeight are each at least 1, so totalWeight is never
                        // zero and the division back to 0..255 per channel cannot fail.
                        int totalWeight = weight + (tailWeight + rightWeight);
                        rowBuffer[column] = (((totalRed << 6) / totalWeight & 0xff) << 16)
                                + (((totalGreen << 6) / totalWeight & 0xff) << 8)
                                + ((totalBlue << 6) / totalWeight & 0xff);
                        column++;
                        columnPos += step;
                    }
                    do {
                        graphics.drawRGB(rowBuffer, 0, outWidth, destX, destY, outWidth, 1, false);
                        destY++;
                        srcAcc += scaleDen;
                    } while (rowOffset == srcAcc / scaleNum - srcY);
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    // Shifts the overview and redraws the strip uncovered on the given side (1 top, 2 bottom, 3 left, 4 right).
    private void redrawEdge(byte side) {
        if (mode != 0) {
            int destX = 0;
            int destY = 0;
            switch (side) {
                case 1:
                    dirtyX = overviewOffsetX - scrollX;
                    dirtyY = scrollOffsetY - scrollY + overviewOffsetY;
                    dirtyWidth = screenWidth;
                    break;
                case 2:
                    dirtyWidth = screenWidth;
                    dirtyX = overviewOffsetX - scrollX;
                    dirtyY = scrollOffsetY + lowerPaneHeight - dirtyHeight - scrollY + overviewOffsetY;
                    break;
                case 3:
                    dirtyX = offsetX - scrollX + overviewOffsetX;
                    dirtyY = overviewOffsetY - scrollY;
                    dirtyHeight = screenHeight;
                    break;
                case 4:
                    dirtyHeight = screenHeight;
                    dirtyX = offsetX + viewWidth - dirtyWidth - scrollX + overviewOffsetX;
                    dirtyY = overviewOffsetY - scrollY;
                    break;
                default:
                    break;
            }
            if (dirtyX < 0) {
                dirtyWidth += dirtyX;
                dirtyX = 0;
            }
            if (dirtyY < 0) {
                dirtyHeight += dirtyY;
                dirtyY = 0;
            }
            int copyFromX = 0;
            int copyFromY = 0;
            int copyToX = 0;
            int copyToY = 0;
            int copyWidth = 0;
            int copyHeight = 0;
            switch (side) {
                case 1:
                    {
                        copyToX = 0;
                        copyFromY = 0;
                        copyFromX = 0;
                        int scaled64;
                        // Rows to move are dirtyHeight scaled, in 1/64 units. The fraction is
                        // added to rowCarry, and once that passes 64 one more row is moved. At
                        // 10/15 with 8 dirty rows, 341 >> 6 gives 5 rows with 21 left over; the
                        // fourth such call carries 84, moves 6 rows and keeps 20.
                        int rows = (scaled64 = (dirtyHeight * scaleDen << 6) / scaleNum) >> 6;
                        if ((rowCarry += scaled64 & 0x3f) > 64) {
                            rows++;
                            rowCarry -= 64;
                        }
                        if (rows == 0) {
                            rows = 1;
                        }
                        copyHeight = overviewHeight - rows;
                        copyToY = overviewHeight - copyHeight;
                        copyWidth = overviewWidth;
                        destX = dirtyX * scaleDen / scaleNum;
                        break;
                    }
                case 2:
                    {
                        int scaled64;
                        int rows = (scaled64 = (dirtyHeight * scaleDen << 6) / scaleNum) >> 6;
                        if ((rowCarry += scaled64 & 0x3f) > 64) {
                            rows++;
                            rowCarry -= 64;
                        }
                        if (rows == 0) {
                            rows = 1;
                        }
                        copyHeight = overviewHeight - rows;
                        copyToY = 0;
                        copyToX = 0;
                        copyFromX = 0;
                        destY = copyHeight;
                        copyFromY = overviewHeight - copyHeight;
                        copyWidth = overviewWidth;
                        destX = dirtyX * scaleDen / scaleNum;
                        break;
                    }
                case 3:
                    {
                        int columns;
                        if ((columns = dirtyWidth * scaleDen / scaleNum) == 0) {
                            columns = 1;
                        }
                        copyWidth = overviewWidth - columns;
                        copyToY = 0;
                        copyFromY = 0;
                        copyFromX = 0;
                        copyToX = overviewWidth - copyWidth;
                        copyHeight = overviewHeight;
                        destY = dirtyY * scaleDen / scaleNum;
                        break;
                    }
                case 4:
                    {
                        int columns;
                        if ((columns = dirtyWidth * scaleDen / scaleNum) == 0) {
                            columns = 1;
                        }
                        copyWidth = overviewWidth - columns;
                        copyToY = 0;
                        copyToX = 0;
                        copyFromY = 0;
                        destX = copyWidth;
                        copyFromX = overviewWidth - copyWidth;
                        copyHeight = overviewHeight;
                        destY = dirtyY * scaleDen / scaleNum;
                        break;
                    }
                default:
                    break;
            }
            // The overview is drawn at screenHeight and below. Existing pixels are shifted, the
            // exposed strip is filled with the background, then the newly exposed content is
            // scaled into it.
            if (copyFromX != copyToX || copyFromY != copyToY) {
                copyArea(buffer, PageDecoder.graphics, copyFromX, copyFromY + screenHeight, copyWidth, copyHeight,
                        copyToX, copyToY + screenHeight);
                PageDecoder.graphics.setColor(PageDecoder.backgroundColor);
                switch (side) {
                    case 1:
                        fillClipped(0, screenHeight, copyWidth, overviewHeight - copyHeight, PageDecoder.graphics);
                        break;
                    case 2:
                        fillClipped(0, copyHeight + screenHeight, copyWidth, overviewHeight - copyHeight,
                                PageDecoder.graphics);
                        break;
                    case 3:
                        fillClipped(0, screenHeight, overviewWidth - copyWidth, copyHeight, PageDecoder.graphics);
                        break;
                    case 4:
                        fillClipped(copyWidth, screenHeight, overviewWidth - copyWidth, copyHeight,
                                PageDecoder.graphics);
                        break;
                    default:
                        break;
                }
            }
            // Source coordinates undo contentOffset and overviewOffset to turn the dirty rectangle
            // back into buffer positions.
            drawScaledImage(buffer, PageDecoder.graphics, dirtyX + scrollX - overviewOffsetX,
                    dirtyY + scrollY - overviewOffsetY, dirtyWidth, dirtyHeight, destX, destY + screenHeight,
                    overviewWidth, overviewHeight, scaleDen, scaleNum);
        }
    }

    public final void activateAtCursor() {
        if ((updateFlags & 2) == 2) {
            return;
        }
        updateFlags |= 1;
        if (PageDecoder.currentPage != null) {
            PageDecoder.currentPage.containsPoint(cursorPosX + offsetX, cursorPosY + scrollOffsetY);
        }
        // The flag is still set when nothing handled the activation.
        if ((updateFlags & 1) == 1) {
            PageLoader.create(Strings.getString(52), Strings.getString(66), 1, 0, 0, THJava.activeSlot);
        }
        updateFlags &= ~1;
    }

    public final void exitZoom() {
        if (mode != 0) {
            setZoomMode(0);
        }
    }

    /**
     * Turns the element position into view coordinates by removing its parent's offset and the
     * canvas scroll, then adds dx and dy. A non-null element must have a parent. A null element
     * leaves the cursor alone but still sets cursorMode.
     */
    public final void setFocus(Widget element, int dx, int dy) {
        focusedWidget = element;
        cursorMode = 1;
        if (focusedWidget != null) {
            cursorPosX = focusedWidget.left - focusedWidget.parent.getScreenX() - THJava.app.getCanvas().offsetX + dx;
            cursorPosY = focusedWidget.top - focusedWidget.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY + dy;
        }
    }

    public final void updateScale() {
        if (PageDecoder.currentPage != null) {
            if (PageDecoder.currentPage.width > viewWidth) {
                int ratio;
                if ((ratio = PageDecoder.currentPage.width * 10 / viewWidth) > 80) {
                    scaleDen = 1;
                    scaleNum = 8;
                } else if (ratio >= 15) {
                    scaleDen = viewWidth;
                    scaleNum = PageDecoder.currentPage.width;
                } else {
                    scaleDen = 10;
                    scaleNum = 15;
                }
            } else {
                scaleDen = 10;
                scaleNum = 15;
            }
            contentWidth = overviewWidth * scaleNum / scaleDen;
            contentHeight = overviewHeight * scaleNum / scaleDen;
            overviewPageWidth = PageDecoder.currentPage.width * scaleDen / scaleNum;
            // pixelBuffer only grows, to ten times the larger side, since the slow scaling path
            // reads several rows into it at once.
            if (pixelBufferSize < contentWidth || pixelBufferSize < contentHeight) {
                pixelBufferSize = contentWidth > contentHeight ? contentWidth
                        : contentHeight;
                pixelBuffer = new int[10 * pixelBufferSize];
            }
            bandWidth = viewWidth * scaleDen / scaleNum;
            // Rounded to nearest, unlike bandWidth, which is truncated.
            bandHeight = (lowerPaneHeight * scaleDen + (scaleNum >> 1)) / scaleNum;
        }
        if (mode != 0) {
            placeOverviewMarkers();
        }
    }

    /**
     * Nothing changes while slot flag 0x1 or 0x200 is set. The switches below test the old mode in
     * this.mode. The scroll position is worked on in locals and written back after relayout.
     */
    public final void setZoomMode(int mode) {
        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 && (TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0) {
            activeBarIndex = 0;
            int targetX = 0;
            int targetY = 0;
            int entering = 0;
            int absoluteY = 0;
            int offsetX = this.offsetX;
            int scrollOffsetY = this.scrollOffsetY;
            if (mode == 2 && TabSlots.slotViews[THJava.activeSlot] != null) {
                VideoPlayer.playing = false;
                TabSlots.slotViews[THJava.activeSlot].stopPlayer();
            }
            switch (this.mode) {
                case 0:
                    targetX = cursorPosX;
                    targetY = cursorPosY;
                    absoluteY = this.scrollOffsetY - scrollY + cursorPosY - ActionBar.rowHeight;
                    if (mode != 0) {
                        entering = 1;
                        if (PageDecoder.currentPage != null) {
                            if (verticalBar != null) {
                                verticalBar.setSize(splitY);
                                verticalBar.setThumbSize(contentHeight * splitY
                                        / (PageDecoder.currentPage.height - ActionBar.rowHeight));
                            }
                            if (horizontalBar != null) {
                                horizontalBar.top = splitY - 6;
                                horizontalBar.setSize(6);
                                horizontalBar.track.offset = splitY - 6;
                                horizontalBar.track.setSize(6);
                                horizontalBar.setThumbSize(contentWidth * viewWidth / PageDecoder.currentPage.width);
                            }
                        }
                        // If the view starts within the first ActionBar.rowHeight content pixels,
                        // scrollOffsetY moves down past them.
                        if (ActionBar.rowHeight - (-scrollY + this.scrollOffsetY) > 0) {
                            scrollOffsetY += ActionBar.rowHeight - (-scrollY + this.scrollOffsetY);
                        }
                        // Make room for the overview strip at the bottom of the buffer.
                        if (targetY + scrollOffsetY + (lowerPaneHeight >> 1) + 1 > screenHeight - overviewHeight) {
                            absoluteY += ActionBar.rowHeight;
                            // Past the buffer end the pixels shift up by a whole overviewHeight,
                            // otherwise just by the overflow. scrollOffsetY and scrollY move with
                            // them so content positions still match. With buffer 300, overview 80,
                            // cursor at 200 and zoom view 100, 200 + 50 + 1 - 220 shifts 31 rows.
                            if (targetY + scrollOffsetY + (lowerPaneHeight >> 1) + 1 > screenHeight) {
                                int shiftedY = scrollOffsetY + ActionBar.rowHeight;
                                copyArea(buffer, PageDecoder.graphics, 0, overviewHeight, screenWidth,
                                        screenHeight - overviewHeight, 0, 0);
                                scrollOffsetY = shiftedY - overviewHeight;
                                scrollY -= overviewHeight;
                            } else {
                                int shift = targetY + scrollOffsetY + (lowerPaneHeight >> 1) + 1 - (screenHeight - overviewHeight);
                                copyArea(buffer, PageDecoder.graphics, 0, shift, screenWidth,
                                        screenHeight - overviewHeight, 0, 0);
                                scrollOffsetY -= shift;
                                scrollY -= shift;
                            }
                        }
                        if (scrollOffsetY < 0) {
                            targetY += scrollOffsetY;
                            scrollOffsetY = 0;
                        }
                        if (PageDecoder.currentPage != null) {
                            PageDecoder.currentPage.setScreenRect(0, 0, overviewWidth, overviewHeight);
                            PageDecoder.currentPage.setViewport(-scrollX, -scrollY, overviewWidth, overviewHeight);
                        }
                        PageDecoder.graphics.setColor(PageDecoder.backgroundColor);
                        fillClipped(0, bufferHeight - overviewHeight, overviewWidth, overviewHeight, PageDecoder.graphics);
                    }
                    break;
                case 2:
                    if (mode == 0) {
                        absoluteY = this.scrollOffsetY - scrollY + cursorPosY + ActionBar.rowHeight;
                        targetX = cursorPosX;
                        targetY = cursorPosY;
                        break;
                    }
                    absoluteY = this.scrollOffsetY - scrollY + cursorPosY;
                    targetX = viewWidth >> 1;
                    targetY = lowerPaneHeight >> 1;
                    break;
                default:
                    break;
            }
            // From here this.mode holds the new mode.
            this.mode = mode;
            if (PageDecoder.currentPage != null) {
                PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
            }
            updateScrollBounds();
            if (PageDecoder.currentPage != null && mode == 0) {
                // Leaving zoom, content that fits resets the window to the top. Otherwise a window
                // past the content end is pulled back, and the moved amount goes into scrollOffsetY.
                if (PageDecoder.currentPage.height <= bufferHeight) {
                    targetY += scrollOffsetY - scrollY;
                    scrollY = 0;
                    scrollOffsetY = 0;
                } else if (-scrollY > PageDecoder.currentPage.height - bufferHeight) {
                    scrollOffsetY += -PageDecoder.currentPage.height + bufferHeight - scrollY;
                    scrollY = bufferHeight - PageDecoder.currentPage.height;
                }
                if (scrollOffsetY > maxScrollY) {
                    targetY += scrollOffsetY - maxScrollY;
                    scrollOffsetY = maxScrollY;
                }
                if (targetY + 13 > viewHeight) {
                    scrollOffsetY = targetY + 13 - viewHeight;
                    targetY -= scrollOffsetY;
                }
            }
            this.offsetX = offsetX;
            this.scrollOffsetY = scrollOffsetY;
            if (this.scrollOffsetY < 0) {
                this.scrollOffsetY = 0;
            }
            switch (this.mode) {
                case 0:
                    cursorPosX = targetX;
                    cursorPosY = Math.max(absoluteY + scrollY - this.scrollOffsetY, 0);
                    if (-this.offsetX + maxOffsetX < 0) {
                        cursorPosX -= maxOffsetX - this.offsetX;
                        this.offsetX = maxOffsetX;
                    }
                    if (-this.scrollOffsetY + maxScrollY < 0) {
                        cursorPosY -= maxScrollY - this.scrollOffsetY;
                        this.scrollOffsetY = maxScrollY;
                    }
                    if (PageDecoder.currentPage != null) {
                        if (verticalBar != null) {
                            verticalBar.setSize(viewHeight);
                            verticalBar.setThumbSize(viewHeight * viewHeight / PageDecoder.currentPage.height);
                        }
                        if (horizontalBar != null) {
                            horizontalBar.top = viewHeight - 6;
                            horizontalBar.setSize(6);
                            horizontalBar.track.offset = viewHeight - 6;
                            horizontalBar.track.setSize(6);
                            horizontalBar.setThumbSize(viewWidth * viewWidth / PageDecoder.currentPage.width);
                        }
                    }
                    break;
                case 2:
                    // The target is centred horizontally unless that would pass the buffer end, in
                    // which case offsetX goes to maxOffsetX.
                    if (targetX + this.offsetX > screenWidth - (viewWidth >> 1)) {
                        this.offsetX = maxOffsetX;
                    } else if (targetX > viewWidth >> 1) {
                        this.offsetX += targetX - (viewWidth >> 1);
                    }
                    if (-overviewOffsetX > this.offsetX - scrollX) {
                        overviewOffsetX = scrollX - this.offsetX;
                    } else if (viewWidth + this.offsetX - scrollX > contentWidth - overviewOffsetX) {
                        overviewOffsetX = scrollX - viewWidth - this.offsetX + contentWidth;
                    }
                    if (targetY + this.scrollOffsetY > screenHeight - (lowerPaneHeight >> 1)) {
                        this.scrollOffsetY = maxScrollY;
                    } else if (targetY > lowerPaneHeight >> 1) {
                        this.scrollOffsetY += targetY - (lowerPaneHeight >> 1);
                    }
                    if (-overviewOffsetY > this.scrollOffsetY - scrollY) {
                        overviewOffsetY = scrollY - this.scrollOffsetY;
                    } else if (lowerPaneHeight + this.scrollOffsetY - scrollY > contentHeight - overviewOffsetY) {
                        overviewOffsetY = scrollY - lowerPaneHeight - this.scrollOffsetY + contentHeight;
                    }
                    if (-overviewOffsetY + contentHeight > PageDecoder.currentPage.height) {
                        overviewOffsetY = Math.min(-PageDecoder.currentPage.height + contentHeight, 0);
                    }
                    if (isLocked) {
                        savedOverviewOffsetX = overviewOffsetX;
                        savedOverviewOffsetY = overviewOffsetY;
                    }
                    cursorPosY = Math.max(absoluteY + scrollY - this.scrollOffsetY, 0);
                    if (cursorPosY > lowerPaneHeight - 13) {
                        cursorPosY = lowerPaneHeight - 13;
                    }
                    // originOffset is how far the zoom view's top, measured from the overview origin,
                    // falls short of ActionBar.rowHeight. It is 0 once past it.
                    if (-scrollY + this.scrollOffsetY - overviewOffsetY < ActionBar.rowHeight) {
                        originOffset = ActionBar.rowHeight - (-scrollY + this.scrollOffsetY - overviewOffsetY);
                    } else {
                        originOffset = 0;
                    }
                    placeOverviewMarkers();
                    focusedWidget = null;
                    cursorMode = 0;
                    break;
                default:
                    break;
            }
            if (PageDecoder.currentPage != null) {
                PageDecoder.currentPage.setViewport(-scrollX, -scrollY, screenWidth, screenHeight);
                PageDecoder.currentPage.setScreenRect(0, 0, screenWidth, screenHeight);
                // isLocked is set around paint, so a nested call during painting only sets
                // autoRedraw instead of painting again.
                if (!isLocked && this.mode == 0) {
                    isLocked = true;
                    PageDecoder.currentPage.render();
                    isLocked = false;
                } else if (isLocked) {
                    autoRedraw = true;
                } else if (!isLocked && entering != 0) {
                    this.zoomEntered = true;
                    repaintOverview(false);
                }
                if (this.mode != 0) {
                    placeOverviewMarkers();
                }
            }
        }
    }

    public final int getStepSize() {
        return stepSize;
    }

    public final void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public final void setReplay(int step, int key) {
        this.replayStep = step;
        this.replayKey = key;
    }

    public final void useLargeStep() {
        stepSize = 18;
    }


	// Copies a region of the page buffer within itself; g draws on image.
	private static void copyArea(Image image, Graphics g, int x, int y, int w, int h, int toX, int toY) {
		g.copyArea(x, y, w, h, toX, toY, Graphics.TOP | Graphics.LEFT);
	}

	// Clears the overview pane below screenHeight, renders the page again and moves the band.
	final void repaintOverview(boolean full) {
		if (mode == 0 || PageDecoder.currentPage == null) {
			return;
		}
		lastOverviewX = overviewOffsetX;
		lastOverviewY = overviewOffsetY;
		PageDecoder.graphics.setColor(PageDecoder.backgroundColor);
		fillClipped(0, screenHeight, contentWidth, contentHeight, PageDecoder.graphics);
		renderPage();
		placeOverviewMarkers();
	}

	// Lays the canvas out again for a new size; keep holds scroll and cursor (flag bit 2).
	final void relayout(int w, int h, boolean keep) {
		if (keep) {
			flags |= 2;
		}
		initScreen(THJava.app);
		if (keep) {
			flags &= ~2;
		}
		// The pages kept in every tab take the new size too.
		TabSlots.relayoutAll(w, h);
		if (mode != 0) {
			placeOverviewMarkers();
		}
		repaint();
	}

	// The page is complete: its items are indexed for the cursor, the scroll bounds follow its
	// height, and it is drawn into the buffer and shown.
	final void layoutDone() {
		if (PageDecoder.currentPage != null && PageDecoder.currentPage.root != null) {
			PageDecoder.currentPage.root.buildLayout();
		}
		// The overview's scale follows the page width.
		updateScale();
		updateScrollBounds();
		setLoading(false);
		renderPage();
		repaint();
	}

	// Renders the current page count times, then repaints.
	final void rerender(int count) {
		for (int i = 0; i < count; i++) {
			renderPage();
		}
		repaint();
	}

	// While a page loads pageReady is clear, so keys and the lower pane wait for it.
	final void setLoading(boolean loading) {
		pageReady = !loading;
	}

	final int getLoadState() {
		return pageReady ? 0 : 1;
	}

	// Scrolls to the page bottom, keeping the horizontal position.
	final void scrollToBottom() {
		if (PageDecoder.currentPage != null) {
			scrollTo(-scrollX + offsetX, PageDecoder.currentPage.height);
			handleAction(0);
		}
	}

	// FIRE with a confirmation pending keeps it pending: keyReleased resolves it through
	// handlePendingActions, a short press as a click and a hold over 800 ms as a selection.
	private void confirmAction(int key) {
		confirmPending = true;
	}

	// Moves the overview scroll bars to the current view position.
	private void updateBars() {
		if (PageDecoder.currentPage == null || PageDecoder.currentPage.height == 0 || PageDecoder.currentPage.width == 0) {
			return;
		}
		if (verticalBar != null) {
			verticalBar.setPosition(((-scrollY + scrollOffsetY) * (mode == 0 ? viewHeight : splitY)) / PageDecoder.currentPage.height);
		}
		if (horizontalBar != null) {
			horizontalBar.setPosition(((-scrollX + offsetX) * viewWidth) / PageDecoder.currentPage.width);
		}
	}
}
