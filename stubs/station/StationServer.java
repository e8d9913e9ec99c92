/*
 * Stand-in for the radio station's API and image host, which can't be had here: a small HTTP
 * server on 127.0.0.1, where the app's settings (src/main/res/values/station.xml) point.
 *
 * It plays a playlist in order, over and over, each track for the same length, from its start:
 *   GET /api/NowPlaying  {"current_track": {"title": ..., "artwork_url_large": ...}}
 *   GET /api/History     {"tracks": [{"title": ..., "artwork_url": ...}, ...]}, the tracks played
 *                        before the current one, newest first, at most one round of the playlist
 *   GET /images/NAME     the PNG file NAME of the images folder; logo.png is the station's logo, the
 *                        other PNG files, in name order, are the tracks' artwork in turn
 *
 * Run: java stubs/station/StationServer.java PLAYLIST TRACK_SECONDS IMAGES_FOLDER [PORT]
 * (PLAYLIST: one track a line, "Artist - Song" or a plain title; PORT 8638 unless given.)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class StationServer {

    private final List<String> playlist;
    private final long trackMillis;
    private final long startMillis;
    private final String[] artwork;
    private final HttpServer server;

    /** Serves playlist as if it had started playing at startMillis (System.currentTimeMillis()). */
    public StationServer(List<String> playlist, long trackMillis, long startMillis, File images, int port) throws IOException {
        this.playlist = playlist;
        this.trackMillis = trackMillis;
        this.startMillis = startMillis;
        artwork = images.list((dir, name) -> name.endsWith(".png") && !name.equals("logo.png"));
        Arrays.sort(artwork);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/NowPlaying", exchange -> {
            long index = currentIndex();
            send(exchange, 200, ("{\"current_track\": {\"title\": " + quote(title(index))
                    + ", \"artwork_url_large\": " + quote(artworkUrl(index)) + "}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/History", exchange -> {
            long index = currentIndex();
            StringBuilder tracks = new StringBuilder();
            for (long i = index - 1; i >= 0 && i >= index - playlist.size(); i--) {
                tracks.append(tracks.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(title(i)))
                        .append(", \"artwork_url\": ").append(quote(artworkUrl(i))).append("}");
            }
            send(exchange, 200, ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            File file = new File(images, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private long currentIndex() {
        return Math.max(0, System.currentTimeMillis() - startMillis) / trackMillis;
    }

    private String title(long index) {
        return playlist.get((int) (index % playlist.size()));
    }

    private String artworkUrl(long index) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/" + artwork[(int) (index % artwork.length)];
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        List<String> playlist = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        playlist.removeIf(String::isBlank);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8638;
        new StationServer(playlist, Long.parseLong(args[1]) * 1000, System.currentTimeMillis(), new File(args[2]), port);
        System.out.println("Station stand-in on http://127.0.0.1:" + port + "/");
    }
}
