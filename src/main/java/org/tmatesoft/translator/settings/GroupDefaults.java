/*
 * String constants naming a group's default sync mode and policy.
 */
package org.tmatesoft.translator.settings;

public class GroupDefaults {

    public static final String DEFAULT_MODE = "sync";
    public static final String DEFAULT_POLICY = "default";
}
