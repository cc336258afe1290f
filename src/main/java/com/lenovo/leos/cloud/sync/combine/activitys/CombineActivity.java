/*
 * Lets the user merge several contacts by choosing, field by field, which values to keep. onCreate
 * reads the contact ids from the intent or from saved state, and the ContactViewModel loads their
 * fields. onLoadDataResult hands them to fillData, which groups them by mimetype into CombineView
 * sections with one CombineCheckBox per distinct value. initContent then adds those sections to
 * groupLayout and asks for phone details, which updatePhoneCell shows under matching numbers.
 * Pressing combine maps the checked boxes back to Field objects through fieldMap and sends them to
 * mergeContact; onMergeResult returns groupId, name, phones and cid to the caller and finishes.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.combine.model.CombineViewManager;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.combine.view.CombineCheckBox;
import com.lenovo.leos.cloud.sync.combine.view.CombineView;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CombineActivity extends V52BaseActivity {

	/**
	 * Maps a field flag string to a string resource used as the label shown under a value. It is
	 * filled once by the static block and shared by every field type, so a flag has only one
	 * label.
	 */
	private static final Map<String, Integer> flagMap = new HashMap<String, Integer>();

	private View combineBtn;

	private LinearLayout groupLayout;

	private View processView;

	private CombineViewManager combineViewManager;



	private int groupId = 0;
	/**
	 * Contact ids to merge, taken from saved state or the intent extras. More than one id sets
	 * isCombine.
	 */
	private ArrayList<Integer> ids = null;
	private MergeContactDao mergeContactDao = null;
	/**
	 * Every field of the contacts as delivered by the view model. It is passed whole to
	 * mergeContact together with the chosen subset.
	 */
	private List<Field> fullFields = null;

	/**
	 * Field id to Field for every field fillData walks, whether or not it got a checkbox. Checkbox
	 * tags hold these ids, which is how buildSelectedFields turns boxes back into fields.
	 */
	private SparseArray<Field> fieldMap = null;
	/**
	 * Rebuilt on each merge attempt by buildSelectedFields and kept only so onDestroy can clear
	 * them.
	 */
	private List<Field> selectedFields = null;
	private List<CombineCheckBox> allSelectedCheckBoxs = null;
	/**
	 * Set by fillData to each name it meets, then replaced in buildSelectedFields by the text of
	 * the selected name checkbox. It is returned to the caller and stays empty if no name is ever
	 * seen.
	 */
	private String contactName = "";
	/**
	 * Newline-joined data1 values of the selected phone fields. It stays null until
	 * buildSelectedFields runs, and in that case doFinishActivity sends no phone extra.
	 */
	private StringBuilder phoneString = null;
	private int cid = 0;
	/**
	 * True unless exactly one id was given. It decides whether value rows start checked and
	 * whether any row can be clicked.
	 */
	private boolean isCombine = true;
	/**
	 * One entry of number + "PHONE" per phone row, in row order; getPhoneArray strips the suffix
	 * again. phoneTypeCache holds the matching label + "PHONE" entries.
	 */
	private List<String> phoneCache = null;
	private List<String> phoneTypeCache = null;
	/**
	 * Duplicate-check keys of value + mimetype for all types except phone. The suffix keeps equal
	 * text in different types apart, for example "abc" as an email gives "abcEMAIL" and as a
	 * nickname gives "abcNICKNAME".
	 */
	private List<String> combineCache = null;
	/**
	 * The first IMAGE field in this pass with non-null data15. buildSelectedFields adds it to the
	 * merge without any checkbox.
	 */
	private Field iconField = null;
	/**
	 * Number of distinct names shown, capped at 20 in fillData.
	 */
	private int nameCheckBoxCount = 0;

	private ContactViewModel viewModel;

	private void onQueryContactInfoResult(Result<Map<String, PhoneCellInfo>> result) {
		// On success the map goes to updatePhoneCell; any other result is only logged and the
		// phone rows keep their type labels.
		if (result instanceof Result.Success) {
			Result.Success<Map<String, PhoneCellInfo>> success = (Result.Success<Map<String, PhoneCellInfo>>) result;
			updatePhoneCell(success.getData());
		} else {
			LogUtil.e("PermissionActivity", "onGotPhoneCellsResult " + result);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CombineActivity activity = this;
		viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), activity, JvmClassMappingKt.getKotlinClass(ContactViewModel.class),
				null, null);
		// Observers are registered before any query starts, so the first contact-info or merge
		// result is not missed.
		viewModel.getContactInfo().observe(activity, result -> {
			activity.onQueryContactInfoResult(result);
		});
		viewModel.getMergeLiveData().observe(activity, result -> activity.onMergeResult(result));
		onCreateBody(savedInstanceState);
		// Registered after onCreateBody, so groupLayout, the loading view and combineViewManager
		// exist before onLoadDataResult fills them.
		viewModel.getContactFields().observe(activity, fields -> activity.onLoadDataResult(fields));
		// After recreation no new query is issued. The screen is filled only from whatever value
		// the contact-fields LiveData delivers to the new observer.
		if (savedInstanceState == null) {
			showLoading(true);
			viewModel.queryContactFields(ids);
		}
	}

	/**
	 * Builds the number list for queryContactInfo from phoneCache, one slot per phone row. For
	 * "12345PHONE", indexOf finds the suffix at 5, giving "12345". An empty number leaves only
	 * "PHONE", so the index is 0, the test fails and that slot stays null. The result is null when
	 * there are no phone rows.
	 */
	String[] getPhoneArray() {
		String[] tbmNumArray = null;
		if (phoneCache != null && phoneCache.size() > 0) {
			int size = phoneCache.size();
			tbmNumArray = new String[size];
			String pack;
			String phones;
			int index;
			for (int i = 0; i < size; i++) {
				pack = phoneCache.get(i);
				if (pack != null) {
					index = pack.indexOf("PHONE");
					if (index > 0) {
						phones = pack.substring(0, index);
						tbmNumArray[i] = phones;
						LogUtil.d("CombineActivity", "phone " + phones);
					}
				}
			}
		}
		return tbmNumArray;
	}

	/**
	 * Replaces the type label under each phone checkbox whose number text is a key of the map with
	 * that entry's description. Checkboxes without a key keep their label, and a null or empty map
	 * changes nothing.
	 */
	void updatePhoneCell(Map<String, PhoneCellInfo> tbmMap) {
		if (tbmMap == null || tbmMap.size() == 0) {
			return;
		}
		CombineView phoneView = combineViewManager.getPhoneView(false);
		List<CombineCheckBox> checkboxs = phoneView.getCheckboxs();
		int size = checkboxs == null ? 0 : checkboxs.size();
		for (int i = 0; i < size; i++) {
			CombineCheckBox checkbox = checkboxs.get(i);
			String mainText = checkbox.getMainText();
			boolean containsKey = tbmMap.containsKey(mainText);
			if (containsKey) {
				PhoneCellInfo tbmNum = tbmMap.get(mainText);
				String description = tbmNum.getDescription();
				checkbox.setSubText(description);
			}
		}
	}

	@Override
	protected boolean onRightCheckChange(boolean isChecked) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Copies ids and saves groupId so onCreateBody restores them from the bundle instead of
		// the intent after recreation.
		ArrayList<Integer> newIds = new ArrayList<Integer>(ids);
		outState.putIntegerArrayList("ids", newIds);
		outState.putInt("groupId", groupId);
		super.onSaveInstanceState(outState);
	}

	private void initViews() {

		processView = findViewById(R.id.app_loading_tab);
		groupLayout = (LinearLayout) findViewById(R.id.grouplayout);
		// Starts groupLayout empty. buildSelectedFields casts every child to CombineView, so only
		// sections added by addCombineView2Layout may live here.
		groupLayout.removeAllViews();

		combineBtn = findViewById(R.id.combine_button);
		combineBtn.setOnClickListener(combineListener);
		initMainTopBar();

		setStatusBarWhite();
	}

	private void initMainTopBar() {
		setStartTitle(R.string.manual_merge);
	}

	private View blankLayout;

	private void initBlank() {
		blankLayout = findViewById(R.id.empty_view_container);
		// Hidden until initContent finds no fields to show.
		blankLayout.setVisibility(View.GONE);
		TextView textV = (TextView) findViewById(R.id.desc_1);
		textV.setText(R.string.no_contact);
	}

	private void showLoading(boolean show) {
		// Disabling the button while loading stops a merge from starting before fullFields and
		// fieldMap are filled.
		combineBtn.setEnabled(!show);
		processView.setVisibility(show ? View.VISIBLE : View.GONE);
	};


	private View.OnClickListener combineListener = view -> {
        // A merge starts only while OperationEnableTimer.isEnable() is true, and
        // disableOperation() is called right after. onMergeResult and onDestroy reset the timer
        // with disableOperation(0L).
        if (OperationEnableTimer.isEnable()) {
            startMerge();
            OperationEnableTimer.disableOperation();
        }
    };

	/**
	 * Walks fullFields once and builds one checkbox per distinct value in the section for its
	 * mimetype. It marks each used section with setCanAdd so addCombineView2Layout attaches it
	 * later. All caches and the manager are reset first, so a second call starts from scratch.
	 */
	private void fillData() {
		int fId = -1;
		Field field = null;
		Data data = null;
		fieldMap = new SparseArray<Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		combineViewManager.clear();
		nameCheckBoxCount = 0;

		CombineView nameView = null;
		CombineCheckBox nameCombineBox = null;
		// Only the first distinct name starts checked. isUntouch makes sure the first usable IMAGE
		// field of this pass becomes iconField.
		boolean isPrimary = true;
		boolean isUntouch = true;
		for (int i = 0; i < fullFields.size(); i++) {
			field = fullFields.get(i);
			data = field.toData();
			fId = field.id;

			if ("IMAGE".equals(field.mimetype)) {
				if (data.data15 != null) {
					if(isUntouch){
						iconField = field;
						isUntouch = false;
					}
				}
			} else if ("NAME".equals(field.mimetype)) {
				// At most 20 distinct names are offered; once the cap is reached, later NAME
				// fields get no checkbox but are still put into fieldMap.
				if(nameCheckBoxCount < 20){
					nameView = combineViewManager.getNameView(isCombine);
					combineViewManager.setCanAddNameView(true);
					contactName = MergeContactUtil.getContactName(data);
					String main = contactName + "NAME";
					// Equal names are shown once. contactName is still overwritten even when the
					// name is a duplicate.
					if(!combineCache.contains(main)){
						combineCache.add(main);
						nameCombineBox = new CombineCheckBox(this);
						nameCombineBox.setCid(field.cid);
						nameCombineBox.setCheckBoxItem(false);
						nameCheckBoxCount++;
						nameCombineBox.setText(contactName);
						nameCombineBox.setChecboxTag(fId);
						nameCombineBox.setChecked(isPrimary);
						nameCombineBox.setClickable(isCombine);
						nameView.addChildCheckboxClickListener(nameCombineBox, true);
						nameView.addChildView(nameCombineBox);
						isPrimary = false;
					}
					nameView.setCheckBoxCount(nameCheckBoxCount);
				}
			} else if ("PHONE".equals(field.mimetype)) {
				CombineView phoneView = combineViewManager.getPhoneView(isCombine);
                combineViewManager.setCanAddPhoneView(true);
				// Phone numbers have no emptiness check, so an empty number still gets a row.
				String value = MergeContactUtil.buildPhoneNumber(data.data1);
                String extraStr = getExtraStrByFlag(field.flag);
				String main = value +  "PHONE";
				String extra = extraStr +  "PHONE";
				// The two lists are checked separately. A row is skipped only when its number is
				// already in phoneCache and its label is already in phoneTypeCache, so one number
				// with two labels gives two rows.
				if(!phoneCache.contains(main) || !phoneTypeCache.contains(extra)){
					phoneCache.add(main);
					phoneTypeCache.add(extra);
					wrapperCombineModule(fId, value, phoneView, isCombine, extraStr, true);
				}
			} else if ("EMAIL".equals(field.mimetype)) {
                String value = data.data1;
                String extraStr = getExtraStrByFlag(field.flag);
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView emailView = combineViewManager.getEmailView(isCombine);
                    combineViewManager.setCanAddEmailView(true);
					// The duplicate key ignores the label, so equal addresses with different types
					// show once, under the first label seen. The same holds for IM and social
					// network rows.
					String main = value + "EMAIL";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, emailView, isCombine, extraStr, true);
					}
				}
			} else if ("SIPADDRESS".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView sipAddressView = combineViewManager.getSipAddressView(isCombine);
                    combineViewManager.setCanAddSipAddressView(true);
					String main = value + "SIPADDRESS";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, sipAddressView, isCombine, null, false);
					}
				}
			} else if ("ADDRESS".equals(field.mimetype)) {
				String value = MergeContactUtil.getAddress(data);
				if (!TextUtils.isEmpty(value)) {
					CombineView addressView = combineViewManager.getAddressView(isCombine);
                    combineViewManager.setCanAddAddressView(true);
					String main = value + "ADDRESS";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, addressView, isCombine, null, false);
					}
				}
			} else if ("EVENT".equals(field.mimetype)) {
                String value = data.data1;
                String extraStr = getExtraStrByFlag(field.flag);
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView eventView = combineViewManager.getEventView(isCombine);
                    combineViewManager.setCanAddEventView(true);
					// The label is part of the key here, so one date stored as both BIRTHDAY and
					// OTHER gives two rows.
					String main = value + "EVENT" + extraStr;
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, eventView, isCombine, extraStr, true);
					}
				}
			} else if ("IM".equals(field.mimetype)) {
                String value = data.data1;
                String extraStr = getExtraStrByFlag(field.flag);
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView imView = combineViewManager.getImView(isCombine);
                    combineViewManager.setCanAddImView(true);
					String main = value + "IM";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, imView, isCombine, extraStr, true);
					}
				}
			} else if ("NICKNAME".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView nickNameView = combineViewManager.getNickNameView(isCombine);
                    combineViewManager.setCanAddNickNameView(true);
					String main = value + "NICKNAME";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, nickNameView, isCombine, null, false);
					}
				}
			} else if ("NOTES".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView notesView = combineViewManager.getNotesView(isCombine);
                    combineViewManager.setCanAddNotesView(true);
					String main = value + "NOTES";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, notesView, isCombine, null, false);
					}
				}
			} else if ("SOCIALNETWORK".equals(field.mimetype)) {
                String value = data.data1;
                String extraStr = getExtraStrByFlag(field.flag);
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView socialnetworkView = combineViewManager.getSocialnetworkView(isCombine);
                    combineViewManager.setCanAddSocialnetworkView(true);
					String main = value + "SOCIALNETWORK";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, socialnetworkView, isCombine, extraStr, true);
					}
				}
			} else if ("RELATION".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView relationView = combineViewManager.getRelationView(isCombine);
                    combineViewManager.setCanAddRelationView(true);
					String main = value + "RELATION";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, relationView, isCombine, null, false);
					}
				}
			} else if ("WEBSITES".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					CombineView websiteView = combineViewManager.getWebsiteView(isCombine);
                    combineViewManager.setCanAddWebsiteView(true);
					String main = value + "WEBSITES";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, websiteView, isCombine, null, false);
					}
				}
			} else if ("ORGANIZATION".equals(field.mimetype)) {
				String value = MergeContactUtil.getOrganization(data);
				if (!TextUtils.isEmpty(value)) {
					CombineView organizationView = combineViewManager.getOrganizationView(isCombine);
                    combineViewManager.setCanAddOrganizationView(true);
					String main = value + "ORGANIZATION";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, value, organizationView, isCombine, null, false);
					}
				}
			} else if ("GROUP".equals(field.mimetype)) {
				String value = data.data1;
				if (value != null && !TextUtils.isEmpty(value)) {
					// data1 holds a group id; rows show and are deduplicated by the name that
					// mergeContactDao resolves for it.
					String groupName = mergeContactDao.getGroupName("" + value);
					CombineView groupView = combineViewManager.getGroupView(isCombine);
                    combineViewManager.setCanAddGroupView(true);
					String main = groupName + "GROUP";
					if(!combineCache.contains(main)){
						combineCache.add(main);
						wrapperCombineModule(fId, groupName, groupView, isCombine, null, false);
					}
				}
			}

			// Every field is recorded, including duplicates and skipped names, so any checkbox tag
			// maps to a Field.
			fieldMap.put(fId, field);
		}
		updateCombineView(nameView);
	}

	// Hides the checkbox when only one name is offered
	private void updateCombineView(CombineView nameView) {
		// nameView is null when fillData met no NAME field below the cap, so the section is
		// fetched from the manager instead.
		if(nameView == null){
			nameView = combineViewManager.getNameView(isCombine);
		}
		if(nameView != null){
			if(nameView.getCheckBoxCount() == 1){
				CombineCheckBox checkboxByIndex = nameView.getCheckboxByIndex(0);
				checkboxByIndex.setCheckBoxVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tags the checkbox with the field id for buildSelectedFields. It starts checked when enable
	 * is true and is clickable only when isCombine is true. The label is set as sub text only when
	 * needExtraStr is true; otherwise extraStr is ignored.
	 */
	private void wrapperCombineModule(int fId, String value, CombineView view, boolean enable, String extraStr, boolean needExtraStr ){
        CombineCheckBox checkBox = new CombineCheckBox(this);
        checkBox.setChecboxTag(fId);
        checkBox.setChecked(enable);
        checkBox.setClickable(isCombine);
        checkBox.setText(value);
        if (needExtraStr) {
            checkBox.setSubText(extraStr);
        }
        view.addChildCheckboxClickListener(checkBox, false);
        view.addChildView(checkBox);
	}

	/**
	 * Returns the localized label for a known flag and the flag text itself when flagMap has no
	 * entry. For example, an unlisted flag "X" comes back as "X", and a null flag comes back as
	 * null.
	 */
	private String getExtraStrByFlag(String key){
		String value = key;
		Integer rId = flagMap.get(key);
		if(rId != null){
			value = getString(rId);
		}
		return value;
	}

	// 增加合并条目界面
	public void addCombineView2Layout() {
        // Sections are added in a fixed order: name, phone, email, address, SIP address, event,
        // IM, nickname, notes, social network, relation, website, organization, group. Only
        // sections flagged by fillData are added.
        if(combineViewManager.isCanAddNameView()){
        	groupLayout.addView(combineViewManager.getNameView(isCombine));
        }
        if(combineViewManager.isCanAddPhoneView()){
        	groupLayout.addView(combineViewManager.getPhoneView(isCombine));
        }
        if(combineViewManager.isCanAddEmailView()){
        	groupLayout.addView(combineViewManager.getEmailView(isCombine));
        }
        if(combineViewManager.isCanAddAddressView()){
        	groupLayout.addView(combineViewManager.getAddressView(isCombine));
        }
        if (combineViewManager.isCanAddSipAddressView()) {
			groupLayout.addView(combineViewManager.getSipAddressView(isCombine));
		}
        if (combineViewManager.isCanAddEventView()) {
			groupLayout.addView(combineViewManager.getEventView(isCombine));
		}
        if (combineViewManager.isCanAddImView()) {
			groupLayout.addView(combineViewManager.getImView(isCombine));
		}
        if (combineViewManager.isCanAddNickNameView()) {
			groupLayout.addView(combineViewManager.getNickNameView(isCombine));
		}
        if (combineViewManager.isCanAddNotesView()) {
			groupLayout.addView(combineViewManager.getNotesView(isCombine));
		}
        if (combineViewManager.isCanAddSocialnetworkView()) {
			groupLayout.addView(combineViewManager.getSocialnetworkView(isCombine));
		}
        if (combineViewManager.isCanAddRelationView()) {
			groupLayout.addView(combineViewManager.getRelationView(isCombine));
		}
        if (combineViewManager.isCanAddWebsiteView()) {
			groupLayout.addView(combineViewManager.getWebsiteView(isCombine));
		}
        if (combineViewManager.isCanAddOrganizationView()) {
			groupLayout.addView(combineViewManager.getOrganizationView(isCombine));
		}
        if (combineViewManager.isCanAddGroupView()) {
			groupLayout.addView(combineViewManager.getGroupView(isCombine));
		}
	}

	/**
	 * Gathers the checked boxes of every section in layout order and maps each tag through
	 * fieldMap back to a Field. Along the way it sets phoneString, contactName and cid, which
	 * doFinishActivity sends back. If several name boxes are checked, the last one in layout order
	 * wins.
	 */
	private List<Field> buildSelectedFields() {
		selectedFields = new ArrayList<Field>();
		allSelectedCheckBoxs = new ArrayList<CombineCheckBox>();
		int size = groupLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			CombineView item = (CombineView) groupLayout.getChildAt(i);
			List<CombineCheckBox> selectedCheckBoxs = item
					.getSelectedCheckboxs();
			this.allSelectedCheckBoxs.addAll(selectedCheckBoxs);
		}
		phoneString = new StringBuilder();
		for (CombineCheckBox combineCheckBox : allSelectedCheckBoxs) {
			int tag = combineCheckBox.getCheckboxTag();
			Field field = this.fieldMap.get(tag);
			if ("PHONE".equals(field.mimetype)) {
				// Uses raw data1, not the number shown on the checkbox, which fillData built with
				// buildPhoneNumber.
				phoneString.append(field.toData().data1).append("\n");
			} else if ("NAME".equals(field.mimetype)) {

				contactName = combineCheckBox.getText();
				cid = field.cid;
			}
			selectedFields.add(field);
		}
		// Drops the trailing newline, so "111\n222\n" becomes "111\n222". When no phone is
		// selected the builder is empty and is left as is.
		if(phoneString.length() >= 1){
			phoneString.delete(phoneString.length() - 1, phoneString.length());
		}

		// The picture is never shown as a checkbox, so it is always included when one exists.
		if(iconField != null){
			selectedFields.add(iconField);
		}
		return selectedFields;
	}

	public void showLoadingDialog(int titleId) {
		showLoadingDialog(getString(titleId));
	}

	public void hideLoadingDialog() {
		dismissDialog();
	}

	private void startMerge() {
		showLoadingDialog(R.string.combine_ing);
		// buildSelectedFields runs before mergeContact is called, so the values doFinishActivity
		// reads are already set when the result arrives.
		viewModel.mergeContact(fullFields, buildSelectedFields());
	}

	/**
	 * Finishes with RESULT_OK for any result; the result itself is only logged. The finally block
	 * still resets the timer, hides the dialog and re-registers the observer if finishing throws.
	 */
	private void onMergeResult(@NonNull Result<Integer> result) {
		try {
			doFinishActivity();

			LogUtil.d("PermissionActivity", "onMergeResult " + result);
		} finally {
			OperationEnableTimer.disableOperation(0L);
			hideLoadingDialog();
			// Removes this activity's observers from the merge LiveData and registers a fresh one
			// in its place.
			LiveDataKt.clear(viewModel.getMergeLiveData(), this);
			CombineActivity activity = this;
			viewModel.getMergeLiveData().observe(activity, result1 -> activity.onMergeResult(result1));
		}
	}

	private void onLoadDataResult(List<Field> fields) {
		showLoading(false);
		// A null or empty list leaves fullFields as it was, so initContent may show the blank
		// view.
		if (fields!= null && !fields.isEmpty()) {
			fullFields = new ArrayList<>(fields);
			fillData();
		}
		initContent();
	}

	private void doFinishActivity() {
		// Logs the number of merged ids, or 0 when ids is null.
		V5TraceEx.INSTANCE.traceDebug("merge", "merge:" + (ids != null ? ids.size() : 0), null);
		Intent intent = new Intent();
		intent.putExtra("groupId", groupId);
		intent.putExtra("contactName", contactName);
		if (phoneString != null) {
			intent.putExtra("phone", phoneString.toString());
		}
		// cid stays 0 and contactName keeps its last value from fillData when no name checkbox was
		// selected.
		intent.putExtra("cid", cid);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared OperationEnableTimer and empties the per-screen collections.
		OperationEnableTimer.clearEnable();
		OperationEnableTimer.disableOperation(0L);
		if(ids != null){
			ids.clear();
			ids = null;
		}
		if(fullFields != null){
			fullFields.clear();
			fullFields = null;
		}
		if(fieldMap != null){
			fieldMap.clear();
			fieldMap = null;
		}
		if(selectedFields != null){
			selectedFields.clear();
			selectedFields = null;
		}
		if(allSelectedCheckBoxs != null){
			allSelectedCheckBoxs.clear();
			allSelectedCheckBoxs = null;
		}
		if(phoneCache != null){
			phoneCache.clear();
			phoneCache = null;
		}
		if(phoneTypeCache != null){
			phoneTypeCache.clear();
			phoneTypeCache = null;
		}
		if(combineCache != null){
			combineCache.clear();
			combineCache = null;
		}
	}

    protected void onCreateBody(Bundle savedInstanceState) {
		// Recreates the caches here so they exist even if no field list ever arrives.
		setContentView(R.layout.v4_combine_layout);
		fieldMap = new SparseArray<Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		if(savedInstanceState != null){
			ids = savedInstanceState.getIntegerArrayList("ids");
			groupId = savedInstanceState.getInt("groupId");
		}else{
			Intent intent = getIntent();
			ids = intent.getIntegerArrayListExtra("ids");
			// groupId defaults to -1 when the intent has no such extra.
			groupId = intent.getIntExtra("groupId", -1);
		}
		// finish() does not return, so the views below are still set up for a screen that is
		// closing.
		if(ids == null || ids.size() == 0){
			finish();
		}
		initViews();
		initBlank();
		combineViewManager = new CombineViewManager(this);
		if(ids != null){
			// With a single id the rows are shown unchecked and cannot be clicked. With no ids
			// isCombine keeps its default of true and mergeContactDao stays null.
			isCombine = (ids.size() > 1);
			mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);
		}
	}

	private void initContent(){
		if(fullFields == null || fullFields.isEmpty()){
			blankLayout.setVisibility(View.VISIBLE);
		}else{
			addCombineView2Layout();
            // The array may be null or contain null slots for empty numbers (see getPhoneArray).
            viewModel.queryContactInfo(getPhoneArray());
		}
	}

    static{
    	// Later puts replace earlier ones for the same key. The final labels for HOME, MOBILE and
    	// WORK come from the email entries, CUSTOM from the IM entry, and OTHER and YAHOO from the
    	// social network entries, and those labels are used for every field type.
    	flagMap.put("CUSTOM", R.string.combine_phone_type_custom);
    	flagMap.put("ASSISTANT", R.string.combine_phone_type_assistan);
    	flagMap.put("CALLBACK", R.string.combine_phone_type_callback);
    	flagMap.put("CAR", R.string.combine_phone_type_car);
    	flagMap.put("COMPANY_MAIN", R.string.combine_phone_type_company_main);
    	flagMap.put("FAX_WORK", R.string.combine_phone_type_fax_work);
    	flagMap.put("FAX_HOME", R.string.combine_phone_type_fax_home);
    	flagMap.put("HOME", R.string.combine_phone_type_home);
    	flagMap.put("ISDN", R.string.combine_phone_type_isdn);
    	flagMap.put("MAIN", R.string.combine_phone_type_main);
    	flagMap.put("MMS", R.string.combine_phone_type_mms);
    	flagMap.put("MOBILE", R.string.combine_phone_type_mobile);
    	flagMap.put("OTHER", R.string.combine_phone_type_other);
    	flagMap.put("OTHER_FAX", R.string.combine_phone_type_other_fax);
    	flagMap.put("PAGER", R.string.combine_phone_type_pager);
    	flagMap.put("RADIO", R.string.combine_phone_type_radio);
    	flagMap.put("TELEX", R.string.combine_phone_type_telex);
    	flagMap.put("TTY_TDD", R.string.combine_phone_type_tty_tdd);
    	flagMap.put("WORK", R.string.combine_phone_type_work);
    	flagMap.put("WORK_MOBILE", R.string.combine_phone_type_work_mobile);
    	flagMap.put("WORK_PAGER", R.string.combine_phone_type_work_pager);

    	flagMap.put("HOME", R.string.combine_email_type_home);
    	flagMap.put("MOBILE", R.string.combine_email_type_mobile);
    	flagMap.put("OTHER", R.string.combine_email_type_other);
    	flagMap.put("WORK", R.string.combine_email_type_work);
    	flagMap.put("CUSTOM", R.string.combine_email_type_custom);

    	flagMap.put("BIRTHDAY", R.string.combine_event_type_birthday);
    	flagMap.put("ANNIVERSARY", R.string.combine_event_type_anniversary);
    	flagMap.put("OTHER", R.string.combine_event_type_other);

    	flagMap.put("AIM", R.string.combine_im_type_aim);
    	flagMap.put("CUSTOM", R.string.combine_im_type_custom);
    	flagMap.put("GOOGLE_TALK", R.string.combine_im_type_gtalk);
    	flagMap.put("ICQ", R.string.combine_im_type_icq);
    	flagMap.put("JABBER", R.string.combine_im_type_jabber);
    	flagMap.put("MSN", R.string.combine_im_type_msn);
    	flagMap.put("NETMEETING", R.string.combine_im_type_netmeeting);
    	flagMap.put("QQ", R.string.combine_im_type_qq);
    	flagMap.put("SKYPE", R.string.combine_im_type_skype);
    	flagMap.put("YAHOO", R.string.combine_im_type_yahoo);

    	flagMap.put("KIXIN", R.string.combine_socianetwork_type_kixin);
    	flagMap.put("OTHER", R.string.combine_socianetwork_type_other);
    	flagMap.put("RENREN", R.string.combine_socianetwork_type_renren);
    	flagMap.put("YAHOO", R.string.combine_socianetwork_type_yahoo);
    }

}
