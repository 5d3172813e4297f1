package app.svn.edit;

import app.model.CommitHash;

import java.util.ArrayList;
import java.util.List;

/**
 * How the parents of a fetched commit are chosen.
 */
public enum FetchMode {
    /**
     * The first and the second parent, when present.
     */
    TRACKING {
        public List<CommitHash> selectParents(CommitHash first, CommitHash second, List<CommitHash> previous) {
            final List<CommitHash> parents = new ArrayList<CommitHash>();
            for (CommitHash parent : new CommitHash[] {first, second}) {
                if (parent != null && !parents.contains(parent)) {
                    parents.add(parent);
                }
            }
            return parents;
        }
    },
    /**
     * The parents the driver collected.
     */
    PLAIN {
        public List<CommitHash> selectParents(CommitHash first, CommitHash second, List<CommitHash> previous) {
            return previous;
        }
    };

    public abstract List<CommitHash> selectParents(CommitHash first, CommitHash second, List<CommitHash> previous);
}
