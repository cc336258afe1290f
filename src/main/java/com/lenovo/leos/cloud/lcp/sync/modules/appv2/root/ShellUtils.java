/*
 * Picks a storage root for shell output: the inner SD card if it is valid with enough space,
 * replaced by the external SD card when that is valid and has more free space, else the biggest
 * available storage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;

import java.io.File;

public class ShellUtils {
	public static String getShellOutputPath(){
		String finalPath = null;
		String innerSDCard = ExternalStorage.getInnerSDCard(); //public path
		if(isValidShellPath(innerSDCard))
			finalPath = innerSDCard;
		
		String externalSDCard = ExternalStorage.getExternalSDCard(); //public path
		if (isValidShellPath(externalSDCard) && (finalPath==null
				|| ExternalStorage.getSystemAvailableSize(new File(externalSDCard))>ExternalStorage.getSystemAvailableSize(new File(finalPath))))
					finalPath = externalSDCard;
		
		if(finalPath==null)
			finalPath = ExternalStorage.getBiggestAvailableStorage();
		
		return finalPath;
	}
	
	private static boolean isValidShellPath(String path){
		if(TextUtils.isEmpty(path))
			return false;
		if(!ExternalStorage.isValidPath(path))
			return false;
		else{
			// 10*1024 = 10240, compared in the units getSystemAvailableSize returns.
			long shellPackageSize = 10*1024;
			return (ExternalStorage.getSystemAvailableSize(new File(path))>=shellPackageSize);
		}
	}
}
