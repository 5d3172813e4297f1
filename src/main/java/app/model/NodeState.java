package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one tree entry being edited: its name, object id (blob or tree), kind and properties. A pending state
 * is not yet stored in its directory.
 */
public class NodeState {

    private final Map properties = new HashMap();
    private String name;
    private CommitHash id;
    private boolean file;
    private boolean pending;

    public Map getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CommitHash getId() {
        return id;
    }

    public void setId(CommitHash id) {
        this.id = id;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
