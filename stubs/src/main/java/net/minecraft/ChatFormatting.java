// Stand-in for the host (Minecraft 1.21.1): the chat colours.
package net.minecraft;

/**
 * The sixteen chat colours and {@code RESET}, each with its legacy format character. {@link #ansi()}
 * is the stand-in's own: the terminal escape the stand-in server prints a colour with.
 */
public enum ChatFormatting {
    BLACK('0', 30),
    DARK_BLUE('1', 34),
    DARK_GREEN('2', 32),
    DARK_AQUA('3', 36),
    DARK_RED('4', 31),
    DARK_PURPLE('5', 35),
    GOLD('6', 33),
    GRAY('7', 37),
    DARK_GRAY('8', 90),
    BLUE('9', 94),
    GREEN('a', 92),
    AQUA('b', 96),
    RED('c', 91),
    LIGHT_PURPLE('d', 95),
    YELLOW('e', 93),
    WHITE('f', 97),
    RESET('r', 0);

    /** The character that starts a legacy format code. */
    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final int ansiCode;

    ChatFormatting(char code, int ansiCode) {
        this.code = code;
        this.ansiCode = ansiCode;
    }

    public char getChar() {
        return code;
    }

    /** The lower-case name, e.g. {@code dark_aqua}. */
    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** True for the colours, false for {@code RESET}. */
    public boolean isColor() {
        return this != RESET;
    }

    /** Stand-in only: the ANSI SGR escape for this colour ({@code RESET} clears all attributes). */
    public String ansi() {
        return "\u001b[" + ansiCode + "m";
    }

    /** The legacy format code, e.g. {@code §b}. */
    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
