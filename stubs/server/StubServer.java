// Stand-in for the app's backend (catalogue, book search, product search, subscription validation, login,
// news feeds, contacts, book files), which cannot be had: a small JDK HTTP server on 127.0.0.1 that answers
// from the files in stubs/server/data/ (a path relative to the working directory, the project folder).
// Start: java -cp <classes and jars> server.StubServer [port, default 8765]; in-process: StubServer.start(port).
//
//   GET  /backend/app/{appId}/search/editions?searchterm=&page=&pageSize=   the books of data/catalogue.json
//        whose title or page PDFs hold the term (case-insensitive), newest validFrom first; page counts from 0;
//        a book's pages are downloads/seite_1.pdf, seite_2.pdf, .. in the folder of its downloadUrl
//   GET  /backend/app/{appId}/productsearch/text?searchTerm=   the products of data/backend/products.json with
//        that article number, else those holding every word of the term in title, shortText or longText
//   POST /backend/subscriptions   basic auth of the store account and form field "data", the subscription XML
//        (<subscriptions><login><username/><password/>..</login><catalogs><catalog id=..>..); every catalog
//        answers access false (no shipped data grants a subscription) unless a test's own call to
//        grantSubscription(user, subscriptionId) gave the user one of the book's subscriptions; success false
//        for a wrong user
//   GET  /backend/login?user=&password=&app=&version=   {"success":true,"permissions":{..}} for a user of
//        data/backend/users.json, else 401 {"success":false,"message":..}
//   GET  /<path>   the file data/<path> (catalogue, feeds, contacts, images); a missing <folder>/<name>.zip is
//        the zip of that book folder's files (xml/, downloads/, media/ ..); nothing under data/backend/ is served
//
// data/backend/users.json: {"store": {"username": .., "password": ..}, "users": [{"name": .., "password": ..,
//   "permissions": {"pro": "1"}}]}
// data/backend/products.json: {"products": [{"articlenumber", "title", "shortText", "longText", "image",
//   "hotspots": [{"editionCustomId": "katalog2024", "pageIndex": 1}]}]}; pageIndex counts from 0, the edition's
//   title and image come from the catalogue. Relative image URLs are answered absolute against the request's host.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StubServer {

    static final Path DATA = Paths.get("stubs/server/data").toAbsolutePath().normalize();
    static final String CATALOGUE = "catalogue.json";
    /** The system property holding the granted subscriptions, a "user:subscriptionId" line each. */
    static final String GRANTS = "stub.server.grants";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + DATA);
    }

    /** Port 0 takes a free port; the returned server tells which. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.matches("/backend/app/[^/]+/search/editions")) {
                sendJson(exchange, 200, searchEditions(query, base));
            } else if (path.matches("/backend/app/[^/]+/productsearch/text")) {
                sendJson(exchange, 200, searchProducts(query.getOrDefault("searchTerm", ""), base));
            } else if (path.equals("/backend/subscriptions") && exchange.getRequestMethod().equals("POST")) {
                validateSubscriptions(exchange);
            } else if (path.equals("/backend/login")) {
                login(exchange, query);
            } else {
                Path file = DATA.resolve(path.substring(1)).normalize();
                if (!file.startsWith(DATA) || path.startsWith("/backend/")) {
                    send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else if (!Files.isRegularFile(file) && path.endsWith(".zip") && Files.isDirectory(file.getParent())) {
                    send(exchange, 200, "application/zip", zip(file.getParent()));
                } else if (!Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(file.toString());
                    send(exchange, 200, type != null ? type : file.toString().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("message", String.valueOf(e));
            sendJson(exchange, 500, error);
        }
    }

    /** Matching books, newest validFrom first, pageSize of them from page * pageSize on. */
    static JsonObject searchEditions(Map<String, String> query, String base) throws IOException {
        String term = query.getOrDefault("searchterm", "").trim().toLowerCase(Locale.ROOT);
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "3"));
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement book : read(CATALOGUE).getAsJsonArray("books")) {
            books.add(book.getAsJsonObject());
        }
        books.sort((a, b) -> string(b, "validFrom").compareTo(string(a, "validFrom")));
        JsonArray results = new JsonArray();
        for (JsonObject book : books) {
            JsonArray passages = new JsonArray();
            List<String> pages = term.isEmpty() ? List.of() : pageTexts(book);
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                String text = pages.get(pageIndex);
                String lower = text.toLowerCase(Locale.ROOT);
                for (int at = lower.indexOf(term); at >= 0; at = lower.indexOf(term, at + term.length())) {
                    JsonObject passage = new JsonObject();
                    passage.addProperty("pageIndex", pageIndex);
                    passage.addProperty("extract", text.substring(Math.max(0, at - 40), Math.min(text.length(), at + term.length() + 40)).trim());
                    passages.add(passage);
                }
            }
            if (!term.isEmpty() && (passages.size() > 0 || string(book, "title").toLowerCase(Locale.ROOT).contains(term))) {
                JsonObject result = new JsonObject();
                result.addProperty("customId", string(book, "id"));
                result.addProperty("title", string(book, "title"));
                result.addProperty("image", absolute(base + CATALOGUE, string(book, "cover")));
                result.addProperty("validFrom", string(book, "validFrom").replace("-", ""));
                result.add("textPassages", passages);
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("hasMoreResults", (page + 1) * pageSize < results.size());
        JsonArray pageResults = new JsonArray();
        for (int i = page * pageSize; i < Math.min(results.size(), (page + 1) * pageSize); i++) {
            pageResults.add(results.get(i));
        }
        answer.add("results", pageResults);
        return answer;
    }

    /** Text of each page, whitespace collapsed: downloads/seite_1.pdf, seite_2.pdf, .. in the folder of the book's archive. */
    static List<String> pageTexts(JsonObject book) throws IOException {
        List<String> pages = new ArrayList<>();
        Path folder = DATA.resolve(URI.create("/" + CATALOGUE).resolve(string(book, "downloadUrl")).getPath().substring(1)).getParent().resolve("downloads");
        for (Path pdf; Files.isRegularFile(pdf = folder.resolve("seite_" + (pages.size() + 1) + ".pdf")); ) {
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                pages.add(new PDFTextStripper().getText(document).replaceAll("\\s+", " ").trim());
            }
        }
        return pages;
    }

    /** A book's archive: the files of its folder (xml/, downloads/, media/ ..) as the reader lays them out. */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    static JsonObject searchProducts(String term, String base) throws IOException {
        JsonArray products = read("backend/products.json").getAsJsonArray("products");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement product : products) {
            if (string(product.getAsJsonObject(), "articlenumber").equals(term.trim())) {
                found.add(product.getAsJsonObject());
            }
        }
        String[] words = term.trim().toLowerCase(Locale.ROOT).split("\\s+");
        boolean byNumber = !found.isEmpty();
        for (int i = 0; !byNumber && !term.isBlank() && i < products.size(); i++) {
            JsonObject product = products.get(i).getAsJsonObject();
            String text = (string(product, "title") + " " + string(product, "shortText") + " " + string(product, "longText")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(product);
            }
        }
        Map<String, JsonObject> books = new HashMap<>();
        for (JsonElement book : read(CATALOGUE).getAsJsonArray("books")) {
            books.put(string(book.getAsJsonObject(), "id"), book.getAsJsonObject());
        }
        JsonArray results = new JsonArray();
        for (JsonObject product : found) {
            JsonObject result = product.deepCopy();
            result.addProperty("image", absolute(base, string(product, "image")));
            JsonArray hotspots = new JsonArray();
            for (JsonElement element : product.has("hotspots") ? product.getAsJsonArray("hotspots") : new JsonArray()) {
                JsonObject hotspot = element.getAsJsonObject().deepCopy();
                JsonObject book = books.get(string(hotspot, "editionCustomId"));
                if (book != null) {
                    hotspot.addProperty("editionTitle", string(book, "title"));
                    hotspot.addProperty("editionImage", absolute(base + CATALOGUE, string(book, "cover")));
                    hotspots.add(hotspot);
                }
            }
            result.add("hotspots", hotspots);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("products", results);
        return answer;
    }

    /** A test's own grant of a subscription to a user, kept JVM-wide (each Robolectric sandbox loads this class anew). */
    public static void grantSubscription(String user, String subscriptionId) {
        System.setProperty(GRANTS, System.getProperty(GRANTS, "") + user + ":" + subscriptionId + "\n");
    }

    /** Takes back every grant; called when a test starts. */
    public static void clearGrants() {
        System.clearProperty(GRANTS);
    }

    static void validateSubscriptions(HttpExchange exchange) throws Exception {
        JsonObject data = read("backend/users.json");
        JsonObject store = data.getAsJsonObject("store");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((string(store, "username") + ":" + string(store, "password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String xml = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("data", "");
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        JsonObject user = user(data, text(document, "username"), text(document, "password"));
        Map<String, JsonObject> books = new HashMap<>();
        for (JsonElement book : read(CATALOGUE).getAsJsonArray("books")) {
            books.put(string(book.getAsJsonObject(), "id").toLowerCase(Locale.ROOT), book.getAsJsonObject());
        }
        JsonArray validations = new JsonArray();
        NodeList catalogs = document.getElementsByTagName("catalog");
        for (int i = 0; user != null && i < catalogs.getLength(); i++) {
            String id = ((Element) catalogs.item(i)).getAttribute("id");
            JsonObject book = books.get(id.toLowerCase(Locale.ROOT));
            boolean access = false;
            for (JsonElement subscription : book != null && book.has("subscriptions") ? book.getAsJsonArray("subscriptions") : new JsonArray()) {
                access |= Arrays.asList(System.getProperty(GRANTS, "").split("\n")).contains(string(user, "name") + ":" + subscription.getAsString());
            }
            JsonObject validation = new JsonObject();
            validation.addProperty("id", id);
            validation.addProperty("access", access);
            validations.add(validation);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", user != null);
        answer.add("validationList", new JsonObject());
        answer.getAsJsonObject("validationList").add("validations", validations);
        sendJson(exchange, 200, answer);
    }

    static void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject user = user(read("backend/users.json"), query.get("user"), query.get("password"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", user != null);
        if (user != null) {
            answer.add("permissions", user.getAsJsonObject("permissions"));
        } else {
            answer.addProperty("message", "Benutzername oder Passwort ist falsch.");
        }
        sendJson(exchange, user != null ? 200 : 401, answer);
    }

    /** The user of that name and password, else null. */
    static JsonObject user(JsonObject data, String name, String password) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user.getAsJsonObject(), "name").equals(name) && string(user.getAsJsonObject(), "password").equals(password)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    static String absolute(String base, String url) {
        return url.isEmpty() ? url : URI.create(base).resolve(url).toString();
    }

    static JsonObject read(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA.resolve(name), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
