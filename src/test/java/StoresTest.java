/*
 * Checks that settings, stored logins, a downloaded language table, history and favorites survive
 * being written to the in-memory record stores and read back as on a restart. Tests that change
 * shared static state put the old values back in finally blocks, so that later tests and saves see
 * the originals.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record stores behind settings, languages, favorites and history (MicroEmulator's RMS, in memory). */
public class StoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /** Saves the settings (no user id yet, as on a first run) and reads them back as a restart does. */
    static void saveAndRestart() {
        // The fields are blanked and loadedOk is cleared before load, so each value the tests then
        // see, and loadedOk itself, can only have come from the store.
        SettingsStore.save();
        SettingsStore.serverUrl = "";
        SettingsStore.homeUrl = "";
        SettingsStore.vibrateMode = 0;
        SettingsStore.entryTable = null;
        SettingsStore.loadedOk = false;
        SettingsStore.load();
    }

    @Test
    public void settingsComeBackAfterSaveAndLoad() {
        String server = SettingsStore.serverUrl;
        String home = SettingsStore.homeUrl;
        byte vibrate = SettingsStore.vibrateMode;
        try {
            SettingsStore.serverUrl = "10.1.2.3:9000";
            SettingsStore.homeUrl = "start.example";
            SettingsStore.vibrateMode = 2;
            // a login saved (command 160) before any other save, as on a first run
            SettingsStore.saveFlags &= ~8;
            // Entries are keyed by the id string; getEntry("42") must return the same name and
            // password after the restart.
            SettingsStore.putEntry("42", "alice", "secret pw");
            saveAndRestart();
            assertTrue(SettingsStore.loadedOk);
            assertEquals("10.1.2.3:9000", SettingsStore.serverUrl);
            assertEquals("start.example", SettingsStore.homeUrl);
            assertEquals(2, SettingsStore.vibrateMode);
            StringPair pair = SettingsStore.getEntry("42");
            assertEquals("alice", pair.first);
            assertEquals("secret pw", pair.second);
        } finally {
            // The real values are restored and saved again, so the store does not keep the test's
            // server and home address.
            SettingsStore.serverUrl = server;
            SettingsStore.homeUrl = home;
            SettingsStore.vibrateMode = vibrate;
            SettingsStore.save();
        }
    }

    /** A language package as op 77 carries it: count, label mode, then each string with its length. */
    static byte[] table(String string18) {
        // Every string is made "s" plus its index except number 18, so getString(18) tells a
        // loaded table apart from the built-in English one, where it reads "Exit".
        Emu.v(Strings.NUM_STRINGS_FOR_TRANSLATION);
        Emu.v(0);
        for (int i = 0; i < Strings.NUM_STRINGS_FOR_TRANSLATION; i++) {
            String s = i == 18 ? string18 : "s" + i;
            Emu.v(s.length());
            Emu.reply.write(s.getBytes(), 0, s.length());
        }
        return Emu.take();
    }

    @Test
    public void storedLanguageIsLoadedAndOtherVersionsFallBackToEnglish() throws Exception {
        try {
            // The table is stored as language 9 with mode byte 1; the strings array is then
            // replaced by an empty one, so loadFromStore alone has to fill it.
            Strings.saveToStore(table("Beenden"), 9, (byte) 1);
            Strings.strings = new Label[Strings.NUM_STRINGS_FOR_TRANSLATION];
            Strings.loadFromStore();
            assertEquals("Beenden", Strings.getString(18).toString());
            assertEquals("s5", Strings.getString(5).toString());
            assertEquals(9, Strings.languageId);

            // a header of another version is not read: the built-in English is used
            RecordStore store = RecordStore.openRecordStore("Languages", true);
            // The header keeps the 9 and the mode byte 1 given at save time and changes only the
            // leading int, so only that int separates this record from a valid one.
            byte[] header = {0, 0, 0, 7, 0, 0, 0, 9, 1};
            store.setRecord(1, header, 0, header.length);
            store.closeRecordStore();
            Strings.loadFromStore();
            assertEquals("Exit", Strings.getString(18).toString());

            // a string table cut short: the built-in English, not the strings read before the cut
            Strings.saveToStore(table("Beenden"), 9, (byte) 1);
            store = RecordStore.openRecordStore("Languages", true);
            // Record 2 holds the string table, and only its first 200 bytes are written back, so
            // reading stops partway through the strings.
            store.setRecord(2, store.getRecord(2), 0, 200);
            store.closeRecordStore();
            Strings.loadFromStore();
            assertEquals("Exit", Strings.getString(18).toString());
            // String 48 is checked as well, showing that the whole built-in table is used and not
            // just the strings past the cut.
            assertEquals("OK", Strings.getString(48).toString());
        } finally {
            // The language store is removed and the built-in strings are registered again, so
            // later tests start from English.
            RecordStore.deleteRecordStore("Languages");
            Strings.strings = new Label[Strings.NUM_STRINGS_FOR_TRANSLATION];
            DefaultStrings.registerDefaultStrings();
        }
    }

    @Test
    public void historyKeepsOneEntryAUrlAndSkipsAnEmptyUrl() {
        BrowserStore store = PageDecoder.history;
        store.addHistory("One", "one.example", null, null, null);
        store.addHistory("Two", "two.example", null, null, null);
        int size = store.history.size();
        // Adding a URL that is already present does not grow the list; the entry for one.example
        // moves to the front with the new title. An entry with an empty URL is not added at all.
        store.addHistory("One again", "one.example", null, null, null);
        store.addHistory("Nothing", "", null, null, null);
        assertEquals(size, store.history.size());
        EntryData first = (EntryData) store.history.elementAt(0);
        assertEquals("one.example", first.url);
        assertEquals("One again", first.title);
        // With an empty title, the URL is used as the title.
        store.addHistory("", "three.example", null, null, null);
        assertEquals("three.example", ((EntryData) store.history.elementAt(0)).title);
    }

    @Test
    public void favoritesAndHistoryComeBackAfterARestart() {
        BrowserStore store = PageDecoder.history;
        store.addHistory("Visited", "visited.example", null, null, null);
        store.addFavorite("Fav", "fav.example", new byte[] {1, 2, 3}, null);
        EntryData folder = new EntryData();
        folder.title = folder.folder = "Work";
        folder.url = "";
        folder.kind = 1;
        store.favorites.addElement(folder);
        // Gone is added and then removed before flushing, so the favorite count after the restart
        // also shows that the removal was written.
        store.addFavorite("Gone", "gone.example", null, null);
        store.favorites.removeElementAt(store.favorites.size() - 1);
        store.flushHistory();
        store.flushFavorites();
        String server = SettingsStore.serverUrl;
        String home = SettingsStore.homeUrl;
        saveAndRestart();
        try {
            BrowserStore loaded = new BrowserStore();
            EntryData visited = (EntryData) loaded.history.elementAt(0);
            assertEquals("visited.example", visited.url);
            int n = loaded.favorites.size();
            assertEquals(store.favorites.size(), n);
            // After Gone is removed, the folder is the last entry and Fav is the one before it.
            EntryData fav = (EntryData) loaded.favorites.elementAt(n - 2);
            assertEquals("Fav", fav.title);
            assertEquals("fav.example", fav.url);
            assertArrayEquals(new byte[] {1, 2, 3}, fav.data);
            assertEquals(1, ((EntryData) loaded.favorites.elementAt(n - 1)).kind);
            assertTrue(loaded.favFolders.contains("Work"));
        } finally {
            SettingsStore.serverUrl = server;
            SettingsStore.homeUrl = home;
            store.favorites.removeElement(folder);
            // The folder is taken out and the list is marked dirty, so flushFavorites writes the
            // list again without it.
            BrowserStore.favoritesDirty = true;
            store.flushFavorites();
        }
    }
}
