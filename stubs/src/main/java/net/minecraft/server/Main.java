// Stand-in for the host (Minecraft 1.21.1): the dedicated server's entry: loads the mods, then reads console lines.
package net.minecraft.server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.fml.loading.StandInModLoader;

/**
 * {@code Main [--gameDir DIR] [--seed N] [--client]}: loads the mods, starts the server and runs one console
 * line at a time from standard input until {@code stop} or the end of input. The lines are listed in
 * the README.
 */
public final class Main {
    /** The README's default world seed. */
    public static final long DEFAULT_SEED = 1210L;

    private final MinecraftServer server;
    private final PrintStream out;

    public Main(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /**
     * The real server entry point has no --client option and runs the server and its console
     * reader on threads of their own; this stub loads the mods, builds the server and reads
     * console lines, all on the calling thread.
     */
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        long seed = DEFAULT_SEED;
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--client" -> client = true;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        StandInModLoader.load(gameDir, client);
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Main console = new Main(new MinecraftServer(gameDir, seed, out::println), out);
        out.println("Done! Type a console line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line.trim())) return;
        }
        console.server.stop();
    }

    /** Runs one console line; false once the server stopped. */
    public boolean run(String line) {
        if (line.isEmpty()) return true;
        String[] a = line.split(" +");
        try {
            switch (a[0]) {
                case "stop" -> {
                    server.stop();
                    return false;
                }
                case "join" -> server.join(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        a.length > 4 && a[4].equals("nether"));
                case "op" -> player(a[1]).setPermissionLevel(4);
                case "as" -> server.runCommand(line.substring(line.indexOf('/') + 1), player(a[1]));
                case "move" -> server.move(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                case "leave" -> server.leave(player(a[1]));
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) server.tick();
                }
                case "setblock" -> server.overworld().setBlock(pos(a, 1), parseState(a[4]), Block.UPDATE_ALL);
                case "column" -> column(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "boat" -> {
                    ServerLevel level = server.overworld();
                    Boat boat = new Boat(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    level.getEntities().add(boat);
                }
                case "boats" -> server.overworld().getEntities().stream().filter(e -> e instanceof Boat)
                        .forEach(b -> out.println(b));
                case "place" -> place(a[1], pos(a, 2));
                case "map" -> map(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4]), Path.of(a[5]));
                default -> {
                    // On the real dedicated server a console line is run as a command with or
                    // without the leading slash; here a line without a slash that matches none of
                    // the words above is only reported as unknown.
                    if (line.startsWith("/")) server.runCommand(line.substring(1));
                    else out.println("Unknown console line: " + line);
                }
            }
        } catch (RuntimeException | IOException e) {
            out.println("Error: " + e);
        }
        return true;
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** {@code ns:id[prop=value,...]} to a block state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        // The real block registry is a defaulted one that gives air for an unknown id rather than
        // null.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String kv : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] p = kv.split("=");
                Property prop = block.getStateDefinition().getProperty(p[0]);
                if (prop == null) throw new IllegalArgumentException("Unknown property " + p[0]);
                Comparable value = (Comparable) prop.getValue(p[1]).orElse(null);
                if (value == null) throw new IllegalArgumentException("Bad value " + kv);
                state = state.setValue(prop, value);
            }
        }
        return state;
    }

    /** Prints the column's block states from the top block down to the first solid one. */
    private void column(int x, int z) {
        ServerLevel level = server.overworld();
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        StringBuilder sb = new StringBuilder("column " + x + " " + z + ":");
        for (int y = top; y >= level.getMinBuildHeight(); y--) {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));
            sb.append(' ').append(y).append('=').append(s);
            if (s.isCollisionShapeFullBlock(level, new BlockPos(x, y, z))) break;
        }
        out.println(sb);
    }

    private void place(String id, BlockPos pos) {
        ServerLevel level = server.overworld();
        ConfiguredFeature<?, ?> cf = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ResourceLocation.parse(id));
        if (cf == null) throw new IllegalArgumentException("Unknown configured feature " + id);
        boolean placed = cf.place(level, level.getChunkSource().getGenerator(), RandomSource.create(), pos);
        out.println(placed ? "Placed " + id : "Feature " + id + " placed nothing");
    }

    private static final Map<String, Integer> COLOURS = Map.ofEntries(
            Map.entry("minecraft:water", 0x3F76E4), Map.entry("minecraft:grass_block", 0x7CBD6B),
            Map.entry("minecraft:sand", 0xDBD3A0), Map.entry("minecraft:gravel", 0x857F7E),
            Map.entry("minecraft:stone", 0x7D7D7D), Map.entry("minecraft:snow", 0xF8FEFE),
            Map.entry("minecraft:snow_block", 0xF0FBFB), Map.entry("minecraft:oak_leaves", 0x3B7A20),
            Map.entry("minecraft:coarse_dirt", 0x77553B), Map.entry("minecraft:dirt", 0x866043),
            Map.entry("minecraft:short_grass", 0x6BA34F), Map.entry("minecraft:tall_grass", 0x6BA34F));

    /** Writes a top-down PNG, one pixel per column, coloured by the top block. */
    private void map(int x0, int z0, int x1, int z1, Path file) throws IOException {
        ServerLevel level = server.overworld();
        BufferedImage img = new BufferedImage(x1 - x0 + 1, z1 - z0 + 1, BufferedImage.TYPE_INT_RGB);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                String id = level.getBlockState(new BlockPos(x, y, z)).getBlock().toString();
                img.setRGB(x - x0, z - z0, COLOURS.getOrDefault(id, 0xC000C0));
            }
        }
        ImageIO.write(img, "png", file.toFile());
        out.println("Map written to " + file);
    }
}
