/*
 * Shared base for the app-data tasks. It holds the appInfos list, a BackupUtils helper, the HTTP
 * client and object-store state, and maps progress statuses to progress values and descriptions.
 * prepareUpload runs a fixed chain of steps with a cancel check between each: HTTP client, server
 * config, object-store setup, then login. The server config decides whether uploads use the object
 * store and supplies its credentials.
 */
package com.lenovo.leos.cloud.sync.app.data.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public abstract class AppdataTaskAdapter extends TaskAdapter {

    /**
     * Compared with the config's upload_type; only value 2 keeps byPilot on.
     */
    public static final int UPLOAD_TYPE_HTTP = 1;
    public static final int UPLOAD_TYPE_PILOT = 2;
    public static final String DFT_EXPORT_FORMAT = ".zip";
    public static final String MODE_NAME = "APP-";

    public final static int STATUS_ONGOING_BACKUP_DOING = 1005;

    protected static final String TAG = "AppdataTask";
    protected HttpClient client;

    protected JSONObject serverConfig = null;
    protected HttpURIMaker ossURIMaker1 = null;
    protected HttpURIMaker ossURIMaker2 = null;
    /**
     * Stays true unless a loaded server config gives an upload_type other than 2.
     */
    protected boolean byPilot = true;
    protected PilotOss pilotOss = null;

    /**
     * Filled by the subclass's checkAppState and read by reaperRecord and the finish parameters.
     */
    protected List<AppInfo> appInfos;
    protected long startTime;
    protected BackupUtils backupUtil;

    public AppdataTaskAdapter(Context context, List<AppInfo> appInfos) {
        super(context);
        this.appInfos = appInfos;
        this.backupUtil = new BackupUtils(context);
    }

    @Override
    public String getStatusDiscription(int status) {
        Resources res = this.context.getResources();
        String ret = "";
        // Statuses 1 and 1005 share one description; any other status returns an empty string.
        switch (status) {
            case 1:
            case 1005:
                ret = res.getString(R.string.progress_sms_backup_doing);
                break;

            default:
                break;
        }
        return ret;
    }

    protected void setProgressStatus(int status) {
        Log.d(TAG, "change progress status : " + status);
        // Runs before progressStatus changes, so it acts on the previous status. For 10000 the
        // second call then reports 100.
        notifySubProgress(1.0f);
        progressStatus = status;
        if (status == 10000)
            notifySubProgress(1.0f);
    }

    protected void notifySubProgress(float percent) {
        // The percent argument is unused; only status 1 maps to 0 and status 10000 to 100.
        switch (progressStatus) {
            case 1:
                notifyProgress(0);
                break;
            case 10000:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }

    protected void reaperRecord(String mode) {
        String user = Utility.getUserName(this.context);
        ReaperUtil
                .setParam(1, "userName", user);
        ReaperUtil.setParam(2, "appNum", String.valueOf(appInfos.size()));
        // The duration in milliseconds since startTime is cast to int for the event value.
        ReaperUtil.trackEvent("PCMSDcardApp", mode, String.valueOf(result),
                (int) (System.currentTimeMillis() - startTime));
    }

    protected void prepareUpload() throws Exception {
        if (isCancelled())
            throw new UserCancelException();
        // Order matters: preparePilot reads serverConfig, and login depends on the byPilot value
        // set there.
        prepareHttpClient();
        if (isCancelled())
            throw new UserCancelException();
        prepareServerConfig(); // Get Update Config
        if (isCancelled())
            throw new UserCancelException();
        preparePilot();
        if (isCancelled())
            throw new UserCancelException();
        // A ticket rejected for authorization is replaced by a forced new ticket once; a second
        // failure propagates.
        if (byPilot)
            try { // 登陆oss
                pilotLogin(Utility.getServiceTicket(this.context, "photo.cloud.sync.example", false));
            } catch (STAuthorizationException e) {
                pilotLogin(Utility.forceGetServiceTicket(this.context, "photo.cloud.sync.example"));
            }
    }

    protected void prepareHttpClient() {
        client = AndroidHttpClientFactory.getAndroidHttpClient(this.context);
    }

    private void prepareServerConfig() throws Exception {
        if (isCancelled())
            throw new UserCancelException();
        // The config is fetched at most once per instance. On failure it is reset to null and
        // rethrown, so a later call fetches again.
        if (this.serverConfig == null) {
            HttpURIMaker photouri = null;
            try {
                photouri = Utility.getPhotoURIMaker(this.context, "v2/netdisk/config");
                String config = BaseNetWorker.doGet(this.context, photouri);
                this.serverConfig = new JSONObject(config);
            } catch (Exception ex) {
                this.serverConfig = null;
                throw ex;
            }
        }
    }

    private void preparePilot() throws IOException, UserCancelException {
        if (isCancelled())
            throw new UserCancelException();
        if (serverConfig != null) {
            // A missing upload_type reads as 0, which turns the object-store path off.
            byPilot = serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT;
            PilotUtils.resetParameters(serverConfig.optString("keyid"),
                    serverConfig.optString("key"), serverConfig.optString("appid"));
        }
        if (isCancelled())
            throw new UserCancelException();
        if (byPilot) {
            ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(this.context, "");
            ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(this.context, "");
            // The base URLs are set here and again before each upload attempt.
            OssManager.setBaseUrl(ossURIMaker1.make().toString(),
                    ossURIMaker2.make().toString());
        }
    }

    private void pilotLogin(String lpsust) throws Exception {
        if (isCancelled())
            throw new UserCancelException();
        try {
            pilotOss = PilotUtils.loginPilotOss("photo.cloud.sync.example", lpsust);
        } catch (PilotException e) {
            ReaperUtil.traceThrowableLog(e);
            e.printStackTrace();
            // 401 becomes STAuthorizationException, which drives the forced-ticket retry in
            // prepareUpload; -1 becomes IOException, and any other code ServiceException.
            if (e.getErrCode() == 401)
                throw new STAuthorizationException();
            else if (e.getErrCode() == -1)
                throw new IOException();
            else
                throw new ServiceException();
        }
    }

}
