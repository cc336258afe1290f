/*
 * Pairs keys with values by shared index in two parallel lists; each lookup is a linear indexOf
 * search that returns null when nothing matches.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import java.util.ArrayList;
import java.util.List;

class Bimap<K, V> {
	private List<K> ks;
	private List<V> vs;
	
	public Bimap() {
		ks = new ArrayList<K>();
		vs = new ArrayList<V>();
	}
	
	/**
	 * A known key with a new value replaces that key's value, and a new key with a known value
	 * replaces that value's key. If both are already known, nothing changes.
	 */
	public void add(final K k, final V v) {
		int kpos = ks.indexOf(k);
		int vpos = vs.indexOf(v);
		if(kpos < 0 && vpos < 0) {
			ks.add(k);
			vs.add(v);
		} else if(kpos >= 0) {
			if(vpos < 0)
				vs.set(kpos, v);
		} else if(vpos >= 0 && kpos < 0){
			ks.set(vpos, k);
		}
	}
	
	public V getV(final K k) {
		int kpos = ks.indexOf(k);
		return kpos < 0 ? null : vs.get(kpos);
	}
	
	public K getK(final V v) {
		int vpos = vs.indexOf(v);
		return vpos < 0 ? null : ks.get(vpos);
	}
}
