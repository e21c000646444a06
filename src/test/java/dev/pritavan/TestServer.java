package dev.pritavan;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.StandInModLoader;

/**
 * Test helper: the host stand-in's dedicated server with the mod loaded, the way the README starts
 * it, driven by console lines. The console output and the log (standard error) are captured.
 * The mod is constructed once per JVM (surefire forks one per test class).
 */
public final class TestServer {
    /**
     * Static and shared by every server in the JVM, so log() returns all output since this class
     * loaded, not only the current server's.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        PrintStream err = System.err;
        // Installed once per JVM. Each byte goes both to the capture and to the original stream,
        // so output still shows. Writes lock LOG so that log() reads a consistent buffer.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (LOG) { LOG.write(b); }
                err.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    public final MinecraftServer server;
    private final Main console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TestServer(Path gameDir, long seed) {
        StandInModLoader.load(gameDir, false);
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        server = new MinecraftServer(gameDir, seed, ps::println);
        console = new Main(server, ps);
    }

    /** Starts a server on {@code gameDir} with the README's default seed. */
    public static TestServer start(Path gameDir) {
        return new TestServer(gameDir, Main.DEFAULT_SEED);
    }

    /** Runs console lines; returns what they printed. */
    public String run(String... lines) {
        // The per-instance buffer only grows, so the offset taken before running returns exactly
        // what these lines printed.
        int from = out.size();
        for (String line : lines) console.run(line);
        return out.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** The first {@code n} inland channel columns within 256 blocks of spawn, at the plan's water surface. */
    public static List<BlockPos> channelColumns(RiverEngine engine, int n) {
        List<BlockPos> out = new ArrayList<>();
        // Samples every third block over the 512x512 square around the origin, x outer and z
        // inner, and stops once n are found. Columns whose water surface is at 63 or below are
        // skipped.
        for (int x = -256; x < 256 && out.size() < n; x += 3) {
            for (int z = -256; z < 256 && out.size() < n; z += 3) {
                ColumnPlan plan = engine.plan(x, z);
                if (plan.inChannel() && plan.waterSurfaceY() > 63) out.add(new BlockPos(x, plan.waterSurfaceY(), z));
            }
        }
        return out;
    }

    /** Everything logged in this JVM so far. */
    public static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits up to {@code seconds} for {@code text} to appear in the log. */
    public static boolean awaitLog(String text, int seconds) throws InterruptedException {
        // Polls every 100 ms, so seconds * 10 tries; for example, 60 seconds gives 600 checks.
        for (int i = 0; i < seconds * 10; i++) {
            if (log().contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
