package com.lenovo.base.lib.device.storage;

/**
 * One mounted storage volume: its mount path and sizes in bytes.
 */
public class StorageInfo {
    private final String path;
    private final long availableSpace;
    private final long totalSpace;

    public StorageInfo(String path, long availableSpace, long totalSpace) {
        this.path = path;
        this.availableSpace = availableSpace;
        this.totalSpace = totalSpace;
    }

    public String getPath() {
        return path;
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    @Override
    public String toString() {
        return "StorageInfo{" + path + ", available=" + availableSpace + ", total=" + totalSpace + "}";
    }
}
