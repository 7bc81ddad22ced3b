/*
 * Builds one immutable settings object for the bot from three sources, in this order of priority:
 * environment variables, a Java properties file, then built-in defaults. load reads the file and
 * asks for the Discord token in a Swing dialog when neither the environment nor the file has one.
 * If a token was entered, it writes a filled-in file. It then resolves every setting through
 * firstNonBlank and passes the results to the private constructor. The static save methods later
 * rewrite single keys in the same file but never touch an already built instance, so a saved value
 * is seen only after the next load.
 */
package com.garvimex;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * As built by load, every String field is non-null (unset values become empty strings), while
 * musicDir and ytDlpCookiesPath may be null.
 */
final class BotConfig {
    private final String token;
    private final String prefix;
    private final Path musicDir;
    private final Map<Long, Path> userMusicDirs;
    private final Map<Long, MusicLibraryLink> userMusicLinks;
    private final String spotifyClientId;
    private final String spotifyClientSecret;
    private final String spotifyRedirectUri;
    private final String spotifyRefreshToken;
    private final boolean youtubeOauthEnabled;
    private final String youtubeRefreshToken;
    private final String youtubePoToken;
    private final String youtubeVisitorData;
    private final boolean ytDlpEnabled;
    private final Path ytDlpPath;
    private final Path ytDlpCookiesPath;
    private final String ytDlpCookiesFromBrowser;
    private final String ytDlpYoutubeClient;
    private final boolean ytDlpPotProviderEnabled;
    /**
     * Always within 1 to 65535 when built by load, because the value passes through parsePort.
     */
    private final int ytDlpPotProviderPort;
    private final boolean ytDlpPotProviderLegacyMode;
    private final boolean websiteEnabled;
    private final int websitePort;
    private final Path websiteDir;

    private BotConfig(
        String token,
        String prefix,
        Path musicDir,
        Map<Long, Path> userMusicDirs,
        Map<Long, MusicLibraryLink> userMusicLinks,
        String spotifyClientId,
        String spotifyClientSecret,
        String spotifyRedirectUri,
        String spotifyRefreshToken,
        boolean youtubeOauthEnabled,
        String youtubeRefreshToken,
        String youtubePoToken,
        String youtubeVisitorData,
        boolean ytDlpEnabled,
        Path ytDlpPath,
        Path ytDlpCookiesPath,
        String ytDlpCookiesFromBrowser,
        String ytDlpYoutubeClient,
        boolean ytDlpPotProviderEnabled,
        int ytDlpPotProviderPort,
        boolean ytDlpPotProviderLegacyMode,
        boolean websiteEnabled,
        int websitePort,
        Path websiteDir
    ) {
        this.token = token;
        // Second guard on top of load's own default, so prefix() is never blank or null.
        this.prefix = prefix == null || prefix.isBlank() ? "!" : prefix;
        this.musicDir = musicDir;
        // Map.copyOf gives unmodifiable copies, so accessor callers cannot change them. It also
        // drops the LinkedHashMap insertion order and would throw on a null key or value, which
        // the two loaders never add.
        this.userMusicDirs = Map.copyOf(userMusicDirs);
        this.userMusicLinks = Map.copyOf(userMusicLinks);
        // Null becomes "", so these accessors return an empty string rather than null for unset
        // values.
        this.spotifyClientId = spotifyClientId == null ? "" : spotifyClientId;
        this.spotifyClientSecret = spotifyClientSecret == null ? "" : spotifyClientSecret;
        this.spotifyRedirectUri = spotifyRedirectUri == null ? "" : spotifyRedirectUri;
        this.spotifyRefreshToken = spotifyRefreshToken == null ? "" : spotifyRefreshToken;
        this.youtubeOauthEnabled = youtubeOauthEnabled;
        this.youtubeRefreshToken = youtubeRefreshToken == null ? "" : youtubeRefreshToken;
        this.youtubePoToken = youtubePoToken == null ? "" : youtubePoToken;
        this.youtubeVisitorData = youtubeVisitorData == null ? "" : youtubeVisitorData;
        this.ytDlpEnabled = ytDlpEnabled;
        this.ytDlpPath = ytDlpPath;
        this.ytDlpCookiesPath = ytDlpCookiesPath;
        this.ytDlpCookiesFromBrowser = ytDlpCookiesFromBrowser == null ? "" : ytDlpCookiesFromBrowser;
        this.ytDlpYoutubeClient = ytDlpYoutubeClient == null ? "" : ytDlpYoutubeClient.trim();
        this.ytDlpPotProviderEnabled = ytDlpPotProviderEnabled;
        this.ytDlpPotProviderPort = ytDlpPotProviderPort;
        this.ytDlpPotProviderLegacyMode = ytDlpPotProviderLegacyMode;
        this.websiteEnabled = websiteEnabled;
        this.websitePort = websitePort;
        this.websiteDir = websiteDir;
    }

    /**
     * A missing file is treated as empty properties rather than an error, while a file that exists
     * but cannot be read throws IOException. Only a missing token leads to user interaction and a
     * write.
     */
    static BotConfig load(Path configPath) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }

        // The environment variable wins over the file. firstNonBlank returns "" rather than null,
        // so the isBlank check below covers both a missing token and one made only of whitespace.
        String token = firstNonBlank(System.getenv("DISCORD_BOT_TOKEN"), properties.getProperty("token"));
        if (token.isBlank()) {
            // This is a Swing dialog, so this path needs a display. If the user cancels, the token
            // stays blank, nothing is written, and the returned config reports hasToken() as
            // false.
            token = promptForToken();
            if (!token.isBlank()) {
                properties.setProperty("token", token);
                // putIfAbsent fills only the keys the file lacks, so existing values survive and
                // the written file lists every setting with its default.
                properties.putIfAbsent("prefix", "!");
                properties.putIfAbsent("musicDir", "");
                properties.putIfAbsent("spotifyClientId", "");
                properties.putIfAbsent("spotifyClientSecret", "");
                properties.putIfAbsent("spotifyRedirectUri", "http://127.0.0.1:8888/spotify/callback");
                properties.putIfAbsent("spotifyRefreshToken", "");
                properties.putIfAbsent("youtubeOauthEnabled", "false");
                properties.putIfAbsent("youtubeRefreshToken", "");
                properties.putIfAbsent("youtubePoToken", "");
                properties.putIfAbsent("youtubeVisitorData", "");
                properties.putIfAbsent("ytDlpEnabled", "true");
                properties.putIfAbsent("ytDlpPath", "tools\\yt-dlp.exe");
                properties.putIfAbsent("ytDlpCookiesPath", "");
                properties.putIfAbsent("ytDlpCookiesFromBrowser", "");
                properties.putIfAbsent("ytDlpYoutubeClient", "mweb");
                properties.putIfAbsent("ytDlpPotProviderEnabled", "true");
                properties.putIfAbsent("ytDlpPotProviderPort", "4417");
                properties.putIfAbsent("ytDlpPotProviderLegacyMode", "false");
                properties.putIfAbsent("websiteEnabled", "true");
                properties.putIfAbsent("websitePort", "8080");
                properties.putIfAbsent("websiteDir", "website");
                save(configPath, properties);
            }
        }

        // Prefix and musicDir, like the website settings further down, have no environment
        // override and come only from the file or the default.
        String prefix = firstNonBlank(properties.getProperty("prefix"), "!");
        String musicDirText = firstNonBlank(properties.getProperty("musicDir"), "");
        // A blank musicDir falls back to the user's Music folder, which is itself null when that
        // folder does not exist.
        Path musicDir = musicDirText.isBlank() ? defaultMusicDirectory() : Path.of(musicDirText);
        Map<Long, Path> userMusicDirs = loadUserMusicDirs(properties);
        Map<Long, MusicLibraryLink> userMusicLinks = loadUserMusicLinks(properties);
        String spotifyClientId = firstNonBlank(System.getenv("SPOTIFY_CLIENT_ID"), properties.getProperty("spotifyClientId"));
        String spotifyClientSecret = firstNonBlank(System.getenv("SPOTIFY_CLIENT_SECRET"), properties.getProperty("spotifyClientSecret"));
        String spotifyRedirectUri = firstNonBlank(
            System.getenv("SPOTIFY_REDIRECT_URI"),
            firstNonBlank(properties.getProperty("spotifyRedirectUri"), "http://127.0.0.1:8888/spotify/callback")
        );
        String spotifyRefreshToken = firstNonBlank(System.getenv("SPOTIFY_REFRESH_TOKEN"), properties.getProperty("spotifyRefreshToken"));
        // Boolean.parseBoolean gives true only for "true" in any letter case. "yes", "1" or the
        // empty string all give false, so with nothing set, OAuth is off.
        boolean youtubeOauthEnabled = Boolean.parseBoolean(firstNonBlank(System.getenv("YOUTUBE_OAUTH_ENABLED"), properties.getProperty("youtubeOauthEnabled")));
        String youtubeRefreshToken = firstNonBlank(System.getenv("YOUTUBE_REFRESH_TOKEN"), properties.getProperty("youtubeRefreshToken"));
        String youtubePoToken = firstNonBlank(System.getenv("YOUTUBE_PO_TOKEN"), properties.getProperty("youtubePoToken"));
        String youtubeVisitorData = firstNonBlank(System.getenv("YOUTUBE_VISITOR_DATA"), properties.getProperty("youtubeVisitorData"));
        // The nested firstNonBlank calls give environment, then file, then the literal default.
        // For example, with YT_DLP_ENABLED unset and ytDlpEnabled blank in the file, the result is
        // "true".
        boolean ytDlpEnabled = Boolean.parseBoolean(firstNonBlank(
            System.getenv("YT_DLP_ENABLED"),
            firstNonBlank(properties.getProperty("ytDlpEnabled"), "true")
        ));
        // The default keeps this text non-blank, so optionalPath returns a real Path here; only
        // the cookies path below can end up null.
        Path ytDlpPath = optionalPath(firstNonBlank(
            System.getenv("YT_DLP_PATH"),
            firstNonBlank(properties.getProperty("ytDlpPath"), "tools\\yt-dlp.exe")
        ));
        Path ytDlpCookiesPath = optionalPath(firstNonBlank(System.getenv("YT_DLP_COOKIES_PATH"), properties.getProperty("ytDlpCookiesPath")));
        String ytDlpCookiesFromBrowser = firstNonBlank(System.getenv("YT_DLP_COOKIES_FROM_BROWSER"), properties.getProperty("ytDlpCookiesFromBrowser"));
        String ytDlpYoutubeClient = firstNonBlank(
            System.getenv("YT_DLP_YOUTUBE_CLIENT"),
            firstNonBlank(properties.getProperty("ytDlpYoutubeClient"), "mweb")
        );
        boolean ytDlpPotProviderEnabled = Boolean.parseBoolean(firstNonBlank(
            System.getenv("YT_DLP_POT_PROVIDER_ENABLED"),
            firstNonBlank(properties.getProperty("ytDlpPotProviderEnabled"), "true")
        ));
        // Trimming in firstNonBlank matters here. An environment value of " 9000 " becomes "9000"
        // and parses to 9000, while "70000" or "abc" falls back to 4417.
        int ytDlpPotProviderPort = parsePort(firstNonBlank(
            System.getenv("YT_DLP_POT_PROVIDER_PORT"),
            firstNonBlank(properties.getProperty("ytDlpPotProviderPort"), "4417")
        ), 4417);
        boolean ytDlpPotProviderLegacyMode = Boolean.parseBoolean(firstNonBlank(
            System.getenv("YT_DLP_POT_PROVIDER_LEGACY_MODE"),
            firstNonBlank(properties.getProperty("ytDlpPotProviderLegacyMode"), "false")
        ));
        // Website settings are read only from the file, with no environment override.
        boolean websiteEnabled = Boolean.parseBoolean(firstNonBlank(properties.getProperty("websiteEnabled"), "true"));
        int websitePort = parsePort(firstNonBlank(properties.getProperty("websitePort"), "8080"), 8080);
        Path websiteDir = Path.of(firstNonBlank(properties.getProperty("websiteDir"), "website"));
        return new BotConfig(
            token,
            prefix,
            musicDir,
            userMusicDirs,
            userMusicLinks,
            spotifyClientId,
            spotifyClientSecret,
            spotifyRedirectUri,
            spotifyRefreshToken,
            youtubeOauthEnabled,
            youtubeRefreshToken,
            youtubePoToken,
            youtubeVisitorData,
            ytDlpEnabled,
            ytDlpPath,
            ytDlpCookiesPath,
            ytDlpCookiesFromBrowser,
            ytDlpYoutubeClient,
            ytDlpPotProviderEnabled,
            ytDlpPotProviderPort,
            ytDlpPotProviderLegacyMode,
            websiteEnabled,
            websitePort,
            websiteDir
        );
    }

    /**
     * Each save method reloads the whole file, changes its own keys and writes everything back, so
     * keys it does not touch are kept. All of them are synchronized on the class, so no save loses
     * another's change.
     */
    static synchronized void saveMusicDir(Path configPath, Path musicDir) throws IOException {
        // Starting from empty properties when the file is absent lets a save create the file.
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }
        // Only added when absent, so a newly created file still carries a prefix and an existing
        // one is left as it is.
        properties.putIfAbsent("prefix", "!");
        // Stored absolute and normalized so the file no longer depends on the working directory.
        // For example, "songs/../music" run from /home/bot is saved as /home/bot/music.
        properties.setProperty("musicDir", musicDir.toAbsolutePath().normalize().toString());
        save(configPath, properties);
    }

    static synchronized void saveUserMusicDir(Path configPath, long userId, Path musicDir) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }
        properties.putIfAbsent("prefix", "!");
        properties.putIfAbsent("musicDir", "");
        properties.setProperty("userMusicDir." + userId, musicDir.toAbsolutePath().normalize().toString());
        // Setting a folder removes any link for the same user, and saveUserMusicLink does the
        // reverse, so the file holds at most one library source per user id.
        properties.remove("userMusicLink." + userId);
        save(configPath, properties);
    }

    static synchronized void saveUserMusicLink(Path configPath, long userId, MusicLibraryLink link) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }
        properties.putIfAbsent("prefix", "!");
        properties.putIfAbsent("musicDir", "");
        // If MusicLibraryLink.fromConfigValue later returns null or throws
        // IllegalArgumentException for this text, loadUserMusicLinks silently drops the entry on
        // the next load.
        properties.setProperty("userMusicLink." + userId, link.toConfigValue());
        properties.remove("userMusicDir." + userId);
        save(configPath, properties);
    }

    static synchronized void saveSpotifyRefreshToken(Path configPath, String refreshToken) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }
        properties.putIfAbsent("prefix", "!");
        properties.putIfAbsent("musicDir", "");
        properties.putIfAbsent("spotifyRedirectUri", "http://127.0.0.1:8888/spotify/callback");
        // A null token is stored as an empty value, which load reads back as no refresh token.
        properties.setProperty("spotifyRefreshToken", refreshToken == null ? "" : refreshToken.trim());
        save(configPath, properties);
    }

    static synchronized void saveYoutubeRefreshToken(Path configPath, String refreshToken) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
            }
        }
        properties.putIfAbsent("prefix", "!");
        properties.putIfAbsent("musicDir", "");
        // Only added when absent, so saving a token does not flip an explicit
        // youtubeOauthEnabled=false already in the file.
        properties.putIfAbsent("youtubeOauthEnabled", "true");
        properties.setProperty("youtubeRefreshToken", refreshToken == null ? "" : refreshToken.trim());
        save(configPath, properties);
    }

    /**
     * False when the token is empty or whitespace, for example after the startup prompt was
     * cancelled.
     */
    boolean hasToken() {
        return token != null && !token.isBlank();
    }

    String token() {
        return token;
    }

    String prefix() {
        return prefix;
    }

    Path musicDir() {
        return musicDir;
    }

    Map<Long, Path> userMusicDirs() {
        return userMusicDirs;
    }

    Map<Long, MusicLibraryLink> userMusicLinks() {
        return userMusicLinks;
    }

    String spotifyClientId() {
        return spotifyClientId;
    }

    String spotifyClientSecret() {
        return spotifyClientSecret;
    }

    String spotifyRedirectUri() {
        return spotifyRedirectUri;
    }

    String spotifyRefreshToken() {
        return spotifyRefreshToken;
    }

    boolean youtubeOauthEnabled() {
        return youtubeOauthEnabled;
    }

    String youtubeRefreshToken() {
        return youtubeRefreshToken;
    }

    String youtubePoToken() {
        return youtubePoToken;
    }

    String youtubeVisitorData() {
        return youtubeVisitorData;
    }

    boolean ytDlpEnabled() {
        return ytDlpEnabled;
    }

    Path ytDlpPath() {
        return ytDlpPath;
    }

    Path ytDlpCookiesPath() {
        return ytDlpCookiesPath;
    }

    String ytDlpCookiesFromBrowser() {
        return ytDlpCookiesFromBrowser;
    }

    String ytDlpYoutubeClient() {
        return ytDlpYoutubeClient;
    }

    boolean ytDlpPotProviderEnabled() {
        return ytDlpPotProviderEnabled;
    }

    int ytDlpPotProviderPort() {
        return ytDlpPotProviderPort;
    }

    boolean ytDlpPotProviderLegacyMode() {
        return ytDlpPotProviderLegacyMode;
    }

    boolean websiteEnabled() {
        return websiteEnabled;
    }

    int websitePort() {
        return websitePort;
    }

    Path websiteDir() {
        return websiteDir;
    }

    /**
     * Never returns null and always trims whichever argument it picks. (null, " a ") gives "a",
     * and ("  ", null) gives "". A blank first argument falls through to the second even if that
     * is blank too.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first.trim();
        }
        return second == null ? "" : second.trim();
    }

    /**
     * Scans every userMusicDir.<id> key; for example, userMusicDir.42=/music/a maps 42 to that
     * path. Blank values are skipped. A non-numeric id or an invalid path raises an
     * IllegalArgumentException subtype that is swallowed, so one bad entry does not stop the load.
     * Ids that parse alike, such as 07 and 7, collide, and whichever is iterated last wins.
     */
    private static Map<Long, Path> loadUserMusicDirs(Properties properties) {
        Map<Long, Path> dirs = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith("userMusicDir.")) {
                continue;
            }
            String userIdText = name.substring("userMusicDir.".length());
            String pathText = firstNonBlank(properties.getProperty(name), "");
            if (pathText.isBlank()) {
                continue;
            }
            try {
                dirs.put(Long.parseLong(userIdText), Path.of(pathText));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return dirs;
    }

    /**
     * The same scan for userMusicLink.<id> keys. Entries that fromConfigValue turns into null are
     * dropped, and so are those whose id or value raises IllegalArgumentException.
     */
    private static Map<Long, MusicLibraryLink> loadUserMusicLinks(Properties properties) {
        Map<Long, MusicLibraryLink> links = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith("userMusicLink.")) {
                continue;
            }
            try {
                long userId = Long.parseLong(name.substring("userMusicLink.".length()));
                MusicLibraryLink link = MusicLibraryLink.fromConfigValue(properties.getProperty(name));
                if (link != null) {
                    links.put(userId, link);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return links;
    }

    /**
     * Accepts 1 to 65535. Anything else, including 0, negative numbers or non-numeric text, gives
     * the setting's default port.
     */
    private static int parsePort(String value, int defaultPort) {
        try {
            int port = Integer.parseInt(value);
            return port > 0 && port <= 65535 ? port : defaultPort;
        } catch (NumberFormatException ex) {
            return defaultPort;
        }
    }

    private static Path optionalPath(String value) {
        // Blank text gives null, so callers can tell an unset path from a configured one.
        return value == null || value.isBlank() ? null : Path.of(value);
    }

    /**
     * Shows a modal OK/Cancel dialog with a masked field. It returns the trimmed entry, or "" on
     * Cancel or when the dialog is closed.
     */
    private static String promptForToken() {
        JPasswordField tokenField = new JPasswordField(42);
        // Kept so the toggle can restore the look and feel's mask character after the text was
        // shown.
        char hiddenEcho = tokenField.getEchoChar();

        JButton showButton = new JButton("\uD83D\uDC41");
        showButton.setToolTipText("Show or hide token");
        showButton.setFocusable(false);
        showButton.addActionListener(event -> {
            // An echo char of 0 means the field shows plain text. A non-zero char therefore means
            // the token is hidden, and this click reveals it.
            boolean hidden = tokenField.getEchoChar() != 0;
            tokenField.setEchoChar(hidden ? (char) 0 : hiddenEcho);
            showButton.setText(hidden ? "Hide" : "\uD83D\uDC41");
            tokenField.requestFocusInWindow();
        });

        JPanel tokenPanel = new JPanel(new BorderLayout(6, 0));
        tokenPanel.add(tokenField, BorderLayout.CENTER);
        tokenPanel.add(showButton, BorderLayout.EAST);

        int result = JOptionPane.showConfirmDialog(
            null,
            tokenPanel,
            "Enter Discord Bot Token",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE
        );
        if (result != JOptionPane.OK_OPTION) {
            return "";
        }
        return new String(tokenField.getPassword()).trim();
    }

    /**
     * Creates missing parent folders first. newOutputStream truncates an existing file, so the
     * full property set replaces the old content instead of being appended.
     */
    private static void save(Path configPath, Properties properties) throws IOException {
        if (configPath.getParent() != null) {
            Files.createDirectories(configPath.getParent());
        }
        try (OutputStream output = Files.newOutputStream(configPath)) {
            properties.store(output, "Junkyard's Music Bot");
        }
    }

    /**
     * Returns null rather than a path to a folder that does not exist, so musicDir() can be null.
     */
    private static Path defaultMusicDirectory() {
        String userHome = System.getProperty("user.home");
        if (userHome == null || userHome.isBlank()) {
            return null;
        }
        Path music = Path.of(userHome, "Music");
        return Files.isDirectory(music) ? music : null;
    }
}
