/*
 * Turns an artist/title pair into a search query: "A - T", the artist alone, or the title alone;
 * the result is never null.
 */
package com.garvimex;

record SpotifyTrack(String artist, String title) {
    String searchQuery() {
        if (artist != null && !artist.isBlank()) {
            if (title != null && !title.isBlank()) {
                return artist + " - " + title;
            }
            return artist;
        }
        return title == null ? "" : title;
    }
}
