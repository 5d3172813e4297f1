/*
 * Overlays fixed property values on a node's base properties for paths that match PathPattern
 * rules. Rules apply in insertion order, so a later rule setting the same name wins. EMPTY never
 * gets a rule here; EOL_NATIVE gets one in the static initializer.
 */
package app.drarerix;

import app.svn.ObjectStore;
import app.delta.pattern.PathPattern;
import app.model.NodeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class RulePropertyProvider implements PropertyProvider {
    public static final RulePropertyProvider EMPTY = new RulePropertyProvider();
    public static final RulePropertyProvider EOL_NATIVE = new RulePropertyProvider();
    
    private final List<PropertyRule> rules = new ArrayList<PropertyRule>();
    
    static {
        EOL_NATIVE.addRule(new PathPattern("*"), "svn:eol-style", SVNPropertyValue.create("native"));
    }
    
    public Map getProperties(ObjectStore store, String path, NodeState base) {
        // Without rules, the base map itself is returned, not a copy.
        if (rules.size() == 0) {
            return base.getProperties();
        }
        // Rule values go into a copy, so the base node's map is never changed.
        Map result = new HashMap();
        result.putAll(base.getProperties());
        for (Iterator<PropertyRule> iterator = rules.iterator(); iterator.hasNext();) {
            PropertyRule rule = iterator.next();
            if (rule.getPattern().matches(path)) {
                result.put(rule.getName(), rule.getValue());
            }
        }
        return result;
    }
    
    /**
     * Returns the live list, so changes made through it affect this provider, including the shared
     * constants.
     */
    public List getRules() {
        return rules;
    }
    
    public void addRule(PathPattern pattern, String name, SVNPropertyValue value) {
        rules.add(new PropertyRule(pattern, name, value));
    }
}
