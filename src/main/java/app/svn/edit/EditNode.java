/*
 * Contract for one pending edit entry: its path, whether it is a file or a directory, and its copy
 * source. It also has the calls that replay it on an Editor as an open or add and later close it,
 * and it is ordered through Comparable.
 */
package app.svn.edit;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.error.EditException;

public interface EditNode extends Comparable {

  public String getPath();

  public boolean isFile();

  public boolean isDirectory();

  public String getCopyPath();

  public long getCopyRevision();

  public void applyOpen( Editor editor, long parentRevision )
    throws EditException, IOException, SVNException;

  public void applyNothing( Editor editor );

  public void closeEntry( Editor editor, String checksum )
    throws EditException, IOException, SVNException;

  public void setFile( boolean file );

}
