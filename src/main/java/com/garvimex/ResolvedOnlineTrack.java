/*
 * Metadata plus playable stream URL for a track resolved from a query or link.
 */
package com.garvimex;

record ResolvedOnlineTrack(
        String sourceName,
        String title,
        String author,
        long durationMillis,
        String streamUrl,
        String webpageUrl,
        String artworkUrl,
        String originalQuery
) {
    boolean hasStreamUrl() {
        return streamUrl != null && !streamUrl.isBlank();
    }
}
