package com.syteza.net.exception;

/**
 * Local storage cannot be used for a transfer or a file operation.
 */
public class StorageException extends Exception {
    private static final long serialVersionUID = 1L;

    public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }

    public static StorageException NOT_AVAILABLE() {
        return new StorageException("SDCard isn't available, please check SD card and permission: WRITE_EXTERNAL_STORAGE!");
    }

    public static StorageException PATH_UNAVAILABLE() {
        return new StorageException("the path is not available");
    }

    public static StorageException DIRTY_DATA() {
        return new StorageException("the data of the file is dirty");
    }
}
