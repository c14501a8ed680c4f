/*
 * Stand-in for the game's server, which is not rebuilt: a small HTTP server on 127.0.0.1 (free
 * port) for the tests and the start run. It serves the album pages (links call the page bridge
 * "yopuzzle"), a drawn PNG for each album level and drift bottle, the bottle messages, and keeps
 * the scores it is sent. Point the "server_url" preference (GameSettings.getServerUrl) at getUrl().
 *
 *   GET  /albums/hot, /zone/home, /account/info   album page, bottles page, masters page
 *   GET  /albums/{id}/{level}.png                 image of an album level (1..count)
 *   GET  /bottles/{title}.png                     image of a drift bottle
 *   GET  /bottles/message?id={id}                 {"err": 0, "msg": text}
 *   POST /scores (form: album, game, mode, score, time, name, rows, cols, shape, rotate, style, distort)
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServerStub {

    /** An album: id, title, number of levels. */
    public static final String[][] ALBUMS = { { "7", "Birds", "3" }, { "12", "Flowers", "5" } };
    /** A bottle: id, title, game type, rows, cols, shape, rotation, style, distortion, message. */
    public static final String[][] BOTTLES = {
        { "b1", "Sea bottle", "1", "3", "3", "1", "0", "0", "0", "Hello from the <b>sea</b>!" },
        { "b2", "Lake bottle", "3", "4", "4", "1", "0", "0", "0", "A plain note from the lake" },
    };

    private final HttpServer server;
    private final List<Map<String, String>> scores = new ArrayList<>();

    public GameServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Map<String, String>> getScores() {
        return new ArrayList<>(scores);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.substring(1).split("/");
            if (ex.getRequestMethod().equals("POST") && path.equals("/scores")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, "text/plain", takeScore(parseForm(body)) ? "ok" : "bad score");
            } else if (path.equals("/albums/hot")) {
                reply(ex, 200, "text/html", albumsPage());
            } else if (path.equals("/zone/home")) {
                reply(ex, 200, "text/html", bottlesPage());
            } else if (path.equals("/account/info")) {
                reply(ex, 200, "text/html", mastersPage());
            } else if (path.equals("/bottles/message")) {
                String[] bottle = find(BOTTLES, 0, parseForm(ex.getRequestURI().getRawQuery()).get("id"));
                if (bottle == null) {
                    reply(ex, 404, "text/plain", "no such bottle");
                } else {
                    reply(ex, 200, "application/json", "{\"err\": 0, \"msg\": \"" + jsonEscape(bottle[9]) + "\"}");
                }
            } else if (seg.length == 2 && seg[0].equals("bottles") && seg[1].endsWith(".png")
                    && find(BOTTLES, 1, seg[1].substring(0, seg[1].length() - 4)) != null) {
                replyBytes(ex, "image/png", drawPng(seg[1], 1));
            } else if (seg.length == 3 && seg[0].equals("albums") && find(ALBUMS, 0, seg[1]) != null
                    && seg[2].matches("[0-9]+\\.png")) {
                int level = Integer.parseInt(seg[2].substring(0, seg[2].length() - 4));
                if (level < 1 || level > Integer.parseInt(find(ALBUMS, 0, seg[1])[2])) {
                    reply(ex, 404, "text/plain", "no such level");
                } else {
                    replyBytes(ex, "image/png", drawPng(seg[1], level));
                }
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "bad request");
        }
    }

    private static String[] find(String[][] table, int column, String value) {
        for (String[] row : table) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    private synchronized boolean takeScore(Map<String, String> form) {
        String[] ints = { "game", "mode", "score", "time", "rows", "cols", "shape", "rotate", "style", "distort" };
        String name = form.get("name");
        if (find(ALBUMS, 0, form.get("album")) == null || name == null || name.trim().isEmpty()) {
            return false;
        }
        for (String key : ints) {
            Integer.parseInt(form.get(key)); // a missing or non-numeric field is a bad request
        }
        scores.add(form);
        return true;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String albumsPage() {
        StringBuilder html = new StringBuilder("<h1>Albums</h1><ul>");
        for (String[] a : ALBUMS) {
            html.append(link("selected_album(" + js(a[0]) + "," + js(a[1]) + "," + a[2] + ")",
                    a[1] + " (" + a[2] + " pictures)"));
        }
        return page(html.append("</ul>"));
    }

    private String bottlesPage() {
        StringBuilder html = new StringBuilder("<h1>Drift bottles</h1><ul>");
        for (String[] b : BOTTLES) {
            html.append(link("selected_bottle(" + js(b[0]) + "," + js(b[1]) + "," + String.join(",", java.util.Arrays.copyOfRange(b, 2, 9)) + ")", b[1]));
        }
        return page(html.append("</ul>"));
    }

    /** Each kept score can be challenged with its own album and settings. */
    private synchronized String mastersPage() {
        StringBuilder html = new StringBuilder("<h1>Masters</h1><ul>");
        for (Map<String, String> s : scores) {
            String[] a = find(ALBUMS, 0, s.get("album"));
            String call = "challenge_master(" + js(a[0]) + "," + js(a[1]) + "," + a[2] + "," + s.get("game") + ","
                    + s.get("mode") + "," + s.get("rows") + "," + s.get("cols") + "," + s.get("shape") + ","
                    + s.get("rotate") + "," + s.get("style") + "," + s.get("distort") + ")";
            html.append(link(call, s.get("name") + ": " + a[1] + ", " + s.get("score") + " points, " + s.get("time") + " s"));
        }
        return page(html.append("</ul>"));
    }

    private static String page(StringBuilder body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String link(String call, String text) {
        return "<li><a href=\"#\" onclick=\"yopuzzle." + html(call) + ";return false;\">" + html(text) + "</a></li>";
    }

    private static String js(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A picture of stripes and a disc whose colours and placement follow the name and level. */
    private static byte[] drawPng(String name, int level) throws IOException {
        int seed = (name + "/" + level).hashCode();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(Color.getHSBColor(((seed >>> 3) % 360 + i * 45) / 360f, 0.6f, 0.5f + 0.06f * i));
            g.fillRect(i * 40, 0, 40, 240);
        }
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.9f, 1f));
        g.fillOval(40 + (seed >>> 8) % 160, 30 + level * 17 % 100, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(ex, code, body);
    }

    private static void replyBytes(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, body);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
