/*
 * Shows the call log conversations held in the cloud and lets the user select some of them and
 * delete them. onCreateBody gets a CallLogViewModel through Koin, observes its load and delete
 * results, and starts a load only when the activity is not being restored. bindData switches among
 * four panels (loading, network error, empty, list) and creates or refreshes the adapter. The
 * adapter reports selection counts through countChangedListener, which drives the action-mode
 * title and the check-all box. Deletion runs through onClick, the "DELETE" confirmation dialog,
 * onDelete, the view model and onDeleteResult, which reloads the list on success.
 */
package com.lenovo.leos.cloud.sync.calllog.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.calllog.adapter.CalllogListAdapter;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;
import com.lenovo.leos.cloud.sync.calllog.model.CallLogViewModel;
import com.lenovo.leos.cloud.sync.calllog.util.OnCalllogCountChangedListener;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CalllogManageActivity extends BaseActivity implements View.OnClickListener, ISupportPageReport{

	private final static String TAG = "CalllogManageActivity";
	private CallLogViewModel viewModel;
	private List<CalllogConversaion> list = new ArrayList<CalllogConversaion>();
	
	private TextView bottomBtn;
	private ListView listView;
	private View listViewContainer;
	
	private View blankLayout;
	private TextView blankText;
	private View networkLayout;
	private View loadLayout;
	
	private CalllogListAdapter adapter;
	
	/**
	 * Kept until the first adapter is created, so the saved selection can be restored after the
	 * list arrives asynchronously.
	 */
	private Bundle savedInstanceState;
	private boolean mRestoredFromBundle;
	
	/**
	 * On pad layouts the inflated delete button shows the text; otherwise the base class's bottom
	 * button does.
	 */
	@Override
	public void setBottomLeftBtnText(CharSequence text) {
		if(bottomBtn != null){
			bottomBtn.setText(text);
		}else{
			super.setBottomLeftBtnText(text);
		}
	}

	/**
	 * Closing the action mode clears every selection in the adapter and reports the event as
	 * handled.
	 */
	@Override
	protected boolean onActionModeClosed() {
		if(adapter != null) {
			adapter.setSelectedStatus(false);
			return true;
		} 
		return super.onActionModeClosed();
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		mRestoredFromBundle = savedInstanceState != null;
		viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
				JvmClassMappingKt.getKotlinClass(CallLogViewModel.class), null, null);
		
		// Both observers are tied to this activity's lifecycle, so results delivered while it is
		// destroyed are dropped.
		viewModel.getCloudCallLog().observe(this, result -> {
			CalllogManageActivity.this.bindData(result);
		});
		
		viewModel.getDeleteResult().observe(this, result -> {
			CalllogManageActivity.this.onDeleteResult(result);
		});
		
		setContentView(R.layout.v4_calllog_manage);
		
		initView();
		// On recreation no new load starts here; the view model's LiveData delivers its last value
		// to the newly registered observer.
		if (savedInstanceState == null) {
    		initData();
    	}
	}

	@Override
	protected boolean onV52RightCheckChange(boolean isChecked) {
		if(adapter == null) {
			return super.onV52RightCheckChange(isChecked);			
		}
		adapter.setSelectedStatus(isChecked);
		return true;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(adapter != null)
			adapter.onSaveState(outState);
    }
	
    @Override
	protected boolean initV52RightChecked() {
		return isDefaultSelectAll();
	}

	/**
	 * 初始化视图
	 */
    private void initView() {
    	initZuiStyle();
    	setTitle(getString(R.string.calllog_manage_title));
    	
    	listViewContainer = findViewById(R.id.list_container);
    	listView = findViewById(R.id.calllog_list);
    	
		// On pads the base bottom layout is replaced with the delete-button layout, inflated into
		// the same parent. Because attachToRoot is true, inflate returns the parent, so the
		// operation layout is looked up inside it.
		if (getResources().getBoolean(R.bool.is_pad)) {
			ViewGroup parent = (ViewGroup) this.bottomBtnLayout.getParent();
			parent.removeView(bottomBtnLayout);
			ViewGroup bottomLay = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.v6_list_button_delete, parent, true);
			bottomBtnLayout = bottomLay.findViewById(R.id.operation_layout);
			bottomBtn = bottomBtnLayout.findViewById(R.id.backupButton);
			bottomBtn.setOnClickListener(this);
			bottomBtn.setText(getString(R.string.deleted));
		} else {
			initBottomBtn(getString(R.string.deleted), this);
			showBottomLayout(false);
		}
    	listViewContainer.setVisibility(View.GONE);
    	
    	blankLayout = findViewById(R.id.no_data);
    	blankText =findViewById(R.id.text);
    	blankLayout.setVisibility(View.GONE);
    	
    	networkLayout = findViewById(R.id.network_group_error_tab);
    	TextView networksetting = findViewById(R.id.network_set);
    	TextView networkrefresh = findViewById(R.id.network_refresh);
    	networkLayout.setVisibility(View.GONE);
    	// The refresh and settings buttons are wired only if they are found in the layout.
    	if (networkrefresh != null) {
    		networkrefresh.setOnClickListener(onNetButtonClickListener);
    	}
    	if (networksetting != null) {
    		networksetting.setOnClickListener(onNetButtonClickListener);
    	} 
    	
    	loadLayout = findViewById(R.id.app_loading_tab);
    	loadLayout.setVisibility(View.GONE);
    }

	public void initData(){
		// The loading panel is shown only when all four panels were found, since showLoadLayout
		// touches each of them.
		if (isAddLayout()) {
			showLoadLayout();
		}
		
		onQueryData();
	}
	
	private void onQueryData() {
		viewModel.loadCloudCallLog();
	}

	private boolean isAddLayout() {
		return loadLayout != null &&  networkLayout != null && listView != null && blankLayout != null;
		
	}

	/**
	 * An Error shows the network panel. A Success with a non-empty list shows the list, and a null
	 * or empty list shows the empty panel. The check-all button is shown only with the list.
	 */
	private void bindData(Result<List<CalllogConversaion>> result) {
		hideLoadingDialog();
		if(result instanceof Result.Error) {
			// 错误
			showNetworkLayout();
			showCheckAllButton(false);
		} else if(result instanceof Result.Success){
			List<CalllogConversaion> data = ((Result.Success<List<CalllogConversaion>>)result).getData();
			if(data != null) {
				list = data;
				if (list != null && list.size() > 0) {
					// An existing adapter gets the new list, and its selection is reset to the
					// default.
					if(adapter != null) {
						adapter.setList(list);
						adapter.setSelectedStatus(isDefaultSelectAll());
						adapter.notifyDataSetChanged();
					}else {
						adapter = new CalllogListAdapter(this, list, countChangedListener);
						listView.setAdapter(adapter);
						// A new adapter restores the saved selection once, then drops the bundle
						// so later loads start from the default.
						if(mRestoredFromBundle){
							adapter.onRestoreSavedState(savedInstanceState);
							savedInstanceState = null;
						} else {
							adapter.setSelectedStatus(isDefaultSelectAll());
						}
					}
					showListLayout();
                    showCheckAllButton(true);
				} else {
					showEmptyBlankLayout();
					showCheckAllButton(false);
				}
			}else {
				showEmptyBlankLayout();
				showCheckAllButton(false);
			}
		}
	}
    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	// The phone layout's button is matched by its id, and the pad's inflated button by
    	// reference.
    	if (v.getId() == R.id.bottom_left_btn || v == bottomBtn) {
    		V5TraceEx.INSTANCE.clickEventPage("calllogs_N","Delete",null,null,null);
    		deleteCalllogs();
    	} 
    }
    
    /**
     * The anchor matches the "DELETE" tag passed to showTipDialog. Only the positive button
     * deletes, and it deletes the adapter's current selection.
     */
    @DialogEvent(anchor = "DELETE")
    void onDelete(DialogFragment fragment, int which) {
    	LogUtil.d(TAG, "onDelete " + which);
    	fragment.dismiss();
    	if (which == DialogInterface.BUTTON_POSITIVE) {
    		deleteCallLog(adapter.getSelectedItems());
    	}
    }
    
    private void deleteCalllogs() {
    	if(adapter == null) {
			return;
		}
    	// With nothing selected, a toast is shown instead of the confirmation dialog.
    	if (adapter.getSelectedItems().size() == 0) {
			ToastUtil.showMessage(this, R.string.muti_choose_tip);
			return;
		}
    	CharSequence message = Html.fromHtml(getString(R.string.operate_batch_delete_message));
    	showTipDialog(getString(R.string.action_operate), message, getString(R.string.exit_dialog_cancel), getString(R.string.exit_dialog_confirm), "DELETE");
	}

	/**
	 * The last count the adapter reported, used in deleteCallLog to tell whether everything is
	 * selected.
	 */
	private int calllogCount;
	private OnCalllogCountChangedListener countChangedListener = new OnCalllogCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			calllogCount = count;
			// A count of 0 closes the action mode and clears the check-all box. Otherwise the
			// title shows the count, and the box follows adapter.isSelectAll, or the default if no
			// adapter exists yet.
			if(count == 0) {
				closeMockActionMode();
				CalllogManageActivity.this.setChecked(false);
			} else {
				String title = getString(R.string.disk_file_select_count_title, count);
				CalllogManageActivity.this.startMockActionMode(title);
				if(adapter == null) {
					CalllogManageActivity.this.setChecked(CalllogManageActivity.this.isDefaultSelectAll());
				} else {
					CalllogManageActivity.this.setChecked(adapter.isSelectAll());
				}
			}
		}
	};
	
	/**
	 * Sums getCount over every conversation; conversations with 3 and 5 calls give 8.
	 */
	private int getAllCalllogCount() {
		int allCalllogCount = 0;
		for (int i = 0; i < list.size(); i++) {
			allCalllogCount += list.get(i).getCount();
		}
		return allCalllogCount;
	}

	private void deleteCallLog(List<CalllogConversaion> list) {
		showProgressDialog();
		// The flag is true when the adapter's reported count equals the summed total. With a total
		// of 8, a count of 8 gives true and a count of 5 gives false.
		viewModel.deleteCalllog(list, calllogCount == getAllCalllogCount());
	}

	/**
	 * On success the action mode closes and the list reloads; bindData then hides the progress
	 * dialog. On any other result only the dialog is hidden.
	 */
	private void onDeleteResult(Result<String> result) {
		try {
			if(result instanceof Result.Success) {
				closeMockActionMode();
				onQueryData();
			} else {
				hideLoadingDialog();
			}
			LogUtil.d(TAG, "onDeleteResult " + result);
		} finally {
			if(viewModel != null) {
				LiveDataKt.clear(viewModel.getDeleteResult(), this);
				viewModel.getDeleteResult().observe(this, newResult -> {
					CalllogManageActivity.this.onDeleteResult(newResult);
				});
			}
		}
	}

	/**
	 * Always false, so new lists and the check-all box start unselected.
	 */
	private boolean isDefaultSelectAll() {
		return false;
	}

	public void showProgressDialog() {
		showLoadingDialog(getString(R.string.deleting_cloud_calllog));
	}

	public void hideLoadingDialog() {
		dismissDialog();
	}
	
	/**
	 * Each show* method hides the other three panels. Only showListLayout shows the bottom delete
	 * button.
	 */
	private void showEmptyBlankLayout() {
		loadLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
		listViewContainer.setVisibility(View.GONE);
		blankText.setText(R.string.no_calllog_backuped);
		blankLayout.setVisibility(View.VISIBLE);
		showBottomLayout(false);
	}
	
	private void showLoadLayout() {
		networkLayout.setVisibility(View.GONE);
		listViewContainer.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.VISIBLE);
		showBottomLayout(false);
	}
	
	private void showNetworkLayout() {
		listViewContainer.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.VISIBLE);
		showBottomLayout(false);
	}
	
	private void showListLayout() {
		blankLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
		listViewContainer.setVisibility(View.VISIBLE);
		showBottomLayout(true);
	}
	
	/**
	 * The flag only toggles the right-hand check-all button.
	 */
	private void showCheckAllButton(boolean isViewAddClickListener) {
		showV52RightBtn(isViewAddClickListener);
	}
	
	@Override
	public String pageNameReport() {
		return "CallLogs_N";
	}
	
	/**
	 * Refresh reruns initData, which shows the loading panel and queries again. Settings opens the
	 * system network settings.
	 */
	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.network_set:
				NetworksUtil.opentNetworkSettingActivity(CalllogManageActivity.this);
				break;
			case R.id.network_refresh:
				initData();	
				break;
			default:
				break;
			}
		}
	};
	
}
