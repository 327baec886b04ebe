package ac.vpn.androidapp.utils;

import java.util.AbstractMap;
import java.util.Map;

/** A key and value pair, e.g. a protocol and one of its ports. */
public class ImplementedEntry<K, V> extends AbstractMap.SimpleEntry<K, V> implements Map.Entry<K, V> {

    public ImplementedEntry(K key, V value) {
        super(key, value);
    }
}
