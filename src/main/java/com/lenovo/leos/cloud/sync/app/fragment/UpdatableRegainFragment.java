/*
 * Drives the group 4 page, which reinstalls the chosen apps on top of BaseRaginFragment's list and
 * layouts. Unlike the app-and-data page, it calls startRestoreTask without a mode string.
 * executeOperation hands the task to holder with this fragment as the ProgressListener, enters the
 * operating state and refreshes the list. The callbacks update rows and per-item progress.
 * onFinish returns to the normal state, toasts the count of apps added and notifies
 * mStateListener.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

import java.util.List;

public class UpdatableRegainFragment extends BaseRaginFragment implements ProgressListener {

	@Override
	protected int getGroupId() {
		// Group id 4 must match the value set as the current group in onPageEntered.
		return 4;
	}

	@Override
	protected void setBlankTips(TextView textView) {
		textView.setText(R.string.app_not_updatable_message);
	}

	@Override
	protected int getOperationText() {
		return R.string.regain_app_button_text;
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();
		getAppContext().setCurrentGroup(4);
		// 判断是否在备份中 更改按钮状态
		TaskStatus status = holder.getCurrentStatus();
		// Enters the operating layout only when the holder's task status is 1 and mCurrentState is
		// not already 2.
		if (status.taskStatus == 1
				&& mCurrentState != 2) {
			this.intoOperatingState();
		}
	}

	@Override
	protected void executeOperation(List<ListItem> selectedApps) {
		// 这里如果是未更新的 那么就是恢复APP MODULE
		holder.startRestoreTask(getActivity(), selectedApps, this);
		intoOperatingState();
		update();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// Keeps the cancel controls visible instead of the operation buttons while the task status
		// is still 1. Unlike the app-and-data page, no root check follows.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

    @Override
    public void onProgress(int status, int[] progressFactor, Bundle bundle) {
        // Reacts only to an "item_status" of "start" or "end" and ignores a null bundle. "end"
        // also calls onFragmentUpdate while the fragment is visible and a listener is set.
        if(bundle != null) {
            String itemStatus = bundle.getString("item_status");
            if("start".equals(itemStatus)) {
                update();
                updateButtonText();
            }
            if("end".equals(itemStatus)) {
                if(isVisible() && mStateListener != null) {
                    mStateListener.onFragmentUpdate(); 
                }
                update();
                updateButtonText();
            }
        }
    }

    @Override
    protected void processLastBundle(Bundle bundle) {
        // The bundle given here is handled exactly like a finish callback.
        this.onFinish(bundle);
    }
    @Override
    public void onTransferProgress(int status, int[] factor, Bundle bundle) {
        // Finds the row keyed by "item_id" and draws factor[0] out of 100; for example, {70} shows
        // 70 of 100.
        String pn = bundle.getString("item_id");
        ListItemLayout.findAndUpdateProgress(mListView, pn, factor[0], 100);

    }

    @Override
    public void onFinish(Bundle bundle) {
        if(bundle != null && getActivity() != null) {
            int added = bundle.getInt("countOfAdd");
            int result = bundle.getInt("result");
            // The finish event is tracked for every result except RESULT_OK_LIMIT.
            if(result != RemoteResult.RESULT_OK_LIMIT) {
                trackUserActionFinish();
            }
            setTaskRunning(false);
            update();
            intoNormalState();
            // No failure count is read here. The only toast is the added count, so RESULT_OK_LIMIT
            // gets no cancel toast. After a network or auth error, the operation buttons replace
            // the cancel bar.
            if(!onNetwordOrAuthErrorFinish(bundle)) {
                if(added > 0) {
                    Toasts.toast(getActivity(),
                            getString(R.string.app_download_completed, added));
                }
            } else {
                mCancelLayout.setVisibility(View.GONE);
                mOperationLayout.setVisibility(View.VISIBLE);
            }
            // State 10 is sent when apps were added or the result was RESULT_OK_LIMIT, and only if
            // a listener is set.
            if((added > 0 || RemoteResult.RESULT_OK_LIMIT == result) && mStateListener != null) {
                mStateListener.onStateChanged(10);
            }
        }
    }

}
