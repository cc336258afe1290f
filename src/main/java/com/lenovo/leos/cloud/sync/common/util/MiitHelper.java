/*
 * Gets device identifiers from the MdidSdkHelper SDK and passes them on. initMiitSdk registers
 * this object as the SDK listener, so results arrive later in OnSupport. OnSupport packs the OAID,
 * VAID and AAID into a JSON string, stores it through AnonyDeviceInfoHelper and gives it to the
 * MiitIdsUpdater. A separate task runs three seconds after init and tries the ImeiHelper route if
 * nothing has been stored by then.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.lenovo.base.lib.uss.AnonyDeviceInfoHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MiitHelper implements IIdentifierListener {
    private static final String TAG = MiitHelper.class.getSimpleName();
    /**
     * May be null, in which case the ids are only stored.
     */
    private MiitIdsUpdater mListener;
    private Context mContext;

    public MiitHelper(Context context, MiitIdsUpdater listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * The callback is not called here; it only reaches ImeiHelper.initImei on the fallback path.
     */
    public void initMiitSdk(final InitMiitSdkCallBack callBack) {
        int code = initSdkByReflect(mContext);
        LogUtil.i(TAG, "Miit-initMiitSdk-initSdkByReflect-code: " + code);

        // Fall back to IMEI after 3 seconds if no anonymous ids have been stored
        ThreadUtil.runOnUiThread(3 * 1000, new Runnable() {
            @Override
            public void run() {
                // An empty value means no ids were stored within 3000 ms, so the IMEI route is
                // tried if ImeiHelper.needCache allows it.
                String imei =  AnonyDeviceInfoHelper.getAnonyDeviceInfos(mContext);
                LogUtil.i(TAG, "Miit-initMiitSdk-delay-3000-initImei " + ImeiHelper.needCache);
                if(TextUtils.isEmpty(imei) && ImeiHelper.needCache){
                    LogUtil.i(TAG, "Miit-initMiitSdk-delay-3000-initImei");
                    ImeiHelper.initImei(mContext, callBack);
                }
            }
        });

    }

    private int initSdkByReflect(Context context) {
        // Passing this as the listener makes the SDK report back through OnSupport; the returned
        // code is only logged.
        int code = MdidSdkHelper.InitSdk(context, true, this);
        return code;
    }

    @Override

    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        LogUtil.d(TAG, "Miit--OnSupport-isSupport = " + isSupport + ", _supplier = " + _supplier);
        // With no supplier, no ids can be read, but the listener is still told with an empty
        // string.
        if (_supplier == null) {
            if (mListener != null) {
                mListener.OnIdsAvalid("");
            }
            return;
        }
        String oaid = _supplier.getOAID();
        String vaid = _supplier.getVAID();
        String aaid = _supplier.getAAID();
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so ids the supplier returns as null
        // are left out.
        try {
            jsonObject.put("OAID", oaid);
            jsonObject.put("VAID", vaid);
            jsonObject.put("AAID", aaid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "Miit--OnSupport----jsonObject=" + jsonObject.toString() + ",isSupport=" + isSupport);
        // Example: if all three ids are null the object is {} with length 0, so nothing is stored,
        // yet the listener still receives "{}".
        if (jsonObject.length() > 0) {
            AnonyDeviceInfoHelper.putAnonyDeviceInfos(mContext, jsonObject.toString());
        }
        if (mListener != null) {
            mListener.OnIdsAvalid(jsonObject.toString());
        }
    }


    public interface MiitIdsUpdater {
        void OnIdsAvalid(String ids);
    }

    public interface InitMiitSdkCallBack {
        void onInitFinish();
    }
}
