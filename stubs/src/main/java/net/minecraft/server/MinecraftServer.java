// Stand-in for the host (Minecraft 1.21.1): the dedicated server: levels, players, ticks, commands, saving.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Everything runs on the thread that calls {@link #tick()} and the console methods. */
public class MinecraftServer {
    /** Chunks around each player fully generated every tick. */
    private static final int VIEW_DISTANCE = 2;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Consumer<String> out;
    private final WorldStem stem;

    /** Starts a server on {@code <gameDir>/world} with {@code seed}; the mod is already loaded. */
    public MinecraftServer(Path gameDir, long seed, Consumer<String> out) {
        this.worldDir = gameDir.resolve("world");
        this.out = out;
        StandInModLoader.reloadConfigs();
        stem = new WorldStem();
        DimensionDataStorage storage = new DimensionDataStorage(worldDir.resolve("data"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD,
                new NoiseBasedChunkGenerator(stem.biomes()), seed, stem.registryAccess(), storage));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER,
                new FlatLevelSource(stem.biomes().get("nether_wastes"), Blocks.NETHERRACK.defaultBlockState(), 64),
                seed, stem.registryAccess(), new DimensionDataStorage(worldDir.resolve("DIM-1").resolve("data"))));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        // Commands register after ServerStartingEvent here. NeoForge posts RegisterCommandsEvent
        // first, while server resources load, and ServerStartedEvent follows; this stub never
        // posts it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public WorldStem stem() { return stem; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equals(name)) return p;
        return null;
    }

    /** Prints a chat message sent to a player. */
    public void chat(ServerPlayer to, Component message) {
        out.accept("[chat to " + to.getScoreboardName() + "] " + message.toAnsiString());
    }

    /** One server tick: the tick event, each level's scheduled ticks and entities, chunks around players. */
    public void tick() {
        // Only Post is posted, and before the levels tick; NeoForge posts Pre before the tick and
        // Post after it.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : players) {
            int cx = p.blockPosition().getX() >> 4;
            int cz = p.blockPosition().getZ() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) p.serverLevel().getChunk(cx + dx, cz + dz);
            }
        }
    }

    /** A player joins at (x, z) on the ground; the mod hears of it through the login event. */
    public ServerPlayer join(String name, int x, int z, boolean nether) {
        ServerLevel level = levels.get(nether ? Level.NETHER : Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
        players.add(player);
        level.players().add(player);
        out.accept(name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void move(ServerPlayer player, int x, int z) {
        ServerLevel level = player.serverLevel();
        player.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
    }

    public void leave(ServerPlayer player) {
        // No PlayerLoggedOutEvent is posted here; NeoForge posts one when a player leaves.
        players.remove(player);
        player.serverLevel().players().remove(player);
        out.accept(player.getScoreboardName() + " left the game");
    }

    /** Runs a command line (without the slash) as the console at world spawn, with permission 4. */
    public int runCommand(String line) {
        ServerLevel level = overworld();
        Vec3 spawn = new Vec3(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        return runCommand(line, new CommandSourceStack(level, spawn, 4, c -> out.accept(c.toAnsiString())));
    }

    /** Runs a command line as a player, with their permission; replies go to their chat. */
    public int runCommand(String line, ServerPlayer player) {
        return runCommand(line, new CommandSourceStack(player.serverLevel(), player.position(),
                player.getPermissionLevel(), c -> chat(player, c)));
    }

    private int runCommand(String line, CommandSourceStack source) {
        try {
            return commands.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** Stops: the stopping event, then saved data is written. */
    public void stop() {
        // ServerStoppedEvent is never posted here; NeoForge posts it once the server has stopped.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        out.accept("Server stopped");
    }
}
