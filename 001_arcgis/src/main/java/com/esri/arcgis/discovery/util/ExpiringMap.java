package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A modified ConcurrentHashMap that removes items from the map after the configured expiration time.
 * <p/>
 * A timer task that removes the entry with that key once the expiration time has passed is
 * scheduled upon each put(), putAll(), replace() and each putIfAbsent() that puts; it takes the
 * place of the key's pending task.
 *
 * @param <K>  the type of keys maintained by this map
 * @param <V>  the type of mapped values
 */
public class ExpiringMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private long expirationTimeInMillis = Long.MAX_VALUE;
    private MapElementPurgeListener<V> purgeListener = null;

    public interface MapElementPurgeListener<V> {
        public void onPurge(V removedItems);
    }

    private Timer timer;
    private final Map<K, TimerTask> tasks = new ConcurrentHashMap<K, TimerTask>();

    /**
     * Instantiate with configured expiration time and purge handler.
     *
     * @param expirationMillis the duration values should stay in the map in milliseconds
     * @param purgeListener the listener to notify when items are purged from the map
     */
    public ExpiringMap(long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        timer = new Timer(strings[0], true);
        configure(expirationMillis, purgeListener);
    }

    /**
     * Instantiate with configured expiration time and purge handler and capacity.
     * @param initialCapacity the capacity of the map
     * @param expirationMillis the duration values should stay in the map in milliseconds
     * @param purgeListener the listener to notify when items are purged from the map
     */
    public ExpiringMap(int initialCapacity, long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        super(initialCapacity);

        timer = new Timer(strings[5], true);
        configure(expirationMillis, purgeListener);
    }

    /**
     * Instantiate with configured expiration time and purge handler and capacity and load factor.
     *
     * @param initialCapacity the capacity of the map
     * @param loadFactor the load factor of the map
     * @param expirationMillis the duration values should stay in the map in milliseconds
     * @param purgeListener the listener to notify when items are purged from the map
     */
    public ExpiringMap(int initialCapacity, float loadFactor, long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        super(initialCapacity, loadFactor);

        timer = new Timer(strings[4], true);
        configure(expirationMillis, purgeListener);
    }

    /**
     * Instantiate with configured expiration time and purge handler and capacity and load factor.
     *
     * @param initialCapacity the capacity of the map
     * @param loadFactor the load factor of the map
     * @param concurrencyLevel not used
     * @param expirationMillis the duration values should stay in the map in milliseconds
     * @param purgeListener the listener to notify when items are purged from the map
     */
    public ExpiringMap(int initialCapacity, float loadFactor, int concurrencyLevel,
                       long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        super(initialCapacity, loadFactor);

        timer = new Timer(strings[3], true);
        configure(expirationMillis, purgeListener);
    }

    /**
     * Instantiate with a map, configured expiration time and purge handler.
     *
     * @param sourceMap the source map to use
     * @param expirationMillis the duration values should stay in the map in milliseconds
     * @param purgeListener the listener to notify when items are purged from the map
     */
    public ExpiringMap(Map<? extends K, ? extends V> sourceMap,  long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        timer = new Timer(strings[1], true);
        configure(expirationMillis, purgeListener);
        putAll(sourceMap);
    }

    @Override
    public V put(K key, V value) {
        V previous = super.put(key, value);
        timer.schedule(new ExpirationTask(key), expirationTimeInMillis);
        return previous;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);

        for (Map.Entry<? extends K, ? extends V> entry: m.entrySet()) {
            timer.schedule(new ExpirationTask(entry.getKey()), expirationTimeInMillis);
        }
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V previous = super.putIfAbsent(key, value);
        if (previous == null) {
            timer.schedule(new ExpirationTask(key), expirationTimeInMillis);
        }
        return previous;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        boolean replaced = super.replace(key, oldValue, newValue);

        if (replaced) {
            timer.schedule(new ExpirationTask(key), expirationTimeInMillis);
        }

        return replaced;
    }

    @Override
    public V replace(K key, V value) {
        V result = super.replace(key, value);
        timer.schedule(new ExpirationTask(key), expirationTimeInMillis);
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        tasks.clear();
        timer.cancel();
        timer = new Timer(strings[2], true);
    }

    /*
     * Class finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        timer.cancel();
        timer = null;
    }

    private void configure(long expirationMillis, MapElementPurgeListener<V> purgeListener) {
        if (expirationMillis < 0) {
            throw new IllegalArgumentException(CommonLogCode.EXP_TIME_POS_MSG.message());
        }

        this.expirationTimeInMillis = expirationMillis;
        this.purgeListener = purgeListener;
    }

    /**
     * Provides the implementation of the remove from the map
     * capabilities.
     *
     */
    private class ExpirationTask extends TimerTask {
        private static final String nullKeyMessage;
        private K key = null;

        // decodes the obfuscated message string
        static {
            char[] chars = "".toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            nullKeyMessage = new String(chars).intern();
        }

        public ExpirationTask(K keyToExpire) {
          if (keyToExpire == null) {
            throw new IllegalArgumentException(nullKeyMessage);
          }

          key = keyToExpire;
          // a newer task for the same key takes the place of the pending one
          TimerTask pending = tasks.put(key, this);
          if (pending != null) {
            pending.cancel();
          }
        }

        @Override
        public void run() {
            tasks.remove(key, this);
            V elem = ExpiringMap.this.remove(key);

            if ((elem != null) && (purgeListener != null)) {
                purgeListener.onPurge(elem);
            }
        }
    }

    public void shutdown() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private static final String[] strings;

    // decodes the obfuscated string table
    static {
        String[] decoded = new String[6];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        strings = decoded;
    }

    private static String decode(String key) {
        char[] chars = key.toCharArray();
        int m = chars.length;
        int j = 0;
        for (; m > j; j++) {
            swap(chars, j, j % 5);
        }
        return new String(chars).intern();
    }

    // XORs the character at index i with the key for position m
    private static void swap(char[] arr, int i, int m) {
        char temp = arr[i];
        int a = temp;
        int b = 0;
        switch (m) {
            case 0:
                b = 66;
                a ^= b;
                break;
            case 1:
                b = 81;
                a ^= b;
                break;
            case 2:
                b = 95;
                a ^= b;
                break;
            case 3:
                b = 81;
                a ^= b;
                break;
            default:
                b = 29;
                a ^= b;
                break;
        }

        arr[i] = (char)a;
    }
}
