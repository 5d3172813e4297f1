/*
 * Returns the base node's own property map unchanged, ignoring the store and path.
 */
package app.drarerix;

import app.svn.ObjectStore;
import app.model.NodeState;

import java.util.Map;

class NoOpPropertyProvider implements PropertyProvider {
    public Map getProperties(ObjectStore store, String path, NodeState base) {
        return base.getProperties();
    }    
}
