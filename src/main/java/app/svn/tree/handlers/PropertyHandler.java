package app.svn.tree.handlers;

import app.model.NodeState;
import app.svn.tree.DeltaBuilder;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Sets or removes (null value) an entry's property, unless the config ignores it.
 */
public class PropertyHandler implements Handler {

    @Override
    public void changeProperty(DeltaBuilder builder, NodeState state, String name, SVNPropertyValue value) {
        if (DeltaBuilder.isIgnored(name, builder.getSource().getConfig())) {
            return;
        }
        if (value == null) {
            state.getProperties().remove(name);
        } else {
            state.getProperties().put(name, value);
        }
    }
}
