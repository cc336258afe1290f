package com.syteza.net.db;

/**
 * Download records.
 */
public final class DownloadDaoImpl extends ProgressDao {
    private static final DownloadDaoImpl INSTANCE = new DownloadDaoImpl();

    private DownloadDaoImpl() {
        super("download");
    }

    public static DownloadDaoImpl getInstance() {
        return INSTANCE;
    }
}
