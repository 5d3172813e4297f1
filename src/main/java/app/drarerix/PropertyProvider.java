/*
 * Computes a path's properties from its base node; DEFAULT passes the base properties through.
 */
package app.drarerix;

import app.svn.ObjectStore;
import app.model.NodeState;

import java.util.Map;

public interface PropertyProvider {
    Map getProperties(ObjectStore store, String path, NodeState base);
    
    PropertyProvider DEFAULT = new NoOpPropertyProvider();
}
