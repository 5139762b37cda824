/**
 * One row of BrowserStore's small lists: language packages (name, id, status, version), option and
 * prompt entries, and lpk folder entries (depth, parentId, title, order, address).
 */
final class BookmarkEntry {
  /**
   * Each list fills only its own fields; the others stay null or zero.
   */
  String name;
  String title;
  String address;
  Label label;
  byte type;
  byte kind;
  byte id;
  byte status;
  byte version;
  byte folder;
  byte depth;
  byte parentId;
  byte order;
}
