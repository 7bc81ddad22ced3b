/*
 * Runs YtDlpService against the script at stubs/yt-dlp/yt-dlp and against a generated shell
 * script. It checks the parsed result of a successful lookup, the error texts of failures, and
 * isAvailable for a disabled service and for a missing executable.
 */
package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What YtDlpService reads from yt-dlp's output, through the yt-dlp stand-in (its folder is set by
 * the build in YT_DLP_STUB_DIR).
 */
class YtDlpServiceTest {
    private static final Path STAND_IN = Path.of("stubs", "yt-dlp", "yt-dlp");

    @TempDir
    Path dir;

    @Test
    void resolvesTheStreamAndMetadataAndReportsFailures() throws Exception {
        // The file name "Junk Band - Rusty Song" is expected to give the artist and title below,
        // and the URL spells the spaces as %20.
        TestSupport.wav(Path.of(System.getenv("YT_DLP_STUB_DIR"), "Junk Band - Rusty Song.wav"), 100);
        YtDlpService service = new YtDlpService(true, STAND_IN, null, "", "mweb", true, 4417, false);
        assertTrue(service.isAvailable());

        // resolveYoutubeTrack returns a future, so a failure shows up as an ExecutionException
        // from get, and its cause carries the message.
        ResolvedOnlineTrack resolved = service.resolveYoutubeTrack("rusty song").get();
        assertEquals(new ResolvedOnlineTrack("YouTube", "Rusty Song", "Junk Band", 0L,
                "http://127.0.0.1:8765/files/Junk%20Band%20-%20Rusty%20Song.wav", "", "", "rusty song"), resolved);

        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> service.resolveYoutubeTrack("no such song anywhere").get());
        assertTrue(failed.getCause().getMessage().contains("no video found"), failed.getCause().getMessage());

        // A failure whose trace outgrows the pipe still ends in its own error, not in the timeout.
        Path tracing = Files.writeString(dir.resolve("yt-dlp"), "#!/bin/sh\nfor i in $(seq 5000); do echo \"  File extractor.py, line $i\" >&2; done\nexit 1\n");
        // Owner-only rwx makes the script executable.
        Files.setPosixFilePermissions(tracing, PosixFilePermissions.fromString("rwx------"));
        String trace = assertThrows(ExecutionException.class,
                () -> new YtDlpService(true, tracing, null, "", "", false, 0, false).resolveYoutubeTrack("x").get()).getCause().getMessage();
        // The expected message begins with the first trace line without its indent, joined to the
        // next line by a space.
        assertTrue(trace.startsWith("File extractor.py, line 1 File"), trace);

        // With the first argument false, the service is unavailable and any lookup fails with a
        // message containing "disabled".
        YtDlpService disabled = new YtDlpService(false, STAND_IN, null, "", "", false, 0, false);
        assertFalse(disabled.isAvailable());
        assertTrue(assertThrows(ExecutionException.class, () -> disabled.resolveYoutubeTrack("x").get())
                .getCause().getMessage().contains("disabled"));
        // Even when enabled, a path to an executable that does not exist makes isAvailable false.
        YtDlpService missing = new YtDlpService(true, Path.of("tools", "missing-yt-dlp"), null, "", "", false, 0, false);
        assertFalse(missing.isAvailable());
        service.shutdown();
    }
}
