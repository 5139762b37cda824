import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The proxy connection and its request queue.
 *
 * Transport: one long-lived connection, Connector.open("socket://" + SettingsStore.serverUrl),
 * opened when the first request is queued (THJava sets the address from the app property Proxy-Server).
 * A writer thread sends the queued request lines ("<...>\r\n", text encoded by BitmapFont.encode);
 * a reader thread hands the reply stream to PageDecoder and runs the decoder reply after reply
 * (a page reply ends with op 16, any other reply with 0xFF). The first reply is the server's
 * greeting (op 0). When the stream ends the connection is dropped and the next request opens a
 * new one.
 *
 * An instance is one job on its own thread: an upload, new Loader2(stream, header, length), which
 * writes header, the body and ">\r\n" on the connection, or a form value, new Loader2(command),
 * which queues the command.
 */
final class Loader2 implements Runnable {
    static StreamConnection connection = null;
    private static OutputStream out = null;
    private static final Vector queue = new Vector();
    private static final Object writeLock = new Object();
    /** Held while the decoder runs, so stored pages and replies are not decoded at once. */
    private static final Object decodeLock = new Object();
    private static Thread writer = null;
    static PageDecoder decoder = null;
    /**
     * One stamp per slot, indexed by slot, so slots must be below maxSlots.
     */
    private static long[] stamps = new long[THJava.maxSlots];
    /** The slot of the last request sent; the replies are decoded for it. */
    private static int requestSlot = 0;

    static String serverName = "";
    static String userId = "";
    static String currentUrl = "";
    static String[] urlNames = new String[THJava.maxSlots];
    static Loader2[] loaders = new Loader2[THJava.maxSlots];
    /** The records of the last page reply of each slot (ends with op 16), which Save writes to a .blt file. */
    static byte[][] pages = new byte[THJava.maxSlots][];
    static long lastStamp = 0L;
    /** A session is open: queued lines go out with it. */
    static boolean active = false;
    /** An upload or form-value job is running. */
    static boolean jobRunning = false;
    static boolean busy = false;
    static boolean loading = false;
    static boolean inProgress = false;
    static boolean pendingLoad = false;
    static boolean cancelled = false;
    static boolean aborted = false;
    static boolean linkChanged = false;
    static boolean resetNav = false;
    static boolean mirrorMailAddress = false;
    /** A command held back while a form value is on its way; sent after it. */
    static String pendingText = null;

    boolean running = false;
    boolean started = false;
    boolean stopped = false;
    boolean focused = false;
    boolean sync = false;
    int slotId = 0;
    int slotMask = 0;
    byte messageType = 0;
    private DataInputStream input = null;
    private byte[] header = null;
    private long length = 0;
    private String command = null;
    private ByteSource replies = null;

    /** An upload: header, then length bytes (the stream, or for a message type the saved data), then ">\r\n". */
    Loader2(DataInputStream input, byte[] header, long length) {
        this.input = input;
        this.header = header;
        this.length = length;
    }

    /** A command (a form value) sent from its own thread. */
    Loader2(String command) {
        this.command = command;
    }

    private Loader2() {
    }

    static void setServerUrl(String url) {
        SettingsStore.serverUrl = url;
    }

    static void enqueue(String request) {
        synchronized (queue) {
            queue.addElement(request);
            queue.notify();
            // The writer is started once and loops for the life of the app.
            if (writer == null) {
                (writer = new Thread(new Loader2())).start();
            }
        }
    }

    /** Drops the queued requests that start with prefix. */
    static void removeQueued(String prefix) {
        synchronized (queue) {
            // Walks backwards so a removal does not shift elements not yet visited.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (((String) queue.elementAt(i)).startsWith(prefix)) queue.removeElementAt(i);
            }
        }
    }

    /** Opens the connection if there is none and starts its reader. */
    private static synchronized OutputStream output() throws Exception {
        if (connection == null) {
            StreamConnection conn = (StreamConnection) Connector.open("socket://" + SettingsStore.serverUrl);
            out = conn.openOutputStream();
            Loader2 reader = new Loader2();
            // The reader gets its source before connection is set and its thread starts.
            reader.replies = PageDecoder.openReader(conn.openInputStream());
            connection = conn;
            active = true;
            new Thread(reader).start();
        }
        return out;
    }

    private static void disconnect(StreamConnection conn) {
        try {
            conn.close();
        } catch (Exception e) {
        }
        synchronized (Loader2.class) {
            // Clears only if conn is still current, so an old reader ending does not drop a newer
            // connection.
            if (connection == conn || connection == null) {
                connection = null;
                active = false;
            }
        }
    }

    public final void run() {
        if (replies != null) {
            readReplies();
        } else if (header == null && command == null) {
            writeRequests();
        } else {
            jobRunning = true;
            try {
                if (command != null) {
                    // Set before queuing, so the replies to this command decode into its slot.
                    requestSlot = slotId & 0xffff;
                    enqueue(command);
                } else {
                    upload();
                }
            } catch (Exception e) {
                disconnect(connection);
            } finally {
                // The entry is cleared only if it still holds this job, not a newer one.
                int slot = (slotId | slotMask) & 0xffff;
                if (slot < loaders.length && loaders[slot] == this) loaders[slot] = null;
                running = false;
                started = false;
                jobRunning = false;
                synchronized (queue) {
                    // Wakes the writer, which holds pendingText back until jobRunning is false.
                    queue.notify();
                }
            }
        }
    }

    /** The writer: sends the queued lines, and a held-back command once no job runs. */
    private void writeRequests() {
        while (true) {
            String lines = "";
            try {
                synchronized (queue) {
                    while (queue.size() == 0 && (pendingText == null || jobRunning)) {
                        // The timeout notices a pendingText whose job has ended even when no
                        // notify came.
                        queue.wait(500);
                    }
                    if (pendingText != null && !jobRunning) {
                        // The held-back command goes after the lines already queued.
                        queue.addElement(pendingText);
                        pendingText = null;
                        SettingsStore.loadFlags &= ~2;
                    }
                    // All queued lines go out in one write.
                    for (int i = 0; i < queue.size(); i++) lines += queue.elementAt(i);
                    queue.removeAllElements();
                }
                OutputStream o = output();
                // writeLock keeps an upload's bytes from interleaving with request lines.
                synchronized (writeLock) {
                    o.write(BitmapFont.encode(lines));
                    o.flush();
                }
            } catch (Exception e) {
                // The loop goes on; the next line opens a new connection.
                disconnect(connection);
                Screen2.clearSplash();
                showError(THJava.activeSlot, Strings.getString(58), Strings.getString(56));
            }
        }
    }

    /** The reader: one decoder run per reply until the stream ends. */
    private void readReplies() {
        // Taken at the start, so this reader drops its own connection, not a newer one.
        StreamConnection conn = connection;
        try {
            // Blocks for the first byte of the next reply and returns false once the stream has
            // ended.
            while (replies.fill()) {
                // decodeLock keeps replies and startLoad from decoding at the same time.
                synchronized (decodeLock) {
                    if (decoder == null) decoder = new PageDecoder();
                    PageDecoder.setReader(replies);
                    PageDecoder.currentSlot = requestSlot;
                    // A reply of the proxy: the slot no longer shows a page read from a file (bit 0x2000).
                    TabSlots.slotStates[PageDecoder.currentSlot] &= ~0x2000;
                    // The new stamp makes older decodes of this slot stop (isCancelled).
                    PageDecoder.cacheKey = newStamp(PageDecoder.currentSlot);
                    cancelled = false;
                    aborted = false;
                    // Set before decoding; the byte fill read ahead passes through take, so it is
                    // copied too.
                    replies.copy = new ByteArrayOutputStream();
                    decoder.runPageScript();
                    byte[] reply = replies.copy.toByteArray();
                    // Only a non-empty reply ending with op 16 replaces the slot's page.
                    if (reply.length > 0 && reply[reply.length - 1] == 16) pages[PageDecoder.currentSlot] = reply;
                }
                loading = false;
                inProgress = false;
                pendingLoad = false;
                busy = false;
            }
        } catch (Exception e) {
        }
        // Stream end or any error drops the connection, and the next request reopens it.
        disconnect(conn);
    }

    private void upload() throws Exception {
        OutputStream o = output();
        synchronized (writeLock) {
            o.write(header);
            if (messageType == 0) {
                byte[] buf = new byte[1024];
                long left = length;
                while (left > 0) {
                    // Stopping mid-upload throws, and run() then drops the connection carrying the
                    // partial body.
                    if (stopped) throw new Exception("stopped");
                    int n = input.read(buf, 0, (int) Math.min(buf.length, left));
                    // A stream shorter than length also throws.
                    if (n < 0) throw new Exception("short file");
                    o.write(buf, 0, n);
                    left -= n;
                }
                o.write(">\r\n".getBytes());
            } else {
                // type byte, the extra bytes, the saved data, their byte sum, then ">\r\n<BW>\r\n"
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(messageType);
                int b;
                while (input != null && (b = input.read()) >= 0) body.write(b);
                if (messageType == 5 && SettingsStore.stateData != null) body.write(SettingsStore.stateData);
                if (messageType == 6) writeState(body);
                byte[] data = body.toByteArray();
                int sum = 0;
                // The sum of the unsigned bytes, type byte included; {6, 1, 2} gives 9. It is sent
                // as a 4-byte big-endian int.
                for (int i = 0; i < data.length; i++) sum += data[i] & 0xff;
                DataOutputStream d = new DataOutputStream(o);
                d.write(data);
                d.writeInt(sum);
                d.write(">\r\n<BW>\r\n".getBytes());
            }
            o.flush();
        }
    }

    /** Decodes a page stored in a file into slot. */
    static void startLoad(DataInputStream in, long size, int slot, boolean increment) {
        synchronized (decodeLock) {
            // The earlier reader is put back in finally, even if decoding throws.
            ByteSource previous = PageDecoder.getReader();
            ByteSource source = PageDecoder.openReader(in);
            // Bounds the reads, and remaining, to the file's size.
            source.length = size;
            try {
                if (decoder == null) decoder = new PageDecoder();
                PageDecoder.currentSlot = slot;
                source.copy = new ByteArrayOutputStream();
                // Decodes reply after reply until the file ends.
                while (source.fill()) {
                    decoder.runPageScript();
                }
                // The whole file becomes the page, with no op 16 check as for replies.
                pages[slot] = source.copy.toByteArray();
            } finally {
                PageDecoder.setReader(previous);
            }
        }
    }

    /** A new stamp for what slot shows next; decodes holding an older stamp stop. */
    static long newStamp(int slot) {
        // lastStamp is shared by all slots, so stamps never repeat; the first is 1.
        return stamps[slot] = ++lastStamp;
    }

    static boolean isCancelled(int slot, long stamp) {
        // Any newer stamp for the slot cancels the holder of the old one.
        return stamps[slot] != stamp;
    }

    /** Shows tab (navState bits) of the slot's local pages. */
    static void reload(int tab, boolean refresh) {
        PageDecoder.switchToPage(tab);
    }

    /**
     * The saved state is the favorites: a short count, then per entry a short length and the
     * entry as BrowserStore.serializeEntry writes it. With out null only the size is returned.
     */
    static int writeState(OutputStream out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            Vector favorites = PageDecoder.history.favorites;
            // writeShort keeps the low 16 bits; readState reads the count back as unsigned.
            d.writeShort(favorites.size());
            for (int i = 0; i < favorites.size(); i++) {
                byte[] entry = BrowserStore.serializeEntry((EntryData) favorites.elementAt(i));
                d.writeShort(entry.length);
                d.write(entry);
            }
            // With out null, only the size is computed.
            if (out != null) out.write(bytes.toByteArray());
            return bytes.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Reads a saved state (see writeState) and makes it the favorites. */
    static boolean readState(ByteSource source) {
        try {
            // Two big-endian bytes, unsigned, as writeShort wrote them.
            int count = (source.readByte() & 0xff) << 8 | source.readByte() & 0xff;
            Vector favorites = new Vector();
            for (int i = 0; i < count; i++) {
                byte[] entry = new byte[(source.readByte() & 0xff) << 8 | source.readByte() & 0xff];
                source.readFully(entry);
                EntryData e = BrowserStore.deserializeEntry(entry, false);
                // Entries that do not deserialize are skipped, so fewer than count may be kept.
                if (e != null) favorites.addElement(e);
            }
            // The favorites are replaced only after every entry has been read; a failure part way
            // leaves the old list.
            PageDecoder.history.favorites = favorites;
            BrowserStore.favoritesDirty = true;
            PageDecoder.history.flushFavorites();
            return true;
        } catch (Exception e) {
            // Running past the end throws RuntimeException, which lands here as false.
            return false;
        }
    }

    /** The body of a favorites bundle file (after "%bff"). */
    static void writeBundle(OutputStream out) {
        writeState(out);
    }

    static void readBundle(ByteSource source) {
        readState(source);
    }

    static void showAlert(int slot, Label title, Label text) {
        PageLoader.create(title, text, 1, 0, 0, slot);
    }

    static void showError(int slot, Label title, Label text) {
        showAlert(slot, title, text);
    }

    /** "<url,ADDRESS>\r\n" for a link address, '>' escaped. */
    static String urlRequest(String text) {
        StringBuffer sb = new StringBuffer("<url,");
        // Null text gives "<url,>\r\n".
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // '>' would end the request line, so it is sent as %3E; other characters pass as they
            // are.
            if (c == '>') sb.append("%3E");
            else sb.append(c);
        }
        return sb.append(">\r\n").toString();
    }

    /** A stored form value as "<tf,HEXLEN,value>\r\n". */
    static String formatValue(String value) {
        // The hex length counts chars before encoding; "hello" gives "<tf,5,hello>\r\n".
        return "<tf," + Integer.toHexString(value.length()) + "," + value + ">\r\n";
    }

    /** The url without its ";..." session part. */
    static String stripSession(String url) {
        int cut;
        // Null is returned as null, and a url without ';' unchanged; "a/b;s=1" gives "a/b".
        if (url == null || (cut = url.indexOf(';')) < 0) return url;
        return url.substring(0, cut);
    }
}
