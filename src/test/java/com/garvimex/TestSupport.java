/*
 * Helpers for the in-process tests. They write a short sine-tone WAV, build a MusicService with
 * empty optional settings, make interface proxies that answer chosen methods by name, and poll a
 * condition until a deadline.
 */
package com.garvimex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.managers.AudioManager;

/**
 * Test helpers: WAV files, a music service as JunkyardsMusicBot builds it, and interface answers
 * for the few JDA objects the in-process tests hand in.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** A 48 kHz stereo tone of the given length. */
    static Path wav(Path file, int millis) throws IOException {
        Files.createDirectories(file.getParent());
        // The format is 48 kHz, 16-bit, two channels, signed and little-endian, so one frame is 4
        // bytes.
        AudioFormat format = new AudioFormat(48_000, 16, 2, true, false);
        // There are 48 frames per millisecond: 300 ms gives 14,400 frames and 57,600 bytes.
        int frames = 48 * millis;
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // The tone is a 440 Hz sine with a peak of 6000 out of 32767, so it never clips.
            short sample = (short) (6000 * Math.sin(i * 2 * Math.PI * 440 / 48_000));
            for (int channel = 0; channel < 2; channel++) {
                // Each sample is written low byte first, for the left channel and then the right.
                data[i * 4 + channel * 2] = (byte) sample;
                data[i * 4 + channel * 2 + 1] = (byte) (sample >> 8);
            }
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    static MusicService musicService(Path musicDir) {
        // Each optional setting gets an empty map or string, false or null, and the token callback
        // ignores its argument.
        return new MusicService(musicDir, Map.of(), Map.of(), "", "", "", "", false, "", "", "", false, null, null, "", "",
                false, 4417, false, token -> {
                });
    }

    /** Answers the listed method names; every other call returns null (or false, 0). */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Object's equals, hashCode and toString also reach this handler, so equals answers false
        // even for the proxy itself, hashCode 0 and toString null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> returned = method.getReturnType();
            // Only boolean, long and int get defaults. A method returning any other primitive must
            // be listed in answers, because a null for a primitive makes the proxy call throw
            // NullPointerException.
            return returned == boolean.class ? (Object) false : returned == long.class ? (Object) 0L : returned == int.class ? (Object) 0 : null;
        });
    }

    static Guild guild() {
        // The guild answers id 1 and a name, and its AudioManager is a proxy that answers nothing.
        return answering(Guild.class, Map.of("getIdLong", 1L, "getName", "Test guild",
                "getAudioManager", answering(AudioManager.class, Map.of())));
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once. Otherwise the
        // loop sleeps 20 ms between checks and throws an AssertionError after the deadline.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
