/*
 * Shows the user's cloud contacts, lets a long press switch the list into multi-select, and
 * batch-deletes the checked contacts after a confirmation dialog. Data comes from an
 * activity-scoped ContactViewModel. onCreate observes its contact and delete LiveData, and
 * onResume posts a delayed query through the shared runnable unless the query flag is set.
 * onGotContactsResult fills the adapter and switches between the loading, empty and network-error
 * views. Edit mode ties together the ListView choice mode, the adapter's multiple mode and the
 * sliding delete bar, and close undoes all three. The host context must implement
 * OnFragmentInteractionListener to receive selection signals.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollbarIndicator;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactDetailActivity;
import com.lenovo.leos.cloud.sync.contact.adapter.V5ContactListItemAdapter;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.service.ActionListener;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.view.ScrollViewContact;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of
 * this fragment must implement the
 * {@link CloudArrayFragment.OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link CloudArrayFragment#newInstance} factory
 * method to create an instance of this fragment.
 *
 */
public class CloudArrayFragment extends com.lenovo.leos.cloud.sync.common.fragment.BaseFragment implements View.OnClickListener,ActionListener {

	/**
	 * Request code for ContactDetailActivity. A RESULT_OK reply with this code triggers a reload.
	 */
	private static final int REQUESTCODE = 51;
	private View processView;
	private View netError;
	private View deleteView;
	private View listContent;
	private View emptyView;
	/**
	 * Set as soon as a query starts, or when one is restored, so onResume does not query again. It
	 * is cleared after a successful delete or a changed detail result.
	 */
	private boolean query = false;
	private ListView mListView;
	private V5ContactListItemAdapter v5ContactListItemAdapter;
	private OnFragmentInteractionListener mListener;
	private ContactOperaterBinTask operaterBinTask;
	/**
	 * Kept until the first successful load, so edit mode is restored only once the list has rows,
	 * then set to null.
	 */
	private Bundle savedState;
	private static final String TAG = "CloudArrayFragment";
	private static final boolean DEBUG = false;
	private ContactViewModel viewModel;
	/**
	 * A single instance, so removeCallbacks can cancel a query that is still pending.
	 */
	private Runnable runnable;

	public CloudArrayFragment() {
		// Required empty public constructor
		runnable = () -> {startQueryData();};
	}

	public static CloudArrayFragment newInstance() {
		return new CloudArrayFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		// If data was already loaded before recreation and the view model still holds it,
		// onResume skips the query. The activity-scoped view model's LiveData delivers its last
		// value to the new observer instead.
		viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), requireActivity(), JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
		query = savedInstanceState != null && savedInstanceState.getBoolean("LOADED_DATA", false)
				&& viewModel.getCloudContacts().getValue() != null;
		// Both observers use the fragment as lifecycle owner, so results arrive only while it is
		// started and stop when it is destroyed.
		viewModel.getCloudContacts().observe(this, result -> {
			onGotContactsResult(result);
		});
		viewModel.getDeleteContactsLiveData().observe(this, result -> {
			onDeleteNotify(result);
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// LOADED_DATA is read back in onCreate, and IS_EDIT_MODE is read back in
		// onGotContactsResult after data arrives.
		outState.putBoolean("LOADED_DATA", query);
		outState.putBoolean("IS_EDIT_MODE", mListView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!query) {
			// Removing first keeps at most one query pending across repeated resumes. onPause
			// cancels it, so a resume followed by a pause within 200 ms sends no query.
			HandlerHelper.getMainHandler().removeCallbacks(runnable);
			HandlerHelper.getMainHandler().postDelayed(runnable, 200);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		HandlerHelper.getMainHandler().removeCallbacks(runnable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_cloud_array, container,
				false);
		init(view);
		return view;
	}

	private void init(View view) {
		deleteView = view.findViewById(R.id.delete_btn);
		deleteView.setOnClickListener(this);
		// Runs on the first layout only: the listener removes itself after pushing the bar down by
		// its own measured height, so it starts hidden below the list.
		deleteView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				deleteView.setTranslationY(deleteView.getMeasuredHeight());
				deleteView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		ScrollViewContact scrollViewContact = (ScrollViewContact) view.findViewById(R.id.contact_scroll_view);
		listContent = view.findViewById(R.id.list_content);
		mListView = (ListView) view.findViewById(R.id.contact_list);
		v5ContactListItemAdapter = new V5ContactListItemAdapter(getActivity(), mListView);
		mListView.setAdapter(v5ContactListItemAdapter);
		scrollViewContact.setListView(mListView, v5ContactListItemAdapter,4);
		scrollViewContact.setIndicator(new ScrollbarIndicator(getActivity()));

		view.findViewById(R.id.network_set).setOnClickListener(this);
		view.findViewById(R.id.network_refresh).setOnClickListener(this);

		emptyView = view.findViewById(R.id.tab1);
		TextView messageView = (TextView)emptyView.findViewById(R.id.text1);
		messageView.setText(R.string.contact_no_recovery);
		ImageView iconView = (ImageView)emptyView.findViewById(R.id.icon);
		iconView.setImageResource(R.drawable.contact_empty);
		netError =  view.findViewById(R.id.network_group_error_tab);
		processView = view.findViewById(R.id.app_loading_tab);
		processView.setBackgroundColor(getResources().getColor(R.color.white));

		// hideNetError also hides the loading view, so all three status views start hidden.
		hideEmpty();
		hideNetError();

		// Starts in plain mode; a long press switches to multi-select.
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setOnItemLongClickListener((parent, view1, position, id) -> {
			// A long press enters edit mode only from CHOICE_MODE_NONE. In edit mode it returns
			// false and leaves the press unhandled.
			if (mListView
					.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
				startEditMode(position);
				return true;
			}
			return false;
		});
		mListView.setItemsCanFocus(false);

		mListView.setOnItemClickListener((parent, view1, position, id) -> {
			// In multi-select the ListView toggles the row's checked state itself, so this only
			// reports the check-all state and redraws the rows.
			if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
				if(mListener != null) {
					mListener.onCheckStateChange(CloudArrayFragment.this, v5ContactListItemAdapter.isSelectAll());
				}
				v5ContactListItemAdapter.notifyDataSetChanged();
			}else{
				V5TraceEx.INSTANCE.clickEventPage("LinkMan", "C_Sigontacts",null ,null ,"cloud");
				Object obj = view1.getTag();
				// Rows whose tag is not a V5RecyclableContact open nothing.
				if (obj instanceof V5RecyclableContact){
					Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
					intent.putExtra("contact_type", 1);
					intent.putExtra("contact_object", (V5RecyclableContact) obj);
					// The reply arrives in onActivityResult under REQUESTCODE.
					startActivityForResult(intent, REQUESTCODE);
				}
			}
		});
	}

	/**
	 * Checks the pressed row and slides the delete bar in. The listener receives the row position.
	 */
	private void startEditMode(int position){
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemChecked(position, true);
		v5ContactListItemAdapter.setMultipleMode(true);
		translateDeleteView(true);
		onButtonPressed(position);
	}

	private void restoreEditMode() {
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		v5ContactListItemAdapter.setMultipleMode(true);
		translateDeleteView(true);
		// The list's checked rows are reused as they stand, so the listener gets 1 when any row is
		// still checked and -1 when none is.
		onButtonPressed(mListView.getCheckedItemCount() > 0 ? 1 : -1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK) {
			// Clears the flag and posts without the 200 ms delay, so the list reloads right away
			// after the detail screen reports a change.
			query = false;
			HandlerHelper.getMainHandler().post(runnable);
		}
	}

	private void showProcessView() {
		processView.setVisibility(View.VISIBLE);
		netError.setVisibility(View.GONE);
	}

	/**
	 * Also hides the network error. The empty view stays as it is, so an empty result shown just
	 * before remains visible.
	 */
	private void hideProcessView() {
		processView.setVisibility(View.GONE);
		netError.setVisibility(View.GONE);
	}

	private void showNetError() {
		processView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		netError.setVisibility(View.VISIBLE);
	}

	private void hideNetError() {
		processView.setVisibility(View.GONE);
		netError.setVisibility(View.GONE);
	}

	private void showEmpty() {
		processView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		netError.setVisibility(View.GONE);
	}

	private void hideEmpty() {
		emptyView.setVisibility(View.GONE);
	}


	/**
	 * args is a row position from startEditMode, 1 or -1 from restoreEditMode, or -1 after a
	 * delete or on close by delete. Without a listener, for example after detach, the call is
	 * dropped.
	 */
	public void onButtonPressed(int args) {
		if (mListener != null) {
			mListener.onFragmentInteraction(args);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Created only once, even if the fragment is attached again.
		if (operaterBinTask == null){
			operaterBinTask = new ContactOperaterBinTask(context);
		}
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			// The host context must implement OnFragmentInteractionListener; otherwise attaching
			// throws.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	private void translateDeleteView(final boolean show){
		// The height is read when the animation starts. With a height of 120, showing animates
		// translationY from 120 to 0 and then shrinks the list by 120 so the bar does not cover
		// rows. Hiding animates from 0 to 120 and then grows the list by 120.
		final int translateY = deleteView.getHeight();
		float as = show ? translateY : 0;
		float ae = show ? 0 : translateY;
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", as,ae);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(objectAnimator);
		animatorSet.setDuration(300);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The bar is made visible before sliding in, but becomes invisible only after it
				// has slid out, so both movements can be seen.
				if (show){
					deleteView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listContent.getLayoutParams();

				if (!show) {
					deleteView.setVisibility(View.INVISIBLE);
					if(layoutParams != null) {
						layoutParams.height = listContent.getMeasuredHeight() + translateY;
					}
				}else{
					if(layoutParams != null) {
						layoutParams.height = listContent.getMeasuredHeight() - translateY;
					}
				}

				if(layoutParams != null) {
					listContent.setLayoutParams(layoutParams);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animatorSet.start();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the null checks drop callbacks that arrive after detach.
		mListener = null;
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.delete_btn) {
			// The delete button opens the confirmation dialog; the delete itself starts in
			// onDeleteDialogClick.
			batchDeleteContacts();
		}else if (v.getId() == R.id.network_set) {
			NetworksUtil.opentNetworkSettingActivity(getActivity());
		}else if (v.getId() == R.id.network_refresh) {
			hideNetError();
			// Runs the query at once instead of posting it, with the error view already hidden.
			runnable.run();
		}
	}

	/**
	 * Handles the buttons of the dialog opened with anchor DeleteWarning in batchDeleteContacts.
	 * The checked rows are read again at click time.
	 */
	@DialogEvent(anchor = "DeleteWarning")
	void onDeleteDialogClick(DialogFragment  dialog, int which){
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE){
			V5TraceEx.INSTANCE.clickEventWindow("LinkMan", "Y_Delete", null, "D_Contact", "List");
			List<V5RecyclableContact> contactList = v5ContactListItemAdapter.getCheckedArray();
			if (contactList == null || (contactList != null && contactList.size() == 0)) {
				ToastUtil.showMessage(getActivity(), R.string.contact_check_cloud_please_select);
				return;
			}
			// The progress dialog opens before the delete starts, so Progress results from the
			// view model have a dialog to update.
			showProgressDialog();
			viewModel.batchDeleteContacts(contactList);
		}else{
			V5TraceEx.INSTANCE.clickEventWindow("LinkMan", "Cancel", null, "D_Contact", "List");
		}
	}

	private void batchDeleteContacts(){
		List<V5RecyclableContact> contactList = v5ContactListItemAdapter.getCheckedArray();
		if (contactList == null || (contactList != null && contactList.size() == 0)) {
			ToastUtil.showMessage(getActivity(), R.string.contact_check_cloud_please_select);
			return;
		}
		
		// Tracks "on" when every contact is checked (10 of 10) and "off" otherwise (3 of 10),
		// along with the checked count.
		V5TraceEx.INSTANCE.clickEventPage("LinkMan", "N_DeleteAll", v5ContactListItemAdapter.getContactSize() == contactList.size() ? "on" : "off",  String.valueOf(contactList.size()), null);
		// The dialog title includes the number of checked contacts.
		this.showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder()
				.title(requireActivity().getResources().getString(R.string.v52_delete_warning_dialog_content, contactList.size()))
				.anchor("DeleteWarning")
				.btnStyle(1)
				.positiveBtn(getString(R.string.delete))
				.negativeBtn(getString(R.string.cancel))
				.build());
		V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "LinkMan", "D_Contact", null, "List");
	}
	

	
	/**
	 * Implemented by the host context; onCheckStateChange reports whether every row is checked
	 * after a tap in edit mode.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(int args);

		void onCheckStateChange(Fragment f,boolean isCheckAll);
	}
	
	@Override
	public void selectAll(){
		// Only rows of view type 0 are checked; rows of any other type stay unchecked.
		for(int i=0 ;i<v5ContactListItemAdapter.getCount();i++){
			if (v5ContactListItemAdapter.getItemViewType(i) == 0) {
				mListView.setItemChecked(i, true);
			}
		}
		v5ContactListItemAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void unSelectALl(){
		// Clears the checks but stays in multi-select mode.
		mListView.clearChoices();
		v5ContactListItemAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean close(){
		// Returns false when the views do not exist yet or edit mode is off. Otherwise it leaves
		// edit mode, slides the bar out and returns true.
		if (v5ContactListItemAdapter == null || mListView == null) return false;
		if (!v5ContactListItemAdapter.isMultipleMode()) return false;
		mListView.clearChoices();
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		v5ContactListItemAdapter.setMultipleMode(false);
		translateDeleteView(false);
		return true;
	}

	private void onDeleteNotify(Result<Bundle> result) {
		// On Success or Error the delete LiveData is passed to LiveDataKt.clear for this owner and
		// then observed again with a fresh observer. Progress results leave the observers in
		// place.
		if (result instanceof Result.Success){
			dismissDialog();
			LiveDataKt.clear(viewModel.getDeleteContactsLiveData(), this);
			viewModel.getDeleteContactsLiveData().observe(this, new Observer<Result<Bundle>>() {
				@Override
				public void onChanged(Result<Bundle> bundleResult) {
					onDeleteNotify(bundleResult);
				}
			});

			// After a successful delete: allow querying again, leave edit mode, send -1, reload
			// the list at once and refresh the count.
			query = false;
			close();
			onButtonPressed(-1);
			runnable.run();
			viewModel.queryCount();
		}else if (result instanceof Result.Error) {
			dismissDialog();
			ToastUtil.showMessage(getActivity(), R.string.batch_deleted_fail_again);
			LiveDataKt.clear(viewModel.getDeleteContactsLiveData(), this);
			viewModel.getDeleteContactsLiveData().observe(this, new Observer<Result<Bundle>>() {
				@Override
				public void onChanged(Result<Bundle> bundleResult) {
					onDeleteNotify(bundleResult);
				}
			});
			LogUtil.e(TAG, "onDeleteNotify " + result);
		}else if (result instanceof Result.Progress){
			updateDialogProgress(((Result.Progress) result).getProgress());
		}
	}

	private void updateDialogProgress(int progress){
		DialogFragment dialogFragment = findDialog();
		// Progress is applied only when the current dialog is a ProgressBarDialogFragment;
		// otherwise it is logged and dropped.
		if (dialogFragment instanceof ProgressBarDialogFragment){
			((ProgressBarDialogFragment) dialogFragment).setProgress(progress);
		}else{
			LogUtil.w(TAG, "updateDialogProgress when no ProgressBarDialogFragment " + dialogFragment);
		}
	}

	/**
	 * Opens the progress-bar dialog that updateDialogProgress later finds through findDialog.
	 */
	public void showProgressDialog() {
		this.showDialog(new ProgressBarDialogFragment(), new DialogHelper.ArgsBuilder()
				.title(this.getString(R.string.deleted))
				.message(this.getString(R.string.dialog_loading_desc))
				.build());
	}

	private void startQueryData() {
		showProcessView();
		// Set before the request goes out, so a resume during loading does not post another query.
		query = true;
		viewModel.queryCloudContacts();
	}

	private void onGotContactsResult(Result<List<ContactViewModel.ContactGroup>> res) {
		if (res instanceof Result.Success){
			List<ContactViewModel.ContactGroup> groups = ((Result.Success<List<ContactViewModel.ContactGroup>>) res).getData();
			// The adapter receives the groups even when the list is null or empty; in that case
			// the empty view is shown instead.
			v5ContactListItemAdapter.addContacts(groups);
			if (groups == null || groups.size() == 0){
				showEmpty();
			}
			hideProcessView();
			// Edit mode is restored only after the first successful load, because savedState is
			// set to null right after.
			if (savedState != null)
			{
				if (savedState.getBoolean("IS_EDIT_MODE", false)){
					restoreEditMode();
				}
				savedState = null;
			}
		}else{
			// Any result that is not Success, including Progress and Error, shows the
			// network-error view.
			showNetError();
		}
	}
}
