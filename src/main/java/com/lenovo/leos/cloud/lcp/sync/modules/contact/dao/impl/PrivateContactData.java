/*
 * Keeps a process-wide cache of sync state for one account, guarded by the class lock: two-way
 * maps between local ids and server sids for groups and contacts, raw contact versions, a checksum
 * map and contact portraits. Every accessor other than persist and clearData runs checkInit first.
 * On first use, checkInit loads all three state objects from serialized files in app-private
 * storage. It also swaps in empty state when the account name differs from the loaded one. Changes
 * live only in memory until persist writes them back, and clearData deletes the files and nulls
 * the fields so the next access starts over.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.DuplexHashMap;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.PrivateData;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class PrivateContactData {
	/**
	 * Names of the three files in the app's private storage; each holds one Java-serialized
	 * object, read by the matching init method and overwritten by the matching write method.
	 */
	private static final String PERSISIT_DB_FILE_NAME = "syncV3.obj";
	private static final String PERSISIT_CHECKSUM_MAP_FILE_NAME = "checksumMapV3.obj";
	private static final String PERSISIT_CONTACT_PORTRAIT_FILE_NAME = "contactPortraitV3.obj";

    /**
     * Keyed by raw contact id, since saveContactPortrait stores each portrait under
     * portrait.rawContactId; init loads it with the other two, but checkInit's account switch
     * replaces only the mapping data and checksum map.
     */
    private static Map<Integer, ContactPortrait> contactPortraitMap;

    private static final String TAG = "PrivateContactData";

    /**
     * Null means not loaded yet, and checkInit turns null into loaded or fresh state; its cgMap
     * and ctMap link local ids and server sids in both directions, and its currentUser is compared
     * with each caller's account name.
     */
    private static PrivateData contactMappingData = null;
	private static Map<Integer, CheckSumVO> checksumMap = null;

    private PrivateContactData() {
    }

    /**
     * Hands out DuplexHashMap's clone rather than the live group map; CloneNotSupportedException
     * is rethrown unchecked as IllegalStateException.
     */
    public static synchronized DuplexHashMap<Integer, String> getClonedGroupData(String accountName) {
        checkInit(accountName);
        try {
            return contactMappingData.cgMap.clone();
        } catch (CloneNotSupportedException e) {
        	throw new IllegalStateException(e);
        }
    }

    public static synchronized String getGroupSid(int gc, String accountName) {
        checkInit(accountName);
        return contactMappingData.cgMap.getValue(gc);
    }

    public static synchronized void setGroupSid(int gc, String sid, String accountName) {
        checkInit(accountName);
        contactMappingData.cgMap.put(gc, sid);
    }

    public static synchronized void delGroupSid(int gc, String accountName) {
        checkInit(accountName);
        contactMappingData.cgMap.removeByKey(gc);
    }

    /**
     * Returns 0 both for an empty or null sid and for a sid with no mapping, so 0 stands for no
     * local group.
     */
    public static synchronized int getGroupCid(String sid, String accountName) {
        checkInit(accountName);
        if (TextUtils.isEmpty(sid)) {
            return 0;
        }
        Integer cid = contactMappingData.cgMap.getKey(sid);
        return cid != null ? cid : 0;
    }

    public static synchronized void setRawContactVersion(int rawContactId, int version, String accountName) {
        checkInit(accountName);
        checkInitVdata();
        contactMappingData.vrMap.put(rawContactId, version);
    }

    /**
     * Null when no version has been recorded for this raw contact.
     */
    public static synchronized Integer getRawContactVersion(int rawContactId, String accountName) {
        checkInit(accountName);
        checkInitVdata();
        Integer version = contactMappingData.vrMap.get(rawContactId);
        return version;

    }

    public static synchronized void delRawContactVersion(int rawContactId, String accountName) {
        checkInit(accountName);
        checkInitVdata();
        contactMappingData.vrMap.remove(rawContactId);
    }

    public static synchronized void clearRawContactVersion(String accountName) {
        checkInit(accountName);
        checkInitVdata();
        contactMappingData.vrMap.clear();
    }

    /**
     * A loaded PrivateData may have a null vrMap, so it is created on first use. The version
     * methods that call this hold the class lock.
     */
    private static void checkInitVdata() {
        if (contactMappingData.vrMap == null) {
            contactMappingData.vrMap = new HashMap<Integer, Integer>();
        }
    }

    public static synchronized DuplexHashMap<Integer, String> getClonedContactData(String accountName) {
        checkInit(accountName);
        try {
            return contactMappingData.ctMap.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True once any contact sid mapping exists in the cached state.
     */
    public static synchronized boolean containsContactSid(String accountName) {
        checkInit(accountName);
        return contactMappingData.ctMap.size() != 0;
    }

    public static synchronized String getContactSid(int cid, String accountName) {
        checkInit(accountName);
        return contactMappingData.ctMap.getValue(cid);
    }

    public static synchronized void setContactSid(int cid, String sid, String accountName) {
        checkInit(accountName);
        contactMappingData.ctMap.put(cid, sid);
    }

    public static synchronized void delContactSid(int cid, String accountName) {
        checkInit(accountName);
        contactMappingData.ctMap.removeByKey(cid);
    }

    /**
     * Looks the entry up by sid through the reverse side of the duplex map and removes the whole
     * pairing.
     */
    public static synchronized void delContactCid(String sid, String accountName) {
        checkInit(accountName);
        contactMappingData.ctMap.removeByValue(sid);
    }

    /**
     * Contact mappings and their checksums are dropped together, in memory only; the files keep
     * the old state until persist runs.
     */
    public static synchronized void clearContactSid(String accountName) {
        checkInit(accountName);
        contactMappingData.ctMap.clear();
        checksumMap.clear();
    }

    /**
     * Nulling both fields makes checkInit reread the files, and init also rereads the portrait
     * map, so every change not yet persisted is discarded.
     */
    public static synchronized void reloadContactSid(String accountName) {
        contactMappingData = null;
        checksumMap = null;
        checkInit(accountName);
    }

    /**
     * As in getGroupCid, 0 means an empty sid or no mapping.
     */
    public static synchronized int getContactCid(String sid, String accountName) {
        checkInit(accountName);
        if (TextUtils.isEmpty(sid)) {
            return 0;
        }
        Integer cid = contactMappingData.ctMap.getKey(sid);
        return cid != null ? cid : 0;
    }

    /**
     * All callers already hold the class lock, so this block reenters it.
     */
    private static void checkInit(String accountName) {
        synchronized (PrivateContactData.class) {
            if (contactMappingData == null) {
            	init(accountName);
            }
            // The name check ignores case, and an empty name keeps whatever is loaded. Example:
            // with state for userA loaded, USERA keeps it, while userB gets a new PrivateData for
            // userB and an empty checksum map. The old state is not written first, and the files
            // hold it until the next persist overwrites them with userB's.
            if(contactMappingData == null || (!TextUtils.isEmpty(accountName) && !accountName.equalsIgnoreCase(contactMappingData.currentUser))){
            	contactMappingData = new PrivateData(accountName);
            	checksumMap = new HashMap<Integer, CheckSumVO>();
            }
        }
    }

    public static synchronized void setContactChecksumMap(Context ctx, String accountName, Map<Integer, CheckSumVO> checksumSet){
        checkInit(accountName);
        // Stores the caller's own map object, so later changes the caller makes to it appear in
        // the cache and are persisted.
        checksumMap = checksumSet;
    }

    public static synchronized Map<Integer, CheckSumVO> getContactChecksumMap(String accountName){	
        checkInit(accountName);
        // The empty map made for a null field is not stored, so writes into it are lost.
        return checksumMap == null ? new HashMap<Integer, CheckSumVO>() : checksumMap;
    }

    public static synchronized boolean isContactChecksumEmpty() {
        // Uses the signed-in user's name from LsfWrapper, which can switch the cache to that
        // account like any other call.
        Map<Integer, CheckSumVO> checksumMap = getContactChecksumMap(LsfWrapper.getUserName());
        return checksumMap == null || checksumMap.size() == 0;
    }

    public static synchronized void saveContactPortrait(Context ctx, ContactPortrait portrait, String accountName){
        checkInit(accountName);
        // Replaces any earlier portrait for the same raw contact.
        contactPortraitMap.put(portrait.rawContactId, portrait);
    }

    public static synchronized ContactPortrait getContactPortrait(Integer rawContactId, String accountName) {
        checkInit(accountName);
        return contactPortraitMap.get(rawContactId);
    }

    public static synchronized Map<Integer, ContactPortrait> getContactPortraitMap(Context ctx, String accountName){
        checkInit(accountName);
        // Returns the live map, not a copy.
        return contactPortraitMap;
    }

    /**
     * Run only from checkInit while the mapping data is null; it replaces the checksum and
     * portrait maps as well.
     */
    private static void init(String accountName) {
        initSidDb(accountName);
        initChecksumMap();
        initContactPortraitMap();
    }

    private static void initSidDb(String accountName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = ContextUtil.getContext().openFileInput(PERSISIT_DB_FILE_NAME);
            ois = new ObjectInputStream(fis);
            // Any exception, including a missing file on first run or a stream that does not
            // deserialize to PrivateData, falls back to fresh state for the account.
            contactMappingData = (PrivateData) ois.readObject();
        } catch (Exception e) {
        	contactMappingData = new PrivateData(accountName);
        } finally {
        	IOUtil.close(fis);
        	IOUtil.close(ois);
         }
    }
	
    private static void initChecksumMap() {
    	FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = ContextUtil.getContext().openFileInput(PERSISIT_CHECKSUM_MAP_FILE_NAME);
            ois = new ObjectInputStream(fis);
            checksumMap = (Map<Integer, CheckSumVO>) ois.readObject();
        } catch (Exception e) {
        	// As in the other loaders, a missing or unreadable file yields an empty map.
        	checksumMap = new HashMap<Integer, CheckSumVO>();
        } finally {
        	IOUtil.close(fis);
        	IOUtil.close(ois);
         }
    }

    private static void initContactPortraitMap() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = ContextUtil.getContext().openFileInput(PERSISIT_CONTACT_PORTRAIT_FILE_NAME);
            ois = new ObjectInputStream(fis);
            contactPortraitMap = (Map<Integer, ContactPortrait>) ois.readObject();
        } catch (Exception e) {
            contactPortraitMap = new HashMap<Integer, ContactPortrait>();
        } finally {
            IOUtil.close(fis);
            IOUtil.close(ois);
        }
    }

	/**
	 * Holds the class lock. Each write is skipped while its field is null, so a persist after
	 * clearData leaves the files deleted. Write failures are only logged.
	 */
	public static synchronized void persist(Context ctx) {
        writeSidDb(ctx);
        writeChecksumMap(ctx);
        writeContactPortrait(ctx);
    }

	private static void writeSidDb(Context ctx){
		// Skips the write while nothing is loaded, so persisting before any access or after
		// clearData creates no file.
		if (contactMappingData == null) {
			return;
		}
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the whole file, so each persist writes a full snapshot rather
            // than appending.
            fos = ctx.openFileOutput(PERSISIT_DB_FILE_NAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(contactMappingData);
        } catch (Exception e) {
        	LogUtil.e(TAG, "Unexcepted exception in writeSidDb", e);
        } finally {
        	IOUtil.close(oos);
        	IOUtil.close(fos);
         }
    }
	
	private static void writeChecksumMap(Context ctx) {
        if (checksumMap == null) {
            return;
        }
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(PERSISIT_CHECKSUM_MAP_FILE_NAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(checksumMap);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted exception in writeChecksumMap", e);
        } finally {
            IOUtil.close(oos);
            IOUtil.close(fos);
        }
    }

    private static void writeContactPortrait(Context ctx){
        if(contactPortraitMap == null){
            return;
        }
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(PERSISIT_CONTACT_PORTRAIT_FILE_NAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(contactPortraitMap);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted exception in writeSidDb", e);
        } finally {
            IOUtil.close(oos);
            IOUtil.close(fos);
        }
    }

    /**
     * Fields are nulled in finally, so memory is reset even if a delete throws; the next access
     * runs init, which with the files gone yields empty state.
     */
    public static synchronized void clearData(Context ctx) {
        try {
            ctx.deleteFile(PERSISIT_DB_FILE_NAME);
            ctx.deleteFile(PERSISIT_CHECKSUM_MAP_FILE_NAME);
            ctx.deleteFile(PERSISIT_CONTACT_PORTRAIT_FILE_NAME);
        } catch(Exception e) {
            LogUtil.e(TAG, "Unexcepted exception in clearData", e);
        } finally {
        	contactMappingData = null;
        	checksumMap = null;
            contactPortraitMap = null;
        }
    }
}
