// Stand-in for the host (Minecraft 1.21.1): a namespaced identifier such as "minecraft:plains".
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * A namespaced id, {@code namespace:path}. The namespace may hold {@code a-z 0-9 _ - .}, the path
 * those and {@code /}; an id written without a namespace is in {@code minecraft}.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {

    public static final String DEFAULT_NAMESPACE = "minecraft";

    /** Reads an id from a JSON string; anything else, or an invalid id, is an error. */
    public static final Codec<ResourceLocation> CODEC = (ops, input) -> {
        String text = stringOf(input);
        if (text == null) {
            return DataResult.error(() -> "Not a string: " + input);
        }
        ResourceLocation id = tryParse(text);
        return id != null ? DataResult.success(id)
                : DataResult.error(() -> "Not a valid resource location: " + text);
    };

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id {@code namespace:path}; throws {@link IllegalArgumentException} when either is invalid. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation id = tryBuild(namespace, path);
        if (id == null) {
            // Minecraft throws ResourceLocationException here, a RuntimeException but not an
            // IllegalArgumentException, so a catch of one misses the other.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: "
                    + namespace + ":" + path);
        }
        return id;
    }

    /** The id {@code minecraft:path}. */
    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Reads {@code ns:path} or {@code path}; throws {@link IllegalArgumentException} when invalid. */
    public static ResourceLocation parse(String text) {
        ResourceLocation id = tryParse(text);
        if (id == null) {
            // Here too Minecraft throws ResourceLocationException instead.
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + text);
        }
        return id;
    }

    /** Reads {@code ns:path} or {@code path}; null when invalid. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        if (colon < 0) return tryBuild(DEFAULT_NAMESPACE, text);
        String namespace = colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        return tryBuild(namespace, text.substring(colon + 1));
    }

    /** The id {@code namespace:path}; null when either is invalid. */
    public static ResourceLocation tryBuild(String namespace, String path) {
        if (namespace == null || path == null || namespace.isEmpty() || path.isEmpty()) return null;
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) return null;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' && !validNamespaceChar(c)) return null;
        }
        return new ResourceLocation(namespace, path);
    }

    private static boolean validNamespaceChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.';
    }

    /** The text of a JSON string primitive, or null for any other element. */
    private static String stringOf(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? input.getAsString() : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /** Orders by path, then namespace (as the host does). */
    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
