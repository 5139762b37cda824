/*
 * Embeds a media player in a page: it keeps the layout rectangles for the video area and the
 * control bar, runs a Ticker thread and a Loader, and builds a JSR-135 Player either from
 * downloaded bytes as 3GPP or from a URL held in the loader's data. startLoading starts the
 * helpers. startPlayer waits on the loader's monitor until the loader is paused or woken, then
 * creates, realizes, prefetches and starts the player. release tears all of that down and nulls
 * player, ticker and loader. Player events are queued to the display thread with callSerially
 * before handleEvent changes state. awaitReady and setSource meet through the shared lock object,
 * and the static playing flag and TabSlots.slotViews entry of the active slot are shared across
 * instances.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class VideoPlayer extends Widget implements PlayerListener {
	/**
	 * In startPlayer, 1 plays copied bytes as video/3gpp and 2 treats the loader's bytes as a URL;
	 * any other value takes the fetch-and-prompt branch. setSource parses the reply one way for 0
	 * and another for every other value.
	 */
	byte mediaType = 1; // default

	private Loader loader;
	Ticker ticker;
	private Player player;
	private String source;
	Rect bounds;
	private Rect controlBar;
	public Rect volumeBar;
	public IconButton playButton = null;
	public IconButton pauseButton = null;
	public IconButton rewindButton = null;
	public IconButton forwardButton = null;
	private String lastEvent;

	/**
	 * The values 2 and 4 block volume keys, showVideo and the end-of-media marking.
	 */
	public byte playState;
	/**
	 * awaitReady waits on this monitor; setSource and release notify it.
	 */
	private Object lock = new Object();

	private boolean videoHidden;
	boolean muted;
	boolean endReached;
	private boolean updating = false;
	byte[] mediaData;
	private int volume;
	private int volumeStep;
	Label statusText = Strings.getString(147);
	/**
	 * Static, so every instance reads and writes one flag, and draw paints the placeholder
	 * whenever it is false.
	 */
	public static boolean playing = false;
	public boolean downloading = false;
	public boolean resumePending = false;
	/**
	 * Bit 1 or bit 4 makes startLoading take mediaType from SettingsStore.lastTab. Bit 4 also
	 * skips every VideoControl call and makes draw always paint the placeholder.
	 */
	byte options = 0;
	boolean stopRequested;
	// Set by the canvas when the page scrolled under the video; the video is then placed again.
	boolean dirty;

	static String getLastEvent(VideoPlayer player) {
		return player.lastEvent;
	}

	VideoPlayer(int left, int top, int width, int height, String source, Box parent) {
		this.setBounds(left, top, width, height);
		this.source = source;

		// The video area is inset 4 px, and the control bar sits 22 px above the bottom. A 100x80
		// widget at (0,0) gets video (4,4,92,50) and bar (4,58,92,18).
		this.bounds = new Rect(left + 4, top + 4, width - 8, height - 30);
		this.controlBar = new Rect(left + 4, top + height - 22, width - 8, 18);
		this.volumeBar = null;

		this.ticker = null;
		this.loader = null;
		this.parent = parent;

		this.lastEvent = "";
		this.playState = 0;
		this.volume = 50;
		this.volumeStep = 10;
		this.videoHidden = false;
		this.muted = false;
		this.stopRequested = false;
		this.mediaData = null;
		this.endReached = false;
	}

	/**
	 * Ticker and Loader are created only when missing. Every call still starts a new Thread on the
	 * ticker and calls start on the loader.
	 */
	final void startLoading() {
		if (ticker == null) {
			ticker = new Ticker(this);
		}
		if (loader == null) {
			loader = new Loader(this);
		}

		if ((options & 1) != 0 || (options & 4) != 0) {
			mediaType = SettingsStore.lastTab;
		} else {
			mediaType = 1;
		}

		new Thread(ticker).start();
		loader.start();
	}

	/**
	 * Only a STARTED player is stopped, and errors from stop are ignored.
	 */
	final void stopPlayer() {
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Returns at once while the canvas load state is non-zero or the player is already started.
	 * All failures end in the catch below.
	 */
	final void startPlayer() {
		try {
			if (THJava.app.getCanvas().getLoadState() != 0) {
				return;
			}
			if (player == null || player.getState() != Player.STARTED) {
				// A fresh loader replaces a missing one, or one with status 2 that has not
				// finished.
				if (loader == null || (loader.status == 2 && !loader.finished)) {
					loader = new Loader(this);
					loader.start();
				}
				if (loader.status == 1 || loader.finished) {
					loader.wakeUp = false;
					synchronized (loader) {
						loader.notify();
					}
				}

				// Each slot holds one view: the previous holder is released before this one takes
				// the slot.
				if (TabSlots.slotViews[THJava.activeSlot] != null && TabSlots.slotViews[THJava.activeSlot] != this) {
					playing = false;
					TabSlots.slotViews[THJava.activeSlot].release();
				}

				TabSlots.slotViews[THJava.activeSlot] = this;

				// lastEvent only ever holds a listener constant or "", so reference comparison
				// matches the constants it was set from.
				if (lastEvent != "stopped" && lastEvent != "started" && !muted && !endReached) {
					statusText = Strings.getString(241);
				}

				THJava.repaintCanvas();
				// Blocks the calling thread until the loader reports paused or sets wakeUp; the
				// loop re-checks both flags after each wakeup. release sets wakeUp and notifies,
				// so it also ends this wait.
				if (!loader.paused && !loader.finished) {
					synchronized (loader) {
						while (!loader.paused && !loader.wakeUp) {
							try {
								loader.wait();
							} catch (InterruptedException ie) {
							}
						}
					}
				}

				if (mediaType == 1 || mediaType == 2) {

					// Nothing downloaded and the loader still running means there is nothing to
					// play.
					if (loader.data == null && !loader.finished) {
						playing = false;
						release();
						return;
					}
					// A paused player is restarted as it is, without being rebuilt.
					if (resumePending) {
						playing = true;
						player.start();

						resumePending = false;
						statusText = Strings.getString(314);
						THJava.repaintCanvas();
						return;
					}

					boolean failed = false;
					Exception failure = null;
					try {

						if (loader != null) {
							if (mediaType == 1) {
								// The player reads from this private copy, so release may later
								// set loader.data to null without affecting the stream.
								mediaData = new byte[loader.data.length];
								System.arraycopy(loader.data, 0, mediaData, 0, loader.data.length);
								System.gc();
								player = Manager.createPlayer(new ByteArrayInputStream(mediaData), "video/3gpp");
							} else {
								// In URL mode the loader's bytes are the URL text, decoded with
								// the platform default encoding.
								String tempUrl = new String(loader.data);
								try {
									player = Manager.createPlayer(tempUrl);
								} catch (Exception ex) {
									throw ex;
								}
							}

							// The listener is added before realize, so events raised while
							// realizing and prefetching also reach handleEvent.
							player.addPlayerListener(this);
							player.realize();

							player.prefetch();

							if ((options & 4) == 0) {
								VideoControl vc;
								if ((vc = (VideoControl) player.getControl("VideoControl")) == null) {
									failed = true;
									failure = new Exception("Could not create video control");
								} else {
									vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, THJava.app.getCanvas());
									vc.setDisplayFullScreen(false);
									vc.setVisible(false);

									// Converts the video rect to page coordinates and subtracts
									// the scroll. bounds (20,300), parent screen origin (0,0) and
									// scroll (0,250) place the video at (20,50).
									vc.setDisplayLocation(bounds.left - this.parent.getScreenX()
											- THJava.app.getCanvas().offsetX,
											bounds.top - this.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY);

									vc.setDisplaySize(bounds.width(), bounds.height());

									// The overlay is shown only when the whole video rect is on
									// screen.
									if (!isOffscreen()) {
										vc.setVisible(true);
									}
								}
							}

							// A missing volume control or failing applyVolume is swallowed, so
							// playback goes on at the device volume.
							try {
								player.getControl("VolumeControl");
								applyVolume();
							} catch (Exception error) {
							}
						}
					} catch (OutOfMemoryError ex) {
						// After out-of-memory the reserve is reclaimed, and the generic exception
						// thrown below makes the outer catch show the error status.
						failed = true;
						THJava.reclaimMemory(THJava.memoryReserve, null);
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					}

					if (failed) {
						if (failure == null) {
							failure = new Exception("Unknown Exception");
						}
						failure.printStackTrace();
						throw failure;
					}

					// The loader is told to fetch only after the player is prepared. In URL mode
					// wakeUp is set and waiting loader threads are notified first.
					if (mediaType == 1) {
						loader.fetch();
					} else {
						loader.wakeUp = true;

						if (loader.connection != null) {
							try {
								loader.connection.openDataInputStream();
							} catch (IOException ie) {
							}
						}

						if (!(loader.vp.downloading)) {
							synchronized (loader) {
								loader.notifyAll();
							}
						}
						loader.fetch();
					}

					// Brings the player back toward PREFETCHED from whichever earlier state it is
					// in before start.
					int state;
					if ((state = player.getState()) == Player.CLOSED) {
						player.prefetch();
					} else if (state == Player.UNREALIZED) {
						player.realize();
					} else if (state == Player.REALIZED) {
						player.prefetch();
					}

					playing = true;
					player.start();

				} else {
					// For other media types, the loader's filePrefix becomes the pending URL.
					// Unless slot state bit 1 or 0x80 is set, a prompt is created, and this view
					// is then released.
					loader.fetch();
					PageDecoder.pendingUrl = loader.filePrefix;
					if (((TabSlots.slotStates[THJava.activeSlot] & 1) == 0)
							&& ((TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0)) {
						PageLoader prompt = PageLoader.create(Strings.getString(58), Strings.getString(100), 3, 109, 0,
								THJava.activeSlot);

						prompt.leftLabel = Strings.getString(222);
					}
					playing = false;
					release();
				}
			}

		} catch (Exception ex) {
			// Any failure shows the error status text and releases everything. The finally block
			// clears endReached on every path, early returns included.
			endReached = false;

			statusText = Strings.getString(243);
			playing = false;
			release();
			THJava.app.getCanvas().repaint();
		} finally {
			endReached = false;
		}
	}

	/**
	 * Order matters: awaitReady waiters are woken, the loader is marked stopped and its stream and
	 * connection closed, and loader waiters are notified. The video is then hidden and muted, the
	 * ticker stopped and the player closed. Every field is nulled last, so the next startPlayer
	 * builds new ones.
	 */
	final void release() {

		try {
			if (lock != null) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
			if (loader != null) {
				loader.data = null;
				loader.wakeUp = true;
				loader.stopped = true;

				if (loader.connection != null) {
					try {
						loader.connection.openDataInputStream();
					} catch (IOException e) {

					}
				}
				if (loader.vp.downloading) {
					try {
						loader.inputStream.close();
						loader.inputStream = null;
					} catch (Exception error) {
					}
					try {
						loader.connection.close();
						loader.connection = null;
					} catch (Exception error) {
					}

				}

				synchronized (loader) {
					loader.notifyAll();
				}
			}
			if (player != null) {

				try {
					if ((options & 4) == 0) {
						((VideoControl) player.getControl("VideoControl")).setVisible(false);
					}

					((VolumeControl) player.getControl("VolumeControl")).setMute(true);
				} catch (Exception error) {
				}

				ticker.running = false;
				synchronized (ticker.tickLock) {
					ticker.tickLock.notify();
				}

				player.close();

				player.deallocate();

			}
		} catch (Exception ex) {
		}
		try {
			// Resets the status to the text for the current option bit 4, as the CLOSED event also
			// does.
			statusText = ((options & 4) != 0) ? Strings.getString(309) : Strings.getString(147);
			THJava.repaintCanvas();
		} catch (Exception ex) {
		}
		player = null;
		ticker = null;
		loader = null;
		lastEvent = "";
	}

	/**
	 * Reads the player's real state rather than the shared playing flag.
	 */
	public final boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	private void applyVolume() {
		((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
	}

	/**
	 * Runs on the player's thread. The event is queued with callSerially, and eventData is
	 * dropped.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		Display.getDisplay(THJava.app).callSerially(new EventTask(this, event));
	}

	final void handleEvent(String event) {

		// Events are matched by reference against the inherited PlayerListener constants.
		if (event == END_OF_MEDIA) {
			lastEvent = event;
			playing = false;

			// With loader status 2 the end of media is final: full release, a redraw, and the slot
			// is cleared. Otherwise, unless playState is 2 or 4, the end is only marked and the
			// ticker woken.
			if (loader != null && loader.status == 2) {
				if (playButton != null) {
					playButton.variant = 1;
				}
				playing = false;
				release();
				// drawn now as released: the canvas draws only the slot's view, which this one stops being
				draw();

				TabSlots.slotViews[THJava.activeSlot] = null;

			} else {
				if (playState != 4 && playState != 2) {
					endReached = true;
					if (playButton != null) {
						playButton.variant = 1;
					}
					if (ticker != null) {
						ticker.mediaEnded = true;
						ticker.wake();
					}
				}

			}
		} else if (event == VOLUME_CHANGED) {
			statusText = THJava.emptyText;
		} else if (event == "sizeChanged") { // JSR-135 PlayerListener.SIZE_CHANGED, absent from the MIDP 2.0 subset
			statusText = THJava.emptyText;
		} else if (event == CLOSED) {
			resumePending = false;
			playing = false;
			lastEvent = event;
			statusText = ((options & 4) != 0) ? Strings.getString(309) : Strings.getString(147);
			if (playButton != null) {
				playButton.variant = 1;
			}
		} else if (event == STARTED) {
			if (!playing) {
				statusText = THJava.emptyText;
				this.draw();
			}
			lastEvent = event;
			playing = true;
			if (playButton != null) {
				playButton.variant = 0;
			}
			Display.getDisplay(THJava.app).callSerially(new StartedTask());
		} else if (event == STOPPED) {
			lastEvent = event;
			playing = false;
			statusText = Strings.getString(242);
			if (playButton != null) {
				playButton.variant = 1;
			}
		} else if (event == ERROR) {
			lastEvent = event;
			playing = false;
			release();
			TabSlots.slotViews[THJava.activeSlot] = null;
		}
		// Every event, even an unmatched one, repaints the canvas.
		THJava.repaintCanvas();
	}

	/**
	 * videoHidden pairs this with showVideo, so repeated calls do nothing until the other one
	 * runs.
	 */
	public final void hideVideo() {
		if ((options & 4) != 0) {
			return;
		}

		if (isOffscreen() || videoHidden || ticker == null) {
			return;
		}
		try {
			if (player != null) {
				((VideoControl) player.getControl("VideoControl")).setVisible(false);
				videoHidden = true;
			}
		} catch (Exception ex) {
		}
	}

	public final void showVideo() {
		if ((options & 4) != 0) {
			return;
		}

		if (isOffscreen() || !videoHidden || ticker == null) {
			return;
		}
		try {
			// Slot state bit 0x100 keeps the video hidden.
			if ((TabSlots.slotStates[THJava.activeSlot] & 0x100) != 0) {
				return;
			}

			if (player != null && lastEvent != END_OF_MEDIA && playState != 2 && playState != 4) {
				((VideoControl) player.getControl("VideoControl")).setVisible(true);
				videoHidden = false;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reports visible only when overlapArea is positive and at least the video rect's full area. A
	 * partly covered or zero-size video counts as offscreen.
	 */
	public final boolean isOffscreen() {
		// Both rectangles are in the canvas buffer's coordinates; the map is the part on screen.
		Rect screenBounds = new Rect(THJava.app.getCanvas().offsetX,
				THJava.app.getCanvas().scrollOffsetY,
				THJava.app.getCanvas().viewWidth,
				THJava.app.getCanvas().viewHeight);
		Rect videoBounds = new Rect(
				bounds.left - this.parent.getScreenX(),
				bounds.top - this.parent.getScreenY(),
				bounds.width(),
				bounds.height());

		int intersectArea;
		if ((intersectArea = screenBounds.overlapArea(videoBounds)) > 0
				&& intersectArea >= videoBounds.width() * videoBounds.height()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * updating guards against re-entry, and the finally block clears it. Offscreen, the player is
	 * muted and hidden once, with muted preventing repeats. On screen, it is unmuted, then hidden
	 * while it is moved and shown again.
	 */
	public final void updateVisibility() {
		if ((options & 4) != 0) {
			return;
		}

		try {

			if (ticker == null || updating) {
				return;
			}
			if (THJava.app.getCanvas().getLoadState() != 0) {
				return;
			}
			updating = true;

			VideoControl vc = (VideoControl) player.getControl("VideoControl");
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");

			if (this.isOffscreen()) {

				if (!muted) {
					if (lastEvent == STARTED) {
						statusText = Strings.getString(244);
					}

					muted = true;
					volumeControl.setMute(true);
					vc.setVisible(false);

					playing = false;
				}
				return;
			}

			if (muted) {
				volumeControl.setMute(false);
			}

			vc.setVisible(false);
			vc.setDisplayLocation(bounds.left - this.parent.getScreenX() - THJava.app.getCanvas().offsetX,
					bounds.top - this.parent.getScreenY() - THJava.app.getCanvas().scrollOffsetY);
			playing = true;

			vc.setVisible(true);
			muted = false;
		} catch (Exception ex) {
		} finally {
			updating = false;
		}
	}

	/**
	 * The first wait has no timeout, and ends only when setSource or release notifies. When the
	 * index is not yet listed, a second wait of up to 5000 ms follows. Any exception, such as a
	 * null loader, ends the call silently.
	 */
	public final void awaitReady() {
		try {
			synchronized (lock) {
				// Sends the source length followed by the source; the reply reaches setSource, which
				// notifies lock, and is sent under lock so that notify comes only once this waits.
				THJava.sendCommand(THJava.activeSlot,
						"<GV " + source.length() + " " + source + ">\r\n");

				lock.wait();

				Loader v = loader;
				boolean indexExists = false;
				if (!v.state.equals("unknown")) {
					if (!v.state.equals("started")) {
						indexExists = true;
					} else {
						// For status "started", the index counts as present only when "index,"
						// appears in segmentList.
						if (v.segmentList.indexOf(v.segmentIndex + ",") >= 0) {
							indexExists = true;
						}
					}
				}

				if (!indexExists) {
					lock.wait(5000);
				}
			}

		} catch (InterruptedException ie) {
		} catch (Exception ex) {
		}
	}

	public final void setSource(String source) {
		try {
			if (this.mediaType == 0) {
				loader.segmentList = "";
				source = source.toLowerCase();

				if (source.indexOf("rtsp://") != -1) {
					source = source.substring(7);
					String hostName = source.substring(0, source.indexOf("/"));
					String fileName = source.substring(source.indexOf("/") + 1);
					loader.filePrefix = "http://" + hostName + "/video/" + fileName;
					loader.state = "finished";
				} else {
					loader.state = source.toLowerCase();
				}
			} else {
				source = source.toLowerCase();
				source = source.substring(source.indexOf("|") + 1);
				loader.filePrefix = source.substring(0, source.indexOf("|"));
				if (this.mediaType == 2) {

					int hostEnd = loader.filePrefix.indexOf('/', loader.filePrefix.indexOf("//") + 2);
					String host = loader.filePrefix.substring(0, hostEnd);
					String path = loader.filePrefix.substring(hostEnd);
					loader.filePrefix = host + ":554" + path;

				}

				String statusPart = source.substring(source.indexOf("|") + 1);

				loader.state = statusPart.substring(0, statusPart.indexOf("|"));
				String listPart = statusPart.substring(statusPart.indexOf("|") + 1);

				loader.segmentList = listPart;
			}
		} catch (Exception exc) {
		}
		// Notifies even when parsing failed, so awaitReady is never left waiting on a bad reply.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public final synchronized void draw() {
		Graphics g = PageDecoder.graphics;
		int tx = left - parent.getScreenX();
		int ty = top - parent.getScreenY();
		int width = getWidth();
		int height = getHeight();

		Label text = statusText;
		if ((options & 4) != 0 && statusText.toString().equals("")) {
			text = Strings.getString(314);
		}
		// Placeholder: grey widget, black video rect, centered status text in bold, or plain and
		// ellipsized when too wide, and a cyan control bar. The volume bar and buttons are drawn
		// in every case.
		if (!playing || (options & 4) != 0) {
			g.setColor(0xc0c0c0);
			Screen2.fillClipped(tx, ty, width, height, g);

			g.setColor(0);
			Screen2.fillClipped(bounds.left - parent.getScreenX(), bounds.top - parent.getScreenY(), bounds.width(),
					bounds.height(), g);

			int w;
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			w = text.measureWidth(null, f);

			if (bounds.width() < w) {
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				text = Drawing.ellipsizeCopy(statusText, bounds.width(), f, -1);
				w = text.measureWidth(null, f);
			}

			if (bounds.width() >= w) { // center
				// Centers the text: a 92 px area with 60 px of text starts 16 px in.
				int x = (bounds.left - parent.getScreenX()) + ((bounds.width() - w) >> 1);

				int y = (bounds.top - parent.getScreenY()) + ((bounds.height() - f.getHeight()) >> 1);

				g.setFont(f);
				g.setColor(0xffffff);
				text.draw(g, x, y, null, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0x00ffff);

			Screen2.fillClipped(controlBar.left - parent.getScreenX(), controlBar.top - parent.getScreenY(),
					controlBar.width(), controlBar.height(), g);

		}

		// draw volume bar
		this.showVolume(PageDecoder.graphics);
		if (playButton != null) {
			playButton.draw();
		}
		if (pauseButton != null) {
			pauseButton.draw();
		}
		if (rewindButton != null) {
			rewindButton.draw();
		}
		if (forwardButton != null) {
			forwardButton.draw();
		}

		if (THJava.app.getCanvas().mode != 0 && Screen2.pageReady) {
			THJava.app.getCanvas().drawLayer(this, 0, null);
		}
	}

	/**
	 * Bar i is 4 px apart, bottom-aligned, and grows by one pixel per index. The volume is rounded
	 * to the nearest bar.
	 */
	private void showVolume(Graphics g) {
		int x, y, width, height, filledBars, startX;
		if ((g == null) || (volumeBar == null)) {
			return;
		}
		x = volumeBar.left - parent.getScreenX();
		y = volumeBar.top - parent.getScreenY();
		width = volumeBar.width();
		height = volumeBar.height();
		g.setColor(0xF4F4F0);
		Screen2.fillClipped(x, y, width, height, g);
		if (volumeStep == 0) {
			volumeStep = 10;
		}

		// widen the step until all bars fit into the bar area
		int volumeBars = 100 / volumeStep;
		// Doubles the step until the bars fit. At width 30, step 10 gives 10 bars needing 40 > 26,
		// and step 20 gives 5 bars needing 20, centered 5 px in.
		while (4 * volumeBars > width - 4) {
			volumeStep = volumeStep << 1;
			volumeBars = 100 / volumeStep;
		}
		startX = x + ((width - volumeBars * 4) >> 1);

		g.setColor(0xD6D0C5);
		for (int i = 0; i < volumeBars; ++i) {
			g.drawRect(startX + i * 4, y + height - (height - volumeBars - 2 + i) - 2,
					3, height - volumeBars - 2 + i);
		}

		g.setColor(0x000000);
		// Volume 50 with step 20 gives 2 full steps, and the remainder 10 >= 10 adds one, so 3
		// bars are filled.
		filledBars = volume / volumeStep + (volume % volumeStep >= volumeStep / 2 ? 1 : 0);

		for (int i = 0; i < filledBars; ++i) {
			Screen2.fillClipped(startX + i * 4, y + height - (height - volumeBars - 2 + i) - 2,
					3, height - volumeBars - 2 + i, g);
		}
		// The step is stored back from the bar count (5 bars gives 20, 3 bars gives 33), and
		// handleKey then uses it.
		volumeStep = 100 / volumeBars;
	}

	/**
	 * Acts only while the player is started and playState is not 2 or 4. Key 1 raises and key 0
	 * lowers the volume by one step, clamped to 0..100, so 90 plus 20 becomes 100. Returns true
	 * only when a key was used.
	 */
	final boolean handleKey(int keyCode) {
		boolean handled = false;
		if (this.isPlaying() && playState != 4 && playState != 2) {

			if (Canvas.KEY_NUM1 == keyCode) {
				if (volume + volumeStep <= 100) {
					volume += volumeStep;
				} else {
					volume = 100;
				}
				applyVolume();
				handled = true;
			} else if (Canvas.KEY_NUM0 == keyCode) {
				if (volume - volumeStep >= 0) {
					volume -= volumeStep;
				} else {
					volume = 0;
				}
				applyVolume();
				handled = true;
			}
		}
		if (handled) {
			THJava.repaintCanvas();
		}
		return handled;
	}
}
