/*
 * Holds the one lavaplayer player manager every guild shares, with YouTube, SoundCloud, local-file
 * and HTTP sources, and hands out a GuildMusicManager per guild id, created on first use. A single
 * daemon timer thread keeps at most one pending idle check per guild, replaced each time a track
 * starts, playback ends or stops. Members map to either a music folder or a Music Link: findTrack
 * uses the link when there is one, and the other lookups use the member's folder or the shared
 * default. Playlist files become either audio file paths or, for CSV, artist and title searches;
 * Spotify work is passed to SpotifyService.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.youtube.YoutubeAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the audio player manager and one GuildMusicManager per guild, and finds songs and playlists
 * in each member's own music folder or Music Link.
 */
final class MusicService {
    private static final Logger LOG = LoggerFactory.getLogger(MusicService.class);
    /**
     * Matched against the end of the lowercased file name, so PLAYLIST.M3U counts too.
     */
    private static final List<String> PLAYLIST_EXTENSIONS = List.of(".m3u", ".m3u8", ".txt", ".csv");
    /**
     * How long the bot stays in voice with nothing playing or queued; the system property
     * jymb.idleDisconnectSeconds overrides the five minutes.
     */
    private static final long IDLE_DISCONNECT_SECONDS = Long.getLong("jymb.idleDisconnectSeconds", 300L);

    /**
     * One manager serves every guild; each GuildMusicManager passes itself as the ordering key, so
     * loads are ordered per guild.
     */
    private final AudioPlayerManager playerManager = new DefaultAudioPlayerManager();
    /**
     * Keyed by guild id; computeIfAbsent in managerFor makes one manager per id even under
     * concurrent calls.
     */
    private final Map<Long, GuildMusicManager> managers = new ConcurrentHashMap<>();
    /**
     * Copies of the constructor's maps, so setMusicDir and setMusicLink change these and not the
     * caller's maps.
     */
    private final Map<Long, Path> userMusicDirs;
    private final Map<Long, MusicLibraryLink> userMusicLinks;
    private final Path musicDir;
    private final YtDlpService ytDlpService;
    private final SpotifyService spotifyService;
    private final ArtworkService artworkService = new ArtworkService();
    /**
     * One daemon thread runs every idle check in turn and does not keep the JVM alive at exit.
     */
    private final ScheduledExecutorService idleTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "junkyards-idle-disconnect");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * At most one pending check per guild id; scheduling a new one cancels the one it replaces.
     */
    private final Map<Long, ScheduledFuture<?>> idleDisconnects = new ConcurrentHashMap<>();
    /**
     * A no-op until setTrackActivityCallback is called, so reports before then go nowhere.
     */
    private volatile Consumer<AudioTrack> trackActivityCallback = track -> {
    };

    /**
     * The YouTube login settings are kept for a YouTube source that takes them; lavaplayer's own
     * YouTube source used here has no login, so they and the saver are not used yet.
     */
    MusicService(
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
            Consumer<String> youtubeRefreshTokenSaver
    ) {
        this.musicDir = musicDir;
        this.userMusicDirs = new ConcurrentHashMap<>(userMusicDirs);
        this.userMusicLinks = new ConcurrentHashMap<>(userMusicLinks);
        this.ytDlpService = new YtDlpService(ytDlpEnabled, ytDlpPath, ytDlpCookiesPath, ytDlpCookiesFromBrowser,
                ytDlpYoutubeClient, ytDlpPotProviderEnabled, ytDlpPotProviderPort, ytDlpPotProviderLegacyMode);
        // A new Spotify refresh token is written to config.properties in the working directory; a
        // write failure is only logged.
        this.spotifyService = new SpotifyService(spotifyClientId, spotifyClientSecret, spotifyRedirectUri, spotifyRefreshToken,
                refreshToken -> {
                    try {
                        BotConfig.saveSpotifyRefreshToken(Path.of("config.properties"), refreshToken);
                    } catch (IOException e) {
                        LOG.warn("Could not save Spotify login to config.", e);
                    }
                });
        // The HTTP source comes last, since it accepts any URL, among them the streams yt-dlp
        // resolves.
        playerManager.registerSourceManager(new YoutubeAudioSourceManager(true, null, null));
        playerManager.registerSourceManager(SoundCloudAudioSourceManager.createDefault());
        playerManager.registerSourceManager(new LocalAudioSourceManager());
        playerManager.registerSourceManager(new HttpAudioSourceManager());
    }

    GuildMusicManager managerFor(Guild guild) {
        return managers.computeIfAbsent(guild.getIdLong(),
                id -> new GuildMusicManager(this, guild, playerManager, ytDlpService, artworkService));
    }

    boolean isConnected(Guild guild) {
        return guild.getAudioManager().isConnected();
    }

    /**
     * Starts the idle time again: the bot leaves voice after it unless something plays or waits by then.
     */
    void markVoiceActive(Guild guild) {
        scheduleIdleDisconnect(guild);
    }

    /**
     * Leaves voice after the idle time unless something plays or waits by then.
     */
    void scheduleIdleDisconnect(Guild guild) {
        // put returns the check this one replaces, which is cancelled after the new one is in
        // place; cancel(false) lets a check that is already running finish.
        ScheduledFuture<?> pending = idleDisconnects.put(guild.getIdLong(), idleTimer.schedule(() -> {
            // When the time runs out the task drops the guild's entry, then does nothing if the
            // bot already left voice or anything plays or waits; no new check is scheduled in that
            // case.
            idleDisconnects.remove(guild.getIdLong());
            GuildMusicManager manager = managerFor(guild);
            if (!isConnected(guild) || manager.hasActivePlayback() || manager.queueSize() > 0) {
                return;
            }
            LOG.info("Leaving voice in guild '{}' after {} idle seconds.", guild.getName(), IDLE_DISCONNECT_SECONDS);
            // The manager clears its queue and disables the panel before the voice connection is
            // closed.
            manager.disconnectForIdle();
            guild.getAudioManager().closeAudioConnection();
        }, IDLE_DISCONNECT_SECONDS, TimeUnit.SECONDS));
        if (pending != null) {
            pending.cancel(false);
        }
    }

    void setTrackActivityCallback(Consumer<AudioTrack> callback) {
        trackActivityCallback = callback;
    }

    /**
     * Called by the managers with each track that starts, and with null when playback stops.
     */
    void reportTrackActivity(AudioTrack track) {
        try {
            // A failing callback is logged and swallowed, so the caller's start, stop or end
            // handling carries on.
            trackActivityCallback.accept(track);
        } catch (RuntimeException ex) {
            LOG.warn("Could not update the bot's status.", ex);
        }
    }

    Path musicDir(Member member) {
        // A member with no folder of their own, or no member at all, gets the shared default,
        // which the lookups still check for null.
        Path own = member == null ? null : userMusicDirs.get(member.getIdLong());
        return own == null ? musicDir : own;
    }

    MusicLibraryLink musicLink(Member member) {
        return member == null ? null : userMusicLinks.get(member.getIdLong());
    }

    // A member keeps one of a folder or a link, as BotConfig saves them.
    void setMusicDir(Member member, Path path) {
        userMusicLinks.remove(member.getIdLong());
        userMusicDirs.put(member.getIdLong(), path);
    }

    void setMusicLink(Member member, MusicLibraryLink link) {
        userMusicDirs.remove(member.getIdLong());
        userMusicLinks.put(member.getIdLong(), link);
    }

    /**
     * A Music Link is searched first; otherwise the query may be an audio file's path, else the
     * best match in the member's folder.
     */
    MusicSearchResult findTrack(Member member, String query) {
        MusicLibraryLink link = musicLink(member);
        if (link != null) {
            // With a link the query is looked up only through it; the local folder is not
            // searched.
            return MusicLinkClient.findAndDownload(link, query);
        }
        Path file = existingFile(query);
        // A query naming an existing file is played directly only if it is audio; any other file
        // falls through to the folder search.
        if (file != null && MusicLink.isAudioFile(file)) {
            return new MusicSearchResult(file, "Playing `" + file.getFileName() + "`.", true);
        }
        Path folder = musicDir(member);
        if (folder == null || !Files.isDirectory(folder)) {
            return new MusicSearchResult(null, folder == null
                    ? "No music folder is set; use `/changedir` to choose one."
                    : "Your music folder `" + folder + "` does not exist.", false);
        }
        Path match = MusicLink.findTrack(folder, query);
        return match == null
                ? new MusicSearchResult(null, "No local match in `" + folder + "`.", true)
                : new MusicSearchResult(match, "Found `" + match.getFileName() + "` in your music folder.", true);
    }

    List<Path> findArtistTracks(Member member, String artist, int limit) {
        Path folder = musicDir(member);
        String wanted = MusicLink.normalize(artist);
        // A blank normalized name is refused up front, since otherwise every file would match.
        if (folder == null || !Files.isDirectory(folder) || wanted.isBlank()) {
            return List.of();
        }
        // Files.walk can also fail while the stream is read, as UncheckedIOException, so both are
        // caught; errors give an empty list.
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(MusicLink::isAudioFile)
                    .filter(path -> MusicLink.normalize(folder.relativize(path).toString()).contains(wanted))
                    .limit(limit)
                    .toList();
        } catch (IOException | UncheckedIOException ex) {
            LOG.warn("Could not search '{}' for artist '{}'.", folder, artist, ex);
            return List.of();
        }
    }

    /**
     * The text is a playlist file's path, or the name of a playlist file in the member's folder,
     * with or without its extension.
     */
    PlaylistLoadResult loadPlaylist(Member member, String text) {
        Path file = existingFile(text);
        // An existing path is loaded whatever its extension.
        if (file != null) {
            return loadPlaylistFile(file);
        }
        Path folder = musicDir(member);
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // The first playlist file the walk meets whose name matches, ignoring case, wins;
                // a read error is logged and ends in the not-found reply.
                Path named = files.filter(Files::isRegularFile)
                        .filter(path -> isPlaylistFile(path) && (path.getFileName().toString().equalsIgnoreCase(text)
                                || ArtworkService.stripExtension(path.getFileName().toString()).equalsIgnoreCase(text)))
                        .findFirst()
                        .orElse(null);
                if (named != null) {
                    return loadPlaylistFile(named);
                }
            } catch (IOException | UncheckedIOException ex) {
                LOG.warn("Could not search '{}' for playlist '{}'.", folder, text, ex);
            }
        }
        return new PlaylistLoadResult(List.of(), "I cannot find a playlist file named `" + text + "`"
                + (folder == null ? "." : " in `" + folder + "`."));
    }

    /**
     * .m3u, .m3u8 and .txt lines name audio files, absolute or relative to the playlist; .csv rows
     * become "artist - title" searches.
     */
    static PlaylistLoadResult loadPlaylistFile(Path file) {
        String name = file.getFileName().toString();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return new PlaylistLoadResult(List.of(), "I could not read `" + name + "`: " + ex.getMessage());
        }
        // The extension check ignores case, so .CSV is read as CSV too.
        if (name.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            List<String> searches = csvSearches(lines);
            return searches.isEmpty()
                    ? new PlaylistLoadResult(List.of(), "`" + name + "` has no artist or title rows.")
                    : new PlaylistLoadResult(List.of(), searches, "Read " + searches.size() + " songs from `" + name + "`.");
        }
        // Relative entries resolve against the playlist's folder; an absolute entry stays as it
        // is, since resolve returns it unchanged.
        Path base = file.toAbsolutePath().getParent();
        List<Path> tracks = new ArrayList<>();
        for (String line : lines) {
            String entry = line.strip();
            // Lines starting with # are skipped, which drops M3U directives as well as comments.
            if (entry.isEmpty() || entry.startsWith("#")) {
                continue;
            }
            // Entries that do not exist or are not audio files are dropped without notice.
            Path track = existingFile(base.resolve(entry).toString());
            if (track != null && MusicLink.isAudioFile(track)) {
                tracks.add(track);
            }
        }
        return tracks.isEmpty()
                ? new PlaylistLoadResult(List.of(), "`" + name + "` names no audio files that I can find.")
                : new PlaylistLoadResult(tracks, "Loaded " + tracks.size() + " songs from `" + name + "`.");
    }

    boolean looksLikeSpotifyPlaylist(String text) {
        return spotifyService.isPlaylistUrl(text);
    }

    CompletableFuture<SpotifyPlaylistResult> loadSpotifyPlaylist(String url, int limit) {
        return spotifyService.loadPlaylistTracks(url, limit);
    }

    void shutdown() {
        // Every guild manager is stopped before the shared player manager shuts down, then the
        // helper services follow.
        managers.values().forEach(GuildMusicManager::stop);
        playerManager.shutdown();
        ytDlpService.shutdown();
        spotifyService.shutdown();
        artworkService.shutdown();
    }

    /**
     * A header row names the artist and title columns (playlist exports call the title "Track
     * Name"); without one, rows are read as artist, title.
     */
    private static List<String> csvSearches(List<String> lines) {
        // Defaults for a file without headers: artist in the first column, title in the second.
        int artistColumn = 0;
        int titleColumn = 1;
        List<String> searches = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            List<String> cells = csvCells(lines.get(i));
            // Only the first line can be a header; it counts as one if either name is found, and
            // the other column then stays -1, giving an empty artist or title. For Track
            // Name,Artist Name(s),Album the title is column 0 and the artist column 1.
            if (i == 0) {
                List<String> headers = cells.stream().map(cell -> cell.toLowerCase(Locale.ROOT)).toList();
                int artistHeader = indexOfHeader(headers, List.of("artist", "artists", "artist name", "artist name(s)"));
                int titleHeader = indexOfHeader(headers, List.of("title", "track name", "track", "song", "name"));
                if (artistHeader >= 0 || titleHeader >= 0) {
                    artistColumn = artistHeader;
                    titleColumn = titleHeader;
                    continue;
                }
            }
            // Short rows give empty strings for missing cells instead of failing.
            String artist = artistColumn >= 0 && artistColumn < cells.size() ? cells.get(artistColumn) : "";
            String title = titleColumn >= 0 && titleColumn < cells.size() ? cells.get(titleColumn) : "";
            String search = new SpotifyTrack(artist, title).searchQuery();
            // Rows whose search query comes out blank are left out.
            if (!search.isBlank()) {
                searches.add(search);
            }
        }
        return searches;
    }

    private static int indexOfHeader(List<String> headers, List<String> names) {
        for (int i = 0; i < headers.size(); i++) {
            // The first column whose lowercased, stripped text is in the list wins.
            if (names.contains(headers.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits one CSV line on commas outside double quotes; a doubled quote inside quotes is a
     * quote.
     */
    private static List<String> csvCells(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // For a,"b, c","say ""hi""" the cells are a, then b, c as one cell, then say "hi".
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString().strip());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is added after the loop, so a trailing comma gives an empty final cell.
        cells.add(cell.toString().strip());
        return cells;
    }

    private static boolean isPlaylistFile(Path path) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return PLAYLIST_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * The text as the path of an existing regular file, else null.
     */
    private static Path existingFile(String text) {
        try {
            // The text is stripped and the result made absolute and normalized, so the same file
            // is named the same way each time; text that is not a valid path gives null.
            Path path = Path.of(text.strip());
            return Files.isRegularFile(path) ? path.toAbsolutePath().normalize() : null;
        } catch (InvalidPathException ex) {
            return null;
        }
    }
}
