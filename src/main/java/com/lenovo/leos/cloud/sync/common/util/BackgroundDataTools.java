/*
 * Decides whether the app may use the network in the background and collects the user's consent on
 * devices that require it. isNeedCTA detects such devices from system properties. On those
 * devices, consent lives in the ALLOW_SYNCit_BACKGROUND_DATA and NEVER_SHOW_CONFIRM_DATA_DIALOG
 * settings plus the in-memory isEnable flag. The CTAConfirm variants show a dialog or a
 * CTADialogFragment while confirmation is still needed; otherwise they set system_paramter_get and
 * proceed. canConnectInternet folds these settings into one yes/no, adding uptime and setup-age
 * checks on non-CTA devices of two manufacturers.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.SystemPropertiesProxy;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CTADialogFragment;
import com.lenovo.leos.cloud.sync.common.system.LeSyncApp;
import com.lenovo.leos.cloud.v5track.V5Trace;
import com.syteza.cloudservice.sync.dao.LeSyncStatDao;

public class BackgroundDataTools {

    /**
     * Consent given in this process, set by setAllowSYNCitBackgroundData; while true, isEnable
     * returns true without reading settings.
     */
    private static boolean isEnable = false;
    /**
     * Checkbox state of the dialog being shown, read when the positive button is pressed.
     */
    private static boolean ctaCheck = true;

    /**
     * Caller hooks for the consent flow: go runs after acceptance or when no dialog is needed,
     * nogo runs on cancel.
     */
    public interface ConfirmEven {
        void go();
        void nogo();
    }

    public static boolean isNeedCTA() {
        return isCTA_ZUI() ;
    }

    /**
     * Non-CTA devices always count as enabled. On CTA devices only the system property value
     * "true", in any case, enables.
     */
    static boolean isEnableBySystem() {
        if (!isNeedCTA()) {
            return true;
        }
        String enable = SystemPropertiesProxy.get(ContextUtil.getContext(), "persist.backgrounddata.enable");
        if ("true".equalsIgnoreCase(enable)) {
            return true;
        }
        return false;
    }

    public static boolean isEnable() {
        LogUtil.w("BackgroundDataTools", "isEnable-isNeedCTA: "+isNeedCTA()+" isEnable "+isEnable);
        // Only CTA devices without in-process consent consult storage. The result is whether the
        // stored ALLOW_SYNCit_BACKGROUND_DATA string equals "true" ignoring case, and the system
        // property only appears in the log. Every other case returns true.
        if (isNeedCTA() && !isEnable) {
            boolean enable = false;
            String enable1 = null;
            String enable2 = null;
            enable1 = SettingTools.readString("ALLOW_SYNCit_BACKGROUND_DATA", null);
            enable2 = SystemPropertiesProxy.get(ContextUtil.getContext(), "persist.backgrounddata.enable");
            if(enable2==null){
            	enable = "true".equalsIgnoreCase(enable1);
            	LogUtil.d("BackgroundDataTools", "ALLOW_SYNCit_BACKGROUND_DATA1: "+enable+" | ["+enable1+"]");	
            }else{
            	enable = "true".equalsIgnoreCase(enable1);
            	LogUtil.d("BackgroundDataTools", "ALLOW_SYNCit_BACKGROUND_DATA: "+enable+" | ["+enable1+"] | ["+enable2+"]");
            }
           
            return enable;
        }
        return true;
    }

    public static void setAllowSYNCitBackgroundData(Boolean enable) {
        // Only a non-null TRUE sets the in-memory flag; null and false both clear it.
        isEnable = (enable!=null&&enable);
        // The value is persisted only once the never-show flag is set. Null removes the stored
        // entry instead of writing the text "null".
        if (SettingTools.readBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", false)) {
	        if (enable == null) {
	        	SettingTools.remove("ALLOW_SYNCit_BACKGROUND_DATA");
	        } else {
	            SettingTools.saveString("ALLOW_SYNCit_BACKGROUND_DATA", String.valueOf(enable));
	        }
        }
    }

    public static void setConfirmHidden(boolean ischeck) {
    	// With the box ticked and consent already held in memory, the allowance is written
    	// directly. The never-show flag is saved whatever ischeck is.
    	if(ischeck && isEnable){
    		SettingTools.saveString("ALLOW_SYNCit_BACKGROUND_DATA", String.valueOf(true));
    	}
        SettingTools.saveBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", ischeck);
    }

    /**
     * Confirmation is needed only on CTA devices whose never-show flag is still false.
     */
    public static boolean isNeedConfirm() {
        if (!isNeedCTA()) {
            return false;
        }
        boolean isNeedConfirm = SettingTools.readBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", false);
        LogUtil.w("BackgroundDataTools", "NEVER_SHOW_CONFIRM_DATA_DIALOG: "+isNeedConfirm);
        return !isNeedConfirm;
    }

    public static void CTAConfirm(Context context,ConfirmEven confirmEven) {
       CTAConfirm(context, confirmEven, null);
    }

    public static void CTAConfirm(final Context context, final ConfirmEven confirmEven, DialogInterface.OnDismissListener internalDialog) {
        
        if (isNeedConfirm()) {
            LogUtil.d("butnet", "showConfirmDialog");
            // A listener that only logs is supplied when the caller passes none.
            if(internalDialog == null) {
                internalDialog = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LogUtil.d("butnet", "showConfirmDialog onDismiss");

                    }
                };
            }
            // Reset on every showing so the box starts ticked. The checkbox listener overwrites
            // it. The field is static and shared with CTAConfirmTitle, which also resets it.
            ctaCheck = true;
            DialogUtil.setCATDialog(context,
                    context.getString(R.string.permisson_notify_title),
                    context.getString(R.string.agree_and_continu),
                    context.getString(R.string.alert_dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // setConfirmHidden runs first so the never-show flag is
                                    // already saved when setAllowSYNCitBackgroundData checks it.
                                    // With the box ticked, the allowance is therefore persisted as
                                    // "true" even on the first acceptance.
                                    setConfirmHidden(ctaCheck);
                                    setAllowSYNCitBackgroundData(true);
                                // The positive case has no break and falls through here, so
                                // acceptance also sets system_paramter_get, runs go and dismisses
                                // the dialog. Any button code other than negative takes this path
                                // as well.
                                default:
                                    SettingTools.saveBoolean("system_paramter_get", true);
                                    if (confirmEven != null) {
                                        confirmEven.go();
                                    }
                                    dialog.dismiss();
                                    break;
                                // Cancel runs nogo, dismisses and calls killBackgroudProcess,
                                // without touching any consent setting.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    if (confirmEven != null) {
                                        confirmEven.nogo();
                                    }
                                    dialog.dismiss();
                                    ApplicationUtil.killBackgroudProcess(ContextUtil.getContext());
                                    break;
                            }
                        }
                    },
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ctaCheck = isChecked;
                        }
                    },
                    internalDialog);
        }else {
            LogUtil.d("butnet", "no need to confirm");
            SettingTools.saveBoolean("system_paramter_get", true);
            if (confirmEven != null) {
                confirmEven.go();
            }
        }
    }

    public static void CTAConfirm(FragmentManager fragmentManager,  CTADialogFragment.CTACallbacks... callbackses) {
        if (isNeedConfirm()) {
            // Any fragment already tagged "CTA" is removed synchronously with commitNow before the
            // new one is shown, so at most one is attached under that tag.
            Fragment prev = fragmentManager.findFragmentByTag("CTA");
            if (prev != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(prev).commitNow();
            }
            Bundle args = new Bundle();
            // The fragment gets an empty argument bundle; the callbacks passed in are invoked only
            // on the no-confirmation path below.
            CTADialogFragment dialogFragment = new CTADialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.show(fragmentManager, "CTA");
        } else {
            LogUtil.d("butnet", "no need to confirm");
            // With no dialog needed, system_paramter_get is set and each callback in the array
            // receives onCTAGranted in order.
            SettingTools.saveBoolean("system_paramter_get", true);

            if (callbackses != null){
                for (CTADialogFragment.CTACallbacks callbacks :  callbackses){
                    callbacks.onCTAGranted();
                }
            }
        }
    }

    /**
     * Behaves like CTAConfirm, but the title is s unless s is empty.
     */
    public static void CTAConfirmTitle(Context context,final ConfirmEven confirmEven,final String s) {
        if (isNeedConfirm()) {
            LogUtil.d("butnet", "showConfirmDialog");
            ctaCheck = true;
            DialogUtil.setCATDialog(context,
            		(TextUtils.isEmpty(s) ? context.getString(R.string.permisson_notify_title) : s),
                    context.getString(R.string.agree_and_continu),
                    context.getString(R.string.alert_dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    setConfirmHidden(ctaCheck);
                                    setAllowSYNCitBackgroundData(true);
                                // As in CTAConfirm, the positive case falls through. Here, though,
                                // the dialog is dismissed before system_paramter_get is written
                                // and go runs.
                                default:
                                    dialog.dismiss();
                                    SettingTools.saveBoolean("system_paramter_get", true);
                                    if(confirmEven != null) {
                                        confirmEven.go();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    if(confirmEven != null){
                                        confirmEven.nogo();
                                    }
                                    ApplicationUtil.killBackgroudProcess(ContextUtil.getContext());
                                    break;
                            }
                        }
                    },
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ctaCheck = isChecked;
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LogUtil.d("butnet", "showConfirmDialog onDismiss");
                        }
                    });
        } else {
            LogUtil.d("butnet", "no need to confirm");
            SettingTools.saveBoolean("system_paramter_get", true);
            if (confirmEven != null) {
                confirmEven.go();
            }
        }
    }

    public static void CTAReaperInit() {
        try {
            // Reporting is switched on or off from isEnable before the tracker is checked, and the
            // tracker is initialized only if it isn't already. Any exception is logged and
            // swallowed.
            if (isEnable()) {
                LogUtil.d("butnet", "enableReport");
                TrackServiceImpl.getInstance().enableReport();
            } else {
                LogUtil.d("butnet", "disableReport");
                TrackServiceImpl.getInstance().disableReport();
            }
            if(!TrackServiceImpl.getInstance().isTrackerInitialized()) {
                TrackServiceImpl.getInstance().initialize();
            }
        } catch (Exception e) {
            LogUtil.e("butnet", "BackgroundDataTools CTAReaperCheck exception", e);
        }
    }

    public static void CTAImeiForceInit() {
        LogUtil.d("butnet", "CTAImeiForceInit");
        String[] imeiAndType = PsDeviceInfo.getImeiAndType(ContextUtil.getContext());
        // A null result from getImeiAndType sends setup through the Miit SDK path; otherwise the
        // setup steps in the else branch run at once.
        if (imeiAndType == null) {
            try {
                LogUtil.d("butnet", "CTAImeiForceInit init");
                // Without network permission the method returns here, so none of the device,
                // config, settings or trace setup happens.
                if (!canConnectInternet()) {
                    LogUtil.d("butnet", "CTAImeiForceInit background ignored");
                    return;
                }
                // The callback runs the same five steps as the else branch, but only after
                // initMiitSdk reports completion, so device info is set up after that SDK.
                MiitHelper.InitMiitSdkCallBack callBack = new MiitHelper.InitMiitSdkCallBack() {
                    @Override
                    public void onInitFinish() {
                        //Miit SDK 初始化完成后再初始化设备信息和配置
                        Devices.checkOrInit(ContextUtil.getContext());
                        LeSyncApp.initConfig(ContextUtil.getContext());
                        LeSyncApp.addHttpCommonParams(ContextUtil.getContext());
                        SettingsConfigUtil.INSTANCE.asyncRestoreSettings(ContextUtil.getContext());
                        V5Trace.me().init(ContextUtil.getContext(), true);
                    }
                };
                LeSyncApp.initMiitSdk(ContextUtil.getContext(), true, callBack);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("butnet", "CTAImeiForceInit " + e);
            }
        } else {
            Devices.checkOrInit(ContextUtil.getContext());
            LeSyncApp.initConfig(ContextUtil.getContext());
            LeSyncApp.addHttpCommonParams(ContextUtil.getContext());
            SettingsConfigUtil.INSTANCE.asyncRestoreSettings(ContextUtil.getContext());
            V5Trace.me().init(ContextUtil.getContext(), true);
        }
    }


    public static void CTAReaperForceInit() {
        try {
            // Unlike CTAReaperInit, reporting is enabled regardless of isEnable; the tracker is
            // still initialized only if it isn't already.
            if(!TrackServiceImpl.getInstance().isTrackerInitialized()) {
                TrackServiceImpl.getInstance().initialize();
            }
            TrackServiceImpl.getInstance().enableReport();
        } catch (Exception e) {
            LogUtil.e("butnet", "BackgroundDataTools CTAReaperCheck exception", e);
        }
    }

    private static boolean isCTA_ZUI() {
        Context context = ContextUtil.getContext();
        String name = SystemPropertiesProxy.get(context, "ro.product.name");
        // Three checks in order: a product name containing "cta" in any case, then a cta level
        // property parsed as an integer above zero, then the privacy property.
        if (name != null && name.toLowerCase().contains("cta")) {
            return true;
        }
        String cta = SystemPropertiesProxy.get(context, "ro.cta.level");
        if (cta != null &&
                !TextUtils.isEmpty(cta) &&
                Integer.valueOf(cta) > 0) {
            return true;
        }
        String privacy = SystemPropertiesProxy.get(context, "persist.sys.lenovo_setup_privacy");
        LogUtil.w("BackgroundDataTools", "isCTA_ZUI "+privacy);
        // Null, empty or "false" gives false; any other value gives true only if it equals "true"
        // ignoring case, so "1" gives false.
        if (privacy == null || privacy.length() == 0 || "false".equalsIgnoreCase(privacy)) {
            return false;
        }
        return "true".equalsIgnoreCase(privacy);
    }

    /**
     * 2*24*60*60*1000 = 172,800,000 ms. The int product stays below Integer.MAX_VALUE before it
     * widens to long, and checkTime compares it with uptime.
     */
    public static final long LENOVO_PHONE_START_UP_TIME= 2*24*60*60*1000;//非CTA的手机开机2天后联网
    /**
     * 7*24*60*60*1000 = 604,800,000 ms, also within int range; allowTime compares it with the time
     * since setup.
     */
    public static final long LENOVO_NOCTA_CHECK_TIME_INTERVAL= 7*24*60*60*1000;//非CTA的手机开机引导7天后可以联网
    private static boolean isLenovoNOCtaPhoneCanConnect(){
        // Both conditions must hold: a non-CTA device of the two manufacturers, and checkTime
        // passing.
        if(isLenovoNoCtaPhone() && checkTime()){
            LogUtil.d("BackgroundDataTools","isLenovoNOCtaPhoneCanConnect true");
            return true;
        }else {
            LogUtil.d("BackgroundDataTools","isLenovoNOCtaPhoneCanConnect false");
            return false;
        }
    }

    private static boolean checkTime() {
        if(allowTime()){
            //开机使用多少时间
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LogUtil.d("BackgroundDataTools", "开机使用时长："+ elapsedRealtime);
            if(elapsedRealtime>LENOVO_PHONE_START_UP_TIME){
                return true;
            }
        }else {
            LogUtil.d("BackgroundTools", "没有满足开机引导大于7天的时间");
        }
        return false;
    }
    private static boolean allowTime(){
        long guide_activity_init = SettingTools.readLong("guide_activity_init", 0);
        boolean syncStatus = LeSyncStatDao.getInstance().isSyncEnable();

        LogUtil.d("图库自动同步开关状态："+syncStatus);
        LogUtil.d("进入开机引导的时间是："+guide_activity_init);
        // Passes when more than 7 days have gone by since the stored setup time, or when the sync
        // switch is on. With no stored time the default 0 makes the difference the whole epoch
        // time, so the check passes.
        return  System.currentTimeMillis()-guide_activity_init>LENOVO_NOCTA_CHECK_TIME_INTERVAL
                ||
                syncStatus;
    }

    private static boolean isLenovoNoCtaPhone(){
        return isLenovoPhone() && !isCTA_ZUI();
    }

    private static boolean isLenovoPhone(){
        // Matches Build.MANUFACTURER against two names, ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("lenovo")
                || Build.MANUFACTURER.equalsIgnoreCase("motorola");
    }

    public static boolean canConnectInternet() {
        // CTA devices need both system_paramter_get and a stored allowance of "true". Non-CTA
        // phones of the two manufacturers may also connect through the uptime and setup-age
        // checks. All other devices depend on the stored allowance alone.
        boolean am = SettingTools.readBoolean("system_paramter_get", false);
        boolean allowBackgroundData = "true".equalsIgnoreCase(SettingTools.readString("ALLOW_SYNCit_BACKGROUND_DATA", null));;

        if(isNeedCTA()) {
            if (am && allowBackgroundData) {
                LogUtil.d("backgroundDatatools", "acme cta 设备"+"允许联网");
                return true;
            } else {
                return false;
            }
        } else {
            if(isLenovoPhone()){
                LogUtil.d("backgroundDatatools", "acme 非CTA设备allowBackgroundData："+allowBackgroundData);
                LogUtil.d("backgroundDatatools", "acme 非CTA设备isLenovoNOCtaPhoneCanConnect："+isLenovoNOCtaPhoneCanConnect());
                LogUtil.d("backgroundDatatools", "acme 非CTA设备是否允许联网："+(allowBackgroundData||isLenovoNOCtaPhoneCanConnect()));
                // A stored allowance of "true" short-circuits, so the uptime and setup-age checks
                // decide only when it is absent or not "true".
                return allowBackgroundData||isLenovoNOCtaPhoneCanConnect();
            }
            LogUtil.d("backgroundDatatools", "非 acme设备是否允许联网："+allowBackgroundData);
            return allowBackgroundData;
        }
    }

	public static boolean isShowTimeAlbum(){
		return true;
	}
}
