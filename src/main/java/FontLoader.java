/*
 * Loads the glyph data for one base font and for each stored language font, with up to three
 * blocks per font chosen by SettingsStore.textSize through glyphIndex. The constructor sizes the
 * shared static arrays, loads the language fonts first and the base font last. Each loadFontData
 * call parses one block, from a record store named by key and index, or from the bundled resource
 * for the base font's index 8. selectGlyphs later points every font's activeGlyphs entry at the
 * block position whose code matches.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Holds up to three glyph sets per font. Slot 0 is the base "FontData" font, and slots 1..n are
 * the LPK entries of status 1 (languages whose fonts are stored). Which sets load depends on textSize.
 */
final class FontLoader {
    /**
     * Number of font slots: the base font plus one per status-1 LPK entry. The constructor sets
     * it.
     */
    public static int fontCount = 1;
    /**
     * Counts the blocks loaded so far for the font being loaded. It is reset before each font, so
     * after the constructor it counts the base font's blocks, which load last.
     */
    public static int entryCount = 0;
    /**
     * Set to 1 when the base font's index 8 is read from the bundled resource, else 0. It moves
     * the record-store threshold in loadFontData.
     */
    public static int bundledSets = 0;
    public byte[][] activeGlyphs = null;
    /**
     * Indexed as [font slot][block 0..2]. A block's first byte is its code.
     */
    public static byte[][][] glyphData = null;
    /**
     * Codes of the blocks of the font loaded most recently, which selectGlyphs compares. All fonts
     * share this array.
     */
    public static int[] glyphCodes = new int[3];
    /**
     * Header flag byte of each font slot, taken from its first block.
     */
    public static ByteHolder[] fontHeaders = null;
    private static String fontDataPath = "/res/fonts/FontData.dat";

    public FontLoader() {
        // When getFontCacheMode returns 0 (fonts are not kept in the record store), bundledSets
        // becomes 1 and index 8 of the base font comes from the bundled resource instead of a record
        // store.
        if (PageDecoder.getFontCacheMode() == 0) {
            bundledSets = 1;
        }
        int totalLPKs = 0;
        for (int i = 0; i < BrowserStore.lpkEntries.size(); ++i) {
            if (((BookmarkEntry)BrowserStore.lpkEntries.elementAt(i)).status != 1) continue;
            ++totalLPKs;
        }
        // One slot for the base font plus one per status-1 entry.
        FontLoader.fontCount = totalLPKs + 1;
        this.activeGlyphs = null;
        glyphData = null;
        // All three arrays are allocated fresh, so a new FontLoader drops glyphs that an earlier
        // one loaded.
        this.activeGlyphs = new byte[FontLoader.fontCount][];
        glyphData = new byte[FontLoader.fontCount][3][];
        fontHeaders = new ByteHolder[FontLoader.fontCount];
        // Walking backwards and decrementing totalLPKs gives the last status-1 entry the highest
        // slot and the first one slot 1, leaving slot 0 for the base font. With status-1 entries
        // at positions 0 and 3, position 3 gets slot 2 and position 0 gets slot 1.
        for (int i = BrowserStore.lpkEntries.size() - 1; i >= 0; --i) {
            BookmarkEntry entry;
            if ((entry = (BookmarkEntry)BrowserStore.lpkEntries.elementAt(i)).status != 1) continue;
            // Record store names are this prefix followed by the store index that loadFontData
            // appends.
            String lpkKey = new StringBuffer().append("FontDatalpk").append(entry.id).append("_").toString();
            FontLoader.entryCount = 0;
            for (int fi = 0; fi < 3; ++fi) {
                // Only the first of the three calls stores the font's header flag.
                this.loadFontData(FontLoader.glyphIndex(SettingsStore.textSize, fi), totalLPKs, lpkKey, fi == 0);
            }
            --totalLPKs;
        }
        // Reset after the language fonts so the base font's blocks fill entries from 0, and its
        // codes are the ones left in glyphCodes.
        FontLoader.entryCount = 0;
        String storeKey = "FontData";
        for (int fi = 0; fi < 3; ++fi) {
            this.loadFontData(FontLoader.glyphIndex(SettingsStore.textSize, fi), 0, storeKey, fi == 0);
        }
    }

    private void loadFontData(int index, int lpkIdx, String storeKey, boolean firstEntry) {
        // Language fonts always come from the record store. The base font does too for indexes at
        // or above 8 + bundledSets, so index 8 with bundledSets 1 takes the resource branch. For
        // the base font, an index below 8, such as the -1 returned for an unknown profile, loads
        // nothing.
        if (index >= bundledSets + 8 || lpkIdx > 0) {
            String key = new StringBuffer().append(storeKey).append(index).toString();
            RecordStore rs = null;
            try {
                // false opens the store only if it exists. A missing store throws, is handled
                // below, and leaves the block unloaded.
                rs = RecordStore.openRecordStore(key, false);
                byte[] rec = rs.getRecord(1);
                rs.closeRecordStore();
                // Records starting with "FFLC01" hold packed data that is unpacked first
                if (rec[0] == 70 && rec[1] == 70 && rec[2] == 76 && rec[3] == 67 && rec[4] == 48 && rec[5] == 49) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec, 6, rec.length - 6);
                    ByteSource src = new ByteSource(bais);
                    src.stopped = false;
                    src.finished = false;
                    // The unpacked length is a variable-length integer right after the 6-byte tag.
                    // rec is then replaced by that many bytes read through ByteSource, which runs
                    // on its own thread.
                    int dataLength = PageDecoder.readVarIntStream(bais);
                    src.length = dataLength;
                    src.reset();
                    new Thread(src).start();
                    rec = new byte[dataLength];
                    src.readFully(rec);
                    src.close();
                }
                int offset = 1;
                // The first byte flags the extended layout, which adds header fields and a length
                // marker byte before the block.
                byte extendedHeader = rec[0];
                if (firstEntry) {
                    FontLoader.fontHeaders[lpkIdx] = new ByteHolder();
                    FontLoader.fontHeaders[lpkIdx].value = extendedHeader;
                }
                // Steps past the extended header. It holds a field with a 1-byte length at offset
                // 3, a second field with a 1-byte length, three skipped bytes, then three fields
                // each with a 2-byte big-endian length. offset ends just after the last field.
                if (extendedHeader != 0) {
                    byte[] headerField;
                    int copyLen;
                    System.arraycopy(rec, 4, headerField = new byte[copyLen = rec[3] & 255], 0, copyLen);
                    int pos = 4 + copyLen;
                    copyLen = rec[pos] & 255;
                    System.arraycopy(rec, pos + 1, headerField = new byte[copyLen], 0, copyLen);
                    pos += 1 + copyLen;
                    pos += 2;
                    copyLen = (rec[pos += 1] & 255) << 8 | rec[pos + 1] & 255;
                    System.arraycopy(rec, pos += 2, headerField = new byte[copyLen], 0, copyLen);
                    pos += copyLen;
                    copyLen = (rec[pos] & 255) << 8 | rec[pos + 1] & 255;
                    System.arraycopy(rec, pos += 2, headerField = new byte[copyLen], 0, copyLen);
                    pos += copyLen;
                    copyLen = (rec[pos] & 255) << 8 | rec[pos + 1] & 255;
                    System.arraycopy(rec, pos += 2, headerField = new byte[copyLen], 0, copyLen);
                    offset = pos + copyLen;
                }
                // rec[offset] is a count followed by that many two-byte entries, which are
                // skipped. With offset 1 and a count of 3, the block length starts at 1 + 1 + 6 =
                // 8.
                int pos = 1 + offset + (rec[offset] << 1);
                int dataLen;
                if (extendedHeader != 0) {
                    // Marker 1 means a 4-byte big-endian length follows, and any other marker
                    // means 2 bytes.
                    if (rec[pos] == 1) {
                        dataLen = (rec[pos + 1] & 255) << 24 | (rec[pos + 2] & 255) << 16 | (rec[pos + 3] & 255) << 8 | rec[pos + 4] & 255;
                        pos += 5;
                    } else {
                        dataLen = (rec[pos + 1] & 255) << 8 | rec[pos + 2] & 255;
                        pos += 3;
                    }
                } else {
                    dataLen = (rec[pos] & 255) << 8 | rec[pos + 1] & 255;
                    pos += 2;
                }
                FontLoader.glyphData[lpkIdx][FontLoader.entryCount] = null;
                FontLoader.glyphData[lpkIdx][FontLoader.entryCount] = new byte[dataLen];
                System.arraycopy(rec, pos, FontLoader.glyphData[lpkIdx][FontLoader.entryCount], 0, dataLen);
                // The block's first byte is its code, the key that selectGlyphs searches for.
                FontLoader.glyphCodes[FontLoader.entryCount] = FontLoader.glyphData[lpkIdx][FontLoader.entryCount][0];
                // entryCount advances only on success, so a failed block leaves no gap and later
                // blocks move down one place.
                ++FontLoader.entryCount;
            } catch (Exception ex) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    // A store without record 1 is deleted. Any other failure leaves the store in
                    // place.
                    if (ex instanceof InvalidRecordIDException) {
                        RecordStore.deleteRecordStore(key);
                    }
                } catch (Exception e2) {}
            }
        } else {
            if (lpkIdx == 0 && index >= 8 && index < bundledSets + 8) {
                byte[] b2 = new byte[2];
                byte[] b4 = new byte[4];
                InputStream is = this.getClass().getResourceAsStream(fontDataPath);
                try {
                    int dataLen;
                    // Uses the same layout as the record, but the resource holds every block in
                    // sequence and only the block whose code equals index is kept.
                    byte extendedHeader = (byte)is.read();
                    if (firstEntry) {
                        FontLoader.fontHeaders[lpkIdx] = new ByteHolder();
                        FontLoader.fontHeaders[lpkIdx].value = extendedHeader;
                    }
                    if (extendedHeader != 0) {
                        is.read(b2, 0, 2);
                        // Here the extended header is a single field with a 2-byte length, read
                        // and dropped.
                        byte[] skip = new byte[dataLen = (b2[0] & 255) << 8 | b2[1] & 255];
                        is.read(skip, 0, dataLen);
                    }
                    byte glyphCount = (byte)is.read();
                    // Skips the table of two-byte entries after the count, as the record path
                    // does.
                    is.skip(glyphCount << 1);
                    for (int i = 0; i < glyphCount; ++i) {
                        int glyphLen;
                        if (extendedHeader != 0) {
                            byte lb = (byte)is.read();
                            if (lb == 1) {
                                is.read(b4, 0, 4);
                                glyphLen = (b4[0] & 255) << 24 | (b4[1] & 255) << 16 | (b4[2] & 255) << 8 | b4[3] & 255;
                            } else {
                                is.read(b2, 0, 2);
                                glyphLen = (b2[0] & 255) << 8 | b2[1] & 255;
                            }
                        } else {
                            is.read(b2, 0, 2);
                            glyphLen = (b2[0] & 255) << 8 | b2[1] & 255;
                        }
                        byte glyphId = (byte)is.read();
                        // The block length includes the code byte. The code goes in element 0 and
                        // glyphLen - 1 bytes are read after it. Blocks that don't match skip the
                        // same glyphLen - 1 bytes.
                        if (glyphId == index) {
                            FontLoader.glyphData[lpkIdx][FontLoader.entryCount] = null;
                            FontLoader.glyphData[lpkIdx][FontLoader.entryCount] = new byte[glyphLen];
                            FontLoader.glyphData[lpkIdx][FontLoader.entryCount][0] = glyphId;
                            is.read(FontLoader.glyphData[lpkIdx][FontLoader.entryCount], 1, glyphLen - 1);
                            FontLoader.glyphCodes[FontLoader.entryCount] = FontLoader.glyphData[lpkIdx][FontLoader.entryCount][0];
                            ++FontLoader.entryCount;
                            continue;
                        }
                        is.skip(glyphLen - 1);
                    }
                    is.close();
                } catch (Exception e2) {
                    // On a read error the current entry is cleared and entryCount does not
                    // advance.
                    FontLoader.glyphData[lpkIdx][FontLoader.entryCount] = null;
                }
            }
        }
    }

    public final void selectGlyphs(int code) {
        int e;
        // Searches the codes left by the last font loaded, which is the base font after the
        // constructor. A code that isn't found falls back to entry 0. With codes 9, 10, 11,
        // selectGlyphs(10) picks entry 1.
        for (e = 0; e < FontLoader.entryCount && code != FontLoader.glyphCodes[e]; ++e) {}
        if (e >= FontLoader.entryCount) {
            e = 0;
        }
        // Every font slot takes the same entry position, so slots are matched by load order, not
        // by their own codes.
        for (int i = 0; i < FontLoader.fontCount; ++i) {
            this.activeGlyphs[i] = FontLoader.glyphData[i][e];
        }
    }

    /**
     * Maps profile and slot 0..2 to a store index, or -1. For example, mode 4 slot 2 gives 16
     * and mode 6 slot 1 gives 21. Modes 1 to 3 overlap: mode 1 slot 1 and mode 2 slot 0 are both
     * 9.
     */
    public static int glyphIndex(int profile, int fontSlot) {
        // Slots outside 0..2 give -1 for any profile. Other overlaps exist too: mode 5 slot 2 and
        // mode 6 slot 0 both give 18, and mode 3 slot 2 and mode 4 slot 0 both give 12.
        if (fontSlot > 2 || fontSlot < 0) {
            return -1;
        }
        switch (profile) {
            case 2: {
                return 9 + fontSlot;
            }
            case 1: {
                return 8 + fontSlot;
            }
            case 3: {
                return 10 + fontSlot;
            }
            case 4: {
                return 12 + (fontSlot << 1);
            }
            case 5: {
                return 14 + (fontSlot << 1);
            }
            case 6: {
                return 18 + (fontSlot << 1) + fontSlot;
            }
        }
        // Any profile other than 1 to 6 gives -1.
        return -1;
    }
}
