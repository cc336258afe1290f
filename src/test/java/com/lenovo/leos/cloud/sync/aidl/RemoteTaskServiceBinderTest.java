package com.lenovo.leos.cloud.sync.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * An outside app drives the contact task service through the binder proxy: each call must arrive
 * at the service with its argument, and the service's callback must reach the client.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTaskServiceBinderTest {

    /** A binder of another process: no local interface, every call goes through transact. */
    private static IBinder remote(final Binder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.setDataPosition(0);
                return target.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsAndCallbacksCrossTheProxy() throws Exception {
        final List<String> calls = new ArrayList<String>();
        final List<IRemoteTaskCallback> callbacks = new ArrayList<IRemoteTaskCallback>();
        IRemoteTaskService.Stub service = new IRemoteTaskService.Stub() {
            @Override
            public boolean isTaskRunning() {
                return !calls.isEmpty();
            }

            @Override
            public void stopRunningTask() {
                calls.add("stop");
            }

            @Override
            public void startTask(int operationType) {
                calls.add("start " + operationType);
            }

            @Override
            public void registerCallback(IRemoteTaskCallback cb) {
                callbacks.add(cb);
            }

            @Override
            public void unregisterCallback(IRemoteTaskCallback cb) {
                callbacks.remove(cb);
            }
        };
        assertSame(service, IRemoteTaskService.Stub.asInterface(service));

        IRemoteTaskService proxy = IRemoteTaskService.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);
        assertFalse(proxy.isTaskRunning());
        proxy.startTask(1);
        proxy.stopRunningTask();
        assertTrue(proxy.isTaskRunning());
        assertEquals("[start 1, stop]", calls.toString());

        final List<String> heard = new ArrayList<String>();
        IRemoteTaskCallback.Stub client = new IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            @Override
            public void onFinish(String message) {
                heard.add("finish " + message);
            }
        };
        proxy.registerCallback(client);
        assertEquals(1, callbacks.size());
        callbacks.get(0).onProgress(40);
        callbacks.get(0).onFinish("done");
        assertEquals("[progress 40, finish done]", heard.toString());
    }
}
