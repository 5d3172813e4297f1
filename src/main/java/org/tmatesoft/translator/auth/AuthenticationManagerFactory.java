/*
 * Contract for getting SVN authentication managers by key and for deriving that key from a ref.
 */
package org.tmatesoft.translator.auth;

import gitsvn.core.engine.lib.model.RefInfo;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public interface AuthenticationManagerFactory {

    public ISVNAuthenticationManager getAuthenticationManager(String key);

    public String getKey(RefInfo refInfo);
}
