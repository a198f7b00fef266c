package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A map that holds several values under one key.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Multimap<K, V> {

    /**
     * Total number of values across all keys.
     */
    int size();

    boolean isEmpty();

    boolean containsKey(K key);

    boolean containsValue(V value);

    boolean containsEntry(K key, V value);

    /**
     * Adds the value under the key.
     */
    boolean put(K key, V value);

    /**
     * Removes one occurrence of the value under the key.
     */
    boolean remove(K key, V value);

    boolean putAll(K key, Collection<? extends V> values);

    boolean putAll(Multimap<K, V> multimap);

    void clear();

    Set<K> keySet();

    /**
     * The values under the key; empty for an unknown key.
     */
    List<V> values(K key);

    /**
     * All values of all keys.
     */
    List<V> values();

    List<Entry<K, V>> entries();

    Map<K, Collection<V>> createAsMap();
}
