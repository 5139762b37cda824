// Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl, which
// no API jar in Maven Central serves (midpapi20 has only the MIDP 2.0 media subset). It holds only
// the members VideoPlayer calls, with the JSR's values. The stand-in Manager's ClipPlayer is the
// one that implements it.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks JSR-135's other members, such as getSnapshot.
 */
public interface VideoControl extends Control {
  int USE_DIRECT_VIDEO = 1;

  Object initDisplayMode(int mode, Object arg);

  void setDisplayLocation(int x, int y);

  void setDisplaySize(int width, int height) throws MediaException;

  void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

  void setVisible(boolean visible);
}
