/*
 * Stand-in for the radio station's HTTP API, which can't be had here (JDK only). It loops a
 * playlist, one "Artist - Song" a line, each track lasting the given seconds, and answers
 * /NowPlaying, /History, the track images and the logo (/logo.png) from it; anything else is 404.
 * Run: java stubs/station/StationServer.java [port] [playlist] [seconds]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {

    /** The port that the app's settings (res/values/config.xml) name. */
    public static final int DEFAULT_PORT = 8765;

    private final List<String> playlist = new ArrayList<>();
    private final long secondsPerTrack;
    private final long start = System.currentTimeMillis();
    private final HttpServer server;
    private final String base;

    public StationServer(int port, String playlistFile, long secondsPerTrack) throws IOException {
        for (String line : Files.readAllLines(Paths.get(playlistFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                playlist.add(line.trim());
            }
        }
        this.secondsPerTrack = secondsPerTrack;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private int current() {
        return (int) ((System.currentTimeMillis() - start) / 1000 / secondsPerTrack % playlist.size());
    }

    private String track(int index, String artworkKey) {
        return "{\"title\": " + quote(playlist.get(index)) + ", \"" + artworkKey + "\": " + quote(base + "art/" + index + ".png") + "}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int now = current();
        int art = path.matches("/art/\\d{1,6}\\.png") ? Integer.parseInt(path.replaceAll("\\D", "")) : playlist.size();
        if (path.equals("/NowPlaying")) {
            send(exchange, "application/json", ("{\"current_track\": " + track(now, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/History")) {
            StringBuilder tracks = new StringBuilder();
            for (int back = 1; back < playlist.size(); back++) {
                tracks.append(back > 1 ? ", " : "").append(track((now - back + playlist.size()) % playlist.size(), "artwork_url"));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", png(Color.BLACK));
        } else if (art < playlist.size()) {
            send(exchange, "image/png", png(Color.getHSBColor((float) art / playlist.size(), 0.8f, 0.9f)));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String playlistFile = args.length > 1 ? args[1] : "stubs/station/playlist.txt";
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 180;
        new StationServer(port, playlistFile, seconds);
        System.out.println("Station stand-in on " + "http://localhost:" + port + "/ playing " + playlistFile);
    }
}
