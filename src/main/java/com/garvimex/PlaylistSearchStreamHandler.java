/*
 * Loads the stream URL that yt-dlp resolved for one playlist search and adds the result through
 * the parent handler, which applies the song limit and the shared counters. The resolved metadata
 * is applied to the track before it is added. Every outcome, including an empty playlist, no match
 * or a load error, calls finishOneSearch once, and no further fallback is tried.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

class PlaylistSearchStreamHandler implements AudioLoadResultHandler {
    final ResolvedOnlineTrack resolved;
    final String search;
    final AtomicInteger failed;
    final PlaylistSearchHandler parent;

    PlaylistSearchStreamHandler(final PlaylistSearchHandler parent, final ResolvedOnlineTrack resolved, final String search, final AtomicInteger failed) {
        this.parent = parent;
        this.resolved = resolved;
        this.search = search;
        this.failed = failed;
    }

    @Override
    public void trackLoaded(final AudioTrack track) {
        this.parent.manager.applyResolvedMetadata(track, this.resolved);
        this.parent.addSpotifySearchTrack(track);
        this.parent.finishOneSearch(this.search);
    }

    @Override
    public void playlistLoaded(final AudioPlaylist playlist) {
        // Selected track, or else the first one; null only when the playlist is empty and nothing
        // is selected.
        final AudioTrack first = (playlist.getSelectedTrack() == null) ? playlist.getTracks().stream().findFirst().orElse(null) : playlist.getSelectedTrack();
        if (first != null) {
            this.parent.manager.applyResolvedMetadata(first, this.resolved);
            this.parent.addSpotifySearchTrack(first);
            this.parent.finishOneSearch(this.search);
        } else {
            this.failed.incrementAndGet();
            this.parent.finishOneSearch(this.search);
        }
    }

    @Override
    public void noMatches() {
        // A resolved stream with no match is counted as failed; SoundCloud is not tried from this
        // handler.
        this.failed.incrementAndGet();
        this.parent.finishOneSearch(this.search);
    }

    @Override
    public void loadFailed(final FriendlyException exception) {
        GuildMusicManager.LOG.warn("Lavaplayer failed to load yt-dlp stream for playlist search '{}'.", this.search, exception);
        this.failed.incrementAndGet();
        this.parent.finishOneSearch(this.search);
    }
}
