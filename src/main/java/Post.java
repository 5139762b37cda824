/**
 * One post of a Board; its author is offered as a name to insert while editing text.
 */
final class Post {
  /**
   * The only thing of a post kept here.
   */
  String author;
}
