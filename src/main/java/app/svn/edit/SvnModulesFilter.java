/*
 * Accepts every path except exactly ".gitsvnextmodules", whatever the node or kind.
 */
package app.svn.edit;

import app.model.RepoNode;

public class SvnModulesFilter extends EntryFilter {

  @Override
  public boolean acceptPath( RepoNode repoNode, String path, boolean file ) {
    return !".gitsvnextmodules".equals( path );
  }
}
