/*
 * Playlist load outcome: files, pending search queries (empty when omitted) and a user message.
 */
package com.garvimex;

import java.nio.file.Path;
import java.util.List;

record PlaylistLoadResult(List<Path> tracks, List<String> searches, String message) {
    PlaylistLoadResult(List<Path> tracks, String message) {
        this(tracks, List.of(), message);
    }
}
