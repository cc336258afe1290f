/*
 * Holds VIP card data for the packages card. updateData adopts another instance's data, by
 * reference, when equals reports a difference, and returns whether it did. needShow requires the
 * base check, non-null data, and data reporting that a card exists.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.UIv5.util.VipExpiredHelper;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public class VipExpiredData extends MainListData{
    public VipExpiredHelper.VipCardData data;

    public VipExpiredData(Activity activity){
        this(activity, (LoginAuthenticator)null);
    }

    public VipExpiredData(Activity activity, LoginAuthenticator loginAuthenticator) {
        super(activity,loginAuthenticator);
    }

    /**
     * Creates an instance with no activity or authenticator, only to carry data.
     */
    public static VipExpiredData newData(){
        return new VipExpiredData(null);
    }

    public boolean updateData(VipExpiredData photoBackupData){
        // A null argument changes nothing and returns false.
        if(photoBackupData==null){
            return false;
        }
        if(!this.equals(photoBackupData)){
            data= photoBackupData.data;
            return true;
        }else{
            return false;
        }
    }

    public boolean needShow()
    {
        return super.needShow() && data!=null && data.getHasCard();
    }


    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.packages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        VipExpiredData other=(VipExpiredData) o;
        // A null data never equals anything but the same object. Starting from null data,
        // updateData therefore always reports a change, even when the incoming data is null too.
        return data!=null && data.equals(other.data);
    }
}
