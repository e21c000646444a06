package dev.pritavan.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code /streams} command tree plus the one-time join welcome. Diagnostics and tooling live
 * here; the welcome message tells players what's happening.
 */
public final class StreamsCommands {

    private StreamsCommands() {
    }

    /** Register the {@code /streams} tree onto a dispatcher. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("streams")
            .requires(src -> src.hasPermission(2))

            // /streams diag — whole-column probe; output lands in the server log, not chat.
            .then(Commands.literal("diag").executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                ServerLevel level = src.getLevel();
                // Returning 0 reports no result; notOverworld has already sent the reason to the
                // source.
                if (notOverworld(src, level)) return 0;
                Vec3 p = src.getPosition();
                // Floor rather than a plain cast, so negative coordinates land in the right block:
                // x = -0.3 gives -1, not 0.
                int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
                StreamPrefetcher.diagnoseColumn(StreamsWorldgen.engine(level), level, x, z);
                src.sendSuccess(() -> Component.literal("Stream diagnostic for (" + x + ", " + z
                    + ") written to the server log."), false);
                return 1;
            }))

            // /streams census <radius> — perch census of a square around you.
            .then(Commands.literal("census")
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 8192)).executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerLevel level = src.getLevel();
                    if (notOverworld(src, level)) return 0;
                    Vec3 p = src.getPosition();
                    int cx = (int) Math.floor(p.x), cz = (int) Math.floor(p.z);
                    int radius = IntegerArgumentType.getInteger(ctx, "radius");
                    // Only one census runs at a time; false means one is already running.
                    boolean started = StreamPrefetcher.startCensus(StreamsWorldgen.engine(level), level, cx, cz, radius);
                    if (!started) {
                        src.sendFailure(Component.literal("A perch census is already running."));
                        return 0;
                    }
                    // The side shown is 2 * radius: radius 100 reports a 200x200 square.
                    src.sendSuccess(() -> Component.literal("Perch census started ("
                        + (radius * 2) + "x" + (radius * 2) + " blocks around " + cx + ", " + cz
                        + "); results go to the server log."), false);
                    return 1;
                }))));
    }

    /** True (and complains) if the source isn't in the overworld — streams only generate there. */
    private static boolean notOverworld(CommandSourceStack src, ServerLevel level) {
        if (level.dimension().equals(Level.OVERWORLD)) return false;
        src.sendFailure(Component.literal("Streams only generate in the overworld."));
        return true;
    }

    /** The one-line join welcome: a colored notice about generation load. */
    public static Component welcomeMessage() {
        // The empty root carries no style, so each appended part keeps only its own color.
        return Component.literal("")
            .append(Component.literal("Streams Reflowing").withStyle(ChatFormatting.AQUA))
            .append(Component.literal(
                    " is generating streams across your world. Chunks may load slowly for the first few"
                        + " minutes of play, and when you explore into new regions quickly.")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * True the first time this player is ever seen by the server (per-world, persisted), so they get the
     * welcome exactly once; later joins return false. Keyed on UUID.
     */
    public static boolean shouldWelcome(ServerPlayer player) {
        // Always stored on the overworld, so joining in any dimension checks the same set.
        ServerLevel overworld = player.getServer().overworld();
        WelcomedPlayers data = overworld.getDataStorage().computeIfAbsent(WelcomedPlayers.factory(),
            WelcomedPlayers.ID);
        // Checking and marking happen in one call, so a later join by the same UUID returns false.
        return data.markWelcomed(player.getUUID());
    }
}
