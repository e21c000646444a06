// Stand-in for the host (Mojang brigadier): the command tree and the runner of command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the registered commands and runs command lines against them for a source. A line is split
 * on single spaces and walked down the tree one word at a time; a node whose requirement rejects
 * the source is invisible. The host's dispatcher also suggests, redirects and forks; the stand-in
 * only runs.
 */
public class CommandDispatcher<S> {

    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a command (merged into an existing command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs {@code input} (no leading slash) as {@code source} and returns the command's result.
     * At each word a visible literal of that word is taken first, else the first visible argument
     * whose type parses it.
     *
     * @throws CommandSyntaxException when a word matches nothing the source can see, when an
     *         argument doesn't parse (its own message, e.g. an integer out of bounds), when the
     *         line ends at a node without a command, or when the command itself throws one
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : input.split(" ", -1)) {
            CommandNode<S> next = literalChild(node, word, source);
            node = next != null ? next : argumentChild(node, word, source, arguments, input, cursor);
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN, input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** The visible literal child named {@code word}, or null. */
    private CommandNode<S> literalChild(CommandNode<S> node, String word, S source) {
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)
                    && child.canUse(source)) {
                return child;
            }
        }
        return null;
    }

    /** The first visible argument child that parses {@code word} (its value stored by name). */
    private CommandNode<S> argumentChild(CommandNode<S> node, String word, S source, Map<String, Object> arguments,
                                         String input, int cursor) throws CommandSyntaxException {
        CommandSyntaxException argumentError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            try {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                // With several failing arguments the first one's message is thrown; the host then
                // reports a general incorrect-argument error instead.
                if (argumentError == null) {
                    argumentError = new CommandSyntaxException(e.getRawMessage(), input, cursor);
                }
            }
        }
        throw argumentError != null ? argumentError : new CommandSyntaxException(UNKNOWN, input, cursor);
    }
}
