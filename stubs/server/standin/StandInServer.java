package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls on the hosts of stubs/server/hosts: the store and library
 * web services (XML rows and attributes, the JSON of app_series_file_list.asp and insert.php,
 * plain bodies), the licence server, the billing server and the file servers (book, preview and
 * cover files). It listens on 127.0.0.1 (or the standin.address property), port 80 (http) and 443 (https, certificate made by
 * keytool at build time for those names), and answers from a data folder the run fills:
 *
 * <pre>
 * files/PATH             book, preview and font files, by URL path on any file host
 * covers/NAME            cover images, by file name, on the bookimg, serialimg and covers hosts
 * books/BOOK_NUM.txt     book_view.asp row; its preview_url / prelisten_url answer the preview checks
 * samples.txt            xml_auto_free_list.asp rows
 * orders/ORDER_NUM.txt   b2c_order_book_file_list.asp rows (ORDER_NUM-SERIAL_NUM.txt with serial_num)
 * lends/LEND_NUM.txt     rows of a library lending reply, /mobile/b2b/lend.asp?lend_num=..&amp;view_yn=..
 * series/SERIES_NUM.json app_series_file_list.asp body
 * version.txt            version.asp body: the update page; no file = empty body = up to date
 * devices.log            written here: one line per device / push / TTS registration received,
 *                        and per push call_url (pms host, /push/...) the app calls
 * readinfo/MEMBER/BOOK-SPLIT-FILETYPE.txt  reading info uploaded for a member and book (rows; see
 *                        the reading-info block: member_book_file_input / _list / _delete.asp)
 * </pre>
 *
 * A rows file holds one row a line as name=value pairs joined by '&amp;' (values URL-encoded).
 * The licence pages (kpc/certificate*.asp, order_book_check.asp) and every lend-info path
 * (/lend/...) always refuse; billing answers unpaid and refuses every cart, payment, free ticket
 * and password. Anything else is 404.
 */
public final class StandInServer {
    /** error_num of every licence refusal (not 0 and not a device-count code). */
    public static final String LICENCE_REFUSED = "9001";
    /** error_num of every billing refusal. */
    public static final String BILLING_REFUSED = "9002";

    private final File data;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public StandInServer(File data) {
        this.data = data;
    }

    public void start(File keystore, char[] password) throws Exception {
        data.mkdirs();
        InetAddress local = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0)
                query = (query == null ? "" : query + "&") + new String(body, StandardCharsets.UTF_8);
            answer(exchange, host, path, params(query));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (order(ex, name, q) || readInfo(ex, name, q) || pushOpened(ex, host, path, q))
            return;
        switch (name) {
            // licence: no download URL is ever handed out
            case "certificate.asp":
            case "certificate_serial.asp":
            case "order_book_check.asp":
                xml(ex, 200, "<root><row error_num=\"" + LICENCE_REFUSED + "\" user_id=\"\" download_url=\"\" cert_url=\"\" expire_date=\"\"/></root>");
                return;
            // content
            case "b2c_order_book_file_list.asp": {
                String serial = q.get("serial_num");
                rows(ex, "", read("orders/" + q.get("order_num") + (serial == null || serial.isEmpty() ? "" : "-" + serial) + ".txt"));
                return;
            }
            case "lend.asp":
                rows(ex, " view_yn=\"" + esc(q.getOrDefault("view_yn", "N")) + "\"", read("lends/" + q.get("lend_num") + ".txt"));
                return;
            case "xml_auto_free_list.asp":
                rows(ex, "", read("samples.txt"));
                return;
            case "book_view.asp":
                rows(ex, "", read("books/" + q.get("book_num") + ".txt"));
                return;
            case "b2b_preview_check.asp":
                previewCheck(ex, q.get("book_num"), "preview_url");
                return;
            case "prelisten_url_check.asp":
                previewCheck(ex, q.get("book_num"), "prelisten_url");
                return;
            case "app_series_file_list.asp": {
                File series = new File(data, "series/" + q.get("series_num") + ".json");
                if (series.isFile())
                    send(ex, 200, "application/json; charset=utf-8", Files.readString(series.toPath()));
                else
                    send(ex, 404, "text/plain", "no series");
                return;
            }
            case "version.asp": {
                File version = new File(data, "version.txt");
                send(ex, 200, "text/plain; charset=utf-8", version.isFile() ? Files.readString(version.toPath()).trim() : "");
                return;
            }
            case "device_input.asp":
            case "device_member_input.asp":
            case "app_tts_input.asp":
                log(host + path, q);
                xml(ex, 200, "<root><row error_num=\"0\"/></root>");
                return;
            case "insert.php":
                log(host + path, q);
                send(ex, 200, "application/json; charset=utf-8", "{\"success\":\"true\"}");
                return;
            // billing: nothing is paid
            case "b2c_order_next.asp":
                xml(ex, 200, "<root>" + elements(q, "book_num", "serial_num", "split_num", "file_type", "series_num")
                        + "<sell_yn>N</sell_yn><sell_able_yn>Y</sell_able_yn><own_able_yn>Y</own_able_yn>"
                        + "<price>1000</price><own_price>1000</own_price><bookcash>0</bookcash><savemoney>0</savemoney><gift_card>0</gift_card><sell_type>" + esc(q.getOrDefault("service_type", "buy"))
                        + "</sell_type></root>");
                return;
            case "b2c_order_cart.asp":
            case "b2c_order_process.asp":
            case "b2c_order_freeticket.asp":
                xml(ex, 200, "<root><error_num>" + BILLING_REFUSED + "</error_num><error_message>결제할 수 없습니다.</error_message></root>");
                return;
            case "member_coupon_list.asp":
                xml(ex, 200, "<root><couponList/></root>");
                return;
            case "coupon_discount.asp":
                xml(ex, 200, "<root><coupon_discount_amount>0</coupon_discount_amount></root>");
                return;
            case "validate_password.asp":
                xml(ex, 200, "<root><row validate=\"" + BILLING_REFUSED + "\"/></root>");
                return;
        }
        // lend info, licences and contents of library lending: always refused
        if (path.startsWith("/lend/")) {
            xml(ex, path.endsWith("lendinfo.asp") ? 200 : 403, "<error><code>" + LICENCE_REFUSED + "</code><desc>대출 정보를 줄 수 없습니다.</desc></error>");
            return;
        }
        if (host.startsWith("covers.") || host.startsWith("serialcovers.") || host.startsWith("bookimg.") || host.startsWith("serialimg.")) {
            file(ex, new File(data, "covers/" + name));
            return;
        }
        if (!host.startsWith("www.") && !name.endsWith(".asp") && !name.endsWith(".php")) {
            file(ex, new File(data, "files" + path));
            return;
        }
        send(ex, 404, "text/plain", "not found");
    }

    private void previewCheck(HttpExchange ex, String bookNum, String attribute) throws IOException {
        List<Map<String, String>> book = read("books/" + bookNum + ".txt");
        String url = book.isEmpty() ? null : book.get(0).get(attribute);
        xml(ex, 200, "<root><row preview_yn=\"" + (url == null ? "N" : "Y") + "\" url=\"" + esc(url == null ? "" : url) + "\"/></root>");
    }

    private void file(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "no file");
            return;
        }
        SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", gmt.format(new Date(file.lastModified())));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void rows(HttpExchange ex, String rootAttributes, List<Map<String, String>> rows) throws IOException {
        StringBuilder xml = new StringBuilder("<root").append(rootAttributes).append('>');
        for (Map<String, String> row : rows) {
            xml.append("<row");
            for (Map.Entry<String, String> attribute : row.entrySet())
                xml.append(' ').append(attribute.getKey()).append("=\"").append(esc(attribute.getValue())).append('"');
            xml.append("/>");
        }
        xml(ex, 200, xml.append("</root>").toString());
    }

    private static String elements(Map<String, String> q, String... names) {
        StringBuilder xml = new StringBuilder();
        for (String name : names)
            if (q.get(name) != null)
                xml.append('<').append(name).append('>').append(esc(q.get(name))).append("</").append(name).append('>');
        return xml.toString();
    }

    private List<Map<String, String>> read(String relative) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        File file = new File(data, relative);
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath()))
                if (!line.isBlank())
                    rows.add(params(line.trim()));
        return rows;
    }

    private synchronized void log(String what, Map<String, String> q) throws IOException {
        Files.writeString(new File(data, "devices.log").toPath(), what + " " + q + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    map.put(key, value);
                }
            }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // --- Orders of the next volume ---------------------------------------------------
    // offers/NUM-next.txt, offers/NUM-prev.txt: one row, the elements of the b2c_order_next.asp
    //     reply for the item after / before book or serial NUM (otherwise the reply above);
    // coupons.txt: rows member_coupon_num, name, discount: member_coupon_list.asp and
    //     coupon_discount.asp (otherwise no coupons);
    // billing/paid.txt: written by a test alone: the cart and the password check accept and
    //     b2c_order_process.asp answers these rows (the items bought); without it billing refuses.

    private boolean order(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        List<Map<String, String>> paid = read("billing/paid.txt");
        switch (name) {
            case "b2c_order_next.asp": {
                String num = q.get("serial_num") != null ? q.get("serial_num") : q.get("book_num");
                List<Map<String, String>> offer = read("offers/" + num + "-" + q.get("flag") + ".txt");
                if (offer.isEmpty())
                    return false;
                xml(ex, 200, "<root>" + elements(offer.get(0), offer.get(0).keySet().toArray(new String[0])) + "</root>");
                return true;
            }
            case "member_coupon_list.asp": {
                StringBuilder list = new StringBuilder("<root><couponList>");
                for (Map<String, String> coupon : read("coupons.txt"))
                    list.append("<coupon member_coupon_num=\"").append(esc(coupon.get("member_coupon_num"))).append("\">")
                            .append(esc(coupon.get("name"))).append("</coupon>");
                xml(ex, 200, list.append("</couponList></root>").toString());
                return true;
            }
            case "coupon_discount.asp":
                for (Map<String, String> coupon : read("coupons.txt"))
                    if (coupon.get("member_coupon_num").equals(q.get("member_coupon_num"))) {
                        xml(ex, 200, "<root><coupon_discount_amount>" + esc(coupon.get("discount")) + "</coupon_discount_amount></root>");
                        return true;
                    }
                return false;
            case "b2c_order_cart.asp":
                if (paid.isEmpty())
                    return false;
                xml(ex, 200, "<root><error_num>0</error_num></root>");
                return true;
            case "validate_password.asp":
                if (paid.isEmpty())
                    return false;
                xml(ex, 200, "<root><row validate=\"Y\"/></root>");
                return true;
            case "b2c_order_process.asp":
                if (paid.isEmpty())
                    return false;
                rows(ex, "", paid);
                return true;
            default:
                return false;
        }
    }

    // ---- reading-info sync ------------------------------------------------------------
    // readinfo/MEMBER/BOOK-SPLIT-FILETYPE.txt holds what was uploaded for one member and book, one
    // row a line (the attributes the list reply gives). member_book_file_input.asp stores a row: a
    // last-read position (scrapFlag 0) replaces the book's one, a bookmark, highlight or memo
    // replaces the row of the same kind at the same place (file_name, start_index, end_index), and
    // migration=3 turns the highlight there into a memo; the reply names the row (num).
    // member_book_file_delete.asp removes the row of that kind at that place;
    // member_book_file_list.asp answers the book's rows (only scrapFlag's kind when it is given).

    private static final String[] READINFO_FIELDS = {"scrapFlag", "scrap_date", "file_name", "start_index", "end_index",
            "pen_color", "memo", "scrap_title", "ratio", "OS_info", "deviceKey", "device_name"};

    private synchronized boolean readInfo(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        if (!name.equals("member_book_file_input.asp") && !name.equals("member_book_file_list.asp")
                && !name.equals("member_book_file_delete.asp"))
            return false;
        String member = q.getOrDefault("member_num", "");
        if (member.isEmpty() || member.equals("null")) {
            xml(ex, 200, "<root><row error_num=\"9003\"/></root>");
            return true;
        }
        String relative = "readinfo/" + member.replaceAll("[^A-Za-z0-9_{}-]", "_") + "/"
                + (q.get("book_num") + "-" + q.get("split_num") + "-" + q.get("file_type")).replaceAll("[^A-Za-z0-9_-]", "_") + ".txt";
        List<Map<String, String>> rows = read(relative);
        if (name.equals("member_book_file_list.asp")) {
            String flag = q.get("scrapFlag");
            rows.removeIf(row -> flag != null && !flag.equals(row.get("scrapFlag")));
            rows(ex, "", rows);
            return true;
        }
        boolean migration = "3".equals(q.get("migration"));
        Map<String, String> place = rows.stream().filter(row -> samePlace(row, q, migration)).findFirst().orElse(null);
        if (name.equals("member_book_file_delete.asp")) {
            if (place != null)
                rows.remove(place);
            writeRows(relative, rows);
            xml(ex, 200, "<root><row error_num=\"" + (place == null ? "9004" : "0") + "\"/></root>");
            return true;
        }
        Map<String, String> row = new LinkedHashMap<>();
        long num = place != null ? Long.parseLong(place.get("num")) : nextReadInfoNum();
        row.put("num", String.valueOf(num));
        for (String field : READINFO_FIELDS)
            if (q.get(field) != null)
                row.put(field, q.get(field));
        if (migration)
            row.put("scrapFlag", "3");
        if (place != null)
            rows.set(rows.indexOf(place), row);
        else
            rows.add(row);
        writeRows(relative, rows);
        xml(ex, 200, "<root><row error_num=\"0\" num=\"" + num + "\"/></root>");
        return true;
    }

    /** The stored row an upload or delete names: the book's last-read row, or the same kind at the same place. */
    private static boolean samePlace(Map<String, String> row, Map<String, String> q, boolean migration) {
        String flag = q.getOrDefault("scrapFlag", "");
        if (!flag.equals(row.get("scrapFlag")))
            return false;
        if (flag.equals("0"))
            return true;
        return String.valueOf(q.get("file_name")).equals(String.valueOf(row.get("file_name")))
                && String.valueOf(q.get("start_index")).equals(row.get("start_index"))
                && String.valueOf(q.get("end_index")).equals(row.get("end_index"));
    }

    private long nextReadInfoNum() throws IOException {
        long max = 0;
        File[] members = new File(data, "readinfo").listFiles();
        if (members != null)
            for (File member : members)
                for (File book : member.listFiles())
                    for (Map<String, String> row : read("readinfo/" + member.getName() + "/" + book.getName()))
                        max = Math.max(max, Long.parseLong(row.get("num")));
        return max + 1;
    }

    private void writeRows(String relative, List<Map<String, String>> rows) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map<String, String> row : rows) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> e : row.entrySet())
                line.append(line.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            text.append(line).append('\n');
        }
        File file = new File(data, relative);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text.toString(), StandardCharsets.UTF_8);
    }
    /**
     * The call_url of a push message, which the app calls with its device key when the message
     * arrives: any path under /push/ on a pms host is logged to devices.log and accepted.
     */
    private boolean pushOpened(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        if (!host.startsWith("pms.") || !path.startsWith("/push/"))
            return false;
        log(host + path, q);
        send(ex, 200, "application/json; charset=utf-8", "{\"success\":\"true\"}");
        return true;
    }
    // ---- end of reading-info sync ------------------------------------------------------------

    /** Runs the server alone: java standin.StandInServer DATA_DIR KEYSTORE PASSWORD. */
    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0])).start(new File(args[1]), args[2].toCharArray());
        System.out.println("stand-in server on 127.0.0.1:80 and :443, data " + args[0]);
        Thread.currentThread().join();
    }
}
