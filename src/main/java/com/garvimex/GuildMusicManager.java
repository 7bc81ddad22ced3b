/*
 * Runs playback for one guild: a lavaplayer player fed to the voice connection through a send
 * handler, a synchronized waiting queue, and one panel message that is posted, edited, moved or
 * disabled as playback changes. Every load goes through the shared player manager with this
 * manager as the ordering key; the interactive loads end in playOrQueue, which starts the track on
 * an idle player with an empty queue and otherwise queues it. Online lookups fall from lavaplayer
 * to yt-dlp to a SoundCloud search. startTrack is the only place a track begins, so it resets the
 * stopped flag and artwork, restarts the idle countdown, reports activity and refreshes the panel.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetection;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.FunctionalResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dv8tion.jda.api.audio.AudioSendHandler;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.middleman.MessageChannel;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.utils.FileUpload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One guild's player, waiting queue and player panel message.
 */
final class GuildMusicManager {
    static final Logger LOG = LoggerFactory.getLogger(GuildMusicManager.class);
    /**
     * Upper bound for changeVolume; the lower bound is zero.
     */
    private static final int MAX_VOLUME = 150;

    final AudioPlayerManager playerManager;
    final YtDlpService ytDlpService;
    /**
     * Local files being loaded to play; online tracks wait behind them.
     */
    final AtomicInteger pendingLocalStarts = new AtomicInteger();
    /**
     * The tracks waiting to play, local and online, in order.
     */
    final List<AudioTrack> queuedTracks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read by addWaiting on every insert, so while it is on each new track reshuffles the whole
     * queue; turning it off leaves the current order as it is.
     */
    volatile boolean shuffleEnabled;

    private final MusicService musicService;
    private final Guild guild;
    private final ArtworkService artworkService;
    private final AudioPlayer player;
    /**
     * Checked in onTrackEnded; when set, a track that ends normally starts again as a clone
     * instead of the next queued one.
     */
    private volatile boolean loopEnabled;
    /**
     * Only changes displaySourceName: off shows just local or online, on shows the source manager
     * or the yt-dlp source.
     */
    private volatile boolean debugDisplayMode;
    /**
     * Set by stop and cleared by every successful startTrack; while set, the panel uses the
     * stopped embed and rows and attaches no GIF.
     */
    private volatile boolean stopped;
    /**
     * Cleared on each start and filled by requestArtwork only for the track still playing, so a
     * new track never shows the previous one's art.
     */
    private volatile String currentArtworkUrl = "";
    // A track that failed while playing; its end event moves on without looping it.
    private volatile AudioTrack failedTrack;
    /**
     * Both are null until a panel is first posted and again after disablePanelAsDisconnected; the
     * message is the send future, so edits can be chained before Discord has answered.
     */
    private volatile MessageChannel panelChannel;
    private volatile CompletableFuture<Message> panelMessage;
    // Chat posted below the panel makes the next update move it down.
    private volatile boolean panelNeedsMove;

    GuildMusicManager(MusicService musicService, Guild guild, AudioPlayerManager playerManager,
                      YtDlpService ytDlpService, ArtworkService artworkService) {
        this.musicService = musicService;
        this.guild = guild;
        this.playerManager = playerManager;
        this.ytDlpService = ytDlpService;
        this.artworkService = artworkService;
        // The player is created here and never replaced, so the listener added next stays with it
        // for this manager's whole life.
        this.player = playerManager.createPlayer();
        this.player.addListener(new TrackEndListener(this));
    }

    /**
     * Each call wraps the same player in a new handler.
     */
    AudioSendHandler sendHandler() {
        return new PlayerSendHandler(player);
    }

    // Playback

    boolean startTrack(AudioTrack track, boolean noInterrupt) {
        // With noInterrupt set, lavaplayer refuses to replace a playing track and returns false,
        // which leaves all the state below untouched.
        if (!player.startTrack(track, noInterrupt)) {
            return false;
        }
        // These are reset before refreshPanel builds the embed, so the panel shows the new track
        // in its playing form.
        stopped = false;
        currentArtworkUrl = "";
        musicService.markVoiceActive(guild);
        musicService.reportTrackActivity(track);
        requestArtwork(track);
        refreshPanel();
        return true;
    }

    void togglePause() {
        player.setPaused(!player.isPaused());
    }

    void unpause() {
        player.setPaused(false);
    }

    boolean isPaused() {
        return player.isPaused();
    }

    void stop() {
        List<AudioTrack> waiting;
        // The copy and clear happen under one lock so no track added in between is lost; cleanup
        // then runs on the copy outside the lock.
        synchronized (queuedTracks) {
            waiting = new ArrayList<>(queuedTracks);
            queuedTracks.clear();
        }
        waiting.forEach(TempDownloads::cleanup);
        stopped = true;
        player.stopTrack();
        // Unpausing here keeps the next startTrack from beginning in a paused player.
        player.setPaused(false);
        musicService.reportTrackActivity(null);
        musicService.scheduleIdleDisconnect(guild);
    }

    void skip() {
        // Starting the head with noInterrupt false replaces whatever plays; with nothing queued
        // the current track is stopped and the status, panel and idle countdown show the end of
        // playback.
        AudioTrack next = nextWaitingTrack();
        if (next != null) {
            startTrack(next, false);
            return;
        }
        player.stopTrack();
        playbackEnded();
    }

    void toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;
        // Turning shuffle on shuffles the queue once now; addWaiting keeps it shuffled afterwards.
        if (shuffleEnabled) {
            shuffleWaitingQueue();
        }
    }

    boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    void toggleLoop() {
        loopEnabled = !loopEnabled;
    }

    boolean isLoopEnabled() {
        return loopEnabled;
    }

    void changeVolume(int change) {
        // Clamps to 0..MAX_VOLUME: at 140 a change of +20 gives 150, and at 5 a change of -10
        // gives 0.
        player.setVolume(Math.max(0, Math.min(MAX_VOLUME, player.getVolume() + change)));
    }

    int volume() {
        return player.getVolume();
    }

    AudioTrack currentTrack() {
        return player.getPlayingTrack();
    }

    boolean hasActivePlayback() {
        return player.getPlayingTrack() != null;
    }

    /**
     * Returns true when the ended track plays again, so its temporary file must stay.
     */
    boolean onTrackEnded(AudioTrack track) {
        // failedTrack is compared by identity and cleared on every end event, so only the end that
        // directly follows a failure skips the loop.
        boolean replay = loopEnabled && track != failedTrack;
        failedTrack = null;
        // A finished lavaplayer track cannot be played again, so the loop plays a clone; if the
        // clone does not start, the code falls through to the queue.
        if (replay && startTrack(track.makeClone(), false)) {
            return true;
        }
        AudioTrack next = nextWaitingTrack();
        // An empty queue or a refused start both end playback: status cleared, panel refreshed,
        // idle countdown started.
        if (next == null || !startTrack(next, false)) {
            playbackEnded();
        }
        // False also when the next track starts, since the ended one does not play again.
        return false;
    }

    /**
     * The end event that follows starts the next track; a failed track is never looped.
     */
    boolean onTrackException(AudioTrack track, FriendlyException exception) {
        // The log gets the full exception, while the channel gets only the innermost cause's
        // message.
        LOG.warn("Track '{}' failed while playing.", track.getIdentifier(), exception);
        failedTrack = track;
        // Without a panel there is no channel to report to, so the failure only reaches the log.
        MessageChannel channel = panelChannel;
        if (channel != null) {
            channel.sendMessage("Could not play `" + displayTitle(track) + "`: " + rootMessage(exception)).queue();
        }
        return false;
    }

    // Queue

    void queue(Path path) {
        try {
            // loadItemSync blocks the calling thread until the load finishes; the track is only
            // appended with addWaiting, never started.
            playerManager.loadItemSync(path.toAbsolutePath().toString(), handler(
                    this::addWaiting,
                    reason -> LOG.warn("Could not queue '{}': {}", path, reason)));
        } catch (RuntimeException ex) {
            // A bad path logs a warning instead of throwing to the caller.
            LOG.warn("Could not queue '{}'.", path, ex);
        }
    }

    int queueSize() {
        return queuedTracks.size();
    }

    int onlineQueueSize() {
        // Everything not from the local-file source counts as online.
        return queueSize() - localQueueSize();
    }

    int localQueueSize() {
        // Streaming a synchronized list is not locked by the list itself, so the count holds its
        // lock by hand; the shuffle below does the same.
        synchronized (queuedTracks) {
            return (int) queuedTracks.stream().filter(GuildMusicManager::isLocal).count();
        }
    }

    void shuffleWaitingQueue() {
        synchronized (queuedTracks) {
            Collections.shuffle(queuedTracks);
        }
    }

    void startNextIfIdle(Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // The pending count keeps an online track from taking the idle player while a local load
        // is still in flight.
        if (hasActivePlayback() || pendingLocalStarts.get() != 0) {
            return;
        }
        AudioTrack next = nextWaitingTrack();
        // The reply is sent only when a track actually starts; an empty queue or a refused start
        // sends nothing.
        if (next != null && startTrack(next, false)) {
            reply.apply("Now playing `" + displayTitle(next) + "`.").queue();
        }
    }

    // Loading

    void loadAndPlay(Path path, Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // Counted before the load is submitted, so startNextIfIdle already sees it while
        // lavaplayer works.
        pendingLocalStarts.incrementAndGet();
        // With this manager as the ordering key, lavaplayer handles this guild's loads one after
        // another in the order they were submitted.
        playerManager.loadItemOrdered(this, path.toAbsolutePath().toString(), handler(
                track -> {
                    playOrQueue(track, reply);
                    // Decremented only after playOrQueue, so the track is already started or
                    // queued when startNextIfIdle may run again.
                    pendingLocalStarts.decrementAndGet();
                },
                reason -> {
                    pendingLocalStarts.decrementAndGet();
                    reply.apply("I could not play `" + path.getFileName() + "`: " + reason).queue();
                }));
    }

    /**
     * lavaplayer first, then the yt-dlp fallback, then SoundCloud; the reply gives the reason when
     * all of them fail.
     */
    void loadAndPlayIdentifier(String identifier, String query, Function<String, MessageCreateAction> reply, MessageChannel channel) {
        playerManager.loadItemOrdered(this, identifier, handler(
                track -> playOrQueue(track, reply),
                reason -> {
                    // The lavaplayer reason is only logged; the user sees the yt-dlp and
                    // SoundCloud reasons if those fail too.
                    LOG.info("'{}' did not load ({}); trying yt-dlp.", identifier, reason);
                    loadWithYtDlp(query, reply);
                }));
    }

    void loadAndPlayIdentifierFromSource(String identifier, String query, String sourceName,
                                         Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // No fallback here: a failure replies with the source's name, and a success sends a found
        // message before the playing or queued one.
        playerManager.loadItemOrdered(this, identifier, handler(
                track -> {
                    reply.apply(sourceName + " found `" + displayTitle(track) + "` for `" + query + "`.").queue();
                    playOrQueue(track, reply);
                },
                reason -> reply.apply(sourceName + " could not load `" + query + "`: " + reason).queue()));
    }

    /**
     * Queues up to limit results of a search; a failed search is tried once more on SoundCloud.
     */
    void loadSearchResultsToQueue(String identifier, String query, int limit,
                                  Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // A failed search is retried as a SoundCloud search of the same size; when the failing
        // identifier already is that search, it replies instead, so the retry happens at most
        // once. For limit 5 and query abc the retry identifier is scsearch[0,5]: abc.
        Consumer<String> failed = reason -> {
            String soundCloudIdentifier = soundCloudSearch(query, limit);
            if (identifier.equals(soundCloudIdentifier)) {
                reply.apply("No online songs found for `" + query + "`: " + reason).queue();
            } else {
                loadSearchResultsToQueue(soundCloudIdentifier, query, limit, reply, channel);
            }
        };
        // Unlike handler, every playlist entry up to limit is kept rather than only one; a
        // single-track result becomes a list of one.
        playerManager.loadItemOrdered(this, identifier, new FunctionalResultHandler(
                track -> queueSearchResults(List.of(track), query, reply),
                playlist -> {
                    if (playlist.getTracks().isEmpty()) {
                        failed.accept("no results");
                    } else {
                        queueSearchResults(playlist.getTracks().stream().limit(limit).toList(), query, reply);
                    }
                },
                () -> failed.accept("no results"),
                error -> failed.accept(rootMessage(error))));
    }

    /**
     * Searches each entry on YouTube; all searches share their counters and the last one to finish
     * reports.
     */
    void loadYoutubeSearchesToQueue(List<String> searches, Function<String, MessageCreateAction> reply, MessageChannel channel,
                                    int maxSongsToAdd, int alreadyAdded, int skippedAfterLimit, String sourceName) {
        // One set of counters is shared by every search's handler; remaining starts at the number
        // of searches, and skipped carries on from skippedAfterLimit. An empty list submits
        // nothing, so no handler ever replies.
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger(skippedAfterLimit);
        AtomicInteger added = new AtomicInteger();
        AtomicInteger remaining = new AtomicInteger(searches.size());
        for (String search : searches) {
            playerManager.loadItemOrdered(this, "ytsearch:" + search, new PlaylistSearchHandler(this, search, failed, skipped,
                    added, maxSongsToAdd, remaining, alreadyAdded, reply, sourceName, channel));
        }
    }

    void loadYoutubePlaylistToQueue(String url, int limit, Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // A single-track result is handled as a one-video playlist; a playlist is cut to its first
        // limit entries, each reloaded by its own URL in loadPlaylistVideos.
        playerManager.loadItemOrdered(this, url, new FunctionalResultHandler(
                track -> loadPlaylistVideos(List.of(track), reply, channel),
                playlist -> loadPlaylistVideos(playlist.getTracks().stream().limit(limit).toList(), reply, channel),
                () -> reply.apply("No videos were found in that YouTube playlist.").queue(),
                error -> reply.apply("Could not load that YouTube playlist: " + rootMessage(error)).queue()));
    }

    void applyResolvedMetadata(AudioTrack track, ResolvedOnlineTrack resolved) {
        // The display methods read this back with getUserData, preferring its title, source, page
        // URL, duration and artwork over the track's own info.
        track.setUserData(resolved);
    }

    void requestArtwork(AudioTrack track) {
        artworkService.findArtworkUrl(track).thenAccept(url -> {
            // The identity check drops art that arrives after its track stopped, or for a queued
            // track not yet started; startTrack asks again when such a track begins.
            if (url.isPresent() && track == player.getPlayingTrack()) {
                currentArtworkUrl = url.get();
                refreshPanel();
            }
        });
    }

    // Panel

    void showPanel(MessageChannel channel) {
        // A new message is posted when there is none yet, chat has pushed it up, or it lives in
        // another channel; otherwise the existing one is edited.
        if (panelMessage == null || panelNeedsMove || !channel.equals(panelChannel)) {
            replacePanel(channel);
        } else {
            refreshPanel();
        }
    }

    void movePanelToBottom(MessageChannel channel) {
        // Reposts every time, unlike showPanel.
        replacePanel(channel);
    }

    /**
     * Deletes the old panel message and posts a new one at the bottom of the channel.
     */
    void replacePanel(MessageChannel channel) {
        // Read once into locals, since the fields are replaced below while the delete may still be
        // waiting on the old send.
        MessageChannel oldChannel = panelChannel;
        CompletableFuture<Message> oldMessage = panelMessage;
        if (oldChannel != null && oldMessage != null) {
            // The delete waits for the old send to finish so the message id is known; a failed
            // delete is ignored.
            oldMessage.thenAccept(message -> oldChannel.deleteMessageById(message.getIdLong()).queue(null, ignored -> {
            }));
        }
        // Cleared before posting, so chat noted after this point moves the new panel.
        panelNeedsMove = false;
        panelChannel = channel;
        // submit returns at once; later refreshes and deletes chain on this future.
        panelMessage = channel.sendMessageEmbeds(panelEmbed())
                .setComponents(panelRows())
                .setFiles(panelFiles())
                .submit();
    }

    void refreshPanel() {
        // Locals keep channel and message paired even if the panel is replaced meanwhile.
        MessageChannel channel = panelChannel;
        CompletableFuture<Message> message = panelMessage;
        if (channel == null || message == null) {
            return;
        }
        // A pending move turns the refresh into a repost at the bottom of the same channel.
        if (panelNeedsMove) {
            replacePanel(channel);
            return;
        }
        // If the original send failed, the future completes exceptionally and thenAccept skips the
        // edit; a failed edit is ignored.
        message.thenAccept(posted -> channel.editMessageEmbedsById(posted.getIdLong(), panelEmbed())
                .setComponents(panelRows())
                .setFiles(panelFiles())
                .queue(null, ignored -> {
                }));
    }

    void disablePanelAsDisconnected() {
        MessageChannel channel = panelChannel;
        CompletableFuture<Message> message = panelMessage;
        // Cleared first, so later refreshes do nothing and the next showPanel posts a fresh panel
        // instead of editing this one.
        panelChannel = null;
        panelMessage = null;
        if (channel == null || message == null) {
            return;
        }
        // The old message stays in the channel with the left embed, disabled buttons and no
        // attachments.
        message.thenAccept(posted -> channel.editMessageEmbedsById(posted.getIdLong(), PlayerPanel.leftEmbed().build())
                .setComponents(PlayerPanel.disabledActionRows())
                .setFiles(List.of())
                .queue(null, ignored -> {
                }));
    }

    void noteChatMessage(MessageChannel channel, Message message) {
        // Any message in the panel's channel counts; the move itself waits for the next refresh or
        // showPanel.
        if (panelMessage != null && channel.equals(panelChannel)) {
            panelNeedsMove = true;
        }
    }

    void setDebugDisplayMode(boolean enabled) {
        debugDisplayMode = enabled;
    }

    boolean isDebugDisplayMode() {
        return debugDisplayMode;
    }

    void disconnectForIdle() {
        // Stops first, which clears the queue and status, then turns the panel into its
        // disconnected form.
        stop();
        disablePanelAsDisconnected();
    }

    // Display

    String displayTitle(AudioTrack track) {
        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        // yt-dlp metadata with a non-blank title wins over everything else.
        if (metadata != null && metadata.title() != null && !metadata.title().isBlank()) {
            return metadata.title();
        }
        // Untagged local files are named by their file name.
        if (isLocal(track) && MediaContainerDetection.UNKNOWN_TITLE.equals(track.getInfo().title)) {
            // For /music/a.mp3 with no title tag this gives a.mp3.
            return Path.of(track.getIdentifier()).getFileName().toString();
        }
        return track.getInfo().title;
    }

    String displaySourceName(AudioTrack track) {
        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        // Outside debug mode only two labels exist; in debug mode yt-dlp tracks show the site
        // yt-dlp reported, others the lavaplayer source name or unknown.
        if (!debugDisplayMode) {
            return isLocal(track) ? "Local music" : "Online";
        }
        if (metadata != null) {
            return metadata.sourceName() + " (yt-dlp)";
        }
        return track.getSourceManager() == null ? "unknown" : track.getSourceManager().getSourceName();
    }

    String displayUri(AudioTrack track) {
        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        // The page URL from yt-dlp is preferred over the stream URL the track was loaded from; an
        // empty string stands for no URI.
        if (metadata != null && metadata.webpageUrl() != null && !metadata.webpageUrl().isBlank()) {
            return metadata.webpageUrl();
        }
        return track.getInfo().uri == null ? "" : track.getInfo().uri;
    }

    long displayDuration(AudioTrack track) {
        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        // A metadata duration of zero or less is ignored and the player's own duration is used.
        return metadata != null && metadata.durationMillis() > 0 ? metadata.durationMillis() : track.getDuration();
    }

    String currentArtworkUrl() {
        // Hidden when nothing plays, so the last track's art does not linger after playback ends.
        return currentTrack() == null ? "" : currentArtworkUrl;
    }

    String currentThumbnailUrl() {
        AudioTrack track = currentTrack();
        if (track == null) {
            return "";
        }
        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        // Same order as the other display values: yt-dlp artwork, then lavaplayer's, then empty.
        if (metadata != null && metadata.artworkUrl() != null && !metadata.artworkUrl().isBlank()) {
            return metadata.artworkUrl();
        }
        return track.getInfo().artworkUrl == null ? "" : track.getInfo().artworkUrl;
    }

    static String rootMessage(Throwable error) {
        Throwable current = error;
        // Follows getCause to the innermost exception: a FriendlyException wrapping an IOException
        // with message timeout gives timeout, and a cause with no message gives its class name.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    static String soundCloudSearch(String query, int limit) {
        // The count is at least 1: limit 0 and limit 1 both give scsearch[0,1]: query, limit 5
        // gives scsearch[0,5]: query.
        return "scsearch[0," + Math.max(1, limit) + "]: " + query;
    }

    private void playOrQueue(AudioTrack track, Function<String, MessageCreateAction> reply) {
        // Only the queued branch refreshes the panel, since startTrack already refreshes it for a
        // started track.
        if (addToQueue(track)) {
            reply.apply("Now playing `" + displayTitle(track) + "`.").queue();
        } else {
            reply.apply("Queued `" + displayTitle(track) + "`. " + queueSize() + " waiting.").queue();
            refreshPanel();
        }
    }

    /**
     * Plays the track at once when nothing plays or waits, else puts it at the end of the queue.
     * Returns true when it started.
     */
    private boolean addToQueue(AudioTrack track) {
        // Asked for every track, queued or not; the result is used only if the track is playing
        // when it arrives.
        requestArtwork(track);
        // Starts only when the queue is empty and, through noInterrupt, nothing plays; a track
        // arriving while another plays is queued even if the queue is empty.
        if (queueSize() == 0 && startTrack(track, true)) {
            return true;
        }
        addWaiting(track);
        return false;
    }

    private void addWaiting(AudioTrack track) {
        // With shuffle on the whole queue is reshuffled, so the new track lands anywhere, not at
        // the end.
        queuedTracks.add(track);
        if (shuffleEnabled) {
            shuffleWaitingQueue();
        }
    }

    private void queueSearchResults(List<AudioTrack> tracks, String query, Function<String, MessageCreateAction> reply) {
        // On an idle player the first result starts and the rest wait, because the player is busy
        // by the second call; the reply's count includes the started one.
        tracks.forEach(this::addToQueue);
        refreshPanel();
        reply.apply("Added " + tracks.size() + " online songs for `" + query + "` to the queue.").queue();
    }

    private void loadWithYtDlp(String query, Function<String, MessageCreateAction> reply) {
        // Without yt-dlp the SoundCloud step runs at once, with that as the yt-dlp reason.
        if (!ytDlpService.isAvailable()) {
            loadWithSoundCloud(query, reply, "yt-dlp is not available");
            return;
        }
        // The callback runs when the resolve completes, possibly on another thread; any error goes
        // straight to SoundCloud.
        ytDlpService.resolveYoutubeTrack(query).whenComplete((resolved, error) -> {
            if (error != null) {
                loadWithSoundCloud(query, reply, rootMessage(error));
                return;
            }
            // The metadata is attached before playOrQueue, so the reply and panel already show
            // yt-dlp's title.
            playerManager.loadItemOrdered(this, resolved.streamUrl(), handler(
                    track -> {
                        applyResolvedMetadata(track, resolved);
                        playOrQueue(track, reply);
                    },
                    reason -> loadWithSoundCloud(query, reply, reason)));
        });
    }

    private void loadWithSoundCloud(String query, Function<String, MessageCreateAction> reply, String ytDlpReason) {
        // Only the first SoundCloud result is tried; its failure ends the chain and replies with
        // both reasons.
        playerManager.loadItemOrdered(this, soundCloudSearch(query, 1), handler(
                track -> playOrQueue(track, reply),
                reason -> reply.apply("I could not find `" + query + "` online. yt-dlp: " + ytDlpReason
                        + ". SoundCloud: " + reason + ".").queue()));
    }

    private void loadPlaylistVideos(List<AudioTrack> videos, Function<String, MessageCreateAction> reply, MessageChannel channel) {
        // A playlist with no tracks arrives here as an empty list.
        if (videos.isEmpty()) {
            reply.apply("No videos were found in that YouTube playlist.").queue();
            return;
        }
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger added = new AtomicInteger();
        AtomicInteger remaining = new AtomicInteger(videos.size());
        for (AudioTrack video : videos) {
            // Each video is loaded again by its URI as a separate ordered load, all sharing the
            // same counters.
            String videoUrl = video.getInfo().uri;
            playerManager.loadItemOrdered(this, videoUrl, new YoutubePlaylistVideoHandler(this, failed, videoUrl, added, remaining, reply, channel));
        }
    }

    private void playbackEnded() {
        // Clears the status and refreshes the panel without setting stopped, so the normal embed
        // is used rather than the stopped one, then starts the idle countdown.
        musicService.reportTrackActivity(null);
        refreshPanel();
        musicService.scheduleIdleDisconnect(guild);
    }

    private AudioTrack nextWaitingTrack() {
        // Checking and removing under one lock keeps two callers from taking the same head or
        // removing from a list just emptied.
        synchronized (queuedTracks) {
            return queuedTracks.isEmpty() ? null : queuedTracks.remove(0);
        }
    }

    private MessageEmbed panelEmbed() {
        return (stopped ? PlayerPanel.stoppedEmbed() : PlayerPanel.embedFor(this)).build();
    }

    private List<ActionRow> panelRows() {
        return stopped ? PlayerPanel.stoppedActionRows() : PlayerPanel.actionRowsFor(this);
    }

    /**
     * The now-playing embed shows images/junkbot.gif, so it goes along while a track plays.
     */
    private List<FileUpload> panelFiles() {
        // The GIF goes along only while a track plays and the file exists on disk; a missing file
        // means no attachment rather than a failed send.
        if (stopped || currentTrack() == null || !Files.isRegularFile(PlayerPanel.NOW_PLAYING_GIF_PATH)) {
            return List.of();
        }
        return List.of(FileUpload.fromData(PlayerPanel.NOW_PLAYING_GIF_PATH, PlayerPanel.NOW_PLAYING_GIF_NAME));
    }

    private static boolean isLocal(AudioTrack track) {
        // Matches the source name of lavaplayer's local-file source; a track with no source
        // manager counts as online.
        return track.getSourceManager() != null && "local".equals(track.getSourceManager().getSourceName());
    }

    /**
     * A playlist result gives its selected track, else its first; no track is a failure.
     */
    private static AudioLoadResultHandler handler(Consumer<AudioTrack> loaded, Consumer<String> failed) {
        // A no-match result reports no matches, and a load error reports its innermost cause's
        // message.
        return new FunctionalResultHandler(
                loaded,
                playlist -> {
                    AudioTrack first = playlist.getSelectedTrack() != null ? playlist.getSelectedTrack()
                            : playlist.getTracks().stream().findFirst().orElse(null);
                    if (first == null) {
                        failed.accept("no results");
                    } else {
                        loaded.accept(first);
                    }
                },
                () -> failed.accept("no matches"),
                error -> failed.accept(rootMessage(error)));
    }

    /**
     * Feeds the player's Opus frames to the voice connection, 20 ms at a time.
     */
    private static final class PlayerSendHandler implements AudioSendHandler {
        private final AudioPlayer player;
        /**
         * Filled by canProvide and read by provide20MsAudio; JDA calls them in that order, so the
         * frame sent is the one just checked.
         */
        private AudioFrame lastFrame;

        private PlayerSendHandler(AudioPlayer player) {
            this.player = player;
        }

        @Override
        public boolean canProvide() {
            // Each call takes a frame from the player; null means there is nothing to send this
            // round.
            lastFrame = player.provide();
            return lastFrame != null;
        }

        @Override
        public ByteBuffer provide20MsAudio() {
            return ByteBuffer.wrap(lastFrame.getData());
        }

        @Override
        public boolean isOpus() {
            // lavaplayer's default output is Opus, so the frames go out as they are without JDA
            // encoding them.
            return true;
        }
    }
}
