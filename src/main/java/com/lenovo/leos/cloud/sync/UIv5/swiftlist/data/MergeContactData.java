/*
 * Holds the groups of contacts offered for merging, and shows its card only while at least one
 * group exists and the card is not closed. refreshData asks V5MainData for candidates. Its
 * callback builds a fresh instance that keeps the list only when merges were found. If that
 * differs from the current list, it copies it in and notifies MainV5Activity. updateData makes the
 * same comparison for an instance built elsewhere.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.UIv5.V5MainData;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

import java.util.List;

public class MergeContactData extends MainListData {
    /**
     * Each inner list is one group of contacts; null means no candidates.
     */
    public List<List<ContactSimpleInfo>> mergeList;
    
    private MergeContactData() {
        super(null, null);
    }

    public static MergeContactData newData() {
        return new MergeContactData();
    }

    public MergeContactData(Activity actvity, LoginAuthenticator loginAuthenticator) {
        super(actvity, loginAuthenticator);
    }

    /**
     * Assigns the reference, so both instances then share one list object.
     */
    public void copyData(MergeContactData newData) {
        this.mergeList = newData.mergeList;
    }

    @Override
    public boolean needShow() {
        if (super.needShow() && mergeList != null && mergeList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MergeContactData other = (MergeContactData) obj;
        // Two null lists are equal; otherwise List.equals compares element by element.
        if (mergeList == null) {
            if (other.mergeList != null) {
                return false;
            }
        } else if (!mergeList.equals(other.mergeList)) {
            return false;
        }

        return true;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.ctmerge;
    }

    public boolean updateData(MergeContactData tData) {
        if (tData == null) {
            return false;
        }
        if (!equals(tData)) {
            copyData(tData);
            return true;
        } else {
            return false;
        }
    }
    
    public static interface CheckMergeResult {
        public void onResult(boolean hasMerge, List<List<ContactSimpleInfo>> mergeList);
    }
    
    public void refreshData() {
        if (!isClosed()) {
            V5MainData.INSTANCE.hasMergeContacts(new CheckMergeResult() {
                
                @Override
                public void onResult(boolean hasMerge, List<List<ContactSimpleInfo>> mergeList) {
                    MergeContactData tData = new MergeContactData(activity, loginAuthenticator);
                    // With no merges the new instance keeps a null list, so an existing list is
                    // replaced by null and the card hides.
                    if (hasMerge) {
                        tData.mergeList = mergeList;
                    }
                    if (!MergeContactData.this.equals(tData)) {
                        copyData(tData);
                        // Only a MainV5Activity gets the refresh; with any other activity the data
                        // just changes.
                        if (activity instanceof MainV5Activity) {
                            ((MainV5Activity)activity).notifyDataSetChanged();
                        }
                    }
                    
                    
                }
            });
        }

    }
}
