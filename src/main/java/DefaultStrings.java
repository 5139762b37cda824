/**
 * Fills the shared Strings table with built-in English labels at fixed indexes, used when no
 * stored language pack is loaded. Slots not set here keep what they held, which is null in a fresh
 * table, and getString turns null into THJava.emptyText.
 */
final class DefaultStrings extends Strings
{
    public static void registerDefaultStrings()
    {
        // Each index must be below the current table length, which is 362 unless loadStrings
        // replaced the table with one of another size.
        strings[6] = new Label("Saved Pages..");
        strings[18] = new Label("Exit");
        strings[19] = new Label("Menu");
        strings[20] = new Label("Cancel");
        strings[26] = new Label("Back");
        strings[27] = new Label("Stop");
        strings[29] = new Label("Close");
        strings[30] = new Label("Favorites");
        strings[45] = new Label("Select");
        strings[46] = new Label("Delete");
        strings[47] = new Label("Delete All");
        strings[48] = new Label("OK");
        strings[51] = new Label("Save");
        strings[52] = new Label("Error");
        strings[53] = new Label("Internet not available. Check network services.");
        strings[54] = new Label("Network access is disabled. Check security settings.");
        strings[55] = new Label("BOLT is not connected. Select Ok to establish your BOLT session.");
        strings[56] = new Label("Sorry, due to connectivity problems, the last command could not be completed. ");
        strings[58] = new Label("BOLT");
        strings[59] = new Label("Enter URL");
        strings[62] = new Label("Edit ");
        strings[79] = new Label("Clear All");
        strings[80] = new Label("History");
        strings[99] = new Label("Clear");
        // Indexes 104 and 105 hold two user-agent strings rather than menu text.
        strings[104] = new Label("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.5) Gecko/20060719");
        strings[105] = new Label("Nokia3250/2.0(3.21) SymbianOS/9.1 Series60/3.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
        strings[110] = new Label("Feeds");
        strings[115] = new Label("Search");
        strings[116] = new Label("Tell a Friend");
        strings[127] = new Label("Add Info");
        strings[128] = new Label("Send");
        strings[136] = new Label("Find in Page");
        strings[145] = new Label("Yes");
        strings[146] = new Label("No");
        strings[240] = new Label("Loading");
        // Index 150 holds the loading text with dots and 240 the form without them; the order of
        // these assignments does not matter, since each writes its own slot.
        strings[150] = new Label("Loading...");
        strings[158] = new Label("Accept");
        // Index 40 gets an empty label instead of staying null.
        strings[40] = new Label("");
        strings[202] = new Label("Today");
        strings[203] = new Label("Older");
        strings[319] = new Label("Clock Format");
        strings[320] = new Label("Hide clock");
        strings[321] = new Label("12H");
        strings[322] = new Label("24H");
    }
}
