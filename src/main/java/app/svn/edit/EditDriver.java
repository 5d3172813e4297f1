package app.svn.edit;

import app.svn.DebugLog;
import app.svn.BranchSource;
import app.svn.ObjectStore;
import app.svn.PathUtil;
import app.svn.tree.DeltaBuilder;
import app.svn.tree.EditFrame;
import app.svn.tree.PathFrame;
import app.svn.tree.RemoteDiffHandler;
import app.svn.tree.RootEditor;
import app.svn.tree.handlers.CopyHandler;
import app.svn.tree.handlers.ExternalsHandler;
import app.svn.tree.handlers.HandlerFactory;
import app.svn.tree.handlers.MergeHandler;
import app.svn.tree.handlers.PropertyHandler;
import app.svn.tree.handlers.PruneHandler;
import app.svn.tree.handlers.SwitchHandler;
import app.svn.tree.handlers.TextDeltaHandler;
import app.svn.tree.handlers.TreeWalker;
import app.model.CommitHash;
import app.model.NodeState;
import app.model.RepoNode;
import app.error.EditException;
import app.drarerix.RulePropertyProvider;

import java.util.Stack;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Keeps a stack of edit frames, one per opened path, on top of a root frame
 * that is built either from the tree of a commit or from scratch.
 */
public class EditDriver {
    private final BranchSource remoteSource;
    private final ObjectStore treeStore;
    private final boolean useCheckout;
    private final boolean useSwitch;
    private final boolean useMerge;
    private final boolean useValidation;
    private final boolean useRelocate;
    /**
     * frames and pathNames are pushed and popped together; the bottom entry is the root frame with
     * path "".
     */
    private final Stack<EditFrame> frames;
    private final Stack<String> pathNames;
    private DeltaBuilder currentHandler;
    private final HandlerFactory handlerFactory;
    private RulePropertyProvider propertyProvider;
    private boolean keepOpen;

    public EditDriver(ObjectStore treeStore, BranchSource remoteSource,
                      boolean useCheckout, boolean useMerge, boolean useValidation,
                      boolean useSwitch, boolean useRelocate, HandlerFactory handlerFactory) {
        this.treeStore = treeStore;
        this.remoteSource = remoteSource;
        this.useCheckout = useCheckout;
        this.useMerge = useMerge;
        this.useValidation = useValidation;
        this.useSwitch = useSwitch;
        this.useRelocate = useRelocate;
        this.handlerFactory = handlerFactory;
        frames = new Stack<EditFrame>();
        pathNames = new Stack<String>();
    }

    public boolean isAtRoot() {
        // This is true when only the root frame is open.
        return depth() == 1;
    }

    /**
     * Returns the current frame.
     */
    public EditFrame peekFrame() {
        return frames.peek();
    }

    public EditFrame parentFrame() {
        DebugLog.assertTrue(frames.size() > 0);
        // At the root, the root frame is its own parent; at least one frame is required.
        if (frames.size() == 1) { // we are at the top
            return frames.peek();
        } else {
            return frames.get(frames.size() - 2);
        }
    }

    public void setPropertyProvider(RulePropertyProvider propertyProvider) {
        this.propertyProvider = propertyProvider;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * Opens the root frame from the tree that the remote source has for the
     * node at the given revision, or an empty root frame if there is none.
     */
    public EditFrame openNode(RepoNode from, long fromRev,
                              RepoNode node, long revision) throws EditException {
        // commitAt may give null, and then an empty root frame is built.
        CommitHash commit = remoteSource.branch(node.getRef()).commitAt(revision);
        openFromTree(commit, from, fromRev, node, revision);
        EditFrame frame = frames.peek();
        frame.prepare();
        return frame;
    }

    /**
     * Opens the node bound to the branch and descends along the branch path
     * relative to that node.
     */
    public EditFrame openBranch(RepoNode from, long fromRev,
                                String branch, long revision) throws EditException {
        RepoNode node = remoteSource.getConfig().getLayout().findNode(branch);
        if (node == null)
            throw new EditException("Cannot compute branch binding for " + branch + " for remote " + remoteSource.getName());
        EditFrame frame = openNode(from, fromRev, node, revision);

        // Each segment pushes one frame. With an empty relative path the root frame stays current
        // and is prepared a second time.
        for (String path : PathUtil.split(node.relativePath(branch))) {
            frame = openPath(path);
        }
        frame.prepare();
        return frame;
    }

    public EditFrame openRootNode(RepoNode node, long baseRevision,
                                  RepoNode remoteNode, long remoteRevision) throws EditException {
        // The stack is not cleared here, so the new root frame is pushed above any frames already
        // open.
        pushRootFrame(node, baseRevision, remoteNode, remoteRevision);
        EditFrame frame = frames.peek();
        frame.prepare();
        return frame;
    }

    /**
     * Opens nested node relative to the current edit frame by the path
     * relative to that frame.
     */
    public EditFrame openPath(String path) throws EditException {
        EditFrame frame = frames.peek();
        frame.select(path);
        // Pending changes of the current frame are flushed before its child is opened.
        if (frame.getState().isPending()) {
            frame.flush();
        }
        EditFrame next = frame.openChild();
        frames.push(next);
        pathNames.push(path);
        return next;
    }

    public void closeFrame() throws EditException {
        // A frame must remain below the one closed; closing the root empties the stack, and the
        // peek below throws EmptyStackException.
        String myPath = pathNames.pop();
        EditFrame oldFrame = frames.pop(); // finish the frame
        CommitHash tree = oldFrame.writeTree();

        // append parent's state with this frame's state
        NodeState state = frames.peek().getState();
        state.setId(tree);
        state.setName(myPath);
        frames.peek().setState(state);
    }

    public CommitHash currentTree() throws EditException {
        return frames.peek().writeTree();
    }

    public int depth() {
        return frames.size();
    }

    public void reset() {
        // The current handler is not disposed here; cleanup does that.
        frames.clear();
        pathNames.clear();
    }

    /**
     * Cleanup whatever can be disposed
     */
    public void cleanup() {
        // Only the handler of the most recently built session is held, so only that one is
        // disposed.
        if (currentHandler != null) {
            currentHandler.dispose();
        }
    }

    /**
     * Opens the root frame from the tree of some commit, or an empty root
     * frame if no commit is given.
     */
    private void openFromTree(CommitHash commit, RepoNode from, long fromRev,
                              RepoNode node, long revision) throws EditException {
        // either create root frame or open the tree of the commit
        frames.clear();
        // commit is null when the branch has no commit at the revision.
        if (commit != null) {
            ObjectId treeId = treeStore.lookupCommit(commit).getTree();
            openFromId(treeId, from, fromRev, node, revision);
        } else {
            pushRootFrame(from, fromRev, node, revision);
        }
    }

    private void pushRootFrame(RepoNode from, long fromRev,
                               RepoNode node, long revision) throws EditException {
        EditFrame rootFrame = RootEditor.createEmpty(treeStore);
        currentHandler = createRootSession(from, fromRev, node, revision);
        frames.push(new PathFrame(rootFrame, currentHandler, "", true));
        pathNames.push("");
    }

    private DeltaBuilder createRootSession(RepoNode from, long fromRev, RepoNode node,
                                           long revision) throws EditException {
        TreeWalker walker = handlerFactory.createWalker(from);
        walker.setRevision(fromRev);
        currentHandler = new DeltaBuilder(treeStore, remoteSource, handlerFactory, walker, node, revision);
        // The root session also passes from and fromRev as the target, so RemoteDiffHandler
        // targets the source node; createSession passes node and revision.
        currentHandler = attachHandlers(from, fromRev, from, fromRev, walker, currentHandler);
        return currentHandler;
    }

    private DeltaBuilder createSession(RepoNode from, long fromRev, RepoNode node,
                                       long revision) throws EditException {
        TreeWalker walker = handlerFactory.createWalker(from);
        walker.setRevision(fromRev);
        currentHandler = new DeltaBuilder(treeStore, remoteSource, handlerFactory, walker, node, revision);
        currentHandler = attachHandlers(from, fromRev, node, revision, walker, currentHandler);
        return currentHandler;
    }

    private DeltaBuilder attachHandlers(RepoNode from, long fromRev, RepoNode node, long revision, TreeWalker walker, DeltaBuilder handler) throws EditException {
        // Handlers are added in a fixed order: the three base handlers always, then the optional
        // ones by flag, and the property provider last.
        handler.addHandler(new TextDeltaHandler());
        handler.addHandler(new PropertyHandler());
        handler.addHandler(new CopyHandler(treeStore));

        if (useCheckout) {
            handler.addHandler(new PruneHandler(treeStore));
        }

        if (useMerge) {
            handler.addHandler(new SwitchHandler(treeStore, remoteSource, from));
        }

        if (useValidation) {
            // These handlers get this builder's walker.
            handler.addHandler(new ExternalsHandler(treeStore, handler.getWalker()));
        }
        if (useSwitch) {
            handler.addHandler(new MergeHandler(treeStore, handler.getWalker(),
                    handler.getSource()));
        }
        if (useRelocate) {
            handler.addHandler(new RemoteDiffHandler(walker, handlerFactory.createTarget(node, revision)));
        }
        // propertyProvider and keepOpen are read only when a session is built; changing them later
        // affects only later sessions.
        if (propertyProvider != null) {
            handler.setPropertyProvider(propertyProvider);
        }
        handler.setKeepOpen(keepOpen);
        return handler;
    }

    private void openFromId(ObjectId tree, RepoNode from, long fromRev, RepoNode node, long revision) throws EditException {
        // A commit without a tree id falls back to an empty root frame.
        if (tree == null) {
            pushRootFrame(from, fromRev, node, revision);
        } else {
            RootEditor rootFrame = new RootEditor(treeStore, CommitHash.fromId(tree));
            currentHandler = createSession(from, fromRev, node, revision);
            frames.push(new PathFrame(rootFrame, currentHandler, "", true));
            pathNames.push("");
        }
    }
}
