package oracle.jsp.dms;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jsp.logger.JspMessageID;
import oracle.jsp.logger.JspMessages;
import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;

/**
 * Measures a phase, such as the servicing of a page, over all the requests that go through it.
 * Each thread starts and stops the phase for itself; starts may nest on one thread (a page that
 * includes itself, or the application phase around an include), and each stop closes the latest
 * start. The time of each completed phase goes to the trace log (level FINER).
 */
public class PhaseEvent
{
    private static Logger traceLogger = TraceLogger.getLogger(PhaseEvent.class);

    private final String name;

    private final ThreadLocal<Deque<Long>> starts = new ThreadLocal<Deque<Long>>()
    {
        protected Deque<Long> initialValue()
        {
            return new ArrayDeque<Long>();
        }
    };

    PhaseEvent(String name)
    {
        this.name = name;
    }

    /**
     * Starts the phase on the current thread.
     *
     * @throws DMSInconsistentUseException never for a plain start; declared so callers treat the
     *         pair alike
     */
    public void start() throws DMSInconsistentUseException
    {
        starts.get().push(Long.valueOf(System.nanoTime()));
    }

    /**
     * Stops the latest start of the phase on the current thread and records its time.
     *
     * @throws DMSInconsistentUseException if the current thread has no start to stop
     */
    public void stop() throws DMSInconsistentUseException
    {
        Deque<Long> stack = starts.get();
        if (stack.isEmpty())
            throw new DMSInconsistentUseException(name + ": "
                + JspMessages.getMessage(JspMessageID.DMS_NOT_STARTED, null));
        long elapsed = System.nanoTime() - stack.pop().longValue();
        if (traceLogger.isLoggable(Level.FINER))
            traceLogger.log(Level.FINER, name + " took " + (elapsed / 1000) + " microseconds");
    }
}
