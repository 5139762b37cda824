/**
 * Two strings kept under one key in SettingsStore's entry table. For a login form, first is the
 * kind 4 field (name) and second the kind 5 field (password); count tells how many of them are
 * filled, so a count of 2 or more is a complete pair.
 */
final class StringPair {
  String first;
  String second;
  byte count;

  /**
   * Stored as given; nothing here checks count against the two strings.
   */
  StringPair(String first, String second, byte count) {
    this.first = first;
    this.second = second;
    this.count = count;
  }
}
