/*
 * Animates a displayed percentage toward a real one fed in through setRealProgress. After start, a
 * ProgressUpdateThread loops: stepAndAdjustSpeed moves virtualProgress, the loop clamps it near
 * the top, notifyProgress reports it, and the thread then waits on waiter for stepInterval ms.
 * setRealProgress, stopRunning and resumeRunning can cut that wait short. A trailing display
 * catches up in roughly one CATCHUP_INTERVAL, while a level or leading one keeps advancing one
 * point per step, with longer steps as the lead and the value grow. waitingForFinish blocks the
 * caller until the thread signals finishBarrier.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.os.Bundle;

public class SmoothProgress {
    private static final int MAX_PROGRESS = 100; // 最大进度值
    private static final int DEF_INTERVAL = 1000; //更新的基准时间间隔
    private static final int CATCHUP_INTERVAL = 1000; //赶进度的基准时间间隔
    private static final int SPEED_ADJUST_GAP = 5; //进度差距每5个用一个间隔（差距越大，间隔越大）
    private static final float INTERVAL_RATE = 1.3f; //用于动态调整进度更新的时间间隔
   
    //真是进度
    private volatile int realProgress = 0;
    private ProgressUpdateThread progressUpdate;
    private ProxyListener progressListener;

    //虚拟（显示）进度
    private volatile int virtualProgress = 0;
    
    private int gapDistance = 0; //可调节显示进度和真实进度的差距
    private int intervalBase = DEF_INTERVAL; //基础时间间隔 
    private volatile int stepInterval = DEF_INTERVAL; //当前虚拟进度增长的时间间隔
    private int catchUpTimeLeft = 0; //完成一次恢复赶进度的剩余时间
    private int lastRealGap = 0; //记录上一次恢复赶进度时的 实际差距

    //控制更新进度的暂停、唤醒等
    private final Object waiter = new Object(); //真实进度更新了，或者其他更新进度的触发条件，可以唤醒
    private final Object finishBarrier = new Object(); //.wait直到更新线程结束（显示进度大于等于100或停止）
    
    public static interface ProxyListener {
        void onProgress(int progress, int secondaryProgress);
    }

    public SmoothProgress(ProxyListener listener) {
        progressListener = listener;
    }

    /**
     * Only the displayed value goes into the bundle; real progress is not saved.
     */
    public void onSaveState(Bundle params) {
        if(params != null) {
            params.putInt("virtualProgress", virtualProgress);
        }
    }

    /**
     * Bundle.getInt yields 0 when the key is absent.
     */
    public void onRestoreState(Bundle params) {
        if(params != null) {
            virtualProgress = params.getInt("virtualProgress");
        }
    }

    public void start() {
        progressUpdate = new ProgressUpdateThread();
        progressUpdate.start();
    }

    //表明进度可以结束了，但最多等待实际显示结果500毫秒
    public void waitingForFinish() {
        setRealProgress(MAX_PROGRESS);
        synchronized (finishBarrier) {
            try {
                if (virtualProgress < MAX_PROGRESS) {
                    virtualProgress = MAX_PROGRESS;
                    finishBarrier.wait(500);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * stopRunning wakes the thread, which sends a last report and signals finishBarrier as it
     * exits; clearing the reference makes later pause and resume do nothing.
     */
    public void stop() {
        if(progressUpdate != null) {
            progressUpdate.stopRunning();
        }
        progressUpdate = null;
    }

    public void pause() {
        if(progressUpdate != null) {
            progressUpdate.pause();
        }
    }

    public void resume() {
        if(progressUpdate != null) {
            progressUpdate.resumeRunning();
        }
    }

    class ProgressUpdateThread extends Thread {
        volatile boolean isRunning = true;
        volatile boolean isPaused = false;
        @Override
        public void run() {
            while(isRunning) {
                // While paused the loop still wakes every stepInterval but neither steps nor
                // reports.
                if(!isPaused) {
                    stepAndAdjustSpeed();
                    int realValue = getRealProgress();
                    // The display never passes 98 on its own; only real progress can carry it to
                    // 99 or 100 (a step past a real 100 ends at 100, not back at 98).
                    if(realValue >= virtualProgress && virtualProgress >= 98) {
                        virtualProgress = realValue; //实际进度超前(按比例)、落后真实进度的调整
                    } else if(virtualProgress > realValue && virtualProgress > 98) {
                        // E.g. real 99 with display 100 gives 99; real 90 with display 99 gives
                        // 98.
                        virtualProgress = Math.max(98, realValue);
                    }
                    notifyProgress();
                    if(virtualProgress >= MAX_PROGRESS) {
                        break;
                    }
                }
                synchronized (waiter) {
                    try {
                        waiter.wait(stepInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
            notifyProgress();
            synchronized (finishBarrier) {
                finishBarrier.notify();
            }
        }
        
        public void stopRunning() {
        	isRunning = false;
        	synchronized (waiter) {
                waiter.notify();
            }
        }
        public void pause() {
        	isPaused = true;
        }
        public void resumeRunning() {
        	isPaused = false;
        	synchronized (waiter) {
                waiter.notify();
            }
        }
    }

    private void notifyProgress() {
        if(progressListener != null) {
            progressListener.onProgress(virtualProgress, MAX_PROGRESS);
        }
    }

   //真实进度增长，原有进度调整。
    private void stepAndAdjustSpeed() {
        // Trailing case: a catch-up round starts when less than one stepInterval is left of the
        // previous round. It records the gap and picks stepInterval so the gap closes in about
        // CATCHUP_INTERVAL, using 10 steps of 100 ms for gaps of 10 or more.
        if (realProgress > virtualProgress) {
            if (catchUpTimeLeft <= stepInterval - 1) {
                // 完成最近一个基准时间间隔，补充catchUpTimeLeft--，记录为新的一次 恢复赶进度。
                catchUpTimeLeft = CATCHUP_INTERVAL;
                lastRealGap = realProgress - virtualProgress;
                // 根据到结束还需要的赶进度次数
                if (lastRealGap < 10 && lastRealGap > 0) {
                    // E.g. gap 4 gives stepInterval 250, and each step adds 4 / (1000/251 + 1) =
                    // 1; gap 20 gives 100 ms, and each step adds 20 / (1000/101 + 1) = 2.
                    stepInterval = CATCHUP_INTERVAL / lastRealGap;
                } else {
                    stepInterval = (CATCHUP_INTERVAL / 10);
                }
                // Resetting gapDistance forces the leading case to recompute stepInterval once the
                // display catches up.
                gapDistance = 0;
            }
            // 可能有时间被补充了 因为新基准时间间隔stepInterval<原stepInterval
            if (catchUpTimeLeft > stepInterval - 1) {
                // 后半部分是 一次恢复赶进度期间 上一次每次赶的进度
                // 稍有多余的，要明确在下次间隔开始达到（evenly的底，向上取），而非刚好到达（evenly的真实值，向下取）
                virtualProgress += (lastRealGap / (CATCHUP_INTERVAL / (stepInterval + 1) + 1));
            } else {
                ++virtualProgress;
            }
            catchUpTimeLeft -= stepInterval;
        } else if (virtualProgress >= realProgress) {
            ++virtualProgress;// 显示进度超前实际进度
            int tmpGapRatio = virtualProgress - realProgress;
            // E.g. at 45 the exponent is 3, so intervalBase becomes 1331.
            if (virtualProgress > (SPEED_ADJUST_GAP * 5 + 5)) {
                // 显示进度超过30后，每5个进度基础间隔放大1.1倍
                intervalBase = (int) (DEF_INTERVAL * Math
                        .pow(1.1f,
                                (int) ((virtualProgress - 30) / 5.0d)));
            }
            // The lead, counted in buckets of 5 plus one, scales stepInterval, which is recomputed
            // only when the bucket changes; a lead of 7 below 30 gives 1000 × 1.3² truncated to
            // 1689 ms.
            int tmpGapDistance = (tmpGapRatio / SPEED_ADJUST_GAP) + 1;
            if(tmpGapDistance != gapDistance) {
            	gapDistance = tmpGapDistance;
            	stepInterval = (int) (intervalBase * Math.pow(INTERVAL_RATE,gapDistance));
            }
        }
    }

    //真实进度有更新
    public void setRealProgress(int progress) {
            // Real progress only rises, and lower or equal values are ignored. The thread is woken
            // early only when real passes the display or reaches 100.
            if (progress > realProgress) {
                realProgress = progress;
                if (realProgress > virtualProgress || realProgress == MAX_PROGRESS) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                }
            }
    }

    private int getRealProgress() {
        return realProgress;
    }
}
