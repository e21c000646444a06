package dev.pritavan.worldgen.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads <b>config-override</b> bank styles from loose JSON in the game config
 * dir (independent of datapack loading). The shipped defaults ship via the
 * datapack at {@code data/pritavan/pritavan/bank_style/} (so
 * other mods can ship/override styles); this loader reads PLAYER/SERVER
 * overrides from {@code <config>/pritavan/bank_styles/}. It seeds a
 * README plus an {@code examples/} folder from classpath resources (bundled
 * mirrors of the datapack defaults), then parses every top-level
 * {@code *.json} via {@link BankStyle#CODEC}.
 */
public final class BankStyleLoader {

    /** Bundled defaults (mirrors {@code data/pritavan/pritavan/bank_style/}). */
    private static final String[] STYLE_FILES = {
            "default.json",
            "climate_dry.json", "climate_wet.json", "climate_snowy.json", "climate_sandy.json",
            "plains.json", "forest.json", "dark_forest.json", "meadow.json", "cherry_grove.json",
            "savanna.json", "river.json", "taiga.json", "jungle.json", "swamp.json",
            "mangrove_swamp.json", "desert.json", "beach.json", "badlands.json", "stony_shore.json",
            "windswept.json", "stony_peaks.json", "snowy.json", "snowy_beach.json", "frozen_river.json",
            "mushroom_fields.json", "ocean.json", "ocean_deep.json", "ocean_warm.json",
            "ocean_cold.json", "ocean_frozen.json",
    };
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than
     * relative to this class's package.
     */
    private static final String RESOURCE_DIR = "/data/pritavan/pritavan/bank_style/";

    private static volatile List<BankStyle> cached;
    /**
     * Read and written only inside the synchronized seedConfig, so it needs no volatile.
     */
    private static boolean seeded;

    private BankStyleLoader() {}

    /** Seed the config folder (README + {@code examples/}) without writing any
     *  style files into the active top-level folder. */
    public static void seed() {
        seedConfig(configDir());
    }

    /** The loose-JSON OVERRIDE styles, or an empty list. Normally empty --
     *  overriding a shipped style is done by dropping a copy UP into the folder. */
    public static List<BankStyle> configStyles() {
        // This is a double-checked lazy load. Because cached is volatile, the unlocked read sees a
        // fully built list, and the second check inside the lock stops two threads loading twice.
        // The result, even an empty list, is kept for the life of the process, so edited files
        // need a relaunch.
        List<BankStyle> c = cached;
        if (c != null) return c;
        synchronized (BankStyleLoader.class) {
            if (cached != null) return cached;
            cached = load();
            return cached;
        }
    }

    private static Path configDir() {
        return Services.PLATFORM.configDir()
                .resolve("pritavan").resolve("bank_styles");
    }

    private static List<BankStyle> load() {
        Path dir = configDir();
        // Seeding first guarantees the folder exists before it is listed.
        seedConfig(dir);
        List<BankStyle> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Files.list is not recursive, so examples/ and README.md are never read. Sorting by
            // path keeps the returned list in file-name order on every run.
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                 .sorted()
                 .forEach(p -> {
                     // Each file is handled on its own: malformed JSON throws inside this try and
                     // a codec failure is logged below, so one bad file never drops the others.
                     try {
                         JsonElement json = JsonParser.parseString(Files.readString(p));
                         DataResult<BankStyle> r = BankStyle.CODEC.parse(JsonOps.INSTANCE, json);
                         if (r.result().isPresent()) {
                             out.add(r.result().get());
                         } else {
                             Constants.LOG.warn("Stream bank override {} failed to parse: {}",
                                     p.getFileName(), r.error().map(e -> e.message()).orElse("unknown error"));
                         }
                     } catch (Exception e) {
                         Constants.LOG.warn("Failed to read stream bank override {}", p, e);
                     }
                 });
        } catch (IOException e) {
            // If the folder cannot be listed, the styles gathered so far (normally none) are
            // returned and then cached.
            Constants.LOG.warn("Failed to list stream bank overrides in {}", dir, e);
        }
        // An empty override folder, the normal case, logs nothing.
        if (!out.isEmpty()) {
            Constants.LOG.info("Loaded {} stream bank override(s) from {}", out.size(), dir);
        }
        return out;
    }

    // --- seeding the starter config -----------------------------------------

    private static synchronized void seedConfig(Path dir) {
        if (seeded) return; // load() and seed() both call this; seed only once
        // Set before the work, so an IOException below still marks the folder seeded and seeding
        // is not retried in this process.
        seeded = true;
        try {
            Files.createDirectories(dir);
            writeIfAbsent(dir.resolve("README.md"), README);

            // The SHIPPED defaults live in the DATAPACK (built-in), not as loose
            // files here -- this folder's top level is reserved for USER
            // overrides, so a fresh install starts EMPTY. Seed the defaults
            // READ-ONLY in examples/ as a reference, by COPYING the bank_style
            // JSONs from the mod JAR's classpath. load() reads ONLY the top
            // level, so examples/ never override anything.
            Path examples = dir.resolve("examples");
            Files.createDirectories(examples);
            for (String name : STYLE_FILES) {
                String body = readResource(RESOURCE_DIR + name);
                // A missing or unreadable resource is skipped and the remaining examples are still
                // copied.
                if (body != null) writeIfAbsent(examples.resolve(name), body);
            }
        } catch (IOException e) {
            Constants.LOG.warn("Failed to seed stream bank config in {}", dir, e);
        }
    }

    /** Read a classpath resource fully as UTF-8, or {@code null} if absent/unreadable. */
    private static String readResource(String path) {
        try (InputStream in = BankStyleLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                Constants.LOG.warn("Bundled bank style {} not found on the classpath", path);
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Constants.LOG.warn("Failed to read bundled bank style {}", path, e);
            return null;
        }
    }

    private static void writeIfAbsent(Path path, String content) throws IOException {
        // Existing files are never overwritten, so edits to README or examples/ survive relaunch,
        // and changed bundled defaults do not refresh copies already on disk.
        if (!Files.exists(path)) {
            Files.writeString(path, content);
        }
    }

    private static final String README = """
            # Streams Reflowing -- bank styles (config overrides)

            A **bank style** is the blocks a stream lays where it cut into the ground (streambed / waterline / bank).

            The shipped defaults are NOT in this folder -- they're built into the mod as a datapack, and any other mod
            or datapack can add to or override them. This folder is YOUR override layer, applied on top of all of that:
            anything you put here wins over a datapack style of equal specificity, so it's the final say.

            ## How to override
            1. Look in `examples/` -- it's a read-only copy of every shipped default, so you can see exactly what each
               biome uses. 2. Copy a file UP into this folder (or write your own) and edit it. 3. Relaunch.

            (Files in `examples/` are reference-only and are NOT loaded. Only top-level `*.json` here is active.)

            ## Which style a stream uses (by specificity)
            1. **Exact biome** (`biomes`) wins over every tag style.   2. Else the **most-specific tag** match (a `tags`
            style matches only if the biome has EVERY listed tag; most tags wins).   3. Else the **catch-all**
            (no `biomes`/`tags`). At each level, a config style here beats a datapack one.

            ## Turning things off
            - `enabled: false` -- leave the carve completely RAW in those biomes (e.g. badlands, to show its strata).
            - `bed_enabled` / `waterline_enabled` / `bank_enabled` (each default true) -- turn off a single ZONE to keep
              the natural terrain there (the shipped `default` + `climate_*` styles disable the bank this way).

            ## Fields
            - `biomes` : exact biome ids.   `tags` : biome tags the biome must ALL have (more tags = more specific).
            - `bed` / `waterline` / `bank` : the three blocks (plain ids).
            - `waterline_below` / `waterline_above` : blocks the waterline strip extends below / above the surface.
            - `underwater_noise` / `above_water_noise` : 0..1, how much the zones bleed across the divides (0 = crisp).

            ## Shipping a style with a mod / datapack
            Put `<name>.json` files at `data/<namespace>/pritavan/bank_style/` in any datapack or mod jar -- they
            load automatically. Use the `pritavan` namespace with a default's name to override one of ours.
            """;
}
