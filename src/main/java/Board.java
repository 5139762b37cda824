import java.util.Vector;

/**
 * A message board. current is the board being written to; recent holds the recent posts whose
 * authors Worker offers in its author menu.
 */
final class Board {
  /**
   * Null until a board is made current; recent exists from class load.
   */
  static Board current = null;
  static Board recent = new Board();

  String name = "";
  private String text = null;
  Vector posts = new Vector();

  final String getText() {
    return text;
  }
}
