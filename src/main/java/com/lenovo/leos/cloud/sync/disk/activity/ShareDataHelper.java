/*
 * Builds a ShareData from a ShareInfo, with the share type taken from the path's file extension.
 * Only type 3 gets more fields: the URL, a fixed title, the file name as description, and a PNG
 * thumbnail. The thumbnail is the folder icon for "dir" or "aggr" entries and the extension's icon
 * otherwise. Any other type comes back with only shareType set.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.mode.ShareInfo;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;

import java.io.ByteArrayOutputStream;

public class ShareDataHelper {
	/**
	 * Private constructor: the class is only a holder for its static method.
	 */
	private ShareDataHelper() {
	}

	public static ShareData genShareData(ShareInfo shareInfo) {
		ShareData sd = new ShareData();
		String path = shareInfo.getPath();
		String extension = StringUtils.getFileExtension(path);
		sd.shareType = DiskExtensionUtil.getShareType(extension);
		// 3: share as web page
		if(sd.shareType == 3) {
			sd.webPageUrl = shareInfo.getUrl();
			sd.title = ContextUtil.getContext().getString(R.string.disk_file_share_description);
			sd.description = StringUtils.getFileNameByPath(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if(!"dir".equals(shareInfo.getType()) && !"aggr".equals(shareInfo.getType())) {
				Bitmap bitmap = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), DiskExtensionUtil.getFileIconRes(StringUtils.getFileExtension(path)).intValue());
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.icon_file_dir);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			}
			// The thumbnail is the raw PNG byte array of the chosen icon.
			sd.thumbData = baos.toByteArray();
		}
		return sd;
	}
}
