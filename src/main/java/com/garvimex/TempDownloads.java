/*
 * Deletes temporary files, but only those registered earlier, using one shared thread-safe set of
 * absolute, normalized paths. track registers a file; cleanup removes the entry and then deletes
 * the file. Each registered file is therefore deleted at most once, and unregistered paths are
 * left alone.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TempDownloads {
    private static final Logger LOG = LoggerFactory.getLogger(TempDownloads.class);
    private static final Set<Path> TRACKED_PATHS = ConcurrentHashMap.newKeySet();

    private TempDownloads() {
    }

    static void track(Path path) {
        TRACKED_PATHS.add(path.toAbsolutePath().normalize());
    }

    static void cleanup(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        // Removal comes first, so when two callers race, only the one whose remove succeeds
        // deletes; an unknown path is a no-op.
        if (!TRACKED_PATHS.remove(normalized)) {
            return;
        }

        try {
            Files.deleteIfExists(normalized);
            LOG.info("Deleted temporary Discord attachment '{}'.", normalized);
        } catch (Exception ex) {
            // The failure is logged at debug level and swallowed; the entry is already gone, so no
            // later retry happens.
            LOG.debug("Could not delete temporary Discord attachment '{}'.", normalized, ex);
        }
    }

    static void cleanup(AudioTrack track) {
        if (track == null) {
            return;
        }
        // Either text may be a URL rather than a file path; such text matches no tracked entry or
        // fails to parse and is skipped.
        cleanupPathText(track.getIdentifier());
        cleanupPathText(track.getInfo().uri);
    }

    private static void cleanupPathText(String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        try {
            cleanup(Path.of(text));
        } catch (RuntimeException ignored) {
            // Text that can't be turned into a path is skipped.
        }
    }
}
