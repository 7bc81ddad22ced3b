package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Junkyard Music Link started as its user starts it (headless), used through the bot's client.
 */
class MusicLinkTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    @Test
    void servesTheSavedFolderToTheBotWithItsKey() throws Exception {
        Path music = dir.resolve("music");
        Path song = TestSupport.wav(music.resolve("Rusty Song.wav"), 100);
        // This longer name shares the search words, so the search must choose the closer name.
        TestSupport.wav(music.resolve("Rusty Song (Extended Live Version).wav"), 100);
        Path settings = Files.createDirectories(dir.resolve("appdata/Junkyard Music Link")).resolve("music-link.properties");
        // The saved key is deliberately short; the program is expected to print a 43-character key
        // and write it back to this file.
        Files.writeString(settings, "musicFolder=" + music + "\naccessKey=short\n");

        String address;
        try (JavaProcess link = start()) {
            link.waitFor("Keep this window open", 20_000);
            // The key is the non-space text after the first slash that follows the host in the
            // printed link.
            Matcher printed = Pattern.compile("jymb-link://[^/\\s]+/(\\S+)").matcher(link.output());
            assertTrue(printed.find(), link.output());
            String key = printed.group(1);
            assertEquals(43, key.length());
            assertTrue(Files.readString(settings).contains("accessKey=" + key));
            // The address is rebuilt with the loopback address and the port the test uses, and
            // only the printed key is kept.
            address = "jymb-link://127.0.0.1:28945/" + key;
            assertEquals("Junkyard Music Link is ready.", get("/health", "").body());
            // /health is sent with no key header at all, and a wrong key gets 403.
            assertEquals(403, get("/v1/search?q=rusty", "wrong-key").statusCode());

            MusicSearchResult found = MusicLinkClient.findAndDownload(MusicLibraryLink.parse(address), "rusty song");
            assertTrue(found.searchedLocalFolder());
            assertEquals("Found `Rusty Song.wav` in your linked music folder.", found.message());
            assertArrayEquals(Files.readAllBytes(song), Files.readAllBytes(found.track()));

            // The first three characters of the first result line are dropped, leaving the track
            // id.
            String id = get("/v1/search?q=rusty+song", key).body().lines().findFirst().orElseThrow().substring(3);
            assertEquals(200, get("/v1/track/" + id, key).statusCode());
            // A second download of the same id gets 404, so each id is expected to serve only
            // once.
            assertEquals(404, get("/v1/track/" + id, key).statusCode());
            assertEquals(404, get("/v1/search?q=nothing+like+it", key).statusCode());
            MusicSearchResult missing = MusicLinkClient.findAndDownload(MusicLibraryLink.parse(address), "nothing like it");
            assertNull(missing.track());
            assertTrue(missing.searchedLocalFolder());
            // A subfolder it may not read, such as a drive root's system folder, still gets an answer.
            Files.setPosixFilePermissions(Files.createDirectories(music.resolve("Protected")), Set.of());
            MusicSearchResult protectedFolder = MusicLinkClient.findAndDownload(MusicLibraryLink.parse(address), "rusty song");
            assertTrue(protectedFolder.searchedLocalFolder(), protectedFolder.message());
        }
        // The same APPDATA is used, so the key must come back from the saved settings. The
        // substring keeps the slash before the key.
        try (JavaProcess again = start()) {
            again.waitFor("Keep this window open", 20_000);
            assertTrue(again.output().contains(address.substring(address.lastIndexOf('/'))), "the saved key is kept");
        }
    }

    @Test
    void closesWhenHeadlessWithNoFolderSaved() throws Exception {
        try (JavaProcess link = start()) {
            // Headless and with no folder saved, the program is expected to exit on its own within
            // 20 s.
            assertTrue(link.waitForExit(20_000));
            assertTrue(link.output().contains("No music folder was selected. Music Link is closing."), link.output());
        }
    }

    private JavaProcess start() throws Exception {
        // Only APPDATA is set; with no DISPLAY in the map, JavaProcess makes the program headless.
        return JavaProcess.program(dir, Map.of("APPDATA", dir.resolve("appdata").toString()), List.of(), "com.garvimex.MusicLink");
    }

    private static HttpResponse<String> get(String path, String key) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:28945" + path));
        // An empty key sends no X-JYMB-Key header at all.
        if (!key.isEmpty()) {
            request.header("X-JYMB-Key", key);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
