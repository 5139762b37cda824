/*
 * Runnable that makes the app's canvas the current screen of its display.
 */
import javax.microedition.lcdui.Display;

final class DisplayUpdater implements Runnable
{
    public final void run()
    {
        Display.getDisplay(THJava.app).setCurrent(THJava.app.getCanvas());
    }
}
