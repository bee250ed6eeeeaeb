/*
 * Stand-in for the web file store, the server side that the applets download from, upload to and
 * sync with, which is not in this repository. It serves a folder at http://localhost:PORT/files,
 * on the loopback address only. Files live on disk; the version history of each name is kept in
 * memory, and a file or folder found on disk, never written here, is version 1 dated by its
 * modification time. Cookies are accepted as they come: sign-in is not rebuilt.
 *
 * java -cp target/classes server.FileServer PORT DIR
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.cymerel.Hex;
import net.sf.cymerel.JSON;

public class FileServer implements HttpHandler {
    private static final String CONTEXT = "/files";
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");

    private final File root;
    /** Versions of each path below the root, oldest first */
    private final Map<String, List<Map<String, Object>>> history = new HashMap<String, List<Map<String, Object>>>();

    public FileServer(File root) {
        this.root = root;
    }

    /** Serves dir at http://localhost:port/files; port 0 takes a free port */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, new FileServer(dir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://localhost:" + server.getAddress().getPort() + CONTEXT);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = path(exchange.getRequestURI().getPath().substring(CONTEXT.length()));
            String method = exchange.getRequestMethod();
            File file = new File(root, path != null ? path : "");
            if (path == null)
                send(exchange, 403, null, new byte[0]);
            else if (!file.exists() && !method.equals("POST"))
                send(exchange, 404, null, new byte[0]);
            else if (method.equals("GET") && file.isDirectory())
                send(exchange, 200, "application/json; charset=UTF-8", list(path, file, exchange.getRequestURI().getQuery()));
            else if (method.equals("GET"))
                send(exchange, 200, mimetype(file.getName()), Files.readAllBytes(file.toPath()));
            else if (method.equals("POST"))
                post(exchange, path);
            else if (method.equals("DELETE")) {
                List<Map<String, Object>> versions = versions(path, file);
                boolean dir = file.isDirectory();
                delete(file);
                versions.add(version(versions.size() + 1, System.currentTimeMillis() / 1000, file, dir));
                history.put(path, versions);
                send(exchange, 200, null, new byte[0]);
            }
            else
                send(exchange, 405, null, new byte[0]);
        }
        catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The path below the root without empty segments, or null when it has a .. segment */
    private static String path(String names) {
        StringBuilder path = new StringBuilder();
        for (String name : names.split("/")) {
            if (name.equals(".."))
                return null;
            if (!name.isEmpty())
                path.append(path.length() > 0 ? "/" : "").append(name);
        }
        return path.toString();
    }

    /** The entries of a folder as JSON; the query may ask for deleted=1 and history=1 */
    private byte[] list(String path, File dir, String query) throws Exception {
        String prefix = path.isEmpty() ? "" : path + "/";
        boolean withHistory = query != null && query.contains("history=1");
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (File file : dir.listFiles()) {
            List<Map<String, Object>> versions = versions(prefix + file.getName(), file);
            Map<String, Object> entry = new LinkedHashMap<String, Object>(versions.get(versions.size() - 1));
            entry.put("name", file.getName());
            if (!file.isDirectory()) {
                entry.put("mimetype", mimetype(file.getName()));
                if (withHistory)
                    entry.put("versions", versions);
            }
            entries.add(entry);
        }
        if (query != null && query.contains("deleted=1")) {
            for (Map.Entry<String, List<Map<String, Object>>> item : history.entrySet()) {
                String name = item.getKey().substring(item.getKey().lastIndexOf('/') + 1);
                List<Map<String, Object>> versions = item.getValue();
                if (item.getKey().equals(prefix + name) && versions.get(versions.size() - 1).containsKey("deleted")) {
                    Map<String, Object> entry = new LinkedHashMap<String, Object>(versions.get(versions.size() - 1));
                    entry.put("name", name);
                    if (withHistory && !entry.containsKey("directory"))
                        entry.put("versions", versions);
                    entries.add(entry);
                }
            }
        }
        return JSON.encode(entries).getBytes(StandardCharsets.UTF_8);
    }

    /** Stores the part file of a multipart form as a new version; with extract=1 a zip archive is unpacked */
    private void post(HttpExchange exchange, String path) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char and back
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<String, String>();
        for (int start = body.indexOf(delimiter); start >= 0 && !body.startsWith("--", start + delimiter.length()); ) {
            int content = body.indexOf("\r\n\r\n", start) + 4;
            int end = body.indexOf(delimiter, content);
            Matcher name = PART_NAME.matcher(body.substring(start, content));
            if (name.find())
                parts.put(name.group(1), body.substring(content, end));
            start = end;
        }
        byte[] data = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
        if ("1".equals(parts.get("extract")) && parts.get("file").startsWith("PK\3\4")) {
            String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = path(dir + entry.getName());
                if (name != null && !entry.isDirectory())
                    store(name, zip.readAllBytes());
            }
        }
        else
            store(path, data);
        send(exchange, 201, null, new byte[0]);
    }

    /** Writes content at path as its new version, making the folders it needs */
    private void store(String path, byte[] content) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        for (int pos = path.indexOf('/'); pos >= 0; pos = path.indexOf('/', pos + 1)) {
            File dir = new File(root, path.substring(0, pos));
            if (!dir.exists()) {
                List<Map<String, Object>> versions = versions(path.substring(0, pos), dir);
                dir.mkdir();
                versions.add(version(versions.size() + 1, now, dir, true));
                history.put(path.substring(0, pos), versions);
            }
        }
        File file = new File(root, path);
        List<Map<String, Object>> versions = versions(path, file);
        Files.write(file.toPath(), content);
        versions.add(version(versions.size() + 1, now, file, false));
        history.put(path, versions);
    }

    /** The versions of a path; one found on disk and never written here is version 1 */
    private List<Map<String, Object>> versions(String path, File file) throws Exception {
        List<Map<String, Object>> versions = history.get(path);
        if (versions == null) {
            versions = new ArrayList<Map<String, Object>>();
            if (file.exists())
                versions.add(version(1, file.lastModified() / 1000, file, file.isDirectory()));
        }
        return versions;
    }

    /** A version: the file's current content, or a deletion when it no longer exists */
    private static Map<String, Object> version(int number, long date, File file, boolean dir) throws Exception {
        Map<String, Object> version = new LinkedHashMap<String, Object>();
        version.put("version", number);
        version.put("date", date);
        if (dir)
            version.put("directory", true);
        if (!file.exists())
            version.put("deleted", true);
        else if (!dir) {
            byte[] content = Files.readAllBytes(file.toPath());
            version.put("size", content.length);
            version.put("md5", Hex.toHexString(MessageDigest.getInstance("MD5").digest(content), 0, false));
            version.put("sha1", Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(content), 0, false));
        }
        return version;
    }

    private static String mimetype(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static void delete(File file) {
        if (file.isDirectory())
            for (File f : file.listFiles())
                delete(f);
        file.delete();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
