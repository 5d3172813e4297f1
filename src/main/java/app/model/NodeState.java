package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one tree entry being edited: its properties.
 */
public class NodeState {

    private final Map properties = new HashMap();

    public Map getProperties() {
        return properties;
    }
}
