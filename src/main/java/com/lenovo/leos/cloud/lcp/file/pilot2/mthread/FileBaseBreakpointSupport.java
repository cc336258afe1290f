/*
 * Saves one breakpoint object to a single file with Java serialization so an interrupted transfer
 * can resume. persistOdometer overwrites the file, loadOdometer reads it back and removeOdometer
 * deletes it. All three methods synchronize on this instance, so a load never sees a file that
 * another call on the same instance is halfway through writing.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileBaseBreakpointSupport implements BreakpointSupport<Serializable> {
    private static final String TAG = "FileBaseBreakpointSupport";
	private final File persistFile;

	public FileBaseBreakpointSupport(String fileAbsPath) {
		super();
		persistFile = new File(fileAbsPath);
	}
	
	public FileBaseBreakpointSupport(File file){
        super();
        persistFile = file;
    }

	/**
	 * Returns null when the file is absent or when reading or deserializing fails for any reason,
	 * so callers must treat null as having no saved state.
	 */
	public synchronized Serializable loadOdometer() {
		Serializable obj = null;
		if(persistFile != null && persistFile.exists()){

			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(persistFile);
				ois = new ObjectInputStream(fis);
				obj = (Serializable) ois.readObject();
			} catch (Exception e) {
                LogUtil.e(TAG, "loadOdometer exception", e);
				obj = null;
			}finally{
                IOUtil.close(fis);
                IOUtil.close(ois);
			}
		}
		return obj;
	}

	@Override
	public synchronized void removeOdometer() {
		if(persistFile != null && persistFile.exists()){
			persistFile.delete();
		}
	}

	public synchronized void persistOdometer(Serializable odometer) {
		if(odometer ==null) 
			return ;
		// Also locks the odometer itself while writing it; a ReadOdometer's synchronized methods
		// lock that same object, so its ranges cannot change mid-serialization.
		synchronized (odometer) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(persistFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(odometer);
			} catch (Exception e) {
                LogUtil.e(TAG,"persistOdometer Exception",e);
			}finally{
                IOUtil.close(oos);
                IOUtil.close(fos);
			}
		}
	}

}
