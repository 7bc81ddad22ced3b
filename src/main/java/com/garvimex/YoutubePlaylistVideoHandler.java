/*
 * Loads one video of a YouTube playlist and adds it to the guild's queue, falling back to yt-dlp
 * when lavaplayer finds no match or fails. All video handlers of one playlist share the failed,
 * added and remaining counters. Each video must reach finish exactly once, either here or through
 * YoutubePlaylistVideoStreamHandler, and the call that takes remaining to zero sends the reply and
 * replaces the panel. Unlike the playlist search path, there is no song limit and no SoundCloud
 * step.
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

class YoutubePlaylistVideoHandler implements AudioLoadResultHandler {
    final AtomicInteger failed;
    final String videoUrl;
    final AtomicInteger added;
    final AtomicInteger remaining;
    final Function<String, MessageCreateAction> reply;
    final MessageChannel panelChannel;
    final GuildMusicManager manager;

    YoutubePlaylistVideoHandler(final GuildMusicManager manager, final AtomicInteger failed, final String videoUrl, final AtomicInteger added, final AtomicInteger remaining, final Function<String, MessageCreateAction> reply, final MessageChannel panelChannel) {
        this.manager = manager;
        this.failed = failed;
        this.videoUrl = videoUrl;
        this.added = added;
        this.remaining = remaining;
        this.reply = reply;
        this.panelChannel = panelChannel;
    }

    @Override
    public void trackLoaded(final AudioTrack track) {
        this.addTrack(track);
        this.finish();
    }

    @Override
    public void playlistLoaded(final AudioPlaylist playlist) {
        // Selected track, or else the first; an empty playlist counts as failed but still
        // finishes.
        final AudioTrack first = (playlist.getSelectedTrack() == null) ? playlist.getTracks().stream().findFirst().orElse(null) : playlist.getSelectedTrack();
        if (first == null) {
            this.failed.incrementAndGet();
        } else {
            this.addTrack(first);
        }
        this.finish();
    }

    @Override
    public void noMatches() {
        // No finish here; tryYtDlpVideoTrack, or the stream handler it starts, makes that call.
        this.tryYtDlpVideoTrack();
    }

    @Override
    public void loadFailed(final FriendlyException exception) {
        GuildMusicManager.LOG.warn("YouTube playlist fallback video failed '{}'.", this.videoUrl, exception);
        this.tryYtDlpVideoTrack();
    }

    final void addTrack(final AudioTrack track) {
        this.manager.requestArtwork(track);
        // Starts at once only when the queue is empty, no local start is pending and startTrack
        // returns true. Otherwise the track is appended, and the waiting queue is reshuffled if
        // shuffle is on.
        if (this.manager.queueSize() != 0 || this.manager.pendingLocalStarts.get() != 0 || !this.manager.startTrack(track, true)) {
            this.manager.queuedTracks.add(track);
            if (this.manager.shuffleEnabled) {
                this.manager.shuffleWaitingQueue();
            }
            // added goes up in both branches, so it counts started and queued tracks alike.
            this.added.incrementAndGet();
        } else {
            this.added.incrementAndGet();
        }
    }

    private void tryYtDlpVideoTrack() {
        // Without yt-dlp the video fails outright and finishes here.
        if (!this.manager.ytDlpService.isAvailable()) {
            this.failed.incrementAndGet();
            this.finish();
            return;
        }
        GuildMusicManager.LOG.info("Trying yt-dlp fallback for YouTube playlist video '{}'.", this.videoUrl);
        this.manager.ytDlpService.resolveYoutubeTrack(this.videoUrl).whenComplete((resolved, error) -> {
            // A failed yt-dlp lookup is final for this video, so it is counted as failed and
            // finishes. The success branch leaves finishing to the stream handler.
            if (error != null) {
                this.failed.incrementAndGet();
                GuildMusicManager.LOG.warn("yt-dlp fallback failed for YouTube playlist video '{}': {}", videoUrl, GuildMusicManager.rootMessage(error));
                this.finish();
            } else {
                this.manager.playerManager.loadItem(resolved.streamUrl(), new YoutubePlaylistVideoStreamHandler(this, resolved, this.failed, this.videoUrl));
            }
        });
    }

    final void finish() {
        // Only the call that takes remaining to zero sends the summary. For example, with 20
        // videos, 18 added and 2 failed, the twentieth call posts "added 18 songs, 2 could not be
        // loaded."
        if (this.remaining.decrementAndGet() != 0) {
            return;
        }
        this.reply.apply("YouTube playlist ready: added " + this.added.get() + " songs, " + this.failed.get() + " could not be loaded.").queue();
        this.manager.replacePanel(this.panelChannel);
    }
}
