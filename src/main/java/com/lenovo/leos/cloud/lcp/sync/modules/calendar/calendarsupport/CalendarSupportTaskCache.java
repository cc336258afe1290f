/*
 * Static caches shared by birthday and reminder backup and sync: a map of client-added items keyed
 * by cid plus content type, two CRC-to-cid maps, and a list of SyncMetadata waiting for an ex3
 * update. clear empties all four; clearAddCache empties only the first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> 生日和乐联提醒任务缓存. </p>
 */
public final class CalendarSupportTaskCache {
	private CalendarSupportTaskCache() {}

	// LeReminder和BirthDay客户端新增项缓存(包括备份和同步)	
	private static Map<CidType,Object> clientAddCache;
	// 同步分片crc => cid缓存
	public static Map<String, Long> Crc2BirthDayCid = new HashMap<String, Long>();
	/**
	 * These HashMap and ArrayList fields are public and unsynchronized, and any caller can change
	 * them directly without going through a method.
	 */
	public static Map<String, Long> Crc2LeReminderCid = new HashMap<String, Long>();
	// 待更新ex3字段的SyncMetadata缓存
	public static List<SyncMetadata> UpdateEx3List = new ArrayList<SyncMetadata>();
	
	static {
		clientAddCache = new HashMap<CidType, Object>();
	}
	
	/**
	 * Key of the client-add map. Two CidType values are equal only when cid (null included) and
	 * type both match and both objects are exactly CidType, since equals compares getClass.
	 */
	public static class CidType {
		public static final int CONTENT_TYPE_REMINDER = 1;
		public static final int CONTENT_TYPE_BIRTHDAY = 2;
		public static final int CONTENT_TYPE_SCHEDULE = 3;
		Long cid;
		int type;
		public CidType(Long cid, int type) {
			this.cid = cid;
			this.type = type;
		}
		public int getType() {
			return type;
		}
		public Long getCid() {
			return cid;
		}
		/**
		 * For cid 5 and type 2: 31*1 + 5 = 36, then 36*31 + 2 = 1118.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cid == null) ? 0 : cid.hashCode());
			result = prime * result + type;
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
			CidType other = (CidType) obj;
			if (cid == null) {
				if (other.cid != null)
					return false;
			} else if (!cid.equals(other.cid))
				return false;
			if (type != other.type)
				return false;
			return true;
		}
	}
	
	public static void putClientAdd( CidType cidType, Object value){
		clientAddCache.put(cidType, value);
	}
	
	/**
	 * Returns the live map, so changes made through it affect the cache.
	 */
	public static Map<CidType, Object> getClientAddCache(){
		return clientAddCache;
	}
	
	public static void clearAddCache(){
		clientAddCache.clear();
	}
	
	public static void clear() {
		clearAddCache();
		Crc2BirthDayCid.clear();
		Crc2LeReminderCid.clear();
		UpdateEx3List.clear();
	}
}
