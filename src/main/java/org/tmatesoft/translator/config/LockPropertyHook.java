/*
 * An edit callback that sets one directory property on each directory the editor opens through
 * openDir or adds through addDir. Root, file, delete and close events leave the editor untouched.
 * LOCK is the only instance; its property name is the environment prefix plus ":lock", and its
 * value is null.
 */
package org.tmatesoft.translator.config;

import app.error.EditException;
import gitsvn.lib.core.repo.model.EditCallback;
import app.svn.edit.Editor;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.Environment;

class LockPropertyHook implements EditCallback {

    /**
     * The name is built once, at class load, from Environment.current(); with prefix "x" it
     * becomes "x:lock".
     */
    public static final LockPropertyHook LOCK = new LockPropertyHook(Environment.current().getPrefix() + ":lock", null);
    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    /**
     * Private, so LOCK is the only instance that can exist.
     */
    private LockPropertyHook(String propertyName, SVNPropertyValue propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    /**
     * openRoot does nothing, so only directories that reach openDir or addDir receive the
     * property.
     */
    public void openRoot(Editor editor, String path) {
    }

    public void openDir(Editor editor, String path) throws EditException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void closeDir(Editor editor, String path) {
    }

    public void addDir(Editor editor, String path) throws EditException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void deleteEntry(Editor editor, String path) {
    }

    public void addFile(Editor editor, String path) {
    }

    public void openFile(Editor editor, String path) {
    }

    public void closeFile(Editor editor, String path) {
    }
}
