/*
 * Draws a small media control for a VideoPlayer and runs it when tapped. shape picks the glyph and
 * the action: 1 play or pause, 2 stop, 3 and 4 keys sent to the player while it plays.
 * containsPoint flashes the button through the selected flag, binds the player to the active
 * slot's view if that slot has none, and then acts. A first play that opens a PageLoader page
 * parks the player in the static pending field until releasePending starts it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IconButton extends Widget {
    private VideoPlayer target;
    private boolean selected = false;
    /**
     * 1 draws the play triangle for shape 1 and makes a tap play. Any other value draws the pause
     * bars and makes a tap pause.
     */
    public byte variant = 1;
    public byte shape;
    /**
     * Player waiting for a choice on the page opened in containsPoint. Every IconButton shares it.
     */
    public static VideoPlayer pending = null;

    /**
     * pending must be set before this is called. It starts loading the player and clears the
     * field.
     */
    public static void releasePending() {
        pending.startLoading();
        pending = null;
    }

    public IconButton(int x, int y, int width, int height, VideoPlayer target, Box parent, byte shape) {
        this.setBounds(x, y, width, height);
        this.target = target;
        this.parent = parent;
        this.shape = shape;
        this.flags = 1;
    }

    final void draw() {
        Graphics g = PageDecoder.graphics;
        // Uses AlertItem's frame, never in the focused style, with selected as the pressed state.
        AlertItem.drawFrame(this.left - parent.getScreenX(), this.top - parent.getScreenY(), this.getWidth(), this.getHeight(), this.selected, false);
        // The centre is relative to the parent's screen origin. Glyphs fit in boxes of about 8 px
        // around it, so shape 4 is shape 3 without the vertical bar.
        int cx = (this.left + this.right >> 1) - parent.getScreenX();
        int cy = (this.top + this.bottom >> 1) - parent.getScreenY();
        g.setColor(0);
        if (shape == 1) {
            if (variant == 1) {
                g.fillTriangle(cx - 4, cy - 4, cx - 4, cy + 4, cx + 4, cy);
            } else {
                g.fillRect(cx - 5, cy - 4, 4, 8);
                g.fillRect(cx + 1, cy - 4, 4, 8);
            }
        } else if (shape == 2) {
            g.fillRect(cx - 4, cy - 4, 8, 8);
        } else if (shape == 3) {
            g.fillRect(cx - 4, cy - 1, 8, 2);
            g.fillRect(cx - 1, cy - 4, 2, 8);
        } else if (shape == 4) {
            g.fillRect(cx - 4, cy - 1, 8, 2);
        }
    }

    final boolean containsPoint(int x, int y) {
        if (this.contains(x, y)) {
            int busyIdx;
            // A busy slot other than the active one swallows the tap.
            if ((busyIdx = TabSlots.findBusySlot()) >= 0 && busyIdx != THJava.activeSlot) {
                return true;
            }
            this.selected = true;
            // Binds the player only if the active slot has no view yet.
            if (TabSlots.slotViews[THJava.activeSlot] == null) {
                TabSlots.slotViews[THJava.activeSlot] = target;
            }
            this.parent.applyClip();
            this.draw();
            THJava.repaintCanvas();
            if (shape == 1) {
                // Pausing sets resumePending, pauses the ticker and sets playState 2.
                if (variant == 0) {
                    target.resumePending = true;
                    target.ticker.pause();
                    target.playState = 2;
                } else if (!target.endReached) {
                    if (this.target.isOffscreen()) {
                        // Scrolls so the player is centred in the view. With a 300 px view height,
                        // a 100 px player at top 50 gives 50 - 100 = -50, so the scroll uses 50
                        // minus the action bar row height instead.
                        int offX = target.left - (THJava.app.getCanvas().viewWidth - target.getWidth() >> 1);
                        int offY;
                        if ((offY = this.target.top - (THJava.app.getCanvas().viewHeight - target.getHeight() >> 1)) < 0) {
                            offY = target.top - ActionBar.rowHeight;
                        }
                        THJava.app.getCanvas().scrollTo(offX, offY);
                        target.muted = false;
                    }
                    // No ticker means playback has not started, so the tap goes to the alert, to
                    // direct loading or to the pending page. With a ticker it simply resumes.
                    if (this.target.ticker == null) {
                        if ((target.options & 4) != 0 && SettingsStore.lastTab == 0) {
                            Loader2.showAlert(THJava.activeSlot, Strings.getString(52), Strings.getString(315));
                        } else {
                            // Loading starts at once only when saveFlags bit 2 is set and lastSlot
                            // is not 1.
                            if ((SettingsStore.saveFlags & 2) == 2 && SettingsStore.lastSlot != 1) {
                                this.target.startLoading();
                            } else {
                                IconButton.pending = this.target;
                                // lastSlot 1 is reset to 0 here, so later taps no longer take this
                                // two-action branch.
                                if (SettingsStore.lastSlot == 1 && !THJava.slotFlags[THJava.activeSlot]) {
                                    SettingsStore.lastSlot = 0;
                                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(239), Strings.getString(48), 149, Strings.getString(20), 133, THJava.activeSlot);
                                } else {
                                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(162), Strings.getString(48), 133, THJava.emptyText, 0, THJava.activeSlot);
                                }
                            }
                        }
                    } else {
                        this.target.ticker.resume();
                    }
                    // playState 1 is set even when the alert path was taken.
                    this.target.playState = 1;
                }
                this.selected = false;
                this.draw();
                THJava.repaintCanvas();
                this.parent.restoreClip();
            } else if (shape == 2) {
                // Stop clears the shared playing flag before releasing the player. Unlike play,
                // this branch does not repaint the canvas.
                VideoPlayer.playing = false;
                target.release();
                this.selected = false;
                this.draw();
                this.parent.restoreClip();
                this.target.playState = 4;
            } else if (shape == 3 || shape == 4) {
                // Plus sends the volume-up key (1) and minus the volume-down key (0), only while
                // playing.
                int volumeKey = this.shape == 3 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM0;
                if (this.target != null && this.target.isPlaying()) {
                    this.target.handleKey(volumeKey);
                }
                this.selected = false;
                this.draw();
                this.parent.restoreClip();
            }
            return true;
        }
        return false;
    }
}
