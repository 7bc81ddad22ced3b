/*
 * Plugs the JDave session implementation into JDA's DAVE support: each createDaveSession call
 * builds a new JDaveSession from the given user, channel and protocol callbacks.
 */
package club.minnced.discord.jdave.interop;

import net.dv8tion.jda.api.audio.dave.DaveProtocolCallbacks;
import net.dv8tion.jda.api.audio.dave.DaveSession;
import net.dv8tion.jda.api.audio.dave.DaveSessionFactory;

import org.jspecify.annotations.NonNull;

public class JDaveSessionFactory implements DaveSessionFactory {
    @NonNull
    @Override
    public DaveSession createDaveSession(@NonNull DaveProtocolCallbacks daveProtocolCallbacks, long userId, long channelId) {
        return new JDaveSession(userId, channelId, daveProtocolCallbacks);
    }
}
