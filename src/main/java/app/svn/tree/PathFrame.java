package app.svn.tree;

import app.error.EditException;
import app.model.CommitHash;
import app.model.NodeState;
import app.svn.PathUtil;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A frame at a path of the node being edited: it passes file texts and property changes of the selected entry
 * to the delta builder's handlers, and everything else to the directory it wraps.
 */
public class PathFrame implements EditFrame {

    private final EditFrame frame;
    private final DeltaBuilder builder;
    private final String path;

    /**
     * @param root whether this is the node's own frame; the driver passes true for it
     */
    public PathFrame(EditFrame frame, DeltaBuilder builder, String path, boolean root) {
        this.frame = frame;
        this.builder = builder;
        this.path = path;
    }

    public void applyText(byte[] text) throws EditException {
        final NodeState state = getState();
        builder.applyText(PathUtil.join(path, state.getName()), state, text);
        setState(state);
    }

    public void changeProperty(String name, SVNPropertyValue value) throws EditException {
        final NodeState state = getState();
        builder.changeProperty(state, name, value);
        setState(state);
    }

    public void prepare() throws EditException {
        frame.prepare();
    }

    public void select(String name) throws EditException {
        frame.select(name);
    }

    public NodeState getState() {
        return frame.getState();
    }

    public void flush() throws EditException {
        frame.flush();
    }

    public EditFrame openChild() throws EditException {
        return new PathFrame(frame.openChild(), builder, PathUtil.join(path, getState().getName()), false);
    }

    public CommitHash writeTree() throws EditException {
        return frame.writeTree();
    }

    public void setState(NodeState state) throws EditException {
        frame.setState(state);
    }

    public void remove(String name) throws EditException {
        frame.remove(name);
    }
}
