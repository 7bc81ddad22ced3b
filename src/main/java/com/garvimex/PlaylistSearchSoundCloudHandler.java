/*
 * Last step of the playlist search fallback chain: it loads the SoundCloud search result and
 * passes any track found to the parent's addSpotifySearchTrack, where the song limit applies. Each
 * of its four outcomes calls finishOneSearch exactly once, so no search leaves the shared
 * remaining counter stuck above zero.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

class PlaylistSearchSoundCloudHandler implements AudioLoadResultHandler {
    final String search;
    final AtomicInteger failed;
    final PlaylistSearchHandler parent;

    PlaylistSearchSoundCloudHandler(final PlaylistSearchHandler parent, final String search, final AtomicInteger failed) {
        this.parent = parent;
        this.search = search;
        this.failed = failed;
    }

    @Override
    public void trackLoaded(final AudioTrack track) {
        this.parent.addSpotifySearchTrack(track);
        this.parent.finishOneSearch(this.search);
    }

    @Override
    public void playlistLoaded(final AudioPlaylist playlist) {
        // Takes the selected track, or else the first; an empty playlist counts as failed.
        final AudioTrack first = (playlist.getSelectedTrack() == null) ? playlist.getTracks().stream().findFirst().orElse(null) : playlist.getSelectedTrack();
        if (first != null) {
            this.parent.addSpotifySearchTrack(first);
        } else {
            this.failed.incrementAndGet();
        }
        this.parent.finishOneSearch(this.search);
    }

    @Override
    public void noMatches() {
        // Nothing is tried after SoundCloud, so a miss or a load error is final and counted as
        // failed.
        this.failed.incrementAndGet();
        GuildMusicManager.LOG.warn("No SoundCloud fallback match for playlist search '{}'.", this.search);
        this.parent.finishOneSearch(this.search);
    }

    @Override
    public void loadFailed(final FriendlyException exception) {
        this.failed.incrementAndGet();
        GuildMusicManager.LOG.warn("SoundCloud fallback failed for playlist search '{}'.", this.search, exception);
        this.parent.finishOneSearch(this.search);
    }
}
