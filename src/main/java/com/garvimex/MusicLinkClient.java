/*
 * Bot-side client for a music link: it asks the link's search route for a match, then downloads
 * that track into a temp file and wraps the outcome in a MusicSearchResult. Searching and
 * downloading run in that order because the download needs the single-use id the search returns.
 * Every failure becomes a result with a null track and a user-facing message instead of an
 * exception. Downloads stop at 500 MiB, checked against Content-Length and again while copying.
 */
package com.garvimex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

final class MusicLinkClient {
    /**
     * 500 MiB, which is 524,288,000 bytes.
     */
    private static final long MAX_DOWNLOAD_BYTES = 500L * 1024L * 1024L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private MusicLinkClient() {
    }

    static MusicSearchResult findAndDownload(MusicLibraryLink link, String query) {
        try {
            URI searchUri = URI.create(link.endpoint() + "/v1/search?q="
                    + URLEncoder.encode(query, StandardCharsets.UTF_8));
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(searchUri)
                            .timeout(Duration.ofSeconds(15))
                            .header("X-JYMB-Key", link.accessKey())
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A 404 still counts as a search of the local folder, so its flag is true even though
            // no track comes back.
            if (response.statusCode() == 404) {
                return new MusicSearchResult(null,
                        "No matching song found in your linked music folder.", true);
            }
            if (response.statusCode() != 200) {
                return new MusicSearchResult(null,
                        "Your Music Link could not search its folder (HTTP "
                                + response.statusCode() + ").", false);
            }
            List<String> lines = response.body().lines().toList();
            // Expects the server's two-line body, an "id=" line followed by a "name=" line;
            // anything else is reported as invalid.
            if (lines.size() < 2 || !lines.getFirst().startsWith("id=")
                    || !lines.get(1).startsWith("name=")) {
                return new MusicSearchResult(null,
                        "Your Music Link sent an invalid search response.", false);
            }
            // Drops the three-character "id=" prefix; the name below drops "name=" and reverses
            // the server's URL encoding.
            String id = lines.getFirst().substring(3).trim();
            String displayName = URLDecoder.decode(lines.get(1).substring(5),
                    StandardCharsets.UTF_8);
            if (id.isBlank()) {
                return new MusicSearchResult(null, "Your Music Link did not return a song.", false);
            }
            return downloadTrack(link, id, displayName);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return new MusicSearchResult(null, "Music Link search was interrupted.", false);
        } catch (Exception error) {
            return new MusicSearchResult(null,
                    "Your Music Link is not reachable. Make sure it is running on your computer.",
                    false);
        }
    }

    private static MusicSearchResult downloadTrack(
            MusicLibraryLink link, String id, String displayName)
            throws IOException, InterruptedException {
        URI trackUri = URI.create(link.endpoint() + "/v1/track/"
                + URLEncoder.encode(id, StandardCharsets.UTF_8));
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(trackUri)
                        .timeout(Duration.ofSeconds(20))
                        .header("X-JYMB-Key", link.accessKey())
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The unread stream is closed so its connection is released.
            response.body().close();
            return new MusicSearchResult(null, "Your Music Link could not provide that song.",
                    false);
        }
        // A missing header gives -1, which passes this check and leaves the size limit to the copy
        // loop.
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (contentLength > MAX_DOWNLOAD_BYTES) {
            response.body().close();
            return new MusicSearchResult(null, "That linked music file is larger than 500 MB.",
                    false);
        }

        String suffix = fileSuffix(displayName);
        Path temp = Files.createTempFile("jymb-link-" + UUID.randomUUID(), suffix);
        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int read;
            // The running total is checked before each write, so no more than the limit ever
            // reaches the temp file.
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                if (copied > MAX_DOWNLOAD_BYTES) {
                    throw new IOException("Linked file exceeded 500 MB.");
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception error) {
            // A partial file is deleted before the error propagates, so failed downloads leave
            // nothing behind.
            Files.deleteIfExists(temp);
            throw error;
        }
        // Registered with TempDownloads.track only after the copy has finished.
        TempDownloads.track(temp);
        return new MusicSearchResult(temp,
                "Found `" + displayName + "` in your linked music folder.", true);
    }

    /**
     * "Song.flac" gives ".flac"; no dot, a trailing dot, a suffix over 8 characters with its dot,
     * or one holding a folder separator gives ".audio".
     */
    private static String fileSuffix(String name) {
        // A null name gives -1, which returns ".audio" before name.length() is ever reached.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1 || name.length() - dot > 8
                || name.indexOf('/', dot) >= 0 || name.indexOf('\\', dot) >= 0) {
            return ".audio";
        }
        return name.substring(dot);
    }
}
