package oracle.jsp.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that removes its own stale entries. An entry is idle once it has not been read or
 * written for the timeout; of the idle entries at most idleEntryCount (the most recently used
 * ones) are kept. The map also keeps at most maxEntryCount entries, dropping the least recently
 * used ones first. The delegate decides whether an entry may go at all (an entry in use stays)
 * and is told of each entry removed this way. Clean-up runs along with the map's own methods,
 * so no thread is needed.
 * <p>
 * All methods synchronize on the cache, so callers may also lock on it to iterate.
 */
public class ExpiringCache<K, V> extends AbstractMap<K, V> implements Map<K, V>
{
    /**
     * Decides for the cache which entries may be removed, and hears of their removal.
     */
    public interface ExpiringCacheDelegate<V>
    {
        /**
         * Whether a stale or surplus value may be removed now.
         */
        boolean shouldDeleteValue(V value);

        /**
         * Called after the cache has removed a value on its own.
         */
        void valueDeleted(V value);
    }

    private static class Holder<V>
    {
        V value;
        long lastAccessed;

        Holder(V value)
        {
            this.value = value;
            this.lastAccessed = System.currentTimeMillis();
        }
    }

    private final long timeout;
    private final int idleEntryCount;
    private final int maxEntryCount;
    private final ExpiringCacheDelegate<V> delegate;
    private final long cleanupInterval;
    private long lastCleanup = System.currentTimeMillis();

    // Access order: the eldest (least recently used) entry comes first.
    private final LinkedHashMap<K, Holder<V>> map = new LinkedHashMap<K, Holder<V>>(16, 0.75f, true);

    private final Set<Map.Entry<K, V>> entrySet = new EntrySet();

    /**
     * @param timeout milliseconds without use after which an entry is idle; 0 or less never
     * @param idleEntryCount how many idle entries may stay; below 0 all of them
     * @param maxEntryCount the most entries the cache holds; 0 or less without limit
     * @param delegate consulted before, and told after, each removal by the cache
     */
    public ExpiringCache(int timeout, int idleEntryCount, int maxEntryCount,
                         ExpiringCacheDelegate<V> delegate)
    {
        this.timeout = timeout;
        this.idleEntryCount = idleEntryCount;
        this.maxEntryCount = maxEntryCount;
        this.delegate = delegate;
        this.cleanupInterval = (timeout > 0) ? Math.max(timeout / 4, 1) : Long.MAX_VALUE;
    }

    public synchronized V get(Object key)
    {
        cleanup(false);
        Holder<V> holder = map.get(key);
        if (holder == null)
            return null;
        holder.lastAccessed = System.currentTimeMillis();
        return holder.value;
    }

    public synchronized V put(K key, V value)
    {
        Holder<V> old = map.put(key, new Holder<V>(value));
        cleanup(maxEntryCount > 0 && map.size() > maxEntryCount);
        return (old == null) ? null : old.value;
    }

    public synchronized V remove(Object key)
    {
        Holder<V> old = map.remove(key);
        return (old == null) ? null : old.value;
    }

    public synchronized boolean containsKey(Object key)
    {
        cleanup(false);
        return map.containsKey(key);
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized void clear()
    {
        map.clear();
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        return entrySet;
    }

    /**
     * Removes idle entries beyond idleEntryCount and entries beyond maxEntryCount, least
     * recently used first, as far as the delegate lets them go. Runs at most once per quarter of
     * the timeout unless forced.
     */
    private void cleanup(boolean force)
    {
        long now = System.currentTimeMillis();
        if (!force && now - lastCleanup < cleanupInterval)
            return;
        lastCleanup = now;

        List<Map.Entry<K, Holder<V>>> idle = new ArrayList<Map.Entry<K, Holder<V>>>();
        List<Map.Entry<K, Holder<V>>> removable = new ArrayList<Map.Entry<K, Holder<V>>>();
        for (Map.Entry<K, Holder<V>> e : map.entrySet())
        {
            Holder<V> holder = e.getValue();
            if (delegate != null && !delegate.shouldDeleteValue(holder.value))
                continue;
            removable.add(e);
            if (timeout > 0 && now - holder.lastAccessed > timeout)
                idle.add(e);
        }

        List<K> keys = new ArrayList<K>();
        if (idleEntryCount >= 0)
        {
            for (int i = 0; i < idle.size() - idleEntryCount; i++)
                keys.add(idle.get(i).getKey());
        }
        if (maxEntryCount > 0)
        {
            int excess = map.size() - keys.size() - maxEntryCount;
            for (int i = 0; i < removable.size() && excess > 0; i++)
            {
                K key = removable.get(i).getKey();
                if (!keys.contains(key))
                {
                    keys.add(key);
                    excess--;
                }
            }
        }

        List<V> deleted = new ArrayList<V>(keys.size());
        for (K key : keys)
        {
            Holder<V> holder = map.remove(key);
            if (holder != null)
                deleted.add(holder.value);
        }
        if (delegate != null)
        {
            for (V value : deleted)
                delegate.valueDeleted(value);
        }
    }

    /**
     * Live view of the entries, in least recently used order. Iterating does not count as use.
     */
    private class EntrySet extends AbstractSet<Map.Entry<K, V>>
    {
        public int size()
        {
            return ExpiringCache.this.size();
        }

        public Iterator<Map.Entry<K, V>> iterator()
        {
            final Iterator<Map.Entry<K, Holder<V>>> it = map.entrySet().iterator();
            return new Iterator<Map.Entry<K, V>>()
            {
                public boolean hasNext()
                {
                    return it.hasNext();
                }

                public Map.Entry<K, V> next()
                {
                    final Map.Entry<K, Holder<V>> e = it.next();
                    return new Map.Entry<K, V>()
                    {
                        public K getKey()
                        {
                            return e.getKey();
                        }

                        public V getValue()
                        {
                            return e.getValue().value;
                        }

                        public V setValue(V value)
                        {
                            V old = e.getValue().value;
                            e.getValue().value = value;
                            return old;
                        }
                    };
                }

                public void remove()
                {
                    it.remove();
                }
            };
        }
    }
}
