package com.garvimex;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The Discord stand-in (one for the whole test run) and a bot started against it as its user starts
 * it, in a working folder of the test's own. The stand-in's files are the yt-dlp stand-in's folder.
 */
final class DiscordRun implements AutoCloseable {
    /**
     * YT_DLP_STUB_DIR must be set before this class loads; the folder holds files served as online
     * songs and uploads.
     */
    static final Path FILES = Path.of(System.getenv("YT_DLP_STUB_DIR")).toAbsolutePath();
    static final String CONTROL = "http://127.0.0.1:8765";
    static final String STAND_IN_TOKEN = "stand-in-token";
    /**
     * The test JVM's working directory, taken as the repository root from which the stubs folder
     * and the panel image are resolved.
     */
    private static final Path REPO = Path.of("").toAbsolutePath();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set once by startStandIn and shared by every run in the JVM.
     */
    private static JavaProcess standIn;

    final Path workDir;
    final Path music;
    final JavaProcess bot;

    /**
     * Resets the stand-in, writes config.properties (musicDir is the work folder's music folder)
     * and waits until the bot has registered its commands.
     */
    DiscordRun(Path workDir, String config, String... jvmOptions) throws Exception {
        // A null display makes the private constructor start the bot with --no-gui.
        this(workDir, config, null, List.of(jvmOptions));
    }

    /** A bot with its GUI console on the display. */
    static DiscordRun withConsole(Path workDir, String display) throws Exception {
        return new DiscordRun(workDir, "", display, List.of());
    }

    private DiscordRun(Path workDir, String config, String display, List<String> jvmOptions) throws Exception {
        startStandIn();
        post("/reset");
        this.workDir = workDir;
        this.music = Files.createDirectories(workDir.resolve("music"));
        Files.createDirectories(FILES);
        // The test's config text follows the defaults, and the website test shows that its later
        // websiteEnabled=true takes effect.
        Files.writeString(workDir.resolve("config.properties"), "musicDir=" + music + "\nwebsiteEnabled=false\n"
                + "ytDlpPath=" + REPO.resolve("stubs/yt-dlp/yt-dlp") + "\n" + config);
        Files.createDirectories(workDir.resolve("images"));
        // The panel image is copied from the repository to the same relative path under the work
        // folder.
        Files.copy(REPO.resolve(PlayerPanel.NOW_PLAYING_GIF_PATH), workDir.resolve(PlayerPanel.NOW_PLAYING_GIF_PATH));
        List<String> options = new ArrayList<>(List.of(
                "-Djdk.net.hosts.file=" + REPO.resolve("stubs/discord/hosts"),
                "-Djavax.net.ssl.trustStore=" + REPO.resolve("stubs/discord/truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit"));
        // Caller options go after these, as with the idle-time setting in the idle tests.
        options.addAll(jvmOptions);
        bot = display == null
                ? JavaProcess.program(workDir, Map.of("DISCORD_BOT_TOKEN", STAND_IN_TOKEN), options, "com.garvimex.JunkyardsMusicBot", "--no-gui")
                : JavaProcess.program(workDir, Map.of("DISCORD_BOT_TOKEN", STAND_IN_TOKEN, "DISPLAY", display), options,
                        "com.garvimex.JunkyardsMusicBot");
        // Up to 60 seconds for startup, so no test sends commands before they are registered.
        bot.waitFor("Registered slash commands for", 60_000);
    }

    private static synchronized void startStandIn() throws Exception {
        // Later runs reuse the running process; synchronized stops two callers from starting two.
        if (standIn != null) {
            return;
        }
        standIn = new JavaProcess(REPO, Map.of(), List.of(REPO.resolve("stubs/discord/DiscordStandIn.java").toString(),
                "--control", "8765", "--files", FILES.toString()));
        standIn.waitFor("Discord stand-in ready", 60_000);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIn.close();
            } catch (InterruptedException ignored) {
                // Exiting anyway.
            }
        }));
    }

    /** A control call; parameters come in name, value pairs. */
    static String post(String path, String... parameters) throws IOException, InterruptedException {
        StringBuilder query = new StringBuilder();
        // Pairs are read two at a time, so an odd count fails on parameters[i + 1].
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(parameters[i]).append('=')
                    .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(CONTROL + path + query))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new AssertionError(path + query + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    static void slash(String name, String... options) throws IOException, InterruptedException {
        // The command name becomes the first pair, so slash("play", "song", "far away") posts
        // name=play&song=far%20away.
        String[] parameters = new String[options.length + 2];
        parameters[0] = "name";
        parameters[1] = name;
        System.arraycopy(options, 0, parameters, 2, options.length);
        post("/slash", parameters);
    }

    static void say(String content, String... attachment) throws IOException, InterruptedException {
        // Only the first attachment name is sent; any further ones are ignored.
        post("/message", attachment.length == 0 ? new String[] {"content", content}
                : new String[] {"content", content, "attach", attachment[0]});
    }

    static String get(String path) throws IOException, InterruptedException {
        // Unlike post, this returns the body whatever the status is.
        return HTTP.send(HttpRequest.newBuilder(URI.create(CONTROL + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Everything the bot did, in order: REST calls, gateway and voice ops. */
    static String record() throws IOException, InterruptedException {
        return get("/record");
    }

    static long packets() throws IOException, InterruptedException {
        // trim drops surrounding whitespace such as a trailing newline that would break parseLong.
        return Long.parseLong(get("/packets").trim());
    }

    /** Waits until every text stands in the record, and returns the record. */
    String await(String... texts) throws Exception {
        // Each text may appear anywhere and in any order.
        return awaitRecord(String.join(", ", texts), record -> Stream.of(texts).allMatch(record::contains));
    }

    /** Waits until the second text stands in the record after the first. */
    void awaitAfter(String first, String then) throws Exception {
        // The second text is searched from the first occurrence of the first, so an earlier copy
        // of it does not count.
        awaitRecord(then + " after " + first, record -> record.contains(first) && record.indexOf(then, record.indexOf(first)) >= 0);
    }

    private String awaitRecord(String what, Predicate<String> done) throws Exception {
        // A one-element array lets the lambda keep the last record seen for the failure message.
        String[] seen = {""};
        try {
            TestSupport.waitUntil(what, 20_000, () -> {
                try {
                    seen[0] = record();
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return done.test(seen[0]);
            });
        } catch (AssertionError missing) {
            throw new AssertionError(missing.getMessage() + "\nrecord:\n" + seen[0] + "\nbot:\n" + bot.output());
        }
        return seen[0];
    }

    /** The record from the first occurrence of the text on. */
    String after(String text) throws Exception {
        String all = await(text);
        // Cut at the first occurrence, so later checks see only what came from that text on.
        return all.substring(all.indexOf(text));
    }

    Path song(String name) throws IOException {
        // Every song is written with length argument 4000, relative to the music folder,
        // subfolders included.
        return TestSupport.wav(music.resolve(name), 4000);
    }

    @Override
    public void close() throws InterruptedException {
        bot.close();
    }
}
