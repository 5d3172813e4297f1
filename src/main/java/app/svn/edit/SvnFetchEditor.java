/*
 * Receives the edit for one revision of one branch node and turns it into a git commit. startEdit
 * or startEditAt hands the edit to the DeltaDriver and remembers the node; finishEdit completes
 * the ParentEditor and calls fetchCommit. fetchCommit picks parents, then writes a new commit,
 * reuses the single parent, or takes a commit preset by the PostFetchHook. The result is applied
 * to the branch's change set, optionally tagged, reported to the FetchListener and recorded in the
 * branch history. setRevisionContext has to precede the start calls, since logging and every later
 * step read that shared context.
 */
package app.svn.edit;

import app.svn.NodeInfo;
import app.svn.ObjectStore;
import app.svn.BranchSource;
import app.svn.CommitInfo;
import app.svn.PostFetchHook;
import app.svn.RevisionContext;
import app.svn.BranchHistory;
import app.svn.DiffBuilder;
import app.svn.DebugLog;
import app.svn.tree.EmptyCommitFactory;
import app.git.ChangeApplier;
import app.svn.ChangeSet;
import app.model.ReceivedFileStats;
import app.model.RepoNode;
import app.model.CommitHash;
import gitsvn.core.engine.lib.model.RefInfo;
import app.git.FetchListener;
import app.error.EditException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class SvnFetchEditor extends EditorBase implements ApplyingEditor, EditCallbacks {

  private final ParentEditor parent;
  private final DeltaDriver deltaDriver;
  private final ObjectStore objectStore;
  private final BranchSource branchSource;
  private final boolean tagEnabled;
  private final ReceivedFileStats receivedStats;

  private RevisionContext revisionContext;
  private RepoNode repoNode;
  /**
   * Commit produced by the last finishEdit; each start call resets it to null.
   */
  private CommitHash lastCommit;
  private long lastRevision;
  /**
   * Used together with lastRevision to supply the parents for exactly that revision instead of the
   * driver's.
   */
  private Collection<CommitHash> knownCommits;
  private FetchMode fetchMode;
  private FetchListener listener;
  /**
   * When set, all change applications are delegated to it instead of being applied to the store
   * here.
   */
  private ApplyingEditor nextEditor;
  private DiffBuilder diffBuilder;
  private ChangeFilter changeFilter;
  private PostFetchHook fetchHook;

  public SvnFetchEditor(
    ParentEditor parent, ObjectStore objectStore, BranchSource branchSource,
    FetchMode fetchMode, DeltaDriver deltaDriver, boolean tagEnabled,
    ReceivedFileStats receivedStats)
  {
    super( deltaDriver );
    this.objectStore = objectStore;
    this.branchSource = branchSource;
    this.parent = parent;
    this.fetchMode = fetchMode;
    this.deltaDriver = deltaDriver;
    this.tagEnabled = tagEnabled;
    this.receivedStats = receivedStats;
    this.listener = FetchListener.NONE;
    this.lastRevision = -1;
    this.diffBuilder = DiffBuilder.DEFAULT;
    this.changeFilter = ChangeFilter.DEFAULT;
    this.fetchHook = PostFetchHook.DEFAULT;
  }

  public SvnFetchEditor(
    ParentEditor parent, ObjectStore objectStore, BranchSource branchSource, boolean tracking,
    String authorEncoding, boolean tagEnabled, ReceivedFileStats receivedStats)
  {
    // Tracking picks FetchMode.TRACKING with a TrackingFetch driver, otherwise PLAIN with a
    // PlainFetch; both drivers are built from the same parent, store, source and author encoding.
    this(parent, objectStore, branchSource,
         tracking ? FetchMode.TRACKING : FetchMode.PLAIN,
         tracking ? new TrackingFetch( parent, objectStore, branchSource, authorEncoding )
                  : new PlainFetch( parent, objectStore, branchSource, authorEncoding ),
         tagEnabled, receivedStats);
  }

  public CommitHash getLastCommit() {
    return lastCommit;
  }

  public void setFetchStrategy(FetchMode fetchStrategy) {
    this.fetchMode = fetchStrategy;
  }

  public FetchMode getFetchStrategy() {
    return fetchMode;
  }

  public void setCommitFlag(boolean commitDisabled) {
    this.parent.setCommitFlag(commitDisabled);
  }

  public void setKnownCommits(Collection<CommitHash> knownCommits) {
    this.knownCommits = knownCommits;
  }

  public void setLastRevision(long lastRevision) {
    this.lastRevision = lastRevision;
  }

  public void setRevisionContext( RevisionContext revisionContext ) {
    // Shared with the delta driver so both read the same revision, author and changes.
    deltaDriver.setRevisionContext( revisionContext );
    this.revisionContext = revisionContext;
  }

  public void setDiffBuilder( DiffBuilder diffBuilder ) {
    this.diffBuilder = diffBuilder;
  }

  public void setChangeFilter( ChangeFilter changeFilter ) {
    this.changeFilter = changeFilter;
  }

  public void setFetchHook( PostFetchHook fetchHook ) {
    this.fetchHook = fetchHook;
  }

  @Override
  public void targetRevision( long revision ) {
    // Nothing to do.
  }

  // ApplyingEditor Implementation
  ///////////////////////////////

  public void applyChanges(
    ObjectStore objectStore, ChangeSet change )
  throws EditException
  {
    // Without a next editor the change is applied and then stored as a change set, whereas
    // applyChangesWithCommit flushes the store after applying.
    if( nextEditor != null ) {
      nextEditor.applyChanges( objectStore, change );
    } else {
      ChangeApplier.apply( objectStore, change );
      objectStore.storeChangeSet( change );
    }
  }

  public void applyChangesWithCommit(
    ObjectStore objectStore, ChangeSet change, CommitHash commit, boolean cache )
  throws EditException
  {
    if( nextEditor != null ) {
      nextEditor.applyChangesWithCommit( objectStore, change, commit, cache );
    } else {
      ChangeApplier.applyWithCommit( objectStore, change, commit, cache );
      objectStore.flush();
    }
  }

  @Override
  public void startEdit( RepoNode node, String copyFromPath, long copyFromRevision )
  throws EditException
  {
    deltaDriver.startEdit( node, copyFromPath, copyFromRevision  );
    repoNode = node;
    logFetching();
    lastCommit = null;
  }

  @Override
  public void finishEntry( RepoNode repoNode ) throws EditException
  {
    // For a writable store this first re-applies the branch's state before this revision: e.g. at
    // revision 42 it takes the commit recorded for 41 and, if there is one, builds a diff from the
    // revision findRevision(41, 1) returns and applies it with that commit, cached. The node's own
    // change set is applied in every case.
    if( !objectStore.isReadOnly() ) {
      long newRevision = revisionContext.getRevision();
      BranchHistory branch = branchSource.getHistory( repoNode.getChangeSet() );
      CommitHash currentHash = branch.getCommit( newRevision - 1 );
      if( currentHash != null ) {
        long currentRevision = branch.findRevision( newRevision - 1, 1 );
        ChangeSet change
          = diffBuilder.build( branchSource.getConfig().getLayout(), repoNode, currentRevision );
        applyChangesWithCommit( objectStore, change, currentHash, true );
      }
    }
    applyChanges( objectStore, repoNode.getChangeSet() );
  }

  @Override
  public SVNCommitInfo closeEdit() {
    return null;
  }

  @Override
  public void changeDirProperty(
    String name, SVNPropertyValue value )
  throws EditException, IOException, SVNException
  {
    deltaDriver.changeDirProperty( name, value );
  }

  @Override
  public void startEditAt( RepoNode node, long baseRevision )
  throws EditException, SVNException
  {
    deltaDriver.startEditAt( node, baseRevision );
    repoNode = node;
    logFetching();
    lastCommit = null;
  }

  @Override
  public void finishEdit() throws EditException {
    // The order matters: the driver finishes first, then parent.complete, and only then is the
    // parent's tree read for the commit.
    deltaDriver.finishEdit();
    parent.complete();
    fetchCommit( parent.getTree() );
  }

  public void setNextEditor( ApplyingEditor nextEditor ) {
    this.nextEditor = nextEditor;
  }

  public void setListener( FetchListener listener ) {
    this.listener = listener;
  }

  private void fetchCommit( CommitHash tree ) throws EditException {
    // An edit that produced no tree gets an empty one from EmptyCommitFactory, so a commit can
    // still be written.
    if( tree == null ) {
      tree = new EmptyCommitFactory().create( objectStore );
    }
    // The first fetch into an initial store for this root gets no parents.
    List<CommitHash> parents = objectStore.isInitial(branchSource.getRoot() )
                 ? Collections.emptyList()
                 : collectParents( revisionContext.getRevision() );
    boolean inCurrentBranch = isCurrentBranch( branchSource, repoNode );
    // Reuse is possible only for an added or replaced directory whose single parent already has
    // the same tree.
    boolean reuseCommit = canReuseCommit( repoNode, revisionContext, parents, tree );
    // A reusable commit is still written when the change filter asks for one.
    boolean createCommit = !reuseCommit || changeFilter.accept( objectStore, branchSource, repoNode, repoNode.getChangeSet(), parents, inCurrentBranch );
    // A preset commit from the hook takes precedence over both writing and reuse; it is only
    // registered with the commit writer, not written.
    CommitHash presetCommit = fetchHook == null
                     ? null
                     : fetchHook.lookup( repoNode, revisionContext.getRevision() );
    if( presetCommit != null ) {
      lastCommit = presetCommit;
      RefInfo refInfo = revisionContext.getRefResolver().resolve( repoNode.getPath(), false );
      CommitInfo commitInfo = new CommitInfo( refInfo, revisionContext.getRevision(), revisionContext.getTimestamp() );
      objectStore.getCommitWriter().register( lastCommit, commitInfo );
    } else if( createCommit ) {
      CommitBuilder commitBuilder = new CommitBuilder();
      commitBuilder.setTreeId( CommitHash.toObjectId( tree ) );
      // The author also serves as committer, and the parent ids keep the order chosen by
      // collectParents.
      commitBuilder.setAuthor( revisionContext.getAuthor() );
      commitBuilder.setCommitter( revisionContext.getAuthor() );
      ObjectId[] parentIds = new ObjectId[ parents.size() ];
      for( int i = 0; i < parentIds.length; i++ ) {
        parentIds[ i ] = parents.get( i ).getObjectId();
      }
      commitBuilder.setParentIds( parentIds );
      RefInfo refInfo = revisionContext.getRefResolver().resolve( repoNode.getPath(), false );
      CommitInfo commitInfo = new CommitInfo( refInfo, revisionContext.getRevision(), revisionContext.getTimestamp() );
      lastCommit = objectStore.getCommitWriter().write( commitBuilder, revisionContext.getMessage(), commitInfo );
    } else {
      // Reached only when reuseCommit is true, which requires exactly one parent.
      lastCommit = parents.get( 0 );
    }
    DebugLog.get().debug(    "fetched: hash = " + lastCommit
        + ", branch = " + repoNode.getChangeSet()
        + ", revision = " + revisionContext.getRevision() );
    BranchHistory branch = branchSource.getHistory( repoNode.getChangeSet() );
    // Runs before the new commit is applied, so a recorded branch commit missing from the parents
    // is applied first, with caching off.
    fetchMissingParent( repoNode, branch, revisionContext.getRevision(), parents );
    applyChangesWithCommit( objectStore, repoNode.getChangeSet(), lastCommit, true );
    // Only nodes inside the layout's current branch are tagged, and the branch ref change is
    // applied with the tag object's hash.
    if( tagEnabled && inCurrentBranch ) {
      CommitHash tagHash = createTag( lastCommit, reuseCommit, createCommit, parents );
      ChangeSet change = resolveBranchRef( branchSource, repoNode );
      applyChangesWithCommit( objectStore, change, tagHash, true );
    }
    listener.fetched( lastCommit, repoNode, revisionContext.getRevision() );
    // For an initial store the branch history is cleared before the new revision is recorded.
    if( objectStore.isInitial( branchSource.getRoot() ) ) {
      branch.clear();
    }
    branch.put( lastCommit, revisionContext.getRevision() );
    // The hook hears about its own preset commit only after the history is updated.
    if( fetchHook != null && presetCommit != null) {
      fetchHook.fetched( presetCommit, repoNode, revisionContext.getRevision() );
    }
    // Cleared after each fetch, so the next start call has to set it again before finishEdit.
    repoNode = null;
  }

  private CommitHash createTag( CommitHash commit,
    boolean reuseCommit, boolean createCommit, List<CommitHash> parents ) throws EditException
  {
    // The tag is named after the branch change set and carries the revision's message and author.
    CommitHash subject = selectCommit( commit, reuseCommit, createCommit, parents );
    TagBuilder builder = new TagBuilder();
    builder.setMessage( revisionContext.getMessage() );
    builder.setObjectId( subject.getObjectId(), Constants.OBJ_COMMIT );
    builder.setTagger( revisionContext.getAuthor() );
    builder.setTag( repoNode.getChangeSet().getName() );
    return objectStore.writeTag( builder );
  }

  private CommitHash selectCommit(
    CommitHash commit, boolean reuseCommit, boolean createCommit, List<CommitHash> parents )
  {
    CommitHash result = commit;
    // When a reusable commit was still written because the filter asked for it, the tag points to
    // the single parent instead, e.g. parents [P] and new commit C give a tag on P.
    if( createCommit && reuseCommit ) {
      DebugLog.assertEquals( 1, parents.size() );
      result = parents.get( 0 );
    }
    return result;
  }

  private boolean canReuseCommit(
    RepoNode node, RevisionContext context, List<CommitHash> parents, CommitHash tree )
  throws EditException
  {
    NodeInfo nodeInfo = context.getChanges().get( node.getPath() );
    boolean result = false;
    if( nodeInfo != null && nodeInfo.isDirectory() && ( nodeInfo.isAdded() || nodeInfo.isReplaced() ) ) {
      // Exactly one parent, whose tree must be identical to the new tree.
      if( parents.size() == 1 ) {
        CommitHash parent = parents.get( 0 );
        CommitHash parentTree = objectStore.getTree( parent );
        if( tree.equals( parentTree ) ) {
          result = true;
        }
      }
    }
    return result;
  }

  private void fetchMissingParent(
    RepoNode node, BranchHistory branch, long revision, List<CommitHash> parents )
    throws EditException
  {
    // Looks up the branch revision returned for revision - 1; -1, or a revision with no recorded
    // commit, means there is nothing to apply.
    long parentRevision = branch.findRevision( revision - 1, 0 );
    if( parentRevision == -1 )
      return;
    CommitHash parentCommit = branch.getCommit( parentRevision );
    if( parentCommit == null )
      return;
    boolean foundParent = false;
    for( Iterator<CommitHash> iterator = parents.iterator(); iterator.hasNext(); ) {
      CommitHash parent = iterator.next();
      if( parent.equals( parentCommit ) ) {
        foundParent = true;
      }
    }
    // Only when the recorded commit is not among the chosen parents is a diff at that revision
    // applied, with caching off.
    if( !foundParent ) {
      ChangeSet change = diffBuilder.build( branchSource.getConfig().getLayout(), node, parentRevision );
      applyChangesWithCommit( objectStore, change, parentCommit, false );
    }
  }

  private List<CommitHash> collectParents( long revision ) {
    CommitHash firstParent = deltaDriver.getFirstParent();
    CommitHash secondParent = deltaDriver.getSecondParent();
    List<CommitHash> previousCommits;
    // Known commits apply only to the exact revision set through setLastRevision, and they are
    // copied into a fresh list.
    if( knownCommits != null && lastRevision == revision ) {
      previousCommits = new ArrayList<CommitHash>();
      previousCommits.addAll( knownCommits );
    } else {
      previousCommits = deltaDriver.getParents();
    }
    // The fetch mode makes the final choice from the driver's first and second parents and these
    // candidates.
    return fetchMode.selectParents( firstParent, secondParent, previousCommits );
  }

  private void logFetching() {
    DebugLog.get().info( "fetching: branch = " + repoNode.getChangeSet()
                                + ", revision = " + revisionContext.getRevision()
                                + ", receivedFileCount=" + receivedStats.getCount() );
  }

  private static boolean isCurrentBranch( BranchSource branchSource, RepoNode repoNode ) {
    RepoNode currentBranch = branchSource.getConfig().getLayout().getCurrentBranch();
    return currentBranch != null && currentBranch.contains( repoNode.getPath() );
  }

  private static ChangeSet resolveBranchRef( BranchSource branchSource, RepoNode repoNode ) {
    // Called only after isCurrentBranch held, so the current branch is non-null; requireNonNull
    // also guards the ref name.
    RepoNode currentBranch = ( RepoNode )DebugLog.requireNonNull( branchSource.getConfig().getLayout().getCurrentBranch() );
    String refName = ( String )DebugLog.requireNonNull( currentBranch.toRefName( repoNode.getPath() ) );
    return ChangeSet.of( refName );
  }

}
