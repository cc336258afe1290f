/*
 * Holds a user name and a UserSpace and detects when either one changes. updateData ignores calls
 * whose dataTypes contain neither 1 nor 2. Otherwise it builds a candidate from the USERNAME and
 * USER_SPACE map entries and compares it with equals. It copies the candidate in only when it
 * differs, and returns whether anything changed. Equality uses TextUtils.equals for the name and
 * UserSpace.equals for the space, with two null spaces counting as equal.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data;

import android.app.Activity;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.UserSpace;

import java.util.HashSet;
import java.util.Map;

public class SsUserInfoData extends SsListData {

    public String userName;
    /**
     * 空间容量，如果为(0/0)则代表没有拿到，或者错误
     */
    public UserSpace userSpace;

    public SsUserInfoData(Activity activity) {
        super(activity);
    }

    public void copyData(SsUserInfoData another) {
        this.userName = another.userName;
        // Assigns the UserSpace reference itself, so after copying both objects point to the same
        // UserSpace instance.
        this.userSpace = another.userSpace;
    }

    @Override
    public String toString() {
        StringBuilder spaceString = new StringBuilder();
        if (userSpace == null) {
            spaceString.append("null");
        }
        else {
            // Formats the space as remaining/total, giving a result such as name,100/500, or
            // name,null when no space is set.
            spaceString.append(userSpace.getRemainSpaceSize()).append("/")
                    .append(userSpace.getAllSpaceSize());
        }
        return new StringBuilder().append(userName).append(",").append(spaceString.toString()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SsUserInfoData other = (SsUserInfoData) obj;
        if (!android.text.TextUtils.equals(userName, other.userName))
            return false;
        if (this.userSpace == null) {
            if (other.userSpace != null)
                return false;
        }
        else if (!this.userSpace.equals(other.userSpace))
            return false;
        return true;
    }

    /**
     * 更新检查数据
     * 
     * @return true代表有更新，false代表无更新
     */
    public boolean updateData(HashSet<Integer> dataTypes, Map<String, String> userInfoMap) {
        // 1 and 2 are the data types that carry user space or user information
        if (!(dataTypes.contains(1)
                || dataTypes.contains(2))) {
            // Returns before the map is read, so nothing changes and false is reported.
            return false;
        }

        SsUserInfoData newData = new SsUserInfoData(activity);
        newData.userName = userInfoMap.get("USERNAME");
        if (!TextUtils.isEmpty(newData.userName)) {
            // The USER_SPACE string is handed to the UserSpace constructor, which does its own
            // parsing.
            newData.userSpace = new UserSpace(
                    userInfoMap.get("USER_SPACE"));
        }
        else {
            // With no name, the space becomes a 0/0 UserSpace rather than null, which the field's
            // comment marks as missing or failed.
            newData.userSpace = new UserSpace(0L, 0L);
        }

        if (!equals(newData)) {
            copyData(newData);
            return true;
        }
        else {
            return false;
        }
    }
};
