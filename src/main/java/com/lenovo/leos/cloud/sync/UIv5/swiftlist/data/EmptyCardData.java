/*
 * Holds the show flag for the all-done card, which starts false and is only turned on through
 * setShow.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;

public class EmptyCardData extends MainListData {

    private boolean show;

    public EmptyCardData(Activity activity) {
        super(activity,null);
    }

    @Override
    public boolean needShow() {
        // This can keep show true or clear it, never set it: once closed, show stays false until
        // setShow(true) runs again.
        if(show && super.needShow()) {
            show = true;
        } else {
            show = false;
        }
        return show;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.alldone;
    }
}
