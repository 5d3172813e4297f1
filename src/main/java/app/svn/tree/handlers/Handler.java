package app.svn.tree.handlers;

import app.error.EditException;
import app.model.NodeState;
import app.svn.tree.DeltaBuilder;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Takes part in building a node's tree: a handler acts on the edits it cares about and ignores the rest.
 */
public interface Handler {

    default void applyText(DeltaBuilder builder, NodeState state, byte[] text) throws EditException {
    }

    default void changeProperty(DeltaBuilder builder, NodeState state, String name, SVNPropertyValue value) {
    }
}
