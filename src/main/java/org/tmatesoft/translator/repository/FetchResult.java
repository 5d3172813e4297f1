package org.tmatesoft.translator.repository;

import app.svn.PostFetchHook;

/**
 * What a fetch starts from: the hook told of each commit it writes. Large files stay in Git and
 * revisions are translated one at a time, whatever the flag and the size say.
 */
public class FetchResult {

    private final PostFetchHook hook;

    public FetchResult(PostFetchHook hook, boolean lfsEnabled, int size) {
        this.hook = hook;
    }

    public PostFetchHook getHook() {
        return hook;
    }
}
