/*
 * A progress dialog with one row for each of three tasks: contacts, SMS and call logs.
 * enabledListItem picks which rows appear and installs a ProgressListSelectAdapter over them.
 * changeProgress finds a row by the tag string given as its first message argument, then updates
 * that row's bar and percent text. Each accepted value is also stored in initProgress, so a row
 * that is not attached, or is rebuilt later, still shows the latest value. resetItemData clears
 * that map and zeroes the rows that are attached. init fetches the cancel button during
 * construction, so both listener setters rely on the constructor having finished.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyActivity2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnekeyProgressDialog extends Dialogs.MultiProgressDialog {
	public static final String TAG = "OnekeyProgressDialog";
	public static final String DEFAULT_PROGRESS_NUMBER = "0%" ;
	private Button button;

	private static final int PROGRESS_MAX = 100;

	private static final int RES_PROGRESS_ID = R.id.lenovo_dialog_list_item_progress;
	private static final int RES_PROGRESS_TEXT_ID = R.id.lenovo_dialog_list_item_progress_text;

	/**
	 * Built once by initItems in the order contact, SMS, call log; enabledListItem selects from it
	 * by array position.
	 */
	private Dialogs.ListDialog.ListItem[] items;

	// Progress reported for items whose views are not yet attached to the list
	Map<String,Integer> initProgress = new HashMap<String, Integer>();
	private ListView mList;
	private Context mContext;

	public void setTitleText(String strRes) {
		setTitle(strRes);
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	public OnekeyProgressDialog(Context context) {
        this(context, 0);
    }
	
	/**
	 * initItems must run before init so that the items exist; the one-argument constructor passes
	 * theme 0.
	 */
	public OnekeyProgressDialog(Context context,  int theme) {
		super(context, theme);
		mContext = context;
		initItems(context);
		init();
	}

	/**
	 * The null check means repeated calls from the constructor, getListItems and enabledListItem
	 * keep the first array.
	 */
	private void initItems(Context context) {
		if(items==null){
			items=new Dialogs.ListDialog.ListItem[]{
					new Dialogs.ListDialog.ListItem(context.getString(R.string.contact_text),OnekeyActivity2.TASK_TYPE_CONTACT,true),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.sms_text),OnekeyActivity2.TASK_TYPE_SMS,true),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.calllog_text),OnekeyActivity2.TASK_TYPE_CALLLOG,true)
			};
		}
	}

	protected void init() {
		// This single button is the target of both setOnCancelYesClickListener and
		// setOnCancelClickListener.
		button = getButtonById(-1);
		button.setText(R.string.cancel);

		mList = getList();
		mList.setDividerHeight(0);
		// Rows only display progress, so no row can be checked.
		mList.setChoiceMode(ListView.CHOICE_MODE_NONE);

		setCanceledOnTouchOutside(false);
	}

	@Override
	public Dialogs.ListDialog.ListItem[] getListItems() {
		initItems(getContext());
		return items;
	}

	@Override
	public void loadListData(Context context, ListView list) {

	}

	public void enabledListItem(boolean[] enableds){
		Log.d(TAG, "enabledListItem: "+Arrays.toString(enableds));
		if(items==null){
			initItems(getContext());
		}
		List<Dialogs.ListDialog.ListItem> list = new ArrayList<Dialogs.ListDialog.ListItem>();
		// Example: {true, false, true} shows the contact and call-log rows. Flags past index 2 are
		// ignored because of the items.length check, and a shorter array leaves the later items
		// out.
		for(int i=0;i< enableds.length;i++){
			if(enableds[i]&& i< items.length){
				list.add(items[i]);
			}
		}
		Context context = getContext();
		Dialogs.ListDialog.ListSelectAdapter adapter = new ProgressListSelectAdapter(context,
				R.layout.list_item_multi, R.id.lenovo_dialog_list_item_text,
				list.toArray(new Dialogs.ListDialog.ListItem[list.size()]));
		// Each call replaces the adapter, but initProgress is kept, so rows with the same tags
		// show their stored values again.
		mList.setAdapter(adapter);
	}

	private class ProgressListSelectAdapter extends Dialogs.ListDialog.ListSelectAdapter{

		/**
		 * Constructor
		 *
		 * @param context  The current context.
		 * @param resource The resource ID for a layout file containing a TextView to use when
		 *                 instantiating views.
		 * @param textViewResourceId The id of the TextView within the layout resource to be populated
		 * @param objects The items to represent in the ListView.
		 */
		public ProgressListSelectAdapter(Context context, int resource,
				int textViewResourceId, Dialogs.ListDialog.ListItem[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if(view!=null){
				ProgressBar progressBar = (ProgressBar) view.findViewById(RES_PROGRESS_ID);
				TextView textView = (TextView) view.findViewById(RES_PROGRESS_TEXT_ID);
				if(progressBar!=null && textView!=null){
					// String.valueOf turns a null tag into the text "null", so the map lookup
					// never gets a null key.
					String tag = String.valueOf(view.getTag());
					Integer progress = initProgress.get(tag);
					// The entry holds the row's latest value, so a rebuild of this row shows it
					// again.
					if(progress != null){
						progressBar.setProgress(progress);
						progressBar.setSecondaryProgress(progress);
						// A stored 45, for example, is shown as "45%".
						textView.setText(String.format("%d%%",progress));
					}
				}
			}
			return view;
		}
	}


	protected String getTitleText(){
		return "";
	}

	@Override
	public void resetItemData() {
		Log.d(TAG, "resumeProgress");
		// Only rows attached to the ListView at this moment are reset. Values stored in
		// initProgress are cleared.
		initProgress.clear();
		// getChildCount counts only the rows attached at this moment, so detached rows are reset
		// later through the cleared map.
		int childCount = mList.getChildCount();
		for(int i=0;i<childCount;i++){
			View view = mList.getChildAt(i);
			ProgressBar progressBar = (ProgressBar) view.findViewById(RES_PROGRESS_ID);
			if(progressBar!=null){
				progressBar.setMax(100);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
			}
			TextView textView = (TextView) view.findViewById(RES_PROGRESS_TEXT_ID);
			if(textView!=null){
				textView.setText(mContext.getString(R.string.zero_percentage));
			}
		}
	}

	private void updateProgressText(String tag,int progress){
		View view = mList.findViewWithTag(tag);
		if(view!=null){
			TextView textView = (TextView) view.findViewById(RES_PROGRESS_TEXT_ID);
			if(textView!=null){
				textView.setText(String.format("%d%%",progress));
			}
		}
	}

	/**
	 * A value is accepted when it is at least the bar's current progress, or when isIncrease is
	 * true. Example: with the bar at 60, a value of 40 is dropped when isIncrease is false and
	 * leaves both the bar and the map unchanged; with isIncrease true the bar moves to 40. When no
	 * row has the tag yet, the value is stored without that check.
	 */
	private void updateProgress(String tag, int value, boolean isIncrease){
		View view = mList.findViewWithTag(tag);
		if(view!=null){
			ProgressBar progressBar = (ProgressBar) view.findViewById(RES_PROGRESS_ID);
			if(progressBar!=null){
				if(progressBar.getProgress() <= value || isIncrease){
					progressBar.setProgress(value);
					progressBar.setSecondaryProgress(value);
					updateProgressText(tag,value);
					initProgress.put(tag,value);
				}
			}
		}else{
			initProgress.put(tag,value);
		}
	}

	/**
	 * id is used as the progress value and msgArgs[0] as the row tag; calling with no message
	 * arguments throws ArrayIndexOutOfBoundsException.
	 */
	public void changeProgress(int id, boolean isIncrease,String... msgArgs) {
		String tag = msgArgs[0];
		updateProgress(tag,id,isIncrease);
	}

	/**
	 * Passes isIncrease as false, so with the row attached a value lower than the bar's current
	 * one is ignored.
	 */
	public void changeProgress(int id,String... msgArgs) {
		changeProgress(id, false, msgArgs);
	}

	public void setOnCancelYesClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	
	/**
	 * This sets the same button as setOnCancelYesClickListener, so whichever setter runs last
	 * decides the handler.
	 */
	public void setOnCancelClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	public void setMessage(String message) {
	}

}
