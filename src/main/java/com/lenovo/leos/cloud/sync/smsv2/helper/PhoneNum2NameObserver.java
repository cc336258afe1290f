/*
 * Keeps one registry of fragments to tell when contact names may have changed. Unlike
 * DelSmsObserver, notifyObservable calls notifyChangeName directly on the caller's thread while it
 * holds the lock. getInstance must come first, because the other methods lock on selfInstance.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhoneNum2NameObserver {

    private static PhoneNum2NameObserver selfInstance;
    private List<BaseFragment> observables = Collections.synchronizedList(new ArrayList<BaseFragment>());

    private PhoneNum2NameObserver() {

    }

    public static synchronized PhoneNum2NameObserver getInstance() {
        if (selfInstance == null) {
            selfInstance = new PhoneNum2NameObserver();
        }
        return selfInstance;
    }

    public void addObservable(BaseFragment observable) {
        synchronized (selfInstance) {
            if (!observables.contains(observable)) {
                observables.add(observable);
            }
        }
    }

    public void removeObservable(BaseFragment observable) {
        synchronized (selfInstance) {
            observables.remove(observable);
        }
    }

    public void notifyObservable() {
        synchronized (selfInstance) {
            for (BaseFragment observable : observables) {
                // Runs synchronously, so every fragment has updated before notifyObservable
                // returns.
                observable.notifyChangeName();
            }
        }
    }
}
