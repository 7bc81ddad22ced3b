/*
 * Passes lavaplayer end and error events on to the guild's music manager and deletes the track's
 * temporary file when the manager does not keep it. A false result from the manager means the file
 * can go. Endings whose reason forbids starting a next track skip the manager and clean up at
 * once.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;

final class TrackEndListener extends AudioEventAdapter {
    private final GuildMusicManager manager;

    TrackEndListener(GuildMusicManager manager) {
        this.manager = manager;
    }

    @Override
    public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
        if (endReason.mayStartNext) {
            if (!manager.onTrackEnded(track)) {
                TempDownloads.cleanup(track);
            }
            return;
        }

        TempDownloads.cleanup(track);
    }

    @Override
    public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
        if (!manager.onTrackException(track, exception)) {
            TempDownloads.cleanup(track);
        }
    }
}
