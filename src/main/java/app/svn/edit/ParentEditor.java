package app.svn.edit;

import app.error.EditException;
import app.model.CommitHash;

/**
 * Holds the edit driver that a fetch edits trees with, and gives the tree of a finished node.
 */
public class ParentEditor {

    private final EditDriver driver;
    private boolean commitDisabled;

    public ParentEditor(EditDriver driver) {
        this.driver = driver;
    }

    public EditDriver getDriver() {
        return driver;
    }

    /**
     * With commits disabled a finished node's edits are dropped, and it has no tree.
     */
    public void setCommitFlag(boolean commitDisabled) {
        this.commitDisabled = commitDisabled;
    }

    /**
     * Closes the frames down to the node's root frame, writing their trees (or drops them with commits disabled).
     */
    public void complete() throws EditException {
        if (commitDisabled) {
            driver.reset();
        }
        while (driver.depth() > 1) {
            driver.closeFrame();
        }
    }

    /**
     * The tree of the node's root frame, or null when no frame is open.
     */
    public CommitHash getTree() throws EditException {
        return driver.depth() == 0 ? null : driver.currentTree();
    }
}
