package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.net.Uri;

/** Told when a watched media or file URI changed; returns true when it handled the change. */
public interface IObserver {
    boolean update(Uri uri);
}
