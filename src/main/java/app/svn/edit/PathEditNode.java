/*
 * Simple EditNode that records a path, whether the entry is a file, and whether it is added or
 * opened, plus an optional copy source. It replays itself on an Editor as the matching add or open
 * call, followed later by the matching close. Equality, hash and ordering all use the path alone.
 */
package app.svn.edit;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.error.EditException;

class PathEditNode implements EditNode {

  private final String path;
  private boolean file;
  private final boolean add;
  private final String copyPath;
  private final long copyRevision;

  /**
   * Without a copy source the copy path is null and the copy revision -1.
   */
  private PathEditNode( String path, boolean file, boolean add ) {
    this.path = path;
    this.file = file;
    this.add = add;
    this.copyPath = null;
    this.copyRevision = -1;
  }

  PathEditNode( String path, boolean file, boolean add, String copyPath, long copyRevision ) {
    this.path = path;
    this.file = file;
    this.add = add;
    this.copyPath = copyPath;
    this.copyRevision = copyRevision;
  }

  public String getPath() {
    return path;
  }

  public boolean isFile() {
    return file;
  }

  public boolean isDirectory() {
    return !file;
  }

  public String getCopyPath() {
    return copyPath;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  @Override
  public boolean equals( Object obj ) {
    boolean result = false;
    if( this == obj ) {
      result = true;
    } else if( obj != null && getClass() == obj.getClass() ) {
      PathEditNode other = ( PathEditNode )obj;
      if( !path.equals( other.path ) ) {
        result = false;
      } else {
        result = true;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // E.g. an added file at a/b prints "add file a/b".
    return (add ? "add" : "open" ) + (file ? " file " : " dir ") + path;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  /**
   * Adds pass the node's own copy source; opens pass parentRevision, e.g. an opened directory
   * under a parent at revision 12 becomes openDir(path, 12).
   */
  public void applyOpen( Editor editor, long parentRevision )
  throws EditException, IOException, SVNException
  {
    if( file ) {
      if( add ) {
        editor.addFile( path, copyPath, copyRevision );
      } else {
        editor.openFile( path, parentRevision );
      }
    } else {
      if( add ) {
        editor.addDir( path, copyPath, copyRevision );
      } else {
        editor.openDir( path, parentRevision );
      }
    }
  }

  public void applyNothing( Editor editor ) {
    // Nothing to apply.
  }

  /**
   * closeDir takes no path, so a directory closes whatever directory the editor has open; nodes
   * have to be closed in reverse order of opening.
   */
  public void closeEntry( Editor editor, String checksum )
  throws EditException, IOException, SVNException
  {
    if( file ) {
      editor.closeFile( path, checksum );
    } else {
      editor.closeDir();
    }
  }

  /**
   * The kind is not part of equality or hash, so changing it keeps the node findable in hashed
   * collections.
   */
  public void setFile( boolean file ) {
    this.file = file;
  }

  /**
   * A null other ranks below this node (result 1); otherwise plain String order, e.g. "a/b" before
   * "a/c".
   */
  public int compareToNode( EditNode other ) {
    int result =  0;
    if( other == null ) {
      result = 1;
    } else {
      result = path.compareTo( other.getPath() );
    }
    return result;
  }

  /**
   * An argument that is not an EditNode raises ClassCastException.
   */
  public int compareTo( Object other ) {
    return compareToNode( ( EditNode )other );
  }
}
