package app.svn.edit;

import app.error.EditException;
import app.model.RepoNode;

/**
 * Filters the chain's edits with an entry filter that it adds to the chain's skip tracker: the chain skips what
 * the filter rejects, and this editor asks the tracker again with the path relative to the current node, so a
 * rejected path that the chain forwards (an absent entry) stops here.
 */
public class EntryFilteringEditor extends FilteringEditor {

    private final Editor wrapped;
    private final EditorChain chain;

    public EntryFilteringEditor(Editor wrapped, EditorChain chain, EntryFilter filter) {
        super(wrapped);
        this.wrapped = wrapped;
        this.chain = chain;
        setFilter(filter);
        chain.getSkipper().add(filter);
    }

    protected boolean allowPath(String path, boolean file) {
        final RepoNode node = chain.getCurrentNode();
        return !chain.getSkipper().shouldSkip(node, node == null ? path : node.relativePath(path), file);
    }

    public void flush() throws EditException {
        wrapped.flush();
    }
}
