/*
 * Stores several values per key in a LinkedHashMap from each key to a LinkedList, so keys iterate
 * in first-insertion order and each key's values in the order they were added, with duplicates
 * kept. A separate counter, nEntries, tracks the total number of values: put, remove, both putAll
 * forms and clear update it alongside the map, so size() reads it directly while isEmpty scans the
 * lists. values, entries and toString work from fresh lists copied out of the map.
 */
package oracle.upgrade.commons.collect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import oracle.upgrade.commons.context.Constants;

public class MultimapLinkedList<K, V> implements Multimap<K, V>, Serializable {

    private static final long serialVersionUID = 8394673514428676660L;

    /**
     * Each key present maps to a non-null list, and remove never drops a key, so a list can be
     * left empty.
     */
    private final Map<K, Collection<V>> data;

    /**
     * Total number of values across all lists, kept by hand; for example put(a,1), put(a,2),
     * put(b,3) gives 3 while keySet holds 2 keys.
     */
    private int nEntries = 0;

    /**
     * Package-private, so code outside this package builds instances through create().
     */
    MultimapLinkedList() {
        data = new LinkedHashMap<K, Collection<V>>();
    }

    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<K, V>();
    }

    @Override
    public int size() {
        return nEntries;
    }

    @Override
    public boolean isEmpty() {
        // Counts values, not keys, so a key whose list was emptied by remove does not make this
        // false.
        for (Collection<V> c : data.values()) {
            if (!c.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsKey(final K key) {
        return data.containsKey(key);
    }

    @Override
    public boolean containsValue(final V value) {
        for (Entry<K, Collection<V>> e : data.entrySet()) {
            if (e.getValue().contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsEntry(final K key, final V value) {
        if (containsKey(key)) {
            return data.get(key).contains(value);
        }
        return false;
    }

    @Override
    public boolean put(final K key, final V value) {
        Collection<V> newColl = null;
        if (containsKey(key)) {
            newColl = data.get(key);
            newColl.add(value);
        } else {
            // Arrays.asList gives a fixed-size list, so its single value is copied into a
            // LinkedList that later puts can grow.
            newColl = new LinkedList<V>(Arrays.asList(value));
            data.put(key, newColl);
        }
        // Duplicates are stored rather than rejected, so every put adds one to the count and
        // returns true.
        nEntries++;
        return true;
    }

    @Override
    public boolean remove(final K key, final V value) {
        if (containsEntry(key, value)) {
            // Collection.remove drops only the first equal value, so a second copy of a duplicate
            // stays; the key stays even when its list becomes empty.
            data.get(key).remove(value);
            nEntries--;
            return true;
        }
        return false;
    }

    @Override
    public boolean putAll(final K key, final Collection<? extends V> values) {
        // The count grows by values.size() up front; with an empty collection the key is still
        // created, holding an empty list.
        nEntries += values.size();
        if (!containsKey(key)) {
            data.put(key, new LinkedList<V>());
        }
        data.get(key).addAll(values);
        return true;
    }

    @Override
    public boolean putAll(final Multimap<K, V> multimap) {
        // Adds the other multimap's size() once, then merges per key; a key new to this map gets
        // its own LinkedList built from the source's values.
        nEntries += multimap.size();
        for (final K k : multimap.keySet()) {
            final Collection<V> collection = multimap.values(k);
            if (containsKey(k)) {
                data.get(k).addAll(collection);
            } else {
                data.put(k, new LinkedList<V>(collection));
            }
        }
        return true;
    }

    @Override
    public void clear() {
        data.clear();
        nEntries = 0;
    }

    @Override
    public Set<K> keySet() {
        // Live key view in insertion order; it also lists keys whose value lists were emptied by
        // remove.
        return data.keySet();
    }

    @Override
    public List<V> values(final K key) {
        final List<V> values = new LinkedList<V>();
        if (!containsKey(key)) {
            return values;
        }
        // Returns a copy, so editing it leaves the stored list and nEntries unchanged; an unknown
        // key yields an empty list, not null.
        values.addAll(data.get(key));
        return values;
    }

    @Override
    public List<V> values() {
        final List<V> values = new LinkedList<V>();
        for (Entry<K, Collection<V>> e : data.entrySet()) {
            values.addAll(e.getValue());
        }
        return values;
    }

    @Override
    public List<Entry<K, V>> entries() {
        final List<Entry<K, V>> entries = new LinkedList<Entry<K, V>>();
        for (K k : keySet()) {
            for (V v : values(k)) {
                // Entries are built from copied value lists, so MEntry.setValue changes only the
                // returned entry, never this multimap.
                entries.add(new MEntry(k, v));
            }
        }
        return entries;
    }

    /**
     * Returns the backing map itself, not a copy. Changes made through it
     * are not reflected in the entry count of this multimap.
     * */
    @Override
    public Map<K, Collection<V>> createAsMap() {
        return data;
    }

    private final class MEntry implements Entry<K, V> {

        private final K key;
        private V value;

        MEntry(final K key, final V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(final V value) {
            final V old = this.value;
            this.value = value;
            return old;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (K k : this.keySet()) {
            // Prints one line per key in insertion order, for example a:[1, 2] then b:[3], each
            // ended by the platform line separator.
            sb.append(k).append(":").append(this.values(k))
                    .append(Constants.NEW_LINE);
        }
        return sb.toString();
    }
}
