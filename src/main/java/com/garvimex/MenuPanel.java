/*
 * Builds the bot's menu: an embed that lists the slash commands and a row of buttons. Each
 * button's custom ID is "jymbmenu:" followed by an action name, and whatever handles button clicks
 * must match that ID.
 */
package com.garvimex;

import java.awt.Color;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;

final class MenuPanel {
    private static final Color MENU_BLUE = new Color(58, 116, 170);

    private MenuPanel() {
    }

    /**
     * Every field is inline, so Discord can place them side by side in columns rather than one per
     * line.
     */
    static EmbedBuilder embed(String prefix) {
        return new EmbedBuilder()
                .setTitle("Junkyard's Music Bot Menu")
                .setColor(MENU_BLUE)
                .setDescription("Use the slash commands or buttons below.")
                .addField("Call Bot", "`/musicbot`", true)
                .addField("New Song", "`/play song or artist`", true)
                .addField("Play Artist", "`/playartist artist:band name`", true)
                .addField("Playlist", "`/load playlist:CSV, Spotify, or YouTube link`", true)
                .addField("Local Music", "`/changedir`", true)
                .addField("Controls", "`/pause`, `/skip`, `/stop`, `/shuffle`, `/loop`", true)
                .addField("Volume", "`/volup`, `/voldown`", true)
                .addField("Quit", "`/quit` removes the bot from voice", true)
                .setFooter("Buttons open Discord input boxes when more information is needed.");
    }

    /**
     * Discord allows at most five buttons in one action row; four are used here.
     */
    static ActionRow mainControls() {
        return ActionRow.of(List.of(
                Button.success("jymbmenu:play", "New Song"),
                Button.primary("jymbmenu:artist", "Play Artist"),
                Button.secondary("jymbmenu:load", "Load Playlist"),
                Button.secondary("jymbmenu:changedir", "Local Music")
        ));
    }
}
