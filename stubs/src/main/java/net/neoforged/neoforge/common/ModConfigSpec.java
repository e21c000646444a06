// Stand-in for the host (NeoForge 21.1): ModConfigSpec, a mod's TOML config schema and its loaded values.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A config schema the mod builds once (sections, commented values with defaults, ranges and allowed
 * enum names) and the mod loader fills from a TOML file through {@link #load(Path)}. The file is read
 * and written with night-config, as NeoForge does, so it looks like NeoForge's: a {@code #} line per
 * comment line, a {@code #Range: min ~ max} or {@code #Allowed Values: ...} line before the value, and
 * pushed sections as (tab-indented) {@code [section]} / {@code [section.sub]} tables.
 */
public final class ModConfigSpec {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    /** Every table path the values live under (each proper prefix of a value's path). */
    private final Set<List<String>> sections = new HashSet<>();
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            for (int i = 1; i < value.path.size(); i++) {
                sections.add(value.path.subList(0, i));
            }
        }
    }

    /** Whether a file has been loaded; until then {@link ConfigValue#get()} has nothing to return. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Host side: fills the values from {@code file}, as the mod loader does at every start. An absent
     * file is first written with every value at its default. A missing key, a value of the wrong type
     * (or an unknown enum name) and an out-of-range number each take their default, with a warning;
     * such a file, or one with keys the spec doesn't know, is then rewritten corrected (the good values
     * kept). A file that isn't valid TOML at all is kept as {@code <name>.bak} and written afresh with
     * the defaults.
     */
    public synchronized void load(Path file) {
        // Real NeoForge ModConfigSpec has no load(Path) method; there the loader's config tracker
        // reads and corrects the file and hands the result to the spec, while this stub does the
        // whole reading, correcting and rewriting inside the spec.
        try {
            if (Files.notExists(file)) {
                write(file, null);
                LOGGER.info("Created config file {} with default values", file);
            }
            CommentedConfig read;
            try {
                read = parse(file);
            } catch (ParsingException e) {
                Path backup = file.resolveSibling(file.getFileName() + ".bak");
                LOGGER.warn("Config file {} is not valid TOML ({}); kept it as {} and wrote a fresh one with default values",
                        file, e.getMessage(), backup);
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
                write(file, null);
                read = parse(file);
            }

            Map<ConfigValue<?>, Object> found = new HashMap<>();
            boolean correct = true;
            for (ConfigValue<?> value : values) {
                String key = String.join(".", value.path);
                Object raw = read.getRaw(value.path);
                Object parsed = raw == null ? null : value.parse(raw);
                if (parsed == null) {
                    correct = false;
                    parsed = value.defaultValue;
                    if (raw == null) {
                        LOGGER.warn("Config file {} has no value for {}; using its default {}", file, key, parsed);
                    } else {
                        LOGGER.warn("Config file {}: {} = {} is not {}; using its default {}",
                                file, key, raw, value.expected(), parsed);
                    }
                }
                found.put(value, parsed);
            }
            List<String> unknown = new ArrayList<>();
            collectUnknown(read, List.of(), unknown);
            for (String key : unknown) {
                correct = false;
                LOGGER.warn("Config file {}: removing unknown key {}", file, key);
            }
            if (!correct) {
                LOGGER.warn("Configuration file {} is not correct. Correcting", file);
                write(file, found);
            }

            for (ConfigValue<?> value : values) {
                value.set(found.get(value));
            }
            loaded = true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config file " + file, e);
        }
    }

    private static CommentedConfig parse(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        }
    }

    /** Adds the dotted path of every entry in {@code config} (under {@code at}) that the spec has no place for. */
    private void collectUnknown(UnmodifiableConfig config, List<String> at, List<String> out) {
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            List<String> path = new ArrayList<>(at);
            path.add(entry.getKey());
            if (values.stream().anyMatch(value -> value.path.equals(path))) {
                continue;                                      // a known value (checked above, whatever its type)
            }
            if (sections.contains(path) && entry.getRawValue() instanceof UnmodifiableConfig table) {
                collectUnknown(table, path, out);
            } else {
                out.add(String.join(".", path));
            }
        }
    }

    /** Writes the whole file from the spec: each value (from {@code current}, or its default when null) with its comments. */
    private void write(Path file, Map<ConfigValue<?>, Object> current) throws IOException {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.toFile(current == null ? value.defaultValue : current.get(value)));
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(config::setComment);
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        new TomlWriter().write(config, file, WritingMode.REPLACE_ATOMIC);
    }

    /** Builds a spec: {@code comment(...)} applies to the next value or pushed section. */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String[] pendingComment;

        public Builder() {}

        /** Comment lines for the next {@code define*} or {@code push}; replaces any not yet used. */
        public Builder comment(String... comment) {
            this.pendingComment = comment;
            return this;
        }

        /** Opens a section (a dotted name opens nested ones); later values go inside it until {@link #pop()}. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            String comment = takeComment();
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        /** Closes the innermost open section. */
        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to pop the root of the config");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            V[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            String allowed = Arrays.stream(constants).map(Enum::name).collect(Collectors.joining(", "));
            return add(new EnumValue<>(fullPath(path), defaultValue, constants, allowed,
                    takeComment("Allowed Values: " + allowed)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(min <= max, path);
            return add(new IntValue(fullPath(path), defaultValue, min, max,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(min <= max, path);
            return add(new DoubleValue(fullPath(path), defaultValue, min, max,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        /** The finished spec; every pushed section must have been popped. */
        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to build the config with an unpopped path: " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <C extends ConfigValue<?>> C add(C value) {
            List<String> path = ((ConfigValue<?>) value).path;
            if (values.stream().anyMatch(other -> other.path.equals(path))) {
                throw new IllegalArgumentException("Config value " + String.join(".", path) + " is defined twice");
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        /** The pending comment lines plus {@code extra}, as one newline-joined comment (null when none); clears the pending ones. */
        private String takeComment(String... extra) {
            List<String> lines = new ArrayList<>();
            if (pendingComment != null) {
                lines.addAll(Arrays.asList(pendingComment));
            }
            lines.addAll(Arrays.asList(extra));
            pendingComment = null;
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static void checkRange(boolean ordered, String path) {
            if (!ordered) {
                throw new IllegalArgumentException("Range min must not be above max for " + path);
            }
        }
    }

    /** One value of a spec; {@link #get()} gives what the loaded file says (or its default when that was unusable). */
    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value " + String.join(".", path)
                        + " before config is loaded.");
            }
            return value;
        }

        /** The value a raw TOML entry stands for, or null when it is of the wrong type or out of range. */
        abstract T parse(Object raw);

        /** What a valid entry looks like, for the warning about an invalid one. */
        abstract String expected();

        /** The form written to the TOML file. */
        Object toFile(Object value) {
            return value;
        }

        @SuppressWarnings("unchecked")
        private void set(Object loadedValue) {
            this.value = (T) loadedValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        Boolean parse(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }

        @Override
        String expected() {
            return "true or false";
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        /** TOML integers come back as Integer or Long; a fractional number is the wrong type. */
        @Override
        Integer parse(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            return number >= min && number <= max ? (int) number : null;
        }

        @Override
        String expected() {
            return "a whole number in " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        /** Any TOML number will do ({@code widthScale = 2} as well as {@code 2.0}); NaN is out of every range. */
        @Override
        Double parse(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double d = number.doubleValue();
            return d >= min && d <= max ? d : null;
        }

        @Override
        String expected() {
            return "a number in " + min + " ~ " + max;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final E[] constants;
        private final String allowed;

        EnumValue(List<String> path, E defaultValue, E[] constants, String allowed, String comment) {
            super(path, defaultValue, comment);
            this.constants = constants;
            this.allowed = allowed;
        }

        /** A constant's name, in any case (as NeoForge's default NAME_IGNORECASE does). */
        @Override
        E parse(Object raw) {
            if (raw instanceof String name) {
                for (E constant : constants) {
                    if (constant.name().equalsIgnoreCase(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        @Override
        String expected() {
            return "one of " + allowed;
        }

        @Override
        Object toFile(Object value) {
            return ((Enum<?>) value).name();
        }
    }
}
