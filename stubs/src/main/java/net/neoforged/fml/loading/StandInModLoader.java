// Stand-in for the host (NeoForge 21.1): the mod loader (FML's part of starting the game).
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Host: loads the mods on the class path as FML does when the game starts, and reads the data
 * files they ship. A mod is a class path root (directory or jar) holding
 * {@code META-INF/neoforge.mods.toml}; its entry class is the one annotated {@code @Mod(<mod id>)},
 * found by reading the class files of that root with ASM, so no class is loaded before its turn.
 * Mod classes load through the context class loader (the launcher's Mixin-weaving loader), never
 * the JVM's application loader directly.
 */
public final class StandInModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInModLoader.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    /** A registry whose entries come from data packs, as a mod asked in {@code DataPackRegistryEvent.NewRegistry}. */
    public record DataRegistry<T>(ResourceKey<Registry<T>> key, Codec<T> codec) {}

    /** A class path root: a directory, or a jar file. */
    private record Root(Path path, boolean jar) {}

    private static volatile Map<String, ModContainer> mods = Map.of();
    private static volatile List<DataRegistry<?>> dataPackRegistries = List.of();
    private static boolean constructed;
    private static boolean clientSetupFired;

    /**
     * Starts the mods for a game in {@code gameDir}: sets {@link FMLPaths} (config directory
     * {@code <gameDir>/config}) and {@link FMLEnvironment#dist} ({@code CLIENT} if {@code client},
     * else {@code DEDICATED_SERVER}); then, the first time in this JVM, finds and constructs every
     * mod (each with its own mod event bus and {@link ModContainer}), loads the configs they
     * registered, fires one {@link RegisterEvent} per static registry on each mod bus (NeoForge's
     * fluid types, fluids, blocks, features, then the others) and one
     * {@link DataPackRegistryEvent.NewRegistry}. In a client run it fires
     * {@link FMLClientSetupEvent} (once per JVM).
     * <p>
     * Mods are constructed and registries filled once per JVM (static state can't be undone);
     * a later call (e.g. a second game in the same test JVM) only moves the paths and the side
     * and {@linkplain #reloadConfigs() reloads the configs} from the new game directory.
     *
     * @throws IllegalStateException if a mod can't be read or constructed, or a listener fails
     */
    public static synchronized void load(Path gameDir, boolean client) {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        if (!constructed) {
            constructMods();
            constructed = true;
            reloadConfigs();
            fireRegisterEvents();
            DataPackRegistryEvent.NewRegistry newRegistry = new DataPackRegistryEvent.NewRegistry();
            postToMods(newRegistry);
            dataPackRegistries = List.copyOf(newRegistry.getRegistries());
        } else {
            reloadConfigs();
        }
        if (client && !clientSetupFired) {
            clientSetupFired = true;
            postToMods(new FMLClientSetupEvent());
        }
    }

    /**
     * Reads every registered config file again: {@code <config dir>/<modid>-<type>.toml}
     * ({@code common}, {@code client}, {@code server}), through {@link ModConfigSpec#load}
     * (which writes the file with its defaults when absent). Client configs are read only in a
     * client run. The server calls this at each start.
     */
    public static synchronized void reloadConfigs() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the config directory " + configDir, e);
        }
        for (ModContainer container : mods.values()) {
            for (Map.Entry<ModConfig.Type, ModConfigSpec> config : container.getConfigs().entrySet()) {
                if (config.getKey() == ModConfig.Type.CLIENT && !FMLEnvironment.dist.isClient()) {
                    continue;
                }
                // Server configs load from the config directory here, whereas NeoForge reads them
                // per world from its serverconfig folder.
                String fileName = container.getModId() + "-" + config.getKey().name().toLowerCase(Locale.ROOT) + ".toml";
                config.getValue().load(configDir.resolve(fileName));
            }
        }
    }

    /** The datapack registries the mods asked for at loading, in order; empty before {@link #load}. */
    public static List<DataRegistry<?>> dataPackRegistries() {
        return dataPackRegistries;
    }

    /** The loaded mods by id, in loading order; empty before {@link #load}. */
    public static Map<String, ModContainer> mods() {
        return mods;
    }

    /**
     * Every {@code data/<namespace>/<folder>/**.json} on the class path (directories and jars),
     * parsed, keyed {@code <namespace>:<path below folder without .json>}: so
     * {@code readData("pritavan/bank_style")} has {@code pritavan:default} for
     * {@code data/pritavan/pritavan/bank_style/default.json}. Sorted by id. A file whose id is
     * invalid or whose JSON doesn't parse is logged and skipped; where two class path roots hold
     * the same id, the first on the class path wins. Needs no {@link #load}.
     * <p>
     * Roots are found through the class loader as those holding a {@code data} directory (a jar
     * needs its directory entries, as Maven writes them) or a mods.toml.
     */
    public static Map<ResourceLocation, JsonElement> readData(String folder) {
        String base = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        Set<Root> roots = new LinkedHashSet<>(rootsOf("data", 1));
        roots.addAll(rootsOf(MODS_TOML, 2));
        Map<ResourceLocation, JsonElement> data = new LinkedHashMap<>();
        for (Root root : roots) {
            inRoot(root, top -> {
                Path dataDir = top.resolve("data");
                if (!Files.isDirectory(dataDir)) {
                    return;
                }
                for (Path namespaceDir : list(dataDir)) {
                    Path dir = namespaceDir.resolve(base);
                    if (Files.isDirectory(dir)) {
                        readJsonFiles(name(namespaceDir), dir, data);
                    }
                }
            });
        }
        Map<ResourceLocation, JsonElement> sorted = new LinkedHashMap<>();
        data.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(sorted);
    }

    // ---- construction ----

    private static void constructMods() {
        ClassLoader loader = contextLoader();
        Map<String, ModContainer> loaded = new LinkedHashMap<>();
        for (Root root : rootsOf(MODS_TOML, 2)) {
            List<String> modIds = readModIds(root);
            if (modIds.isEmpty()) {
                continue;
            }
            Map<String, String> entryClasses = findModClasses(root);
            for (String modId : modIds) {
                if (loaded.containsKey(modId)) {
                    LOGGER.warn("Mod {} found again in {}; keeping the first", modId, root.path());
                    continue;
                }
                ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
                loaded.put(modId, container);
                // Visible to ModList while the mod constructs, as in FML.
                mods = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
                String entryClass = entryClasses.get(modId);
                if (entryClass == null) {
                    LOGGER.warn("Mod {} in {} has no @Mod class; nothing to construct", modId, root.path());
                    continue;
                }
                LOGGER.info("Constructing mod {} ({})", modId, entryClass);
                construct(container, entryClass, loader);
            }
        }
        mods = Collections.unmodifiableMap(loaded);
        LOGGER.info("Loaded {} mod(s): {}", loaded.size(), loaded.keySet());
    }

    /**
     * Constructs the entry class through its public constructor whose parameters the loader can
     * give: any of {@link IEventBus} (the mod bus), {@link ModContainer}, {@link Dist}, in any
     * order, or none. Where several fit, the one with the most parameters.
     */
    private static void construct(ModContainer container, String className, ClassLoader loader) {
        Class<?> modClass;
        try {
            modClass = Class.forName(className, true, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IllegalStateException("Cannot load the @Mod class " + className + " of mod " + container.getModId(), e);
        }
        Constructor<?>[] constructors = modClass.getConstructors();
        // NeoForge's loader demands exactly one public constructor and also accepts
        // FMLModContainer, whereas here the widest fitting one is used.
        Arrays.sort(constructors, Comparator.comparingInt(Constructor<?>::getParameterCount).reversed());
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = container.getEventBus();
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = FMLEnvironment.dist;
                } else {
                    fits = false;
                }
            }
            if (!fits) {
                continue;
            }
            try {
                constructor.newInstance(args);
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + container.getModId(), e);
            }
        }
        throw new IllegalStateException("The @Mod class " + className + " has no public constructor taking"
                + " only IEventBus, ModContainer and Dist");
    }

    /** The mod ids of the {@code [[mods]]} tables of the root's mods.toml. */
    private static List<String> readModIds(Root root) {
        List<String> modIds = new ArrayList<>();
        inRoot(root, top -> {
            try (Reader reader = Files.newBufferedReader(top.resolve(MODS_TOML), StandardCharsets.UTF_8)) {
                UnmodifiableConfig toml = new TomlParser().parse(reader);
                List<? extends UnmodifiableConfig> modTables = toml.get("mods");
                if (modTables == null) {
                    LOGGER.warn("{} in {} lists no [[mods]]", MODS_TOML, root.path());
                    return;
                }
                for (UnmodifiableConfig mod : modTables) {
                    Object modId = mod.get("modId");
                    if (modId instanceof String id && !id.isBlank()) {
                        modIds.add(id);
                    } else {
                        throw new IllegalStateException("A [[mods]] entry in " + root.path() + " has no modId");
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + MODS_TOML + " in " + root.path(), e);
            }
        });
        return modIds;
    }

    /** Mod id -> binary name of the class annotated {@code @Mod(<mod id>)}, read from the class files. */
    private static Map<String, String> findModClasses(Root root) {
        Map<String, String> found = new LinkedHashMap<>();
        inRoot(root, top -> {
            try (Stream<Path> files = Files.walk(top)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    String relative = top.relativize(file).toString().replace('\\', '/');
                    if (relative.endsWith(".class") && !relative.startsWith("META-INF/") && Files.isRegularFile(file)) {
                        readModAnnotation(Files.readAllBytes(file), found);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan the classes of " + root.path(), e);
            }
        });
        return found;
    }

    private static void readModAnnotation(byte[] classFile, Map<String, String> found) {
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name) && value instanceof String modId) {
                            // NeoForge allows several @Mod classes for one mod id, told apart by
                            // dist, whereas here a second one throws.
                            String earlier = found.putIfAbsent(modId, className);
                            if (earlier != null) {
                                throw new IllegalStateException("Two @Mod(\"" + modId + "\") classes: " + earlier + ", " + className);
                            }
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    // ---- events ----

    /** One RegisterEvent per static registry: NeoForge's fluid types, fluids, blocks, features, then the rest. */
    private static void fireRegisterEvents() {
        Objects.requireNonNull(NeoForgeRegistries.FLUID_TYPES); // creates NeoForge's registries
        List<Registry<?>> ordered = new ArrayList<>();
        for (ResourceLocation first : List.of(NeoForgeRegistries.Keys.FLUID_TYPES.location(),
                Registries.FLUID.location(), Registries.BLOCK.location(), Registries.FEATURE.location())) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(first);
            if (registry != null) {
                ordered.add(registry);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!ordered.contains(registry)) {
                ordered.add(registry);
            }
        }
        for (Registry<?> registry : ordered) {
            postToMods(new RegisterEvent(registry));
        }
    }

    private static void postToMods(Event event) {
        for (ModContainer container : mods.values()) {
            container.getEventBus().post(event);
        }
    }

    // ---- class path ----

    private static ClassLoader contextLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : StandInModLoader.class.getClassLoader();
    }

    /**
     * The class path roots holding {@code resource}, through the context loader and this class's
     * own loader; {@code depth} is the number of path elements in {@code resource}.
     */
    private static List<Root> rootsOf(String resource, int depth) {
        Set<URL> urls = new LinkedHashSet<>();
        for (ClassLoader loader : new LinkedHashSet<>(Arrays.asList(contextLoader(), StandInModLoader.class.getClassLoader()))) {
            if (loader == null) {
                continue;
            }
            try {
                Enumeration<URL> found = loader.getResources(resource);
                while (found.hasMoreElements()) {
                    urls.add(found.nextElement());
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list " + resource + " on the class path", e);
            }
        }
        Set<Root> roots = new LinkedHashSet<>();
        for (URL url : urls) {
            try {
                if ("file".equals(url.getProtocol())) {
                    Path path = Path.of(url.toURI());
                    for (int i = 0; i < depth; i++) {
                        path = path.getParent();
                    }
                    roots.add(new Root(path, false));
                } else if ("jar".equals(url.getProtocol())) {
                    String spec = url.toString().substring("jar:".length());
                    int separator = spec.indexOf("!/");
                    roots.add(new Root(Path.of(new URI(spec.substring(0, separator))), true));
                } else {
                    LOGGER.warn("Skipping {}: not a file or jar", url);
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                LOGGER.warn("Skipping {}: {}", url, e.toString());
            }
        }
        return new ArrayList<>(roots);
    }

    /** Runs {@code action} on the top of the root: the directory, or the jar opened as a file system. */
    private static void inRoot(Root root, PathAction action) {
        try {
            if (!root.jar()) {
                action.run(root.path());
                return;
            }
            try (FileSystem jar = FileSystems.newFileSystem(root.path())) {
                action.run(jar.getRootDirectories().iterator().next());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + root.path(), e);
        }
    }

    @FunctionalInterface
    private interface PathAction {
        void run(Path top) throws IOException;
    }

    private static void readJsonFiles(String namespace, Path dir, Map<ResourceLocation, JsonElement> data) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String relative = dir.relativize(file).toString().replace('\\', '/');
                if (!relative.endsWith(".json") || !Files.isRegularFile(file)) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.tryBuild(namespace, relative.substring(0, relative.length() - ".json".length()));
                if (id == null) {
                    LOGGER.error("Skipping data file {}: {}:{} is not a valid id", file.toUri(), namespace, relative);
                    continue;
                }
                // The first root wins here, whereas vanilla lets the later, higher-priority pack
                // override the same id.
                if (data.containsKey(id)) {
                    continue;
                }
                try (InputStream in = Files.newInputStream(file);
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    data.put(id, JsonParser.parseReader(reader));
                } catch (JsonParseException e) {
                    LOGGER.error("Skipping data file {}: {}", file.toUri(), e.getMessage());
                }
            }
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        }
    }

    /** A directory's name (a jar file system may end directory names with a slash). */
    private static String name(Path dir) {
        String name = dir.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private StandInModLoader() {}
}
