package com.syteza.net.cache;

/**
 * How requests use a response cache. The app runs with NO_CACHE: every request goes to the
 * network and nothing is stored.
 */
public enum CacheMode {
    NO_CACHE,
}
