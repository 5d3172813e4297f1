/*
 * Names which way a sync runs: from Subversion into Git, or from Git into Subversion.
 */
package org.tmatesoft.translator.sync;

public enum SyncDirection {
    SVN_TO_GIT, GIT_TO_SVN
}
