package org.tmatesoft.translator.repository;

import app.svn.PostFetchHook;

/**
 * What a fetch starts from: the hook run on the refs it updates, whether large files go to LFS,
 * and how many revisions it translates per batch.
 */
public class FetchResult {

    private final PostFetchHook hook;
    private final boolean lfsEnabled;
    private final int size;

    public FetchResult(PostFetchHook hook, boolean lfsEnabled, int size) {
        this.hook = hook;
        this.lfsEnabled = lfsEnabled;
        this.size = size;
    }
}
