/*
 * Builds a ProblemResolver bound to a track type. It answers the key PROBLEM_RESOVLER_TRACK_TYPE
 * with that type and gives null for any other key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;

import java.util.Map;

public final class TrackResolverUtil {
    private TrackResolverUtil(){}
    
    public static ProblemResolver buildResolver(final String trackType) {
        ProblemResolver problemResolver = new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> trackContext) {
                // A null or empty track type gives null for every key, and this is checked before
                // the key is compared.
                if (TextUtils.isEmpty(trackType)) {
                    return null;
                }
                if (key.equals("PROBLEM_RESOVLER_TRACK_TYPE")) {
                    return trackType;
                }
                return null;
            }
        };
        return problemResolver;
    }
}
