package app.svn;

/**
 * How a revision changed one path: its kind and the log's action letter.
 */
public class NodeInfo {

    private final boolean directory;
    private final char action;

    public NodeInfo(boolean directory, char action) {
        this.directory = directory;
        this.action = action;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAdded() {
        return action == 'A';
    }

    public boolean isReplaced() {
        return action == 'R';
    }
}
