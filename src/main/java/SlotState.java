/**
 * Per-slot page state that PageDecoder keeps beside TabSlots: whether a page has loaded in the slot,
 * and its scroll position, reset to 0 for each new page.
 */
final class SlotState {
  /**
   * Both arrays are indexed by slot number, 0 to maxSlots - 1.
   */
  static boolean[] loaded = new boolean[THJava.maxSlots];
  static int[] scroll = new int[THJava.maxSlots];
}
