/*
 * Holds the main-list ad card: its ad info, a report flag, and the rules for when the card counts
 * as changed and when it shows. updateData compares with equals and copies only adInfo.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;

public class AdcardData extends MainListData{
    private static final String TAG = "AdcardData";

    public AdLoadingPageData adInfo;
    /**
     * Left out of equals and copyData, so updateData never changes it.
     */
    public boolean needAdRepot = true;

    public AdcardData(Activity activity) {
        super(activity, null);
    }

    public static AdcardData newData(){
        AdcardData adCardData = new AdcardData(null);
        return adCardData;
    }

    private void copyData(AdcardData adCardData) {
        this.adInfo = adCardData.adInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (getClass() != obj.getClass())
            return false;
        AdcardData other = (AdcardData) obj;
        // Two cards are equal when both adInfo are null or adInfo.equals holds; the report flag
        // plays no part.
        if (adInfo == null) {
            if (other.adInfo != null)
                return false;
        } else if (!adInfo.equals(other.adInfo))
            return false;
        return true;
    }

    public boolean updateData(AdcardData data) {
        boolean changed = false;
        // Returns true only when adInfo differed, after taking the new reference.
        if(!this.equals(data)){
            copyData(data);
            changed = true;
        }
        return changed;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.advert;
    }

    @Override
    public boolean needShow() {
        // All three must hold: ad info present, ads allowed for the MAIN tag, and the parent's own
        // check.
        boolean itemNeedShow = adInfo!=null;
        boolean isShowAd = CommonHelper.isShowAd(CommonHelper.AdTag.MAIN);
        LogUtil.d(TAG, "Ad---needShow--itemNeedShow : "+itemNeedShow+", isShowAd : "+isShowAd);
        return (itemNeedShow && isShowAd) && super.needShow();
    }

}
