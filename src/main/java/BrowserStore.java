/*
 * Keeps browser data in named record stores: history, favorites (which also hold feeds and
 * folders), saved pages, the lpk and prompt lists, and status-bar records. The constructor loads
 * them all through loadStore. loadStore picks a record layout from the store name and
 * SettingsStore.formatVersion, so older layouts are turned into the current one as they are read.
 * saveStore deletes a store and writes it again in the current layout. Mutators set static dirty
 * flags, and flushHistory and flushFavorites write only when their flag is set. History entries,
 * favorites and the folder migration use serializeEntry and deserializeEntry, whose records end
 * with a hash check. Per-slot form controls and their values are also kept here, in arrays that
 * grow as needed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class BrowserStore {
    public static int favIndex = 0;
    /**
     * Written to and read from the Favorites store as a decimal string, together with favIndex and
     * favName.
     */
    public static int favMask = 0x00FFFFFF;
    public static String favName = "";
    public static String savePath = "/";
    /**
     * Items are in groups of three: two strings, then a grid that may be null.
     */
    public static Vector savePages = new Vector();
    public static String rootDir = "/";

    public static byte lpkValue = 0;
    public static Vector lpkEntries = new Vector();

    public static byte promptMode = 0;
    public static Vector promptEntries = new Vector();

    public static int statusBarPos = 0;
    public static Vector statusBarRecords = new Vector();
    public static int statusBarIndex = -1;
    public static boolean loadFromHistory = true;

    // --- Collections and dirty flags ---
    public Vector history = new Vector();
    /**
     * Holds plain favorites together with feed entries (kind 10) and folder entries (kind 1).
     */
    public Vector favorites = new Vector();
    public int historyCursor = 0;
    /**
     * These flags are static, but the lists they guard belong to an instance.
     */
    static boolean historyDirty = false;
    static boolean favoritesDirty = false;
    /**
     * Holds folder names only; loadAll refills it from favorites whose kind is 1.
     */
    Vector favFolders = new Vector();
    public static String currentFolder = "";

    /**
     * Each slot's arrays start with three places and grow by three, and formCounts gives how many
     * of them are in use.
     */
    public Label[][] formControls = new Label[THJava.maxSlots][];
    private String[][] formValues = new String[THJava.maxSlots][];
    public int[] formCounts = new int[THJava.maxSlots];
    public boolean formChanged;
    public int stateSize = 0;

    private void loadAll() {
        // When settings failed to load, every list stays empty.
        if (!SettingsStore.loadedOk) return;
        if (loadFromHistory) {
            loadStore("History", this.history);
            historyDirty = false;
            // History was just reloaded, so form state kept for the active slot is cleared.
            resetForm(THJava.activeSlot);
            loadStore("Favorites", this.favorites);
            // Format 7 and below kept feeds in their own store; they are appended into favorites
            // here and tagged with kind 10 while loading.
            if (SettingsStore.formatVersion <= 7) loadStore("Feeds", this.favorites);
            favoritesDirty = false;
            if (SettingsStore.formatVersion == 2) loadStore("FavFolders", this.favFolders);
            loadStore("sbarRec", statusBarRecords);
        } else {
            // favorites is still empty at this point, so flushFavorites rewrites the Favorites
            // store with only its header records.
            historyDirty = true;
            favoritesDirty = true;
            flushFavorites();
        }
        if (THJava.hasFileConnection) loadStore("Save Page", savePages);
        loadStore("lpk", lpkEntries);
        loadStore("dprompts", promptEntries);

        // Format 2 kept folder names in a separate store; they become favorites entries with kind
        // 1 and the old store is deleted, so this runs once.
        if (SettingsStore.formatVersion == 2) {
            int i = favFolders.size();
            favoritesDirty = true;
            for (int j = 0; j < i; j++) {
                EntryData e = new EntryData();
                e.title = e.folder = (String) favFolders.elementAt(j);
                e.url = "";
                e.kind = 1;
                this.favorites.addElement(e);
            }
            try { RecordStore.deleteRecordStore("FavFolders"); } catch (Exception ex) { }
        } else {
            // Otherwise the folder list is rebuilt from favorites whose kind is 1.
            for (int j = 0; j < this.favorites.size(); j++) {
                EntryData e = (EntryData) this.favorites.elementAt(j);
                if (1 == e.kind) this.favFolders.addElement(e.folder);
            }
        }
    }

    BrowserStore() {
        MenuAdvert.persist(null, true);
        loadAll();
    }

    // =====================================================================
    // loadStore / saveStore branch on the record-store name.
    // =====================================================================

    private static void loadStore(String name, Vector out) {
        int offset = 0;
        // Old-format Feeds are appended to the Favorites list that was just loaded, so that list
        // is not cleared for them.
        if (SettingsStore.formatVersion > 7 || !name.equals("Feeds")) out.removeAllElements();
        RecordStore rs = null;
        try {
            byte[] buf = null;
            rs = RecordStore.openRecordStore(name, true);
            int count = rs.getNumRecords();
            // Save Page layout: a marker byte record (format 3 and later), the save path, then
            // items in groups of three, the third being a packed grid bundle.
            if (name.equals("Save Page")) {
                if (THJava.hasFileConnection) {
                    byte pageCount = -1;
                    if (count > 0) {
                        if (SettingsStore.formatVersion >= 3) {
                            buf = rs.getRecord(1);
                            // offset counts the records used so far; record IDs are 1-based, so
                            // record offset + 1 is the next one to read.
                            offset++;
                        }
                        // Formats below 3 have no marker record: their pages are of the old layout.
                        pageCount = buf == null ? 0 : buf[0];
                        byte[] pathBytes = rs.getRecord(offset + 1);
                        savePath = new String(pathBytes);
                        offset++;
                    }
                    int itemNumber = 1;
                    while (offset < count) {
                        byte[] rec = rs.getRecord(offset + 1);
                        if ((itemNumber % 3) == 0) {
                            byte[][][] grid = null;
                            if (pageCount > 24) { // saveStore writes the marker 25
                                grid = DownloadTask.unpackBundle(rec);
                            }
                            out.addElement(grid);
                            // On format 7 and below the third item uses no record of its own, so
                            // offset stays put and the next string comes from the same record.
                            if (SettingsStore.formatVersion > 7) offset++;
                        } else {
                            out.addElement(BitmapFont.decode(rec));
                            offset++;
                        }
                        itemNumber++;
                    }
                    // This completes the last group of three: e.g. on format 5 with a marker, path
                    // and four strings, the loop yields s1, s2, null, s3, s4, and the null
                    // appended here makes six items. With no records pageCount stays -1 and
                    // nothing is added.
                    if (pageCount >= 0 && pageCount <= 24) out.addElement(null);
                }
            } else if (name.equals("lpk") || name.equals("dprompts")) {
                // First record holds one byte: lpkValue, or promptMode when Strings.version is 8; in
                // any other mode offset jumps to count so no entries are read.
                if (count > 0) {
                    byte[] d = rs.getRecord(1);
                    if (name.equals("lpk")) lpkValue = d[0];
                    else if (Strings.version == 8) promptMode = d[0];
                    else offset = count;
                    offset++;
                }
                // Each entry uses four records (id, status, name, version); lpk on format 7
                // and below had only three, with version taken as 0.
                while (offset < count) {
                    BookmarkEntry be = new BookmarkEntry();
                    be.id = rs.getRecord(offset + 1)[0];
                    offset++;
                    be.status = rs.getRecord(offset + 1)[0];
                    offset++;
                    be.name = BitmapFont.decode(rs.getRecord(offset + 1));
                    offset++;
                    if (SettingsStore.formatVersion <= 7 && name.equals("lpk")) be.version = 0;
                    else {
                        be.version = rs.getRecord(offset + 1)[0];
                        offset++;
                    }
                    out.addElement(be);
                }
            } else {
                // The first two sbarRec records are decimal strings for statusBarPos and
                // statusBarIndex.
                if (name.equals("sbarRec") && count > 0) {
                    byte[] d = rs.getRecord(offset + 1);
                    offset++;
                    statusBarPos = Integer.parseInt(new String(d));
                    d = rs.getRecord(offset + 1);
                    offset++;
                    statusBarIndex = Integer.parseInt(new String(d));
                }
                if (name.equals("Favorites") && SettingsStore.formatVersion >= 4) {
                    // The pre-increment reads records 1 and 2 for favIndex and favMask, then
                    // record 3 holds the name.
                    byte[] d = rs.getRecord(++offset);
                    favIndex = Integer.parseInt(new String(d));
                    d = rs.getRecord(++offset);
                    favMask = Integer.parseInt(new String(d));
                    byte[] nd = rs.getRecord(offset + 1);
                    offset++;
                    favName = BitmapFont.decode(nd);
                    // trim turns the single space that saveStore writes for an empty name back
                    // into an empty string.
                    favName = favName.trim();
                }
                for (int j = offset; j < count; j++) {
                    Object item;
                    byte[] rec = rs.getRecord(j + 1);
                    if (SettingsStore.formatVersion == 2 && name.equals("FavFolders")) {
                        item = new String(rec);
                    } else {
                        EntryData e = deserializeEntry(rec, false);
                        // Entries that fail deserialization or the hash check, or lack a title or
                        // URL, are dropped without notice.
                        if (e == null || e.url == null || e.title == null) continue;
                        if (SettingsStore.formatVersion <= 7 && name.equals("Feeds")) e.kind = 10;
                        item = e;
                    }
                    out.addElement(item);
                }
            }
        } catch (Exception e) { }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) { }
    }

    // =====================================================================
    // History / Favorites / Form ops
    // =====================================================================

    public final void addHistory(String label, String url, String description, byte[] data, byte[][][] grid) 
    {
        // The flag is set even when the call adds nothing because the URL is empty.
        historyDirty = true;
        if ((url == null) || (url.length() == 0)) 
            return;
        if ((label.length() == 0) && (url != null)) label = url;
        if (label.length() > 256) {
            // 253 characters plus "..." gives exactly 256.
            label = label.substring(0, 253) + "...";
        }
        int size = this.history.size();
        EntryData e = new EntryData();
        e.title = label;
        e.url = url;
        if (description != null) {
            e.summary = description;
        }
        if (data != null) {
            e.data = data;
        }
        e.grid = grid;
        e.stamp = Drawing.nowMillis();
       
        try {
            int i = 0;
            for (i = 0; i < size; i++) {
                // A URL already in the list moves to the front as the new entry; the list size
                // does not change, so nothing is pruned.
                if (((EntryData) this.history.elementAt(i)).url.equals(url)) {
                    this.history.removeElementAt(i);
                    this.history.insertElementAt(e, 0);
                    break;
                }
            }
            if (i >= size) { // adding a new element
                // The estimate adds the new entry's text and data lengths to totalSize; oldest
                // entries at the end are dropped until it is at most 0x2000 (8192). E.g. a total
                // of 8150 drops nothing, while 8300 drops entries until the sum falls to 8192 or
                // below.
                int approximateSize = (label != null ? label.length() : 0)
                                    + (url != null ? url.length() : 0)
                                    + (description != null ? description.length() : 0)
                                    + (data != null ? data.length : 0)
                                    + totalSize();
                while ((approximateSize > 0x2000) && (size > 0)) {
                    approximateSize -= entrySize((EntryData) this.history.elementAt(size - 1));
                    this.history.removeElementAt(size - 1);
                    size = this.history.size();
                }
                // New entries go in at index 0, so the list is ordered newest first.
                this.history.insertElementAt(e, 0);
            }
        } catch (Exception ex) {
        }
    }

    private static int entrySize(EntryData e) {
        // Each missing field counts as 2, plus 9 fixed: title 10, URL 20, no summary, no data
        // gives 10 + 20 + 2 + 2 + 9 = 43.
        int size = (e.title != null ? e.title.length() : 2)
                 + (e.url != null ? e.url.length() : 2)
                 + (e.summary != null ? e.summary.length() : 2)
                 + (e.data != null ? e.data.length : 2);
        return size + 9;
    }

    private int totalSize() {
        int total = 0;
        int size = this.history.size();
        for (int i = 0; i < size; i++) {
            total += entrySize((EntryData) this.history.elementAt(i));
        }
        return total;
    }

    public final void flushHistory() {
        if (historyDirty) {
            saveStore("History", this.history);
            historyDirty = false;
        }
    }

    public static void saveSavePages() {
        if (THJava.hasFileConnection) saveStore("Save Page", savePages);
    }

    public static void saveLpk() { saveStore("lpk", lpkEntries); }

    public static void saveDprompts() {
        boolean ok = saveStore("dprompts", promptEntries);
        // A full store gets one clean-up through checkStorageLimit and one more attempt; the
        // result of that attempt is ignored.
        if (!ok) {
            THJava.checkStorageLimit(-1);
            saveStore("dprompts", promptEntries);
        }
    }

    public static void saveStatusBar() {
        boolean ok = saveStore("sbarRec", statusBarRecords);
        if (!ok) {
            THJava.checkStorageLimit(-1);
            saveStore("sbarRec", statusBarRecords);
        }
    }

    /**
     * Static and synchronized, so saves to any store run one at a time.
     */
    private static synchronized boolean saveStore(String name, Vector data) {
        boolean ok = true;
        // Deleting first makes the new store number its records from 1, which is what the offsets
        // in loadStore assume.
        try { RecordStore.deleteRecordStore(name); } catch (Exception e) { }
        // An empty list leaves no store, which loadStore reads back as empty; Save Page still
        // writes its marker and path, Favorites and sbarRec their header records.
        if (data.size() == 0 && !name.equals("Save Page") && !name.equals("Favorites") && !name.equals("sbarRec")) return true;
        RecordStore rs = null;
        try {
            byte[] buf;
            rs = RecordStore.openRecordStore(name, true);
            int size = data.size();
            if (name.equals("Save Page")) {
                if (THJava.hasFileConnection) {
                    // Marker 25 tells loadStore that every third item holds a packed grid (it
                    // unpacks when the marker is above 24).
                    buf = new byte[1]; buf[0] = 25;
                    rs.addRecord(buf, 0, buf.length);
                    buf = savePath.getBytes();
                    rs.addRecord(buf, 0, buf.length);
                    for (int i = 0; i < size; i++) {
                        // Items at index 2, 5, 8 and so on are grids; all other items are encoded
                        // from their toString value.
                        if ((i + 1) % 3 == 0) {
                            buf = DownloadTask.packBundle((byte[][][]) data.elementAt(i));
                        } else {
                            buf = BitmapFont.encode(data.elementAt(i).toString());
                        }
                        rs.addRecord(buf, 0, buf.length);
                    }
                }
            } else if (name.equals("lpk") || name.equals("dprompts")) {
                buf = new byte[1];
                if (name.equals("lpk")) buf[0] = lpkValue;
                else buf[0] = promptMode;
                rs.addRecord(buf, 0, buf.length);
                for (int i = 0; i < size; i++) {
                    BookmarkEntry be = (BookmarkEntry) data.elementAt(i);
                    // The one-byte buffer is reused for each id, status and version record.
                    buf[0] = be.id;
                    rs.addRecord(buf, 0, buf.length);
                    buf[0] = be.status;
                    rs.addRecord(buf, 0, buf.length);
                    byte[] titleBuf = BitmapFont.encode(be.name);
                    rs.addRecord(titleBuf, 0, titleBuf.length);
                    buf[0] = be.version;
                    rs.addRecord(buf, 0, buf.length);
                }
            } else {
                if (name.equals("sbarRec")) {
                    buf = String.valueOf(statusBarPos).getBytes();
                    rs.addRecord(buf, 0, buf.length);
                    buf = String.valueOf(statusBarIndex).getBytes();
                    rs.addRecord(buf, 0, buf.length);
                }
                if (name.equals("Favorites")) {
                    buf = String.valueOf(favIndex).getBytes();
                    rs.addRecord(buf, 0, buf.length);
                    buf = String.valueOf(favMask).getBytes();
                    rs.addRecord(buf, 0, buf.length);
                    // An empty name is stored as a single space; loadStore trims it back.
                    if (favName.length() == 0) buf = BitmapFont.encode(" ");
                    else buf = BitmapFont.encode(favName);
                    rs.addRecord(buf, 0, buf.length);
                }
                for (int i = 0; i < size; i++) {
                    buf = serializeEntry((EntryData) data.elementAt(i));
                    rs.addRecord(buf, 0, buf.length);
                }
            }
        } catch (Exception e) {
            // Only a full store counts as failure; any other error still returns true.
            if ((e instanceof RecordStoreFullException)) ok = false;
        }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) { }
        return ok;
    }

    public final void addFavorite(String title, String url, byte[] data, byte[][][] grid) {
        favoritesDirty = true;
        EntryData e = new EntryData();
        e.title = title;
        e.url = url;
        e.data = data;
        e.stamp = Drawing.nowMillis();
        this.favorites.addElement(e);
        // The grid is set after the entry is added to the list, so it is part of the same entry
        // when saved.
        e.grid = grid;
    }

    public final void flushFavorites() {
        if (favoritesDirty) {
            boolean ok = saveStore("Favorites", this.favorites);
            if (!ok) {
                THJava.checkStorageLimit(-1);
                saveStore("Favorites", this.favorites);
            }
        }
        favoritesDirty = false;
    }

    /**
     * Expects at least one history entry; an empty history throws here. Only favorites with kind
     * 10 are matched.
     */
    public final void touchFavorite(String url) {
        // The newest history entry is flagged with type 1 whether or not a feed matches.
        EntryData recent = (EntryData) this.history.elementAt(0);
        recent.type = 1;
        int size = this.favorites.size();
        for (int i = 0; i < size; i++) {
            EntryData feed = (EntryData) this.favorites.elementAt(i);
            // Only the first feed with this URL is updated, and it is saved at once.
            if (url.equals(feed.url) && feed.kind == 10) {
                feed.stamp = Drawing.nowMillis();
                feed.type = 0;
                favoritesDirty = true;
                flushFavorites();
                return;
            }
        }
        // Reached only when no feed matched the URL.
        formChanged = true;
    }

    public final void addFormControl(int pageIndex, String name, String value) {
        if (this.formControls[pageIndex] == null) {
            this.formControls[pageIndex] = new Label[3];
            this.formValues[pageIndex] = new String[3];
        } else if (this.formCounts[pageIndex] == this.formControls[pageIndex].length) {
            Label[] newItems = new Label[this.formCounts[pageIndex] + 3];
            String[] newValues = new String[this.formCounts[pageIndex] + 3];
            for (int i = 0; i < this.formCounts[pageIndex]; i++) {
                newItems[i] = this.formControls[pageIndex][i];
                newValues[i] = this.formValues[pageIndex][i];
            }
            this.formControls[pageIndex] = newItems;
            this.formValues[pageIndex] = newValues;
        }
        this.formControls[pageIndex][this.formCounts[pageIndex]] = new Label(name);
        this.formValues[pageIndex][this.formCounts[pageIndex]] = value;
        ++this.formCounts[pageIndex];
    }

    public final void resetForm(int pageIndex) {
        this.formControls[pageIndex] = null;
        this.formValues[pageIndex] = null;
        this.formCounts[pageIndex] = 0;
        // Clears the change flag for every slot, not just this one.
        this.formChanged = false;
    }

    public final void setFavoriteState(String url, int state) {
        int size = this.favorites.size();
        for (int i = 0; i < size; i++) {
            EntryData e = (EntryData) this.favorites.elementAt(i);
            // Like hasFavorite, only feed entries (kind 10) match, and the first match is saved at
            // once.
            if (url.equals(e.url) && e.kind == 10) {
                e.type = (byte) state;
                favoritesDirty = true;
                flushFavorites();
                return;
            }
        }
    }

    public final void setEntryId(String name, int id) {
        for (int i = 0; i < this.favorites.size(); i++) {
            EntryData e = (EntryData) this.favorites.elementAt(i);
            // Every favorite with this title gets the id; the list is only marked dirty, not
            // saved.
            if (name.equals(e.title)) {
                e.id = id;
                favoritesDirty = true;
            }
        }
    }

    public final boolean hasFavorite(String url) {
        int size = this.favorites.size();
        for (int i = 0; i < size; i++) {
            EntryData entry = (EntryData) this.favorites.elementAt(i);
            if (url.equals(entry.url) && entry.kind == 10) {
                return true;
            }
        }
        return false;
    }

    public static void showFormValue(int slot, int index) {
        // index must be below formCounts[slot] for that slot on PageDecoder.history; the position
        // XML is followed by the formatted value.
        THJava.sendCommand(slot, new StringBuffer().append(PageDecoder.getPositionXml()).append(Loader2.formatValue(PageDecoder.history.formValues[slot][index])).toString());
    }

    // --- EntryData serialize / deserialize ---
    static byte[] serializeEntry(EntryData entry) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(entry.title != null ? entry.title : "");
            dos.writeUTF(entry.url != null ? entry.url : "");
            dos.writeUTF(entry.summary != null ? entry.summary : "");
            dos.writeUTF(entry.folder != null ? entry.folder : "");
            dos.writeByte(entry.kind);
            if (entry.grid == null) {
                dos.writeShort(0);
            } else {
                // Grid: a row count short, then for each row the grid[0] bytes and the grid[1]
                // bytes, each with a short length; a null grid[1] row is written as length 0.
                dos.writeShort(entry.grid[0].length);
                for (int i = 0; i < entry.grid[0].length; i++) {
                    dos.writeShort(entry.grid[0][i].length);
                    dos.write(entry.grid[0][i]);
                    if (entry.grid[1][i] != null) {
                        dos.writeShort(entry.grid[1][i].length);
                        dos.write(entry.grid[1][i]);
                    } else {
                        dos.writeShort(0);
                    }
                }
            }
            if (entry.data == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(entry.data.length);
                dos.write(entry.data);
            }
            dos.writeLong(entry.stamp);
            dos.writeByte(entry.type);
            dos.writeInt(entry.id);
            // The check value is the OR of the title and URL hash codes; deserializeEntry
            // recomputes it to reject damaged records.
            dos.writeInt((entry.title != null ? entry.title.hashCode() : 0)
                         | (entry.url != null ? entry.url.hashCode() : 0));
            dos.flush();
            result = bos.toByteArray();
            dos.close();
        } catch (Exception e) { }
        return result;
    }

    static EntryData deserializeEntry(byte[] data, boolean swapped) {
        // A record of 8 bytes or fewer yields null.
        if (data != null && data.length <= 8) return null;
        EntryData entry = new EntryData();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            entry.title = dis.readUTF();
            entry.url = dis.readUTF();
            entry.summary = dis.readUTF();
            // Which fields are present depends on the stored format: folder from 2, kind from 3,
            // id from 4, grid from 7; a missing field takes a default.
            if (SettingsStore.formatVersion > 1) {
                entry.folder = dis.readUTF();
            } else {
                // On format 1 a swapped record holds an extra string in the folder position, which
                // is read and dropped.
                if (swapped) dis.readUTF();
                entry.folder = "";
            }
            // Both tests together simply mean format 3 or later.
            if (SettingsStore.formatVersion >= 4 || SettingsStore.formatVersion > 2) {
                entry.kind = dis.readByte();
            } else {
                entry.kind = 0;
            }
            if (SettingsStore.formatVersion > 6) {
                short n = dis.readShort();
                if (n > 0) {
                    entry.grid = new byte[2][n][];
                    for (int i = 0; i < n; i++) {
                        short len = dis.readShort();
                        entry.grid[0][i] = new byte[len];
                        dis.read(entry.grid[0][i]);
                        len = dis.readShort();
                        if (len > 0) {
                            entry.grid[1][i] = new byte[len];
                            dis.read(entry.grid[1][i]);
                        } else {
                            entry.grid[1][i] = null;
                        }
                    }
                }
            }
            int dataLen = dis.readShort();
            if (dataLen > 0) {
                entry.data = new byte[dataLen];
                dis.read(entry.data);
            }
            entry.stamp = dis.readLong();
            entry.type = dis.readByte();
            if (SettingsStore.formatVersion > 3) {
                entry.id = dis.readInt();
            } else {
                entry.id = 0;
            }
            // From format 2 on, a check value that does not match the one computed from the read
            // title and URL makes the result null.
            if (SettingsStore.formatVersion > 1 && dis.readInt() != ((entry.title != null ? entry.title.hashCode() : 0) | (entry.url != null ? entry.url.hashCode() : 0))) {
                dis.close();
                entry = null;
            }
            dis.close();
        } catch (Exception e) { }
        return entry;
    }
}
