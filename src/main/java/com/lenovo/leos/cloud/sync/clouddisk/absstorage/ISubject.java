package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.net.Uri;

/** Holds the screens to tell when a watched URI changes. */
public interface ISubject {
    void registerObserver(IObserver o);

    void removeObserver(IObserver o);

    void notifyObservers(boolean selfChange, Uri uri);

    void removeAllObserver();
}
