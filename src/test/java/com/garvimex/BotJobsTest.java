package com.garvimex;

import static com.garvimex.DiscordRun.FILES;
import static com.garvimex.DiscordRun.packets;
import static com.garvimex.DiscordRun.post;
import static com.garvimex.DiscordRun.say;
import static com.garvimex.DiscordRun.slash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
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
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of shared/JOBS.md: the bot started as its user starts it, driven as a listener
 * through the Discord stand-in, judged by what it sent back.
 */
class BotJobsTest {
    /**
     * A voice-state payload with a null channel; tests pair it with "Disconnected from voice." to
     * prove the bot left voice.
     */
    private static final String LEAVE_VOICE = "\"channel_id\":null";
    /** JDA says it is speaking (or not) once its voice connection is up. */
    private static final String CONNECTED = "VOICE 5 ";

    /**
     * JUnit makes a fresh folder for each test method, so config.properties, music and downloads
     * written by one test are never seen by another.
     */
    @TempDir
    Path dir;

    @Test
    void startUpUsesTheEnvironmentTokenRegistersCommandsAndExitLeavesCleanly() throws Exception {
        // The config file names a token, but DiscordRun also passes STAND_IN_TOKEN in
        // DISCORD_BOT_TOKEN, so the next assertion shows which source the bot uses.
        try (DiscordRun run = new DiscordRun(dir, "token=file-token\n")) {
            // The command registration PUT that lists playartist must show up, and await returns
            // the whole record for the token check.
            String record = run.await("REST PUT /applications/", "/commands", "\"name\":\"playartist\"");
            assertTrue(record.contains(DiscordRun.STAND_IN_TOKEN) && !record.contains("file-token"));
            assertTrue(run.bot.output().contains("Junkyard's Music Bot is online."));
            // The music folder is empty, so "far away" can only be found by the online search,
            // which reads FILES.
            TestSupport.wav(FILES.resolve("Junk Band - Far Away.wav"), 4000);
            slash("play", "song", "far away");
            // Job 3: the status names the playing track.
            run.await("GATEWAY 3", "Far Away - Junk Band");

            // Typed as console input; waitForExit then allows 30 seconds and puts the bot's output
            // in the failure message.
            run.bot.type("exit");
            assertTrue(run.bot.waitForExit(30_000), run.bot.output());
            // Only the record from the status that named the track onward is checked, so a null
            // channel or empty activity list sent before playback cannot satisfy the two checks
            // below.
            String end = run.after("Far Away - Junk Band");
            assertTrue(end.contains(LEAVE_VOICE), end);
            assertTrue(end.contains("\"activities\":[]"), end);
        }
    }

    @Test
    void websiteServesItsFolderOnItsPortUntilExit() throws Exception {
        // createDirectories returns site/css, so resolveSibling places index.html in site itself
        // and the CSS file goes one level below it.
        Path site = Files.createDirectories(dir.resolve("site/css"));
        Files.writeString(site.resolveSibling("index.html"), "<h1>Junkyard</h1>");
        Files.writeString(site.resolve("style.css"), "h1 { color: green; }");
        // secret.txt sits in the work folder, one level above websiteDir, as the target of the
        // encoded ".." request.
        Files.writeString(dir.resolve("secret.txt"), "not for the web");
        // Port 18080 here must match the address built in web().
        try (DiscordRun run = new DiscordRun(dir, "websiteEnabled=true\nwebsitePort=18080\nwebsiteDir=site\n")) {
            assertEquals("<h1>Junkyard</h1>", web("/").body());
            HttpResponse<String> css = web("/css/style.css");
            assertEquals("h1 { color: green; }", css.body());
            // The CSS file must come back with a text/css Content-Type, checked as the exact
            // header value.
            assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
            assertEquals(404, web("/missing.html").statusCode());
            // %2e%2e is the percent-encoded "..", so this asks for secret.txt outside the site
            // folder; the test expects 404, not its text.
            assertEquals(404, web("/%2e%2e/secret.txt").statusCode());
            run.bot.type("quit");
            assertTrue(run.bot.waitForExit(30_000));
            // Once the process has exited nothing listens on port 18080, so the HTTP client fails
            // to connect.
            assertThrows(ConnectException.class, () -> web("/"));
        }
    }

    @Test
    void helpExplainsTheCommands() throws Exception {
        // An empty config leaves only the defaults DiscordRun writes.
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("help");
            run.await("Junkyard's Music Bot Help", "`/playartist artist:band name`");
        }
    }

    @Test
    void musicbotJoinsTheCallersVoiceChannelAndRefusesWithoutOne() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("musicbot");
            // The first /musicbot must succeed, which shows the caller starts in a voice channel;
            // the bot joins deafened, posts its ready panel and its voice connection comes up.
            run.await("GATEWAY 4", "\"self_deaf\":true", "Junkyard's Music Bot is ready.", "No track is currently playing.", CONNECTED);
            // Takes the caller out of voice, so the second /musicbot has no channel to join and
            // must refuse.
            post("/voice", "human", "leave");
            slash("musicbot");
            run.await("Join a voice channel first, then use `/musicbot`.");
        }
    }

    @Test
    void menuPostsTheCommandListAndItsButtons() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("menu");
            // The menu message carries the command list and a button whose custom id is
            // jymbmenu:load.
            run.await("`/help` - show the basic setup and command list", "Junkyard's Music Bot Menu", "jymbmenu:load", "Menu opened.");
        }
    }

    @Test
    void playFindsTheFolderFirstThenOnlineAndQueuesBehindThePlayingSong() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // run.song writes a 4000-length WAV into the work folder's music folder.
            run.song("Rusty Song.wav");
            run.song("Other Tune.wav");
            TestSupport.wav(FILES.resolve("Junk Band - Far Away.wav"), 4000);
            slash("play", "song", "rusty song");
            run.await("Now playing `Rusty Song.wav`.");
            // More than 20 voice packets means Rusty Song is really being sent, so the next /play
            // must queue behind it rather than start at once.
            TestSupport.waitUntil("voice packets", 20_000, () -> packetsSent() > 20);
            slash("play", "song", "other tune");
            run.await("Queued `Other Tune.wav`. 1 waiting.");
            slash("play", "song", "far away");
            // No file in the music folder matches "far away", so the bot says so and finds the
            // FILES song online, making 2 waiting.
            run.await("No local match in your music folder `" + run.music + "`. Searching online...", "Queued `Far Away`. 2 waiting.");
            slash("play", "song", DiscordRun.CONTROL + "/files/Junk%20Band%20-%20Far%20Away.wav");
            run.await("3 waiting.");
        }
    }

    @Test
    void playartistQueuesTheArtistsLocalSongsElseSearchesOnline() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // The artist is matched both as a subfolder name and as the "Artist - " prefix of a
            // file name, so two songs are added and Other Tune.wav is not.
            run.song("Junk Band/Rusty Song.wav");
            run.song("Junk Band - Far Away.wav");
            run.song("Other Tune.wav");
            slash("playartist", "artist", "junk band");
            run.await("Added 2 local songs for `junk band` to the queue.", "Now playing `");
            slash("playartist", "artist", "nobody at all");
            run.await("No online songs found for `nobody at all`");
            // A subfolder the bot may not read still gets an answer.
            Files.setPosixFilePermissions(Files.createDirectories(run.music.resolve("Protected")), Set.of());
            slash("playartist", "artist", "other tune");
            // Only some answer naming the artist is required, whichever way the lookup ends.
            run.await("for `other tune`");
        }
    }

    @Test
    void playerControlsChangeThePanelAndNeedVoice() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // No song has been played yet, so the bot is not in voice and must refuse the control.
            slash("pause");
            run.await("I am not in voice yet.");
            run.song("Rusty Song.wav");
            run.song("Other Tune.wav");
            slash("play", "song", "rusty song");
            slash("play", "song", "other tune");
            // Waiting for CONNECTED ensures the voice connection is up before the controls below
            // act on the player.
            run.await("Queued `Other Tune.wav`.", CONNECTED);
            slash("pause");
            run.await("Playback toggled.", "\"value\":\"Paused\"");
            slash("skip");
            // After the skip the panel shows the second song in bold.
            run.await("Skipped.", "**Other Tune.wav**");
            slash("shuffle");
            // Toggling shuffle and then loop each change the style of that panel button's
            // component.
            run.await("Shuffle toggled.", "\"custom_id\":\"jymb:shuffle\",\"style\":3");
            slash("loop");
            run.await("Loop toggled.", "\"custom_id\":\"jymb:loop\",\"style\":3");
            slash("volup");
            run.await("Volume up.", "Volume 110%");
            slash("voldown");
            // "Volume 100%" may already be in the record from the panel before volup, so it only
            // counts when it appears after "Volume 110%".
            run.awaitAfter("Volume 110%", "Volume 100%");
            slash("stop");
            run.await("Stopped.", "Playback stopped.");
        }
    }

    @Test
    void quitAndLeaveStopLeaveVoiceAndDisableThePanel() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // Both commands run the same join, reset and disconnect steps in turn.
            for (String command : List.of("quit", "leave")) {
                slash("musicbot");
                run.await("Junkyard's Music Bot is ready.");
                // The reset empties the record, so the awaits below only see what this command
                // caused, not the previous round.
                post("/reset");
                slash(command);
                run.await("Disconnected.", LEAVE_VOICE, "Disconnected from voice.");
            }
        }
    }

    @Test
    void changedirSetsAFolderOrPairsAMusicLinkAndSavesIt() throws Exception {
        // An empty folder to set through the modal; linked holds the one song that can only be
        // reached through the Music Link.
        Path mine = Files.createDirectories(dir.resolve("mine"));
        Path linked = TestSupport.wav(dir.resolve("linked/Linked Song.wav"), 3000);
        // MusicLink gets APPDATA pointing here and finds its saved folder already set, so it needs
        // no folder dialog.
        Path settings = Files.createDirectories(dir.resolve("appdata/Junkyard Music Link")).resolve("music-link.properties");
        Files.writeString(settings, "musicFolder=" + linked.getParent() + "\n");
        try (DiscordRun run = new DiscordRun(dir, "");
             JavaProcess link = JavaProcess.program(dir, Map.of("APPDATA", dir.resolve("appdata").toString()), List.of(),
                     "com.garvimex.MusicLink")) {
            slash("changedir");
            // The command answers with a modal carrying the changedir id.
            run.await("\"type\":9", "jymbmodal:changedir");
            post("/modal", "id", "jymbmodal:changedir", "value", mine.toString());
            run.await("Your music folder is set to `" + mine + "`.");
            // The chosen folder is saved into the bot's config.properties under a userMusicDir.
            // key.
            assertTrue(Files.readString(dir.resolve("config.properties")).contains("userMusicDir."));
            // A folder that does not exist is refused rather than saved.
            post("/modal", "id", "jymbmodal:changedir", "value", dir.resolve("nope").toString());
            run.await("I cannot find that folder");
            // A jymb-link address with nothing after the port's slash is refused as invalid.
            post("/modal", "id", "jymbmodal:changedir", "value", "jymb-link://host:28945/");
            run.await("That Music Link address is not valid.");

            link.waitFor("Keep this window open", 20_000);
            // The regex takes the key that follows port 28945 in the link program's printed
            // address, whatever host it shows.
            Matcher key = Pattern.compile("jymb-link://\\S+:28945/(\\S+)").matcher(link.output());
            assertTrue(key.find());
            post("/modal", "id", "jymbmodal:changedir", "value", "jymb-link://127.0.0.1:28945/" + key.group(1));
            run.await("Your Music Link is paired.");
            assertTrue(Files.readString(dir.resolve("config.properties")).contains("userMusicLink."));
            slash("play", "song", "linked song");
            // The linked song has no copy in the bot's music folder, so it must come through the
            // link, whose track names begin with jymb-link-.
            run.await("Now playing `jymb-link-");
        }
    }

    @Test
    void loadReadsPlaylistFilesUploadsAndRefusesPastedErrors() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            run.song("Rusty Song.wav");
            run.song("Other Tune.wav");
            TestSupport.wav(FILES.resolve("Junk Band - Far Away.wav"), 4000);
            // Of the two entries only Rusty Song.wav exists, so one track is loaded and the
            // missing one is skipped.
            Files.writeString(run.music.resolve("mix.m3u"), "#EXTM3U\nRusty Song.wav\nmissing.wav\n");
            // The row Other,Tune matches Other Tune.wav in the music folder; Junk Band,Far Away
            // has no local file and is found online in FILES, giving 1 local, 2 added and 0
            // failed.
            Files.writeString(dir.resolve("list.csv"), "Artist,Title\nOther,Tune\nJunk Band,Far Away\n");
            Files.writeString(FILES.resolve("upload.csv"), "artist,title\nJunk Band,Far Away\n");

            slash("load", "playlist", "mix");
            run.await("Loaded 1 playlist tracks.", "Now playing `Rusty Song.wav`.");
            slash("load", "playlist", dir.resolve("list.csv").toString());
            run.await("Loaded 1 CSV playlist songs locally. Searching online for 1 more...",
                    "Playlist ready: added 2 CSV songs. 0 songs could not be loaded.");
            slash("load", "file", "upload.csv");
            run.await("Playlist ready: added 1 uploaded CSV songs.");
            // The YouTube playlist is announced with its 50-song limit, but this test expects the
            // load to end with the could-not-load reply.
            slash("load", "playlist", "https://www.youtube.com/playlist?list=PLjunk");
            run.await("Loading YouTube playlist, up to 50 songs...", "Could not load that YouTube playlist");
            // With no option at all the command answers with the load modal.
            slash("load");
            run.await("jymbmodal:load");
            // Text that reads like a pasted exception is refused instead of being searched for as
            // a file or link.
            slash("load", "playlist", "java.lang.IllegalStateException: All clients failed");
            run.await("That does not look like a playlist link or file path.");
            slash("load", "playlist", "no such playlist");
            run.await("I cannot find a playlist file named `no such playlist`");
        }
    }

    @Test
    void loadConvertsAPublicSpotifyPlaylistLocalFirstThenOnline() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // The local "Other - Tune.wav" matches the Other,Tune row, so one song is found
            // locally and the other online.
            run.song("Other - Tune.wav");
            TestSupport.wav(FILES.resolve("Junk Band - Far Away.wav"), 4000);
            // junkmix.csv in FILES holds the two rows the conversion reports for the playlist id
            // junkmix.
            Files.writeString(FILES.resolve("junkmix.csv"), "artist,title\nOther,Tune\nJunk Band,Far Away\n");
            slash("load", "playlist", "https://open.spotify.com/playlist/junkmix");
            run.await("Converted 2 Spotify playlist rows.", "Loaded 1 Spotify CSV playlist songs locally.",
                    "Playlist ready: added 2 Spotify CSV songs. 0 songs could not be loaded.");
            // This id has no matching file, and the bot answers that the playlist is private.
            slash("load", "playlist", "https://open.spotify.com/playlist/unknownlist");
            run.await("This is a private Spotify playlist.");
        }
    }

    @Test
    void panelButtonsActAndDisableThePanelOnceOutOfVoice() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            run.song("Rusty Song.wav");
            slash("play", "song", "rusty song");
            // The panel buttons act on a live player, so the voice connection must be up first.
            run.await("Now playing `Rusty Song.wav`.", CONNECTED);
            post("/button", "id", "jymb:pause");
            // The pause button's answer edits the panel in place and shows the Paused status.
            run.await("\"type\":7", "\"value\":\"Paused\"");
            post("/button", "id", "jymb:volup");
            run.await("Volume 110%");
            post("/button", "id", "jymb:play");
            // The play button opens the play modal instead of playing anything.
            run.await("jymbmodal:play");
            post("/button", "id", "jymb:quit");
            run.await(LEAVE_VOICE, "Disconnected from voice.");
            // Emptying the record makes the next await prove that the skip button, pressed after
            // leaving voice, shows the disconnected panel again.
            post("/reset");
            post("/button", "id", "jymb:skip");
            run.await("\"type\":7", "Disconnected from voice.");
        }
    }

    @Test
    void menuButtonsOpenTheirInputBoxes() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("menu");
            run.await("jymbmenu:changedir");
            // Each menu button must answer with the modal whose id ends in the same word.
            for (String button : List.of("play", "artist", "load", "changedir")) {
                post("/button", "id", "jymbmenu:" + button);
                run.await("\"custom_id\":\"jymbmodal:" + button + "\"");
            }
        }
    }

    @Test
    void modalSubmitsPlayQueueAnArtistAndLoad() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            run.song("Junk Band/Rusty Song.wav");
            Files.writeString(run.music.resolve("mix.m3u"), "Junk Band/Rusty Song.wav\n");
            // Joins voice first so the modal submissions below can play at once.
            slash("musicbot");
            post("/modal", "id", "jymbmodal:play", "value", "rusty song");
            run.await("Now playing `Rusty Song.wav`.");
            post("/modal", "id", "jymbmodal:artist", "value", "junk band");
            run.await("Added 1 local songs for `junk band` to the queue.");
            post("/modal", "id", "jymbmodal:load", "value", "mix");
            // mix.m3u names the song by its path below the music folder, and that one track is
            // loaded.
            run.await("Loaded 1 playlist tracks.");
        }
    }

    @Test
    void typedPlayMessagePlaysASongOrItsAttachment() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            run.song("Rusty Song.wav");
            TestSupport.wav(FILES.resolve("Dropped Song.wav"), 3000);
            say("/play rusty song");
            run.await("Now playing `Rusty Song.wav`.");
            // The attachment comes from FILES; its queued name shows the space turned into an
            // underscore.
            say("/play", "Dropped Song.wav");
            run.await("Queued `", "Dropped_Song.wav`.");
        }
    }

    @Test
    void droppedFilesPlayOrLoadOnlyWhileInVoice() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            TestSupport.wav(FILES.resolve("Dropped Song.wav"), 3000);
            Files.writeString(FILES.resolve("dropped.csv"), "artist,title\nJunk Band,Dropped Song\n");
            // Sent before the bot is in voice, so this attachment must not be played.
            say("", "Dropped Song.wav");
            slash("musicbot");
            run.await("Junkyard's Music Bot is ready.", CONNECTED);
            // By the time the ready reply is recorded the earlier message has been handled, and it
            // must have left no play reply.
            assertFalse(DiscordRun.record().contains("Playing attached song"));
            say("", "Dropped Song.wav");
            run.await("Playing attached song `Dropped Song.wav`...", "Now playing `");
            say("", "dropped.csv");
            run.await("Loading attached playlist `dropped.csv`...", "uploaded CSV");
        }
    }

    @Test
    void prefixCommandsAndTheDebugReport() throws Exception {
        Path other = Files.createDirectories(dir.resolve("other"));
        // With prefix ? the typed commands below use it in place of a slash.
        try (DiscordRun run = new DiscordRun(dir, "prefix=?\n")) {
            run.song("Rusty Song.wav");
            // test.wav is the file the local test below looks for when it searches for "test".
            run.song("test.wav");
            Files.writeString(run.music.resolve("mix.m3u"), "Rusty Song.wav\n");
            say("?musicbot");
            run.await("Junkyard's Music Bot joined `", CONNECTED);
            say("?play rusty song");
            run.await("Now playing `Rusty Song.wav`.");
            say("?load mix");
            run.await("Loaded 1 playlist tracks.");
            say("?stop");
            run.await("Playback stopped.");
            // Turns on the debug mode in which "?play local" and "?play youtube" run the test
            // searches below.
            say("?debugjunkyardmusicbot69");
            run.await("**Junkyard Debug**");
            say("?play local");
            run.await("Testing your local music folder with `test`...", "Now playing `test.wav`.");
            say("?play youtube");
            // The YouTube test search for "test" is expected to fail here.
            run.await("Testing YouTube search with `test`...", "YouTube could not load `test`");
            say("?debugjunkyardmusicbot69 off");
            run.await("Junkyard debug display is off.");
            say("?changedir " + other);
            run.await("Your music folder is set to `" + other + "`.");
            say("?changedir");
            // Without a path the command reports opening a folder picker and names the folder set
            // just before.
            run.await("Opening a folder picker on the bot computer. Current folder: `" + other + "`");
            say("?quit");
            run.await(LEAVE_VOICE, "Disconnected.");
            say("?menu");
            run.await("`/help` - show the basic setup and command list", "jymbmenu:play");
            say("?leave");
            // LEAVE_VOICE is already in the record from ?quit, so it only counts when it follows
            // the menu sent after that.
            run.awaitAfter("jymbmenu:play", LEAVE_VOICE);
        }
    }

    @Test
    void aDroppedVoiceConnectionIsReopenedOnceDuringTheJoinGracePeriod() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("musicbot");
            run.await(CONNECTED);
            post("/voice", "bot", "drop");
            // Two join payloads mean the bot rejoined once after the drop.
            TestSupport.waitUntil("a second join", 20_000, () -> count("\"self_deaf\":true") == 2);
            post("/voice", "bot", "drop");
            // The second drop is not reopened: the bot gives up and the join count stays at 2.
            run.await("Disconnected from voice.");
            assertEquals(2, count("\"self_deaf\":true"));
        }
    }

    @Test
    void leavesVoiceWhenNoListenerIsLeftAfterTheJoinGracePeriod() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            slash("musicbot");
            run.await(CONNECTED);
            // 21 seconds outlasts the join grace period, so the caller leaving next should make
            // the bot leave rather than wait.
            Thread.sleep(21_000);
            post("/voice", "human", "leave");
            run.await(LEAVE_VOICE, "Disconnected from voice.");
        }
    }

    @Test
    void leavesVoiceAfterTheIdleTime() throws Exception {
        // The JVM option cuts the idle time to 4 seconds, so the leave happens well within await's
        // 20 seconds.
        try (DiscordRun run = new DiscordRun(dir, "", "-Djymb.idleDisconnectSeconds=4")) {
            slash("musicbot");
            run.await(CONNECTED);
            run.await(LEAVE_VOICE, "Disconnected from voice.");
        }
        // A connection dropped and reopened within the idle time counts it again from the reopen.
        try (DiscordRun run = new DiscordRun(Files.createDirectories(dir.resolve("drop")), "", "-Djymb.idleDisconnectSeconds=4")) {
            slash("musicbot");
            run.await(CONNECTED);
            post("/voice", "bot", "drop");
            TestSupport.waitUntil("the reopened connection", 20_000, () -> count("\"self_deaf\":true") == 2);
            // The leave must still come after the reopen, once the idle time has passed since that
            // reopen.
            run.await(LEAVE_VOICE, "Disconnected from voice.");
        }
    }

    @Test
    void playbackMovesOnAtTheEndDeletesDownloadsAndThePanelShowsTheTrack() throws Exception {
        try (DiscordRun run = new DiscordRun(dir, "")) {
            // Short Drop.wav lives in FILES, so playing the attachment downloads it into the work
            // folder's downloads folder.
            TestSupport.wav(FILES.resolve("Short Drop.wav"), 1500);
            TestSupport.wav(run.music.resolve("Next Song.wav"), 3000);
            slash("musicbot");
            run.await(CONNECTED);
            say("", "Short Drop.wav");
            // The panel shows the downloaded name in bold, the Playing status, a local source and
            // an attached image.
            run.await("**", "Short_Drop.wav**", "\"name\":\"Status\",\"value\":\"Playing\"", "\"name\":\"Source\",\"value\":\"Local music\"",
                    "attachment://junkbot.gif", "files=[junkbot.gif]");
            slash("play", "song", "next song");
            run.await("Queued `Next Song.wav`. 1 waiting.");
            // Waiting for the next song's panel means the short track has ended.
            run.await("**Next Song.wav**");
            // Files.list keeps the folder open until the stream is closed, hence the try block.
            try (Stream<Path> downloads = Files.list(dir.resolve("downloads"))) {
                assertEquals(0, downloads.count(), "the played download is deleted");
            }
        }
    }

    /**
     * Rethrows checked exceptions unchecked so the packet count can be read inside a waitUntil
     * condition.
     */
    private static long packetsSent() {
        try {
            return packets();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts whole record lines that contain the text, so two matches on one line count once.
     */
    private static long count(String text) {
        try {
            return DiscordRun.record().lines().filter(line -> line.contains(text)).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call builds a new client and fails with ConnectException when nothing listens on port
     * 18080.
     */
    private static HttpResponse<String> web(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
