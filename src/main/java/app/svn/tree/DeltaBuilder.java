package app.svn.tree;

import app.model.Config;

/**
 * Builds the tree changes of one node from the edits it receives.
 */
public class DeltaBuilder {

    /**
     * A property is ignored when the config names it as not translated.
     */
    public static boolean isIgnored(String propertyName, Config config) {
        return config != null && config.isIgnoredProperty(propertyName);
    }
}
