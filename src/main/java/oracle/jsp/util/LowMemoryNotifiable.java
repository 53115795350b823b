package oracle.jsp.util;

/**
 * A listener of LowMemoryNotifier. The notifier holds its listeners weakly, so the listener's
 * owner must keep a reference to it for as long as it wants to hear.
 */
public interface LowMemoryNotifiable
{
    /**
     * A name for log messages.
     */
    String getName();

    /**
     * Called, on the notifier's thread, when heap use has crossed the low-memory threshold.
     */
    void memoryIsLow();
}
