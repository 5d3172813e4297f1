package org.tmatesoft.translator.process;

import java.lang.reflect.InvocationTargetException;

import org.tmatesoft.translator.daemon.AbstractTask;
import org.tmatesoft.translator.daemon.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A daemon job: the request it answers, its config class (built from the request) and its task
 * class (built from the context and the config).
 */
public class JobDefinition {

    private final CommandLine descriptor;
    private final Class<? extends JobConfig> configClass;
    private final Class<? extends AbstractTask> taskClass;

    JobDefinition(CommandLine descriptor, Class<? extends JobConfig> configClass, Class<? extends AbstractTask> taskClass) {
        this.descriptor = descriptor;
        this.configClass = configClass;
        this.taskClass = taskClass;
    }

    /**
     * The same command, with at least the descriptor's flags.
     */
    public boolean matches(CommandLine request) {
        return descriptor.getCommand().equals(request.getCommand()) && request.flags.containsAll(descriptor.flags);
    }

    public AbstractTask createTask(TranslatorContext context, CommandLine request) throws TranslatorException {
        try {
            final JobConfig config = configClass.getConstructor(CommandLine.class).newInstance(request);
            return taskClass.getConstructor(TranslatorContext.class, configClass).newInstance(context, config);
        } catch (InvocationTargetException e) {
            throw TranslatorException.wrap(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw TranslatorException.create(e);
        }
    }
}
