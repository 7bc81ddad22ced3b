/*
 * Loads the stream URL that yt-dlp resolved for one YouTube playlist video and adds the track
 * through the parent handler, applying the resolved metadata first. Every outcome calls
 * parent.finish once. A miss or load error here is counted as failed with no further fallback, as
 * this is the last step for the video.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

class YoutubePlaylistVideoStreamHandler implements AudioLoadResultHandler {
    final ResolvedOnlineTrack resolved;
    final AtomicInteger failed;
    final String videoUrl;
    final YoutubePlaylistVideoHandler parent;

    YoutubePlaylistVideoStreamHandler(final YoutubePlaylistVideoHandler parent, final ResolvedOnlineTrack resolved, final AtomicInteger failed, final String videoUrl) {
        this.parent = parent;
        this.resolved = resolved;
        this.failed = failed;
        this.videoUrl = videoUrl;
    }

    @Override
    public void trackLoaded(final AudioTrack track) {
        this.parent.manager.applyResolvedMetadata(track, this.resolved);
        this.parent.addTrack(track);
        this.parent.finish();
    }

    @Override
    public void playlistLoaded(final AudioPlaylist playlist) {
        // Selected track, or else the first; with neither, the video counts as failed, and finish
        // runs on both branches.
        final AudioTrack first = (playlist.getSelectedTrack() == null) ? playlist.getTracks().stream().findFirst().orElse(null) : playlist.getSelectedTrack();
        if (first == null) {
            this.failed.incrementAndGet();
        } else {
            this.parent.manager.applyResolvedMetadata(first, this.resolved);
            this.parent.addTrack(first);
        }
        this.parent.finish();
    }

    @Override
    public void noMatches() {
        // No match on a resolved stream is final for this video.
        this.failed.incrementAndGet();
        this.parent.finish();
    }

    @Override
    public void loadFailed(final FriendlyException exception) {
        this.failed.incrementAndGet();
        GuildMusicManager.LOG.warn("Lavaplayer failed to load yt-dlp playlist stream '{}'.", this.videoUrl, exception);
        this.parent.finish();
    }
}
