/*
 * Drives a GuildMusicManager made by a real MusicService for a proxy guild, and checks queue
 * order, skip, loop, stop, shuffle and the volume limits. setUp gives each test a fresh service
 * over its own temporary folder, and tearDown shuts it down. The tracks are short WAV tones from
 * TestSupport.wav. A track ends only when its audio is pulled, so playUntilChanged pulls 20 ms
 * frames through the manager's send handler until the current track changes. Announcements go
 * through the reply function into the replies list.
 */
package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.dv8tion.jda.api.audio.AudioSendHandler;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The queue, loop, shuffle and volume rules on a real lavaplayer player, fed by pulling its Opus
 * frames the way the voice connection does.
 */
class GuildMusicManagerTest {
    @TempDir
    Path dir;
    private MusicService service;
    private GuildMusicManager manager;
    /**
     * Every text passed to reply is kept here in order, so a test can assert exactly what was
     * announced.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * The reply function records the text and returns a MessageCreateAction proxy with no answers,
     * so any call on it gives null, false or zero.
     */
    private final Function<String, MessageCreateAction> reply = text -> {
        replies.add(text);
        return TestSupport.answering(MessageCreateAction.class, Map.of());
    };

    @BeforeEach
    void setUp() {
        service = TestSupport.musicService(dir);
        manager = service.managerFor(TestSupport.guild());
    }

    @AfterEach
    void tearDown() {
        service.shutdown();
    }

    @Test
    void queuedFilesPlayInOrderAndSkipMovesOn() throws Exception {
        for (String name : List.of("a", "b", "c")) {
            manager.queue(TestSupport.wav(dir.resolve(name + ".wav"), 300));
        }
        // The three files are expected in the local count and none in the online one.
        assertEquals(3, manager.localQueueSize());
        assertEquals(0, manager.onlineQueueSize());

        // Nothing plays until startNextIfIdle takes the head of the queue, and here it announces
        // once through reply.
        manager.startNextIfIdle(reply, null);
        assertEquals("a.wav", manager.displayTitle(manager.currentTrack()));
        assertEquals(List.of("Now playing `a.wav`."), replies);
        // skip is expected to move to b.wav at once, with no frames pulled.
        manager.skip();
        assertEquals("b.wav", manager.displayTitle(manager.currentTrack()));
        // c.wav starts only after b.wav's frames have been pulled to its end, and by then the
        // queue is empty. The next end therefore leaves nothing current.
        playUntilChanged();
        assertEquals("c.wav", manager.displayTitle(manager.currentTrack()));
        assertEquals(0, manager.queueSize());
        playUntilChanged();
        assertNull(manager.currentTrack());
    }

    @Test
    void loopReplaysTheSongAndStopClearsTheQueue() throws Exception {
        manager.queue(TestSupport.wav(dir.resolve("a.wav"), 200));
        manager.queue(TestSupport.wav(dir.resolve("b.wav"), 200));
        // With loop on, the end of a.wav is expected to bring a new AudioTrack object for the same
        // file, with b.wav still waiting.
        manager.toggleLoop();
        assertTrue(manager.isLoopEnabled());
        manager.startNextIfIdle(reply, null);
        AudioTrack first = manager.currentTrack();
        playUntilChanged();
        assertNotSame(first, manager.currentTrack());
        assertEquals("a.wav", manager.displayTitle(manager.currentTrack()));
        assertEquals(1, manager.queueSize());

        // stop is expected to drop both the playing track and the waiting b.wav.
        manager.stop();
        assertNull(manager.currentTrack());
        assertEquals(0, manager.queueSize());
    }

    @Test
    void shuffleKeepsEveryWaitingSongAndVolumeStaysInRange() throws Exception {
        List<String> names = new ArrayList<>();
        // With eight songs, a shuffle leaves the order unchanged once in 8! = 40320 times, so the
        // order check below fails only by that chance.
        for (int i = 0; i < 8; i++) {
            names.add("song" + i + ".wav");
            manager.queue(TestSupport.wav(dir.resolve(names.get(i)), 100));
        }
        manager.toggleShuffle();
        assertTrue(manager.isShuffleEnabled());
        // The waiting order is read straight from the queuedTracks field.
        List<String> shuffled = manager.queuedTracks.stream().map(manager::displayTitle).toList();
        // The set comparison checks that the same names remain, and the list comparison that their
        // order changed.
        assertEquals(new HashSet<>(names), new HashSet<>(shuffled));
        assertFalse(names.equals(shuffled), "eight songs kept their order after a shuffle");
        manager.toggleShuffle();
        assertFalse(manager.isShuffleEnabled());

        // Starting at 100, twenty steps of +10 would reach 290, but the volume is expected to stop
        // at 150. Twenty steps of -10 from 150 would reach -50, but it is expected to stop at 0.
        assertEquals(100, manager.volume());
        manager.changeVolume(-10);
        assertEquals(90, manager.volume());
        for (int i = 0; i < 20; i++) {
            manager.changeVolume(10);
        }
        assertEquals(150, manager.volume());
        for (int i = 0; i < 20; i++) {
            manager.changeVolume(-10);
        }
        assertEquals(0, manager.volume());
    }

    /** Pulls frames as the voice connection does until another track (or none) plays. */
    private void playUntilChanged() throws InterruptedException {
        // The loop ends when any other object, or null, becomes current, so a looped replay of the
        // same file also counts as a change.
        AudioTrack playing = manager.currentTrack();
        AudioSendHandler send = manager.sendHandler();
        // Each round pulls one frame if canProvide allows it. A 300 ms track needs about 15 frames
        // of 20 ms, well inside the 10 s limit.
        TestSupport.waitUntil("the track to end", 10_000, () -> {
            if (send.canProvide()) {
                send.provide20MsAudio();
            }
            return manager.currentTrack() != playing;
        });
    }
}
