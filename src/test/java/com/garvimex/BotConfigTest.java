/*
 * Writes a properties file into a temporary folder, runs BotConfig's load or save methods on it,
 * and checks the result either through the loaded config or through the raw Properties from read.
 * The link test needs no file and calls MusicLibraryLink directly.
 */
package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings file precedence and defaults, the save methods, and Music Link addresses.
 */
class BotConfigTest {
    /**
     * A 43-character key, which is accepted where the shorter keys in the last test are not.
     */
    private static final String KEY = "k".repeat(43);

    /**
     * JUnit creates a fresh folder for each test, so a file written in one test never reaches
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void fileValuesWinOverDefaultsAndBadValuesFallBack() throws IOException {
        Path file = dir.resolve("config.properties");
        // Valid values are mixed with bad ones: an empty prefix, a non-numeric user id, a link
        // with no key, a port above 65535 and port 0.
        Files.writeString(file, """
                token=file-token
                prefix=
                musicDir=/srv/music
                userMusicDir.42=/home/u/Tunes
                userMusicDir.abc=/nowhere
                userMusicLink.7=http://127.0.0.1:28945|%s
                userMusicLink.8=not a link
                ytDlpEnabled=false
                ytDlpPotProviderPort=99999
                websitePort=0
                """.formatted(KEY));
        BotConfig config = BotConfig.load(file);

        assertEquals("file-token", config.token());
        // An empty prefix falls back to "!" rather than staying empty.
        assertEquals("!", config.prefix());
        assertEquals(Path.of("/srv/music"), config.musicDir());
        // Only user 42 is kept; userMusicDir.abc is dropped because its suffix is not a number.
        assertEquals(Map.of(42L, Path.of("/home/u/Tunes")), config.userMusicDirs());
        // Link 8 is dropped because "not a link" does not parse.
        assertEquals(Map.of(7L, new MusicLibraryLink(URI.create("http://127.0.0.1:28945"), KEY)), config.userMusicLinks());
        assertEquals(false, config.ytDlpEnabled());
        // Keys missing from the file take their defaults.
        assertEquals(Path.of("tools\\yt-dlp.exe"), config.ytDlpPath());
        assertEquals("mweb", config.ytDlpYoutubeClient());
        // 99999 is out of range and falls back to 4417; websitePort 0 likewise falls back to 8080.
        assertEquals(4417, config.ytDlpPotProviderPort());
        assertEquals(8080, config.websitePort());
        assertEquals(true, config.websiteEnabled());
        assertEquals(Path.of("website"), config.websiteDir());
        assertEquals("http://127.0.0.1:8888/spotify/callback", config.spotifyRedirectUri());
    }

    @Test
    void saveMethodsKeepOtherKeysAndOneFolderOrLinkPerUser() throws IOException {
        Path file = dir.resolve("config.properties");
        Files.writeString(file, "token=abc\nprefix=?\nyoutubeOauthEnabled=false\n");
        MusicLibraryLink link = MusicLibraryLink.parse("jymb-link://127.0.0.1:28945/" + KEY);

        BotConfig.saveUserMusicLink(file, 5, link);
        // Saving a folder for user 5 removes the link saved just before, and the path is stored
        // normalized, with "a/../songs" becoming songs.
        BotConfig.saveUserMusicDir(file, 5, dir.resolve("a/../songs"));
        // The token is trimmed, and a null token is saved as an empty string.
        BotConfig.saveYoutubeRefreshToken(file, " refresh ");
        BotConfig.saveSpotifyRefreshToken(file, null);
        Properties saved = read(file);
        assertEquals("abc", saved.getProperty("token"));
        assertEquals("?", saved.getProperty("prefix"));
        assertEquals(dir.resolve("songs").toString(), saved.getProperty("userMusicDir.5"));
        assertNull(saved.getProperty("userMusicLink.5"));
        assertEquals("false", saved.getProperty("youtubeOauthEnabled"));
        assertEquals("refresh", saved.getProperty("youtubeRefreshToken"));
        assertEquals("", saved.getProperty("spotifyRefreshToken"));

        // Saving the link again removes the folder, and the link reloads equal to the one saved.
        BotConfig.saveUserMusicLink(file, 5, link);
        saved = read(file);
        assertNull(saved.getProperty("userMusicDir.5"));
        assertEquals(link, BotConfig.load(file).userMusicLinks().get(5L));
    }

    @Test
    void musicLinkAddressesParseAndRoundTrip() {
        // Surrounding spaces are trimmed, and the link address maps to an http endpoint on the
        // same host and port.
        MusicLibraryLink link = MusicLibraryLink.parse(" jymb-link://192.0.2.5:28945/" + KEY + " ");
        assertEquals(URI.create("http://192.0.2.5:28945"), link.endpoint());
        assertEquals("jymb-link://192.0.2.5:28945/" + KEY, link.setupAddress());
        assertEquals(link, MusicLibraryLink.fromConfigValue(link.toConfigValue()));

        // A plain folder path is not a link and gives null, while a link address with a missing or
        // short key throws.
        assertNull(MusicLibraryLink.parse("/home/me/Music"));
        assertNull(MusicLibraryLink.fromConfigValue("http://host|short"));
        IllegalArgumentException incomplete = assertThrows(IllegalArgumentException.class,
                () -> MusicLibraryLink.parse("jymb-link://host:1/"));
        assertTrue(incomplete.getMessage().contains("incomplete"));
        assertThrows(IllegalArgumentException.class, () -> MusicLibraryLink.parse("jymb-link://host:1/short-key"));
    }

    /**
     * Reads the stored strings directly, so BotConfig's defaults cannot hide what was actually
     * written.
     */
    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }
}
