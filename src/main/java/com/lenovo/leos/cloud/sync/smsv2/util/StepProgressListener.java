/*
 * Receives progress as a step number, a percent and an extra Bundle.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.os.Bundle;

public interface StepProgressListener {
  boolean onStepProgress(int stepOfTotal, int percent, Bundle hit);
}
