/*
 * Holds one share target's display data and the index that selects its action. The comparator
 * orders targets by ascending index and places null entries after non-null ones.
 */
package com.lenovo.leos.cloud.sync.share.view;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class ShareInfo {
	public int index;
	public String label;
	public Drawable iconDrable;
	public String activityName;
	public String packageName;
	
	public static class ShareInfoComparator implements Comparator<ShareInfo> {

		@Override
		public int compare(ShareInfo lhs, ShareInfo rhs) {
			if(lhs == rhs) {
				return 0;
			} else if(null == rhs) {
				return -1;
			} else if(null == lhs) {
				return 1;
			} else {
				return lhs.index - rhs.index;
			}
		}
	}
}
