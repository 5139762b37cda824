/*
 * STAND-IN for the phone's media player (JSR-135 Manager). MicroEmulator 2.0.4's Manager makes
 * players only for a few audio types and none for a locator, so VideoPlayer got null for the
 * "video/3gpp" clips of the video and audio items. This class of the same name comes before
 * MicroEmulator's jar on the class path (run.sh; the tests' class path puts target/classes before
 * every jar) and gives a ClipPlayer: no picture and no sound, but the player's life cycle.
 * Only the members the program calls are here.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String CLIP = "video/3gpp";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {CLIP};
    }

    /** A clip whose 3GPP header gives its length. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!CLIP.equals(type)) {
            throw new MediaException("unsupported type " + type);
        }
        return new ClipPlayer(stream);
    }

    /** A stream: nothing here serves RTSP, so its length is unknown and it plays until stopped. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Ignores the locator; JSR-135 picks the player by the locator's protocol and type.
        return new ClipPlayer(null);
    }
}
