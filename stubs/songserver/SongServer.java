// Stand-in for the songs' server, which can't be had here. It serves the files of a folder over
// HTTP on loopback, each with its content type, and a stream at /stream that plays the folder's
// first song, with a SHOUTcast-style status page at /7.html naming that song. The tests and the
// README's start run it; the app finds it through the URLs in its res/values/arrays.xml.
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class SongServer implements Closeable {

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final File folder;
    private final HttpServer server;
    private int listeners;

    /** Port 0 takes any free port. */
    public SongServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html";
        byte[] body;
        if (path.equals("/7.html")) {
            File song = streamSong();
            String title = (song != null) ? songTitle(song) : "";
            // One counter fills the current, peak and unique listener fields alike, and it never
            // falls when a listener leaves, whereas a SHOUTcast status page reports these three
            // apart.
            body = ("<html><body>" + listeners + "," + ((song != null) ? 1 : 0) + "," + listeners + ","
                    + MAX_LISTENERS + "," + listeners + "," + BITRATE + "," + title + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            File file = path.equals("/stream") ? streamSong() : new File(folder, path);
            if ((file == null) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (path.equals("/stream")) {
                listeners++;
            }
            type = URLConnection.guessContentTypeFromName(file.getName());
            body = Files.readAllBytes(file.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", (type != null) ? type : "application/octet-stream");
        // /stream is sent once with a fixed length and then ends, where a SHOUTcast stream keeps
        // going without end.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder's first song by name, or null when it has none. */
    private File streamSong() {
        File[] songs = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if ((songs == null) || (songs.length == 0)) {
            return null;
        }
        Arrays.sort(songs);
        return songs[0];
    }

    /** "Artist - Title" from the song's ID3v1 tag, else its file name. */
    private static String songTitle(File song) throws IOException {
        byte[] data = Files.readAllBytes(song.toPath());
        int tag = data.length - 128;
        if ((tag < 0) || !new String(data, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            return song.getName().replaceFirst("\\.mp3$", "");
        }
        return field(data, tag + 33) + " - " + field(data, tag + 3);
    }

    private static String field(byte[] data, int offset) {
        return new String(data, offset, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }
}
