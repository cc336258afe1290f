/*
 * Reads the save path, file name, URL and size of a download from the launching intent's extras
 * and shows them as a list with one progress item whose state is 1. Layout and list view are found
 * by resource name at runtime. A new DownloadStarter is then registered with DownloadControl and
 * started with the adapter and those four values.
 */
package com.lenovo.lps.sus.download;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.lenovo.lps.sus.control.DownloadControl;
import com.lenovo.lps.sus.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomDownloadActivity extends Activity {

	private ListView progressListView = null;
	private DownloadProgressAdapter adapter = null;
	private List items;
	private DownloadStarter downloadTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getResources();
		setContentView(ResourceUtil.getResourceId(this, "layout", "sus_download_activity"));
		Bundle bundle = getIntent().getExtras();
		String downloadPath = bundle.getString("downloadpath");
		String fileName = bundle.getString("filename");
		String downloadUrl = bundle.getString("downloadurl");
		long fileSize = bundle.getLong("filesize");

		// a single progress row
		items = new ArrayList();
		// The bound of zero means this loop runs exactly once, giving one row.
		for (int i = 0; i <= 0; i++) {
			DownloadProgressItem item = new DownloadProgressItem();
			item.state = 1;
			items.add(item);
		}
		adapter = new DownloadProgressAdapter(this, items);
		progressListView = (ListView) findViewById(ResourceUtil.getResourceId(this, "id",
				"sus_downlaodprogress_listView"));
		progressListView.setAdapter(adapter);
		downloadTask = new DownloadStarter();
		if (downloadTask != null) {
			// Registration comes before the start call, so DownloadControl already holds the
			// starter.
			DownloadControl.setDownloadStarter(downloadTask);
			DownloadStarter.startDownload(this, adapter, downloadPath, fileName,
					downloadUrl, fileSize);
		}
	}

}
