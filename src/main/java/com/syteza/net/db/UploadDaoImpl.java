package com.syteza.net.db;

/**
 * Upload records (whole files and their pieces).
 */
public final class UploadDaoImpl extends ProgressDao {
    private static final UploadDaoImpl INSTANCE = new UploadDaoImpl();

    private UploadDaoImpl() {
        super("upload");
    }

    public static UploadDaoImpl getInstance() {
        return INSTANCE;
    }
}
