// Stand-in for the host (Mojang brigadier): a command line that can't be parsed or run.
package com.mojang.brigadier.exceptions;

/**
 * A command line that names no command the source may run, or an argument that doesn't parse.
 * {@link #getMessage()} gives the text shown to the sender: the message, then (when the input is
 * known) where in the input it went wrong, e.g. {@code "... at position 15: ...s census <--[HERE]"}.
 */
public class CommandSyntaxException extends Exception {

    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Records no stack trace; the host records one unless command stack traces are disabled.
        super(message, null, true, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position in the input. */
    public String getRawMessage() {
        return rawMessage;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of the input before the error, then {@code <--[HERE]}; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
