/*
 * Shows the contacts held in a recycle bin, lets the user filter them by display name, select
 * some, and then restore them or delete them for good; it can also call or dial a contact's phone
 * number. Loading, phone-cell lookups, restore and delete all go through ContactViewModel, and
 * their LiveData results come back to the four observers registered in onCreateBody. contactList
 * holds the last loaded list and displayContactList holds what the adapter shows. A null adapter
 * means no list has been built yet, so most handlers check it first. updateState picks which
 * single panel is visible: empty, loading, auth error, network error or the list.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactRecycleBinPhoneView;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.contact.task.builder.RecycleBinTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Reports its page as "Recyclebin" through ISupportPageReport, the same page name passed to the
 * V5TraceEx events below.
 */
public class ContactRevertActivity extends BaseActivity implements ISupportPageReport{
	/**
	 * Holds the data from the latest successful load and is the source that doSearch filters; it
	 * stays null until the first load arrives.
	 */
	private List<RecyclableContact> contactList;
	/**
	 * Is either the very same object as contactList (when the keyword is empty) or a fresh
	 * filtered list, and setNewDisplayList hands it to the adapter.
	 */
	private List<RecyclableContact> displayContactList;
	/**
	 * Stays null until the first non-empty load, and is reset to null after a successful delete so
	 * the next load builds a new adapter.
	 */
	private ContactRecycleBinListAdapter adapter;
	private RelativeLayout bottomView;
	private TextView leftbtn, rightbtn;
	private ImageView backbtn;
	private TextView selectAll;
	private RelativeLayout searchView;
	private View mListContanerView;
	private ListView mListView;
	private EditText searchText;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise its own CALL_PHONE
	 * request.
	 */
	private final static int PERMISSIONS_REQUEST_CALL_PHONE = 0x222;
	private Context mContext;

	private View mBlankView;
	private View mNetworkErrView;
	private View mLoadingView;

	private final int STATE_EMPTY = 1;
	private final int STATE_LOADING = 2;
	private final int STATE_AUTH_ERROR = 3;
	private final int STATE_NETWORK_ERROR = 4;
	private final int STATE_NORMAL = 5;

	/**
	 * Starts at -1, which matches no STATE_ constant, so the first updateState call always takes
	 * effect.
	 */
	private int mCurrentState = -1;

	private ContactViewModel viewModel;
	/**
	 * Keeps the number being called because the permission result callback does not carry it.
	 */
	private String selectPhone = null;
	/**
	 * Only afterTextChanged acts: each edit reruns doSearch with the full current text.
	 */
	private TextWatcher searchTextChangeListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			LogHelper.d("","onTextChanged="+s);
		}

		@Override
		public void afterTextChanged(Editable editable) {
			doSearch(editable.toString());
		}
	};
	private ContactRecycleBinTask recycleBinTask;

	/**
	 * The settings button opens the system network settings; any other button wired here, such as
	 * refresh, restarts the load.
	 */
	private View.OnClickListener networkButtonListener = view -> {
		int id = view.getId();
		if (id == R.id.network_set) {
			NetworksUtil.opentNetworkSettingActivity(ContactRevertActivity.this);
		} else {
			initPage();
		}
	};

	/**
	 * Runs the UI work on the UI thread. A count of 0 restores the back arrow and hides the bottom
	 * bar. Otherwise the buttons show the count, for example 3 gives "restore(3)" and "delete(3)".
	 * The select-all label then becomes checked only when the count equals the adapter's row
	 * count, for example 5 of 5.
	 */
	private OnSelectionChangedListener selectionChangeListener = new OnSelectionChangedListener() {
		@Override
		public void onSelectionChanged(int count) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					LogUtil.d("###########", "recycle--selectionChangeListener-count:" + count);
					if (count == 0) {
						backbtn.setImageResource(R.drawable.pt_left_arrow_selector);
						initBottomBtn();
					} else {
						backbtn.setImageResource(R.drawable.pt_clear_selector);
						showBottomView(true);
						setLeftBottomBtnText(getString(R.string.recycle_bin_restore) + "(" + count + ")");
						setRightBottomBtnText(getString(R.string.deleted) + "(" + count + ")");
					}
					if (adapter != null) {
						if (count != adapter.getCount()) {
							setChecked(false);
						} else {
							setChecked(true);
						}
					}
				}
			});
		}
	};

	/**
	 * The initial title is overwritten in both branches. The dialog is not cancelable and stays up
	 * until a notify handler calls dismissDialog, while updateDialogProgress finds it through
	 * findDialog.
	 */
	public void showProgressDialog(boolean isDelete) {
		String title = getString(R.string.operater_contact_progress_dialog_title);
		if (isDelete) {
			title = getString(R.string.deleted);
		} else {
			title = getString(R.string.operater_contact_progress_dialog_title);
		}
		ProgressBarDialogFragment dialog = new ProgressBarDialogFragment();
		showDialog(dialog, new DialogHelper.ArgsBuilder()
				.title(title)
				.message(getString(R.string.dialog_loading_desc))
				.cancelable(false)
				.build());
	}

	/**
	 * The bottom bar starts hidden and only appears once the selection listener reports a non-zero
	 * count.
	 */
	private void initView() {
		backbtn = (ImageView) findViewById(R.id.back_btn);
		selectAll = (TextView) findViewById(R.id.selectall);
		searchView = (RelativeLayout) findViewById(R.id.rlSearch);
		bottomView = (RelativeLayout) findViewById(R.id.bottomview);
		bottomView.setVisibility(View.GONE);
		leftbtn = (TextView) findViewById(R.id.bottom_left_btn);
		rightbtn = (TextView) findViewById(R.id.bottom_right_btn);
		leftbtn.setOnClickListener(view -> {
			onRestore();
		});
		rightbtn.setOnClickListener(view -> {
			onDelete();
		});

        // With any selection, the back button clears the selection instead of leaving the page.
        backbtn.setOnClickListener(view -> {
            if (adapter != null && adapter.getSelectedCount()> 0) {
                adapter.selectByStatus(false);
            } else {
                finish();
            }
        });

		selectAll.setOnClickListener(mTopRightBtnListener);
		mListContanerView = findViewById(R.id.list_container);
		mListView = (ListView) findViewById(R.id.contact_list);
		searchText = (EditText) findViewById(R.id.recycle_bin_search_edit_text);
		// Returns false so the EditText still handles the touch normally, and reports the search
		// click only on ACTION_UP.
		searchText.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                V5TraceEx.INSTANCE.clickEventSearch("Recyclebin","C_Search",null,null);
            }
            return false;
        });
		searchText.addTextChangedListener(searchTextChangeListener);

		// These panels must be looked up before updateState runs, because updateState changes
		// their visibility without null checks.
		initBlankLayout();
		initNetworkErrLayout();
		initLoadingLayout();
	}

	private void initBlankLayout() {
		mBlankView = findViewById(R.id.blank_tab);
		TextView blankTV = (TextView) findViewById(R.id.blank_text);
		ImageView blankImageView = (ImageView)findViewById(R.id.blank_imageview);
		blankImageView.setImageResource(R.drawable.v5_recycle_no_photo);
		blankTV.setText(R.string.recycle_bin_empty_tip);
	}

	private void initLoadingLayout() {
		mLoadingView = findViewById(R.id.app_loading_tab);
	}

	private void initNetworkErrLayout() {
		mNetworkErrView = findViewById(R.id.network_group_error_tab);
		findViewById(R.id.network_set).setOnClickListener(networkButtonListener);
		findViewById(R.id.network_refresh).setOnClickListener(networkButtonListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the adapter write its own state into the bundle; onDataLoadCallback hands it back
		// through savedState.
		if (adapter != null) {
			adapter.onSaveStated(outState);
		}
	}

	/**
	 * Matches the "OnSuccess" anchor passed by showSuccessDialog. Only the negative button opens
	 * the contacts app, and the activity finishes whichever button was pressed.
	 */
	@DialogEvent(anchor = "OnSuccess")
	private void onSuccessDialogClick(DialogFragment dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			// open the system contacts list
			Intent intent;
			// From API 14 it uses the contacts list action, and below that it views the Contacts
			// content URI. If nothing can handle the intent, a toast is shown instead.
			if (Build.VERSION.SDK_INT >= 14) {
				intent = new Intent("com.android.contacts.action.LIST_DEFAULT");
			} else {
				intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String showContact = getString(R.string.dialog_button_show_contact);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ToastUtil.showMessage(this, showContact + getString(R.string.dialog_fail_title));
			}
		}
		finish();
	}

	/**
	 * Kept until the first successful load applies it to the adapter, then cleared so that later
	 * reloads do not apply it again.
	 */
	private Bundle savedState;
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		setContentView(R.layout.v4_contact_recycle_bin_list);
		// Gets ContactViewModel from Koin, scoped to this activity.
		viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);

		viewModel.getRecycleBins().observe(this, this::onDataLoadCallback);
		viewModel.getContactInfo().observe(this, this::onQueryContactInfoResult);
		viewModel.getRecycleRestore().observe(this, this::onRestoreNotify);
		viewModel.getRecycleDelete().observe(this, this::onDeleteNotify);
		mContext = this;
		setStatusBarWhite();
		mainTopBar.setVisibility(View.GONE);
		getBottomBtnLayout().setVisibility(View.GONE);
		initView();
		initPage();

		afterViewInitialized();
	}

	/**
	 * init page
	 */
	private void initPage() {
		// Shows the loading panel first; the result arrives later in onDataLoadCallback.
		updateState(STATE_LOADING);
		viewModel.queryRecyclableContacts(0, null);
	}

	/**
	 * When an adapter exists it attaches it, then asks for the loading state; because updateState
	 * ignores repeats, that last call changes nothing right after initPage has already set
	 * loading.
	 */
	private void afterViewInitialized() {
		if (adapter != null) {
			mListView.setAdapter(adapter);
			updateState(STATE_NORMAL);
		}
		updateState(STATE_LOADING);
	}

	/**
	 * Posts to the UI thread and reads displayContactList when the post runs. An empty filtered
	 * list hides the bottom bar.
	 */
	private void setNewDisplayList(){
		ThreadUtil.runOnUiThread(() -> {
			adapter.setContactList(displayContactList);
			if (displayContactList.size() <= 0) {
				showBottomView(false);
			} else {
				showBottomView(true);
			}
		});
	}

	/**
	 * Does nothing before an adapter exists. The keyword is also handed to the adapter.
	 */
	private void doSearch(final String keyword) {
		if(adapter == null){
			return;
		}
		adapter.setKeyword(keyword);
		// An empty keyword restores the full list, and the old filtered list is cleared only when
		// it is a separate object, so contactList itself is never emptied here.
		if (keyword == null || keyword.equals("")) {
			if(displayContactList != null && displayContactList != contactList){
				displayContactList.clear();
			}
			displayContactList = contactList;
			setNewDisplayList();
		} else {
			// If displayContactList is contactList, it is replaced before the clear so the full
			// list survives; the matches then go into a fresh list.
			if(displayContactList == null || displayContactList.equals(contactList)){
				displayContactList = new ArrayList<RecyclableContact>();
			}
			displayContactList.clear();
			displayContactList = new ArrayList<RecyclableContact>();
			// Matching is a case-sensitive substring test on displayName, and null names never
			// match. For example, the keyword "An" matches "Anna" but not "anna".
			for(RecyclableContact c : contactList){
				if(c.displayName != null && c.displayName.contains(keyword)){
					displayContactList.add(c);
				}
			}
			setNewDisplayList();
		}
	}

	/**
	 * Toggles to the opposite of the adapter's current all-checked state.
	 */
	private View.OnClickListener mTopRightBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectAll(!adapter.isCheckedAll());
		}
	};

	/**
	 * Updates the label even when there is no adapter yet.
	 */
	private void selectAll(boolean checked){
		selectAll.setText(checked ? R.string.deselect_all : R.string.select_all);
		if(adapter == null){
			return;
		}
		adapter.selectByStatus(checked);
	}

	/**
	 * After a delete, dropping the adapter makes the reload build a new one; if the bin is now
	 * empty, onDataLoadCallback then shows the empty panel. After a restore, a tip dialog anchored
	 * "OnSuccess" is shown.
	 */
	protected void showSuccessDialog(final String info, final boolean isDelete) {
		if (isDelete) {
			adapter = null;
			ToastUtil.showMessage(this,R.string.batch_deleted_success);
			initPage();
		} else {
			showTipDialog(getString(R.string.restore_success), info,
					getString(R.string.dialog_button_show_contact), getString(R.string.dialog_confirm), "OnSuccess");
		}
	}
	/**
	 * Keeps the select-all label in step with the checked state.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		selectAll.setText(checked ?  R.string.deselect_all :  R.string.select_all);
	}

	private void showBottomView(boolean isShow){
		if(isShow){
			bottomView.setVisibility(View.VISIBLE);
		}else{
			bottomView.setVisibility(View.GONE);
		}
	}

	private void initBottomBtn() {
		showBottomView(false);
	}

	private void setLeftBottomBtnText(CharSequence txt) {
		leftbtn.setText(txt);
	}

	private void setRightBottomBtnText(CharSequence txt) {
		rightbtn.setText(txt);
	}

	/**
	 * Does nothing when nothing is selected. The progress dialog goes up before the request, and
	 * the outcome arrives in onRestoreNotify.
	 */
	private void onRestore() {
		List<RecyclableContact> checkedItemList = adapter.getSelectedContacts();
		V5TraceEx.INSTANCE.clickEventPage("Recyclebin","Restore",null,checkedItemList.size() + "",null);
		LogHelper.d("", "recycle-leftbtn-onClick-size=" + checkedItemList.size());
		if (checkedItemList.size() <= 0) {
			return;
		}

		showProgressDialog(false);
		V5TraceEx.INSTANCE.performanceEvent("Recyclebin","Start_rs",null,null,null
				,null,null,null,null, checkedItemList.size() +"");

		// The second argument evaluates to 52,428,800 in long arithmetic, because the first factor
		// is a long.
		viewModel.restoreRecycle(checkedItemList,1024L * 1024 * 50);
	}

	/**
	 * A null TaskInfo, or one whose result is 1, is only logged. Any other result is shown using
	 * an empty extra bundle.
	 */
	private void showResultDialogIfNeed(TaskInfo taskInfo, boolean isDelete) {
		if (taskInfo != null && taskInfo.result != 1) {
			Bundle extra = new Bundle();
			showResultDialog(taskInfo, extra, isDelete);
		}else {
			LogUtil.w("PermissionActivity", "showResultDialogIfNeed " + taskInfo + " " + isDelete);
		}
	}

	/**
	 * On success or error it calls LiveDataKt.clear on the delete LiveData for this owner, then
	 * observes it again with this same handler so the next delete is still heard.
	 */
	private void onDeleteNotify(Result<TaskInfo> result) {
		// As in the restore path, the dialog is dismissed for every result except progress
		// updates.
		if (!(result instanceof Result.Progress)) {
			dismissDialog();
		}
		if (result instanceof Result.Success) {
			TaskInfo info = ((Result.Success<TaskInfo>) result).getData();
			showResultDialogIfNeed(info, true);
			LiveDataKt.clear(viewModel.getRecycleDelete(), this);
			viewModel.getRecycleDelete().observe(this, this::onDeleteNotify);
		} else if (result instanceof Result.Error) {
			Result.Error<TaskInfo> error = (Result.Error<TaskInfo>) result;
			// A result code of 1 only logs; any other code shows the TaskInfo carried in the
			// error's extra.
			if (error.getResultCode() != 1) {
				showResultDialogIfNeed(error.getExtra(), true);
			} else {
				LogUtil.w("PermissionActivity", "onRestoreNotify cancel " + result);
			}
			LiveDataKt.clear(viewModel.getRecycleDelete(), this);
			viewModel.getRecycleDelete().observe(this, this::onDeleteNotify);
		} else if (result instanceof Result.Progress) {
			updateDialogProgress(((Result.Progress) result).getProgress());
		}
	}

	/**
	 * Unlike the delete handler, it dismisses the dialog only on success or error. It reports
	 * End_rs with "1" for success and "0" for error.
	 */
	private void onRestoreNotify(Result<TaskInfo> result) {
		if (result instanceof Result.Success) {
			dismissDialog();
			V5TraceEx.INSTANCE.performanceEvent("Recyclebin","End_rs",null,null,null,"1");
			TaskInfo info = ((Result.Success<TaskInfo>) result).getData();
			showResultDialogIfNeed(info, false);
			LiveDataKt.clear(viewModel.getRecycleRestore(), this);
			viewModel.getRecycleRestore().observe(this, this::onRestoreNotify);
		} else if (result instanceof Result.Error) {
			dismissDialog();
			V5TraceEx.INSTANCE.performanceEvent("Recyclebin","End_rs",null,null,null,"0");
			Result.Error<TaskInfo> error = (Result.Error<TaskInfo>) result;
			if (error.getResultCode() != 1) {
				showResultDialogIfNeed(error.getExtra(), false);
			}else {
				LogUtil.w("PermissionActivity", "onRestoreNotify cancel " + result);
			}
			LiveDataKt.clear(viewModel.getRecycleRestore(), this);
			viewModel.getRecycleRestore().observe(this, this::onRestoreNotify);
		} else if (result instanceof Result.Progress) {
			updateDialogProgress(((Result.Progress) result).getProgress());
		}
	}

	/**
	 * Progress is applied only while the current dialog is a ProgressBarDialogFragment, for
	 * example not after it has been dismissed; otherwise it is only logged.
	 */
	private void updateDialogProgress(int progress) {
		DialogFragment dialogFragment = findDialog();
		if (dialogFragment instanceof ProgressBarDialogFragment) {
			((ProgressBarDialogFragment)dialogFragment).setProgress(progress);
		} else {
			LogUtil.w("PermissionActivity", "updateDialogProgress when no ProgressBarDialogFragment " + dialogFragment);
		}
	}

	/**
	 * Asks for confirmation. The negative button carries the delete label and the positive button
	 * carries cancel, and the "onDelete" anchor routes the choice to onDeleteConfirmed.
	 */
	private void onDelete() {
		final List<RecyclableContact> checkedItemList = adapter.getSelectedContacts();
		V5TraceEx.INSTANCE.clickEventPage("Recyclebin","Delete",null,checkedItemList.size() + "",null);
		LogHelper.d("", "recycle-rightbtn-onClick-size=" + checkedItemList.size());
		if (checkedItemList.size() <= 0) {
			return;
		}
		StandardDialogFragment dialog = new StandardDialogFragment();
		showDialog(dialog, new DialogHelper.ArgsBuilder()
				.title(getString(R.string.v52_recycle_delete_dialog_title))
				.message(getString(R.string.v52_recycle_delete_dialog_content))
				.negativeBtn(getString(R.string.v52_recycle_delete_dialog_btn))
				.positiveBtn(getString(R.string.exit_dialog_cancel))
				.btnStyle(1)
				.anchor("onDelete")
				.build());
		V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","Recyclebin","RD_Contact",null,null);
	}

	/**
	 * Dismisses the dialog before acting on the choice.
	 */
	@DialogEvent(anchor = "onDelete")
	void onDeleteConfirmed(DialogFragment dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {// cancel this delete
			V5TraceEx.INSTANCE.clickEventWindow("Recyclebin","Cancel",null,"RD_Contact");
		} else {               // clear recycle
			V5TraceEx.INSTANCE.clickEventWindow("Recyclebin","Y_Delete",null,"RD_Contact");
			startDoDelete();
		}
	}

	/**
	 * Reads the selection again at confirm time rather than using the list captured in onDelete,
	 * and stops if it is now empty.
	 */
	private void startDoDelete() {
		List<RecyclableContact> checkedItemList = adapter.getSelectedContacts();
		if (checkedItemList.size() <= 0) {
			LogHelper.e("", "startDoDelete= no data");
			return;
		}

		showProgressDialog(true);

		viewModel.deleteRecycle(checkedItemList);

	}

	/**
	 * Any result that is not a Success shows the network error panel.
	 */
	private void onDataLoadCallback(Result<List<RecyclableContact>> result) {
		LogUtil.d("PermissionActivity", "onDataLoadCallback " + result);
		if (result instanceof Result.Success) {
			contactList = ((Result.Success<List<RecyclableContact>>) result).getData();
			V5TraceEx.INSTANCE.traceDebug("RECYCLE", contactList != null ? contactList.size() + "" : 0 + "", null);

			// An empty load shows the empty panel only when no adapter exists; an existing adapter
			// keeps its rows unchanged.
			if (contactList == null || contactList.size() == 0) {
				if (adapter == null) {
					updateState(STATE_EMPTY);
				}
			} else {
				// Gathers every phone number into one array for the cell lookup. For example,
				// contacts with numbers [a, b] and [c] give an array of 3.
				List<String> tempList = new ArrayList<>();
				for (int i = 0; i < contactList.size(); i++) {
					RecyclableContact contact = contactList.get(i);
					if (contact != null && contact.phoneList != null && contact.phoneList.size() > 0) {
						tempList.addAll(contact.phoneList);
					}
				}

				String[] args = new String[tempList.size()];
				tempList.toArray(args);
				LogUtil.d("###########", "recyclebin---contactList-:" + tempList.size());

				viewModel.queryContactInfo(args);

				// The first load builds the adapter, clears its selection, applies any saved state
				// once and attaches it; later loads only replace the data.
				if (adapter == null) {
					adapter = new ContactRecycleBinListAdapter(ContactRevertActivity.this, contactList, selectionChangeListener);
					adapter.setPhoneClickCallback(phonecallback);
					adapter.selectByStatus(false);
					if (savedState != null) {
						adapter.onRestoreSavedState(savedState);
						savedState = null;
					}
					if (mListView != null) {
						mListView.setAdapter(adapter);

						updateState(STATE_NORMAL);
					}
				} else {
					adapter.updateData(contactList);
					if (savedState != null) {
						adapter.onRestoreSavedState(savedState);
						savedState = null;
					}
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			updateState(STATE_NETWORK_ERROR);
		}
	}

	/**
	 * Results are dropped when no adapter exists yet, and failures are only logged.
	 */
	private void onQueryContactInfoResult(Result<Map<String, PhoneCellInfo>> result) {
		if (result instanceof Result.Success) {
			if (adapter != null) {
				adapter.updatePhoneCell(((Result.Success<Map<String, PhoneCellInfo>>)result).getData());
			}
		} else {
			LogUtil.e("PermissionActivity", "onGotPhoneCellsResult " + result);
		}
	}

	private void hideProgressDialog() {
		dismissDialog();
	}

	/**
	 * Empty numbers are ignored. With the permission granted it calls directly. When a rationale
	 * is due it opens the dialer, which needs no permission. Otherwise it requests the permission
	 * and finishes in onRequestPermissionsResult.
	 */
	ContactRecycleBinPhoneView.PhoneCallClickListener phonecallback = new ContactRecycleBinPhoneView.PhoneCallClickListener() {
		@Override
		public void onClick(String phone) {
			LogHelper.d("","ContactRecycleBinPhoneView-phonecallback-phone="+phone);

			if (!TextUtils.isEmpty(phone)) {
				selectPhone = phone;
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) ContactRevertActivity.this.mContext, Manifest.permission.CALL_PHONE)) {
						dialPhone(phone);
					} else {
						ActivityCompat.requestPermissions((Activity) ContactRevertActivity.this.mContext,
								new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
					}
				} else {
					callPhone(phone);
				}
			}
		}
	};

	/**
	 * Reacts only to its own request code. An empty result array counts as a denial and falls back
	 * to the dialer. The super call always runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE ) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone(selectPhone);
			} else {
				dialPhone(selectPhone);
			}
		}
		super.onRequestPermissionsResult(requestCode,permissions, grantResults);
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so it needs no CALL_PHONE
	 * permission.
	 */
	public void dialPhone(String phone){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phone));
		mContext.startActivity(intent);
	}

	/**
	 * Checks the permission again because this is also reached from the permission callback, and
	 * falls back to the dialer if the permission is missing.
	 */
	public void callPhone(String phone){
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			dialPhone(phone);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phone));
		mContext.startActivity(intent);
	}

	/**
	 * Result 0 takes the success path. The listed codes show a network toast worded for delete or
	 * for restore. Every other code shows nothing.
	 */
	private void createResultDialog(TaskInfo result, final String message, boolean isDelete){
		switch (result.result) {
			case 0:
				showSuccessDialog(message, isDelete);
				// Clearing the text fires the TextWatcher, so doSearch("") restores the full list,
				// but it returns early after a delete because adapter was set to null just before.
				searchText.setText("");
				break;
			case 4:
			case 6:
			case 601:
			case 602:
			case 603:
			case 604:
			case 605:
			case 606:
			case 699:
				if(isDelete){
					ToastUtil.showMessage(getApplicationContext(), R.string.batch_deleted_fail_network);
				}else{
					ToastUtil.showMessage(getApplicationContext(), R.string.net_not_connect);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the message for the task's operationType; only the restore success dialog uses it.
	 */
	private void showResultDialog(TaskInfo result, Bundle extra, boolean isDelete) {
		RecycleBinTaskMessageBuilder builder = new RecycleBinTaskMessageBuilder(result.operationType);
		String message = builder.buildResultMessage(result, extra);
		createResultDialog(result, message, isDelete);
	}

	/**
	 * INVISIBLE rather than GONE keeps the header's space in the layout.
	 */
	private void showSearchHeader(boolean show){
		if(show){
			searchView.setVisibility(View.VISIBLE);
			selectAll.setVisibility(View.VISIBLE);
		}else{
			searchView.setVisibility(View.INVISIBLE);
			selectAll.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Repeated states are ignored. Otherwise it hides every panel, the bottom bar and the
	 * top-right button, and reports a show event ("1" only for empty) before revealing the panel
	 * for the new state.
	 */
	private void updateState(int state){
		if(mCurrentState == state){
			return ;
		}
		mCurrentState = state;
		mNetworkErrView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mBlankView.setVisibility(View.GONE);
		mListContanerView.setVisibility(View.GONE);
		showBottomView(false);
		showTopRightImageBtn(false);
		V5TraceEx.INSTANCE.contentShowEvent("Recyclebin",null,null,state == STATE_EMPTY ? "1" : "0" );
		switch (state){
			case STATE_EMPTY:
				mBlankView.setVisibility(View.VISIBLE);
				showSearchHeader(false);
				break;
			case STATE_LOADING:
				showSearchHeader(false);
				mLoadingView.setVisibility(View.VISIBLE);
				break;
			case STATE_AUTH_ERROR:
				showSearchHeader(false);
				mBlankView.setVisibility(View.VISIBLE);
				TextView blankTV = (TextView) findViewById(R.id.blank_text);
				// Replaces the text set in initBlankLayout on the shared blank panel.
				blankTV.setText(R.string.authorization_failure);
				break;
			case STATE_NETWORK_ERROR:
				showSearchHeader(false);
				mNetworkErrView.setVisibility(View.VISIBLE);
				break;
			case STATE_NORMAL:
				showSearchHeader(true);
				// The bottom bar stays hidden even in the list state until the selection listener
				// shows it.
				showBottomView(false);
				showTopRightImageBtn(true);
				mListContanerView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Created on first use and then reused, so the message id given first stays for later shows.
	 */
	private LoadingDialog loginLoadingDialog;

	/** The wait the older recycle-bin page shows while the server is checked before a restore. */
	public void showLoginLoadingDialog(int messageResId) {
		if (loginLoadingDialog == null) {
			loginLoadingDialog = new LoadingDialog(this, messageResId);
		}
		loginLoadingDialog.show();
	}

	public void hideLoginLoadingDialog() {
		if (loginLoadingDialog != null) {
			loginLoadingDialog.dismiss();
		}
	}

	/**
	 * Implemented by selectionChangeListener, which is handed to the adapter's constructor and
	 * receives the number of selected contacts.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(int count);
	}

    @Override
    public String pageNameReport() {
	    return "Recyclebin";
    }
}
