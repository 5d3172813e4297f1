/*
 * Holds a fixed rule of a path pattern, a property name and a property value, each returned
 * exactly as given to the constructor.
 */
package app.drarerix;

import app.delta.pattern.PathPattern;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Sets one property on the paths a pattern matches.
 */
class PropertyRule {
    private final PathPattern pattern;
    private final String name;
    private final SVNPropertyValue value;

    /**
     * Arguments are stored without checks, so a null is kept as given.
     */
    PropertyRule(PathPattern pattern, String name, SVNPropertyValue value) {
        this.pattern = pattern;
        this.name = name;
        this.value = value;
    }

    PathPattern getPattern() {
        return pattern;
    }

    String getName() {
        return name;
    }

    SVNPropertyValue getValue() {
        return value;
    }
}
