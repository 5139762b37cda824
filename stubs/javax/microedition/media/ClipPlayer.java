/*
 * STAND-IN for the phone's video player, given by the stand-in Manager: MicroEmulator decodes no
 * video. It shows no picture and plays no sound, but it goes through the player's states, tells
 * its listeners STARTED, STOPPED, END_OF_MEDIA, CLOSED and VOLUME_CHANGED, and its media time runs
 * while it is started. A clip ends after the length its 3GPP header gives ("moov", then "mvhd":
 * time scale and duration); without one the length is unknown and it plays until stopped. As its
 * VideoControl it keeps the place, size and visibility it is given; as its VolumeControl, the
 * level and mute.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class ClipPlayer implements Player, VideoControl, VolumeControl {
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    /** The media time (microseconds) when it last started or stopped, and the clock (ms) then. */
    private long mediaTime;
    private long startedAt;
    private int level = 100;
    private boolean muted;
    private int x, y, width, height;
    private boolean visible, fullScreen;

    ClipPlayer(InputStream clip) throws IOException {
        if (clip == null) {
            duration = TIME_UNKNOWN;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            for (int n; (n = clip.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            duration = duration(bytes.toByteArray(), 0, bytes.size());
        }
    }

    /** The length in microseconds that the "mvhd" box inside "moov" gives, found among the boxes from..to. */
    private static long duration(byte[] clip, int from, int to) {
        while (from + 8 <= to) {
            int size = readInt(clip, from);
            String type = new String(clip, from + 4, 4);
            if (type.equals("moov")) {
                return duration(clip, from + 8, from + size);
            } else if (type.equals("mvhd")) {
                // version 1 has 8-byte times: creation and modification, time scale, duration
                boolean long64 = clip[from + 8] == 1;
                long scale = readInt(clip, from + (long64 ? 28 : 20));
                long length = long64 ? (long) readInt(clip, from + 32) << 32 | readInt(clip, from + 36) & 0xFFFFFFFFL
                        : readInt(clip, from + 24) & 0xFFFFFFFFL;
                return length * 1000000 / scale;
            }
            // size 0: the box runs to the end
            from += size == 0 ? to - from : size;
        }
        return TIME_UNKNOWN;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * A closed player just returns here, where the MMAPI Player throws IllegalStateException.
     */
    public synchronized void start() {
        prefetch();
        if (state != PREFETCHED) {
            return;
        }
        // at its end a clip starts over
        if (mediaTime == duration) {
            mediaTime = 0;
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        send(PlayerListener.STARTED, new Long(mediaTime));
        if (duration != TIME_UNKNOWN) {
            new Thread() {
                public void run() {
                    playToEnd();
                }
            }.start();
        }
    }

    /** Waits while it plays; at the clip's end it stands there and tells END_OF_MEDIA. */
    private synchronized void playToEnd() {
        long left;
        while (state == STARTED && (left = duration - getMediaTime()) > 0) {
            try {
                wait(left / 1000 + 1);
            } catch (InterruptedException e) {
            }
        }
        if (state == STARTED) {
            state = PREFETCHED;
            mediaTime = duration;
            send(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            notifyAll();
            send(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            notifyAll();
            send(PlayerListener.CLOSED, null);
        }
    }

    /**
     * Any value is kept, negative too, where the MMAPI player clamps a negative time to zero.
     */
    public synchronized long setMediaTime(long now) {
        mediaTime = now;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return now;
    }

    public synchronized long getMediaTime() {
        return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return "video/3gpp";
    }

    /** Nothing calls it: a clip plays once. */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        // Only the short names match; a fully qualified control name gives null here, though MMAPI
        // accepts it.
        return type.equals("VideoControl") || type.equals("VolumeControl") ? this : null;
    }

    /** Direct video, drawn over the canvas given: there is no item to hand back. */
    public Object initDisplayMode(int mode, Object canvas) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setDisplayFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            send(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int level) {
        level = Math.max(0, Math.min(100, level));
        if (level != this.level) {
            this.level = level;
            send(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }
}
