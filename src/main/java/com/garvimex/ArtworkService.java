/*
 * Finds cover art for a track by searching the iTunes Search API with a cleaned-up text query
 * built from the track's title and author, or, for local files, from folder and file names.
 * findArtworkUrl builds the query and answers from a per-query cache when it can. Otherwise it
 * runs lookupArtwork on a daemon thread pool and returns a future. A blank query, a failure or a
 * miss falls back to the thumbnail that sourceArtworkUrl derives for YouTube tracks. shutdown
 * interrupts running lookups.
 */
package com.garvimex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ArtworkService {
    private static final Logger LOG = LoggerFactory.getLogger(ArtworkService.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(6))
        .build();
    /**
     * The cached pool starts a thread per concurrent lookup and reuses idle ones; daemon threads
     * keep pending lookups from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "junkyards-artwork-lookup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by cleaned query text, so tracks that clean to the same text share one result; an
     * empty Optional marks a finished miss, while an absent key means not yet looked up.
     */
    private final Map<String, Optional<String>> cache = new ConcurrentHashMap<>();

    CompletableFuture<Optional<String>> findArtworkUrl(AudioTrack track) {
        String query = searchQuery(track);
        Optional<String> fallbackArtwork = sourceArtworkUrl(track);
        // A query left blank after cleaning skips the network and yields only the YouTube
        // fallback.
        if (query.isBlank()) {
            return CompletableFuture.completedFuture(fallbackArtwork);
        }

        Optional<String> cached = cache.get(query);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached.or(() -> fallbackArtwork));
        }

        // lookupArtwork already turns HTTP and IO problems into empty results, so this handler
        // only sees unchecked exceptions from the lookup.
        return CompletableFuture.supplyAsync(() -> lookupArtwork(query), executor)
            .exceptionally(error -> {
                LOG.debug("Artwork lookup failed for '{}'.", query, error);
                return Optional.empty();
            })
            .thenApply(result -> {
                // The fallback is applied after the failure handler, so errors and misses both end
                // in the track's own YouTube thumbnail when one exists. Only the lookup's result is
                // cached, empties included, so a finished query is not looked up again.
                cache.put(query, result);
                return result.or(() -> fallbackArtwork);
            });
    }

    void shutdown() {
        // A running lookup interrupted here restores its thread's flag and returns empty.
        executor.shutdownNow();
    }

    private Optional<String> lookupArtwork(String query) {
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // The term is URL-encoded so spaces and symbols in titles cannot break the query string;
        // limit=1 keeps only the top match.
        URI uri = URI.create("https://itunes.apple.com/search?media=music&entity=song&limit=1&term=" + encoded);
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(8))
            .header("User-Agent", "JunkyardsMusicBot/0.1")
            .GET()
            .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-2xx reply counts as a miss, and since the caller caches every result, that
            // query is not tried again.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                LOG.debug("Artwork lookup for '{}' returned HTTP {}.", query, response.statusCode());
                return Optional.empty();
            }

            JsonNode results = JSON.readTree(response.body()).path("results");
            if (!results.isArray() || results.isEmpty()) {
                return Optional.empty();
            }

            // asText with a default yields an empty string when the field is absent, which the
            // blank check then treats as a miss.
            String artwork = results.get(0).path("artworkUrl100").asText("");
            if (artwork.isBlank()) {
                return Optional.empty();
            }

            // Ask for a larger rendition of the cover than the 100px thumbnail
            return Optional.of(artwork.replace("100x100bb", "600x600bb"));
        } catch (IOException ex) {
            LOG.debug("Could not read artwork response for '{}'.", query, ex);
            return Optional.empty();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * For non-local tracks the author is prefixed unless blank, "unknown" or already in the title;
     * e.g. author "Artist" and title "Artist - Song (Official Video)" clean to "artist" and
     * "artist song", so the query is "artist song".
     */
    private static String searchQuery(AudioTrack track) {
        String source = track.getSourceManager() == null ? "" : track.getSourceManager().getSourceName();
        String identifier = track.getIdentifier();

        String title = cleanTrackText(track.getInfo().title);
        String author = cleanTrackText(track.getInfo().author);

        if (!source.equalsIgnoreCase("local")) {
            if (author.isBlank() || author.equals("unknown")) {
                return title;
            }
            if (title.contains(author)) {
                return title;
            }
            return (author + " " + title).trim();
        }

        // Local tracks use folder and file name: "/music/Album/01 - Intro.mp3" gives parent
        // "album" and file "intro", so the query is "album intro"; grandparent folder plus title
        // is tried only when either is blank.
        try {
            Path path = Path.of(identifier);
            String fileName = cleanTrackText(stripExtension(path.getFileName().toString()));
            String parent = path.getParent() == null || path.getParent().getFileName() == null
                ? ""
                : cleanTrackText(path.getParent().getFileName().toString());
            String grandParent = path.getParent() == null || path.getParent().getParent() == null
                || path.getParent().getParent().getFileName() == null
                ? ""
                : cleanTrackText(path.getParent().getParent().getFileName().toString());

            if (!parent.isBlank() && !fileName.isBlank()) {
                return (parent + " " + fileName).trim();
            }
            if (!grandParent.isBlank() && !title.isBlank()) {
                return (grandParent + " " + title).trim();
            }
            return title;
        } catch (InvalidPathException ex) {
            LOG.debug("Could not turn local track identifier into a path: {}", identifier, ex);
            return title;
        }
    }

    /**
     * Only YouTube tracks get a fallback: the track's own artwork URL if set, else the hqdefault
     * thumbnail for an 11-character video ID, else nothing.
     */
    static Optional<String> sourceArtworkUrl(AudioTrack track) {
        String source = track.getSourceManager() == null ? "" : track.getSourceManager().getSourceName();
        if (!source.equalsIgnoreCase("youtube")) {
            return Optional.empty();
        }

        String trackArtwork = track.getInfo().artworkUrl;
        if (trackArtwork != null && !trackArtwork.isBlank()) {
            return Optional.of(trackArtwork);
        }

        String videoId = track.getIdentifier();
        if (videoId != null && videoId.matches("[A-Za-z0-9_-]{11}")) {
            return Optional.of("https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg");
        }
        return Optional.empty();
    }

    /**
     * With no dot, or a dot only at index 0, the text stays whole: "song.mp3" becomes "song",
     * ".hidden" is kept.
     */
    static String stripExtension(String text) {
        int dot = text.lastIndexOf('.');
        return dot <= 0 ? text : text.substring(0, dot);
    }

    // Drops bracketed tags, video/audio keywords, track numbers and file extensions for a cleaner search term
    private static String cleanTrackText(String text) {
        if (text == null) {
            return "";
        }

        // Bracketed groups go before loose keywords, so "(Official Video)" leaves no stray
        // parentheses; lowercasing last is why searchQuery compares the author against lowercase
        // "unknown".
        return text
            .replaceAll("(?i)\\[[^]]*\\]", " ")
            .replaceAll("(?i)\\([^)]*\\b(official|video|audio|lyrics?|visualizer|remaster(?:ed)?|live|hd|hq|4k)\\b[^)]*\\)", " ")
            .replaceAll("(?i)\\b(official|music|video|audio|lyrics?|visualizer|remaster(?:ed)?|live|hd|hq|4k)\\b", " ")
            .replaceAll("(?i)\\b\\d{1,3}\\s*[-_. ]+", " ")
            .replaceAll("(?i)\\b(mp3|wav|flac|m4a|ogg|opus|aac)\\b", " ")
            .replaceAll("[_\\-]+", " ")
            .replaceAll("\\s+", " ")
            .trim()
            .toLowerCase(Locale.ROOT);
    }
}
