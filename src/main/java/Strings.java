/*
 * Holds the shared table of UI labels and loads it from the "Languages" record store. Record 1 is
 * a header with a version int, a language id int and a variant byte, and record 2 holds the
 * language data. loadFromStore reads both or falls back to DefaultStrings; saveToStore rebuilds
 * the store from new data and then loads it. loadStrings parses the data through a ByteSource held
 * in a static field. getString never returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

class Strings
{
    /**
     * Stays -1 until a header is read; only version 8 is loaded, and saveToStore always writes 8.
     */
    public static int version = -1;
    public static int languageId = -1;
    public static byte languageVariant = 0;

    /**
     * Set just before loadStrings, which reads through this field, then closes it and sets it back
     * to null.
     */
    private static ByteSource recordReader = null;

    /**
     * Default table size, and the size restored when loading fails.
     */
    public static final int NUM_STRINGS_FOR_TRANSLATION = 362;

    static Label[] strings = null;

    static
    {
        strings = new Label[ NUM_STRINGS_FOR_TRANSLATION ];
    }

    /**
     * Returns THJava.emptyText when the table or slot is null, or when the index is out of range,
     * since that exception is caught.
     */
    public static Label getString(int string_num)
    {
        Label lbl = null;

        try
        {
            if (strings != null && strings[ string_num ] != null)
            {
                lbl = strings[ string_num ];
            }
        }
        catch (Exception e)
        {
        }

        if (lbl == null)
        {
            lbl = THJava.emptyText;
        }

        return (lbl);
    }

    /**
     * Reads a varint count and the Label mode, then each string as a varint length followed by
     * that many bytes. The old table is kept only when the count matches, so a pack of another
     * size replaces it.
     */
    private static void loadStrings(int recordSize)
    {
        Strings.recordReader.rewind();
        Strings.recordReader.length = recordSize;
        // The reader is started on its own thread; both callers set running to false before
        // calling.
        new Thread(recordReader).start();
        final int stringCount = PageDecoder.readVarInt(Strings.recordReader);
        Label.mode = PageDecoder.readVarInt(Strings.recordReader);

        if (Strings.strings == null || stringCount != Strings.strings.length)
        {
            Strings.strings = new Label[stringCount];
        }

        for (int index = 0; index < stringCount; ++index)
        {
            byte[] value = new byte[PageDecoder.readVarInt(Strings.recordReader)];
            Strings.recordReader.readBytes(value);
            Strings.strings[index] = new Label(value);
        }

        Strings.recordReader.close();
        Strings.recordReader = null;
    }

    /**
     * Only header version 8 is loaded. With any other version, fewer than two records or a record
     * that cannot be read, the defaults are registered and the 4 flag is cleared. The store is
     * closed even after an error.
     */
    public static void loadFromStore()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("Languages", true);

            // Records 1 and 2 are read, matching the two records saveToStore adds to a freshly
            // created store.
            if (store.getNumRecords() > 1)
            {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                Strings.version = in.readInt();
                Strings.languageId = in.readInt();
                Strings.languageVariant = in.readByte();
                in.close();

                if (Strings.version == 8)
                {
                    byte[] languageData = store.getRecord(2);
                    Strings.recordReader = new ByteSource(new ByteArrayInputStream(languageData));
                    recordReader.running = false;
                    loadStrings(languageData.length);
                    THJava.app.updateCommands();
                }
                else
                {
                    DefaultStrings.registerDefaultStrings();
                    THJava.app.updateCommands();
                    SettingsStore.saveFlags &= ~4;
                }
            }
            else
            {
                DefaultStrings.registerDefaultStrings();
                THJava.app.updateCommands();
                SettingsStore.saveFlags &= ~4;
            }
        }
        catch (Exception e)
        {
            // a record that cannot be read leaves the built-in strings, as another version does
            Strings.strings = new Label[NUM_STRINGS_FOR_TRANSLATION];
            // Resets the mode that loadStrings may already have read before the failure.
            Label.mode = 0;
            DefaultStrings.registerDefaultStrings();
            SettingsStore.saveFlags &= ~4;
        }

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the store, writes a version 8 header and the data as two new records, then loads the
     * data as the current strings. Any exception is caught, and nothing is reported to the caller.
     */
    public static void saveToStore(byte[] data, int language_id, byte langVariant)
    {
        try
        {
            // Fails harmlessly when no store exists yet; the exception is caught.
            RecordStore.deleteRecordStore("Languages");
        }
        catch (Exception e)
        {
        }

        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(32);
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(8);
            out.writeInt(language_id);
            out.writeByte(langVariant);
            out.flush();
            RecordStore store = RecordStore.openRecordStore("Languages", true);
            // Counts the data plus 100 bytes against free space: 5000 bytes of data with 4000 free
            // gives a shortfall of 1100.
            int shortfall = data.length + 100 - store.getSizeAvailable();

            if (shortfall > 0)
            {
                THJava.checkStorageLimit(shortfall);
            }

            try
            {
                store.addRecord(bo.toByteArray(), 0, bo.size());
                store.addRecord(data, 0, data.length);
            }
            catch (RecordStoreFullException e)
            {
                // On a full store the limit check runs with twice the shortfall, and the store is
                // recreated and both records are written again; a second failure goes to the outer
                // catch.
                THJava.checkStorageLimit(shortfall << 1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("Languages");
                store = RecordStore.openRecordStore("Languages", true);
                store.addRecord(bo.toByteArray(), 0, bo.size());
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            Strings.languageId = language_id;
            Strings.languageVariant = langVariant;
            Strings.version = 8;
            if (Strings.recordReader != null) Strings.recordReader.close();
            Strings.recordReader = new ByteSource(new ByteArrayInputStream(data));
            recordReader.running = false;
            loadStrings(data.length);
            // Bit 4 of saveFlags is set only after the store is written and the strings are
            // loaded; loadFromStore clears it when it falls back to the defaults.
            SettingsStore.saveFlags |= 4;
            THJava.app.updateCommands();
            out.close();
        }
        catch (Exception e)
        {
        }
    }
}
