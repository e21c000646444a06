// Stand-in for the host (Minecraft 1.21.1): a chat message.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * A chat message: its own text with a style, followed by sibling components. A sibling without a
 * colour shows in its parent's.
 */
public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The component's own text, without its siblings (stand-in only; the host has contents objects). */
    String ownText();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: own text, then each sibling's. */
    default String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /**
     * Stand-in only: the text with ANSI colour escapes, for the stand-in server's console. An escape
     * is written where the colour changes; the text ends back in the terminal's default colour.
     */
    default String toAnsiString() {
        StringBuilder out = new StringBuilder();
        ChatFormatting last = appendAnsi(this, null, null, out);
        if (last != null) {
            out.append(ChatFormatting.RESET.ansi());
        }
        return out.toString();
    }

    /** Appends {@code component} in its colour (else {@code inherited}); returns the colour in effect. */
    private static ChatFormatting appendAnsi(Component component, ChatFormatting inherited,
                                             ChatFormatting current, StringBuilder out) {
        ChatFormatting own = component.getStyle().getColor();
        ChatFormatting color = own != null ? own : inherited;
        if (!component.ownText().isEmpty()) {
            if (color != current) {
                out.append(color != null ? color.ansi() : ChatFormatting.RESET.ansi());
                current = color;
            }
            out.append(component.ownText());
        }
        for (Component sibling : component.getSiblings()) {
            current = appendAnsi(sibling, color, current, out);
        }
        return current;
    }
}
