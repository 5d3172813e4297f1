package app.svn.tree.handlers;

import app.error.EditException;
import app.model.NodeState;
import app.svn.tree.DeltaBuilder;

import org.eclipse.jgit.lib.Constants;

/**
 * Writes a file's new text as a blob and makes it the entry's object.
 */
public class TextDeltaHandler implements Handler {

    @Override
    public void applyText(DeltaBuilder builder, NodeState state, byte[] text) throws EditException {
        state.setId(builder.getStore().insert(Constants.OBJ_BLOB, text));
        state.setFile(true);
    }
}
