package app.model;

import app.svn.EntryLookup;

import java.util.Collections;
import java.util.Set;

/**
 * Translation settings shared by the editors: the Subversion properties that are not translated and the branch
 * layout.
 */
public class Config {

    private final Set<String> ignoredProperties;
    private final EntryLookup layout;

    public Config(Set<String> ignoredProperties) {
        this(ignoredProperties, null);
    }

    public Config(Set<String> ignoredProperties, EntryLookup layout) {
        this.ignoredProperties = ignoredProperties == null ? Collections.<String>emptySet() : ignoredProperties;
        this.layout = layout;
    }

    public boolean isIgnoredProperty(String name) {
        return ignoredProperties.contains(name);
    }

    public EntryLookup getLayout() {
        return layout;
    }
}
