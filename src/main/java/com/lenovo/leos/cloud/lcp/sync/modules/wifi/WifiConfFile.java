/*
 * Abstract base for a place where the wifi config is stored. Subclasses implement load/persist and
 * track a last modify time and version. Shared helpers parse a config file after readability and
 * size checks, write a WifiConf back as text, and delete files through a root shell.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception.WifiConfEx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.antlr.runtime.RecognitionException;

public abstract class WifiConfFile{
	
	/**
	 * 从cache特定文件加载配置，文件不存在时返回null
	 */
	WifiConf loadFrom(String targetFile) throws IOException, RecognitionException, WifiConfEx{
		WifiConf ret = null;
		
		File file = new File(targetFile);
		// Throws code 41 when unreadable and 42 when larger than FILE_MAX_SIZE; for example 1 048
		// 577 bytes is rejected while exactly 1 048 576 passes.
		if(file.exists() ){
			if(!file.canRead()){
				LogUtil.i(WifiConfConst.LOGTAG, "wificonf cache not readable:" + targetFile);
				throw new WifiConfEx(41, "wificonf cache not readable:" + targetFile);
			}else if(file.length() > WifiConfConst.FILE_MAX_SIZE){
				LogUtil.i(WifiConfConst.LOGTAG, "wificonf cache too big :" + file.length());
				throw new WifiConfEx(42,"wificonf cache too big :" + file.length());
			}else{
				FileInputStream is = null;
				try {
					is = new FileInputStream(file);
					ret = WifiConf.fromStream(is);
				} finally{
				    IOUtil.close(is);
				}
			}
		}else{
			LogUtil.i(WifiConfConst.LOGTAG, "wificonf cache not exist :"+targetFile);
		}
		return ret;
	}

	/**
	 * Overwrites targetFile with the platform default charset. A null object writes nothing and
	 * leaves any existing file unchanged. With keepLineProp, the line properties are written
	 * before the groups.
	 */
	void persistObjTo(WifiConf objProp,String targetFile,boolean keepLineProp) throws IOException{
		if(objProp != null){
			FileOutputStream fileOut = new FileOutputStream(targetFile);
			OutputStreamWriter fileOw = new OutputStreamWriter(fileOut);
			BufferedWriter fileBf = new BufferedWriter(fileOw);
			try {
			
			if(keepLineProp){
				fileBf.append( objProp.lineProps2Str());
			}
			
			for(WifiConfGroup g : objProp.groups()){
				fileBf.append(g.toString());
			}
			
			fileBf.flush();
			} finally {
				// Closing the BufferedWriter also closes the wrapped writer and file stream.
				fileBf.close();
			}
		}
	}
	
	/**
	 * 保存配置
	 */
	public abstract void persist(WifiConf objProp) throws IOException, WifiConfEx;
	
	public abstract WifiConf load() throws IOException, RecognitionException, WifiConfEx;

	/**  得到最后的修改时间  */
	public abstract long lastModifyTime() throws WifiConfEx;
	
	/**  得到最后的版本  */
	public abstract int lastVersion() throws WifiConfEx;
	
	/**
	 * Only records the value; how it is kept or sent depends on the subclass.
	 */
	public abstract void newModifyTime(long timelong);
	
	public abstract void newVersion(int newVersion);

	
	/**
	 * The -f flag makes a missing file not an error, and the delete runs with root rights.
	 */
	void removeCache(String cache) throws IOException{
		RootUtils.getInstance().runRootCommand("rm -f "+cache);
	}
	
	
}
