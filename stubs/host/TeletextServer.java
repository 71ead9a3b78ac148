package cz.drasatia.teletext.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the config host and the stations' page-image servers, on the JDK alone and on
 * loopback: run as {@code java stubs/host/TeletextServer.java PORT} from the project's root.
 * It serves the channel config (with {server} in it replaced by this server's address), a flag for
 * each country in it, a channel icon for each channel, and a PNG for each page and subpage that a
 * channel's URL template gives, drawn from the page and subpage numbers. As at a real station, some
 * images are missing: every page ending in 5, subpages past 1 + page % 3, and on odd pages the
 * first URL of the types that have a second URL (3, 4 and 6). Anything else answers 404.
 */
public class TeletextServer implements HttpHandler {
    public static final Path SAMPLE_CONFIG = Paths.get("stubs/host/channelsconfig.json");

    private static final Pattern FLAG = Pattern.compile("/teletext/flags_iso/128/([a-z]{2})\\.png");
    private static final Pattern ICON = Pattern.compile("/icons/(\\d+)\\.png");
    private static final Pattern PAGE = Pattern.compile("/pages/t([1-6])/(\\d{3})([a-zA-Z]|_\\d+|\\.\\d+|\\d{2})?\\.png");
    /** 3x5 cells a digit, a row a string, as teletext draws its large digits from mosaic blocks */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private final HttpServer server;
    /** what it answered, as "status path", for the app's tests */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
    /** the config file served; a test may point it at another */
    public volatile Path config = SAMPLE_CONFIG;
    /** page paths that a test has taken off the station; they answer 404 */
    public final Set<String> removed = ConcurrentHashMap.newKeySet();

    public TeletextServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        TeletextServer server = new TeletextServer(Integer.parseInt(args[0]));
        System.out.println("serving " + server.config + " at " + server.address());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // the app's URLs join the server address and paths with a doubled slash
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/{2,}", "/");
        byte[] body = null;
        String type = "image/png";
        Matcher m;
        if (path.equals("/teletext/v1/channelsconfig.json") && Files.exists(config)) {
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            body = configText().replace("{server}", self)
                    .getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if ((m = FLAG.matcher(path)).matches() && configText().contains("\"" + m.group(1).toUpperCase() + "\"")) {
            body = solid(m.group(1).hashCode());
        } else if ((m = ICON.matcher(path)).matches() && configText().contains("\"id\": " + m.group(1) + ",")) {
            body = solid(Integer.parseInt(m.group(1)) * 0x2F5B91);
        } else if ((m = PAGE.matcher(path)).matches() && !removed.contains(path)) {
            body = page(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3));
        }
        int status = body == null ? 404 : 200;
        System.out.println(status + " " + path);
        answered.add(status + " " + path);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String configText() throws IOException {
        return Files.exists(config) ? new String(Files.readAllBytes(config), StandardCharsets.UTF_8) : "";
    }

    /** The page's image, or null where the station has none. */
    private static byte[] page(int type, int page, String suffix) throws IOException {
        int subpage = 1;
        boolean firstUrl = false;
        if (suffix != null) {
            char c = suffix.charAt(0);
            firstUrl = suffix.equals("a") || suffix.equals("_0") || suffix.equals("01");
            subpage = Character.isLetter(c) ? Character.toLowerCase(c) - 'a' + 1
                    : Math.max(1, Integer.parseInt(suffix.replaceAll("\\D", "")));
        }
        boolean hasSecondUrl = type == 3 || type == 4 || type == 6;
        if (page % 10 == 5 || subpage > 1 + page % 3 || (hasSecondUrl && firstUrl && page % 2 == 1)) {
            return null;
        }
        BufferedImage image = new BufferedImage(192, 144, BufferedImage.TYPE_INT_RGB);
        int color = 0xFF000000 | (page * 0x9E3779B1 >>> 8);
        fill(image, 0, 0, 192, 24, color);
        drawNumber(image, String.valueOf(page), 16, 40, 8, 0xFFFFFF);
        drawNumber(image, String.valueOf(subpage), 136, 40, 8, 0xFFFF00);
        fill(image, 0, 136, 192, 8, type * 0x252525);
        return png(image);
    }

    private static void drawNumber(BufferedImage image, String digits, int x, int y, int cell, int rgb) {
        for (int d = 0; d < digits.length(); d++) {
            String glyph = DIGITS[digits.charAt(d) - '0'];
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    fill(image, x + (d * 4 + i % 3) * cell, y + i / 3 * cell, cell, cell, rgb);
                }
            }
        }
    }

    private static byte[] solid(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 32, 32, rgb);
        return png(image);
    }

    private static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < Math.min(x + w, image.getWidth()); i++) {
            for (int j = y; j < Math.min(y + h, image.getHeight()); j++) {
                image.setRGB(i, j, rgb);
            }
        }
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
