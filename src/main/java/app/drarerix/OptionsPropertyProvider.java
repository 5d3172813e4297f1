/*
 * Adds SVNKit auto-properties to a node's base properties. getProperties asks the ISVNOptions
 * which auto-properties apply to new File(path), drops names that DeltaBuilder.isIgnored rejects
 * under the Config, and lets the rest override base values of the same name. The two factories
 * differ only in where the options are read from.
 */
package app.drarerix;

import app.svn.ObjectStore;
import app.svn.tree.DeltaBuilder;
import app.model.Config;
import app.model.NodeState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

public class OptionsPropertyProvider implements PropertyProvider {
    private final ISVNOptions options;
    private final Config config;
    
    public static OptionsPropertyProvider create(Config config) {
        return new OptionsPropertyProvider(new DefaultSVNOptions(), config);
    }
    
    /**
     * Options are read from configDirectory rather than from the no-argument DefaultSVNOptions
     * setup.
     */
    public static OptionsPropertyProvider create(File configDirectory, Config config) {
        return new OptionsPropertyProvider(new DefaultSVNOptions(configDirectory, true), config);
    }
    
    public OptionsPropertyProvider(ISVNOptions options, Config config) {
        this.options = options;
        this.config = config;
    }
    
    public Map getProperties(ObjectStore store, String path, NodeState base) {
        Map props = base.getProperties();
        // A null target map is passed, so the properties come back as a new map; mergeProperties
        // accepts a null or empty result.
        Map<String, String> optionsProps = options.applyAutoProperties(new File(path), null);
        return mergeProperties(props, optionsProps);
    }
    
    private Map mergeProperties(Map left, Map<String, String> right) {
        if (right == null || right.size() == 0) {
            // With nothing to add, the base map itself is returned, not a copy.
            return left;
        }
        // Copying leaves the base map untouched; base entries survive unless an auto-property of
        // the same name replaces them.
        Map<String, SVNPropertyValue> mergedProps = new HashMap<String, SVNPropertyValue>(left);
        addProperties(mergedProps, right);
        return mergedProps;
    }
    
    private void addProperties(Map<String, SVNPropertyValue> props, Map<String, String> with) {
        for (Map.Entry<String, String> entry : with.entrySet()) {
            String propName = entry.getKey();
            String propValue = entry.getValue();
            // Ignored names are skipped, so a base value under such a name is kept as it was.
            if (!isIgnored(propName)) {
                props.put(propName, SVNPropertyValue.create(propValue));
            }
        }
    }

    private boolean isIgnored(String propName) {
        return DeltaBuilder.isIgnored(propName, config);
    }
}
