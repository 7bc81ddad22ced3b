/*
 * Loads the best single match for one playlist search row and sends misses down a fallback chain.
 * A YouTube no-match or error goes to yt-dlp when that service is available, and otherwise or on
 * its error to SoundCloud. The stream and SoundCloud handlers call back into addSpotifySearchTrack
 * and finishOneSearch on this object. Every handler of one load shares the counters, so the search
 * whose decrement takes remaining to zero posts the summary and refreshes the panel.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.dv8tion.jda.api.entities.channel.middleman.MessageChannel;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;

/**
 * Handles the YouTube search for one row of a CSV or Spotify playlist. All searches of one load
 * share these counters. remaining must start at the search count, and each search must reach
 * finishOneSearch exactly once, directly or through a fallback.
 */
class PlaylistSearchHandler implements AudioLoadResultHandler {
    final String search;
    final AtomicInteger failed;
    final AtomicInteger skippedAfterLimit;
    final AtomicInteger added;
    /**
     * Cap checked only against the added counter of this load; alreadyAdded does not count toward
     * it.
     */
    final int maxSongsToAdd;
    final AtomicInteger remaining;
    /**
     * Songs queued before these searches began; it is only summed into the total shown in the
     * final message.
     */
    final int alreadyAdded;
    /**
     * May be null, in which case finishOneSearch sends no chat message but still logs and replaces
     * the panel.
     */
    final Function<String, MessageCreateAction> reply;
    final String sourceName;
    final MessageChannel panelChannel;
    final GuildMusicManager manager;

    PlaylistSearchHandler(final GuildMusicManager manager, final String search, final AtomicInteger failed, final AtomicInteger skippedAfterLimit, final AtomicInteger added, final int maxSongsToAdd, final AtomicInteger remaining, final int alreadyAdded, final Function<String, MessageCreateAction> reply, final String sourceName, final MessageChannel panelChannel) {
        this.manager = manager;
        this.search = search;
        this.failed = failed;
        this.skippedAfterLimit = skippedAfterLimit;
        this.added = added;
        this.maxSongsToAdd = maxSongsToAdd;
        this.remaining = remaining;
        this.alreadyAdded = alreadyAdded;
        this.reply = reply;
        this.sourceName = sourceName;
        this.panelChannel = panelChannel;
    }

    @Override
    public void trackLoaded(final AudioTrack track) {
        this.addSpotifySearchTrack(track);
        this.finishOneSearch(this.search);
    }

    @Override
    public void playlistLoaded(final AudioPlaylist playlist) {
        // Uses the playlist's selected track, or else its first track; null only when the playlist
        // is empty and nothing is selected.
        final AudioTrack first = (playlist.getSelectedTrack() == null) ? playlist.getTracks().stream().findFirst().orElse(null) : playlist.getSelectedTrack();
        if (first != null) {
            this.addSpotifySearchTrack(first);
        } else {
            // An empty result counts as failed, but the search still finishes below so remaining
            // keeps dropping.
            this.failed.incrementAndGet();
        }
        this.finishOneSearch(this.search);
    }

    @Override
    public void noMatches() {
        GuildMusicManager.LOG.warn("No YouTube match for Spotify playlist search '{}'.", this.search);
        // No finish here: the fallback chain, ending in the stream or SoundCloud handler, makes
        // the single finishOneSearch call for this search.
        this.tryYtDlpSearchTrack(this.search);
    }

    @Override
    public void loadFailed(final FriendlyException exception) {
        GuildMusicManager.LOG.warn("YouTube load failed for Spotify playlist search '{}'.", this.search, exception);
        this.tryYtDlpSearchTrack(this.search);
    }

    final void addSpotifySearchTrack(final AudioTrack track) {
        // The slot is claimed before the track is started or queued, so added counts both. A track
        // past the limit is dropped and counted as skipped rather than failed, and the caller
        // still finishes the search.
        if (!this.reserveQueueSlot()) {
            this.skippedAfterLimit.incrementAndGet();
            return;
        }
        this.manager.requestArtwork(track);
        // Starts at once only when nothing is queued and no local start is pending. Short-circuit
        // evaluation keeps startTrack from being called otherwise, and a false result from it also
        // sends the track to the queue.
        if (this.manager.queueSize() != 0 || this.manager.pendingLocalStarts.get() != 0 || !this.manager.startTrack(track, true)) {
            this.manager.queuedTracks.add(track);
            // Reshuffles the waiting queue after every appended track while shuffle is on.
            if (this.manager.shuffleEnabled) {
                this.manager.shuffleWaitingQueue();
            }
        }
    }

    // Atomically claims one slot while the song limit has not been reached.
    private boolean reserveQueueSlot() {
        // If another handler changes added between the get and compareAndSet, the swap fails and
        // the limit is checked again. With maxSongsToAdd 50 and added at 49, one caller moves it
        // to 50, and any later caller sees 50 and gets false.
        while (true) {
            final int current = this.added.get();
            if (current >= this.maxSongsToAdd) {
                return false;
            }
            if (this.added.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    final void finishOneSearch(final String search) {
        // Only the call that brings remaining to exactly zero gets past here, so the summary is
        // sent once. An extra call for one search would report early, and a missing call would
        // mean it never reports.
        if (this.remaining.decrementAndGet() != 0) {
            return;
        }
        // Example: alreadyAdded 10 and added 40 give 50. With 3 failed and 2 skipped, the reply
        // reads "added 50 … 3 songs could not be loaded." followed by the skipped sentence.
        final int totalAdded = this.alreadyAdded + this.added.get();
        GuildMusicManager.LOG.info("Spotify playlist YouTube queue load finished: {} added, {} failed, {} skipped after limit.", totalAdded, this.failed.get(), this.skippedAfterLimit.get());
        if (this.reply != null) {
            String message = "Playlist ready: added " + totalAdded + " " + this.sourceName + " songs. " + this.failed.get() + " songs could not be loaded.";
            if (this.skippedAfterLimit.get() > 0) {
                message += " " + this.skippedAfterLimit.get() + " extra songs were skipped after the queue limit was reached.";
            }
            this.reply.apply(message).queue();
        }
        this.manager.replacePanel(this.panelChannel);
    }

    private void tryYtDlpSearchTrack(final String search) {
        // Without yt-dlp the chain goes straight to SoundCloud, whose handler still finishes the
        // search.
        if (!this.manager.ytDlpService.isAvailable()) {
            this.trySoundCloudSearchTrack(search);
            return;
        }
        GuildMusicManager.LOG.info("Trying yt-dlp fallback for playlist search '{}'.", search);
        // The error path hands on to SoundCloud, whose handler finishes the search. The success
        // path leaves finishing to the stream handler.
        this.manager.ytDlpService.resolveYoutubeTrack(search).whenComplete((resolved, error) -> {
            if (error != null) {
                GuildMusicManager.LOG.warn("yt-dlp fallback failed for playlist search '{}': {}", search, GuildMusicManager.rootMessage(error));
                this.trySoundCloudSearchTrack(search);
            } else {
                this.manager.playerManager.loadItem(resolved.streamUrl(), new PlaylistSearchStreamHandler(this, resolved, search, this.failed));
            }
        });
    }

    private void trySoundCloudSearchTrack(final String search) {
        // Builds a SoundCloud search identifier from the same query text.
        final String soundCloudIdentifier = GuildMusicManager.soundCloudSearch(search, 1);
        GuildMusicManager.LOG.info("Trying SoundCloud fallback for playlist search '{}'.", search);
        this.manager.playerManager.loadItem(soundCloudIdentifier, new PlaylistSearchSoundCloudHandler(this, search, this.failed));
    }
}
