/*
 * Keeps a many-to-many link between Adler keys and NameSize keys as two mirrored maps of sets, so
 * either side is found in one lookup. put and removeByAdlerKey update both maps together to keep
 * them mirror images. Only put is synchronized, and the getters hand out the live maps and sets,
 * so changes made through them bypass that mirroring.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * adler与NameSize的双向多对多映射
 * @param <Adler> adlerKey
 * @param <NameSize> NameSize键
 */
public class ImageAdlerHashMap<Adler,NameSize> implements Cloneable, Serializable{

	private static final long serialVersionUID = -9059799134940630387L;
	
	private Map<Adler,Set<NameSize>> adler2NameSize = new HashMap<Adler, Set<NameSize>>();
	
	private Map<NameSize,Set<Adler>> nameSize2Adler = new HashMap<NameSize,Set<Adler>>();

	public ImageAdlerHashMap() {
		super();
	}
	
	/**
	 * Adds ns to a's set and a to ns's set, creating either set on first use. Putting the same
	 * pair again changes nothing, because both sides are sets.
	 */
	public synchronized void put(Adler a,NameSize ns){
		Set<NameSize> s = adler2NameSize.get(a);
		if(s==null){
			s = new HashSet<NameSize>();
			adler2NameSize.put(a, s);
		}
		s.add(ns);
		
		Set<Adler> sa = nameSize2Adler.get(ns);
		if(sa==null){
			sa = new HashSet<Adler>();
			nameSize2Adler.put(ns, sa);
		}
		sa.add(a);
	}
	
	/**
	 * Returns null, not an empty set, for an unknown key; a set that is returned is the live one
	 * held in the map.
	 */
	public Set<Adler> getAdlerSetByNameSize(NameSize ns){
		return nameSize2Adler.get(ns);
	}
	
	public Set<NameSize> getNameSizeSetByAdler(Adler a){
		return adler2NameSize.get(a);
	}
	
	/**
	 * True when either map is empty. While only put and removeByAdlerKey change the maps, both are
	 * empty or both non-empty together.
	 */
	public boolean isEmpty() {
		return adler2NameSize.isEmpty() || nameSize2Adler.isEmpty();
	}

	public void clear(){
		adler2NameSize.clear();
		nameSize2Adler.clear();
	}

	
	public Map<Adler, Set<NameSize>> getAdler2NameSize() {
		return adler2NameSize;
	}

	public Map<NameSize, Set<Adler>> getNameSize2Adler() {
		return nameSize2Adler;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((adler2NameSize == null) ? 0 : adler2NameSize.hashCode());
		result = prime * result
				+ ((nameSize2Adler == null) ? 0 : nameSize2Adler.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		@SuppressWarnings("unchecked")
		ImageAdlerHashMap<Adler, NameSize> other = (ImageAdlerHashMap<Adler, NameSize>) obj;
		if (adler2NameSize == null) {
			if (other.adler2NameSize != null)
				return false;
		} else if (!adler2NameSize.equals(other.adler2NameSize))
			return false;
		if (nameSize2Adler == null) {
			if (other.nameSize2Adler != null)
				return false;
		} else if (!nameSize2Adler.equals(other.nameSize2Adler))
			return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageAdlerHashMap<Adler, NameSize> clone() {
	        ImageAdlerHashMap<Adler, NameSize> o = null;
	        try {
	            o = (ImageAdlerHashMap<Adler, NameSize>) super.clone();
	            // HashMap.clone is shallow, so the copy gets new outer maps but shares the inner
	            // sets. A put on a key that already exists then shows in both copies.
	            o.adler2NameSize = (Map<Adler, Set<NameSize>>) ((HashMap<Adler, Set<NameSize>>) adler2NameSize).clone();
	            o.nameSize2Adler = (Map<NameSize, Set<Adler>>) ((HashMap<NameSize, Set<Adler>>) nameSize2Adler).clone();
	        } catch (CloneNotSupportedException e) {
	            // The class implements Cloneable, so super.clone does not throw here; if it did,
	            // null would be returned.
	            e.printStackTrace();
	        }
	        return o;
	    }

	/**
	 * Removes the key from each linked NameSize's reverse set, dropping sets left empty. An unknown key changes
	 * nothing.
	 */
	public void removeByAdlerKey(String key) {
		// With pairs (A,n1), (A,n2) and (B,n1), removing A leaves n1 linked to {B}, drops n2
		// entirely and removes A.
		Set<NameSize> nsl = adler2NameSize.get(key);
		if(nsl != null){
			for(NameSize ns:nsl){
				Set<Adler> sa = nameSize2Adler.get(ns);
				if(sa != null){
					sa.remove(key);
					if(sa.isEmpty()){
						nameSize2Adler.remove(ns);
					}
				}
			}
			adler2NameSize.remove(key);
		}
	}

	/**
	 * Returns the live key set view; removing through it removes entries from adler2NameSize only,
	 * leaving nameSize2Adler untouched.
	 */
	public Set<Adler> getAllAdler() {
		return adler2NameSize.keySet();
	}

}
