/*
 * Keeps keys and values paired one to one in two HashMaps, one from key to value and one from
 * value to key, so either side can be looked up directly. Writes go through put, removeByKey or
 * removeByValue, which update both maps together so that each key has one value and each value one
 * key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 双向HASHMAP，可以通过KEY的值查出VALUE块，也可以通过VALUE的值找到KEY的值
 */
public class DuplexHashMap<K, V> implements Cloneable, Serializable{

    private static final long serialVersionUID = -6022901027419138327L;
    private Map<K, V> k2vMap = new HashMap<K, V>();
    private Map<V, K> v2kMap = new HashMap<V, K>();

    /**
     * 存放数据，存放时先删除已存在的key的值块，
     * 再删除已存在的value的值块
     * @param key
     * @param value
     */
    public void put(K key, V value) {
        // Clearing both old pairs first keeps the maps one to one: with 1→"a" and 2→"b" stored,
        // put(1, "b") drops both pairs and leaves only 1→"b", so size falls from 2 to 1.
        removeByKey(key);
        removeByValue(value);
        
        k2vMap.put(key, value);
        v2kMap.put(value, key);
    }

    /**
     * 根据key查找value值块
     * @param key
     * @return
     */
    public V getValue(K key) {
        return k2vMap.get(key);
    }

    /**
     * 根据value查找key值块
     * @param value
     * @return
     */
    public K getKey(V value) {
        return v2kMap.get(value);
    }

    /**
     * map中是否存在这个值块
     * @param key
     * @return
     */
    public boolean containsKey(K key) {
        return k2vMap.containsKey(key);
    }

    /**
     * map中是否存在这个值块
     * @param value
     * @return
     */
    public boolean containsValue(V value) {
        return v2kMap.containsKey(value);
    }

    /**
     * 根据key删除值块
     * @param key
     * @return
     */
    public V removeByKey(K key) {
        V v = k2vMap.remove(key);
        if (null != v) {
            v2kMap.remove(v);
        }
        
        return v;
    }
    
    /**
     * 根据value删除值块
     * @param value
     * @return
     */
    public K removeByValue(V value){
    	K k = v2kMap.remove(value);
    	if(null != k){
    		k2vMap.remove(k);
    	}
    	return k;
    }

    /**
     * 值块数量
     * @return
     */
    public int size() {
        return v2kMap.size();
    }

    /**
     * 清空所有值块
     */
    public void clear() {
        v2kMap.clear();
        k2vMap.clear();
    }

    /**
     * key-value对应的map
     * @return
     */
    public Map<K, V> keyMap() {
        // Returns the live internal map; edits made through it are not mirrored in the
        // value-to-key map, so the pairing can drift.
        return k2vMap;
    }

    /**
     * value-key对应的map
     * @return
     */
    public Map<V, K> valueMap() {
        return v2kMap;
    }
    
	//clone时同时复制内部的两个map
    @Override
    public DuplexHashMap<K, V> clone() throws CloneNotSupportedException {
    	DuplexHashMap<K,V> clone = null;
    	try {
			clone = (DuplexHashMap<K, V>) super.clone();
			// Each HashMap is shallow-copied so the clone and this map can be changed apart, while
			// the key and value objects stay shared.
			clone.k2vMap = (Map<K, V>) ((HashMap<K, V>) this.k2vMap).clone();
			clone.v2kMap = (Map<V, K>) ((HashMap<V, K>) this.v2kMap).clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone; 
    }
}
