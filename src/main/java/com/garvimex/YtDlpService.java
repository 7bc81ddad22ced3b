package com.garvimex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a YouTube link or search text to a direct audio stream URL plus metadata by running
 * yt-dlp as a child process. resolveYoutubeTrack hands the work to a two-thread daemon pool and
 * returns a future. That future completes with a ResolvedOnlineTrack or fails with an
 * IllegalStateException. The worker builds the command line from the executable, format, optional
 * JavaScript runtime, extractor arguments and cookies. It then runs yt-dlp under a time limit
 * while draining its merged output, and parses prefixed print lines. After shutdown, the pool
 * rejects new submissions.
 */
final class YtDlpService {
    private static final Logger LOG = LoggerFactory.getLogger(YtDlpService.class);
    /**
     * Hard limit on one yt-dlp run; a run still going after this is killed.
     */
    private static final Duration RESOLVE_TIMEOUT = Duration.ofSeconds(45);
    /**
     * yt-dlp format fallbacks, tried in order: opus audio, then m4a audio, then any best audio,
     * then the best combined format.
     */
    private static final String DEFAULT_FORMAT = "bestaudio[acodec=opus]/bestaudio[ext=m4a]/bestaudio/best";

    private final boolean enabled;
    private final Path executablePath;
    private final Path cookiesPath;
    private final String cookiesFromBrowser;
    private final String youtubeClient;
    private final boolean potProviderEnabled;
    private final int potProviderPort;
    private final boolean potProviderLegacyMode;
    private final ExecutorService executor;

    YtDlpService(boolean enabled, Path executablePath, Path cookiesPath, String cookiesFromBrowser, String youtubeClient, boolean potProviderEnabled, int potProviderPort, boolean potProviderLegacyMode) {
        this.enabled = enabled;
        // The default is relative to the working directory: tools/yt-dlp.exe.
        this.executablePath = executablePath == null ? Path.of("tools", "yt-dlp.exe") : executablePath;
        this.cookiesPath = cookiesPath;
        // A value that is blank after trimming means the option is not passed.
        this.cookiesFromBrowser = cookiesFromBrowser == null ? "" : cookiesFromBrowser.trim();
        this.youtubeClient = youtubeClient == null ? "" : youtubeClient.trim();
        this.potProviderEnabled = potProviderEnabled;
        // Ports outside 1..65535, including 0 and negatives, fall back to 4417.
        this.potProviderPort = potProviderPort > 0 && potProviderPort <= 65535 ? potProviderPort : 4417;
        this.potProviderLegacyMode = potProviderLegacyMode;
        // At most two yt-dlp runs happen at once; further calls wait in the pool's unbounded
        // queue. Daemon threads do not keep the JVM alive.
        this.executor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "junkyards-yt-dlp-resolver");
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Checks the file at call time; the worker checks again because the file can vanish in
     * between.
     */
    boolean isAvailable() {
        return enabled && Files.isRegularFile(executablePath);
    }

    /**
     * Any exception thrown by the worker completes the returned future exceptionally, with that
     * exception as the cause.
     */
    CompletableFuture<ResolvedOnlineTrack> resolveYoutubeTrack(String queryOrUrl) {
        return CompletableFuture.supplyAsync(() -> resolveYoutubeTrackSync(queryOrUrl), executor);
    }

    void shutdown() {
        // Interrupts running resolves; those then end yt-dlp and fail with "interrupted".
        executor.shutdownNow();
    }

    private ResolvedOnlineTrack resolveYoutubeTrackSync(String queryOrUrl) {
        if (!enabled) {
            throw new IllegalStateException("yt-dlp fallback is disabled.");
        }
        if (!Files.isRegularFile(executablePath)) {
            throw new IllegalStateException("yt-dlp was not found at " + executablePath.toAbsolutePath().normalize());
        }

        String input = looksLikeUrl(queryOrUrl) ? queryOrUrl : "ytsearch1:" + queryOrUrl;
        List<String> command = new ArrayList<>();
        command.add(executablePath.toAbsolutePath().normalize().toString());
        command.add("--no-playlist");
        command.add("--no-warnings");
        command.add("--quiet");
        command.add("--format");
        command.add(DEFAULT_FORMAT);
        addJavascriptRuntime(command);
        addExtractorArgs(command);
        // Each --print template emits one line with a jymb_ prefix, so parseOutput can tell
        // metadata apart from the stream URL that --get-url prints.
        command.add("--print");
        command.add("jymb_title:%(title)s");
        command.add("--print");
        command.add("jymb_author:%(uploader)s");
        command.add("--print");
        command.add("jymb_duration:%(duration)s");
        command.add("--print");
        command.add("jymb_thumbnail:%(thumbnail)s");
        command.add("--print");
        command.add("jymb_webpage:%(webpage_url)s");
        command.add("--get-url");

        // A cookies file must pass isUsableCookiesFile; if configured but unusable, it is warned
        // about and the browser-cookies setting is used instead. A usable file always takes
        // precedence over the browser option.
        boolean hasCookiesFile = cookiesPath != null && isUsableCookiesFile(cookiesPath);
        if (cookiesPath != null && !hasCookiesFile) {
            LOG.warn("Configured YouTube cookies file was missing or invalid at {}. Continuing without cookies.", cookiesPath.toAbsolutePath().normalize());
        }
        if (hasCookiesFile) {
            command.add("--cookies");
            command.add(cookiesPath.toAbsolutePath().normalize().toString());
        } else if (!cookiesFromBrowser.isBlank()) {
            command.add("--cookies-from-browser");
            command.add(cookiesFromBrowser);
        }
        // The URL or search term goes last, after all options.
        command.add(input);

        LOG.info("Resolving YouTube audio with yt-dlp for '{}'.", queryOrUrl);
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr into stdout lets a single reader drain both, so error text reaches
        // shortError.
        builder.redirectErrorStream(true);

        Process process = null;
        try {
            process = builder.start();
            // The output is read while yt-dlp runs, so that a full pipe never blocks it.
            InputStream stream = process.getInputStream();
            // Output is collected on a virtual thread, and reading.get() later waits for end of
            // stream.
            FutureTask<List<String>> reading = new FutureTask<>(() -> readOutput(stream));
            Thread.startVirtualThread(reading);
            // On timeout the process is killed and the exception is thrown without waiting for the
            // output task.
            boolean finished = process.waitFor(RESOLVE_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new IllegalStateException("yt-dlp timed out while resolving YouTube audio.");
            }

            // Blocks until the reader reaches end of stream; an IOException inside readOutput
            // arrives here as an ExecutionException.
            List<String> output = reading.get();
            int exitCode = process.exitValue();
            // A nonzero exit becomes a short message built from the combined output.
            if (exitCode != 0) {
                throw new IllegalStateException(shortError(output));
            }

            ResolvedOnlineTrack resolved = parseOutput(output, queryOrUrl);
            // A zero exit without any http(s) line still counts as a failure.
            if (!resolved.hasStreamUrl()) {
                throw new IllegalStateException("yt-dlp did not return a playable audio stream.");
            }
            LOG.info("yt-dlp resolved '{}' as '{}' by '{}'.", queryOrUrl, resolved.title(), resolved.author());
            return resolved;
        } catch (IOException | ExecutionException ex) {
            throw new IllegalStateException("Could not start yt-dlp: " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            // Ends yt-dlp, then restores the interrupt flag before turning the interruption into an
            // exception.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("yt-dlp resolve was interrupted.", ex);
        }
    }

    /**
     * Reads UTF-8 lines until end of stream and drops blank ones; closing the reader also closes
     * the process stream.
     */
    private static List<String> readOutput(InputStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private static ResolvedOnlineTrack parseOutput(List<String> lines, String originalQuery) {
        String title = "";
        String author = "";
        long durationMillis = 0L;
        String thumbnail = "";
        String webpage = "";
        String streamUrl = "";

        for (String line : lines) {
            if (line.startsWith("jymb_title:")) {
                title = clean(line.substring("jymb_title:".length()));
            } else if (line.startsWith("jymb_author:")) {
                author = clean(line.substring("jymb_author:".length()));
            } else if (line.startsWith("jymb_duration:")) {
                durationMillis = parseDurationMillis(line.substring("jymb_duration:".length()));
            } else if (line.startsWith("jymb_thumbnail:")) {
                thumbnail = clean(line.substring("jymb_thumbnail:".length()));
            } else if (line.startsWith("jymb_webpage:")) {
                webpage = clean(line.substring("jymb_webpage:".length()));
            } else if (line.startsWith("http://") || line.startsWith("https://")) {
                streamUrl = clean(line);
            }
        }

        return new ResolvedOnlineTrack("YouTube", title, author, durationMillis, streamUrl, webpage, thumbnail, originalQuery);
    }

    /**
     * yt-dlp prints duration in seconds, possibly fractional: "212.5" gives 212500 ms. NA, blank,
     * nonpositive or unparseable values give 0.
     */
    private static long parseDurationMillis(String value) {
        String cleaned = clean(value);
        if (cleaned.isBlank() || cleaned.equalsIgnoreCase("NA")) {
            return 0L;
        }
        try {
            double seconds = Double.parseDouble(cleaned);
            return seconds <= 0 ? 0L : (long) (seconds * 1000.0);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Collapses all whitespace so multi-line output fits one message, and maps the sign-in prompt
     * to a cookies hint. Length is capped at 260: a 300-character text becomes its first 257
     * characters plus "...".
     */
    private static String shortError(List<String> lines) {
        String joined = String.join(" ", lines).replaceAll("\\s+", " ").trim();
        if (joined.isBlank()) {
            return "yt-dlp failed without an error message.";
        }
        if (joined.toLowerCase(Locale.ROOT).contains("sign in to confirm")) {
            return "YouTube asked yt-dlp for browser cookies/login.";
        }
        return joined.length() > 260 ? joined.substring(0, 257) + "..." : joined;
    }

    /**
     * yt-dlp prints NA for missing fields; NA in any letter case and null become empty, and other
     * values are trimmed.
     */
    private static String clean(String value) {
        return value == null || value.equalsIgnoreCase("NA") ? "" : value.trim();
    }

    /**
     * Null counts as not a URL.
     */
    private static boolean looksLikeUrl(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Accepts a file only if it is nonempty and contains both a line with the Netscape cookie-file
     * header and a cookie line for a youtube.com or google.com domain. Such a cookie line may
     * start with an #HttpOnly_ prefix. Returns as soon as both are seen; any read error means
     * unusable.
     */
    private static boolean isUsableCookiesFile(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try {
            if (Files.size(path) <= 0) {
                return false;
            }
            boolean hasNetscapeHeader = false;
            boolean hasYoutubeCookie = false;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.contains("Netscape HTTP Cookie File")) {
                    hasNetscapeHeader = true;
                }
                String cookieLine = trimmed;
                if (cookieLine.startsWith("#HttpOnly_")) {
                    cookieLine = cookieLine.substring("#HttpOnly_".length());
                }
                if (cookieLine.startsWith(".youtube.com")
                        || trimmed.startsWith("youtube.com")
                        || cookieLine.startsWith("youtube.com")
                        || cookieLine.startsWith(".google.com")
                        || cookieLine.startsWith("google.com")) {
                    hasYoutubeCookie = true;
                }
                if (hasNetscapeHeader && hasYoutubeCookie) {
                    return true;
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void addExtractorArgs(List<String> command) {
        if (!youtubeClient.isBlank()) {
            command.add("--extractor-args");
            command.add("youtube:player_client=" + youtubeClient);
        }

        if (!potProviderEnabled) {
            return;
        }

        String value = "youtubepot-bgutilhttp:base_url=http://localhost:" + potProviderPort;
        if (potProviderLegacyMode) {
            value += ";disable_innertube=1";
        }
        command.add("--extractor-args");
        command.add(value);
    }

    /**
     * Looks in a deno folder beside the yt-dlp executable for deno.exe, then deno. The first
     * regular file found is passed via --js-runtimes; if neither exists, no runtime option is
     * added.
     */
    private void addJavascriptRuntime(List<String> command) {
        Path ytDlpDir = executablePath.toAbsolutePath().normalize().getParent();
        // After toAbsolutePath, only a root path has no parent.
        if (ytDlpDir == null) {
            return;
        }
        for (String candidate : List.of("deno.exe", "deno")) {
            Path denoPath = ytDlpDir.resolve("deno").resolve(candidate);
            if (Files.isRegularFile(denoPath)) {
                command.add("--js-runtimes");
                command.add("deno:" + denoPath.toAbsolutePath().normalize());
                LOG.info("Using bundled Deno JavaScript runtime for yt-dlp at {}.", denoPath.toAbsolutePath().normalize());
                return;
            }
        }
    }
}
