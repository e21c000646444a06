// Stand-in for the host (NeoForge 21.1 launcher): the class loader that weaves the mod's mixins into the game.
package standin.launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/**
 * The JVM's system class loader in a stand-in run:
 * {@code java -Xshare:off -Djava.system.class.loader=standin.launch.StandInClassLoader ...}.
 *
 * <p>In the real game NeoForge's launcher defines the game's and the mods' classes and passes each one through
 * the Mixin transformer on the way. This loader does the same for the stand-in: it defines the game's classes
 * itself, child-first, reading their bytes through its parent (the JVM's application class loader, which holds
 * the whole class path), running them through {@link IMixinTransformer#transformClassBytes} and only then
 * defining them. Child-first are {@code net.minecraft.}, {@code net.neoforged.} (except the real event bus,
 * {@code net.neoforged.bus.}), {@code com.mojang.} and the mod, {@code dev.pritavan.} (its mixin package and
 * its tests included: Mixin refuses to let a mixin class be loaded as a class, and tests must see the woven
 * game). Everything else is the parent's: the JDK, Mixin and ASM, the event bus, night-config, gson, slf4j,
 * JUnit, surefire, and this package.
 *
 * <p>This package is loaded by the parent, so nothing in it may name a child-first class: the parent would
 * define a second, unwoven copy of it. The same goes for any parent-first code.
 *
 * <p>Mixin is started on the first child-first load (not in the constructor, which runs while the JVM is still
 * setting up its system class loader): {@link MixinBootstrap#init()}, then each mixin config named by the
 * {@code [[mixins]]} tables of the first {@code META-INF/neoforge.mods.toml} on the class path, then the
 * {@code INIT} and {@code DEFAULT} phases. A mixin that cannot be applied fails the load of its target with
 * Mixin's own error.
 */
public final class StandInClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    /** Prefixes of the classes this loader defines itself, woven. */
    private static final String[] CHILD_FIRST = {"net.minecraft.", "net.neoforged.", "com.mojang.", "dev.pritavan."};
    /** Prefixes under {@link #CHILD_FIRST} that still belong to the parent: the real event bus. */
    private static final String[] PARENT_FIRST = {"net.neoforged.bus."};

    /** Where NeoForge reads a mod's metadata, including its mixin configs. */
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private static volatile StandInClassLoader instance;

    /** Mixin classes; Mixin registers them so they are never defined as classes of their own. */
    private final Set<String> invalidClasses = ConcurrentHashMap.newKeySet();
    /** One protection domain per class path entry, so each class knows where it came from. */
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    private final Object mixinLock = new Object();
    private volatile boolean mixinStarted;
    private volatile IMixinTransformer transformer;
    /** Guarded by {@link #mixinLock}. */
    private boolean mixinStarting;
    /** Guarded by {@link #mixinLock}. */
    private Throwable mixinFailure;

    /** Called by the JVM with its application class loader when this is the system class loader. */
    public StandInClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    /** The loader in use, or null when the JVM was started without it. */
    static StandInClassLoader instance() {
        return instance;
    }

    /** Whether {@code name} (a binary class name) is one this loader defines itself, woven. */
    public static boolean isChildFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return false;
        }
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isChildFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = defineWoven(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** Reads the class through the parent, lets Mixin weave it, and defines it here. */
    private Class<?> defineWoven(String name) throws ClassNotFoundException {
        if (invalidClasses.contains(name)) {
            throw new ClassNotFoundException(name + " is a mixin class: Mixin applies it to its targets,"
                    + " it cannot be loaded as a class");
        }
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer mixins = mixinTransformer();
        if (mixins != null) {
            // Mixin is the only change made to class bytes here. NeoForge's launcher also applies
            // access transformers and coremods to the game's classes.
            bytes = mixins.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length, protectionDomain(url, path));
    }

    /** The protection domain of the class path entry (directory or jar) {@code url} was read from. */
    private ProtectionDomain protectionDomain(URL url, String path) {
        String spec = url.toString();
        String location;
        int bang = spec.indexOf("!/");
        if (spec.startsWith("jar:") && bang > 0) {
            location = spec.substring("jar:".length(), bang);
        } else if (spec.endsWith(path)) {
            location = spec.substring(0, spec.length() - path.length());
        } else {
            location = spec;
        }
        return domains.computeIfAbsent(location, where -> {
            try {
                CodeSource source = new CodeSource(new URL(where), (Certificate[]) null);
                return new ProtectionDomain(source, null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Bad class path location " + where, e);
            }
        });
    }

    /** Mixin's transformer, starting Mixin on the first call. */
    private IMixinTransformer mixinTransformer() {
        if (mixinStarted) {
            return transformer;
        }
        synchronized (mixinLock) {
            if (mixinFailure != null) {
                throw new IllegalStateException("Mixin failed to start", mixinFailure);
            }
            if (mixinStarted || mixinStarting) {
                // Started meanwhile, or a class Mixin itself needs while starting (it gets no mixins).
                return transformer;
            }
            mixinStarting = true;
            try {
                transformer = startMixin();
                mixinStarted = true;
            } catch (RuntimeException | Error e) {
                mixinFailure = e;
                throw e;
            } finally {
                mixinStarting = false;
            }
            return transformer;
        }
    }

    /** Boots Mixin with the stand-in's service, adds the mod's mixin configs and enters the default phase. */
    private IMixinTransformer startMixin() {
        MixinBootstrap.init();
        for (String config : mixinConfigs(getParent())) {
            Mixins.addConfiguration(config);
        }
        IMixinService service = MixinService.getService();
        if (!(service instanceof StandInMixinService standIn)) {
            throw new IllegalStateException("Mixin picked the service " + service.getName()
                    + " instead of the stand-in's");
        }
        standIn.enterPhase(MixinEnvironment.Phase.INIT);
        standIn.enterPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer woven = standIn.transformer();
        if (woven == null) {
            throw new IllegalStateException("Mixin offered no transformer");
        }
        return woven;
    }

    /**
     * The {@code config} of every {@code [[mixins]]} table in the first {@code META-INF/neoforge.mods.toml}
     * {@code resources} can see; empty when there is none.
     */
    public static List<String> mixinConfigs(ClassLoader resources) {
        List<String> configs = new ArrayList<>();
        // Only the first mods.toml on the class path is read. NeoForge reads the [[mixins]] tables
        // of every loaded mod's file.
        URL url = resources.getResource(MODS_TOML);
        if (url == null) {
            return configs;
        }
        Config toml;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
        Object mixins = toml.get("mixins");
        if (mixins instanceof List<?> tables) {
            for (Object table : tables) {
                if (table instanceof Config entry && entry.get("config") instanceof String config) {
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    /** For {@link StandInMixinService}: Mixin's note that {@code name} is a mixin class. */
    void registerInvalidClass(String name) {
        invalidClasses.add(name.replace('/', '.'));
    }

    /** For {@link StandInMixinService}: whether this loader already defined {@code name}. */
    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }
}
