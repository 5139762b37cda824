/**
 * Hands one player event to VideoPlayer.handleEvent on the display thread (given to callSerially).
 */
final class EventTask implements Runnable {
  private final VideoPlayer player;
  private final String event;

  EventTask(VideoPlayer player, String event) {
    this.player = player;
    this.event = event;
  }

  public final void run() {
    // Runs on the thread callSerially uses, so handleEvent may touch the display.
    player.handleEvent(event);
  }
}
