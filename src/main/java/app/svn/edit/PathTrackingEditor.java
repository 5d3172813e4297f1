/*
 * Passes every Editor callback straight to the wrapped editor, except that the revision given to
 * openRoot and openDir first goes through mapRevision. Known paths are collected with addPath or
 * addKnownPath, both storing the normalized form. The base path, absolute-path mode and exclude
 * pattern setters decide how a callback path becomes the lookup key. Each mapping reads the set
 * and these fields at the moment of the call, so changes affect only later opens.
 */
package app.svn.edit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.svn.PathUtil;
import app.model.RepoNode;
import app.error.EditException;
import app.error.RevisionException;

/**
 * Forwards all calls to the wrapped editor; the revision of opened directories
 * that are not known is replaced by -1.
 */
public class PathTrackingEditor implements Editor {

  private final Editor wrapped;
  /**
   * Normalized paths whose directories keep their given revision; being a HashSet, duplicates
   * collapse into one entry.
   */
  private final Set<String> paths;
  /**
   * Null is treated as the empty base when joining.
   */
  private String basePath;
  private boolean absolutePaths;
  private String excludePattern;

  public PathTrackingEditor( Editor wrapped ) {
    this.wrapped = wrapped;
    paths = new HashSet<String>();
  }

  public void addPath( String path ) {
    paths.add( PathUtil.normalize( path ) );
  }

  public void addKnownPath( String path ) {
    paths.add( PathUtil.normalize( path ) );
  }

  public void startEdit( RepoNode node, String copyFromPath, long copyFromRevision )
    throws EditException
  {
    wrapped.startEdit( node, copyFromPath, copyFromRevision );
  }

  public void closeDir() throws EditException, IOException, SVNException {
    wrapped.closeDir();
  }

  public OutputStream textDeltaChunk( String path, SVNDiffWindow diffWindow )
    throws EditException, IOException, SVNException
  {
    return wrapped.textDeltaChunk( path, diffWindow );
  }

  public void closeFile( String path, String checksum )
    throws EditException, IOException, SVNException
  {
    wrapped.closeFile( path, checksum );
  }

  public void deleteEntry( String path, long revision )
    throws EditException, IOException, SVNException
  {
    wrapped.deleteEntry( path, revision );
  }

  public void absentFile( String path )
    throws EditException, IOException, SVNException
  {
    wrapped.absentFile( path );
  }

  public void changeFileProperty(
      String path, String name, SVNPropertyValue value )
    throws EditException, IOException, SVNException
  {
    wrapped.changeFileProperty( path, name, value );
  }

  public void openDir( String path, long revisionNo )
    throws EditException, IOException, SVNException
  {
    // Only directory opens and the root are remapped; openFile below passes its revision through
    // unchanged.
    revisionNo = mapRevision( path, revisionNo );
    wrapped.openDir( path, revisionNo );
  }

  public SVNCommitInfo closeEdit() throws EditException, IOException, SVNException {
    return wrapped.closeEdit();
  }

  public void openFile( String path, long revisionNo )
    throws EditException, IOException, SVNException
  {
    wrapped.openFile( path, revisionNo );
  }

  public void targetRevision( long revision )
      throws RevisionException, SVNException
  {
    wrapped.targetRevision( revision );
  }

  public void finishEntry( RepoNode repoNode ) throws EditException {
    wrapped.finishEntry( repoNode );
  }

  public void textDeltaEnd( String path )
      throws EditException, IOException, SVNException
  {
    wrapped.textDeltaEnd( path );
  }

  public void startEditAt( RepoNode node, long revision )
    throws EditException, SVNException
  {
    wrapped.startEditAt( node, revision );
  }

  public void openRoot( long revision )
    throws EditException, IOException, SVNException
  {
    // The root is mapped as the empty relative path, joined to the base path unless absolute paths
    // are on.
    wrapped.openRoot( mapRevision( "", revision ) );
  }

  public void finishEdit() throws EditException {
    wrapped.finishEdit();
  }

  public void addFile( String path, String copyFromPath, long revision )
    throws EditException, IOException, SVNException
  {
    wrapped.addFile( path, copyFromPath, revision );
  }

  public void changeDirProperty( String name, SVNPropertyValue value )
    throws EditException, IOException, SVNException
  {
    wrapped.changeDirProperty( name, value );
  }

  public void flush() throws EditException {
    wrapped.flush();
  }

  public void applyTextDelta( String path, String baseChecksum )
    throws EditException, IOException, SVNException
  {
    wrapped.applyTextDelta( path, baseChecksum );
  }

  public void absentDir( String path )
      throws EditException, IOException, SVNException
  {
    wrapped.absentDir( path );
  }

  public void abortEdit() throws EditException, IOException, SVNException {
    wrapped.abortEdit();
  }

  public void addDir( String path, String copyFromPath, long revision )
      throws EditException, IOException, SVNException
  {
    wrapped.addDir( path, copyFromPath, revision );
  }

  /**
   * Builds the lookup key, then picks the revision. E.g. openDir with revision 7 gives 7 when the
   * key was added and -1 when it was not.
   */
  private long mapRevision( String path, long revisionNo ) {
    // In absolute mode the callback path is the key as is; otherwise it is joined to the base
    // path. The key is not normalized here, so it matches only when it equals the normalized form
    // stored by addPath.
    String fullPath = absolutePaths ? path : PathUtil.join( basePath == null ? "" : basePath,path );
    long result;
    if( excludePattern != null && PathUtil.matches( fullPath, excludePattern, false ) ) {
      // Paths matching the pattern keep their revision
      result = revisionNo;
    } else {
      // A given -1 stays -1 even for a known path.
      result = revisionNo != -1 && paths.contains( fullPath ) ? revisionNo : -1;
    }
    return result;
  }

  public void setBasePath( String basePath ) {
    this.basePath = basePath;
  }

  public void setAbsolutePaths( boolean absolutePaths ) {
    this.absolutePaths = absolutePaths;
  }

  public void setExcludePattern( String excludePattern ) {
    this.excludePattern = excludePattern;
  }
}
