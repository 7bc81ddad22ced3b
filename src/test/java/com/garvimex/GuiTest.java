/*
 * Drives the programs' windows on an Xvfb virtual screen the way a person would, using xdotool to
 * find a window, click into it and press keys. The screen starts once before all tests and stops
 * after them; every xdotool call and the Python close helper get DISPLAY set to it. The tests
 * cover the token dialog with and without the GUI console, the console's folder chooser and exit
 * command, and the Music Link's folder dialog and saved setting. answer works out click points
 * from each window's geometry, windowId waits for a visible window, and xdotool turns a failure or
 * a 20-second timeout into null.
 */
package com.garvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The windows the programs open, on a virtual screen (Xvfb), answered as a person would with
 * xdotool: a click into the window, then keys.
 */
class GuiTest {
    /**
     * Display :77 is shared by Xvfb, the programs under test and every xdotool call.
     */
    private static final String DISPLAY = ":77";
    private static Process screen;

    @TempDir
    Path dir;

    @BeforeAll
    static void startScreen() throws Exception {
        // A 1280x800 screen at 24-bit depth; its output is discarded.
        screen = new ProcessBuilder("Xvfb", DISPLAY, "-screen", "0", "1280x800x24").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The screen counts as ready once xdotool can read its geometry.
        TestSupport.waitUntil("the virtual screen", 20_000, () -> xdotool("getdisplaygeometry") != null);
    }

    @AfterAll
    static void stopScreen() {
        screen.destroy();
    }

    @Test
    void withoutATokenTheDialogAsksAndCancelStartsNothing() throws Exception {
        // The empty string is passed as a real empty argument, so the loop runs once with the GUI
        // console and once with --no-gui, in folders run and run--no-gui.
        for (String gui : List.of("", "--no-gui")) {
            Path workDir = Files.createDirectories(dir.resolve("run" + gui));
            try (JavaProcess bot = JavaProcess.program(workDir, Map.of("DISPLAY", DISPLAY), List.of(),
                    "com.garvimex.JunkyardsMusicBot", gui)) {
                // The click at 20, 25 from the dialog's top left focuses it, then Escape cancels
                // it.
                answer("Enter Discord Bot Token", 20, 25, "Escape");
                bot.waitFor("Junkyard's Music Bot needs a token.", 20_000);
                // After the cancel no login is attempted and no config file is written.
                assertFalse(bot.output().contains("Login"), bot.output());
                assertFalse(Files.exists(workDir.resolve("config.properties")));
                assertEquals(gui.isEmpty(), Files.exists(workDir.resolve("logs/bot-console.log")), "the GUI console opens by default");
                if (gui.isEmpty()) {
                    // With the GUI the console window stays open and must be closed for the
                    // program to end.
                    close("Junkyard's Music Bot Console");
                }
                assertTrue(bot.waitForExit(20_000), "closing the console ends the program");
            }
        }
    }

    @Test
    void theConsoleTakesExitAndChangedirOpensAFolderChooser() throws Exception {
        Path picked = Files.createDirectories(dir.resolve("picked"));
        try (DiscordRun run = DiscordRun.withConsole(dir, DISPLAY)) {
            DiscordRun.say("!changedir");
            // The click lands in the middle, 92 pixels above the chooser's bottom; ctrl+a selects
            // the current text, which the typed path replaces.
            answer("Choose Music Folder", 0, -92, "ctrl+a", "type:" + picked, "Return");
            run.await("Your music folder is set to `" + picked + "`.");

            // The click lands 100 pixels from the left and 20 above the bottom of the console
            // before exit is typed.
            answer("Junkyard's Music Bot Console", 100, -20, "type:exit", "Return");
            assertTrue(run.bot.waitForExit(30_000));
            assertTrue(Files.readString(dir.resolve("logs/bot-console.log")).contains("Shutting down Junkyard's Music Bot..."));
        }
    }

    @Test
    void musicLinkAsksForItsFolderThenShowsItsAddress() throws Exception {
        Path music = Files.createDirectories(dir.resolve("My Music"));
        Path appData = dir.resolve("appdata");
        try (JavaProcess link = JavaProcess.program(dir, Map.of("DISPLAY", DISPLAY, "APPDATA", appData.toString()), List.of(),
                "com.garvimex.MusicLink")) {
            answer("Choose Your Music Folder", 0, -92, "ctrl+a", "type:" + music, "Return");
            link.waitFor("jymb-link://", 20_000);
            assertTrue(link.output().contains("Music folder: " + music), link.output());
            // The anchors make the name match exactly, not any title containing it.
            assertTrue(xdotool("search", "--sync", "--name", "^Junkyard Music Link$") != null, "the window is shown");
            Properties saved = new Properties();
            // The saved settings are read from the APPDATA folder given to the program.
            try (var input = Files.newInputStream(appData.resolve("Junkyard Music Link/music-link.properties"))) {
                saved.load(input);
            }
            assertTrue(music.toString().equals(saved.getProperty("musicFolder")));
        }
    }

    /**
     * Waits for the window, clicks at (x, y) from its top left (x 0: the middle; y below 0: from
     * the bottom), then presses the keys ("type:" types text).
     */
    private static void answer(String window, int x, int y, String... keys) {
        String id = windowId(window);
        // A half-second pause lets the window settle after it first appears before its geometry is
        // read.
        xdotool("sleep", "0.5");
        Properties geometry = new Properties();
        try {
            // --shell prints KEY=VALUE lines, which Properties reads directly.
            geometry.load(new java.io.StringReader(xdotool("getwindowgeometry", "--shell", id)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int left = Integer.parseInt(geometry.getProperty("X"));
        int top = Integer.parseInt(geometry.getProperty("Y"));
        // Example: a window at X 100 and 600 wide, with x 0, is clicked at 400; at Y 50 and 400
        // high, y -92 gives 358.
        int clickX = left + (x == 0 ? Integer.parseInt(geometry.getProperty("WIDTH")) / 2 : x);
        int clickY = top + (y < 0 ? Integer.parseInt(geometry.getProperty("HEIGHT")) + y : y);
        assertTrue(xdotool("mousemove", "" + clickX, "" + clickY, "click", "1", "sleep", "0.3") != null);
        for (String key : keys) {
            // "type" takes the rest of a command line as its text, so each key goes on its own.
            assertTrue((key.startsWith("type:") ? xdotool("type", key.substring(5)) : xdotool("key", key)) != null);
        }
    }

    /** Presses the window's close button as a window manager does: sends it WM_DELETE_WINDOW. */
    private static void close(String window) throws Exception {
        // The window id goes to the script as sys.argv[1].
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", "-c", """
                import sys
                from Xlib import X, display, protocol
                screen = display.Display()
                window = screen.create_resource_object('window', int(sys.argv[1]))
                window.send_event(protocol.event.ClientMessage(window=window, client_type=screen.intern_atom('WM_PROTOCOLS'),
                        data=(32, [screen.intern_atom('WM_DELETE_WINDOW'), X.CurrentTime, 0, 0, 0])))
                screen.flush()
                """, windowId(window)).inheritIO();
        builder.environment().put("DISPLAY", DISPLAY);
        // A nonzero exit from the script fails the test.
        assertEquals(0, builder.start().waitFor());
    }

    /** Waits for the visible window of that name and returns its id. */
    private static String windowId(String window) {
        // --sync makes xdotool wait until a visible window's name matches; with several matches
        // the first id listed is used.
        String id = xdotool("search", "--sync", "--onlyvisible", "--name", window);
        assertTrue(id != null, "no window " + window);
        return id.lines().findFirst().orElseThrow();
    }

    /** The command's output, or null when it failed or took over 20 seconds. */
    private static String xdotool(String... args) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().put("DISPLAY", DISPLAY);
            Process process = builder.start();
            // A command still running after 20 seconds is killed and reported as null.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // Output is read once the process has ended, in the platform's default charset.
            String output = new String(process.getInputStream().readAllBytes());
            return process.exitValue() == 0 ? output : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
