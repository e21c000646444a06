// Stand-in for the host (Minecraft 1.21.1): the style of a chat component.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** A chat component's style; here only its colour (null when it inherits its parent's). */
public final class Style {

    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {
        this.color = color;
    }

    /** The colour, or null when none is set. */
    public ChatFormatting getColor() {
        return color;
    }

    public boolean isEmpty() {
        return color == null;
    }

    public Style withColor(ChatFormatting color) {
        return color == null || color.isColor() ? new Style(color) : EMPTY;
    }

    /** This style with {@code format} applied: a colour replaces the colour, {@code RESET} clears it. */
    public Style applyFormat(ChatFormatting format) {
        // Any format that is not a colour empties the style here; Minecraft keeps the colour, and
        // only RESET empties it.
        return format.isColor() ? new Style(format) : EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : color.getName()) + "}";
    }
}
