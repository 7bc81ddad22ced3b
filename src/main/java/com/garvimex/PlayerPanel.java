/*
 * Builds the Discord embed and button rows that form the music control panel, reading live state
 * from a GuildMusicManager on each call so the result reflects that moment. embedFor picks between
 * an idle layout and a playing layout, while the other two embed builders return fixed red status
 * panels. The three row-list builders each return four rows with the same button ids, differing
 * only in style, label and which buttons are disabled. That lets one message switch between live,
 * stopped and fully disabled controls without its layout shifting.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;

final class PlayerPanel {
    /**
     * Colour of every live panel, idle or playing.
     */
    private static final Color JUNKYARD_GREEN = new Color(78, 141, 89);
    /**
     * Shared by the stopped and disconnected panels.
     */
    private static final Color STOPPED_RED = new Color(164, 55, 55);
    static final String NOW_PLAYING_GIF_NAME = "junkbot.gif";
    /**
     * Relative path, so it resolves against the process working directory as images/ plus the file
     * name.
     */
    static final Path NOW_PLAYING_GIF_PATH = Path.of("images", NOW_PLAYING_GIF_NAME);
    /**
     * Discord's attachment scheme: the embed image shows only if the same message also uploads a
     * file named exactly NOW_PLAYING_GIF_NAME.
     */
    private static final String NOW_PLAYING_GIF_ATTACHMENT = "attachment://" + NOW_PLAYING_GIF_NAME;

    private PlayerPanel() {
    }

    /**
     * Returns a builder, not a built embed, so callers can still change it. With no current track
     * it shows only the idle text, status and queue count. Otherwise it adds title, status,
     * elapsed and total time, queue, source, a thumbnail choice, the gif image and, in debug
     * display mode, the link.
     */
    static EmbedBuilder embedFor(GuildMusicManager manager) {
        AudioTrack track = manager.currentTrack();
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Junkyard's Music Bot")
                .setColor(JUNKYARD_GREEN);

        if (track == null) {
            return embed
                    .setDescription("No track is currently playing.")
                    .addField("Status", "Idle", true)
                    .addField("Queue", manager.queueSize() + " waiting", true);
        }

        String status = manager.isPaused() ? "Paused" : "Playing";
        // The three inline fields can sit side by side; a null or blank title is replaced by a
        // placeholder.
        embed.setDescription("**" + cleanTitle(manager.displayTitle(track)) + "**")
                .addField("Status", status, true)
                .addField("Time", timeDisplay(manager, track), true)
                .addField("Queue", manager.queueSize() + " waiting", true);

        embed.addField("Source", manager.displaySourceName(track), true);

        // Both artwork and thumbnail URLs are tested with isBlank directly, so the manager has to
        // return empty strings rather than null.
        String artworkUrl = manager.currentArtworkUrl();
        if (!artworkUrl.isBlank()) {
            embed.setThumbnail(artworkUrl);
        }
        // The gif is the large image on every playing panel, whichever thumbnail is chosen.
        embed.setImage(NOW_PLAYING_GIF_ATTACHMENT);

        String thumbnailUrl = manager.currentThumbnailUrl();
        // Artwork wins and the plain thumbnail is only a fallback, so this second setThumbnail
        // never overwrites artwork.
        if (artworkUrl.isBlank() && !thumbnailUrl.isBlank()) {
            embed.setThumbnail(thumbnailUrl);
        }

        String displayUri = manager.displayUri(track);
        // A full-width field, shown only in debug display mode and only when the URI is not blank.
        if (manager.isDebugDisplayMode() && !displayUri.isBlank()) {
            embed.addField("Link", displayUri, false);
        }
        return embed;
    }

    static EmbedBuilder stoppedEmbed() {
        return new EmbedBuilder()
                .setTitle("Junkyard's Music Bot")
                .setColor(STOPPED_RED)
                .setDescription("Playback stopped.");
    }

    static EmbedBuilder leftEmbed() {
        return new EmbedBuilder()
                .setTitle("Junkyard's Music Bot")
                .setColor(STOPPED_RED)
                .setDescription("Disconnected from voice.");
    }

    /**
     * Only the first row, the playback controls; the other three rows are dropped.
     */
    static ActionRow actionRowFor(GuildMusicManager manager) {
        return actionRowsFor(manager).get(0);
    }

    /**
     * Discord allows at most five buttons per row and five rows per message. The first row already
     * uses all five slots, so a new control has to go into another row.
     */
    static List<ActionRow> actionRowsFor(GuildMusicManager manager) {
        // The style carries the toggle state: green when shuffle is on, grey when off, with the
        // same id either way; loop below works the same way.
        Button shuffleButton = manager.isShuffleEnabled()
                ? Button.success("jymb:shuffle", "\uD83D\uDD00 Shuffle")
                : Button.secondary("jymb:shuffle", "\uD83D\uDD00 Shuffle");
        // The label names what a click would do: Resume while paused, Pause while playing.
        String pauseLabel = manager.isPaused() ? "\u25B6 Resume" : "\u23F8 Pause";

        Button loopButton = manager.isLoopEnabled()
                ? Button.success("jymb:loop", "Loop")
                : Button.secondary("jymb:loop", "Loop");

        return List.of(
                ActionRow.of(
                        Button.success("jymb:play", "\u25B6 New Song"),
                        Button.secondary("jymb:skip", "\u23ED Skip"),
                        Button.danger("jymb:pause", pauseLabel),
                        Button.danger("jymb:stop", "Stop"),
                        Button.danger("jymb:quit", "Quit")
                ),
                ActionRow.of(
                        Button.primary("jymb:artist", "\uD83C\uDFA4 Play Artist"),
                        Button.secondary("jymb:load", "\uD83D\uDCDC Load Playlist"),
                        Button.secondary("jymb:changedir", "\uD83D\uDCC1 Local Music")
                ),
                ActionRow.of(
                        shuffleButton,
                        loopButton
                ),
                ActionRow.of(
                        volumeButtons(manager)
                )
        );
    }

    /**
     * First row of the fully disabled set, the same shape that actionRowFor returns.
     */
    static ActionRow disabledActionRow() {
        return disabledActionRows().get(0);
    }

    /**
     * After a stop, only the buttons that start new playback stay clickable: new song, artist,
     * playlist and local music.
     */
    static List<ActionRow> stoppedActionRows() {
        return List.of(
                ActionRow.of(
                        Button.success("jymb:play", "\u25B6 New Song"),
                        Button.secondary("jymb:skip", "\u23ED Skip").asDisabled(),
                        Button.danger("jymb:pause", "\u23F8 Pause").asDisabled(),
                        Button.danger("jymb:stop", "Stop").asDisabled(),
                        Button.danger("jymb:quit", "Quit").asDisabled()
                ),
                ActionRow.of(
                        Button.primary("jymb:artist", "\uD83C\uDFA4 Play Artist"),
                        Button.secondary("jymb:load", "\uD83D\uDCDC Load Playlist"),
                        Button.secondary("jymb:changedir", "\uD83D\uDCC1 Local Music")
                ),
                ActionRow.of(
                        Button.secondary("jymb:shuffle", "Shuffle").asDisabled(),
                        Button.secondary("jymb:loop", "Loop").asDisabled()
                ),
                ActionRow.of(
                        disabledVolumeButtons()
                )
        );
    }

    /**
     * Same ids and layout as the live rows, with every button disabled.
     */
    static List<ActionRow> disabledActionRows() {
        return List.of(
                ActionRow.of(
                        Button.success("jymb:play", "\u25B6 New Song").asDisabled(),
                        Button.secondary("jymb:skip", "\u23ED Skip").asDisabled(),
                        Button.danger("jymb:pause", "\u23F8 Pause").asDisabled(),
                        Button.danger("jymb:stop", "Stop").asDisabled(),
                        Button.danger("jymb:quit", "Quit").asDisabled()
                ),
                ActionRow.of(
                        Button.primary("jymb:artist", "\uD83C\uDFA4 Play Artist").asDisabled(),
                        Button.secondary("jymb:load", "\uD83D\uDCDC Load Playlist").asDisabled(),
                        Button.secondary("jymb:changedir", "\uD83D\uDCC1 Local Music").asDisabled()
                ),
                ActionRow.of(
                        Button.secondary("jymb:shuffle", "Shuffle").asDisabled(),
                        Button.secondary("jymb:loop", "Loop").asDisabled()
                ),
                ActionRow.of(
                        disabledVolumeButtons()
                )
        );
    }

    /**
     * The middle button is disabled and acts only as a readout; for example, a volume of 75 shows
     * "Volume 75%".
     */
    private static List<Button> volumeButtons(GuildMusicManager manager) {
        return List.of(
                Button.secondary("jymb:voldown", "\uD83D\uDD09 Vol -"),
                Button.secondary("jymb:volume", "Volume " + manager.volume() + "%").asDisabled(),
                Button.secondary("jymb:volup", "\uD83D\uDD0A Vol +")
        );
    }

    /**
     * The readout carries no number here, because no manager is consulted.
     */
    private static List<Button> disabledVolumeButtons() {
        return List.of(
                Button.secondary("jymb:voldown", "\uD83D\uDD09 Vol -").asDisabled(),
                Button.secondary("jymb:volume", "Volume").asDisabled(),
                Button.secondary("jymb:volup", "\uD83D\uDD0A Vol +").asDisabled()
        );
    }

    private static String cleanTitle(String title) {
        if (title == null || title.isBlank()) {
            return "Unknown track";
        }
        return title;
    }

    /**
     * Position comes from the track, but the total comes from the manager's display duration. Zero
     * or less, or Long.MAX_VALUE (lavaplayer's unknown-length marker), is shown as Live, e.g.
     * "3:10 / Live".
     */
    private static String timeDisplay(GuildMusicManager manager, AudioTrack track) {
        long duration = manager.displayDuration(track);
        if (duration <= 0 || duration == Long.MAX_VALUE) {
            return formatTime(track.getPosition()) + " / Live";
        }
        return formatTime(track.getPosition()) + " / " + formatTime(duration);
    }

    /**
     * Negative input is clamped to zero, and hours appear only when nonzero. For example, 125000
     * ms gives 2:05. 3725000 ms gives totalSeconds 3725, seconds 5, minutes 62 % 60 = 2 and hours
     * 1, so 1:02:05.
     */
    private static String formatTime(long millis) {
        if (millis < 0) {
            millis = 0;
        }

        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return "%d:%02d:%02d".formatted(hours, minutes, seconds);
        }
        return "%d:%02d".formatted(minutes, seconds);
    }
}
