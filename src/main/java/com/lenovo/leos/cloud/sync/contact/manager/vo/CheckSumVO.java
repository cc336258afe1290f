/*
 * Holds one contact's local cid, server sid, two-part checksum and photo count; equality and
 * hashing use only the alger and crc pair, so contacts with matching checksums collide as map
 * keys.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;

import java.io.Serializable;

/**
 * The Value Object of  Checksum.
 *
 */
public class CheckSumVO implements Serializable{

	private static final long serialVersionUID = -8048247521002453542L;
	
	/**
	 * local contact id
	 */
	public int cid;
	/**
	 * server contact id
	 */
	public String sid;
	public String alger;
	/**
	 * crc checksum
	 */
	public String crc;
	public int photos;
	
	@Override
	public String toString() {
		return "{cid:"+cid+",sid:"+sid+",alger:"+alger+",crc:"+crc+",photo:"+photos+"}";
	}
	
	@Override
	public boolean equals(Object anthor) {
		if(anthor instanceof CheckSumVO) {
			CheckSumVO vo = (CheckSumVO)anthor;
			// Equal only when this object's alger and crc are non-empty and both match the
			// other's; an object with an empty part equals no object.
			if(!TextUtils.isEmpty(alger) && !TextUtils.isEmpty(crc) && 
					alger.equals(vo.alger) && crc.equals(vo.crc))
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Equal objects join the same alger and crc with "$", so they share a hash.
		String checkSumKey = alger+"$"+crc;
		return checkSumKey.hashCode();
	}

	/**
	 * Index 0 of checksum becomes alger and index 1 becomes crc.
	 */
	public static CheckSumVO build(RawContact rawContact,String[] checksum,int photos) {
		CheckSumVO checksumObj = new CheckSumVO();
		checksumObj.alger = checksum[0];
		checksumObj.crc = checksum[1];
		checksumObj.sid = rawContact.sourceid;
		checksumObj.cid = rawContact._id;
		checksumObj.photos = photos;
		return checksumObj;
	}
	

}
