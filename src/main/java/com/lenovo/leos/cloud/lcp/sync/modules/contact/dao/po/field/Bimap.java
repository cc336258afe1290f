/*
 * Two-way lookup kept in two parallel lists, a key and its value sharing one index; each lookup
 * scans its list linearly.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import java.util.ArrayList;
import java.util.List;

public class Bimap<K, V> {
	private List<K> keys = new ArrayList<K>();
	private List<V> values = new ArrayList<V>();

	public void add(K k, V v) {
		int index0 = keys.indexOf(k);
		int index1 = values.indexOf(v);
		// New pairs are appended; a known key gets its value replaced only if the new value is
		// unused, a known value gets its key replaced likewise, and if both are already known
		// nothing changes.
		if (index0 < 0 && index1 < 0) {
			keys.add(k);
			values.add(v);
		} else if (index0 >= 0) {
			if (index1 < 0) {
				values.set(index0, v);
			}
		} else if (index1 >= 0) {
			if (index0 < 0) {
				keys.set(index1, k);
			}
		}
	}

	public V getV(K k) {
		int ii = keys.indexOf(k);
		if (ii < 0) {
			return null;
		}
		return values.get(ii);
	}

	public K getK(V v) {
		int ii = values.indexOf(v);
		if (ii < 0) {
			return null;
		}
		return keys.get(ii);
	}

}
