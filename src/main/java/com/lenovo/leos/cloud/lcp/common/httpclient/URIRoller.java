/*
 * Chooses which of several server URIs an HTTP request should use, skipping ones that have failed.
 * DefaultURIRoller keeps a counter; roll marks the current URI as failed when given an exception,
 * advances, and then steps past URIs recorded in the shared FaultUri list until it finds one not
 * failed or finds all failed. rollHttpRequest applies the chosen URI to a request, may add a
 * device header first, and records the URI in URIRollerUtil for the calling thread. FaultUri's
 * list is static, so a failure recorded by one roller is seen by every roller holding the same
 * URI.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.DeviceRegister;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A URIRoller provide one or more URI to the HttpClient
 */
public interface URIRoller extends Serializable {
    /**
     * Provide URI:
     *
     * if the e is null, will return the current uri.
     * otherwise the current uri is marked as failed and the next one not yet failed is chosen.
     *
     * @return null if no uri is configured.
     */
    public URI roll(Exception e);

    /**
     * A simple default URIRoller component. it rolls URIs one by one in the given order
     */
    public static class DefaultURIRoller implements URIRoller {
        private static final String TAG = "DefaultURIRoller";

        private static final long serialVersionUID = 1L;
        /**
         * Counts from the end: the chosen element is uriArray[length - current - 1], so with three
         * URIs current 0 picks the last one and current 1 the middle one.
         */
        protected int current = 0;
        /**
         * Stays null when no string parses, in which case roll returns null.
         */
        protected URI[] uriArray = null;

        public DefaultURIRoller(String... strings) {
            if (strings != null && strings.length != 0) {
                URI[] tmpUriArr = new URI[strings.length];
                int i = 0;
                for (String str : strings) {
                    try {
                        tmpUriArr[i] = new URI(str);
                        i++;
                    } catch (URISyntaxException e) {
                        LogUtil.d(TAG, "URI Format error. " + str, e);
                    }
                }
                // Strings that fail to parse are skipped, so with three strings of which one is
                // malformed, i ends at 2 and uriArray gets length 2.
                if (i > 0) {
                    uriArray = new URI[i];// to EXACT array
                    System.arraycopy(tmpUriArr, 0, uriArray, 0, i);
                }
            }
        }

        /**
         * The given array is kept as is, without parsing or null checks.
         */
        public DefaultURIRoller(URI... uris) {
            uriArray = uris;
        }

        public synchronized void rollHttpRequest(HttpRequestBase httpRequestBase,
                                                 Exception e) {
            if (httpRequestBase == null)
                return;

            // The header is set whenever registerDevice returns false, which this default
            // implementation always does.
            if (!registerDevice()) {
                LogUtil.d(TAG, "X-Lesync-DeRegId add");
                httpRequestBase.setHeader("X-Lesync-DeRegId", DeviceRegister.INSTANCE.register(ContextUtil.getContext()));
            }
            URI uri = roll(e);
            httpRequestBase.setURI(uri);
            URIRollerUtil.setCurrentRolledUri(uri);
        }


        public synchronized URI roll(Exception e) {
            if (uriArray == null || uriArray.length == 0) {
                return null;
            }

            // An exception marks the URI at the current position as failed before advancing; with
            // e null the counter is only wrapped into range.
            if (e != null) {
                FaultUri.addFailedUri(uriArray[getUriIndex()]);    //add failed
                current++;
            }

            current %= uriArray.length;


            int index = getUriIndex();
            // When every URI has failed the search is skipped and the current one is returned
            // anyway, so roll returns null only when no URIs are configured.
            if (!FaultUri.isAllFailed(uriArray)) {
                while (FaultUri.isFailed(uriArray[index])) {
                    if (FaultUri.isAllFailed(uriArray)) {
                        break;
                    }
                    // Worked through: with three URIs and the middle one failed, current 1 becomes
                    // 2, which picks index 0.
                    current = ++current % uriArray.length;  //next
                    index = getUriIndex();
                }
            }
            return uriArray[index];
        }

        private synchronized int getUriIndex() {
            return uriArray.length - current - 1;
        }

        @Override
        public void recordException(Exception e) {
            if (e != null && uriArray != null && uriArray.length != 0) {
                FaultUri.addFailedUri(uriArray[getUriIndex()]);    //add failed
            }
        }

        @Override
        public boolean registerDevice() {
            return false;
        }

    }

    void recordException(Exception e);

    boolean registerDevice();

    void rollHttpRequest(HttpRequestBase httpRequestBase, Exception e);

    class FaultUri {
        /**
         * Failed URIs are stored as strings and this class offers no way to remove them, so once
         * every URI of a roller is listed, roll keeps returning its current one.
         */
        private static List<String> faultUris = new ArrayList<String>();

        private static synchronized boolean isAllFailed(URI[] uris) {
            for (URI uri : uris) {
                if (!faultUris.contains(uri.toString()))
                    return false;
            }
            return true;
        }

        private static synchronized boolean isFailed(URI uri) {
            return faultUris.contains(uri.toString());
        }

        private static synchronized void addFailedUri(URI uri) {
            if (uri != null && !faultUris.contains(uri.toString())) {
                faultUris.add(uri.toString());
            }
        }
    }
}
