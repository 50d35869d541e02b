// Stand-in for the song-search web site that MainActivity.searchSongs reads, which can't be had here:
// a plain HTTP server on the JDK's com.sun.net.httpserver over a catalog (catalog.tsv: title, author,
// duration and file a line, the files beside it). A request whose last path segment is a query
// ('+' between words) gets a page, computed from the catalog, of the entries whose title or author
// holds every word, ignoring case, in the markup searchSongs selects; /download/<file> on this
// server serves an entry's file with its Content-Length. The app reaches the site through the JVM's
// http.proxyHost and http.proxyPort pointing at this server.
// Alone: java -cp target/classes songsite.SongSite 8080
package songsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class SongSite implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    /** Serves the catalog in folder on the port (0 takes a free one). */
    public SongSite(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SongSite site = new SongSite(new File("stubs/songsite"), Integer.parseInt(args[0]));
        System.out.println("Song site on port " + site.port());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] words = path.replaceAll("^.*/([^/]+)/?$", "$1").toLowerCase(Locale.ROOT).split("\\+");
        StringBuilder page = new StringBuilder("<html><body><div id=\"xbody\"><ul>\n");
        for (String line : Files.readAllLines(new File(folder, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] entry = line.split("\t");
            if (path.equals("/download/" + entry[3])) {
                send(exchange, "audio/mpeg", Files.readAllBytes(new File(folder, entry[3]).toPath()));
                return;
            }
            String text = (entry[0] + "\t" + entry[1]).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                String url = "http://127.0.0.1:" + port() + "/download/" + entry[3];
                page.append("<li class=\"cplayer-sound-item\" data-download-url=\"").append(url)
                        .append("\"><a href=\"").append(url).append("\"><b class=\"cplayer-data-sound-title\">")
                        .append(escape(entry[0])).append("</b> <i class=\"cplayer-data-sound-author\">")
                        .append(escape(entry[1])).append("</i></a> <em class=\"cplayer-data-sound-time\">")
                        .append(entry[2]).append("</em></li>\n");
            }
        }
        page.append("</ul></div></body></html>\n");
        send(exchange, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
