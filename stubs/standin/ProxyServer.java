/*
 * STAND-IN for the transcoding proxy server, which is outside code and cannot be had here.
 * It serves the HTML files of one local folder to the browser on this machine only, laid out by
 * its own simple flow layout and written as the binary page records that PageDecoder reads.
 *
 * Transport (README): one TCP connection per client on 127.0.0.1:PORT. On connect the server
 * sends op 0 (greeting) and 0xFF. The client writes request lines "<TAG,...>\r\n"; each page is
 * answered with records ending in op 16. Clicks come back as "<XY,...><mc,cx,cy,...>" and are
 * hit-tested against the boxes kept for the last page; "<tf,HEXLEN,text>" sets the value of the
 * field clicked last. Unknown requests are ignored.
 *
 * Usage: java -cp target/classes:jsoup.jar standin.ProxyServer PORT FOLDER
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class ProxyServer {
    static final String BASE = "http://local/";
    static int pageWidth = 170, charWidth = 7, lineHeight = 16, baseline = 12;
    final File folder;

    ProxyServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8280;
        ProxyServer server = new ProxyServer(new File(args.length > 1 ? args[1] : "stubs/pages"));
        ServerSocket listener = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in proxy on 127.0.0.1:" + port + " serving " + server.folder);
        server.serveFiles(port + 1000);
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    int httpPort;

    /** Which widget ids are installed: widgets.txt's fourth field, then what "<WG 3/4 id>" changed. */
    final Map<String, Boolean> installed = new java.util.concurrent.ConcurrentHashMap<>();

    boolean installed(String id) throws IOException {
        if (installed.isEmpty()) {
            for (String line : Files.readAllLines(new File(folder, "widgets.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.split("\\|");
                if (!line.startsWith("#") && w.length >= 4) {
                    installed.put(w[0].trim(), w[3].trim().equals("1"));
                }
            }
        }
        return Boolean.TRUE.equals(installed.get(id));
    }

    /**
     * The files of FOLDER/files over HTTP on 127.0.0.1:PORT+1000, for the downloads (op 97) the
     * links to files/NAME lead to. A "Range: bytes=N-" request (a resumed download) gets the rest
     * from N with 206. Sent in 4 KB pieces 200 ms apart, so a download can be paused on the way.
     */
    void serveFiles(int port) throws IOException {
        httpPort = port;
        com.sun.net.httpserver.HttpServer http =
            com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
        http.createContext("/", exchange -> {
            File file = new File(new File(folder, "files"), new File(exchange.getRequestURI().getPath()).getName());
            String range = exchange.getRequestHeaders().getFirst("Range");
            System.out.println("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " range " + range);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            from = Math.min(from, data.length);
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + file.getName());
            exchange.getResponseHeaders().add("Content-Type", java.net.URLConnection.guessContentTypeFromName(file.getName()) + "");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = from; i < data.length; i += 4096) {
                    body.write(data, i, Math.min(4096, data.length - i));
                    body.flush();
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("http download stopped at client: " + e);
            }
            exchange.close();
        });
        http.start();
        System.out.println("stand-in files over http on 127.0.0.1:" + port + " from " + new File(folder, "files"));
    }

    /** One laid-out item of the last page: its box, and what a click on it does. */
    static final class Item {
        int x, y, w, h;
        String href;          // link target, or null
        String src;           // image file, or null
        Element field;        // form field, or null
        Element form;         // form the field or submit button belongs to
        String value = "";

        boolean hit(int cx, int cy) {
            return cx >= x - 2 && cx <= x + w + 2 && cy >= y - 4 && cy <= y + h + 4;
        }
    }

    /** The state of one client connection. */
    final class Client {
        final OutputStream out;
        InputStream in;
        String url = BASE;
        List<Item> items = new ArrayList<>();
        Item focused;
        int pageId = -1;       // the page shown last: its place in urls and pages
        List<String> urls = new ArrayList<>();
        List<List<Item>> pages = new ArrayList<>();
        boolean offered;       // a download was offered (op 97) since the last page
        String uploadName;     // the path of the last "<FN len path>"
        boolean startPage;     // the last click was in box 0, the client's start page
        int fitWidth, fitHeight; // the size that images of the page being laid out are scaled to fit

        Client(OutputStream out) {
            this.out = out;
        }

        void request(String tag, String args) throws IOException {
            System.out.println("request <" + tag + " " + args + ">");
            if (tag.equals("url")) {
                // Words that are no address (no dot, no slash) are a search of the folder's pages.
                String text = args.trim();
                page(text.isEmpty() || text.contains(".") || text.contains("/") ? resolve(url, text)
                    : BASE + "search?q=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20"), null);
            } else if (tag.equals("mc") || tag.equals("mp")) {
                String[] p = args.split(",");
                // box 0 is the client's own start page: the value typed in its field comes next
                startPage = p.length > 4 && p[4].trim().equals("0");
                // the last number is the id of the box clicked in: the root box id is the page id + 1
                int page = p.length > 4 ? Integer.parseInt(p[4].trim()) - 1 : pageId;
                if (page >= 0 && page < pages.size() && page != pageId) {
                    pageId = page;
                    url = urls.get(page);
                    items = pages.get(page);
                }
                if (tag.equals("mp")) {
                    view(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[5].trim()), Integer.parseInt(p[6].trim()));
                } else if (!startPage) {
                    click(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
                }
            } else if (tag.equals("tf") && startPage) {
                // the start page's address or search field, answered as an address typed in
                request("url", args);
            } else if (tag.equals("tf") && focused != null) {
                focused.value = args;
            } else if (tag.equals("HDP")) {
                Map<String, String> topic = new LinkedHashMap<>();
                topic.put("help topic", args.trim());
                page(resolve(url, "/help.html"), topic);
            } else if ((tag.equals("dm") || tag.equals("lm")) && focused != null) {
                focused.value = optionValue(focused.field.select("option").get(Integer.parseInt(args.trim())));
            } else if (tag.equals("DR")) {
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("answer", args.trim());
                page(url, answer);
            } else if (tag.equals("LN")) {
                language(args.trim().split(" "));
            } else if (tag.equals("HL")) {
                page(url, null);
            } else if (tag.equals("WG") && (args.startsWith("0") || args.startsWith("1"))) {
                widgets(args.startsWith("1"));
            } else if (tag.equals("WG") && (args.startsWith("3") || args.startsWith("4"))) {
                install(args.startsWith("3"), args.trim().split(" ")[1]);
            } else if (tag.equals("WG") && args.startsWith("2")) {
                // "<WG 2 w h id state>": an installed widget opened; its page names it from widgets.txt
                String id = args.trim().split(" ")[3];
                Map<String, String> widget = new LinkedHashMap<>();
                for (String line : Files.readAllLines(new File(folder, "widgets.txt").toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith(id + "|")) {
                        widget.put("widget " + id, line.split("\\|")[1]);
                    }
                }
                page(resolve(url, "/widget.html"), widget);
            } else if (tag.equals("GV")) {
                // "<GV len source>": where the player fetches its clip, op 42 mode 2 with
                // "id|url prefix|state|listed segment numbers,": segment N is PREFIX + N + ".3gp".
                String source = args.trim().substring(args.trim().indexOf(' ') + 1);
                Records reply = new Records();
                reply.op(42).num(2).num(0).num(0).num(0).num(0)
                    .bytes("0|http://127.0.0.1:" + httpPort + "/" + source + "|finished|0,");
                reply.write(0xFF);
                out.write(reply.toByteArray());
                out.flush();
            } else if (tag.equals("FN")) {
                uploadName = args.trim().substring(args.trim().indexOf(' ') + 1);
            }
        }

        /**
         * "<LN 0 8 version>" asks for the list of languages (op 77 type 0: list version, 0, bytes
         * "name|id|package version|8|..."); "<LN 1 8 id>" asks for one language's strings (op 77
         * type 1: id, package version, bytes). An unknown id gets the first language.
         */
        void language(String[] p) throws IOException {
            File[] files = new File(folder, "lang").listFiles((d, n) -> n.endsWith(".txt"));
            if (files == null || files.length == 0) {
                return;
            }
            java.util.Arrays.sort(files);
            Records reply = new Records();
            if (p[0].equals("0")) {
                StringBuilder list = new StringBuilder();
                for (File f : files) {
                    Map<String, String> lang = readLanguage(f);
                    list.append(list.length() == 0 ? "" : "|").append(lang.get("name")).append('|').append(id(f))
                        .append('|').append(lang.get("version")).append("|8");
                }
                reply.op(77).num(0).num(1).num(0).bytes(list.toString());
            } else {
                File file = files[0];
                for (File f : files) {
                    if (p.length > 2 && p[2].equals(String.valueOf(id(f)))) {
                        file = f;
                    }
                }
                Map<String, String> lang = readLanguage(file);
                // The search field's providers (op 80: a big-endian int version, a varint count,
                // then each title, varint count and data). The client keeps them and the one
                // chosen, and starts a list sent again over at the first; so they come with the
                // language package, which a new client asks for, and not with every greeting.
                Records providers = new Records();
                providers.raw(new byte[] {0, 0, 0, 1}).num(2).bytes("Local").num(0).bytes("").bytes("Stand-in").num(0).bytes("");
                reply.op(80).bytes(providers.toByteArray());
                int mode = Integer.parseInt(lang.getOrDefault("mode", "0"));
                if (mode > 0) {
                    fonts(reply, id(file), lang);
                }
                Records data = new Records();
                data.num(362).num(mode);
                for (int i = 0; i < 362; i++) {
                    String text = lang.get(String.valueOf(i));
                    data.bytes(text == null ? "" : text);
                }
                reply.op(77).num(1).num(id(file)).num(Integer.parseInt(lang.get("version"))).bytes(data.toByteArray());
            }
            reply.write(0xFF);
            out.write(reply.toByteArray());
            out.flush();
        }

        /**
         * The font a language of mode 1 comes with. Op 76 names its font package (list version 1,
         * "name|id|version"); op 2 (profile, language, font id, record) stores for each size of
         * FONT_PROFILE the base font "FontData<size>" (language 0) and the language's
         * "FontDatalpk<id>_<size>"; op 90 has the client load them. The client does not tell its text
         * size and op 2's profile sets it, so the stand-in names profile 3 (sizes 10, 11, 12), the
         * default of a phone taller than 176 pixels. FontLoader picks each set by the base font's
         * sizes, so that is sent too, without glyphs: text outside the language's own characters
         * keeps the phone's font. The language's font has the characters of its pack above ASCII.
         */
        void fonts(Records reply, int id, Map<String, String> lang) {
            reply.op(76).num(0).num(1).num(1).bytes(lang.get("name") + "|" + id + "|" + lang.get("version"));
            java.util.TreeSet<Character> chars = new java.util.TreeSet<>();
            for (Map.Entry<String, String> e : lang.entrySet()) {
                if (!e.getKey().equals("mode") && !e.getKey().equals("version")) {
                    for (char c : e.getValue().toCharArray()) {
                        if (c > 127) {
                            chars.add(c);
                        }
                    }
                }
            }
            for (int size : FONT_SIZES) {
                reply.op(2).num(FONT_PROFILE).num(0).num(size).bytes(fontRecord(size, new java.util.TreeSet<>()));
                reply.op(2).num(FONT_PROFILE).num(id).num(size).bytes(fontRecord(size, chars));
            }
            reply.op(90);
        }

        /**
         * The widgets of widgets.txt as op 91 (mode 1: the installed list, mode 0: the offered
         * list), read by InstalledWidget.readFrom: entry type, varint icon line, varint version,
         * then per widget 0 id, 2 title, 5 description, 3 icon (files/widget.png), 1 state,
         * 4 installed, and 0xFF.
         */
        void widgets(boolean installedOnly) throws IOException {
            Records reply = new Records();
            if (installedOnly) {
                // op 105: the icon of the list's first entry, the one that leads to the catalogue
                reply.op(105).bytes(Files.readAllBytes(new File(folder, "files/catalogue.png").toPath()));
            }
            // the version is the client's store format (2): an older one is dropped on its next start
            reply.op(91).num(installedOnly ? 1 : 0).num(0).op(installedOnly ? 1 : 0).num(24).num(2);
            byte[] icon = Files.readAllBytes(new File(folder, "files/widget.png").toPath());
            for (String line : Files.readAllLines(new File(folder, "widgets.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.split("\\|");
                if (line.startsWith("#") || w.length < 4 || installedOnly && !installed(w[0].trim())) {
                    continue;
                }
                reply.op(0).num(Integer.parseInt(w[0].trim())).op(2).bytes(w[1]).op(5).bytes(w[2]).op(3).bytes(icon)
                    .op(1).num(0).op(4).num(installed(w[0].trim()) ? 1 : 0);
            }
            reply.write(0xFF);
            reply.write(0xFF);
            out.write(reply.toByteArray());
            out.flush();
        }

        /**
         * "<mp,cx,cy,..,W,H>", a choice in an image's options menu: the page of the image clicked,
         * scaled to fit W x H (a side of 0 is free; both 0 keep its own size).
         */
        void view(int cx, int cy, int w, int h) throws IOException {
            String address = url;
            for (Item item : items) {
                if (item.src != null && item.hit(cx, cy)) {
                    address = resolve(url, "/" + item.src);
                }
            }
            fitWidth = w;
            fitHeight = h;
            try {
                page(address, null);
            } finally {
                fitWidth = fitHeight = 0;
            }
        }

        /**
         * "<WG 3 id>" installs a widget of the catalogue, "<WG 4 id>" removes an installed one: the
         * server keeps it, and answers op 91 type 3 or 4 with 0 id, 4 installed (1 or 0), 0xFF.
         */
        void install(boolean install, String id) throws IOException {
            installed(id);
            installed.put(id, install);
            Records reply = new Records();
            reply.op(91).num(install ? 3 : 4).num(0).op(install ? 3 : 4).op(0).num(Integer.parseInt(id)).op(4).num(install ? 1 : 0);
            reply.write(0xFF);
            reply.write(0xFF);
            out.write(reply.toByteArray());
            out.flush();
        }

        void click(int cx, int cy) throws IOException {
            for (Item item : items) {
                if (!item.hit(cx, cy)) {
                    continue;
                }
                if (item.field != null) {
                    focused = item;
                    check(item);
                } else if (item.form != null) {
                    submit(item.form);
                } else if (item.href != null && item.href.startsWith("files/")) {
                    download(item.href);
                } else if (item.href != null && item.href.startsWith("op95:")) {
                    // favorites bundle: op 95 with response code 2 (export to a file) or 4 (import)
                    Records reply = new Records();
                    reply.op(95).num(0).write(Integer.parseInt(item.href.substring(5)));
                    reply.write(0xFF);
                    out.write(reply.toByteArray());
                    out.flush();
                } else if (item.href != null) {
                    page(resolve(url, item.href), null);
                }
                return;
            }
        }

        /**
         * A link to files/NAME offers the download (op 97: count, url, extra request headers,
         * type) of the file served over HTTP; the next page tells the client with op 98 that
         * the offers are over.
         */
        void download(String href) throws IOException {
            String name = href.substring(6);
            Records reply = new Records();
            reply.op(97).num(1).bytes("http://127.0.0.1:" + httpPort + "/" + name).bytes("")
                .bytes(java.net.URLConnection.guessContentTypeFromName(name) + "");
            reply.write(0xFF);
            out.write(reply.toByteArray());
            out.flush();
            offered = true;
        }

        /**
         * An upload "<FN len path>" then "<FD size " + bytes + ">": the file goes to the field
         * clicked last (the "<mc>" before it), and the page comes back showing what arrived.
         * "fvrt" is the client's favorites backup ("<MC>...<BW>"), only logged.
         */
        void upload(byte[] data) throws IOException {
            System.out.println("upload " + uploadName + ": " + data.length + " bytes, starting \""
                + new String(data, 0, Math.min(data.length, 40), StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", ".") + "\"");
            if (uploadName == null || uploadName.equals("fvrt") || focused == null) {
                return;
            }
            Map<String, String> received = new LinkedHashMap<>();
            received.put(focused.field.attr("name"), uploadName + " (" + data.length + " bytes)");
            page(url, received);
        }

        /** A click on a check box turns it over; on a radio button it checks it and clears the others of its group. */
        void check(Item item) {
            String type = item.field.attr("type").toLowerCase();
            if (type.equals("checkbox")) {
                item.value = item.value.isEmpty() ? checkValue(item.field) : "";
            } else if (type.equals("radio")) {
                for (Item other : items) {
                    if (other.field != null && other.form == item.form && other.field.attr("type").equalsIgnoreCase("radio")
                        && other.field.attr("name").equals(item.field.attr("name"))) {
                        other.value = "";
                    }
                }
                item.value = checkValue(item.field);
            }
        }

        void submit(Element form) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            StringBuilder query = new StringBuilder();
            for (Item item : items) {
                if (item.field != null && item.form == form && !(item.value.isEmpty()
                    && item.field.attr("type").matches("(?i)checkbox|radio"))) {
                    String name = item.field.attr("name");
                    values.put(name, item.value);
                    query.append(query.length() == 0 ? "?" : "&").append(name).append('=')
                        .append(URLEncoder.encode(item.value, "UTF-8"));
                }
            }
            page(resolve(url, form.attr("action")) + query, values);
        }

        void page(String address, Map<String, String> submitted) throws IOException {
            url = address;
            Layout layout = new Layout(this, submitted);
            Document doc = load(address);
            if (offered) {
                out.write(98);
                offered = false;
            }
            byte[] bytes = layout.render(doc);
            int delay = doc.select("meta[name=delay]").isEmpty() ? 0 : Integer.parseInt(doc.select("meta[name=delay]").attr("content"));
            if (delay > 0) {
                // A slow page (<meta name="delay" content="MS">): its head now, the rest after the
                // delay; a request in between (Stop sends <ST>) ends the page with what was sent.
                out.write(bytes, 0, layout.headSize);
                out.flush();
                int c = 0;
                for (long end = System.currentTimeMillis() + delay; System.currentTimeMillis() < end && c != '<'; ) {
                    if (in.available() > 0) {
                        c = in.read();
                        continue;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                bytes = c == '<' ? new byte[] {16} : java.util.Arrays.copyOfRange(bytes, layout.headSize, bytes.length);
            }
            out.write(bytes);
            if (submitted == null) {
                for (Element meta : doc.select("meta[name~=^(alert|error|accept)$]")) {
                    out.write(dialog(meta));
                }
            }
            out.flush();
        }

        /**
         * A dialog asked for by a page, sent as its own reply after the page:
         * <meta name="alert" content="TEXT" [data-type="T" data-keys="LABEL,CMD,LABEL,CMD" data-item="ID"]>
         * is op 33 (type 0 an OK box, 7 a checkable menu of the comma-separated items, 2/3/4 an input
         * form, other types a box with the two string ids and command ids); name="error" is op 34
         * (error text with retry), name="accept" is op 75 (accept or exit).
         */
        byte[] dialog(Element meta) {
            Records reply = new Records();
            String text = meta.attr("content");
            if (meta.attr("name").equals("error")) {
                reply.op(34).bytes(text);
            } else if (meta.attr("name").equals("accept")) {
                reply.op(75).bytes(text);
            } else {
                int type = meta.hasAttr("data-type") ? Integer.parseInt(meta.attr("data-type")) : 0;
                reply.op(33).num(type);
                if (type == 7) {
                    reply.num(text.split(",").length);
                }
                reply.bytes(text);
                if (type != 0 && type != 7) {
                    for (String key : meta.attr("data-keys").split(",")) {
                        reply.num(Integer.parseInt(key.trim()));
                    }
                    if (type == 3) {
                        reply.num(Integer.parseInt(meta.attr("data-item")));
                    }
                }
            }
            reply.write(0xFF);
            return reply.toByteArray();
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Client client = new Client(s.getOutputStream());
            client.in = in;
            Records greeting = new Records();
            greeting.op(0).bytes("stand-in proxy");
            // The help menu's items (op 104) are the <meta name="help" content="NAME=ACTION"> of help.html.
            List<Element> help = load(BASE + "help.html").select("meta[name=help]");
            greeting.op(104).num(help.size());
            for (Element item : help) {
                String[] p = item.attr("content").split("=");
                greeting.bytes(p[0]).num(Integer.parseInt(p[1].trim()));
            }
            greeting.append(adverts());
            client.out.write(greeting.toByteArray());
            client.out.write(0xFF);
            client.out.flush();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '<') {
                    continue;
                }
                StringBuilder tag = new StringBuilder();
                while ((c = in.read()) != -1 && c != ',' && c != ' ' && c != '>') {
                    tag.append((char) c);
                }
                StringBuilder args = new StringBuilder();
                if (tag.toString().equals("FD") && c == ' ') {
                    // "<FD size " + size raw bytes + ">"
                    StringBuilder size = new StringBuilder();
                    while ((c = in.read()) != -1 && c != ' ') {
                        size.append((char) c);
                    }
                    byte[] data = new byte[Integer.parseInt(size.toString())];
                    new java.io.DataInputStream(in).readFully(data);
                    in.read();
                    client.upload(data);
                    continue;
                } else if (tag.toString().equals("tf") && c == ',') {
                    StringBuilder hex = new StringBuilder();
                    while ((c = in.read()) != -1 && c != ',') {
                        hex.append((char) c);
                    }
                    for (int n = Integer.parseInt(hex.toString(), 16); n > 0 && (c = in.read()) != -1; n--) {
                        args.append((char) c);
                    }
                    in.read();
                } else if (c != '>') {
                    while ((c = in.read()) != -1 && c != '>') {
                        args.append((char) c);
                    }
                }
                client.request(tag.toString(), args.toString());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("connection closed: " + e);
        }
    }

    /**
     * The menu adverts of adverts.txt as op 103 (bytes), read by MenuAdvert.persist: a big-endian
     * int version, a varint count, then per entry varint type, bytes title, bytes address, varint
     * number and, for a type other than 1, a varint count of the "+" lines below it, each bytes
     * title, bytes address, varint number.
     */
    Records adverts() throws IOException {
        File file = new File(folder, "adverts.txt");
        Records reply = new Records();
        if (!file.isFile()) {
            return reply;
        }
        List<String[]> entries = new ArrayList<>();
        List<List<String[]>> children = new ArrayList<>();
        int version = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("version=")) {
                version = Integer.parseInt(line.substring(8).trim());
            } else if (line.startsWith("+") && !entries.isEmpty()) {
                children.get(children.size() - 1).add(line.substring(1).split("\\|"));
            } else if (!line.startsWith("#") && line.split("\\|").length == 4) {
                entries.add(line.split("\\|"));
                children.add(new ArrayList<>());
            }
        }
        Records data = new Records();
        data.raw(java.nio.ByteBuffer.allocate(4).putInt(version).array()).num(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            data.num(Integer.parseInt(e[0].trim())).bytes(e[1]).bytes(resolve(BASE, e[2].trim())).num(Integer.parseInt(e[3].trim()));
            if (!e[0].trim().equals("1")) {
                data.num(children.get(i).size());
                for (String[] c : children.get(i)) {
                    data.bytes(c[0]).bytes(resolve(BASE, c[1].trim())).num(Integer.parseInt(c[2].trim()));
                }
            }
        }
        return reply.op(103).bytes(data.toByteArray());
    }

    static String resolve(String base, String address) {
        if (address.isEmpty()) {
            return base;
        }
        if (!address.contains("://")) {
            address = address.contains("/") || address.contains(".htm") || address.startsWith("?")
                ? address : "http://" + address + "/";
        }
        return URI.create(base).resolve(address.replace(" ", "%20")).toString();
    }

    /** A language file lang/ID.txt: lines "number=text" ("\\n" is a line break), "name=", "version=" and "mode=" (Label.mode, 0 if absent). */
    static Map<String, String> readLanguage(File file) throws IOException {
        Map<String, String> lang = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                lang.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
        return lang;
    }

    static final int FONT_PROFILE = 3;
    static final int[] FONT_SIZES = {10, 11, 12};

    /**
     * One op 2 font record in the layout FontLoader reads, unpacked: 0 (no extended header), 0 (no
     * table entries), a 16-bit length, then the glyph set BitmapFont reads: size, line height,
     * ascent, a 16-bit glyph count, then per glyph (by character code) a 16-bit character code, the
     * advance width and line-height rows of (width + 7) / 8 bytes, bit 7 leftmost. The glyphs are
     * drawn with AWT's Serif font of that pixel size.
     */
    static byte[] fontRecord(int size, java.util.SortedSet<Character> chars) {
        java.awt.Font font = new java.awt.Font(java.awt.Font.SERIF, java.awt.Font.PLAIN, size);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
        java.awt.Graphics2D g = image.createGraphics();
        g.setFont(font);
        java.awt.FontMetrics metrics = g.getFontMetrics();
        int height = metrics.getHeight();
        int ascent = metrics.getAscent();
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        set.write(size);
        set.write(height);
        set.write(ascent);
        set.write(chars.size() >> 8);
        set.write(chars.size());
        for (char c : chars) {
            int width = metrics.charWidth(c);
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, 64, 64);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, ascent);
            set.write(c >> 8);
            set.write(c);
            set.write(width);
            for (int y = 0; y < height; y++) {
                byte[] row = new byte[(width + 7) / 8];
                for (int x = 0; x < width; x++) {
                    if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                        row[x >> 3] |= 0x80 >> (x & 7);
                    }
                }
                set.write(row, 0, row.length);
            }
        }
        g.dispose();
        byte[] body = set.toByteArray();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(0);
        record.write(0);
        record.write(body.length >> 8);
        record.write(body.length);
        record.write(body, 0, body.length);
        return record.toByteArray();
    }

    static int id(File file) {
        return Integer.parseInt(file.getName().replace(".txt", ""));
    }

    static String checkValue(Element e) {
        return e.hasAttr("value") ? e.attr("value") : "on";
    }

    static String optionValue(Element option) {
        return option.hasAttr("value") ? option.attr("value") : option.text();
    }

    /** The file that an address names: its path below the folder, index.html for a bare host. */
    Document load(String address) throws IOException {
        String path = URI.create(address).getPath();
        if ("/search".equals(path)) {
            return search(URI.create(address).getQuery().substring(2));
        }
        if (path != null && path.matches("(?i).*\\.(png|gif|jpe?g)")) {
            // an image's address: a page of the image alone
            return Jsoup.parse("<title>" + path.substring(path.lastIndexOf('/') + 1) + "</title><img src=\"" + path.substring(1) + "\">", address);
        }
        File file = new File(folder, path == null || path.equals("/") || path.isEmpty() ? "index.html" : path);
        if (!file.isFile()) {
            file = new File(folder, file.getName());
        }
        if (!file.isFile()) {
            return Jsoup.parse("<title>Not found</title><p>No page at " + address + "</p>");
        }
        return Jsoup.parse(file, "UTF-8", address);
    }

    /** A page of links to the folder's pages whose text holds every word of the query. */
    Document search(String query) throws IOException {
        StringBuilder html = new StringBuilder("<title>Search: " + query + "</title><p>Pages with " + query + ":</p>");
        File[] files = folder.listFiles((d, n) -> n.endsWith(".html"));
        java.util.Arrays.sort(files);
        for (File f : files) {
            Document doc = Jsoup.parse(f, "UTF-8");
            String text = (doc.title() + " " + doc.text()).toLowerCase();
            boolean all = true;
            for (String word : query.toLowerCase().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                html.append("<p><a href=\"/").append(f.getName()).append("\">").append(doc.title()).append("</a></p>");
            }
        }
        return Jsoup.parse(html.toString(), BASE);
    }

    /** Lays out one document in a single column and writes its records. */
    final class Layout {
        final Client client;
        final Map<String, String> submitted;
        final Records body = new Records();
        final Records images = new Records();
        final List<Integer> colors = new ArrayList<>();
        int x = 4, y = 4, linkId = 1, fieldId = 1, headSize;
        Element form;
        // A form's text and password fields and its submit button share one id (from 1000), the
        // key under which the client offers to keep the name and password it sent (op 4/5 fill them in).
        int formId;

        Layout(Client client, Map<String, String> submitted) {
            this.client = client;
            this.submitted = submitted;
            client.items = new ArrayList<>();
            client.focused = null;
        }

        byte[] render(Document doc) {
            colors.add(0x000000);
            colors.add(0xFFFFFF);
            body.op(19).num(lineHeight * 2).num(0);
            if (submitted != null) {
                for (Map.Entry<String, String> e : submitted.entrySet()) {
                    words(e.getKey() + " = " + e.getValue(), null);
                    newline();
                }
            }
            walk(doc.body());
            // The page's own "add to favorites" item (op 9), handled by the client itself.
            newline();
            color(0x0000CC);
            body.op(9).num(x * 2).num((y + baseline) * 2).num(0).num(0).bytes("[Add to Favorites]").num(0);
            color(0x000000);
            y += lineHeight;
            newline();
            int height = y + 4;
            Records page = new Records();
            // The page goes after the one it was asked from (its later pages are dropped). Op 38, before
            // op 1, gives its id and the last id; the client keeps its pages by these ids for Back and Forward.
            while (client.urls.size() > client.pageId + 1) {
                client.urls.remove(client.urls.size() - 1);
                client.pages.remove(client.pages.size() - 1);
            }
            client.pageId = client.urls.size();
            client.urls.add(client.url);
            client.pages.add(client.items);
            page.op(38).num(client.pageId).num(client.pageId);
            page.op(1).num(0).num(1000 + images.size()).num(0);
            page.op(3).bytes(client.url).bytes(doc.title()).num(0).num(0);
            page.op(28).num(client.pageId + 1).num(0).num(0).num(pageWidth * 2).num(height * 2).num(pageWidth * 2).num(height * 2).num(0);
            // colour 0 black for text; colour 1, the page background, fills the page first
            page.op(18).num(0).num(0x000000).op(18).num(1).num(0xFFFFFF);
            page.op(20).num(0).num(0).num(pageWidth * 2).num(height * 2).op(18).num(0);
            headSize = page.size();
            page.append(body).append(images);
            page.op(16);
            return page.toByteArray();
        }

        void color(int rgb) {
            int index = colors.indexOf(rgb);
            body.op(18).num(index < 0 ? colors.size() : index);
            if (index < 0) {
                colors.add(rgb);
                body.num(rgb);
            }
        }

        void newline() {
            if (x > 4) {
                x = 4;
                y += lineHeight;
            }
        }

        void walk(Node node) {
            for (Node child : node.childNodes()) {
                if (child instanceof TextNode) {
                    words(((TextNode) child).text(), null);
                } else if (child instanceof Element) {
                    element((Element) child);
                }
            }
        }

        void element(Element e) {
            String tag = e.tagName();
            boolean block = e.isBlock() || tag.equals("br") || tag.equals("li");
            if (block) {
                newline();
            }
            if (tag.equals("a")) {
                color(0x0000CC);
                words(e.text(), e.attr("href"));
                color(0x000000);
            } else if (tag.equals("input") || tag.equals("textarea")) {
                input(e);
            } else if (tag.equals("select")) {
                select(e);
            } else if (tag.equals("img")) {
                image(e);
            } else if (tag.equals("video") || tag.equals("audio")) {
                // op 42: mode 0 a video item, mode 3 an audio item; the player asks "<GV>" for its clip
                newline();
                int h = tag.equals("video") ? 110 : 56;
                body.op(42).num(tag.equals("video") ? 0 : 3).num(x * 2).num(y * 2).num((pageWidth - 8) * 2).num(h * 2)
                    .bytes(e.attr("src"));
                y += h + 2;
            } else if (tag.equals("form")) {
                form = e;
                formId = 1000 + fieldId++;
                walk(e);
                form = null;
            } else if (!tag.equals("script") && !tag.equals("style")) {
                walk(e);
            }
            if (block) {
                newline();
            }
        }

        /** Text, wrapped at the page width, one op 8 (or op 89 for a link) per line piece. */
        void words(String text, String href) {
            StringBuilder line = new StringBuilder();
            int startX = x;
            for (String word : text.split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                int w = (word.length() + 1) * charWidth;
                if (x + w > pageWidth && x > 4) {
                    piece(line.toString(), startX, href);
                    line.setLength(0);
                    newline();
                    startX = x;
                }
                line.append(word).append(' ');
                x += w;
            }
            piece(line.toString(), startX, href);
        }

        void piece(String text, int at, String href) {
            text = text.trim();
            if (text.isEmpty()) {
                return;
            }
            if (href == null) {
                body.op(8).num(at * 2).num((y + baseline) * 2).num(0).num(0).bytes(text).num(0);
                return;
            }
            // a plain link (op 10): the click comes back as <mc,..> and is hit-tested here
            body.op(10).num(at * 2).num((y + baseline) * 2).num(0).num(0).bytes(text).num(0);
            keep(at, text.length() * charWidth, lineHeight).href = href;
        }

        Item keep(int at, int w, int h) {
            Item item = new Item();
            item.x = at;
            item.y = y;
            item.w = w;
            item.h = h;
            client.items.add(item);
            return item;
        }

        void input(Element e) {
            String type = e.tagName().equals("textarea") ? "textarea" : e.attr("type").toLowerCase();
            if (type.equals("submit") || type.equals("button")) {
                String label = "[" + (e.hasAttr("value") ? e.attr("value") : "Submit") + "]";
                color(0x0000CC);
                body.op(89).num(x * 2).num((y + baseline) * 2).num(form != null ? formId : linkId++).num(0).num(0).bytes(label).num(0);
                color(0x000000);
                keep(x, label.length() * charWidth, lineHeight).form = form;
                x += (label.length() + 1) * charWidth;
                return;
            }
            if (type.equals("hidden")) {
                return;
            }
            if (type.equals("checkbox") || type.equals("radio")) {
                // op 26 check box, op 27 radio button: bytes group name, x, y (box top + 2), checked; 9 px, in the line
                body.op(type.equals("checkbox") ? 26 : 27).bytes(e.attr("name")).num(x * 2).num((y + 5) * 2)
                    .num(e.hasAttr("checked") ? 1 : 0);
                Item item = keep(x, 9, 9);
                item.field = e;
                item.form = form;
                item.value = e.hasAttr("checked") ? checkValue(e) : "";
                x += 9 + charWidth;
                return;
            }
            newline();
            int w = pageWidth - 8, h = type.equals("textarea") ? lineHeight * 3 : lineHeight + 4;
            String value = type.equals("textarea") ? e.text() : e.attr("value");
            int max = e.hasAttr("maxlength") ? Integer.parseInt(e.attr("maxlength")) : 100;
            if (type.equals("password")) {
                body.op(5).num(x * 2).num(y * 2).num(w * 2).num(h * 2).num(form != null ? formId : fieldId++).num(max).bytes(value);
            } else if (type.equals("file")) {
                // op 74: the file name box and its browse button (text), which opens the file browser
                body.op(74).num(x * 2).num(y * 2).num(w * 2).num(h * 2).bytes("Browse").bytes(value);
            } else if (type.equals("textarea")) {
                byte[] text = value.getBytes(StandardCharsets.UTF_8);
                body.op(6).num(x * 2).num(y * 2).num(w * 2).num(h * 2).num(max).num(0).num(text.length + 2);
                body.raw(text).num(0).raw(new byte[2]);
            } else {
                body.op(4).num(x * 2).num(y * 2).num(w * 2).num(h * 2).num(form != null ? formId : fieldId++).num(max).bytes(value).num(0);
            }
            Item item = keep(x, w, h);
            item.field = e;
            item.form = form;
            item.value = value;
            y += h + 2;
        }

        /** A select: a drop-down (op 25, chosen as <dm,n>), or with size > 1 a list box (op 24, <lm,n>). */
        void select(Element e) {
            newline();
            List<Element> options = e.select("option");
            Records list = new Records();
            int selected = 0;
            for (int i = 0; i < options.size(); i++) {
                // an item: a lead byte, the name, no events (count 0), a trailing byte
                list.op(0).bytes(options.get(i).text()).num(0).op(0);
                if (options.get(i).hasAttr("selected")) {
                    selected = i;
                }
            }
            int rows = e.hasAttr("size") ? Integer.parseInt(e.attr("size")) : 1;
            int w = pageWidth - 8, h = rows > 1 ? rows * lineHeight + 2 : lineHeight + 4;
            if (rows > 1) {
                body.op(24).num(x * 2).num(y * 2).num(w * 2).num(h * 2).num(0).num(selected + 1).bytes(list.toByteArray());
            } else {
                body.op(25).num(x * 2).num(y * 2).num(w * 2).num(h * 2).num(selected).bytes(list.toByteArray());
            }
            Item item = keep(x, w, h);
            item.field = e;
            item.form = form;
            item.value = options.isEmpty() ? "" : optionValue(options.get(selected));
            y += h + 2;
        }

        void image(Element e) {
            File file = new File(folder, e.attr("src"));
            byte[] data;
            int w, h;
            try {
                data = Files.readAllBytes(file.toPath());
                w = (data[16] & 0xFF) << 24 | (data[17] & 0xFF) << 16 | (data[18] & 0xFF) << 8 | data[19] & 0xFF;
                h = (data[20] & 0xFF) << 24 | (data[21] & 0xFF) << 16 | (data[22] & 0xFF) << 8 | data[23] & 0xFF;
                if (client.fitWidth > 0 || client.fitHeight > 0) {
                    double scale = Math.min(client.fitWidth > 0 ? (client.fitWidth - 8.0) / w : Double.MAX_VALUE,
                        client.fitHeight > 0 ? (double) client.fitHeight / h : Double.MAX_VALUE);
                    w = Math.max(1, (int) (w * scale));
                    h = Math.max(1, (int) (h * scale));
                    java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                    scaled.getGraphics().drawImage(javax.imageio.ImageIO.read(file).getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(scaled, "png", png);
                    data = png.toByteArray();
                }
            } catch (IOException ex) {
                words("[" + e.attr("alt") + "]", null);
                return;
            }
            newline();
            long id = linkId++;
            keep(x, w, h).src = e.attr("src");
            body.op(13).num(id).num(x * 2).num(y * 2);
            images.op(12).num(0).num(0).num(w).num(h).num(id).bytes(data);
            y += h + 2;
        }
    }

    /** Writes records: op bytes, varints (7 bits a byte, last byte with bit 7 set), byte strings. */
    static final class Records extends ByteArrayOutputStream {
        Records op(int op) {
            write(op);
            return this;
        }

        Records num(long value) {
            int shift = 0;
            while (value >>> (shift + 7) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                write((int) (value >>> shift) & 0x7F);
            }
            write((int) (value & 0x7F) | 0x80);
            return this;
        }

        Records raw(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Records bytes(byte[] data) {
            return num(data.length).raw(data);
        }

        Records bytes(String text) {
            return bytes(text.getBytes(StandardCharsets.UTF_8));
        }

        Records append(Records other) {
            return raw(other.toByteArray());
        }
    }
}
