// Stand-in for the Subversion client library's commit result; the project only passes it along.
package org.tmatesoft.svn.core;

public class SVNCommitInfo {
}
