package com.esri.arcgis.discovery.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An LRU (Least Recently Used) Thread-safe map. Once the map holds more than its maximum number of entries,
 * the eldest entry is dropped. It is best used for small data sets.
 */
public class LRUMap<K,V> implements Map<K,V>
{
  public static final int MAX_SIZE = 100;
  private Map<K,V> delegate = null;
  private int      maxSize  = MAX_SIZE;


  // Linked map that drops its eldest entry once it exceeds its bound
  private class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V> 
  {
      private int maxEntries = 100; // default value

      // Creates this map in access order with the max entries given
      BoundedLinkedMap(final int max) 
      {
          super(16, 0.75f, true);
          this.maxEntries = max;
      }

      @Override
      protected boolean removeEldestEntry(final Map.Entry<K,V> eldest)
      {
        return size() > this.maxEntries;
      }
  }  
  
  public LRUMap() 
  {
    this(MAX_SIZE);
  }
  
  public LRUMap(final int maxSize) 
  {
      this.delegate = Collections.synchronizedMap(new BoundedLinkedMap<K,V>(maxSize));
      this.maxSize = maxSize;
  }

  @Override
  public int size()
  {
    return this.delegate.size();
  }

  @Override
  public boolean isEmpty()
  {
    return this.delegate.isEmpty();
  }

  @Override
  public boolean containsKey(Object key)
  {
    return this.delegate.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value)
  {
    return this.delegate.containsValue(value);
  }

  @Override
  public V get(Object key)
  {
    return this.delegate.get(key);
  }

  @Override
  public V put(K key, V value)
  {
    return this.delegate.put(key, value);
  }

  @Override
  public V remove(Object key)
  {
    return this.delegate.remove(key);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m)
  {
    this.delegate.putAll(m);
  }

  @Override
  public void clear()
  {
    this.delegate.clear();
  }

  @Override
  public Set<K> keySet()
  {
    return this.delegate.keySet();
  }

  @Override
  public Collection<V> values()
  {
    return this.delegate.values();
  }

  @Override
  public Set<Entry<K, V>> entrySet()
  {
    return this.delegate.entrySet();
  }
  

}
