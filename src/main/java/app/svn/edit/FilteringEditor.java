/*
 * Wraps another Editor and forwards each callback only when the subclass's allowPath accepts the
 * path and no enclosing entry is being skipped. A rejected open or add (root, directory, file or
 * edit start) begins a skip on the EntryFilter. While skipping, every nested open or add begins
 * another skip, so each later closeDir, closeFile, finishEdit or closeEdit ends one, and the
 * wrapped editor sees open/close pairs only for accepted entries. Property changes and text deltas
 * get no path check of their own and follow the skip state of the enclosing entry.
 */
package app.svn.edit;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.model.RepoNode;
import app.error.EditException;
import app.error.RevisionException;

public abstract class FilteringEditor implements Editor {

  private final Editor wrapped;

  /**
   * Holds the skip state and starts as EntryFilter.DEFAULT; every skip check, begin and end goes
   * to whichever filter is current at the call.
   */
  private EntryFilter filter;

  /**
   * Decides acceptance per path; file is true only for file adds, file opens and absent files, and
   * the root is tested as the empty path.
   */
  protected abstract boolean allowPath( String path, boolean file );

  public FilteringEditor( Editor wrapped ) {
    this.wrapped = wrapped;
    this.filter = EntryFilter.DEFAULT;
  }

  /**
   * Replacing the filter between a skipped open and its close sends the matching endSkip to the
   * new filter rather than to the one that began the skip.
   */
  public void setFilter( EntryFilter filter ) {
    this.filter = filter;
  }

  public void startEdit( RepoNode node, String copyFromPath, long revision )
      throws EditException
  {
    // A start under an existing skip also begins a skip, so the matching finishEdit has one to
    // end.
    if( !filter.isSkipping() && allowPath( node.getPath(), false ) ) {
      wrapped.startEdit( node, copyFromPath, revision );
    } else {
      filter.beginSkip();
    }
  }

  public void startEditAt( RepoNode node, long revision )
      throws EditException, SVNException
  {
    if( !filter.isSkipping() && allowPath( node.getPath(), false ) ) {
      wrapped.startEditAt( node, revision );
    } else {
      filter.beginSkip();
    }
  }

  /**
   * After a skipped start, only one skip level is ended here; the wrapped editor never began it.
   */
  public void finishEdit() throws EditException {
    if( filter.isSkipping() ) {
      filter.endSkip();
    } else {
      wrapped.finishEdit();
    }
  }

  /**
   * Neither begins nor ends a skip; the call is simply dropped for rejected or skipped nodes.
   */
  public void finishEntry( RepoNode node ) throws EditException {
    if( !filter.isSkipping() && allowPath( node.getPath(), false ) ) {
      wrapped.finishEntry( node );
    }
  }

  /**
   * Forwarded regardless of the filter, like abortEdit.
   */
  public void targetRevision( long revision )
      throws RevisionException, SVNException
  {
    wrapped.targetRevision( revision );
  }

  public void openRoot( long revision )
      throws EditException, IOException, SVNException
  {
    // The root is checked as the empty path; rejecting it skips everything until its matching
    // close.
    if( !filter.isSkipping() && allowPath( "", false ) ) {
      wrapped.openRoot( revision );
    } else {
      filter.beginSkip();
    }
  }

  public void deleteEntry( String path, long revision )
    throws EditException, IOException, SVNException
  {
    // Deletes begin no skip because no close follows them.
    if( !filter.isSkipping() && allowPath( path, false ) ) {
      wrapped.deleteEntry( path, revision );
    }
  }

  /**
   * Absent entries are forwarded only for accepted paths outside a skipped entry; they have no close.
   */
  public void absentDir( String path ) throws EditException, IOException, SVNException {
    if( !filter.isSkipping() && allowPath( path, false ) ) {
      wrapped.absentDir( path );
    }
  }

  public void absentFile( String path ) throws EditException, IOException, SVNException {
    if( !filter.isSkipping() && allowPath( path, true ) ) {
      wrapped.absentFile( path );
    }
  }

  public void addDir( String path, String copyFromPath, long revision )
      throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() && allowPath( path, false ) ) {
      wrapped.addDir( path, copyFromPath, revision );
    } else {
      filter.beginSkip();

    }
  }

  public void openDir(  String path,  long revision )
      throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() && allowPath( path, false ) ) {
      wrapped.openDir( path, revision );
    } else {
      filter.beginSkip();
    }
  }

  public void changeDirProperty( String name, SVNPropertyValue value )
    throws EditException, IOException, SVNException
  {
    // No path is given, so the property belongs to the currently open directory and is dropped
    // whenever that directory or an ancestor was skipped.
    if( !filter.isSkipping() ) {
      wrapped.changeDirProperty( name, value );
    }
  }

  public void closeDir() throws EditException, IOException, SVNException {
    // Ends the skip begun by the rejected openDir, addDir or openRoot instead of closing an entry
    // the wrapped editor never opened.
    if( filter.isSkipping() ) {
      filter.endSkip();
    } else {
      wrapped.closeDir();
    }
  }

  public void addFile( String path, String copyFromPath, long revision )
    throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() && allowPath( path, true ) ) {
      wrapped.addFile( path, copyFromPath, revision );
    } else {
      filter.beginSkip();
    }
  }

  public void openFile( String path, long revision )
      throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() && allowPath( path, true ) ) {
      wrapped.openFile( path, revision );
    } else {
      filter.beginSkip();
    }
  }

  public void changeFileProperty(
      String path, String name, SVNPropertyValue value )
    throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() ) {
      wrapped.changeFileProperty( path, name, value );
    }
  }

  public void closeFile( String path, String textChecksum )
    throws EditException, IOException, SVNException
  {
    if( filter.isSkipping() ) {
      filter.endSkip();
    } else {
      wrapped.closeFile( path, textChecksum );
    }
  }

  public SVNCommitInfo closeEdit()
      throws EditException, IOException, SVNException
  {
    // A skipped edit yields no commit info.
    if( filter.isSkipping() ) {
      filter.endSkip();
      return null;
    }
    return wrapped.closeEdit();
  }

  public void abortEdit() throws EditException, IOException, SVNException {
    // Aborts reach the wrapped editor even in the middle of a skip.
    wrapped.abortEdit();
  }

  public void applyTextDelta( String path, String baseChecksum )
      throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() ) {
      wrapped.applyTextDelta( path, baseChecksum );
    }
  }

  public OutputStream textDeltaChunk( String path, SVNDiffWindow diffWindow )
    throws EditException, IOException, SVNException
  {
    // Callers get null instead of a stream while the file is skipped and have to handle it.
    if( filter.isSkipping() ) {
      return null;
    }
    return wrapped.textDeltaChunk( path, diffWindow );
  }

  public void textDeltaEnd( String path )
      throws EditException, IOException, SVNException
  {
    if( !filter.isSkipping() ) {
      wrapped.textDeltaEnd( path );
    }
  }
}
