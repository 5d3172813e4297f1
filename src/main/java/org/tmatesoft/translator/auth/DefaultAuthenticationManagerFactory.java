/*
 * Implements the factory with one fixed key given at construction. Each lookup with a non-null key
 * builds a StoredAuthenticationManager over the shared SVN auth directory.
 */
package org.tmatesoft.translator.auth;

import gitsvn.core.engine.lib.model.RefInfo;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public class DefaultAuthenticationManagerFactory implements AuthenticationManagerFactory {

    public static DefaultAuthenticationManagerFactory create(File svnAuthDir, String authKey) {
        return new DefaultAuthenticationManagerFactory(svnAuthDir, authKey);
    }

    private final File svnAuthDir;
    private final String authKey;

    public DefaultAuthenticationManagerFactory(File svnAuthDir, String authKey) {
        this.svnAuthDir = svnAuthDir;
        this.authKey = authKey;
    }

    public ISVNAuthenticationManager getAuthenticationManager(String key) {
        // A null key yields no manager, and each call creates a new instance rather than returning
        // a cached one.
        return key != null ? new StoredAuthenticationManager(svnAuthDir, key) : null;
    }

    public String getKey(RefInfo refInfo) {
        return this.authKey;
    }
}
