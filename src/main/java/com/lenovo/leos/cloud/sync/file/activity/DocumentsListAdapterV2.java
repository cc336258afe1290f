/*
 * Backs a document list in which rows are either selectable for transfer or open the file in a
 * viewer app. A row is in selection mode whenever the shared static backup flag is set or the
 * adapter is not the right-hand view; otherwise a tap opens the file. Selection state lives in
 * mChecked, a Boolean list kept index-aligned with documentInfos, plus selectedCount, which is
 * pushed to the count listener after each change. Checking a document deducts its size from
 * availableCloudSpace, unchecking refunds it, and -999 turns the budget off.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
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

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class DocumentsListAdapterV2 extends BaseAdapter {
	private Context mContext;
	private List<DocumentEntity> documentInfos;
	private int selectedCount;
	private DocumentBaseActivityV2.OnDocumentSelectedCountChangedListener mCountChangeListener;
	private List<Boolean> mChecked;
	private boolean isRightView;
	//云盘指示当前是否备份
	private static boolean isActivityBackup = false;
	public synchronized void setBackup(boolean status){
		isActivityBackup = status;
	}
	
	// 云盘空间可用大小(-999代表无限制)
	private long availableCloudSpace;
	public void setAvailableCloudSpace(long availableCloudSpace) {
		this.availableCloudSpace = availableCloudSpace;
	}

	private DocumentBaseActivityV2.onDeleteItemListener deleteItemListener;

	public void setDeleteItemListener(DocumentBaseActivityV2.onDeleteItemListener deleteItemListener) {
		this.deleteItemListener = deleteItemListener;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * Starts with an empty list and no flags, so rows must later arrive through setDocumentInfos;
	 * the listener hears a count of 0 before any data exists.
	 */
	public DocumentsListAdapterV2(
			Context context,
			DocumentBaseActivityV2.OnDocumentSelectedCountChangedListener onDocumentSelectedCountChangedListener, boolean isRightView) {
		this.mContext = context;
		mCountChangeListener = onDocumentSelectedCountChangedListener;
		mCountChangeListener.onCountChanged(selectedCount);
		this.isRightView = isRightView;
		documentInfos = new ArrayList<DocumentEntity>();
		mChecked = new ArrayList<Boolean>(documentInfos.size());
		for (DocumentEntity documentEntity : documentInfos) {
			mChecked.add(true);
		}
	}

	/**
	 * Every document starts unchecked, and the listener is told the initial count of 0 after the
	 * flags are built.
	 */
	public DocumentsListAdapterV2(
			Context context,
			List<DocumentEntity> documentInfos,
			DocumentBaseActivityV2.OnDocumentSelectedCountChangedListener onDocumentSelectedCountChangedListener, boolean isRightView) {
		this.mContext = context;
		this.documentInfos = documentInfos;
		mCountChangeListener = onDocumentSelectedCountChangedListener;
		mChecked = new ArrayList<Boolean>(this.documentInfos.size());
		for (DocumentEntity documentEntity : documentInfos) {
			mChecked.add(false);
		}
		mCountChangeListener.onCountChanged(selectedCount);
	}

	public void addDocumentInfos(DocumentEntity document) {
		if (mChecked == null || document == null) {
			return;
		}
		// The caller adds the document to its own list, which setDocumentInfos made this
		// adapter's list; only its flag is added here.
		mChecked.add(false);// 初始为非选中状态
		this.notifyDataSetChanged();
	}

	// 数据清空
	public void clearAllData() {
		// Resets the count without notifying the listener and without refunding any reserved
		// space.
		this.selectedCount = 0;
		mChecked.clear();
		documentInfos.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * 设置item数据
	 * 
	 * @param documentInfos
	 */
	public void setDocumentInfos(List<DocumentEntity> documentInfos) {
		mChecked.clear();
		this.documentInfos = documentInfos;
		int size = documentInfos.size();
		mChecked = new ArrayList<Boolean>();
		for (int i = 0; i < size; i++) {
			mChecked.add(false);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 清零选中数量
	 */
	public void clearOperationButton() {
		selectedCount = 0;
		mCountChangeListener.onCountChanged(selectedCount);
	}

	/**
	 * 删除item数据刷新列表
	 * 
	 * @param document
	 */
	public void removeDocument(DocumentEntity document) {
		// The index must be read before the removal, because mChecked is trimmed at that same
		// position afterwards.
		int documentIndex = documentInfos.indexOf(document);
		documentInfos.remove(document);
		// 左侧刷新需要刷新状态
		if (isActivityBackup || (!isActivityBackup && !isRightView)) {
			if (mChecked.get(documentIndex)) {
				selectedCount--;
				mCountChangeListener.onCountChanged(selectedCount);
			}
			mChecked.remove(documentIndex);
		}
		// When the list becomes empty, a hosting DocumentBaseActivity is asked to reload its data.
		if (this.getCount() == 0 && mContext instanceof DocumentBaseActivity) {
			((DocumentBaseActivity) mContext).refreshListData();
		}
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return documentInfos == null ? 0 : documentInfos.size();
	}

	public Object getItem(int position) {
		return documentInfos.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever items are removed.
		return position;
	}

	/**
	 * Maps a type to its icon; a null type or any unlisted type falls back to the default app
	 * icon.
	 */
	private int getIconResourceIdByType(DocumentTypeEnum type) {
		int iconResourceId = 0;
		if (type == null) {
			iconResourceId = R.drawable.default_app_icon;
		} else {
			switch (type) {
			case PDF:
				iconResourceId = R.drawable.icon_pdf;
				break;
			case WORD:
				iconResourceId = R.drawable.icon_doc;
				break;
			case PPT:
				iconResourceId = R.drawable.icon_ppt;
				break;
			case EXCEL:
				iconResourceId = R.drawable.icon_xls;
				break;
			case TXT:
				iconResourceId = R.drawable.icon_txt;
				break;
			case HTML:
				iconResourceId = R.drawable.icon_html;
				break;
			case EPUB:
				iconResourceId = R.drawable.icon_epub;
				break;
			case UMD:
				iconResourceId = R.drawable.icon_umd;
				break;
			default:
				iconResourceId = R.drawable.default_app_icon;
			}
		}

		return iconResourceId;
	}

	/**
	 * Walks the flags by index and picks the document at each checked position.
	 */
	public List<DocumentEntity> getSelectedDocuments() {
		List<DocumentEntity> result = new ArrayList<DocumentEntity>();
		for (int i = 0; i < mChecked.size(); ++i) {
			if (mChecked.get(i)) {
				result.add(documentInfos.get(i));
			}
		}
		return result;
	}

	// 当前文档是否超出云盘可用空间
	private boolean isAvailableSpaceEnoughForThisDocument(long needSpace) {
		// 无限制的情况
		if (availableCloudSpace == -999) {
			return true;
		}
		// A passing document is charged immediately, and an exact fit is refused because zero left
		// counts as not enough; e.g. 1000 available: 400 leaves 600 and passes, while 1000 leaves
		// 0 and fails.
		long tempSpace = availableCloudSpace - needSpace;
		if (tempSpace <= 0) {
			return false;
		} else {
			availableCloudSpace = tempSpace;
			return true;
		}
	}

	/**
	 * Overrides the count from outside and notifies the listener; flags and space are left
	 * unchanged.
	 */
	public void updateSelectCount(int selectCount) {
		this.selectedCount = selectCount;
		mCountChangeListener.onCountChanged(selectCount);
	}

	public View getView(final int position, View convertView, ViewGroup pParent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.document_list_item, null);
		}
		// 查询控件
		TextView nameText = (TextView) convertView
				.findViewById(R.id.nameText);
		TextView contentText = (TextView) convertView
				.findViewById(R.id.contentText);
		ImageView typeIcon = (ImageView) convertView
				.findViewById(R.id.file_type_icon);
		final CheckBox selectCheckBox = (CheckBox) convertView
				.findViewById(R.id.documentCheckBox);
		View line = convertView.findViewById(R.id.doc_list_ver_line);
		// 本地目录隐藏checkbox
		if (!this.isActivityBackup && this.isRightView) {
			selectCheckBox.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// Listeners are rebound on every call, so a recycled row always acts on its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 云盘接口进行多选
				if (isActivityBackup || (!isActivityBackup && !isRightView)) {
					// A row tap toggles the box by hand, so isChecked here is the state before the
					// tap.
					CheckBox checkbox = (CheckBox) v
							.findViewById(R.id.documentCheckBox);
					boolean isChecked = checkbox.isChecked();
					if (!isChecked) {
						// Space is checked only when turning a row on; if it is refused the row
						// stays unchecked and a toast names cloud or SD card space according to
						// the backup flag.
						if (!isAvailableSpaceEnoughForThisDocument(documentInfos.get(position).getSize())) {
							int toastStringId = R.string.sdcard_space_not_enough_for_document;
							if (isActivityBackup) {
								toastStringId = R.string.cloud_space_not_enough_for_document;
							}
							Toast.makeText(mContext, toastStringId,
									Toast.LENGTH_SHORT).show();
							mChecked.set(position, false);
							return;
						}
					} else {
						// Unchecking gives the document's size back to the budget unless it is
						// unlimited.
						if (availableCloudSpace != -999) {
							availableCloudSpace += documentInfos.get(position).getSize();
						}
					}
					checkbox.setChecked(!isChecked);
					mChecked.set(position, !isChecked);
					if (isChecked) {
						selectedCount--;
					} else {
						selectedCount++;
					}
					mCountChangeListener.onCountChanged(selectedCount);
				} else {
					// 本地目录查看文档
					Intent intent = new Intent();
					DocumentEntity documentEntity = documentInfos.get(position);
					// The new-task flag lets the viewer start even when mContext is not an
					// activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					DocumentTypeEnum type = documentEntity.getType();
					if (type == null) {
						Toast.makeText(
								mContext,
								mContext.getString(R.string.file_error),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The MIME type comes from the document type, and the file path is built as
					// directory plus separator plus name.
					String applicationType = type.getApplicationType();
					String absPath = documentEntity.getPath()
							+ File.separator + documentEntity.getName();
					Uri localUri = Uri.fromFile(new File(absPath));
					intent.setDataAndType(localUri, applicationType);
					// With no app able to view the type, startActivity throws and the user sees a
					// toast instead.
					try {
						mContext.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(
								mContext,
								mContext.getString(R.string.app_not_found),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Long press is only wired when a delete listener has been set.
		if (deleteItemListener != null) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					deleteItemListener.showDeleteDialog(documentInfos
							.get(position));
					return true;
				}
			});
		}
		// 设置监听事件
		selectCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// A CheckBox has already flipped itself when onClick runs, so isChecked is the new
				// state, the reverse of the row-tap handler.
				boolean isChecked = checkBox.isChecked();
				if (isChecked) {
					if(!isAvailableSpaceEnoughForThisDocument(documentInfos.get(position).getSize())){
						int toastStringId = R.string.sdcard_space_not_enough_for_document;
						if (isActivityBackup) {
							toastStringId = R.string.cloud_space_not_enough_for_document;
						}
						Toast.makeText(mContext, toastStringId,
								Toast.LENGTH_SHORT).show();
						mChecked.set(position, false);
						// Reverts the box the widget just ticked, since the document did not fit.
						checkBox.setChecked(false);
						return;
					}
				}else {
					if (availableCloudSpace != -999) {
						availableCloudSpace += documentInfos.get(position).getSize();
					}
				}
				checkBox.setChecked(isChecked);
				mChecked.set(position, isChecked);
				if (!isChecked) {
					selectedCount--;
				} else {
					selectedCount++;
				}
				mCountChangeListener.onCountChanged(selectedCount);
			}
		});
		// Restores the saved flag so a recycled view does not keep another row's check state.
		if (!mChecked.isEmpty()) {
			selectCheckBox.setChecked(mChecked.get(position));
		}
		if (!documentInfos.isEmpty()) {
			DocumentEntity bean = documentInfos.get(position);
			typeIcon.setImageResource(getIconResourceIdByType(bean.getType()));
			nameText.setText(bean.getName());
			// java.sql.Date prints as year-month-day, followed by a tab and the readable size.
			contentText.setText(new Date(bean.getLastModif()) + "\t" +
					getDisplayStringBySpace(bean.getSize()));
		}
		return convertView;
	}

	/**
	 * Values under 100 stay in bytes; from 100 upward they are divided by 1024 per step, so 512
	 * gives "0.50KB", 2048 gives "2.00KB" and 5242880 gives "5.00MB".
	 */
	private String getDisplayStringBySpace(long space) {
		String sizeString = null;
		if (space < 100) {
			sizeString = space + "bytes";
		} else {
			double useSpace = space / 1024.0;
			if (useSpace < 1024) {
				sizeString = String.format("%.2fKB", useSpace);
			} else {
				useSpace = useSpace / 1024;
				if (useSpace < 1024) {
					sizeString = String.format("%.2fMB", useSpace);
				} else {
					useSpace = useSpace / 1024;
					sizeString = String.format("%.2fGB", useSpace);
				}
			}
		}
		return sizeString;
	};

	/**
	 * 获取截短的名称
	 */
	private String getName(String name) {
		// Names longer than 20 characters keep their first 10 and last 7 characters around "...";
		// for example a 26-letter alphabet name becomes "abcdefghij...tuvwxyz".
		StringBuilder resultName = new StringBuilder();
		if (!TextUtils.isEmpty(name) && name.length() > 20) {
			resultName.append(name.substring(0, 10));
			resultName.append("...");
			resultName.append(name.substring(name.length() - 7, name.length()));
			name = resultName.toString();
		}
		return name;
	}

	// 判断是否超出云盘可用空间
	private boolean isAvailableSpaceEnoughForAllDocuments(
			List<DocumentEntity> selectedDocument) {
		boolean isEnough = true;// 默认空间够用
		// Charges each document in turn and, on the first failure, restores the starting budget so
		// partial deductions are undone; e.g. 1000 with sizes 300, 500, 400 goes to 700, then 200,
		// then fails and returns to 1000.
		long tempSpace = availableCloudSpace;
		for (DocumentEntity documentBean : selectedDocument) {
			if (!isAvailableSpaceEnoughForThisDocument(documentBean
					.getSize())) {
				isEnough = false;
				availableCloudSpace = tempSpace;
				break;
			}
		}
		return isEnough;
	}

	/**
	 * 全选
	 * 
	 * @param checked
	 */
	public void selectAll(boolean checked) {
		// A copy of the old flags is taken before clearing, so the loop below can tell which
		// documents were already checked.
		List<Boolean> oldCheckedList = new ArrayList<Boolean>(mChecked);
		mChecked.clear();// 先清空
		selectedCount = checked ? documentInfos.size() : 0;
		if (checked) {
			// Only documents that were unchecked before are charged, so space already reserved is
			// not taken twice.
			List<DocumentEntity> uncheckedDocuments = new ArrayList<DocumentEntity>();
			for (int i = 0; i < documentInfos.size(); i++) {
				if (i >= oldCheckedList.size() || !oldCheckedList.get(i)) {
					uncheckedDocuments.add(documentInfos.get(i));
				}
			}
			// If they do not all fit, the whole operation becomes a deselect-all with count 0, and
			// the toast is posted to the UI thread.
			if (!isAvailableSpaceEnoughForAllDocuments(uncheckedDocuments)) {
				selectedCount = 0;
				checked = false;
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int toastStringId = R.string.sdcard_space_not_enough_for_document;
						if (isActivityBackup) {
							toastStringId = R.string.cloud_space_not_enough_for_document;
						}
						Toast.makeText(mContext, toastStringId,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		int oldCheckedIndex = 0;
		for (DocumentEntity documentBean : documentInfos) {
			mChecked.add(checked);
			// The old flags are walked in step with documentInfos, so both lists must have the
			// same length; a refused select-all also refunds the documents checked before it.
			if (!checked && oldCheckedList != null) {
				if(oldCheckedList.get(oldCheckedIndex++)){
					if (availableCloudSpace != -999) {
						availableCloudSpace += documentBean.getSize();
					}
				}
			}
		}
		// The listener and the list view are refreshed once, after all the flags have been
		// rebuilt.
		mCountChangeListener.onCountChanged(selectedCount);
		this.notifyDataSetChanged();
	}
}
