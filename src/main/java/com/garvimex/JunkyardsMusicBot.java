/*
 * Starts the Discord music bot. It opens a GUI console unless `--no-gui` is passed, then loads
 * config.properties, and it stops early if there is no token. Otherwise it starts the optional
 * static website server and builds a MusicService from the config. It then builds JDA with a
 * BotListener, ties track changes to the bot's Discord status, waits for ready and registers slash
 * commands. Finally it reads exit or quit from the GUI console or standard input. Cleanup is in
 * cleanShutdown, which a shutdown hook and the typed exit path share through one AtomicBoolean so
 * that it runs only once.
 */
package com.garvimex;

import club.minnced.discord.jdave.interop.JDaveSessionFactory;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.audio.AudioModuleConfig;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

public final class JunkyardsMusicBot {
    private static final String APP_VERSION = "0.2.0";

    private JunkyardsMusicBot() {
    }

    public static void main(String[] args) throws Exception {
        // The console's log file path lies inside logs, so the directory is made before the
        // console opens.
        Files.createDirectories(Path.of("logs"));
        // A null console means the standard-input loop further down is used instead.
        GuiConsole guiConsole = shouldUseGui(args)
                ? GuiConsole.open(Path.of("src", "main", "resources", "images", "JYMB24x24.png"), Path.of("logs", "bot-console.log"))
                : null;

        System.out.println("Junkyard's Music Bot v" + APP_VERSION);

        BotConfig config = BotConfig.load(Path.of("config.properties"));
        // With a GUI console this branch blocks in the loop below until exit or quit is typed;
        // without one, main returns at once and nothing else starts.
        if (!config.hasToken()) {
            System.out.println("Junkyard's Music Bot needs a token.");
            System.out.println("Start it again and enter your token when prompted.");
            // The open console window keeps the program running until it is closed or told to exit.
            while (guiConsole != null) {
                String typed = guiConsole.takeCommand().trim();
                if (typed.equalsIgnoreCase("exit") || typed.equalsIgnoreCase("quit")) {
                    System.exit(0);
                }
            }
            return;
        }
        // cleanShutdown null-checks the returned server before stopping it.
        StaticWebsiteServer websiteServer = StaticWebsiteServer.startIfEnabled(
                config.websiteEnabled(),
                config.websiteDir(),
                config.websitePort()
        );

        MusicService musicService = new MusicService(
                config.musicDir(),
                config.userMusicDirs(),
                config.userMusicLinks(),
                config.spotifyClientId(),
                config.spotifyClientSecret(),
                config.spotifyRedirectUri(),
                config.spotifyRefreshToken(),
                config.youtubeOauthEnabled(),
                config.youtubeRefreshToken(),
                config.youtubePoToken(),
                config.youtubeVisitorData(),
                config.ytDlpEnabled(),
                config.ytDlpPath(),
                config.ytDlpCookiesPath(),
                config.ytDlpCookiesFromBrowser(),
                config.ytDlpYoutubeClient(),
                config.ytDlpPotProviderEnabled(),
                config.ytDlpPotProviderPort(),
                config.ytDlpPotProviderLegacyMode(),
                refreshToken -> {
                    // Saves the YouTube refresh token to config.properties whenever MusicService
                    // passes one in. A failed save is rethrown as an unchecked
                    // IllegalStateException, because the lambda cannot throw checked exceptions.
                    try {
                        BotConfig.saveYoutubeRefreshToken(Path.of("config.properties"), refreshToken);
                    } catch (Exception e) {
                        throw new IllegalStateException("Could not save YouTube login: " + e.getMessage(), e);
                    }
                }
        );
        // Guild messages plus message content let the listener read message text. Guild voice
        // states, with the VOICE_STATE cache enabled below, let JDA track who is in which voice
        // channel.
        JDABuilder builder = JDABuilder.createDefault(
                config.token(),
                EnumSet.of(
                        GatewayIntent.GUILD_MESSAGES,
                        GatewayIntent.GUILD_VOICE_STATES,
                        GatewayIntent.MESSAGE_CONTENT
                )
        );
        // These caches are turned off because nothing here uses them, which spares JDA from
        // storing that data.
        builder.disableCache(
                CacheFlag.EMOJI,
                CacheFlag.STICKER,
                CacheFlag.SOUNDBOARD_SOUNDS,
                CacheFlag.SCHEDULED_EVENTS
        );
        builder.enableCache(CacheFlag.VOICE_STATE);
        // Supplies JDave's session factory so voice connections can take part in Discord's
        // end-to-end encrypted voice protocol.
        builder.setAudioModuleConfig(new AudioModuleConfig().withDaveSessionFactory(new JDaveSessionFactory()));
        builder.addEventListeners(new BotListener(config.prefix(), musicService));

        JDA jda = builder.build();
        // The callback is set after build() because the lambda captures jda; a null track clears
        // the status in updateActivity.
        musicService.setTrackActivityCallback(track -> updateActivity(jda, track));
        // Shared by the hook and the exit commands. After a typed exit, cleanShutdown runs first,
        // then System.exit fires the hook, which finds the flag already set and returns.
        AtomicBoolean shutdownStarted = new AtomicBoolean();
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> cleanShutdown(jda, musicService, websiteServer, shutdownStarted),
                "junkyards-music-bot-shutdown"
        ));
        // Blocks until JDA has loaded its guilds, so that registerSlashCommands sees them through
        // getGuilds().
        jda.awaitReady();
        registerSlashCommands(jda);
        System.out.println("Junkyard's Music Bot is online.");
        System.out.println("Type exit and press Enter to disconnect from voice and shut down cleanly.");
        if (guiConsole != null) {
            // This loop never ends on its own, so the standard-input loop is reached only without
            // a GUI console.
            while (true) {
                String typed = guiConsole.takeCommand().trim();
                if (typed.equalsIgnoreCase("exit") || typed.equalsIgnoreCase("quit")) {
                    cleanShutdown(jda, musicService, websiteServer, shutdownStarted);
                    System.exit(0);
                }
            }
        }
        // If standard input reaches end of file, the loop ends and main returns without calling
        // cleanShutdown; the shutdown hook runs it when the JVM exits.
        try (Scanner scanner = new Scanner(System.in)) {
            while (scanner.hasNextLine()) {
                String typed = scanner.nextLine().trim();
                if (typed.equalsIgnoreCase("exit") || typed.equalsIgnoreCase("quit")) {
                    cleanShutdown(jda, musicService, websiteServer, shutdownStarted);
                    System.exit(0);
                }
            }
        }
    }

    /**
     * The steps run in this order: leave every voice channel, clear the status, shut down music,
     * stop the website, wait, then shut down JDA. Each step catches Throwable, so one failure does
     * not skip the steps after it.
     */
    private static void cleanShutdown(
            JDA jda,
            MusicService musicService,
            StaticWebsiteServer websiteServer,
            AtomicBoolean shutdownStarted
    ) {
        // Only the first caller gets past this; later calls, from the hook or a second exit,
        // return at once.
        if (!shutdownStarted.compareAndSet(false, true)) {
            return;
        }

        System.out.println("Shutting down Junkyard's Music Bot...");
        try {
            jda.getGuilds().forEach(guild -> guild.getAudioManager().closeAudioConnection());
        } catch (Throwable e) {
            System.err.println("Could not close every Discord voice connection: " + e.getMessage());
        }
        try {
            jda.getPresence().setActivity(null);
        } catch (Throwable e) {
            System.err.println("Could not clear Discord status: " + e.getMessage());
        }
        try {
            musicService.shutdown();
        } catch (Throwable e) {
            System.err.println("Music cleanup failed during shutdown: " + e.getMessage());
        }
        try {
            if (websiteServer != null) {
                websiteServer.stop();
            }
        } catch (Throwable e) {
            System.err.println("Website server shutdown failed: " + e.getMessage());
        }
        try {
            // JDA sends queued gateway messages, the voice leaves and the status among them, at
            // most every 500 ms; waiting lets them go out before shutdown closes the connection.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; JDA is still shut down after it.
            Thread.currentThread().interrupt();
        }
        try {
            jda.shutdown();
        } catch (Throwable e) {
            System.err.println("Discord shutdown failed: " + e.getMessage());
        }
    }

    private static boolean shouldUseGui(String[] args) {
        // Any argument equal to `--no-gui`, ignoring case, turns the GUI off; with no arguments
        // the GUI is used.
        return Arrays.stream(args).noneMatch(arg -> "--no-gui".equalsIgnoreCase(arg));
    }

    /**
     * Builds the status text as "title - author". When the track carries ResolvedOnlineTrack
     * metadata, its fields are used, falling back field by field to the track's own info when a
     * field is null. For example, title "Song\n  Name" with author "Unknown" becomes "Song Name".
     * An empty result becomes "music", and text longer than 120 characters is cut to 117 plus
     * "...", which is 120 in total.
     */
    private static void updateActivity(JDA jda, AudioTrack track) {
        if (track == null) {
            jda.getPresence().setActivity(null);
            return;
        }

        ResolvedOnlineTrack metadata = track.getUserData(ResolvedOnlineTrack.class);
        String title = cleanActivityText(metadata == null || metadata.title() == null ? track.getInfo().title : metadata.title());
        String author = cleanActivityText(metadata == null || metadata.author() == null ? track.getInfo().author : metadata.author());
        String status = author.isBlank() || author.equalsIgnoreCase("unknown")
                ? title
                : title + " - " + author;
        if (status.isBlank()) {
            status = "music";
        }
        if (status.length() > 120) {
            status = status.substring(0, 117) + "...";
        }
        jda.getPresence().setActivity(Activity.playing("\uD83C\uDFB5 " + status));
    }

    /**
     * Collapses every run of whitespace, newlines included, into one space so that multi-line
     * titles fit on a single status line; null becomes an empty string.
     */
    private static String cleanActivityText(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * The same list is sent globally and to each guild. updateCommands() replaces the whole
     * command set at each target, so commands left off this list are removed. Results arrive
     * asynchronously, and failures are only printed.
     */
    private static void registerSlashCommands(JDA jda) {
        List<CommandData> commands = List.of(
                Commands.slash("help", "Show how to start and use Junkyard's Music Bot"),
                Commands.slash("musicbot", "Call Junkyard's Music Bot into your voice channel"),
                Commands.slash("menu", "Show the Junkyard's Music Bot command menu"),
                Commands.slash("play", "Play or queue a song")
                        .addOption(OptionType.STRING, "song", "Song, artist, or link", true),
                Commands.slash("playartist", "Add up to 25 songs by an artist")
                        .addOption(OptionType.STRING, "artist", "Artist name", true),
                Commands.slash("pause", "Pause or resume playback"),
                Commands.slash("skip", "Skip to the next queued song"),
                Commands.slash("stop", "Stop playback and clear the queue"),
                Commands.slash("shuffle", "Turn shuffle on or off"),
                Commands.slash("loop", "Turn current-song loop on or off"),
                Commands.slash("volup", "Turn the bot volume up"),
                Commands.slash("voldown", "Turn the bot volume down"),
                Commands.slash("quit", "Remove the bot from voice without closing the server"),
                Commands.slash("leave", "Remove the bot from voice without closing the server"),
                Commands.slash("changedir", "Set your local music folder or link your own computer"),
                Commands.slash("load", "Load a playlist, CSV file, Spotify link, or YouTube playlist")
                        .addOption(OptionType.STRING, "playlist", "Playlist name, path, CSV, Spotify link, or YouTube playlist link", false)
                        .addOption(OptionType.ATTACHMENT, "file", "Playlist, CSV, or song file to load", false)
        );

        jda.updateCommands()
                .addCommands(commands)
                .queue(
                        ignored -> System.out.println("Registered global slash commands. Discord may take up to an hour to show global command updates everywhere."),
                        error -> System.out.println("Could not register global slash commands: " + error.getMessage())
                );

        // Guild commands cover only the guilds JDA knows about at this point, which are those
        // loaded by awaitReady.
        jda.getGuilds().forEach(guild ->
                guild.updateCommands()
                        .addCommands(commands)
                        .queue(
                                ignored -> System.out.println("Registered slash commands for " + guild.getName() + "."),
                                error -> System.out.println("Could not register slash commands for " + guild.getName() + ": " + error.getMessage())
                        ));
    }
}
