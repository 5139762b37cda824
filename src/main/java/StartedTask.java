/**
 * Runs on the display thread once a player has started: the active slot's video is placed and
 * shown where its item now lies on screen.
 */
final class StartedTask implements Runnable {
  public final void run() {
    // Only the active slot's view is placed; a slot without a video has null here.
    VideoPlayer view = TabSlots.slotViews[THJava.activeSlot];
    if (view != null) {
      view.updateVisibility();
    }
  }
}
