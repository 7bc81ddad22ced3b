package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/**
 * What YtDlpService reads from yt-dlp's output, through the yt-dlp stand-in (its folder is set by
 * the build in YT_DLP_STUB_DIR).
 */
class YtDlpServiceTest {
    private static final Path STAND_IN = Path.of("stubs", "yt-dlp", "yt-dlp");

    @Test
    void resolvesTheStreamAndMetadataAndReportsFailures() throws Exception {
        TestSupport.wav(Path.of(System.getenv("YT_DLP_STUB_DIR"), "Junk Band - Rusty Song.wav"), 100);
        YtDlpService service = new YtDlpService(true, STAND_IN, null, "", "mweb", true, 4417, false);
        assertTrue(service.isAvailable());

        ResolvedOnlineTrack resolved = service.resolveYoutubeTrack("rusty song").get();
        assertEquals(new ResolvedOnlineTrack("YouTube", "Rusty Song", "Junk Band", 0L,
                "http://127.0.0.1:8765/files/Junk%20Band%20-%20Rusty%20Song.wav", "", "", "rusty song"), resolved);

        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> service.resolveYoutubeTrack("no such song anywhere").get());
        assertTrue(failed.getCause().getMessage().contains("no video found"), failed.getCause().getMessage());

        YtDlpService disabled = new YtDlpService(false, STAND_IN, null, "", "", false, 0, false);
        assertFalse(disabled.isAvailable());
        assertTrue(assertThrows(ExecutionException.class, () -> disabled.resolveYoutubeTrack("x").get())
                .getCause().getMessage().contains("disabled"));
        YtDlpService missing = new YtDlpService(true, Path.of("tools", "missing-yt-dlp"), null, "", "", false, 0, false);
        assertFalse(missing.isAvailable());
        service.shutdown();
    }
}
