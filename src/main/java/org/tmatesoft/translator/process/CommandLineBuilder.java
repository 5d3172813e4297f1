/*
 * Collects a command, arguments, flags and options, and hands them to CommandLine; every setter
 * returns the builder for chaining. Setting an option key again replaces its value but keeps its
 * place.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandLineBuilder {

    private String command;
    private final List<String> arguments = new ArrayList<String>();
    private final Set<ProcessOption> flags = EnumSet.noneOf(ProcessOption.class);
    private final Map<String, String> options = new LinkedHashMap<String, String>();

    public CommandLineBuilder setCommand(String command) {
        this.command = command;
        return this;
    }

    public CommandLineBuilder addArgument(String argument) {
        arguments.add(argument);
        return this;
    }

    public CommandLineBuilder addFlag(ProcessOption flag) {
        flags.add(flag);
        return this;
    }

    public CommandLineBuilder setOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    /**
     * The built CommandLine shares these collections, so later calls on this builder show up in
     * it.
     */
    public CommandLine build() {
        return new CommandLine(command, arguments, flags, options);
    }
}
