/*
 * Loads advert menu entries from a byte blob, keeps them in a record store and offers them as menu
 * items. persist either writes a given blob to the "menuadv" store or reads it back from record 1,
 * then parses it into the static entries array. populateMenu turns the parsed entries into items
 * of a CommandMenu, with submenus for type 2 entries, and registers the entries as listeners.
 * showAdvert resolves a chosen entry or child and sends its id and URL request for the active
 * slot.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

final class MenuAdvert
{
    /**
     * Static state shared by populateMenu and persist; null until a blob has parsed without error.
     */
    private static MenuAdvert[] entries = null;
    private static byte count = 0;
    static int version = 0;
    private int type = 0;
    private int itemCount = 0;
    /**
     * items[0] holds the entry's own title, URL and id; items[1..itemCount] hold its children.
     */
    private EntryData[] items;

    private MenuAdvert()
    {
    }

    /**
     * Item indexes continue from base, so entry i goes at base + i; returns the number added, 0
     * when nothing is loaded.
     */
    static int populateMenu(CommandMenu menu, int base)
    {
        if (entries == null)
        {
            return 0;
        }
        for (int i = 0; i < count; ++i)
        {
            String title = entries[i].items[0].title;
            int itemIndex = base + i;
            MenuAdvert advert;
            int j;
            CommandMenu subMenu = null;
            // Only type 2 entries get a submenu; child j is added at submenu index j - 1 and
            // carries its EntryData as payload.
            if ((advert = entries[i]).type == 2)
            {
                subMenu = new CommandMenu(advert.itemCount, 0, 0, true);
                for (j = 1; j <= advert.itemCount; ++j)
                {
                    MenuItem item = subMenu.addTextItem(148, advert.items[j].title, j - 1, null);
                    item.payload = advert.items[j];
                    item.listener = advert;
                }
            }
            menu.addTextItem(148, title, itemIndex, subMenu).listener = entries[i];
        }
        return count;
    }

    static void persist(byte[] data, boolean loadFromStore)
    {
        try
        {
            // Loading reads record 1; saving first deletes the store so the new blob is the only
            // record. Store errors are ignored, and data then keeps its passed-in value.
            if (loadFromStore)
            {
                RecordStore store;
                data = (store = RecordStore.openRecordStore("menuadv", false)).getRecord(1);
                store.closeRecordStore();
            }
            else
            {
                try
                {
                    RecordStore.deleteRecordStore("menuadv");
                }
                catch (Exception recErr) {}
                RecordStore store;
                (store = RecordStore.openRecordStore("menuadv", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
        if (data == null)
        {
            return;
        }
        try
        {
            // The first four bytes form a big-endian version: bytes 0, 0, 1, 2 give 258.
            version = data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3];
            ByteArrayInputStream input = new ByteArrayInputStream(data, 4, data.length - 4);
            // Each entry is a type varint, a length-prefixed title, a length-prefixed URL and an
            // id varint.
            count = (byte)PageDecoder.readVarIntStream(input);
            entries = new MenuAdvert[count];
            for (int i = 0; i < count; ++i)
            {
                EntryData parent = new EntryData();
                MenuAdvert entry = new MenuAdvert();
                entries[i] = entry;
                int n;
                byte[] bytes;
                entry.type = PageDecoder.readVarIntStream(input);
                bytes = new byte[n = PageDecoder.readVarIntStream(input)];
                input.read(bytes);
                parent.title = BitmapFont.decode(bytes);
                bytes = new byte[n = PageDecoder.readVarIntStream(input)];
                input.read(bytes);
                parent.url = BitmapFont.decode(bytes);
                parent.id = PageDecoder.readVarIntStream(input);
                // Any type other than 1 is followed by a child count and that many children with
                // the same title, URL and id layout.
                if (entry.type != 1)
                {
                    entry.itemCount = PageDecoder.readVarIntStream(input);
                    entry.items = new EntryData[entry.itemCount + 1];
                    entry.items[0] = parent;
                    for (n = 1; n <= entry.itemCount; ++n)
                    {
                        EntryData child = new EntryData();
                        child.kind = 3;
                        byte[] titleBytes = new byte[PageDecoder.readVarIntStream(input)];
                        input.read(titleBytes);
                        child.title = BitmapFont.decode(titleBytes);
                        byte[] urlBytes = new byte[PageDecoder.readVarIntStream(input)];
                        input.read(urlBytes);
                        child.url = BitmapFont.decode(urlBytes);
                        child.id = PageDecoder.readVarIntStream(input);
                        entry.items[n] = child;
                    }
                    continue;
                }
                // Type 1 entries keep only their own data.
                entry.items = new EntryData[1];
                entry.items[0] = parent;
            }
        }
        catch (Exception e)
        {
            // entries parsed only in part are not offered
            entries = null;
        }
    }

    /**
     * With data null, a type 1 entry uses its own data. For other types, a negative itemIndex
     * opens a list of child titles with this entry as callback instead of sending. Otherwise child
     * itemIndex + 1 is used, because items[0] is the parent: index 0 picks items[1].
     */
    final void showAdvert(int itemIndex, EntryData data)
    {
        if (data == null)
        {
            if (this.type == 1)
            {
                data = this.items[0];
            }
            else
            {
                if (itemIndex < 0)
                {
                    Label[] labels = new Label[this.itemCount];
                    for (int i = 0; i < this.itemCount; ++i)
                    {
                        labels[i] = new Label(this.items[i + 1].title);
                    }
                    ListMenu menu;
                    (menu = new ListMenu(labels, Strings.getString(45), 0, 148, THJava.activeSlot)).callback = this;
                    menu.onShow();
                    return;
                }
                data = this.items[itemIndex + 1];
            }
        }
        if (data != null)
        {
            // The command is the position XML, an "<SID 1 id>" line and the URL request, for the
            // active slot.
            THJava.sendCommand(THJava.activeSlot, new StringBuffer().append(PageDecoder.getPositionXml()).append("<SID 1 ").append(data.id).append(">\r\n").append(Loader2.urlRequest(data.url)).toString());
        }
    }
}
