/*
 * Shows the data card only when the stored setting ALLOW_DATA_SY_DATA, which defaults to true, is
 * set and the card is not closed.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;

public class DataSyData extends MainListData {


    private boolean show = true;

    public DataSyData(Activity activity) {
        super(activity, null);
    }

    @Override
    public boolean needShow() {
        show = SettingTools.readBoolean("ALLOW_DATA_SY_DATA",true);
        if(show && super.needShow()) {
            show = true;
        } else {
            show = false;
        }
        return show;
    }

    /**
     * Returns the value cached by the last needShow or setShow; the next needShow rereads the
     * setting and overwrites any setShow.
     */
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.datasy;
    }
}
