package com.lenovo.leos.cloud.lcp.common;

import java.util.Map;

/**
 * A task hands a problem it cannot settle by itself (named by a key) to its caller.
 */
public interface ProblemResolver {
    Object resolve(String key, Map<String, Object> params);
}
