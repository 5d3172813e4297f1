package org.tmatesoft.translator.util;

import org.tmatesoft.translator.sync.SyncDirection;

/**
 * What a sync run translated.
 */
public class SyncResult {

    private final SyncDirection direction;
    private int translated;

    public SyncResult(SyncDirection direction) {
        this.direction = direction;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public void addTranslated(int count) {
        translated += count;
    }

    public int getTranslated() {
        return translated;
    }
}
