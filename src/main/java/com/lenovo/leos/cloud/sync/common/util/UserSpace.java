/*
 * Holds a user's cloud storage figures in bytes and as formatted text, plus profile and ad data.
 * It is built either from used and total byte counts or from the server's JSON profile string.
 * When the total is positive, doGetSize derives remaining space, percent used and the formatted
 * strings. Otherwise doSetDefaultSize sets every size to CLOUD_SPACE_NOT_AVAILABLE and every text
 * to empty. The JSON path also fills VIP, icon and expiry fields, the image list and per-category
 * details. equals compares only the used and total sizes.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.common.util.AdData;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserStorageDeTail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSpace {

	/**
	 * Sentinel stored in all three byte sizes when the total is unknown or not positive. Callers
	 * compare against it rather than zero.
	 */
	public static final long CLOUD_SPACE_NOT_AVAILABLE = -999;
	private long remainSpaceSize, usedSpaceSize, allSpaceSize;
	private String usedSpace, allSpace, remainSpace;
	/**
	 * Percent of space used, truncated by integer division; it stays at 0 on the default path.
	 */
	private int progress = 0;
	private String space;
	private String expired;

    private int threshold;
    private String titleIcon;
    private String icon;
    private int viplevel;
    private String viplevelName;

    private List<AdData> dataList = new ArrayList<AdData>();
    private List<UserStorageDeTail> deTails = new ArrayList<UserStorageDeTail>();

    /**
     * A total of zero or less takes the default path, which also overwrites the passed used value
     * with the sentinel.
     */
    public UserSpace(long used, long total) {
		allSpaceSize = total;
		usedSpaceSize = used;
		if (total <= 0) {
			doSetDefaultSize();
		} else {
			doGetSize();
		}
	}


	public String getTitleIcon() {
        return titleIcon;
    }

    public List<UserStorageDeTail> getDeTails() {
        return deTails;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getIcon() {
        return icon;
    }

    public int getViplevel() {
        return viplevel;
    }

    public String getViplevelName() {
        return viplevelName;
    }

    public UserSpace(String space) {
		this.space = space;
		initSpaceDataByString();
	}

    /**
     *  json 格式如下：
     * {"profile":{"totalSize":3221225472,"usedSize":3163734,
     * "threshold":10,"expired":"2016-12-31","titleIcon":"www.balabala.png","icon":"www.balabala.png",
     * "imageList":[{"imgUrl":"www.balabala.png","targetUrl":"www.balabala.png"},{"imgUrl":"www.balabala.png",
     * "targetUrl":"www.balabala.png"},{"imgUrl":"www.balabala.png","targetUrl":"www.balabala.png"}],"viplevel":999,"viplevelName":"会员等级"},
     * "details":[{"id":"logs","name":"变更记录","space":"452M","percent":"12.2"},{"id":"address","space":"452M","percent":"12.2"},
     * {"id":"note","name":"文档","space":"452M","percent":"12.2"},{"id":"image","name":"图片","space":"452M","percent":"12.2"}]}
     */
	@SuppressWarnings("deprecation")
	private void initSpaceDataByString() {
		// An empty string or the literal "not_found" skips parsing and yields the default sizes
		// with empty lists.
		if (TextUtils.isEmpty(space) || space.equals("not_found")) {
			doSetDefaultSize();
			return;
		}

		try {
			JSONObject allDate = new JSONObject(space);

            JSONObject spaceObject = allDate.optJSONObject("profile");
            JSONArray details = allDate.optJSONArray("details");

            // When profile is absent neither size path runs, so the sizes stay 0 and the formatted
            // text fields stay null.
            if (spaceObject != null) {
                // Sizes are read as strings and parsed. A missing or non-numeric value is
                // treated as an unknown size.
                try {
                    // optString returns an empty string for a missing key, which Long.parseLong
                    // rejects, so a missing totalSize ends in the default path.
                    allSpaceSize = Long.parseLong(spaceObject.optString("totalSize"));
                    usedSpaceSize = Long.parseLong(spaceObject.optString("usedSize"));
                } catch (NumberFormatException e) {
                    // Only the total is reset here; doSetDefaultSize below overwrites the used
                    // size as well.
                    allSpaceSize = 0;
                }
                if (allSpaceSize <= 0) {
                    doSetDefaultSize();
                } else {
                    doGetSize();
                }
                // Profile fields missing from the JSON become 0 or empty strings through optInt
                // and optString.
                viplevel = spaceObject.optInt("viplevel");
                expired = spaceObject.optString("expired");
                icon = spaceObject.optString("icon");
                titleIcon = spaceObject.optString("titleIcon");
                threshold = spaceObject.optInt("threshold");
                viplevelName = spaceObject.optString("viplevelName");

                List<AdData> results = new ArrayList<AdData>();
                JSONArray imageList = spaceObject.optJSONArray("imageList");
                // Entries that are not JSON objects are skipped. Items are gathered first and then
                // appended together, so dataList grows only by the whole parsed list.
                if (imageList != null) {
                    int len = imageList.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject imageObject = imageList.optJSONObject(i);
                        if (imageObject != null) {
                            AdData adData = new AdData();
                            adData.setPhotoUrl(imageObject.optString("imgUrl"));
                            adData.setTargetUrl(imageObject.optString("targetUrl"));
                            results.add(adData);
                        }
                    }
                    dataList.addAll(results);
                }
            }


            // Details are read independently of the profile, so they are filled even when profile
            // is missing.
            if (details != null) {
                for (int i = 0; i < details.length(); i++) {
                    JSONObject other = details.optJSONObject(i);
                    if (other != null) {
                        UserStorageDeTail deTail = new UserStorageDeTail();
                        deTail.setId(other.optString("id"));
                        deTail.setName(other.optString("name"));
                        deTail.setSpace(other.optString("space"));
                        deTail.setPercent(other.optString("percent"));
                        deTails.add(deTail);
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON resets the sizes. List entries added before the error are kept.
			doSetDefaultSize();
		}
	}

	/**
	 * Reached for a non-positive or unparsable total, for "not_found" or empty input, and for
	 * malformed JSON.
	 */
	private void doSetDefaultSize() {
		progress = 0;
		remainSpaceSize = CLOUD_SPACE_NOT_AVAILABLE;
		allSpaceSize = CLOUD_SPACE_NOT_AVAILABLE;
		usedSpaceSize = CLOUD_SPACE_NOT_AVAILABLE;
		remainSpace = "";
		usedSpace = "";
		allSpace = "";
	}

	private void doGetSize() {
		// Worked example: used 750 and total 1000 give remaining 250 and progress (750*100)/1000 =
		// 75. Used 3163734 of 3221225472 gives progress 0, because the division truncates. A used
		// size above the total gives a negative remaining size and a progress over 100.
		remainSpaceSize = allSpaceSize - usedSpaceSize;
		// Only reached with a positive total, so the division never divides by zero.
		progress = (int) ((usedSpaceSize * 100) / allSpaceSize);
		remainSpace = StringUtils.formatFileSize(remainSpaceSize);
		usedSpace = StringUtils.formatFileSize(usedSpaceSize);
		allSpace = StringUtils.formatFileSize(allSpaceSize);
	}

	public String getRemainSpace() {
		return remainSpace;
	}

	public String getUsedSpace() {
		return usedSpace;
	}

	public String getAllSpace() {
		return allSpace;
	}

	public int getProgress() {
		return progress;
	}

	public long getRemainSpaceSize() {
		return remainSpaceSize;
	}

	public long getUsedSpaceSize() {
		return usedSpaceSize;
	}

	public long getAllSpaceSize() {
		return allSpaceSize;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// UserSpace.
		if (getClass() != obj.getClass()) {
			return false;
		}
		UserSpace other = (UserSpace) obj;
		// Formatted strings, profile fields and lists are ignored. Two objects built from
		// different JSON are equal if they have the same used and total sizes.
		if (usedSpaceSize != other.usedSpaceSize
				|| allSpaceSize != other.allSpaceSize) {
			return false;
		}
		return true;
	}

}
