/*
 * Imports a playlist's tracks as artist and title pairs from a Spotify playlist link, and runs the
 * account-linking login flow. loadPlaylistTracks does the work on a shared daemon thread pool: it
 * pulls the playlist id from the link, fetches the public playlist page and walks its
 * Base64-encoded initialState JSON for Track objects. When that script is absent, it falls back to
 * music:song meta links and reads each track page's og tags. authorizationUrl must come first in
 * the login flow, because it starts the local callback server and sets the state that
 * handleCallback checks before exchanging the code for a refresh token. The refresh token is
 * persisted through the supplied consumer, and access tokens are cached in fields behind
 * synchronized getters.
 */
package com.garvimex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds credentials, cached tokens, the login state and the callback server as mutable fields
 * shared by pool threads and callers.
 */
final class SpotifyService
{
    private static final Logger LOG = LoggerFactory.getLogger(SpotifyService.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PLAYLIST_URL = Pattern.compile("(?:https?://open\\.spotify\\.com/playlist/|spotify:playlist:)([A-Za-z0-9]+)");
    /**
     * DOTALL lets the lazy group span line breaks inside the script body, and group 1 is the text
     * later Base64-decoded.
     */
    private static final Pattern INITIAL_STATE_SCRIPT = Pattern.compile("<script id=\"initialState\"[^>]*>(.*?)</script>", Pattern.DOTALL);
    /**
     * Meta tags are matched whole first, then the tag text is checked for name="music:song" and
     * its content value is captured. Either quote style is accepted, in any attribute order.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\s+[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_NAME_SONG = Pattern.compile("\\bname\\s*=\\s*['\"]music:song['\"]", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_CONTENT = Pattern.compile("\\bcontent\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike the song meta patterns, these two require double quotes and property to come directly
     * before content.
     */
    private static final Pattern OG_TITLE = Pattern.compile("<meta property=\"og:title\" content=\"([^\"]*)\"");
    private static final Pattern OG_DESCRIPTION = Pattern.compile("<meta property=\"og:description\" content=\"([^\"]*)\"");
    private static final String SPOTIFY_SCOPES = "playlist-read-private playlist-read-collaborative";
    private static final String SPOTIFY_METADATA_USER_AGENT = "Mozilla/5.0 JunkyardsMusicBot/0.1";

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final Consumer<String> refreshTokenSaver;
    /**
     * Only the connect timeout is set here; each request sets its own 10 second overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Daemon threads keep the pool from holding the JVM open. The same pool runs playlist loads
     * and the callback server's handlers.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "junkyards-spotify");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * An empty token paired with Instant.EPOCH means no token, and the expiry check treats EPOCH
     * as long past.
     */
    private String accessToken = "";
    private Instant accessTokenExpiresAt = Instant.EPOCH;
    private String userAccessToken = "";
    private Instant userAccessTokenExpiresAt = Instant.EPOCH;
    private String refreshToken = "";
    /**
     * Each authorizationUrl call replaces this, so only a callback carrying the most recently
     * issued state is accepted.
     */
    private String pendingState = "";
    private HttpServer authServer;

    /**
     * Null arguments become "" or a no-op saver, so later isBlank checks and saver calls need no
     * null guards. A blank redirect URI falls back to the local default that startAuthServer also
     * uses.
     */
    SpotifyService(String clientId, String clientSecret, String redirectUri, String refreshToken, Consumer<String> refreshTokenSaver)
    {
        this.clientId = clientId == null ? "" : clientId.trim();
        this.clientSecret = clientSecret == null ? "" : clientSecret.trim();
        this.redirectUri = redirectUri == null || redirectUri.isBlank() ? "http://127.0.0.1:8888/spotify/callback" : redirectUri.trim();
        this.refreshToken = refreshToken == null ? "" : refreshToken.trim();
        this.refreshTokenSaver = refreshTokenSaver == null ? token -> {} : refreshTokenSaver;
    }

    boolean isPlaylistUrl(String query)
    {
        return playlistId(query).isPresent();
    }

    /**
     * Failures are turned into a result with an empty track list and a message, so callers receive
     * a completed future rather than an exceptional one.
     */
    CompletableFuture<SpotifyPlaylistResult> loadPlaylistTracks(String query, int limit)
    {
        return CompletableFuture.supplyAsync(() -> loadPlaylistTracksSync(query, limit), executor)
                .exceptionally(error ->
                {
                    LOG.error("Spotify playlist load failed.", error);
                    return new SpotifyPlaylistResult(List.of(), "Spotify playlist load failed: " + error.getMessage());
                });
    }

    String authorizationUrl()
    {
        return authorizationUrl(false);
    }

    /**
     * Clears the in-memory tokens and persists an empty refresh token before building the URL, so
     * hasLinkedAccount reports false until a new callback succeeds. show_dialog asks the login
     * page to let the user pick an account again.
     */
    String switchAccountAuthorizationUrl()
    {
        refreshToken = "";
        userAccessToken = "";
        userAccessTokenExpiresAt = Instant.EPOCH;
        refreshTokenSaver.accept("");
        return authorizationUrl(true);
    }

    boolean hasLinkedAccount()
    {
        return !refreshToken.isBlank();
    }

    /**
     * Returns "" without starting anything when either credential is blank. Otherwise it starts
     * the callback server, which may throw IllegalStateException if the address cannot be bound,
     * then issues a fresh random state.
     */
    String authorizationUrl(boolean showDialog)
    {
        if (clientId.isBlank() || clientSecret.isBlank())
            return "";
        startAuthServer();
        pendingState = UUID.randomUUID().toString();
        String url = "https://accounts.spotify.com/authorize"
                + "?response_type=code"
                + "&client_id=" + encode(clientId)
                + "&scope=" + encode(SPOTIFY_SCOPES)
                + "&redirect_uri=" + encode(redirectUri)
                + "&state=" + encode(pendingState);
        return showDialog ? url + "&show_dialog=true" : url;
    }

    /**
     * stop(0) closes the callback server without waiting for open exchanges, and shutdownNow
     * interrupts running loads.
     */
    void shutdown()
    {
        if (authServer != null)
            authServer.stop(0);
        executor.shutdownNow();
    }

    /**
     * Only the public page route is used here. Any empty result, including an HTTP error or a
     * decode failure, is reported as a private playlist and the page's own message is dropped.
     * With limit 100, a successful message ends with "limited to 100 songs".
     */
    private SpotifyPlaylistResult loadPlaylistTracksSync(String query, int limit)
    {
        String playlistId = playlistId(query).orElse("");
        if (playlistId.isBlank())
            return new SpotifyPlaylistResult(List.of(), "That does not look like a Spotify playlist link.");

        SpotifyPlaylistResult webpageResult = loadPublicPlaylistPage(playlistId, limit);
        if (!webpageResult.tracks().isEmpty())
        {
            return new SpotifyPlaylistResult(webpageResult.tracks(), webpageResult.message()
                    + " Spotify playlist links are limited to " + limit + " songs. Use a CSV playlist file to load more.");
        }

        return new SpotifyPlaylistResult(List.of(), "This is a private Spotify playlist. Make it public on Spotify and try again.");
    }

    private boolean hasClientCredentials()
    {
        return !clientId.isBlank() && !clientSecret.isBlank();
    }

    /**
     * Tries each candidate URL in order, clearing the list per attempt so a URL that failed midway
     * leaves no partial tracks. The first URL that pages through without an exception wins, even
     * with zero tracks; if all fail, the last error is rethrown.
     */
    private SpotifyPlaylistResult loadPlaylistTracksFromApi(String playlistId, int limit)
    {
        String token = spotifyToken();
        List<String> urls = playlistTrackUrls(playlistId, token, limit);
        List<SpotifyTrack> tracks = new ArrayList<>();
        RuntimeException lastError = null;

        for (String initialUrl : urls)
        {
            tracks.clear();
            String url = initialUrl;
            try
            {
                // The inner break stops within a page once the limit is hit, and this condition
                // stops fetching further pages.
                while (url != null && tracks.size() < limit)
                {
                    JsonNode page = getJson(url, token);
                    for (JsonNode item : page.path("items"))
                    {
                        // Items whose track is missing or JSON null are skipped, and entries with
                        // a blank name are dropped.
                        JsonNode track = item.path("track");
                        if (track.isMissingNode() || track.isNull())
                            continue;
                        String title = track.path("name").asText("");
                        String artist = firstArtist(track.path("artists"));
                        if (!title.isBlank())
                            tracks.add(new SpotifyTrack(artist, title));
                        if (tracks.size() >= limit)
                            break;
                    }
                    String next = page.path("next").asText("");
                    // A blank next link or the literal text "null" both end paging.
                    url = next.isBlank() || "null".equals(next) ? null : next;
                }
                LOG.info("Loaded Spotify playlist tracks with URL '{}'.", initialUrl);
                return new SpotifyPlaylistResult(tracks, "Loaded " + tracks.size() + " Spotify playlist tracks.");
            }
            catch (RuntimeException ex)
            {
                lastError = ex;
                LOG.warn("Spotify playlist track URL failed: '{}'.", initialUrl, ex);
            }
        }

        throw lastError == null ? new IllegalStateException("Spotify did not return playlist tracks.") : lastError;
    }

    /**
     * A non-2xx status returns an empty result, and a page without the initialState script goes to
     * the meta-link fallback. Otherwise the script body is Base64-decoded and parsed as JSON
     * before being walked for tracks.
     */
    private SpotifyPlaylistResult loadPublicPlaylistPage(String playlistId, int limit)
    {
        String url = "https://open.spotify.com/playlist/" + playlistId;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "text/html,application/xhtml+xml")
                .header("User-Agent", SPOTIFY_METADATA_USER_AGENT)
                .GET()
                .build();

        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300)
            {
                LOG.warn("Spotify playlist webpage returned HTTP {} for '{}'.", response.statusCode(), playlistId);
                return new SpotifyPlaylistResult(List.of(), "Spotify playlist webpage returned HTTP " + response.statusCode() + ".");
            }

            Matcher matcher = INITIAL_STATE_SCRIPT.matcher(response.body());
            if (!matcher.find())
            {
                LOG.warn("Spotify playlist webpage did not include initialState for '{}'.", playlistId);
                return loadPlaylistFromTrackMetaLinks(response.body(), limit);
            }

            // Base64.getDecoder rejects malformed input with IllegalArgumentException, which the
            // first catch turns into a decode message.
            String decodedState = new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8);
            // Jackson parse errors are IOException subclasses, so malformed JSON lands in the
            // IOException branch.
            JsonNode state = JSON.readTree(decodedState);
            List<SpotifyTrack> tracks = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            collectPublicTracks(state, tracks, seen, limit);
            LOG.info("Converted {} tracks from Spotify playlist page '{}'.", tracks.size(), playlistId);
            return new SpotifyPlaylistResult(tracks, "Converted " + tracks.size() + " Spotify playlist tracks from the Spotify playlist page.");
        }
        catch (IllegalArgumentException ex)
        {
            LOG.warn("Could not decode Spotify playlist webpage state for '{}'.", playlistId, ex);
            return new SpotifyPlaylistResult(List.of(), "I found Spotify playlist data, but could not decode it.");
        }
        catch (IOException ex)
        {
            LOG.warn("Could not read Spotify playlist webpage for '{}'.", playlistId, ex);
            return new SpotifyPlaylistResult(List.of(), "Could not read the Spotify playlist page: " + ex.getMessage());
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return new SpotifyPlaylistResult(List.of(), "Spotify public playlist import was interrupted.");
        }
    }

    /**
     * Fetches each linked track page one after another, so a 50-link page costs 50 sequential
     * requests. Tracks are deduplicated on their lowercased search query. The URL list is already
     * capped at limit, but unreadable pages can leave fewer tracks.
     */
    private SpotifyPlaylistResult loadPlaylistFromTrackMetaLinks(String html, int limit)
    {
        List<String> trackUrls = trackUrlsFromMeta(html, limit);
        if (trackUrls.isEmpty())
        {
            LOG.warn("Spotify playlist webpage had no readable music:song track links.");
            return new SpotifyPlaylistResult(List.of(), "I could not find Spotify playlist data on that webpage.");
        }

        List<SpotifyTrack> tracks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String trackUrl : trackUrls)
        {
            SpotifyTrack track = loadTrackPageMetadata(trackUrl);
            if (track == null || track.title().isBlank())
                continue;
            String key = track.searchQuery().toLowerCase();
            if (seen.add(key))
                tracks.add(track);
            if (tracks.size() >= limit)
                break;
        }

        if (tracks.isEmpty())
            return new SpotifyPlaylistResult(List.of(), "I found Spotify track links, but could not read song names from them.");

        LOG.info("Converted {} Spotify playlist tracks from track metadata links.", tracks.size());
        return new SpotifyPlaylistResult(tracks, "Converted " + tracks.size() + " Spotify playlist tracks from Spotify track metadata.");
    }

    /**
     * Returns null for a non-2xx status, an I/O failure, an interrupt or a runtime error inside
     * the try, so the caller skips that one track instead of failing the whole import.
     */
    private SpotifyTrack loadTrackPageMetadata(String trackUrl)
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(trackUrl))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "text/html,application/xhtml+xml")
                .header("User-Agent", SPOTIFY_METADATA_USER_AGENT)
                .GET()
                .build();

        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300)
            {
                LOG.warn("Spotify track page returned HTTP {} for '{}'.", response.statusCode(), trackUrl);
                return null;
            }

            String title = htmlUnescape(firstMatch(OG_TITLE, response.body()));
            String description = htmlUnescape(firstMatch(OG_DESCRIPTION, response.body()));
            // The artist is taken from the description text before the first " · ". For "Some
            // Artist · Some Song", it gives "Some Artist".
            String artist = artistFromTrackDescription(description);
            return title.isBlank() ? null : new SpotifyTrack(artist, title);
        }
        catch (IOException ex)
        {
            LOG.warn("Could not read Spotify track page '{}'.", trackUrl, ex);
            return null;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
        catch (RuntimeException ex)
        {
            LOG.warn("Could not parse Spotify track page '{}'.", trackUrl, ex);
            return null;
        }
    }

    /**
     * Scans every meta tag in order, keeping only music:song tags with a non-blank content value.
     * Duplicate URLs are dropped and collection stops at limit, so a limit of 0 yields an empty
     * list.
     */
    private static List<String> trackUrlsFromMeta(String html, int limit)
    {
        List<String> urls = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Matcher matcher = META_TAG.matcher(html == null ? "" : html);
        while (matcher.find() && urls.size() < limit)
        {
            String tag = matcher.group();
            if (!META_NAME_SONG.matcher(tag).find())
                continue;
            String url = htmlUnescape(firstMatch(META_CONTENT, tag));
            if (!url.isBlank() && seen.add(url))
                urls.add(url);
        }
        return urls;
    }

    /**
     * A separator at index 0 or not found gives "", so a description starting with " · " yields no
     * artist.
     */
    private static String artistFromTrackDescription(String description)
    {
        if (description == null || description.isBlank())
            return "";
        int separator = description.indexOf(" · ");
        return separator <= 0 ? "" : description.substring(0, separator).trim();
    }

    /**
     * Returns group 1 of the first match, or "" when there is no match or the text is null.
     */
    private static String firstMatch(Pattern pattern, String text)
    {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Walks the JSON tree depth-first, recording every object whose __typename is "Track" and then
     * still descending into its fields, so nested Track objects are also found. The limit check at
     * entry turns the remaining recursive calls into no-ops once the list is full.
     */
    private static void collectPublicTracks(JsonNode node, List<SpotifyTrack> tracks, Set<String> seen, int limit)
    {
        if (node == null || tracks.size() >= limit)
            return;

        if (node.isObject())
        {
            if ("Track".equals(node.path("__typename").asText("")))
            {
                String title = node.path("name").asText("");
                String artist = publicArtist(node.path("artists"));
                // The key joins artist and title with a newline and lowercases them, so the same
                // song seen twice in the state tree is added once.
                String key = (artist + "\n" + title).toLowerCase();
                if (!title.isBlank() && seen.add(key))
                {
                    tracks.add(new SpotifyTrack(artist, title));
                    if (tracks.size() >= limit)
                        return;
                }
            }

            // This visits fields even after the limit is reached, but each visit returns at the
            // entry check.
            node.fields().forEachRemaining(entry -> collectPublicTracks(entry.getValue(), tracks, seen, limit));
        }
        else if (node.isArray())
        {
            for (JsonNode child : node)
            {
                collectPublicTracks(child, tracks, seen, limit);
                if (tracks.size() >= limit)
                    return;
            }
        }
    }

    /**
     * Prefers the items array form, taking profile.name and then name from the first artist that
     * has either. Otherwise it falls back to treating the node as a plain array of artists.
     */
    private static String publicArtist(JsonNode artists)
    {
        JsonNode items = artists.path("items");
        if (items.isArray())
        {
            for (JsonNode artist : items)
            {
                String name = artist.path("profile").path("name").asText("");
                if (name.isBlank())
                    name = artist.path("name").asText("");
                if (!name.isBlank())
                    return name;
            }
        }
        return firstArtist(artists);
    }

    /**
     * Page size is capped at 50; with limit 120, each request asks for limit=50 and the rest comes
     * through next links. With a linked account, the tracks href from the user's own playlist list
     * is put first, ahead of the two generic endpoints.
     */
    private List<String> playlistTrackUrls(String playlistId, String token, int limit)
    {
        int pageLimit = Math.min(limit, 50);
        List<String> urls = new ArrayList<>();
        urls.add("https://api.spotify.com/v1/playlists/" + playlistId + "/items?limit=" + pageLimit);
        urls.add("https://api.spotify.com/v1/playlists/" + playlistId + "/tracks?limit=" + pageLimit);
        if (!refreshToken.isBlank())
        {
            String visibleHref = visiblePlaylistTracksHref(playlistId, token);
            if (!visibleHref.isBlank())
            {
                // The href may already carry a query string, so the limit parameter is joined with
                // '&' in that case.
                String separator = visibleHref.contains("?") ? "&" : "?";
                urls.add(0, visibleHref + separator + "limit=" + pageLimit);
            }
        }
        return urls;
    }

    /**
     * Pages through the linked user's playlists 50 at a time and returns the tracks href of the
     * first entry whose id matches, which can be "" if that field is absent. Any error is logged
     * and "" is returned, so the caller keeps only the generic URLs.
     */
    private String visiblePlaylistTracksHref(String playlistId, String token)
    {
        String url = "https://api.spotify.com/v1/me/playlists?limit=50";
        try
        {
            while (url != null)
            {
                JsonNode page = getJson(url, token);
                for (JsonNode playlist : page.path("items"))
                {
                    if (!playlistId.equals(playlist.path("id").asText("")))
                        continue;
                    String href = playlist.path("tracks").path("href").asText("");
                    LOG.info("Found Spotify playlist '{}' in linked user's visible playlists.", playlistId);
                    return href;
                }
                String next = page.path("next").asText("");
                url = next.isBlank() || "null".equals(next) ? null : next;
            }
        }
        catch (RuntimeException ex)
        {
            LOG.warn("Could not scan linked Spotify user's playlist list.", ex);
        }
        return "";
    }

    /**
     * A linked account's user token is used whenever a refresh token exists; otherwise an app
     * token from client credentials is used. Being synchronized, concurrent loads share a single
     * refresh.
     */
    private synchronized String spotifyToken()
    {
        if (!refreshToken.isBlank())
            return userAccessToken();
        return appAccessToken();
    }

    private synchronized String appAccessToken()
    {
        // The 30 second margin refreshes early: with expires_in 3600, the cached token is reused
        // for 3570 seconds after it was fetched.
        if (!accessToken.isBlank() && Instant.now().isBefore(accessTokenExpiresAt.minusSeconds(30)))
            return accessToken;

        String credentials = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://accounts.spotify.com/api/token"))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
                .build();

        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300)
                throw new IllegalStateException("Spotify token request returned HTTP " + response.statusCode());
            JsonNode body = JSON.readTree(response.body());
            accessToken = body.path("access_token").asText("");
            // A response without expires_in is treated as lasting 3600 seconds.
            int expiresIn = body.path("expires_in").asInt(3600);
            accessTokenExpiresAt = Instant.now().plusSeconds(expiresIn);
            // The expiry is stored before this check, but the token is blank then, so the next
            // call still requests a new one.
            if (accessToken.isBlank())
                throw new IllegalStateException("Spotify did not return an access token.");
            return accessToken;
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Could not contact Spotify: " + ex.getMessage(), ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Spotify request was interrupted.", ex);
        }
    }

    /**
     * Uses the refresh-token grant. When the response carries a new refresh token, it replaces the
     * stored one and is persisted right away, so later restarts use the newer token.
     */
    private synchronized String userAccessToken()
    {
        if (!userAccessToken.isBlank() && Instant.now().isBefore(userAccessTokenExpiresAt.minusSeconds(30)))
            return userAccessToken;

        JsonNode body = postTokenForm("grant_type=refresh_token&refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId));
        userAccessToken = body.path("access_token").asText("");
        int expiresIn = body.path("expires_in").asInt(3600);
        userAccessTokenExpiresAt = Instant.now().plusSeconds(expiresIn);
        if (body.hasNonNull("refresh_token"))
        {
            refreshToken = body.path("refresh_token").asText(refreshToken);
            refreshTokenSaver.accept(refreshToken);
        }
        if (userAccessToken.isBlank())
            throw new IllegalStateException("Spotify did not return a user access token.");
        return userAccessToken;
    }

    /**
     * Sends the form with Basic client credentials and returns the parsed body. A non-2xx reply
     * throws with the status and response body, and I/O errors and interrupts are also rethrown as
     * IllegalStateException.
     */
    private JsonNode postTokenForm(String form)
    {
        String credentials = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://accounts.spotify.com/api/token"))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();

        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300)
                throw new IllegalStateException("Spotify token request returned HTTP " + response.statusCode() + ": " + response.body());
            return JSON.readTree(response.body());
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Could not contact Spotify: " + ex.getMessage(), ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Spotify request was interrupted.", ex);
        }
    }

    private synchronized void startAuthServer()
    {
        if (authServer != null)
            return;

        URI uri = URI.create(redirectUri);
        String host = uri.getHost() == null || uri.getHost().isBlank() ? "127.0.0.1" : uri.getHost();
        int port = uri.getPort() == -1 ? 8888 : uri.getPort();
        String path = uri.getPath() == null || uri.getPath().isBlank() ? "/spotify/callback" : uri.getPath();

        try
        {
            authServer = HttpServer.create(new InetSocketAddress(host, port), 0);
            authServer.createContext(path, this::handleCallback);
            authServer.setExecutor(executor);
            authServer.start();
            LOG.info("Spotify link callback server listening at '{}'.", redirectUri);
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Could not start Spotify link server at " + redirectUri + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Parses code, state and error from the raw query and rejects an error value, a missing code
     * or a state that differs from the last issued one. It then exchanges the code for tokens.
     * Every path ends in a small HTML page with status 200 on success or 400 on failure.
     */
    private void handleCallback(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = splitQuery(exchange.getRequestURI().getRawQuery());
        String code = query.getOrDefault("code", "");
        String state = query.getOrDefault("state", "");
        String error = query.getOrDefault("error", "");
        int status = 200;
        String message;

        try
        {
            if (!error.isBlank())
                throw new IllegalStateException("Spotify denied access: " + error);
            if (code.isBlank() || !state.equals(pendingState))
                throw new IllegalStateException("Spotify login did not match the bot request.");

            // The redirect URI sent here must equal the one used in authorizationUrl, which is why
            // both read the same field.
            JsonNode body = postTokenForm("grant_type=authorization_code"
                    + "&code=" + encode(code)
                    + "&redirect_uri=" + encode(redirectUri)
                    + "&client_id=" + encode(clientId));
            String newRefreshToken = body.path("refresh_token").asText("");
            if (newRefreshToken.isBlank())
                throw new IllegalStateException("Spotify did not return a refresh token.");

            // The new tokens are stored and persisted before pendingState is cleared, so replaying
            // the same callback afterward fails the state check.
            refreshToken = newRefreshToken;
            userAccessToken = body.path("access_token").asText("");
            userAccessTokenExpiresAt = Instant.now().plusSeconds(body.path("expires_in").asInt(3600));
            refreshTokenSaver.accept(refreshToken);
            pendingState = "";
            message = "Spotify is linked. You can close this tab and load the playlist in Discord again.";
            LOG.info("Spotify account linked for playlist imports.");
        }
        catch (RuntimeException ex)
        {
            status = 400;
            message = "Spotify link failed: " + ex.getMessage();
            LOG.warn("Spotify link failed.", ex);
        }

        // The byte array's length is sent as the content length because UTF-8 bytes can outnumber
        // characters. The message is escaped since it can contain exception text.
        byte[] bytes = ("<!doctype html><html><body><h2>Junkyard's Music Bot</h2><p>" + htmlEscape(message) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }

    /**
     * Sends a Bearer GET and parses the JSON body. A 403 becomes one of three user-facing
     * messages, chosen by the body text and by whether an account is linked. Other non-2xx
     * statuses throw with the status and body.
     */
    private JsonNode getJson(String url, String token)
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300)
            {
                if (response.statusCode() == 403)
                {
                    String body = response.body() == null ? "" : response.body();
                    if (body.toLowerCase().contains("user may not be registered")
                            || body.toLowerCase().contains("user not registered"))
                    {
                        throw new IllegalStateException("Spotify linked, but this Spotify user is not allowed in the app yet. Add that Spotify account under Users and Access in the Spotify Developer Dashboard, then run /spotify switch:true and authorize again.");
                    }
                    if (refreshToken.isBlank())
                        throw new IllegalStateException("Spotify refused playlist access. Link the Spotify account that owns or collaborates on this playlist.");
                    throw new IllegalStateException("Spotify refused playlist access even though Spotify is linked. Copy this playlist into your linked Spotify account or use a playlist owned/collaborated by that account.");
                }
                throw new IllegalStateException("Spotify playlist request returned HTTP " + response.statusCode() + ": " + response.body());
            }
            return JSON.readTree(response.body());
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Could not read Spotify response: " + ex.getMessage(), ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Spotify request was interrupted.", ex);
        }
    }

    /**
     * Returns empty for null or text with no playlist link; the query is trimmed before matching.
     */
    private static Optional<String> playlistId(String query)
    {
        if (query == null)
            return Optional.empty();
        Matcher matcher = PLAYLIST_URL.matcher(query.trim());
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    /**
     * Returns the first array element's name, or "" when the node is not an array or is empty.
     */
    private static String firstArtist(JsonNode artists)
    {
        if (artists.isArray() && !artists.isEmpty())
            return artists.get(0).path("name").asText("");
        return "";
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Splits on '&' and then on the first '=' only, URL-decoding both sides. A key with no '='
     * maps to "", and a repeated key keeps its last value. For "code=a%2Bb&state=x", the map is
     * {code=a+b, state=x}.
     */
    private static Map<String, String> splitQuery(String rawQuery)
    {
        if (rawQuery == null || rawQuery.isBlank())
            return Map.of();
        return Arrays.stream(rawQuery.split("&"))
                .map(pair -> pair.split("=", 2))
                .collect(Collectors.toMap(
                        pair -> decode(pair[0]),
                        pair -> pair.length > 1 ? decode(pair[1]) : "",
                        (left, right) -> right
                ));
    }

    private static String decode(String value)
    {
        return URLDecoder.decode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * '&' is replaced first so the entities added for '<' and '>' are not escaped a second time.
     */
    private static String htmlEscape(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Null becomes "", and the result is trimmed after the entity replacements.
     */
    private static String htmlUnescape(String value)
    {
        if (value == null)
            return "";
        // Single pass: "&amp;" is replaced after the quote entities, so "&amp;quot;" becomes
        // "&quot;" and not a quote character.
        return value.replace("&quot;", "\"")
                .replace("&#34;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .trim();
    }
}
