package com.syteza.filemanager.sync.utils;

/**
 * What a transfer does when the target already has a file of that name: keep the old one and
 * skip, store under a new name, or overwrite.
 */
public enum ConflictStrategy {
    SKIP,
    RENAME,
    COVER,
}
