/**
 * Holds the fields of one entry: three strings, a raw byte array, type, kind, time stamp, folder,
 * id and a three-level byte grid; copy returns a new instance with every field assigned, so arrays
 * and strings are shared with the source.
 */
final class EntryData {
   String title = null;
   String url = null;
   String summary = null;
   byte[] data = null;
   byte type = 0;
   long stamp = 0L;
   String folder = "";
   byte[][][] grid = null;
   byte kind = 0;
   int id = 0;

   final EntryData copy() {
      EntryData copy = new EntryData();
      copy.title = this.title;
      copy.url = this.url;
      copy.summary = this.summary;
      copy.data = this.data;
      copy.stamp = this.stamp;
      copy.type = this.type;
      copy.folder = this.folder;
      copy.kind = this.kind;
      copy.id = this.id;
      copy.grid = this.grid;
      return copy;
   }
}
