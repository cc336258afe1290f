/*
 * Uploads one image file to the photo server through HttpHelper after checking the file and the
 * network. doUpload gathers the server base URL, the account name from PsAuthenServiceL, a fixed
 * album id and a service ticket for the photo realm. It joins them into one request URL and posts
 * the file there, returning a StatusCode value or postImage's result.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.uss.PsAuthenServiceL;

import java.io.File;

public class UploadApi {

    private static HttpHelper httpHelper = HttpHelper.getInstance();

    public static final String tag = "UploadApi";

    public static final String PHOTO_REALMID = "photo.cloud.lps.lenovo.com";

    public static int doUpload(Context context, File file, int wifiOr3G) throws Exception {
        // Starts at SUCCESS; each branch below overwrites it, with checks running in order: file,
        // then network, then request parts.
        int result = 0;
        if (file == null || !file.exists()) {
            result = StatusCode.INVALID_PARAM;
        } else if (httpHelper.getNetworkState(context).equals(HttpHelper.NetworkState.NOTHING)) {
            result = StatusCode.NoNetWork;
        } else {
            Log.i("UPLOAD PHOTO", "doUpload path: " + file.getPath());

            String url = Utility.getPhotoServerUrl(context);
            String userid = getLenovoAcount(context);
            String albumid = getAlbumId(context);
            String lpsust = getUST(context, PHOTO_REALMID, true);
            StringBuilder urlBuilder = new StringBuilder();
            // For userid u1 and album 0 this yields base +
            // data/feed/api/user/u1/albumid/0?lpsust=<ticket>&uploadWay=1; no slash is added, so
            // the base must end in one.
            urlBuilder.append(url)
                    .append("data/feed/api/user/")
                    .append(userid)
                    .append("/albumid/")
                    .append(albumid)
                    .append("?lpsust=")
                    .append(lpsust)
                    .append("&uploadWay=1");

            // the service ticket is left out of the log
            Log.d(tag, "upload Photo URL " + url + "data/feed/api/user/" + userid + "/albumid/" + albumid);

            // Any empty or null piece, including a missing ticket, gives INVALID_PARAM without a
            // network call.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(userid) || TextUtils.isEmpty(albumid) || TextUtils.isEmpty(lpsust)) {
                result = StatusCode.INVALID_PARAM;
            } else {
                result = httpHelper.postImage(urlBuilder.toString(), file);
            }

        }
        return result;
    }

    /**
     * get lenovo id base on uss
     */
    public static String getLenovoAcount(Context context) {
        String account = PsAuthenServiceL.getUserName(context);
        return account;
    }

    /**
     * get album id
     */
    public static String getAlbumId(Context context) {
        // Always the album id 0, so every upload targets the same album.
        String albumID = "0";
        return albumID;
    }

    /**
     * get the service ticket (lpsust) for the given realm
     */
    public static String getUST(Context context, String realmid, boolean newst) {
        String res = null;
        res = PsAuthenServiceL.getStData(context, realmid, newst);
        return res;
    }
}
