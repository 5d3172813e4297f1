/*
 * Holds a parsed command line. parse sorts tokens into arguments, flags and options through
 * CommandLineBuilder, and toArguments writes them back as tokens, so the result can be sent and
 * parsed again. The flags field is package-visible so that JobDefinition can compare flag sets.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A command with its arguments, flags (--name) and options (--key=value).
 */
public class CommandLine {

    private final String command;
    private final List<String> arguments;
    final Set<ProcessOption> flags;
    private final Map<String, String> options;

    CommandLine(String command, List<String> arguments, Set<ProcessOption> flags, Map<String, String> options) {
        this.command = command;
        this.arguments = arguments;
        this.flags = flags;
        this.options = options;
    }

    /**
     * Reads --key=value as an option, --name as a flag and anything else as an argument.
     */
    public static CommandLine parse(String command, String[] tokens) {
        final CommandLineBuilder builder = new CommandLineBuilder().setCommand(command);
        for (String token : tokens) {
            // Only the first '=' splits: "--root=/a=b" has eq at 6, giving option "root" with
            // value "/a=b".
            final int eq = token.indexOf('=');
            if (!token.startsWith("--")) {
                builder.addArgument(token);
            } else if (eq > 0) {
                builder.setOption(token.substring(2, eq), token.substring(eq + 1));
            } else {
                // The name is upper-cased and looked up in ProcessOption, so "--quiet" gives
                // QUIET; an unknown name, or a bare "--", makes valueOf throw
                // IllegalArgumentException and fails the whole parse.
                builder.addFlag(ProcessOption.valueOf(token.substring(2).toUpperCase()));
            }
        }
        return builder.build();
    }

    public String getCommand() {
        return command;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public boolean hasFlag(ProcessOption flag) {
        return flags.contains(flag);
    }

    public String getOption(String key) {
        return options.get(key);
    }

    /**
     * The arguments, then the flags, then the options; the command travels separately.
     */
    public List<String> toArguments() {
        // Works on a copy so the stored arguments stay unchanged; when built by
        // CommandLineBuilder, flags come out in enum order and options in the order first set.
        final List<String> result = new ArrayList<String>(arguments);
        for (ProcessOption flag : flags) {
            result.add("--" + flag.name().toLowerCase());
        }
        for (Map.Entry<String, String> option : options.entrySet()) {
            result.add("--" + option.getKey() + "=" + option.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return command + " " + toArguments();
    }
}
