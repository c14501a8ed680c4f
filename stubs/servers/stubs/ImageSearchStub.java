/*
 * Stand-in for the photo search service the image search uses (its REST endpoint and its photo
 * host), which cannot be had here: a small HTTP server on 127.0.0.1 (free port) for the tests and
 * the start run. It holds a catalogue of drawn pictures (a thing in a colour, with tags), matches
 * every word of the search text against their tags, and answers in pages. Point the preferences
 * "search_url" and "photo_url" (GameSettings.getSearchUrl / getPhotoUrl) at getSearchUrl() and
 * getPhotoUrl().
 *
 *   GET /services/rest/?method=flickr.photos.search&text=..&per_page=..&page=..
 *       {"stat": "ok", "photos": {"page", "pages", "perpage", "total", "photo": [{id, secret, server, farm}]}}
 *   GET /farm{farm}/{server}/{id}_{secret}_{size}.jpg   the picture, size "m" (small) or "c" (large)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageSearchStub {

    /** Things drawn, each with the group it is also tagged with. */
    public static final String[][] THINGS = {
        { "sun", "nature" }, { "tree", "nature" }, { "flower", "nature" }, { "mountain", "nature" },
        { "fish", "animal" }, { "bird", "animal" }, { "house", "building" }, { "boat", "sea" },
    };
    public static final String[] COLOURS = { "red", "orange", "yellow", "green", "blue", "purple", "pink", "gray" };
    private static final float[] HUES = { 0f, 0.08f, 0.16f, 0.33f, 0.62f, 0.78f, 0.92f, -1f };

    private final HttpServer server;

    public ImageSearchStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getSearchUrl() {
        return base() + "/services/rest/";
    }

    public String getPhotoUrl() {
        return base() + "/farm{farm}/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Picture n of the catalogue: thing n / 8 in colour n % 8; its id is 1000 + n. */
    private static List<String> tags(int n) {
        String[] thing = THINGS[n / COLOURS.length];
        return Arrays.asList(thing[0], thing[1], COLOURS[n % COLOURS.length], "picture");
    }

    private static String secret(int n) {
        return Integer.toHexString(("secret" + n).hashCode());
    }

    private static String serverOf(int n) {
        return String.valueOf(100 + n % 5);
    }

    private static int farmOf(int n) {
        return 1 + n % 3;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.substring(1).split("/");
            if (path.equals("/services/rest/")) {
                reply(ex, 200, "application/json", search(parseQuery(ex.getRequestURI().getRawQuery())));
                return;
            }
            // Only the size suffixes "m" and "c" are served; the real photo host also serves other
            // suffixes such as "s", "t", "z" and "b", which get a 404 here.
            if (seg.length == 3 && seg[2].matches("[0-9]+_[0-9a-f]+_[mc]\\.jpg")) {
                String[] name = seg[2].substring(0, seg[2].length() - 4).split("_");
                int n = Integer.parseInt(name[0]) - 1000;
                if (n >= 0 && n < THINGS.length * COLOURS.length && name[1].equals(secret(n))
                        && seg[0].equals("farm" + farmOf(n)) && seg[1].equals(serverOf(n))) {
                    // The picture is drawn anew on each request, so any valid id always returns a
                    // picture of the same thing in the same colour.
                    byte[] body = draw(n, name[2].equals("c") ? 640 : 160);
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    send(ex, 200, body);
                    return;
                }
            }
            reply(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "bad request");
        }
    }

    private static String search(Map<String, String> q) {
        // Only the method name is checked here: the stub accepts calls with no api_key, while the
        // Flickr REST API rejects such calls with an invalid-key error.
        if (!"flickr.photos.search".equals(q.get("method"))) {
            return "{\"stat\": \"fail\", \"code\": 112, \"message\": \"Method not found\"}";
        }
        String text = q.getOrDefault("text", "").trim().toLowerCase();
        if (text.isEmpty()) {
            return "{\"stat\": \"fail\", \"code\": 3, \"message\": \"Parameterless searches are not allowed\"}";
        }
        int perPage = Integer.parseInt(q.getOrDefault("per_page", "100"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<Integer> found = new ArrayList<>();
        for (int n = 0; n < THINGS.length * COLOURS.length; n++) {
            List<String> tags = tags(n);
            boolean all = true;
            // A picture matches only when every word, or that word without a trailing "s", is one
            // of its four tags; Flickr's text search also matches photo titles and descriptions.
            for (String word : text.split("[^a-z]+")) {
                all &= word.isEmpty() || tags.contains(word) || word.endsWith("s") && tags.contains(word.substring(0, word.length() - 1));
            }
            if (all) {
                found.add(n);
            }
        }
        int pages = (found.size() + perPage - 1) / perPage;
        // The answer is always bare JSON, whatever format or nojsoncallback parameters the request
        // carries, whereas Flickr answers in XML by default and wraps JSON in a jsonFlickrApi(...)
        // callback unless nojsoncallback=1 is given.
        StringBuilder json = new StringBuilder("{\"stat\": \"ok\", \"photos\": {\"page\": " + page + ", \"pages\": " + pages
                + ", \"perpage\": " + perPage + ", \"total\": " + found.size() + ", \"photo\": [");
        for (int i = (page - 1) * perPage; i >= 0 && i < found.size() && i < page * perPage; i++) {
            int n = found.get(i);
            json.append(i > (page - 1) * perPage ? ", " : "").append("{\"id\": \"").append(1000 + n)
                    .append("\", \"secret\": \"").append(secret(n)).append("\", \"server\": \"").append(serverOf(n))
                    .append("\", \"farm\": ").append(farmOf(n)).append("}");
        }
        return json.append("]}}").toString();
    }

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> query = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Draws picture n (a thing in its colour on a sky) at the given width, 4:3. */
    private static byte[] draw(int n, int width) throws IOException {
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.scale(width / 400.0, width / 400.0);
        float hue = HUES[n % COLOURS.length];
        Color c = hue < 0 ? Color.GRAY : Color.getHSBColor(hue, 0.85f, 0.95f);
        g.setColor(new Color(200, 225, 250));
        g.fillRect(0, 0, 400, 300);
        g.setColor(new Color(120, 180, 90));
        g.fillRect(0, 230, 400, 70);
        g.setColor(c);
        switch (THINGS[n / COLOURS.length][0]) {
            case "sun":
                g.fillOval(140, 60, 120, 120);
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * i / 6;
                    g.drawLine(200 + (int) (70 * Math.cos(a)), 120 + (int) (70 * Math.sin(a)),
                            200 + (int) (100 * Math.cos(a)), 120 + (int) (100 * Math.sin(a)));
                }
                break;
            case "tree":
                g.fillOval(130, 40, 140, 140);
                g.setColor(new Color(110, 70, 30));
                g.fillRect(185, 170, 30, 80);
                break;
            case "flower":
                for (int i = 0; i < 6; i++) {
                    g.fillOval(175 + (int) (40 * Math.cos(Math.PI * i / 3)), 85 + (int) (40 * Math.sin(Math.PI * i / 3)), 50, 50);
                }
                g.setColor(Color.YELLOW);
                g.fillOval(180, 90, 40, 40);
                break;
            case "mountain":
                g.fillPolygon(new int[] { 20, 160, 300 }, new int[] { 240, 50, 240 }, 3);
                g.fillPolygon(new int[] { 180, 290, 390 }, new int[] { 240, 100, 240 }, 3);
                break;
            case "fish":
                g.setColor(new Color(60, 110, 200));
                g.fillRect(0, 0, 400, 300);
                g.setColor(c);
                g.fillOval(110, 110, 160, 90);
                g.fillPolygon(new int[] { 260, 330, 330 }, new int[] { 155, 110, 200 }, 3);
                break;
            case "bird":
                g.fillOval(140, 110, 130, 80);
                g.fillOval(240, 80, 60, 60);
                g.setColor(Color.ORANGE);
                g.fillPolygon(new int[] { 295, 330, 295 }, new int[] { 100, 110, 120 }, 3);
                break;
            case "house":
                g.fillRect(130, 130, 140, 110);
                g.setColor(new Color(150, 40, 30));
                g.fillPolygon(new int[] { 115, 200, 285 }, new int[] { 135, 60, 135 }, 3);
                break;
            default: // boat
                g.fillPolygon(new int[] { 100, 300, 270, 130 }, new int[] { 200, 200, 240, 240 }, 4);
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] { 205, 205, 280 }, new int[] { 60, 190, 190 }, 3);
                break;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
