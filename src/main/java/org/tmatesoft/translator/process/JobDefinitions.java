/*
 * Static factory for JobDefinition, whose constructor is package-private; it holds no state and
 * cannot be instantiated.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.daemon.AbstractTask;

public final class JobDefinitions {

    private JobDefinitions() {
    }

    public static JobDefinition create(CommandLine descriptor, Class<? extends JobConfig> configClass,
                                       Class<? extends AbstractTask> taskClass) {
        return new JobDefinition(descriptor, configClass, taskClass);
    }
}
