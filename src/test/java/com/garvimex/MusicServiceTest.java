/*
 * Checks MusicService's static playlist reader on M3U and CSV files. It also checks the service's
 * local search, artist listing, named playlists and missing-folder answer, using a service that
 * TestSupport.musicService builds over the temporary folder. Every check is on the returned
 * PlaylistLoadResult or MusicSearchResult.
 */
package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.entities.Member;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Playlist files and local matching.
 */
class MusicServiceTest {
    @TempDir
    Path dir;

    @Test
    void m3uLinesNameAudioFilesRelativeOrAbsolute() throws Exception {
        Path first = TestSupport.wav(dir.resolve("songs/First.wav"), 50);
        Path second = TestSupport.wav(dir.resolve("Second.wav"), 50);
        Files.writeString(dir.resolve("notes.txt"), "not audio");
        Path playlist = dir.resolve("lists/mix.m3u");
        Files.createDirectories(playlist.getParent());
        // Tracing the playlist: the # lines and the blank line are skipped, and ../songs/First.wav
        // resolves from the lists folder. The absolute path is kept as it is. missing.wav does not
        // exist and notes.txt is not audio, so only First and Second come back, in file order.
        Files.writeString(playlist, "#EXTM3U\n#EXTINF:1,First\n../songs/First.wav\n\n" + second + "\nmissing.wav\n../notes.txt\n");

        PlaylistLoadResult result = MusicService.loadPlaylistFile(playlist);
        assertEquals(List.of(first, second), result.tracks());
        assertEquals(List.of(), result.searches());

        // A playlist whose only path is missing gives an empty track list, not an error.
        Files.writeString(playlist, "# nothing here\nmissing.mp3\n");
        assertTrue(MusicService.loadPlaylistFile(playlist).tracks().isEmpty());
    }

    @Test
    void csvRowsBecomeArtistTitleSearches() throws Exception {
        Path export = dir.resolve("export.csv");
        // Each row becomes "artist - title". The comma inside "Hello, World" stays in the title, a
        // doubled quote becomes one quote, and the row with an empty name and artist is dropped.
        Files.writeString(export, """
                "Track URI","Track Name","Artist Name(s)","Album Name"
                "spotify:track:1","Rusty Song","Junk Band","Scrap"
                "spotify:track:2","Hello, World","The ""Quoted"" Band","X"
                "spotify:track:3","","",""
                """);
        assertEquals(List.of("Junk Band - Rusty Song", "The \"Quoted\" Band - Hello, World"),
                MusicService.loadPlaylistFile(export).searches());

        Path plain = dir.resolve("plain.csv");
        // Without quotes or a header, two fields give "artist - title" and a single field is kept
        // as it is.
        Files.writeString(plain, "Junk Band,Rusty Song\nOnly Artist\n");
        assertEquals(List.of("Junk Band - Rusty Song", "Only Artist"), MusicService.loadPlaylistFile(plain).searches());

        // A file holding only the artist,title header yields nothing, and the message is expected
        // to name the file.
        Files.writeString(plain, "artist,title\n");
        PlaylistLoadResult empty = MusicService.loadPlaylistFile(plain);
        assertTrue(empty.tracks().isEmpty() && empty.searches().isEmpty());
        assertTrue(empty.message().contains("plain.csv"));
    }

    @Test
    void localMatchingPrefersTheClosestNameAndSaysWhatItSearched() throws Exception {
        Path exact = TestSupport.wav(dir.resolve("Junk Band/Rusty Song.wav"), 50);
        TestSupport.wav(dir.resolve("Junk Band/Rusty Song (Live Remix).wav"), 50);
        Path other = TestSupport.wav(dir.resolve("Other/Quiet Tune.wav"), 50);
        // The service is expected to find this playlist by its name mix, whatever the case.
        Files.writeString(dir.resolve("Other/mix.m3u"), "Quiet Tune.wav\n");
        MusicService service = TestSupport.musicService(dir);
        // getIdLong is the only answer, 9; every other Member call returns null, false or 0.
        Member member = TestSupport.answering(Member.class, Map.of("getIdLong", 9L));

        // Both Rusty Song files contain the words, and the exact name is expected to win over the
        // remix.
        assertEquals(exact, service.findTrack(member, "rusty song").track());
        // The misspelt "tnue" and the full path are both expected to find Quiet Tune.
        assertEquals(other, service.findTrack(member, "quiet tnue wav").track());
        assertEquals(other, service.findTrack(member, other.toString()).track());
        MusicSearchResult none = service.findTrack(member, "nothing like it");
        assertNull(none.track());
        assertTrue(none.searchedLocalFolder());

        // Both Junk Band files are found, "Junk-Band" with its hyphen still matches, and a limit
        // of 1 caps the list at one.
        assertEquals(2, service.findArtistTracks(member, "junk band", 25).size());
        assertEquals(1, service.findArtistTracks(member, "Junk-Band", 1).size());
        assertEquals(List.of(other), service.loadPlaylist(member, "MIX").tracks());
        assertTrue(service.loadPlaylist(member, "unknown").message().contains("cannot find"));

        // After the member's folder is set to a path that does not exist, a search reports that
        // and does not claim to have searched.
        service.setMusicDir(member, dir.resolve("missing"));
        MusicSearchResult unset = service.findTrack(member, "rusty song");
        assertNull(unset.track());
        assertFalse(unset.searchedLocalFolder());
        assertTrue(unset.message().contains("does not exist"));
        service.shutdown();
    }
}
