package oracle.jsp.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;

/**
 * Tells its listeners when the heap runs low. It sets a collection usage threshold (the heap
 * still in use right after a garbage collection) at 85% of the maximum of each heap pool that
 * supports one, and passes the JVM's threshold notifications on to every listener.
 */
public class LowMemoryNotifier
{
    /** Share of a heap pool's maximum above which memory counts as low. */
    private static final double THRESHOLD = 0.85;

    private static LowMemoryNotifier instance = null;
    private static Logger traceLogger = TraceLogger.getLogger(LowMemoryNotifier.class);

    private final List<WeakReference<LowMemoryNotifiable>> listeners =
        new ArrayList<WeakReference<LowMemoryNotifiable>>();

    private LowMemoryNotifier()
    {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
        {
            long max = pool.getUsage().getMax();
            if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported()
                && max > 0)
            {
                pool.setCollectionUsageThreshold((long) (max * THRESHOLD));
            }
        }
        NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
        emitter.addNotificationListener(new NotificationListener()
            {
                public void handleNotification(Notification n, Object handback)
                {
                    if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(n.getType()))
                        notifyListeners();
                }
            }, null, null);
    }

    public static synchronized LowMemoryNotifier getInstance()
    {
        if (instance == null)
            instance = new LowMemoryNotifier();
        return instance;
    }

    /**
     * Adds a listener. It is held weakly, and dropped once its owner lets it go.
     */
    public void addListener(LowMemoryNotifiable listener)
    {
        synchronized (listeners)
        {
            listeners.add(new WeakReference<LowMemoryNotifiable>(listener));
        }
    }

    /**
     * Removes a listener, so that it is told of low memory no more.
     */
    public void removeListener(LowMemoryNotifiable listener)
    {
        synchronized (listeners)
        {
            for (Iterator<WeakReference<LowMemoryNotifiable>> it = listeners.iterator(); it.hasNext(); )
            {
                if (it.next().get() == listener)
                    it.remove();
            }
        }
    }

    private void notifyListeners()
    {
        List<LowMemoryNotifiable> live = new ArrayList<LowMemoryNotifiable>();
        synchronized (listeners)
        {
            for (Iterator<WeakReference<LowMemoryNotifiable>> it = listeners.iterator(); it.hasNext(); )
            {
                LowMemoryNotifiable listener = it.next().get();
                if (listener == null)
                    it.remove();
                else
                    live.add(listener);
            }
        }
        for (LowMemoryNotifiable listener : live)
        {
            if (traceLogger.isLoggable(Level.FINE))
                traceLogger.log(Level.FINE, "Low memory: notifying " + listener.getName());
            try
            {
                listener.memoryIsLow();
            }
            catch (RuntimeException e)
            {
                traceLogger.log(Level.WARNING, "Low-memory listener " + listener.getName() + " failed", e);
            }
        }
    }
}
