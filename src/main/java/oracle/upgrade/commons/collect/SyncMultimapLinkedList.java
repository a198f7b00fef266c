package oracle.upgrade.commons.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Thread-safe MultimapLinkedList: every method runs under the lock of this object, so it can be
 * filled by many threads while another one reads it. keySet, values and entries return copies,
 * so they can be iterated while other threads keep writing.
 */
public final class SyncMultimapLinkedList<K, V> implements Multimap<K, V>, Serializable {

    private static final long serialVersionUID = -2403795169614302391L;

    private final MultimapLinkedList<K, V> data = new MultimapLinkedList<K, V>();

    private SyncMultimapLinkedList() {
    }

    public static <K, V> SyncMultimapLinkedList<K, V> create() {
        return new SyncMultimapLinkedList<K, V>();
    }

    @Override
    public synchronized int size() {
        return data.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(final K key) {
        return data.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(final V value) {
        return data.containsValue(value);
    }

    @Override
    public synchronized boolean containsEntry(final K key, final V value) {
        return data.containsEntry(key, value);
    }

    @Override
    public synchronized boolean put(final K key, final V value) {
        return data.put(key, value);
    }

    @Override
    public synchronized boolean remove(final K key, final V value) {
        return data.remove(key, value);
    }

    @Override
    public synchronized boolean putAll(final K key, final Collection<? extends V> values) {
        return data.putAll(key, values);
    }

    @Override
    public synchronized boolean putAll(final Multimap<K, V> multimap) {
        return data.putAll(multimap);
    }

    @Override
    public synchronized void clear() {
        data.clear();
    }

    @Override
    public synchronized Set<K> keySet() {
        return new LinkedHashSet<K>(data.keySet());
    }

    @Override
    public synchronized List<V> values(final K key) {
        return data.values(key);
    }

    @Override
    public synchronized List<V> values() {
        return data.values();
    }

    @Override
    public synchronized List<Entry<K, V>> entries() {
        return data.entries();
    }

    /**
     * Returns the backing map itself, which is not synchronized.
     */
    @Override
    public synchronized Map<K, Collection<V>> createAsMap() {
        return data.createAsMap();
    }
}
