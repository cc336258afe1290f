/*
 * Lists the apps held in a backup directory whose path is given to the constructor. Inside it,
 * software holds <package><versionCode>.apk files and data holds <package>.tar.gz or .tar.ungz
 * archives. readAppList first parses a JSON import file named after the directory and keeps
 * entries whose apk exists, falling back to scanning software when that yields nothing.
 * readAppDataList keeps only listed apps that have a data archive. readFile and readMetaInfo read
 * whole text files and join their lines without separators.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.APKUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPackageFileReaderV2 extends PackageFileReader {
	protected static final String TAG = "AppPackageFileReaderV2";
	
	private String fileName;
	private File appDir;

	public AppPackageFileReaderV2(String filePath) {
		super(filePath);
		this.appDir = new File(filePath);
		// The last path component is the base name of the import file; for a path ending in
		// "apps1", getImportFile looks for apps1.bak, apps1.txt, then apps1.info.
		this.fileName = appDir.getName();
	}
	
	private File getAppDir() throws FileNotFoundException{
		File dir = new File(appDir,"software");
		if(!dir.exists()){
			// A directory that is missing and cannot be made raises FileNotFoundException;
			// getAppInfoByJson calls this outside its per-app try, so the error leaves the
			// callback.
			if(!dir.mkdir())
				throw new FileNotFoundException(dir.getAbsolutePath());
		}
		return dir;
	}

	public List<AppInfo> readAppList() throws IOException, UserCancelException {
		Context context = ContextUtil.getContext();
		List<AppInfo> datas = new ArrayList<AppInfo>();
		
		datas = getAppInfoByJson(context);
		// The JSON path adds only apps whose apk exists, so a file listing apps with no apk on
		// disk also falls back to the directory scan.
		if(( datas==null || datas.isEmpty() ))
			datas = readAppInfoByXml(context);
		
		return datas;
	}
	
	/**
	 * get app info by reading the directory
	 */
	private List<AppInfo> readAppInfoByXml(Context context) {
		List<AppInfo> apkList = new ArrayList<AppInfo>();
		// Scans the "software" subdirectory of appDir. Any name containing ".apk" matches, and an app
		// is kept even if its resources fail to load.
		File dir = new File(appDir,"software");
		File[] apks = dir.listFiles();
		if (apks != null) {
			for (File f : apks) {
				if (f.exists() && f.getName().indexOf(".apk") != -1) {
					LocalAppInfo app = new LocalAppInfo(context, f);
					try {
						app.setResources(APKUtil.getResources(context, f.getPath()));
					} catch (Exception e) {
						LogUtil.w(TAG, e);
					}
					apkList.add(app);
				}
			}
		}
		return apkList;
	}

	/**
	 * read the software information from the import file
	 * @throws IOException
	 * @throws UserCancelException
	 */
	private List<AppInfo> getAppInfoByJson(final Context context) throws IOException, UserCancelException{
		final List<AppInfo> datas = new ArrayList<AppInfo>();
		read(new ReaderCallback() {
			@Override
			public void onReadEntry(String content) throws IOException {
				try {
					JSONObject jsonObject = new JSONObject(content);
					//begin app data
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject data = jsonArray.getJSONObject(i);
						String packageName = data.getString("package_name");
						String versionCode = data.getString("version_code");
						// For package_name "com.example.app" and version_code "12" the file is
						// software/com.example.app12.apk.
						File apkFile = new File(getAppDir(), packageName + versionCode + ".apk");
						if(apkFile.exists()){
							try{
								LocalAppInfo app = new LocalAppInfo(context,apkFile);
								try {
									app.setResources(APKUtil.getResources(context, apkFile.getPath()));
								} catch (Exception e) {
									LogUtil.w(TAG, e);
								}
								File dataDir = new File(appDir,"data");
								// The .tar.ungz archive is checked first; a .tar.gz size is used
								// only when it is absent, and with neither the data size is left
								// unset.
								File dataFile = new File(dataDir,packageName+".tar.ungz");
								if(dataFile.exists()){
									app.setAppDataSize(dataFile.length());
								}
								else{
									dataFile = new File(dataDir,packageName+".tar.gz");
									if(dataFile.exists()){
										app.setAppDataSize(dataFile.length());
									}
								}
								
								datas.add(app);
							}catch(Exception e){
								LogUtil.w(TAG, e);
							}
						}
					}
				}catch (JSONException e){
					throw new IllegalArgumentException(e);
				}
			}
		});
		return datas;
	}

	public List<AppInfo> readAppDataList() throws IllegalArgumentException,
			IOException, JSONException, ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			UserCancelException {
		ContextUtil.getContext();
		//map apps of the backup by package name
		Map<String, AppInfo> appListFromPhone = new HashMap<String, AppInfo>();
		List<AppInfo> appList = new ArrayList<AppInfo>();
		List<AppInfo> appData = readAppList();
		for(AppInfo app : appData){
			// A package listed twice keeps its last AppInfo; the values are the same objects
			// readAppList returned, so setAppDataSize below changes them.
			appListFromPhone.put(app.getPackageName(), app);
		}
		
		String[] fileNames = getDataList();
		// list returns null when the data directory is missing or unreadable, giving an empty
		// result.
		if(fileNames==null)
			return new ArrayList<AppInfo>();
		
		for(String fileName:fileNames){
			// Archives with no matching listed app are dropped; a package with both archive kinds
			// is added once per archive.
			AppInfo app = appListFromPhone.get(getDataPackageName(fileName));
			if(app!=null){
				File file = new File(getDataDir(),fileName);
				app.setAppDataSize(file.length());
				appList.add(app);
			}
		}
		return appList;
	}

	private String[] getDataList() {
		File dir = getDataDir();
		return dir.list(new FilenameFilter(){
			@Override
			public boolean accept(File parent, String name) {
				return (name.endsWith(".tar.gz")||name.endsWith(".tar.ungz"));
			}
		});
	}

	private File getDataDir() {
		File dataDir = new File(appDir,"data");
		return dataDir;
	}

	private String getDataPackageName(String fileName) {
		String packageName = null;
		
		// Strips ".tar.gz" (7 chars) or ".tar.ungz" (9 chars): "app.tar.gz" gives "app"; a name
		// that is only the suffix gives null.
		if(fileName.endsWith(".tar.gz") && fileName.length()>7)
			packageName = fileName.substring(0,fileName.length()-7);
		else if(fileName.endsWith(".tar.ungz") && fileName.length()>9)
			packageName = fileName.substring(0,fileName.length()-9);
			
		return packageName;
	}

	/*
	 * 读取info.mt文件
	 */
	@Override
	protected String readMetaInfo(String dir) throws IOException {
		StringBuffer meta = new StringBuffer("");
		File metaInfo = new File(new File(dir), "info.mt");
		// A missing info.mt yields an empty string rather than an error.
		if(!metaInfo.exists())
			return meta.toString();
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(new FileInputStream(metaInfo),"UTF-8");
			br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null) {
				meta.append(line);
			}
		} finally {
			IOUtil.close(isr, br);
		}
		return meta.toString();
	}

	/**
	 * 读取导入文件的内容,回调给ReaderCallback
	 * @param callback 
	 */
	@Override
	protected void readFile(ReaderCallback callback, String entry) throws IOException, UserCancelException {
		StringBuffer meta = new StringBuffer("");
		File dir = new File(entry);
		File metaInfo = getImportFile(dir);
		// With no import file the callback never runs, so getAppInfoByJson returns an empty list
		// and readAppList scans the software directory.
		if(!metaInfo.exists())
			return;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(new FileInputStream(metaInfo),"UTF-8");
			br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null) {
				meta.append(line);
			}
			callback.onReadEntry(meta.toString());
		} finally {
			IOUtil.close(isr, br);
		}
	}

	// prefer .bak, then .txt, otherwise .info
	private File getImportFile(File dir) {
		File metaInfo = new File(dir,fileName+".bak");
		if(metaInfo.exists())
			return metaInfo;
		
		metaInfo = new File(dir,fileName+".txt");
		if(metaInfo.exists())
			return metaInfo;
		
		metaInfo = new File(dir, fileName + ".info");
		return metaInfo;
	}
}
