/*
 * Holds one lazily created helper that adds authorization headers to the shared HTTP client on a
 * worker thread. The static getHeader builds those headers from a token and can be used on its
 * own.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.syteza.net.OkHttpFacade;
import com.syteza.net.model.HttpHeaders;
import com.syteza.net.server.task.ThreadPoolManager;

public class NetworkHelper {

    private ThreadPoolManager threadPool;

    public static NetworkHelper getInstance() {
        return Holder.instance;
    }

    /**
     * The holder class is loaded only on the first getInstance call, and class loading makes that
     * creation thread-safe.
     */
    private static class Holder {
        private static final NetworkHelper instance = new NetworkHelper();
    }

    private NetworkHelper() {
        threadPool = new ThreadPoolManager();
    }

    @Deprecated
    public void addCommonHeader(AddHeaderCallBack callBack) {
        // Token lookup may block, so it runs on the pool. When the contact token is empty, a token
        // for the named service is fetched instead.
        threadPool.execute(() -> {
            String token = LsfWrapper.getST_Contact();
            if (TextUtils.isEmpty(token)) {
                token = LsfWrapper.getST("contact.cloud.lps.example", true);
            }
            OkHttpFacade.getInstance().addCommonHeaders(getHeader(token));
            if (callBack != null) {
                // Runs on the pool thread, not the caller's, once the headers have been added.
                callBack.onCallBack();
            }
        });
    }

    /**
     * Both headers get the same quoted-token value. A null or empty token gives an empty header
     * set.
     */
    public static HttpHeaders getHeader(String token) {
        HttpHeaders headers = new HttpHeaders();
        if (!TextUtils.isEmpty(token)) {
            String auth = new StringBuilder()
                    .append("LenovoAuth LPSUST=\"")
                    .append(token)
                    .append("\"")
                    .toString();
            headers.put("Authorization", auth)
            .put("X-Lenovows-Authorization", auth);
        }
        return headers;
    }


    public interface AddHeaderCallBack {
        void onCallBack();
    }
}
