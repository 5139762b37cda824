import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Starts THJava once per JVM (surefire forks one per test class) as the README's start command does,
 * but headless (org.microemu.app.Headless: j2se device, record stores in memory, no window, JSR-75
 * files under user.home), with the JAD property Proxy-Server pointing at a socket the test holds.
 * The test plays the proxy: it reads the request lines the program writes and answers with record
 * streams it builds itself.
 */
final class Emu {
    static Socket proxy;
    /** What the program asked for first, right after it started. */
    static String firstRequest;
    /** The request before the one request() returned last. */
    static String previous = "";
    private static String lastRequest = "";
    private static InputStream in;
    static ByteArrayOutputStream reply = new ByteArrayOutputStream();

    static synchronized void start() throws Exception {
        // Only the first call starts the program; synchronized, so two callers cannot both start
        // it.
        if (proxy != null) return;
        // Port 0 takes any free port; the JAD below points the program at it.
        ServerSocket server = new ServerSocket(0);
        File jad = File.createTempFile("thjava", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: THJava,,THJava\nMIDlet-Name: THJava\nMIDlet-Version: 1.0\n"
                + "Proxy-Server: 127.0.0.1:" + server.getLocalPort() + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FolderSpaceFileSystem", "THJava", "--propertiesjad", jad.getPath()});
        // Waits at most 30 s for the program to connect, else accept throws.
        server.setSoTimeout(30000);
        proxy = server.accept();
        in = proxy.getInputStream();
        // The first reply names the server "test-proxy"; the 0xFF from end() closes it.
        rec(0, "test-proxy");
        end();
        firstRequest = request();
    }

    /** The request lines the program wrote, once it has been quiet for a moment. */
    static String request() throws Exception {
        StringBuffer s = new StringBuffer();
        // Reads for at most 8 s, with a 300 ms read timeout as the quiet test.
        long until = System.currentTimeMillis() + 8000;
        proxy.setSoTimeout(300);
        while (System.currentTimeMillis() < until) {
            try {
                int b = in.read();
                if (b < 0) break;
                s.append((char) b);
            } catch (SocketTimeoutException e) {
                // A pause in the middle of a line keeps reading, so a request written in pieces is
                // not cut.
                if (s.toString().endsWith("\r\n")) break;
            }
        }
        // An empty read leaves previous and lastRequest as they were.
        if (s.length() > 0) {
            previous = lastRequest;
            lastRequest = s.toString();
        }
        return s.toString();
    }

    /** One record: the op byte, then each Integer as a varint (last byte's bit 7 set), each String as varint length + bytes. */
    static void rec(int op, Object... fields) {
        reply.write(op);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof String) {
                // The length is in bytes of the default charset, not in chars.
                byte[] b = ((String) fields[i]).getBytes();
                v(b.length);
                reply.write(b, 0, b.length);
            } else {
                v(((Integer) fields[i]).intValue());
            }
        }
    }

    static void v(int value) {
        // Big-endian 7-bit groups, high zero groups skipped, bit 7 set only on the last byte: 300
        // gives 0x02 0xAC, 0 gives 0x80, a negative value five bytes.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) reply.write((value >>> shift) & 0x7f);
        reply.write(value & 0x7f | 0x80);
    }

    static byte[] take() {
        byte[] b = reply.toByteArray();
        reply.reset();
        return b;
    }

    /** Sends the records built so far (0xFF ends a reply that is not a page) and waits for the decoder. */
    static void end() throws Exception {
        reply.write(0xff);
        send();
    }

    static void send() throws Exception {
        proxy.getOutputStream().write(take());
        proxy.getOutputStream().flush();
        // No acknowledgment comes back; the sleep gives the program time to read the reply.
        Thread.sleep(500);
    }

    /** Sends a page reply and waits until the decoder has made it the current page. */
    static void sendPage(String url) throws Exception {
        send();
        // Waits at most 5 s (50 x 100 ms) and then goes on without failing; the caller's asserts
        // catch a page that never came.
        for (int i = 0; i < 50 && (PageDecoder.currentPage == null || !url.equals(PageDecoder.currentPage.getUrl())); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }
}
