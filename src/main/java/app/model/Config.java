package app.model;

import java.util.Collections;
import java.util.Set;

/**
 * Translation settings shared by the editors: the Subversion properties that are not translated.
 */
public class Config {

    private final Set<String> ignoredProperties;

    public Config(Set<String> ignoredProperties) {
        this.ignoredProperties = ignoredProperties == null ? Collections.<String>emptySet() : ignoredProperties;
    }

    public boolean isIgnoredProperty(String name) {
        return ignoredProperties.contains(name);
    }
}
