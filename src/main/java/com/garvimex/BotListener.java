/*
 * Routes the music bot's guild events into MusicService and each guild's GuildMusicManager:
 * player-panel and menu buttons, modal forms, slash commands, prefixed text commands, dropped file
 * attachments and voice-state changes. Most requests first go through connectCallerVoice, which
 * joins the caller's voice channel. They then go through playQuery, playArtistQuery or
 * loadPlaylistQuery, which try the requester's local music source before falling back to YouTube
 * or Spotify lookups. Attachments are downloaded asynchronously into a local folder and then
 * played or parsed as playlists. Two per-guild maps are shared by the join, alone-check,
 * early-disconnect and close paths, giving a short grace window after joining with at most one
 * automatic reconnect.
 */
package com.garvimex;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.middleman.AudioChannel;
import net.dv8tion.jda.api.entities.channel.middleman.MessageChannel;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceUpdateEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.managers.AudioManager;
import net.dv8tion.jda.api.modals.Modal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BotListener extends ListenerAdapter {
    /**
     * Cap on Spotify rows requested from loadSpotifyPlaylist; those rows then go through the same
     * local-first search path as CSV rows.
     */
    private static final int SPOTIFY_PLAYLIST_IMPORT_LIMIT = 30;
    /**
     * Number of local matches loadSearchesLocalFirst queues before it counts further rows as
     * skipped; online searches get whatever is left of this target.
     */
    private static final int PLAYLIST_QUEUE_TARGET = 50;
    /**
     * Passed to loadYoutubePlaylistToQueue and quoted in the status message sent before loading.
     */
    private static final int YOUTUBE_PLAYLIST_QUEUE_LIMIT = 50;
    /**
     * Longest input playlistInputProblem accepts; anything longer is treated as pasted text rather
     * than a link or path.
     */
    private static final int MAX_PLAYLIST_INPUT_LENGTH = 500;
    /**
     * Limit used by shortDiscordMessage, kept below Discord's 2000-character message limit.
     */
    private static final int MAX_DISCORD_MESSAGE_LENGTH = 1900;
    private static final Logger LOG = LoggerFactory.getLogger(BotListener.class);
    /**
     * Resolved against the process working directory; per-user folders and links are saved here,
     * and its absolute path is shown in the debug report.
     */
    private static final Path CONFIG_PATH = Path.of("config.properties");
    /**
     * Folder, relative to the working directory, where attachments are written before being played
     * or parsed.
     */
    private static final Path ATTACHMENTS_PATH = Path.of("downloads");

    /**
     * Text-command prefix; onMessageReceived parses only messages that start with it, and hint
     * messages echo it back.
     */
    private final String prefix;
    private final MusicService musicService;
    /**
     * Length of the window after a join during which alone-checks are skipped and one dropped
     * connection is reopened.
     */
    private static final long VOICE_JOIN_GRACE_MS = 20_000L;
    /**
     * Maps a guild id to the wall-clock deadline, in milliseconds, of its join grace window.
     * connectCallerVoice and reopenEarlyVoiceDisconnect set it, and closeVoiceConnection clears
     * it. disconnectIfBotIsAlone drops an expired entry once a human is present. A missing entry
     * reads as 0, which means no grace.
     */
    private final ConcurrentMap<Long, Long> voiceJoinGraceUntil = new ConcurrentHashMap<>();
    /**
     * Maps a guild id to the early-disconnect reconnects used since the last join; each join
     * resets it to 0, so reopenEarlyVoiceDisconnect allows at most one per join.
     */
    private final ConcurrentMap<Long, Integer> voiceReconnectAttempts = new ConcurrentHashMap<>();

    BotListener(String prefix, MusicService musicService) {
        this.prefix = prefix;
        this.musicService = musicService;
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        if (!event.isFromGuild() || event.getGuild() == null || event.getComponentId() == null) {
            return;
        }
        if (event.getComponentId().startsWith("jymbmenu:")) {
            handleMenuButton(event);
            return;
        }
        if (!event.getComponentId().startsWith("jymb:")) {
            return;
        }

        // The manager is fetched before the connection check so that a panel clicked after the bot
        // has left is replaced by the disabled "left" panel instead of acting on an idle player.
        GuildMusicManager manager = musicService.managerFor(event.getGuild());
        if (!musicService.isConnected(event.getGuild())) {
            manager.disablePanelAsDisconnected();
            event.editMessageEmbeds(PlayerPanel.leftEmbed().build())
                .setComponents(PlayerPanel.disabledActionRows())
                .queue();
            return;
        }

        // Each state-changing case edits the clicked panel in place with a freshly built embed and
        // button rows, so the panel shows the new pause, shuffle, loop or volume state. The form
        // cases answer with a modal whose submission arrives in onModalInteraction.
        switch (event.getComponentId()) {
            case "jymb:play" -> event.replyModal(newSongModal()).queue();
            case "jymb:pause" -> {
                manager.togglePause();
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            // Stop keeps the buttons live through actionRowsFor but shows the stopped embed
            // instead of the track embed.
            case "jymb:stop" -> {
                manager.stop();
                event.editMessageEmbeds(PlayerPanel.stoppedEmbed().build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            // The grace entries are cleared inside closeVoiceConnection before the connection
            // closes, so the voice update that follows is not treated as an early drop to
            // reconnect.
            case "jymb:quit" -> {
                manager.stop();
                manager.disablePanelAsDisconnected();
                closeVoiceConnection(event.getGuild());
                event.editMessageEmbeds(PlayerPanel.leftEmbed().build())
                    .setComponents(PlayerPanel.disabledActionRows())
                    .queue();
            }
            case "jymb:skip" -> {
                manager.skip();
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            case "jymb:shuffle" -> {
                manager.toggleShuffle();
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            case "jymb:loop" -> {
                manager.toggleLoop();
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            case "jymb:voldown" -> {
                // The volume buttons step by 10 either way; any clamping of the result is left to
                // changeVolume.
                manager.changeVolume(-10);
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            case "jymb:volup" -> {
                manager.changeVolume(10);
                event.editMessageEmbeds(PlayerPanel.embedFor(manager).build())
                    .setComponents(PlayerPanel.actionRowsFor(manager))
                    .queue();
            }
            case "jymb:artist" -> event.replyModal(playArtistModal()).queue();
            case "jymb:load" -> event.replyModal(loadPlaylistModal()).queue();
            case "jymb:changedir" -> event.replyModal(localMusicModal()).queue();
            // Unknown panel ids are still acknowledged, so the client does not show the click as
            // failed.
            default -> event.deferEdit().queue();
        }
    }

    @Override
    public void onGuildVoiceUpdate(GuildVoiceUpdateEvent event) {
        // An update about any other member only triggers the alone-check. An update about the bot
        // itself is logged, and on a pure disconnect it is either reopened inside the grace window
        // or turned into a stop plus a disabled panel.
        if (event.getMember().getIdLong() != event.getJDA().getSelfUser().getIdLong()) {
            disconnectIfBotIsAlone(event.getGuild());
            return;
        }

        String leftName = event.getChannelLeft() == null ? "none" : event.getChannelLeft().getName();
        String joinedName = event.getChannelJoined() == null ? "none" : event.getChannelJoined().getName();
        LOG.info("Bot voice update in guild '{}': left='{}', joined='{}'.",
            event.getGuild().getName(), leftName, joinedName);
        // Only leaving with no new channel counts as a disconnect; a move between channels has
        // both sides set and is only logged.
        if (event.getChannelLeft() != null && event.getChannelJoined() == null) {
            // Inside the join grace window the first drop is reconnected instead of tearing down
            // playback.
            if (reopenEarlyVoiceDisconnect(event.getGuild(), event.getChannelLeft())) {
                return;
            }

            GuildMusicManager manager = musicService.managerFor(event.getGuild());
            manager.stop();
            manager.disablePanelAsDisconnected();
            LOG.info("Bot left voice channel '{}' in guild '{}'; disabled the current player panel.",
                leftName, event.getGuild().getName());
        }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        // Modal ids are those given by the builders at the end of the class. Each modal has one
        // text input with id "value", which is read here, trimmed, and treated as an empty string
        // when absent.
        if (!event.isFromGuild() || event.getGuild() == null || !event.getModalId().startsWith("jymbmodal:")) {
            return;
        }

        String value = event.getValue("value") == null ? "" : event.getValue("value").getAsString().trim();
        switch (event.getModalId()) {
            case "jymbmodal:play" -> {
                // The deferral acknowledges the modal. Results go out as ordinary channel messages
                // from playQuery, then the placeholder reply is deleted, and a failed delete is
                // ignored.
                event.deferReply().queue();
                playQuery(event.getMember(), event.getGuild(), event.getChannel(), value, false);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            case "jymbmodal:artist" -> {
                event.deferReply().queue();
                playArtistQuery(event.getMember(), event.getGuild(), event.getChannel(), value);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            case "jymbmodal:changedir" -> {
                // Whether the reply is private depends on its text: the two prefixes tested here
                // match the error messages setUserMusicSource returns, so rewording those messages
                // changes who sees them.
                String result = setUserMusicSource(event.getMember(), value);
                event.reply(result)
                    .setEphemeral(result.startsWith("I cannot") || result.startsWith("That Music"))
                    .queue();
            }
            case "jymbmodal:load" -> {
                // Validation and the voice join happen before deferring because each failure path
                // answers with reply, and an interaction can be acknowledged only once.
                String problem = playlistInputProblem(value);
                if (!problem.isBlank()) {
                    event.reply(problem).setEphemeral(true).queue();
                    return;
                }
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), false)) {
                    event.reply("Join a voice channel first, then load the playlist.")
                        .setEphemeral(true)
                        .queue();
                    return;
                }
                event.deferReply().queue();
                loadPlaylistQuery(event.getMember(), event.getGuild(), event.getChannel(), value);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            default -> event.deferEdit().queue();
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.isFromGuild() || event.getGuild() == null) {
            return;
        }

        switch (event.getName()) {
            // Help is the one slash reply deliberately visible to the whole channel.
            case "help" -> event.reply(helpText()).setEphemeral(false).queue();
            case "musicbot" -> {
                // /musicbot announces the join and /menu stays silent, but both pass
                // forcePanelToBottom, so the player panel is reposted at the end of the channel
                // rather than just shown.
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), true, true)) {
                    event.reply("Join a voice channel first, then use `/musicbot`.").setEphemeral(true).queue();
                    return;
                }
                event.reply("Junkyard's Music Bot is ready.").setEphemeral(true).queue();
            }
            case "menu" -> {
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), false, true)) {
                    event.reply("Join a voice channel first, then use `/menu`.").setEphemeral(true).queue();
                    return;
                }
                sendMenu(event.getChannel());
                event.reply("Menu opened.").setEphemeral(true).queue();
            }
            case "play" -> {
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), false)) {
                    event.reply("Join a voice channel first, then use `/play`.").setEphemeral(true).queue();
                    return;
                }

                // The "song" option is read first and "query" only as a fallback, so either option
                // name works.
                String query = optionValue(event, "song");
                if (query.isBlank()) {
                    query = optionValue(event, "query");
                }
                if (query.isBlank()) {
                    event.reply("Use `/play song:song name`.").setEphemeral(true).queue();
                    return;
                }

                // The ephemeral deferral is deleted once playQuery returns; playQuery runs its
                // local lookup on this thread before handing online loading to the manager.
                event.deferReply(true).queue();
                playQuery(event.getMember(), event.getGuild(), event.getChannel(), query, false);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            case "playartist" -> {
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), false)) {
                    event.reply("Join a voice channel first, then use `/playartist`.").setEphemeral(true).queue();
                    return;
                }

                String artist = optionValue(event, "artist");
                if (artist.isBlank()) {
                    event.reply("Use `/playartist artist:band name`.").setEphemeral(true).queue();
                    return;
                }

                event.deferReply(true).queue();
                playArtistQuery(event.getMember(), event.getGuild(), event.getChannel(), artist);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            case "pause" -> {
                // These control commands act only when the bot is already connected and never join
                // voice; after each change the panel is moved to the bottom of the invoking
                // channel.
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.togglePause();
                manager.movePanelToBottom(event.getChannel());
                event.reply("Playback toggled.").setEphemeral(true).queue();
            }
            case "skip" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.skip();
                manager.movePanelToBottom(event.getChannel());
                event.reply("Skipped.").setEphemeral(true).queue();
            }
            case "stop" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.stop();
                manager.movePanelToBottom(event.getChannel());
                event.reply("Stopped.").setEphemeral(true).queue();
            }
            case "shuffle" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.toggleShuffle();
                manager.movePanelToBottom(event.getChannel());
                event.reply("Shuffle toggled.").setEphemeral(true).queue();
            }
            case "loop" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.toggleLoop();
                manager.movePanelToBottom(event.getChannel());
                event.reply("Loop toggled.").setEphemeral(true).queue();
            }
            case "volup" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.changeVolume(10);
                manager.movePanelToBottom(event.getChannel());
                event.reply("Volume up.").setEphemeral(true).queue();
            }
            case "voldown" -> {
                if (!musicService.isConnected(event.getGuild())) {
                    event.reply("I am not in voice yet.").setEphemeral(true).queue();
                    return;
                }
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.changeVolume(-10);
                manager.movePanelToBottom(event.getChannel());
                event.reply("Volume down.").setEphemeral(true).queue();
            }
            case "quit" -> {
                // quit and leave do the same work and skip the connection check, so they also
                // clean up a panel left over from an earlier session.
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.stop();
                manager.disablePanelAsDisconnected();
                closeVoiceConnection(event.getGuild());
                event.reply("Disconnected.").setEphemeral(true).queue();
            }
            case "leave" -> {
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.stop();
                manager.disablePanelAsDisconnected();
                closeVoiceConnection(event.getGuild());
                event.reply("Disconnected.").setEphemeral(true).queue();
            }
            case "changedir" -> {
                // The panel is moved only when connected, but the folder form opens either way,
                // because setting a music source does not need voice.
                if (musicService.isConnected(event.getGuild())) {
                    musicService.managerFor(event.getGuild()).movePanelToBottom(event.getChannel());
                }
                event.replyModal(localMusicModal()).queue();
            }
            case "load" -> {
                // /load takes either a text option or an uploaded file. With neither it opens the
                // load form, and an uploaded file skips the text checks in playlistInputProblem.
                String query = optionValue(event, "playlist");
                Message.Attachment attachment = optionAttachment(event, "file");
                if (query.isBlank() && attachment == null) {
                    event.replyModal(loadPlaylistModal()).queue();
                    return;
                }
                String problem = attachment == null ? playlistInputProblem(query) : "";
                if (!problem.isBlank()) {
                    event.reply(problem).setEphemeral(true).queue();
                    return;
                }
                if (!connectCallerVoice(event.getGuild(), event.getMember(), event.getChannel(), false)) {
                    event.reply("Join a voice channel first, then use `/load`.").setEphemeral(true).queue();
                    return;
                }

                event.deferReply(true).queue();
                if (attachment != null) {
                    // The download is asynchronous, so the deferred reply is deleted only after
                    // loading finishes. The exceptionally stage comes after thenRun, so it catches
                    // both download and load failures and replaces the placeholder with the root
                    // cause.
                    loadAttachment(event.getMember(), event.getGuild(), event.getChannel(), attachment)
                        .thenRun(() -> event.getHook().deleteOriginal().queue(null, ignored -> {
                        }))
                        .exceptionally(error -> {
                            LOG.warn("Could not load attached playlist '{}'.", attachment.getFileName(), error);
                            event.getHook().editOriginal("Could not load `" + attachment.getFileName() + "`: " + GuildMusicManager.rootMessage(error)).queue();
                            return null;
                        });
                    return;
                }
                loadPlaylistQuery(event.getMember(), event.getGuild(), event.getChannel(), query);
                event.getHook().deleteOriginal().queue(null, ignored -> {
                });
            }
            default -> {
            }
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Every non-bot guild message is first passed to noteChatMessage, whether or not it turns
        // out to be a command.
        if (!event.isFromGuild() || event.getAuthor().isBot()) {
            return;
        }
        musicService.managerFor(event.getGuild()).noteChatMessage(event.getChannel(), event.getMessage());

        String raw = event.getMessage().getContentRaw().trim();
        String lowerRaw = raw.toLowerCase(Locale.ROOT);
        // A literal "/play" typed as plain text is handled even without the prefix. If the message
        // is exactly five characters there is no argument; otherwise the rest of the original text
        // is the query, keeping its casing.
        if (lowerRaw.equals("/play") || lowerRaw.startsWith("/play ")) {
            handlePlay(event, raw.length() == 5 ? "" : raw.substring(5).trim());
            return;
        }
        // Messages without the prefix are only checked for a dropped audio or playlist file.
        if (!raw.startsWith(prefix)) {
            handleDroppedAttachment(event);
            return;
        }

        String withoutPrefix = raw.substring(prefix.length()).trim();
        // With prefix "!", the message "!Play  rain song" gives command "play" and argument "rain
        // song". The argument is cut from the unlowered text at the command's length, so only the
        // command loses its casing.
        String command = withoutPrefix.split("\\s+", 2)[0].toLowerCase();
        String argument = withoutPrefix.length() == command.length() ? "" : withoutPrefix.substring(command.length()).trim();

        switch (command) {
            case "musicbot" -> handleMusicbot(event);
            case "menu" -> handleMenu(event);
            case "play" -> handlePlay(event, argument);
            case "stop" -> handleStop(event);
            // leave and quit share one handler, the same teardown as the slash and button
            // versions.
            case "leave", "quit" -> handleLeave(event);
            case "changedir" -> handleChangeDir(event, argument);
            case "load" -> handleLoad(event, argument);
            case "debugjunkyardmusicbot69" -> handleDebug(event, argument);
            default -> {
            }
        }
    }

    private void handleMusicbot(MessageReceivedEvent event) {
        // The text form of musicbot joins with an announcement; joinCallerVoice posts a hint when
        // the caller is not in voice.
        joinCallerVoice(event, true);
    }

    private void handleDebug(MessageReceivedEvent event, String argument) {
        Guild guild = event.getGuild();
        GuildMusicManager manager = musicService.managerFor(guild);

        // Any argument other than off, false or disable, including none, turns debug display on
        // and posts the status report. Debug mode also enables the test shortcuts in playQuery and
        // the YouTube wording in search messages.
        if (argument.equalsIgnoreCase("off")
            || argument.equalsIgnoreCase("false")
            || argument.equalsIgnoreCase("disable")) {
            manager.setDebugDisplayMode(false);
            event.getChannel().sendMessage("Junkyard debug display is off.").queue();
            return;
        }

        manager.setDebugDisplayMode(true);
        AudioManager audioManager = guild.getAudioManager();
        AudioTrack currentTrack = manager.currentTrack();
        Path musicDir = musicService.musicDir(event.getMember());
        String voiceChannel = audioManager.getConnectedChannel() == null
            ? "none"
            : audioManager.getConnectedChannel().getName();
        String requesterVoice = event.getMember() != null
            && event.getMember().getVoiceState() != null
            && event.getMember().getVoiceState().getChannel() != null
            ? event.getMember().getVoiceState().getChannel().getName()
            : "none";
        String currentTitle = currentTrack == null
            ? "none"
            : currentTrack.getInfo().title + " / " + currentTrack.getInfo().author;
        String currentSource = currentTrack == null || currentTrack.getSourceManager() == null
            ? "none"
            : currentTrack.getSourceManager().getSourceName();
        MusicLibraryLink musicLink = musicService.musicLink(event.getMember());
        // A paired MusicLibraryLink takes precedence in the report; otherwise the folder is shown
        // together with whether it currently exists on disk.
        String musicDirStatus = musicLink != null
            ? "Music Link paired"
            : musicDir == null ? "not set" : musicDir + " (" + (Files.isDirectory(musicDir) ? "exists" : "missing") + ")";

        event.getChannel().sendMessage("""
            **Junkyard Debug**
            Display mode: `debug/source details visible`
            Guild: `%s`
            Bot connected: `%s`
            Bot voice channel: `%s`
            Your voice channel: `%s`
            Current track: `%s`
            Current source: `%s`
            Paused: `%s`
            Volume: `%s`
            Shuffle: `%s`
            Loop: `%s`
            Queue: `%s total / %s online / %s local preloaded`
            Your local folder: `%s`
            Config file: `%s`
            Logs folder: `%s`
            Java: `%s`
            """.formatted(
            guild.getName(),
            musicService.isConnected(guild),
            voiceChannel,
            requesterVoice,
            currentTitle,
            currentSource,
            manager.isPaused(),
            manager.volume(),
            manager.isShuffleEnabled(),
            manager.isLoopEnabled(),
            manager.queueSize(),
            manager.onlineQueueSize(),
            manager.localQueueSize(),
            musicDirStatus,
            CONFIG_PATH.toAbsolutePath().normalize(),
            Path.of("logs").toAbsolutePath().normalize(),
            System.getProperty("java.version", "unknown")
        )).queue();
    }

    private void handleDroppedAttachment(MessageReceivedEvent event) {
        // Only the first attachment is considered, only with a supported extension, and only while
        // the bot is already connected; this path never joins voice on its own.
        Message.Attachment attachment = firstAttachment(event);
        if (attachment == null || !looksLikeSupportedAttachment(attachment.getFileName())) {
            return;
        }
        if (!musicService.isConnected(event.getGuild())) {
            return;
        }
        // Playlist extensions are parsed and queued while audio extensions are played, and a
        // failure of either is reported in the channel with the root cause.
        if (looksLikePlaylistFileName(attachment.getFileName())) {
            event.getChannel().sendMessage("Loading attached playlist `" + attachment.getFileName() + "`...").queue();
            loadAttachment(event.getMember(), event.getGuild(), event.getChannel(), attachment)
                .exceptionally(error -> {
                    LOG.warn("Could not load dropped playlist '{}'.", attachment.getFileName(), error);
                    event.getChannel().sendMessage("Could not load `" + attachment.getFileName() + "`: " + GuildMusicManager.rootMessage(error)).queue();
                    return null;
                });
            return;
        }
        event.getChannel().sendMessage("Playing attached song `" + attachment.getFileName() + "`...").queue();
        playAttachment(event.getMember(), event.getGuild(), event.getChannel(), attachment)
            .exceptionally(error -> {
                LOG.warn("Could not play dropped song '{}'.", attachment.getFileName(), error);
                event.getChannel().sendMessage("Could not load `" + attachment.getFileName() + "`: " + GuildMusicManager.rootMessage(error)).queue();
                return null;
            });
    }

    private boolean joinCallerVoice(MessageReceivedEvent event, boolean announce) {
        Member member = event.getMember();
        // Callers stop when this returns false; the hint always names the musicbot command, even
        // when play, menu or load triggered the join.
        if (!connectCallerVoice(event.getGuild(), member, event.getChannel(), announce)) {
            event.getChannel().sendMessage("Join a voice channel first, then type `" + prefix + "musicbot`.").queue();
            return false;
        }
        return true;
    }

    private boolean connectCallerVoice(Guild guild, Member member, MessageChannel textChannel, boolean announce) {
        // Text and modal callers use this overload, which shows the panel where it is rather than
        // forcing it to the bottom.
        return connectCallerVoice(guild, member, textChannel, announce, false);
    }

    private boolean connectCallerVoice(
        Guild guild,
        Member member,
        MessageChannel textChannel,
        boolean announce,
        boolean forcePanelToBottom
    ) {
        // Returns false only when the member, their voice state or their channel is unknown;
        // otherwise the join is requested and true is returned before the asynchronous connection
        // completes.
        if (member == null || member.getVoiceState() == null || member.getVoiceState().getChannel() == null) {
            return false;
        }

        AudioChannel channel = member.getVoiceState().getChannel();
        GuildMusicManager manager = musicService.managerFor(guild);
        AudioManager audioManager = guild.getAudioManager();
        audioManager.setSelfDeafened(true);
        // Library auto-reconnect is off, so the only reconnect is the single one made by
        // reopenEarlyVoiceDisconnect.
        audioManager.setAutoReconnect(false);
        // The send handler is attached before the connection opens, so audio can flow as soon as
        // the voice session is up.
        audioManager.setSendingHandler(manager.sendHandler());
        musicService.markVoiceActive(guild);
        LOG.info("Opening voice connection to '{}' in guild '{}'.", channel.getName(), guild.getName());
        // The grace deadline and the attempt counter are set before openAudioConnection, so the
        // voice events caused by this join already fall inside the window.
        voiceJoinGraceUntil.put(guild.getIdLong(), System.currentTimeMillis() + VOICE_JOIN_GRACE_MS);
        voiceReconnectAttempts.put(guild.getIdLong(), 0);
        audioManager.openAudioConnection(channel);
        if (forcePanelToBottom) {
            manager.movePanelToBottom(textChannel);
        } else {
            manager.showPanel(textChannel);
        }

        if (announce) {
            textChannel.sendMessage("Junkyard's Music Bot joined `" + channel.getName() + "`.").queue();
        }

        // With nothing playing and nothing queued, the idle disconnect is scheduled at once, so an
        // unused join does not keep the bot in voice.
        if (!manager.hasActivePlayback() && manager.queueSize() == 0) {
            musicService.scheduleIdleDisconnect(guild);
        }
        return true;
    }

    private void disconnectIfBotIsAlone(Guild guild) {
        // Runs on every other member's voice change, and does nothing while the bot has no
        // connection.
        var connectedChannel = guild.getAudioManager().getConnectedChannel();
        if (connectedChannel == null) {
            return;
        }

        long graceUntil = voiceJoinGraceUntil.getOrDefault(guild.getIdLong(), 0L);
        // Inside the join grace window the alone-check is skipped, because members may still be
        // arriving or the bot's own join may not have settled.
        if (System.currentTimeMillis() < graceUntil) {
            LOG.info("Skipping alone-check disconnect for guild '{}' during voice join grace period.", guild.getName());
            return;
        }

        // Other bots do not count as listeners; only a non-bot member keeps the connection open.
        boolean hasHumanListener = connectedChannel.getMembers().stream()
            .anyMatch(member -> !member.getUser().isBot());
        if (hasHumanListener) {
            // Reaching this line means the grace window has already expired, so the stale entry is
            // simply dropped.
            voiceJoinGraceUntil.remove(guild.getIdLong());
            return;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        LOG.info("Disconnecting from '{}' in guild '{}' because no human listeners remain.",
            connectedChannel.getName(), guild.getName());
        // disconnectForIdle runs on the manager before the voice connection closes.
        manager.disconnectForIdle();
        closeVoiceConnection(guild);
    }

    // Reconnects once if the voice connection drops while the join grace period is still running.
    private boolean reopenEarlyVoiceDisconnect(Guild guild, AudioChannel channel) {
        // Example: a join at time T sets the deadline to T+20 s and the count to 0. A drop at T+5
        // s makes the count 1 and reconnects, moving the deadline to T+25 s. A second drop at T+10
        // s makes the count 2 and returns false, so onGuildVoiceUpdate stops playback and disables
        // the panel. A drop after the deadline clears the count and returns false.
        long guildId = guild.getIdLong();
        long graceUntil = voiceJoinGraceUntil.getOrDefault(guildId, 0L);
        if (channel == null || System.currentTimeMillis() >= graceUntil) {
            voiceReconnectAttempts.remove(guildId);
            return false;
        }

        // merge starts a missing count at 1 and otherwise adds 1, as one atomic step on the
        // concurrent map.
        int attempts = voiceReconnectAttempts.merge(guildId, 1, Integer::sum);
        if (attempts > 1) {
            LOG.warn("Bot voice disconnected during join grace in guild '{}', but the reconnect attempt was already used.",
                guild.getName());
            return false;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        AudioManager audioManager = guild.getAudioManager();
        audioManager.setSelfDeafened(true);
        audioManager.setAutoReconnect(false);
        audioManager.setSendingHandler(manager.sendHandler());
        // The deadline is extended for the reopened connection, but the attempt count is not
        // reset, so no second reconnect happens in this join.
        voiceJoinGraceUntil.put(guildId, System.currentTimeMillis() + VOICE_JOIN_GRACE_MS);
        musicService.markVoiceActive(guild);
        LOG.warn("Bot voice disconnected during join grace in guild '{}'. Reopening voice connection to '{}'.",
            guild.getName(), channel.getName());
        audioManager.openAudioConnection(channel);
        return true;
    }

    private void closeVoiceConnection(Guild guild) {
        // Both entries are removed before the close request, so the disconnect event this causes
        // is treated by reopenEarlyVoiceDisconnect as final rather than reconnected.
        voiceJoinGraceUntil.remove(guild.getIdLong());
        voiceReconnectAttempts.remove(guild.getIdLong());
        guild.getAudioManager().closeAudioConnection();
    }

    private void handleMenu(MessageReceivedEvent event) {
        // Joins silently, then posts the menu only when the join was possible.
        if (!joinCallerVoice(event, false)) {
            return;
        }
        sendMenu(event.getChannel());
    }

    private void sendMenu(MessageChannel channel) {
        // Sends the command summary as plain text, followed by a separate embed that carries the
        // MenuPanel controls.
        channel.sendMessage("""
            **Junkyard's Music Bot**
            `/help` - show the basic setup and command list
            `/musicbot` - call the bot into your voice channel
            `/play song or artist` - check your local music first, then search online
            `/playartist artist:band name` - add up to 25 songs by an artist
            `/load playlist:file-or-link` - load .m3u, .m3u8, .txt, .csv, Spotify links, or YouTube playlists
            `/changedir` - set your music folder or pair Junkyard Music Link
            `/pause`, `/skip`, `/stop`, `/shuffle`, `/loop`, `/volup`, `/voldown`, `/quit` - player controls
            """).queue();
        channel.sendMessageEmbeds(MenuPanel.embed(prefix).build()).addComponents(MenuPanel.mainControls()).queue();
    }

    private String helpText() {
        return """
            **Junkyard's Music Bot Help**
            Start here:
            1. Join a Discord voice channel.
            2. Run `/musicbot` to call the bot into voice.
            3. Run `/play song name` to play music, or `/menu` to open the button controls.

            **Main commands**
            `/musicbot` - call the bot into your voice channel
            `/menu` - show the command menu and button controls
            `/play song or artist` - play or queue a song
            `/playartist artist:band name` - add up to 25 songs by an artist
            `/load playlist:name-or-link` - load a playlist, CSV file, attachment, Spotify link, or YouTube playlist
            `/changedir` - set a folder on the bot computer, or pair Junkyard Music Link for your own PC
            `/pause`, `/skip`, `/stop`, `/shuffle`, `/loop`, `/volup`, `/voldown`, `/quit` - player controls

            The bot must have text permissions plus Connect, Speak, and Use Voice Activity in the voice channel.
            """;
    }

    /**
     * Joins silently first. An attachment on the message wins over any typed query, and only this
     * text path passes allowTestShortcuts to playQuery.
     */
    private void handlePlay(MessageReceivedEvent event, String query) {
        if (!joinCallerVoice(event, false)) {
            return;
        }

        Message.Attachment attachment = firstAttachment(event);
        if (attachment != null) {
            playAttachment(event.getMember(), event.getGuild(), event.getChannel(), attachment)
                .exceptionally(error -> {
                    LOG.warn("Could not play attached file '{}'.", attachment.getFileName(), error);
                    event.getChannel().sendMessage("Could not load `" + attachment.getFileName() + "`: " + GuildMusicManager.rootMessage(error)).queue();
                    return null;
                });
            return;
        }

        if (query.isBlank()) {
            event.getChannel().sendMessage("Use `" + prefix + "play song name`, or attach a song file with `" + prefix + "play`.").queue();
            return;
        }

        playQuery(event.getMember(), event.getGuild(), event.getChannel(), query, true);
    }

    private void handleStop(MessageReceivedEvent event) {
        if (!musicService.isConnected(event.getGuild())) {
            event.getChannel().sendMessage("I am not in voice yet.").queue();
            return;
        }
        // Posts a new stopped embed with live buttons instead of editing an existing panel, and
        // fetches the manager again for the button rows.
        musicService.managerFor(event.getGuild()).stop();
        event.getChannel().sendMessageEmbeds(PlayerPanel.stoppedEmbed().build())
            .addComponents(PlayerPanel.actionRowsFor(musicService.managerFor(event.getGuild())))
            .queue();
    }

    private void handleLeave(MessageReceivedEvent event) {
        GuildMusicManager manager = musicService.managerFor(event.getGuild());
        manager.stop();
        manager.disablePanelAsDisconnected();
        closeVoiceConnection(event.getGuild());
        event.getChannel().sendMessage("Disconnected.").queue();
    }

    private void handleChangeDir(MessageReceivedEvent event, String argument) {
        // With no argument, a folder picker opens on the machine running the bot and the reply
        // comes from its callback; a null path means the picker was cancelled. With an argument,
        // the value goes through setUserMusicSource.
        if (argument.isBlank()) {
            Path current = musicService.musicDir(event.getMember());
            event.getChannel().sendMessage("Opening a folder picker on the bot computer. Current folder: `"
                + (current == null ? "not set" : current) + "`").queue();
            FolderPicker.chooseDirectory(path -> {
                if (path == null) {
                    event.getChannel().sendMessage("Folder change cancelled.").queue();
                    return;
                }
                // The new folder is applied in memory first and then saved, so a failed save still
                // leaves it active for this run.
                musicService.setMusicDir(event.getMember(), path);
                saveUserMusicDir(event.getMember(), path);
                event.getChannel().sendMessage("Your music folder is set to `" + path.toAbsolutePath() + "`.").queue();
            });
            return;
        }
        event.getChannel().sendMessage(setUserMusicSource(event.getMember(), argument)).queue();
    }

    private String setUserMusicSource(Member member, String value) {
        try {
            // A null parse result means the value is not a link, a parsed link is stored and
            // saved, and an IllegalArgumentException means a malformed link. Anything that is not
            // a link must name an existing directory.
            MusicLibraryLink link = MusicLibraryLink.parse(value);
            if (link != null) {
                musicService.setMusicLink(member, link);
                saveUserMusicLink(member, link);
                return "Your Music Link is paired. `/play` will search your own selected music folder first.";
            }

            Path path = Path.of(value);
            if (Files.isDirectory(path)) {
                musicService.setMusicDir(member, path);
                saveUserMusicDir(member, path);
                return "Your music folder is set to `" + path.toAbsolutePath() + "`.";
            }
            return "I cannot find that folder: `" + value + "`";
        } catch (InvalidPathException ex) {
            return "I cannot find that folder: `" + value + "`";
        } catch (IllegalArgumentException ex) {
            return "That Music Link address is not valid. Paste the complete `jymb-link://...` address from Junkyard Music Link.";
        }
    }

    private void handleLoad(MessageReceivedEvent event, String query) {
        // An attachment takes precedence, and in that case the bot joins before loading. Typed
        // input is validated before joining, so a bad paste does not pull the bot into voice.
        Message.Attachment attachment = firstAttachment(event);
        if (attachment != null) {
            if (!joinCallerVoice(event, false)) {
                return;
            }
            loadAttachment(event.getMember(), event.getGuild(), event.getChannel(), attachment)
                .exceptionally(error -> {
                    LOG.warn("Could not load attached playlist '{}'.", attachment.getFileName(), error);
                    event.getChannel().sendMessage("Could not load `" + attachment.getFileName() + "`: " + GuildMusicManager.rootMessage(error)).queue();
                    return null;
                });
            return;
        }

        if (query.isBlank()) {
            event.getChannel().sendMessage("Use `" + prefix + "load playlist-name`, `" + prefix + "load Spotify or YouTube playlist link`, or attach a playlist/song file with `" + prefix + "load`.").queue();
            return;
        }

        String problem = playlistInputProblem(query);
        if (!problem.isBlank()) {
            event.getChannel().sendMessage(problem).queue();
            return;
        }

        if (!joinCallerVoice(event, false)) {
            return;
        }

        if (musicService.looksLikeSpotifyPlaylist(query)) {
            // Hides the link preview on the user's Spotify message; a failure to suppress it is
            // ignored.
            event.getMessage().suppressEmbeds(true).queue(null, ignored -> {
            });
        }
        loadPlaylistQuery(event.getMember(), event.getGuild(), event.getChannel(), query);
    }

    private void playQuery(Member member, Guild guild, MessageChannel channel, String query, boolean allowTestShortcuts) {
        if (query.isBlank()) {
            channel.sendMessage("Use `" + prefix + "play song name`.").queue();
            return;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        boolean showSourceNames = manager.isDebugDisplayMode();
        // The shortcuts need both a text command and debug display mode; the words youtube,
        // soundcloud and local, in any case, run a fixed test search instead of a normal play.
        if (allowTestShortcuts && showSourceNames && query.equalsIgnoreCase("youtube")) {
            channel.sendMessage("Testing YouTube search with `test`...").queue();
            musicService.managerFor(guild).loadAndPlayIdentifierFromSource(youtubeAudioSearch("test"), "test", "YouTube", channel::sendMessage, channel);
            return;
        }
        if (allowTestShortcuts && showSourceNames && query.equalsIgnoreCase("soundcloud")) {
            channel.sendMessage("Testing SoundCloud search with `test`...").queue();
            musicService.managerFor(guild).loadAndPlayIdentifierFromSource(GuildMusicManager.soundCloudSearch("test", 10), "test", "SoundCloud", channel::sendMessage, channel);
            return;
        }
        if (allowTestShortcuts && showSourceNames && query.equalsIgnoreCase("local")) {
            channel.sendMessage("Testing your local music folder with `test`...").queue();
            MusicSearchResult localTest = musicService.findTrack(member, "test");
            if (localTest.track() == null) {
                channel.sendMessage("No local match for `test` in your music folder.").queue();
                return;
            }
            musicService.managerFor(guild).loadAndPlay(localTest.track(), channel::sendMessage, channel);
            return;
        }

        Path requesterMusicDir = musicService.musicDir(member);
        LOG.info("Checking music folder '{}' for requester '{}' and query '{}'.",
            requesterMusicDir, member == null ? "unknown" : member.getEffectiveName(), query);
        MusicSearchResult result = musicService.findTrack(member, query);
        if (result.track() != null) {
            LOG.info("Playing local file for query '{}': {}", query, result.track());
            manager.loadAndPlay(result.track(), channel::sendMessage, channel);
            return;
        }

        String identifier = looksLikeUrl(query) ? query : youtubeAudioSearch(query);
        LOG.info("No local match for query '{}'. Trying YouTube identifier '{}'.", query, identifier);
        String onlineSearchText = showSourceNames ? "Searching YouTube..." : "Searching online...";
        // The status line either names the folder that was searched or repeats findTrack's reason
        // for skipping local search, followed by the online-search notice.
        if (result.searchedLocalFolder()) {
            channel.sendMessage("No local match in your music folder `" + requesterMusicDir + "`. " + onlineSearchText).queue();
        } else {
            LOG.info("Skipping local search for query '{}': {}", query, result.message());
            channel.sendMessage(result.message() + " " + onlineSearchText).queue();
        }
        manager.loadAndPlayIdentifier(identifier, query, channel::sendMessage, channel);
    }

    private void playArtistQuery(Member member, Guild guild, MessageChannel channel, String artist) {
        // Unpauses, then queues up to 25 local tracks by the artist and starts playback if idle.
        // Only when none are found locally does it ask the manager to load up to 25 results of a
        // YouTube audio search.
        if (artist.isBlank()) {
            channel.sendMessage("Enter an artist name.").queue();
            return;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        manager.unpause();
        List<Path> tracks = musicService.findArtistTracks(member, artist, 25);
        if (!tracks.isEmpty()) {
            for (Path track : tracks) {
                manager.queue(track);
            }
            channel.sendMessage("Added " + tracks.size() + " local songs for `" + artist + "` to the queue.").queue();
            manager.startNextIfIdle(channel::sendMessage, channel);
            manager.refreshPanel();
            return;
        }

        String identifier = youtubeAudioSearch(artist);
        LOG.info("No local artist matches for '{}'. Searching YouTube.", artist);
        manager.loadSearchResultsToQueue(identifier, artist, 25, channel::sendMessage, channel);
    }

    private void loadPlaylistQuery(Member member, Guild guild, MessageChannel channel, String query) {
        // Angle brackets and escaped ampersands are stripped, and the input is checked again here.
        // It is then tried as a Spotify playlist, then as a YouTube playlist, and finally as a
        // playlist name or file through loadPlaylist.
        String cleanedQuery = cleanDiscordLink(query);
        String problem = playlistInputProblem(cleanedQuery);
        if (!problem.isBlank()) {
            channel.sendMessage(problem).queue();
            return;
        }

        if (musicService.looksLikeSpotifyPlaylist(query)) {
            channel.sendMessage("Converting Spotify playlist to CSV rows and checking up to " + SPOTIFY_PLAYLIST_IMPORT_LIMIT + " songs...").queue();
            // Spotify rows arrive asynchronously; the callback maps each row to a search query,
            // drops blank ones and sends the rest through the same local-first path as CSV rows.
            musicService.loadSpotifyPlaylist(cleanedQuery, SPOTIFY_PLAYLIST_IMPORT_LIMIT).thenAccept(spotifyResult -> {
                if (spotifyResult.tracks().isEmpty()) {
                    channel.sendMessage(shortDiscordMessage(spotifyResult.message())).queue();
                    return;
                }

                List<String> searches = spotifyResult.tracks().stream()
                    .map(SpotifyTrack::searchQuery)
                    .filter(search -> !search.isBlank())
                    .toList();
                channel.sendMessage("Converted " + searches.size() + " Spotify playlist rows. Importing them like a CSV playlist...").queue();
                loadSearchesLocalFirst(member, guild, channel, searches, "Spotify CSV");
            });
            return;
        }
        if (looksLikeYoutubePlaylist(cleanedQuery)) {
            GuildMusicManager manager = musicService.managerFor(guild);
            manager.unpause();
            // The playlist address is rebuilt from its list id before loading, so video and index
            // parameters in the pasted link are dropped.
            String playlistUrl = normalizeYoutubePlaylistUrl(cleanedQuery);
            channel.sendMessage("Loading YouTube playlist, up to " + YOUTUBE_PLAYLIST_QUEUE_LIMIT + " songs...").queue();
            manager.loadYoutubePlaylistToQueue(playlistUrl, YOUTUBE_PLAYLIST_QUEUE_LIMIT, channel::sendMessage, channel);
            return;
        }

        PlaylistLoadResult result = musicService.loadPlaylist(member, cleanedQuery);
        // A result with both lists empty is a failure, and its message is shortened to fit one
        // Discord message.
        if (result.tracks().isEmpty() && result.searches().isEmpty()) {
            channel.sendMessage(shortDiscordMessage(result.message())).queue();
            return;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        manager.unpause();
        List<Path> tracks = result.tracks();
        for (Path track : tracks) {
            manager.queue(track);
        }
        // Search rows hand over to loadSearchesLocalFirst, which does its own reporting and starts
        // playback, so the summary below runs only for playlists made entirely of direct tracks.
        if (!result.searches().isEmpty()) {
            loadSearchesLocalFirst(member, guild, channel, result.searches(), "CSV");
            return;
        }

        channel.sendMessage("Loaded " + tracks.size() + " playlist tracks.").queue();
        manager.startNextIfIdle(channel::sendMessage, channel);
    }

    // Queues local matches first, then hands the rest to online search within the queue limit.
    private void loadSearchesLocalFirst(Member member, Guild guild, MessageChannel channel, List<String> searches, String sourceName) {
        GuildMusicManager manager = musicService.managerFor(guild);
        manager.unpause();

        // Example with 80 rows: if 10 misses come before the 50th local hit, localMatches reaches
        // 50 with 10 online searches pending, and the last 20 rows are skipped unchecked.
        // remainingSlots is then 0, so nothing goes online and 30 rows are reported as skipped.
        // Tracks the caller queued before this call do not count toward PLAYLIST_QUEUE_TARGET.
        List<String> youtubeSearches = new ArrayList<>();
        int localMatches = 0;
        int skippedAfterQueueLimit = 0;
        for (String search : searches) {
            if (localMatches >= PLAYLIST_QUEUE_TARGET) {
                skippedAfterQueueLimit++;
                continue;
            }

            MusicSearchResult localResult = musicService.findTrack(member, search);
            if (localResult.track() == null) {
                youtubeSearches.add(search);
                continue;
            }

            manager.queue(localResult.track());
            localMatches++;
        }

        // Playback starts as soon as any local song is queued, without waiting for the online
        // searches.
        if (localMatches > 0) {
            manager.startNextIfIdle(channel::sendMessage, channel);
            manager.refreshPanel();
        }

        if (youtubeSearches.isEmpty()) {
            String message = "Playlist ready: added " + localMatches + " " + sourceName + " songs from the local music folder. 0 songs could not be loaded.";
            if (skippedAfterQueueLimit > 0) {
                message += " " + skippedAfterQueueLimit + " extra songs were skipped after the queue limit was reached.";
            }
            channel.sendMessage(message).queue();
            return;
        }

        // Online searches may fill only the slots left under PLAYLIST_QUEUE_TARGET; with 4 local
        // matches out of 10 rows, the 6 misses go online into 46 free slots.
        int remainingSlots = Math.max(0, PLAYLIST_QUEUE_TARGET - localMatches);
        if (remainingSlots == 0) {
            channel.sendMessage("Playlist ready: added " + localMatches + " " + sourceName + " songs from the local music folder. 0 songs could not be loaded. " + (youtubeSearches.size() + skippedAfterQueueLimit) + " extra songs were skipped after the queue limit was reached.").queue();
            return;
        }

        String onlineSearchText = manager.isDebugDisplayMode() ? "Searching YouTube" : "Searching online";
        channel.sendMessage("Loaded " + localMatches + " " + sourceName + " playlist songs locally. " + onlineSearchText + " for " + youtubeSearches.size() + " more...").queue();
        // Passes the local and skipped counts and the source label along with the remaining slot
        // budget.
        manager.loadYoutubeSearchesToQueue(youtubeSearches, channel::sendMessage, channel, remainingSlots, localMatches, skippedAfterQueueLimit, sourceName);
    }

    private boolean ensureReadyForMusic(MessageReceivedEvent event) {
        // Posts the join hint and returns false when the bot has no voice connection.
        if (!musicService.isConnected(event.getGuild())) {
            event.getChannel().sendMessage("Call me into voice first with `" + prefix + "musicbot`.").queue();
            return false;
        }
        return true;
    }

    private static boolean looksLikeUrl(String text) {
        // Only http and https prefixes count, in any case; bare domains and other schemes are
        // searched as text.
        String lower = text.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static String optionValue(SlashCommandInteractionEvent event, String name) {
        // A missing option reads as an empty string and a present one is trimmed, so callers test
        // isBlank rather than null.
        var option = event.getOption(name);
        return option == null ? "" : option.getAsString().trim();
    }

    private static Message.Attachment optionAttachment(SlashCommandInteractionEvent event, String name) {
        var option = event.getOption(name);
        // A missing option gives null, which /load treats as "no file uploaded".
        return option == null ? null : option.getAsAttachment();
    }

    private static boolean optionBoolean(SlashCommandInteractionEvent event, String name) {
        var option = event.getOption(name);
        // A missing option reads as false.
        return option != null && option.getAsBoolean();
    }

    private CompletableFuture<Void> playAttachment(Member member, Guild guild, MessageChannel channel, Message.Attachment attachment) {
        // Downloads the file, then parses a playlist, deleting it in finally even if parsing
        // fails, or plays an audio file. Audio files are registered with TempDownloads.track
        // rather than deleted here, because loadAndPlay is given the path. Loading runs in the
        // download's completion stage, so its exceptions also fail the returned future.
        return downloadAttachment(attachment).thenAccept(path -> {
            GuildMusicManager manager = musicService.managerFor(guild);
            if (looksLikePlaylistFileName(attachment.getFileName())) {
                try {
                    loadDownloadedPlaylist(member, guild, channel, path);
                } finally {
                    deleteDownloadedAttachment(path);
                }
                return;
            }
            TempDownloads.track(path);
            manager.loadAndPlay(path, channel::sendMessage, channel);
        });
    }

    private CompletableFuture<Void> loadAttachment(Member member, Guild guild, MessageChannel channel, Message.Attachment attachment) {
        // Produces the same outcome as playAttachment, with the extension test inverted.
        return downloadAttachment(attachment).thenAccept(path -> {
            if (!looksLikePlaylistFileName(attachment.getFileName())) {
                TempDownloads.track(path);
                musicService.managerFor(guild).loadAndPlay(path, channel::sendMessage, channel);
                return;
            }
            try {
                loadDownloadedPlaylist(member, guild, channel, path);
            } finally {
                deleteDownloadedAttachment(path);
            }
        });
    }

    private void loadDownloadedPlaylist(Member member, Guild guild, MessageChannel channel, Path path) {
        // Parses the downloaded file with the static loadPlaylistFile; the queuing that follows
        // matches the end of loadPlaylistQuery, with the label "uploaded CSV".
        PlaylistLoadResult result = MusicService.loadPlaylistFile(path);
        if (result.tracks().isEmpty() && result.searches().isEmpty()) {
            channel.sendMessage(result.message()).queue();
            return;
        }

        GuildMusicManager manager = musicService.managerFor(guild);
        manager.unpause();
        for (Path track : result.tracks()) {
            manager.queue(track);
        }
        if (!result.searches().isEmpty()) {
            loadSearchesLocalFirst(member, guild, channel, result.searches(), "uploaded CSV");
            return;
        }

        channel.sendMessage("Loaded " + result.tracks().size() + " uploaded playlist tracks.").queue();
        manager.startNextIfIdle(channel::sendMessage, channel);
    }

    private static CompletableFuture<Path> downloadAttachment(Message.Attachment attachment) {
        try {
            // The folder is created and the target built on the caller's thread, so a failure here
            // returns an already-failed future instead of throwing.
            Files.createDirectories(ATTACHMENTS_PATH);
            // The millisecond prefix keeps repeated uploads of the same name apart; "My Song
            // (live).mp3" becomes the timestamp, a hyphen, and "My_Song_live_.mp3".
            Path target = ATTACHMENTS_PATH.resolve(System.currentTimeMillis() + "-" + safeFileName(attachment.getFileName()))
                .toAbsolutePath()
                .normalize();

            LOG.info("Downloading Discord attachment '{}' to '{}'.", attachment.getFileName(), target.toAbsolutePath());

            // supplyAsync without an executor runs the copy on the common fork-join pool. Any
            // exception is wrapped so the future completes exceptionally, and callers report it
            // through GuildMusicManager.rootMessage.
            return CompletableFuture.supplyAsync(() -> {
                try (InputStream input = URI.create(attachment.getUrl()).toURL().openStream()) {
                    // REPLACE_EXISTING overwrites a file that already has the same timestamped
                    // name.
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                    return target;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (Exception ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }

    private static Message.Attachment firstAttachment(MessageReceivedEvent event) {
        // Only the first attachment of a message is ever used.
        return event.getMessage().getAttachments().isEmpty() ? null : event.getMessage().getAttachments().get(0);
    }

    private static String safeFileName(String fileName) {
        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, which also removes path separators; "My Song (live).mp3" gives
        // "My_Song_live_.mp3". A null name, or a blank result, becomes "attachment".
        String safe = fileName == null ? "attachment" : fileName.replaceAll("[^A-Za-z0-9._-]+", "_");
        return safe.isBlank() ? "attachment" : safe;
    }

    private static void deleteDownloadedAttachment(Path path) {
        // Deletion failures are logged only at debug level and never thrown, so the finally blocks
        // that call this do not replace the load outcome.
        try {
            Files.deleteIfExists(path);
            LOG.info("Deleted temporary Discord attachment '{}'.", path);
        } catch (Exception ex) {
            LOG.debug("Could not delete temporary Discord attachment '{}'.", path, ex);
        }
    }

    private static boolean looksLikePlaylistFileName(String fileName) {
        // A case-insensitive extension test in which .txt and .csv also count as playlists, so any
        // such attachment is parsed rather than played.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".m3u")
            || lower.endsWith(".m3u8")
            || lower.endsWith(".txt")
            || lower.endsWith(".csv");
    }

    private static boolean looksLikeSupportedAttachment(String fileName) {
        // Any other extension makes a dropped attachment be ignored; the lowered name is passed on
        // to the playlist check.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return looksLikePlaylistFileName(lower)
            || lower.endsWith(".mp3")
            || lower.endsWith(".wav")
            || lower.endsWith(".flac")
            || lower.endsWith(".m4a")
            || lower.endsWith(".ogg")
            || lower.endsWith(".opus")
            || lower.endsWith(".aac");
    }

    private static String cleanDiscordLink(String value) {
        // Strips the angle brackets used to suppress link previews and decodes "&amp;" to "&";
        // "<a?v=abc&amp;list=PLx>" becomes "a?v=abc&list=PLx". The length check leaves a bare "<>"
        // unchanged.
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.startsWith("<") && cleaned.endsWith(">") && cleaned.length() > 2) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned.replace("&amp;", "&");
    }

    private static boolean looksLikeYoutubePlaylist(String value) {
        // A plain substring test: the text needs "list=" plus "youtube.com/" or "youtu.be/"
        // anywhere in it; the address is not otherwise parsed.
        String lower = cleanDiscordLink(value).toLowerCase(Locale.ROOT);
        return lower.contains("list=") && (lower.contains("youtube.com/") || lower.contains("youtu.be/"));
    }

    // Rejects pasted multi-line text or error output instead of a playlist link or path.
    private static String playlistInputProblem(String value) {
        String cleaned = cleanDiscordLink(value);
        if (cleaned.isBlank()) {
            return "Paste a playlist file path, Spotify link, or YouTube playlist link.";
        }
        String lower = cleaned.toLowerCase(Locale.ROOT);
        // The phrase tests catch pasted player error output. Every rejection returns the same
        // message, and an empty string means the input is acceptable.
        if (cleaned.length() > MAX_PLAYLIST_INPUT_LENGTH
            || cleaned.contains("\n")
            || cleaned.contains("\r")
            || lower.contains("exception")
            || lower.contains("stack trace")
            || lower.contains("client [android")
            || lower.contains("all clients failed")) {
            return "That does not look like a playlist link or file path. Paste only the playlist URL or playlist file path.";
        }
        return "";
    }

    private static String shortDiscordMessage(String message) {
        // Collapses every whitespace run to one space, then cuts to 1897 characters plus "..." so
        // the result is at most 1900. Null or blank input gives a generic fallback.
        String value = message == null || message.isBlank() ? "Something went wrong." : message;
        value = value.replaceAll("\\s+", " ").trim();
        if (value.length() <= MAX_DISCORD_MESSAGE_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_DISCORD_MESSAGE_LENGTH - 3) + "...";
    }

    private static String normalizeYoutubePlaylistUrl(String value) {
        // Rebuilds the standard playlist page address from the list id, dropping video, index and
        // other parameters; input without a list parameter comes back cleaned but otherwise
        // unchanged.
        String cleaned = cleanDiscordLink(value);
        String listId = queryParameter(cleaned, "list");
        if (listId.isBlank()) {
            return cleaned;
        }
        return "https://www.youtube.com/playlist?list=" + listId;
    }

    private static String queryParameter(String value, String name) {
        // Takes the text after the first '?' (or all of it when there is none), drops any '#'
        // fragment, and returns the first parameter whose key matches in any case, without
        // URL-decoding. Parts with no '=' or an empty key are skipped; "v=abc&list=PLx#t" with
        // name "list" gives "PLx".
        String query = value == null ? "" : value;
        int question = query.indexOf('?');
        if (question >= 0) {
            query = query.substring(question + 1);
        }
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String part : query.split("&")) {
            int equals = part.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = part.substring(0, equals);
            if (key.equalsIgnoreCase(name)) {
                return part.substring(equals + 1).trim();
            }
        }
        return "";
    }

    private static String youtubeAudioSearch(String query) {
        // Adds " official audio" unless the query already mentions audio, then adds the ytsearch:
        // prefix; "rain song" becomes "ytsearch:rain song official audio".
        String lower = query.toLowerCase();
        String audioBias = lower.contains("audio") ? "" : " official audio";
        return "ytsearch:" + query + audioBias;
    }

    private static String soundCloudSearch(String query) {
        // Asks GuildMusicManager for a SoundCloud search limited to one result.
        return GuildMusicManager.soundCloudSearch(query, 1);
    }

    private void handleMenuButton(ButtonInteractionEvent event) {
        // Unlike the panel buttons, these run without a connection check. Stop and leave reply
        // publicly in the channel, and the two Spotify ids only return a notice.
        switch (event.getComponentId()) {
            case "jymbmenu:play" -> event.replyModal(newSongModal()).queue();
            case "jymbmenu:artist" -> event.replyModal(playArtistModal()).queue();
            case "jymbmenu:changedir" -> event.replyModal(localMusicModal()).queue();
            case "jymbmenu:load" -> event.replyModal(loadPlaylistModal()).queue();
            case "jymbmenu:spotify", "jymbmenu:spotifyswitch" -> event.reply(
                "Spotify linking was removed. Use `/load` with a public Spotify playlist link."
            ).setEphemeral(true).queue();
            case "jymbmenu:stop" -> {
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.stop();
                event.reply("Stopped.").queue();
            }
            case "jymbmenu:leave" -> {
                GuildMusicManager manager = musicService.managerFor(event.getGuild());
                manager.stop();
                manager.disablePanelAsDisconnected();
                closeVoiceConnection(event.getGuild());
                event.reply("Disconnected.").queue();
            }
            default -> event.deferEdit().queue();
        }
    }

    private static Modal newSongModal() {
        return textModal("jymbmodal:play", "New Song", "Song, artist, link, or song file path", "Example: Metallica One or C:\\Music\\song.mp3");
    }

    private static Modal playArtistModal() {
        return textModal("jymbmodal:artist", "Play Artist", "Artist name; adds up to 25 songs", "Example: Metallica");
    }

    private static Modal loadPlaylistModal() {
        return textModal("jymbmodal:load", "Load Playlist", "Playlist file, Spotify, or YouTube link", "Example: C:\\Music\\mix.csv or a YouTube playlist URL");
    }

    private static Modal localMusicModal() {
        return textModal("jymbmodal:changedir", "Your Local Music", "Music Link address or bot-computer folder", "Example: jymb-link://192.168.1.50:28945/private-key");
    }

    private static Modal textModal(String id, String title, String label, String placeholder) {
        // Every form has one required short text input with id "value", which onModalInteraction
        // reads; the form id chooses the branch there.
        TextInput input = TextInput.create("value", TextInputStyle.SHORT)
            .setPlaceholder(placeholder)
            .setRequired(true)
            .build();
        return Modal.create(id, title)
            .addComponents(Label.of(label, input))
            .build();
    }

    private static void saveUserMusicDir(Member member, Path path) {
        // Does nothing without a member. A save failure is only logged, and the in-memory setting
        // made by the caller stays active for this run.
        if (member == null) {
            return;
        }
        try {
            BotConfig.saveUserMusicDir(CONFIG_PATH, member.getIdLong(), path);
        } catch (Exception ex) {
            LOG.warn("Could not save user music directory to config.", ex);
        }
    }

    private static void saveUserMusicLink(Member member, MusicLibraryLink link) {
        // Follows the same rules as saveUserMusicDir: nothing is saved without a member, and a
        // failure is logged while the in-memory link stays paired.
        if (member == null) {
            return;
        }
        try {
            BotConfig.saveUserMusicLink(CONFIG_PATH, member.getIdLong(), link);
        } catch (Exception ex) {
            LOG.warn("Could not save Music Link settings to config.", ex);
        }
    }
}
