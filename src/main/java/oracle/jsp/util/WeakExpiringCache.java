package oracle.jsp.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache whose values are held firmly only for a while after their last use. Once an entry has
 * not been used for the expiry time, its value is held only weakly: it is still returned while
 * the garbage collector leaves it, and the entry disappears once it is collected. Each use makes
 * the value firm again. Thread safe.
 */
public class WeakExpiringCache<K, V>
{
    private static class Entry<V>
    {
        V strong;
        final WeakReference<V> weak;
        long lastUsed;

        Entry(V value)
        {
            strong = value;
            weak = new WeakReference<V>(value);
            lastUsed = System.currentTimeMillis();
        }
    }

    private final long expiry;
    private final Map<K, Entry<V>> map = new HashMap<K, Entry<V>>();
    private long lastSweep = System.currentTimeMillis();

    /**
     * @param expiry milliseconds after its last use for which a value is held firmly
     */
    public WeakExpiringCache(long expiry)
    {
        this.expiry = expiry;
    }

    /**
     * The value stored under key, or null if there is none or it has been collected.
     */
    public synchronized V get(K key)
    {
        sweep();
        Entry<V> entry = map.get(key);
        if (entry == null)
            return null;
        V value = entry.weak.get();
        if (value == null)
        {
            map.remove(key);
            return null;
        }
        entry.strong = value;
        entry.lastUsed = System.currentTimeMillis();
        return value;
    }

    public synchronized void put(K key, V value)
    {
        sweep();
        if (value == null)
            map.remove(key);
        else
            map.put(key, new Entry<V>(value));
    }

    /**
     * Loosens the hold on values unused for the expiry time and drops the entries whose values
     * are gone. Runs at most once per expiry time.
     */
    private void sweep()
    {
        long now = System.currentTimeMillis();
        if (now - lastSweep < expiry)
            return;
        lastSweep = now;
        for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); )
        {
            Entry<V> entry = it.next();
            if (now - entry.lastUsed >= expiry)
                entry.strong = null;
            if (entry.strong == null && entry.weak.get() == null)
                it.remove();
        }
    }
}
