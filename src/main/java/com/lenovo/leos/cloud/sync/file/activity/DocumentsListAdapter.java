/*
 * Backs a list view of documents, each row with a type icon, name, date, size and a check box, and
 * tracks which rows are checked. The mChecked flags run parallel to documentInfos by index, and
 * selectedCount is reported to the count listener after each change. Checking a row spends its
 * size from availableCloudSpace, and unchecking gives it back, so the remaining budget decides
 * whether a further row may be checked. A budget of -999 turns this space check off.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class DocumentsListAdapter extends BaseAdapter {
	private List<DocumentEntity> documentInfos;
	private Context mContext;
	private DocumentBaseActivity.OnDocumentSelectedCountChangedListener mCountChangeListener;
	/**
	 * One flag per entry of documentInfos, at the same index; it is rebuilt all false whenever a
	 * new list is set.
	 */
	private List<Boolean> mChecked;
	private int selectedCount;
	/**
	 * Remaining space budget, lowered by the size of each checked document and raised again when
	 * it is unchecked; -999 means unlimited.
	 */
	private long availableCloudSpace;
	private DocumentBaseActivity.onDeleteItemListener deleteItemListener;
	private boolean isBackup;

	public void setBackup(boolean isBackup) {
		this.isBackup = isBackup;
	}

	public void setAvailableCloudSpace(long availableCloudSpace) {
		this.availableCloudSpace = availableCloudSpace;
	}

	public void setDeleteItemListener(DocumentBaseActivity.onDeleteItemListener deleteItemListener) {
		this.deleteItemListener = deleteItemListener;
	}

	/**
	 * Leaves documentInfos and mChecked null, so setDocumentInfos must run before getView,
	 * selectAll or getSelectedDocuments; getCount already returns 0 for a null list.
	 */
	public DocumentsListAdapter(Context context,
			DocumentBaseActivity.OnDocumentSelectedCountChangedListener listener) {
		this.mContext = context;
		this.mCountChangeListener = listener;
		if (this.mCountChangeListener != null) {
			this.mCountChangeListener.onCountChanged(selectedCount);
		}
	}

	public DocumentsListAdapter(Context context,
			List<DocumentEntity> documentInfos,
			DocumentBaseActivity.OnDocumentSelectedCountChangedListener listener) {
		this.mContext = context;
		this.documentInfos = documentInfos;
		this.mCountChangeListener = listener;
		this.mChecked = new ArrayList<Boolean>(this.documentInfos.size());
		for (@SuppressWarnings("unused")
		DocumentEntity documentInfo : this.documentInfos) {
			this.mChecked.add(false);
		}
		if (this.mCountChangeListener != null) {
			this.mCountChangeListener.onCountChanged(selectedCount);
		}
	}

	/**
	 * Clears every check by resetting the flags to false. It does not reset selectedCount or the
	 * space budget.
	 */
	public void setDocumentInfos(List<DocumentEntity> documentInfos) {
		this.documentInfos = documentInfos;
		this.mChecked = new ArrayList<Boolean>(this.documentInfos.size());
		for (@SuppressWarnings("unused")
		DocumentEntity documentInfo : this.documentInfos) {
			this.mChecked.add(false);
		}
	}

	/**
	 * The document must be in the list, because its index is read before removal to find the
	 * matching flag. A checked item lowers the reported count. Once the list is empty, a
	 * DocumentBaseActivity context is asked to reload its data.
	 */
	public void removeDocument(DocumentEntity document) {
		int position = documentInfos.indexOf(document);
		documentInfos.remove(document);
		if (mChecked.get(position)) {
			mCountChangeListener.onCountChanged(--selectedCount);
		}
		mChecked.remove(position);
		if (getCount() == 0 && (mContext instanceof DocumentBaseActivity)) {
			((DocumentBaseActivity) mContext).refreshListData();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.documentInfos == null ? 0 : this.documentInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return this.documentInfos.get(position);
	}

	/**
	 * The id is just the row position, so it changes whenever rows are removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	private int getIconResourceIdByType(DocumentTypeEnum type) {
		switch (type) {
		case PDF:
			return R.drawable.icon_pdf;
		case WORD:
			return R.drawable.icon_doc;
		case PPT:
			return R.drawable.icon_ppt;
		case EXCEL:
			return R.drawable.icon_xls;
		case TXT:
			return R.drawable.icon_txt;
		case HTML:
			return R.drawable.icon_html;
		case EPUB:
			return R.drawable.icon_epub;
		case UMD:
			return R.drawable.icon_umd;
		// Any type without its own icon shows the default app icon.
		default:
			return R.drawable.default_app_icon;
		}
	}

	public List<DocumentEntity> getSelectedDocuments() {
		List<DocumentEntity> selectedDocuments = new ArrayList<DocumentEntity>();
		for (int i = 0; i < mChecked.size(); i++) {
			if (mChecked.get(i)) {
				selectedDocuments.add(documentInfos.get(i));
			}
		}
		return selectedDocuments;
	}

	/**
	 * Succeeds only when space would stay above zero, and it reserves the size as a side effect.
	 * For example, a budget of 1000 and a size of 400 leave 600 and return true, but a size of
	 * exactly 1000 returns false.
	 */
	private boolean isAvailableSpaceEnoughForThisDocument(long size) {
		// -999 marks that no space limit is checked
		if (availableCloudSpace == -999) {
			return true;
		}
		long changedSpace = availableCloudSpace - size;
		if (changedSpace <= 0) {
			return false;
		} else {
			availableCloudSpace = changedSpace;
		}
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row gets fresh listeners on every call, so the closures always refer to this
		// row's position.
		if (convertView == null) {
			convertView = ((LayoutInflater) (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
					.inflate(R.layout.document_list_item, null);
		}
		DocumentEntity info = documentInfos.get(position);
		TextView nameTextView = (TextView) convertView
				.findViewById(R.id.nameText);
		TextView contentTextView = (TextView) convertView
				.findViewById(R.id.contentText);
		ImageView typeIcon = (ImageView) convertView
				.findViewById(R.id.file_type_icon);
		final CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.documentCheckBox);
		// A click on the row itself reads the check box before it toggles, so isChecked is the old
		// state. Checking needs room in the budget, and unchecking returns the size to it.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBoxFromParent = (CheckBox) v
						.findViewById(R.id.documentCheckBox);
				boolean isChecked = checkBoxFromParent.isChecked();
				if (!isChecked) {
					if (!isAvailableSpaceEnoughForThisDocument(documentInfos
							.get(position).getSize())) {
						int strId = isBackup ? R.string.cloud_space_not_enough_for_document
								: R.string.sdcard_space_not_enough_for_document;
						Toast.makeText(mContext, strId, Toast.LENGTH_SHORT)
								.show();
						mChecked.set(position, false);
						return;
					}
				} else if (availableCloudSpace != -999) {
					availableCloudSpace += documentInfos.get(position).getSize();
				}
				checkBoxFromParent.setChecked(!isChecked);
				mChecked.set(position, !isChecked);
				mCountChangeListener
						.onCountChanged(isChecked ? --selectedCount
								: ++selectedCount);
			}
		});
		// A long press hands the row's document to the delete listener, which must already be set.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				deleteItemListener.showDeleteDialog(documentInfos.get(position));
				return true;
			}

		});
		// Android toggles a CheckBox before its click listener runs, so here isChecked is the new
		// state. That is why this logic is the reverse of the row click above, and a refused check
		// is undone by unticking the box.
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v instanceof CheckBox) {
					CheckBox checkbox = (CheckBox) v;
					boolean isChecked = checkbox.isChecked();
					if (isChecked) {
						if (!isAvailableSpaceEnoughForThisDocument(documentInfos
								.get(position).getSize())) {
							int strId = isBackup ? R.string.cloud_space_not_enough_for_document
									: R.string.sdcard_space_not_enough_for_document;
							Toast.makeText(mContext, strId, Toast.LENGTH_SHORT)
									.show();
							mChecked.set(position, false);
							checkbox.setChecked(false);
							return;
						}
					} else {
						if (availableCloudSpace != -999) {
							availableCloudSpace += documentInfos.get(position)
									.getSize();
						}
					}
					checkbox.setChecked(isChecked);
					mChecked.set(position, isChecked);
					mCountChangeListener
							.onCountChanged(!isChecked ? --selectedCount
									: ++selectedCount);
				}
			}
		});

		// The box state comes from mChecked and not from the recycled view, so reused rows do not
		// keep another row's tick.
		checkBox.setChecked(mChecked.get(position));
		int iconId = getIconResourceIdByType(info.getType());
		typeIcon.setImageResource(iconId);
		nameTextView.setText(info.getName());
		// java.sql.Date prints as yyyy-mm-dd, followed by a tab and the readable size.
		contentTextView.setText(new Date(info.getLastModif())
				.toString()
				+ "\t"
				+ getDisplayStringBySpace(info.getSize()));
		return convertView;
	}

	/**
	 * Reserves the sizes one by one, and if any of them fails it restores the budget from before
	 * the loop. On success the budget stays lowered by the whole total.
	 */
	private boolean isAvailableSpaceEnoughForAllDocuments(
			List<DocumentEntity> documentInfos) {
		long tempCloudSpace = availableCloudSpace;
		for (DocumentEntity documentInfo : documentInfos) {
			if (!isAvailableSpaceEnoughForThisDocument(documentInfo.getSize())) {
				availableCloudSpace = tempCloudSpace;
				return false;
			}
		}
		return true;
	}

	public void selectAll(boolean isSelectedAll) {
		// Keeps a copy of the old flags so the space of previously checked items can be refunded.
		List<Boolean> tempChecked = new ArrayList<Boolean>(mChecked);
		mChecked.clear();
		selectedCount = isSelectedAll ? documentInfos.size() : 0;
		if (isSelectedAll) {
			// Refunds already checked items first, so that checking everything does not charge
			// their sizes twice.
			for (int i = 0; i < tempChecked.size(); i++) {
				if (tempChecked.get(i) && availableCloudSpace != -999) {
					availableCloudSpace += documentInfos.get(i).getSize();
				}
			}
			// If the whole list does not fit, nothing is selected, the count drops to 0 and a
			// toast is posted on the UI thread. Setting tempChecked to null skips the second
			// refund, because these sizes were already returned above.
			if (!isAvailableSpaceEnoughForAllDocuments(documentInfos)) {
				isSelectedAll = false;
				tempChecked = null;
				selectedCount = 0;
				ThreadUtil.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        int strId = isBackup ? R.string.cloud_space_not_enough_for_document
                                : R.string.sdcard_space_not_enough_for_document;
                        Toast.makeText(mContext, strId, Toast.LENGTH_SHORT).show();
                    }
                });
			}
		}
		int temp = 0;
		for (DocumentEntity documentInfo : documentInfos) {
			mChecked.add(isSelectedAll);
			// When deselecting everything, the sizes of the items that were checked go back to the
			// budget.
			if (!isSelectedAll && tempChecked != null) {
				if (tempChecked.get(temp++) && availableCloudSpace != -999) {
					availableCloudSpace += documentInfo.getSize();
				}
			}
		}
		mCountChangeListener.onCountChanged(selectedCount);
		this.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	private String getDisplayStringBySpace(long size) {
		// Values under 100 are shown as bytes and larger values in 1024-based units. For example,
		// 99 gives "99bytes", 500 gives "0.49KB" and 5242880 gives "5.00MB".
		if (size < 100) {
			return size + "bytes";
		}
		double kbSize = size / 1024.0;
		if (kbSize < 1024) {
			return String.format("%.2fKB", kbSize);
		}
		double mbSize = kbSize / 1024;
		if (mbSize < 1024) {
			return String.format("%.2fMB", mbSize);
		}
		double gbSize = mbSize / 1024;
		return String.format("%.2fGB", gbSize);
	}

}
