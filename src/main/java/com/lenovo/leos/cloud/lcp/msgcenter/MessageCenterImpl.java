/*
 * Singleton that sends TaskMessages to the ProcessListeners registered for a holder type and a
 * task type. Listeners are stored under a key built from both types. The first registration starts
 * a daemon HandlerThread whose Handler calls back into handleMessage. Unregistering the last
 * listener stops that thread. sendMsg posts a message whose what is the message type, and
 * handleMessage finds the listener by that value and calls notify on the message. One lock guards
 * the listener map, the handler and the thread. The send, remove and cancel calls wait at most
 * WAITING_TIME milliseconds for it and return 1 on a timeout or failure and 0 on success.
 */
package com.lenovo.leos.cloud.lcp.msgcenter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskUtils;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.msgcenter.vo.TaskMessage;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MessageCenterImpl implements MessageCenter, Handler.Callback {

    private static final String TAG = "MessageCenter";
    private static final MessageCenterImpl instance = new MessageCenterImpl();
    private Handler msgHandler;
    private HandlerThread msgDispatchThread;
    private ReentrantLock lock = new ReentrantLock(false);
    /**
     * A message reaches a listener only if its type equals the key built by
     * TaskUtils.getTypeWithHoldTypeAndTaskType at registration.
     */
    private SparseArray<ProcessListener> listenerSparseIntArray = new SparseArray<ProcessListener>();

    public static MessageCenter getInstance() {
        return instance;
    }

    @Override
    public int sendMsg(TaskMessage obj) {
        try {
            // Gives up after WAITING_TIME ms so a caller never blocks for long; a timeout returns
            // 1.
            if (lock.tryLock(WAITING_TIME, TimeUnit.MILLISECONDS)) {
                try {
                    if (msgHandler != null && msgDispatchThread != null
                            && msgDispatchThread.isAlive()) {
                        // If this same message object is still queued under its type, nothing is
                        // queued again and 1 is returned.
                        if (msgHandler.hasMessages(obj.type, obj)) {
                            LogUtil.d(TAG, "resendMsg");
                            return 1;
                        }
                        Message message = msgHandler.obtainMessage(obj.type);
                        message.obj = obj;
                        message.sendToTarget();
                        return 0;
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "sendMsg " + e);
        }
        // Also reached when no live dispatcher thread exists, that is, while no listener is
        // registered.
        return 1;
    }


    @Override
    public int removeMsg(TaskMessage message) {
        try {
            if (lock.tryLock(WAITING_TIME, TimeUnit.MILLISECONDS)) {
                try {
                    if (msgHandler != null && message != null) {
                        // Removes only queued messages that match both this type and this object.
                        msgHandler.removeMessages(message.type, message);
                        return 0;
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "removeMsg " + e);
        }
        return 1;
    }

    @Override
    public int cancelAllPendingMsg(int taskType) {
        try {
            if (lock.tryLock(WAITING_TIME, TimeUnit.MILLISECONDS)) {
                try {
                    if (msgHandler != null) {
                        msgHandler.removeMessages(taskType);
                    }
                } finally {
                    lock.unlock();
                }
                // Returns 0 even when no handler exists, because there is then nothing to cancel.
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "cancelAllPendingMsg " + e);
        }
        return 1;
    }

    @Override
    public void registerListener(HolderType holderType, TaskHolder.TaskType taskType, ProcessListener processListener) {
        if (processListener != null) {
            // Registration waits for the lock with no timeout, unlike the message calls.
            lock.lock();
            try {
                listenerSparseIntArray.put(TaskUtils.getTypeWithHoldTypeAndTaskType(holderType.Index(), taskType.ordinal()), processListener);
            } finally {
                lock.unlock();
            }
        }
        LogUtil.d(TAG, "registerListener " + taskType);
        // Runs after the lock is released; the method takes the lock again itself.
        initMsgDispatcherIfNeed();
    }

    @Override
    public void unRegisterListener(HolderType holderType, TaskHolder.TaskType taskType) {
        lock.lock();
        try {
            listenerSparseIntArray.remove(TaskUtils.getTypeWithHoldTypeAndTaskType(holderType.Index(), taskType.ordinal()));
        } finally {
            lock.unlock();
        }
        LogUtil.d(TAG, "unRegisterListener " + taskType);
        destroyMsgDispatcherIfNeed();
    }

    private void initMsgDispatcherIfNeed() {
        try {
            lock.lock();
            // A thread is started only when at least one listener exists and no thread is running
            // yet.
            if (listenerSparseIntArray.size() > 0 && msgDispatchThread == null) {
                msgDispatchThread = new HandlerThread("Msg_Dispatcher");
                msgDispatchThread.setDaemon(true);
                msgDispatchThread.start();
                // Passing this as the callback makes handleMessage run on the Msg_Dispatcher
                // thread.
                msgHandler = new Handler(msgDispatchThread.getLooper(), this);
                LogUtil.d(TAG, " Msg_Dispatcher thread start");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "initMsgDispatcherIfNeed " + e);
        } finally {
            lock.unlock();
        }
    }

    private void destroyMsgDispatcherIfNeed() {
        try {
            lock.lock();
            if (listenerSparseIntArray.size() == 0 && msgDispatchThread != null) {
                // Pending messages are dropped before the looper quits, and both fields are
                // cleared so a later registration starts a new thread.
                if (msgHandler != null) msgHandler.removeCallbacksAndMessages(null);
                msgDispatchThread.quitSafely();
                msgHandler = null;
                msgDispatchThread = null;
                LogUtil.d(TAG, "Msg_Dispatcher thread schedule quit");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "destroyMsgDispatcherIfNeed " + e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        ProcessListener listener;
        lock.lock();
        try {
            // The listener is read under the lock, but notify is called after the lock is
            // released, so callbacks never hold it.
            listener = listenerSparseIntArray.get(message.what);
        } finally {
            lock.unlock();
        }
        if (listener != null && message.obj != null && message.obj instanceof TaskMessage) {
            TaskMessage taskMessage = (TaskMessage) message.obj;
            taskMessage.notify(listener);
        }
        // Returning true marks every message as handled, whether or not a listener was found.
        return true;
    }
}
