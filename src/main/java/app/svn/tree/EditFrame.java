package app.svn.tree;

import app.error.EditException;
import app.model.CommitHash;
import app.model.NodeState;

/**
 * One directory being edited. Entries are worked on through a selection: select an entry by name, read or replace
 * its state, or open it as a child frame.
 */
public interface EditFrame {

    /**
     * Reads the directory's entries.
     */
    void prepare() throws EditException;

    /**
     * Selects the entry of that name; a missing one gets a new pending state (a directory until told otherwise).
     */
    void select(String name) throws EditException;

    NodeState getState();

    /**
     * Stores the selected state in the directory.
     */
    void flush() throws EditException;

    /**
     * A frame for the selected directory.
     */
    EditFrame openChild() throws EditException;

    /**
     * Writes the directory as a Git tree; empty directories are left out of it.
     */
    CommitHash writeTree() throws EditException;

    /**
     * Stores the state under its name and selects it.
     */
    void setState(NodeState state) throws EditException;

    void remove(String name) throws EditException;
}
