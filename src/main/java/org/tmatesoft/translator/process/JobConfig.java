package org.tmatesoft.translator.process;

/**
 * Arguments of a daemon job, built from the request's command line.
 */
public interface JobConfig {

    String getName();
}
