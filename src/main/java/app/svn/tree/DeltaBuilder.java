package app.svn.tree;

import app.drarerix.PropertyProvider;
import app.error.EditException;
import app.model.Config;
import app.model.NodeState;
import app.model.RepoNode;
import app.svn.BranchSource;
import app.svn.ObjectStore;
import app.svn.tree.handlers.Handler;
import app.svn.tree.handlers.HandlerFactory;
import app.svn.tree.handlers.TreeWalker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Builds the tree changes of one node from the edits it receives: each file text and property change goes to
 * every handler in the order they were added; a property provider then adds the properties it gives.
 */
public class DeltaBuilder {

    private final ObjectStore store;
    private final BranchSource source;
    private final TreeWalker walker;
    private final List<Handler> handlers = new ArrayList<Handler>();
    private PropertyProvider provider;
    private boolean keepOpen;

    public DeltaBuilder(ObjectStore store, BranchSource source, HandlerFactory factory, TreeWalker walker, RepoNode node, long revision) {
        this.store = store;
        this.source = source;
        this.walker = walker;
    }

    /**
     * A property is ignored when the config names it as not translated.
     */
    public static boolean isIgnored(String propertyName, Config config) {
        return config != null && config.isIgnoredProperty(propertyName);
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public void setPropertyProvider(PropertyProvider provider) {
        this.provider = provider;
    }

    public void applyText(String path, NodeState state, byte[] text) throws EditException {
        for (Handler handler : handlers) {
            handler.applyText(this, state, text);
        }
        if (provider != null) {
            final Map properties = provider.getProperties(store, path, state);
            if (properties != state.getProperties()) {
                state.getProperties().putAll(properties);
            }
        }
    }

    public void changeProperty(NodeState state, String name, SVNPropertyValue value) {
        for (Handler handler : handlers) {
            handler.changeProperty(this, state, name, value);
        }
    }

    public ObjectStore getStore() {
        return store;
    }

    public TreeWalker getWalker() {
        return walker;
    }

    public BranchSource getSource() {
        return source;
    }

    /**
     * Once the handlers are no longer needed they are dropped, unless the builder is kept open.
     */
    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public void dispose() {
        if (!keepOpen) {
            handlers.clear();
        }
    }
}
