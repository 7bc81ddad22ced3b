/*
 * Runs a small HTTP server that lets a remote client search one local music folder and download
 * the best-matching audio file. At startup main reads a properties file, takes the folder from it
 * or asks for one, makes sure there is a long random access key, saves both, and prints a setup
 * address holding this host's LAN address, the port and the key. Each search scores every audio
 * file's normalized name against the query, stores the winner under a fresh UUID in the shared
 * TRACKS map and returns that id. A request to /v1/track/ followed by that id removes the entry
 * and streams the file, so each id serves one download. Both routes need the key in the X-JYMB-Key
 * header.
 */
package com.garvimex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class MusicLink {
    /**
     * Matched case-insensitively against the end of the file name by isAudioFile.
     */
    private static final List<String> AUDIO_EXTENSIONS = List.of(
            ".mp3", ".wav", ".flac", ".m4a", ".ogg", ".opus", ".aac");
    private static final int PORT = 28945;
    /**
     * Written by search threads and read by track threads of the cached pool, hence a concurrent
     * map; an id leaves the map only when a track request asks for it.
     */
    private static final Map<String, Path> TRACKS = new ConcurrentHashMap<>();

    private MusicLink() {
    }

    public static void main(String[] args) throws Exception {
        Path configPath = configPath();
        Properties config = load(configPath);
        Path folder = configuredFolder(config);
        if (folder == null) {
            folder = chooseFolder();
            if (folder == null) {
                System.out.println("No music folder was selected. Music Link is closing.");
                return;
            }
            config.setProperty("musicFolder", folder.toString());
        }
        // A stored key shorter than 24 characters, or none at all, is replaced; a long enough key
        // is kept across runs, so an address pasted earlier stays valid.
        String key = config.getProperty("accessKey", "").trim();
        if (key.length() < 24) {
            key = randomKey();
            config.setProperty("accessKey", key);
        }
        // Saved before the server starts, so a chosen folder or new key persists even if binding
        // the port fails below.
        save(configPath, config);
        // Binds the wildcard address on the fixed port; a second running copy fails here with an
        // IOException out of main.
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        final Path linkedFolder = folder;
        final String accessKey = key;
        server.createContext("/health", exchange -> send(exchange, 200, "Junkyard Music Link is ready."));
        server.createContext("/v1/search", exchange -> handleSearch(exchange, linkedFolder, accessKey));
        server.createContext("/v1/track", exchange -> handleTrack(exchange, accessKey));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "junkyard-music-link");
            // Daemon threads never keep the JVM alive; the process is held open by the join below
            // or by the window.
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        String setupAddress = "jymb-link://" + localAddress() + ":" + PORT + "/" + key;
        System.out.println();
        System.out.println("Junkyard Music Link is running.");
        System.out.println("Music folder: " + linkedFolder);
        System.out.println("Paste this entire address into the bot's /changedir box:");
        System.out.println(setupAddress);
        System.out.println();
        System.out.println("Keep this window open while you want the bot to search your music.");
        System.out.println("Windows may ask once to allow Music Link through the Private Network firewall.");
        if (GraphicsEnvironment.isHeadless()) {
            // Without a display nothing else keeps the process running, so main waits on its own
            // thread, which never ends.
            Thread.currentThread().join();
            return;
        }
        SwingUtilities.invokeLater(() -> showWindow(server, linkedFolder, setupAddress));
    }

    private static void handleSearch(HttpExchange exchange, Path folder, String key) throws IOException {
        if (!authorized(exchange, key)) {
            send(exchange, 403, "Forbidden");
            return;
        }
        // An absent q parameter comes back as an empty string and is rejected as blank.
        String query = queryValue(exchange.getRequestURI(), "q");
        if (query.isBlank()) {
            send(exchange, 400, "Missing search query");
            return;
        }
        Path match = findTrack(folder, query);
        if (match == null) {
            send(exchange, 404, "No match");
            return;
        }
        String id = UUID.randomUUID().toString();
        TRACKS.put(id, match);
        // The name is URL-encoded so a newline or equals sign in a file name cannot break the
        // two-line id and name reply the client parses.
        send(exchange, 200, "id=" + id + "\nname=" + URLEncoder.encode(match.getFileName().toString(),
                StandardCharsets.UTF_8));
    }

    private static void handleTrack(HttpExchange exchange, String key) throws IOException {
        if (!authorized(exchange, key)) {
            send(exchange, 403, "Forbidden");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Everything after the context prefix is taken as the id, so the id must match a key of
        // TRACKS exactly.
        String id = path.substring("/v1/track/".length());
        // Removing rather than reading makes the id single use; a second fetch of the same id gets
        // 404.
        Path track = TRACKS.remove(id);
        // The file may have been deleted or moved since the search found it.
        if (track == null || !Files.isRegularFile(track)) {
            send(exchange, 404, "Track is no longer available");
            return;
        }
        long size = Files.size(track);
        exchange.getResponseHeaders().set("Content-Type",
                Files.probeContentType(track) == null ? "application/octet-stream" : Files.probeContentType(track));
        // A fixed length from Files.size tells the server exactly how many bytes the body carries.
        exchange.sendResponseHeaders(200, size);
        try (OutputStream output = exchange.getResponseBody();
             InputStream input = Files.newInputStream(track)) {
            input.transferTo(output);
        }
    }

    private static boolean authorized(HttpExchange exchange, String key) {
        return key.equals(exchange.getRequestHeaders().getFirst("X-JYMB-Key"));
    }

    /**
     * Walks the whole folder on every search and returns the lowest score; on ties the first file
     * in walk order wins. An I/O error in the walk, such as a subfolder that cannot be read, is
     * reported as no match.
     */
    static Path findTrack(Path folder, String query) {
        String normalized = normalize(query);
        try (Stream<Path> stream = Files.walk(folder)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(MusicLink::isAudioFile)
                    .map(path -> Map.entry(path, score(normalized, normalize(path.getFileName().toString()))))
                    .filter(entry -> entry.getValue() < Integer.MAX_VALUE)
                    .min(Comparator.comparingInt(Map.Entry::getValue))
                    .map(Map.Entry::getKey)
                    .orElse(null);
        } catch (IOException | UncheckedIOException ignored) {
            return null;
        }
    }

    static boolean isAudioFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // "SONG.MP3" matches because the name was lowercased first.
        return AUDIO_EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    // Lower is better: substring hits score by extra length, near misses by edit distance plus 100,
    // anything else is rejected with Integer.MAX_VALUE.
    private static int score(String query, String candidate) {
        // Query "blue" in "blue monday mp3" scores 15 - 4 = 11, so the shortest name containing
        // the query wins.
        if (candidate.contains(query)) {
            return candidate.length() - query.length();
        }
        int distance = levenshtein(query, candidate);
        // Query "yesterdy mp3" against "yesterday mp3" has distance 1, within max(2, 12 / 3) = 4,
        // giving 101; adding 100 keeps any near miss ranked after a substring hit whose extra
        // length is under 100.
        return distance <= Math.max(2, query.length() / 3) ? distance + 100 : Integer.MAX_VALUE;
    }

    /**
     * Classic edit distance kept as two rows of length second.length() + 1; after each pass
     * previous holds the costs for the first i characters of first, so "kitten" against "sitting"
     * gives 3.
     */
    private static int levenshtein(String first, String second) {
        int[] previous = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= first.length(); i++) {
            int[] current = new int[second.length() + 1];
            current[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
                // Minimum of an insertion, a deletion, or a match or substitution costing 0 or 1.
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[second.length()];
    }

    static String normalize(String value) {
        // "Don't Stop (Live).MP3" becomes "don t stop live mp3": each run of non-alphanumerics
        // turns into a single space and the ends are trimmed.
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    private static String queryValue(URI uri, String name) {
        String raw = uri.getRawQuery();
        if (raw == null) {
            return "";
        }
        // The first part whose name equals the wanted one wins; parts with no '=' or an empty name
        // are skipped.
        for (String part : raw.split("&")) {
            int equalsIndex = part.indexOf('=');
            if (equalsIndex > 0 && part.substring(0, equalsIndex).equals(name)) {
                // Decoding turns "+" into a space and percent escapes into UTF-8 text.
                return URLDecoder.decode(part.substring(equalsIndex + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is not
        // truncated.
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    private static Properties load(Path path) throws IOException {
        Properties properties = new Properties();
        // A missing file yields empty properties, which sends main to the folder chooser and key
        // generation.
        if (Files.isRegularFile(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            }
        }
        return properties;
    }

    private static void save(Path path, Properties properties) throws IOException {
        // Rewrites the whole file each run, replacing its previous contents.
        try (OutputStream output = Files.newOutputStream(path)) {
            properties.store(output, "Junkyard Music Link");
        }
    }

    private static Path configuredFolder(Properties config) {
        try {
            String folderText = config.getProperty("musicFolder", "").trim();
            if (folderText.isBlank()) {
                return null;
            }
            Path path = Path.of(folderText);
            // A path that is not an existing directory returns null, so main asks for the folder
            // again.
            return Files.isDirectory(path) ? path.toAbsolutePath().normalize() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Path chooseFolder() {
        // With no display there is no dialog to show, and main reports that no folder was chosen.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose Your Music Folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
                ? chooser.getSelectedFile().toPath()
                : null;
    }

    private static void showWindow(HttpServer server, Path folder, String setupAddress) {
        JFrame window = new JFrame("Junkyard Music Link");
        // Disposing the frame fires windowClosed below, which stops the server and ends the
        // process.
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(new EmptyBorder(18, 18, 18, 18));
        JLabel status = new JLabel("Your music library is ready to use.", SwingConstants.CENTER);
        status.setFont(status.getFont().deriveFont(Font.BOLD, 15f));
        panel.add(status, BorderLayout.NORTH);
        JPanel center = new JPanel(new GridLayout(0, 1, 0, 8));
        center.add(new JLabel("Folder: " + folder));
        center.add(new JLabel("In Discord, run /changedir and paste this private setup address:"));
        JTextField address = new JTextField(setupAddress);
        address.setEditable(false);
        address.setCaretPosition(0);
        center.add(address);
        panel.add(center, BorderLayout.CENTER);
        JButton copy = new JButton("Copy Setup Address");
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(setupAddress), null);
            copy.setText("Copied");
        });
        panel.add(copy, BorderLayout.SOUTH);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                server.stop(0);
                System.exit(0);
            }
        });
        window.setContentPane(panel);
        window.setSize(650, 220);
        window.setLocationByPlatform(true);
        window.setVisible(true);
    }

    private static Path configPath() {
        // The settings folder goes under APPDATA when that variable is set, otherwise in a dot
        // folder in the user's home.
        String appData = System.getenv("APPDATA");
        Path directory = appData != null && !appData.isBlank()
                ? Path.of(appData, "Junkyard Music Link")
                : Path.of(System.getProperty("user.home"), ".junkyard-music-link");
        try {
            Files.createDirectories(directory);
        } catch (IOException error) {
            // Rethrown unchecked, which ends main before anything is loaded.
            throw new IllegalStateException("Could not create Music Link settings folder.", error);
        }
        return directory.resolve("music-link.properties");
    }

    private static String randomKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe Base64 characters with no padding, well above the
        // 24-character minimum.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String localAddress() {
        try {
            return NetworkInterface.networkInterfaces()
                    .flatMap(NetworkInterface::inetAddresses)
                    .filter(address -> address instanceof Inet4Address)
                    .filter(address -> !address.isLoopbackAddress())
                    .filter(address -> address.isSiteLocalAddress())
                    .map(address -> address.getHostAddress())
                    .findFirst()
                    .orElse("127.0.0.1");
        } catch (SocketException ignored) {
            return "127.0.0.1";
        }
    }
}
