/*
 * Spotify playlist load outcome: artist/title pairs plus a user message.
 */
package com.garvimex;

import java.util.List;

record SpotifyPlaylistResult(List<SpotifyTrack> tracks, String message) {
}
