/**
 * A saved selection that can be compared with the live state, applied again, and told of an index.
 */
interface Indexed {
  /**
   * Compares the saved selection with Globals.state; apply restores it.
   */
  boolean matchesState();

  void apply();

  void handleIndex(int index);
}
