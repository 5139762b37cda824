import javax.microedition.media.PlayerListener;

/**
 * Playback thread of one VideoPlayer (not javax.microedition.lcdui.Ticker). It starts the player,
 * keeps the video placed where its item lies on screen, stops it on pause, and on the end of a
 * segment (mediaEnded) starts the player again for the next segment. It ends when running is cleared
 * or the player drops it (VideoPlayer.release sets the player's ticker to null).
 */
final class Ticker implements Runnable {
  private final VideoPlayer player;
  volatile boolean running = true;
  final Object tickLock = new Object();
  volatile boolean mediaEnded = false;
  private volatile boolean paused = false;
  private boolean woken = false;

  Ticker(VideoPlayer player) {
    this.player = player;
  }

  public final void run() {
    // The loop also ends once the player has dropped or replaced this ticker, so an old thread
    // stops driving the player.
    while (running && player.ticker == this) {
      if (mediaEnded) {
        // Cleared before the restart, so an end reported while the player restarts is kept for the
        // next pass.
        mediaEnded = false;
        player.stopPlayer();
        if (!paused) {
          player.startPlayer();
        }
      } else if (paused) {
        player.stopPlayer();
      } else if (!player.isPlaying()) {
        // a player that has just reached its end is left to handleEvent, which releases it or sets mediaEnded
        if (VideoPlayer.getLastEvent(player) != PlayerListener.STARTED) {
          player.startPlayer();
        }
      } else {
        player.updateVisibility();
      }
      synchronized (tickLock) {
        // A wake() that came before this point has set woken, so the wait is skipped and a pause
        // or resume is not missed; otherwise the loop polls every 500 ms.
        if (running && !woken) {
          try {
            tickLock.wait(500);
          } catch (InterruptedException e) {
          }
        }
        woken = false;
      }
    }
    // Set here too when the loop ended because the player dropped this ticker.
    running = false;
  }

  final void wake() {
    synchronized (tickLock) {
      woken = true;
      tickLock.notify();
    }
  }

  final void pause() {
    // Set before the wake, so the woken loop already sees the new state.
    paused = true;
    wake();
  }

  final void resume() {
    paused = false;
    wake();
  }
}
