package pw.norbenix.sharedutils;

/**
 * Something whose running work can be asked to stop.
 */
public interface Stoppable {

    /**
     * Start stop process
     */
    void stop();

}
