package com.syteza.cloudservice.sync.common;

/**
 * Kind of a sync toggle row; stored as the ordinal.
 */
public enum LPCSSyncType {
    ALBUM,
    ALL,
    WIFI,
}
