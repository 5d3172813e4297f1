package app.model;

/**
 * Counts the file texts received during a fetch.
 */
public class ReceivedFileStats {

    private long count;

    public void received() {
        count++;
    }

    /**
     * The number of the file being received: the count so far.
     */
    public long current() {
        return count;
    }

    public long getCount() {
        return count;
    }
}
