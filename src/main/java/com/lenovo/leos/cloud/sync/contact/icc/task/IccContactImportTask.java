package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the chosen SIM contacts into the phone's contacts as new phone contacts: the name, the
 * first number as mobile, the second as other, and each address of the comma separated emails.
 * Contacts go in batches; the finish bundle carries countOfAdd.
 */
public class IccContactImportTask extends TaskAdapter {
	private static final int CONTACTS_PER_BATCH = 50;

	private final List<IccContact> contacts;

	public IccContactImportTask(Context context, List<IccContact> contacts) {
		super(context);
		this.contacts = contacts == null ? new ArrayList<IccContact>() : contacts;
	}

	@Override
	public int start() {
		progressStatus = STATUS_START;
		notifyProgress(0);
		progressStatus = STATUS_ONGOING;
		opAddCount = 0;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int inBatch = 0;
		int total = contacts.size();
		try {
			for (int i = 0; i < total; i++) {
				if (isCancelled()) {
					break;
				}
				addInsertOps(ops, contacts.get(i));
				inBatch++;
				if (inBatch >= CONTACTS_PER_BATCH) {
					commit(ops, inBatch);
					inBatch = 0;
				}
				notifyProgress((i + 1) * 100 / total);
			}
			if (!isCancelled()) {
				commit(ops, inBatch);
			}
			if (isCancelled()) {
				result = RESULT_CANCEL;
			} else if (total == 0) {
				result = RESULT_OK_NO_OPERATE;
			} else {
				result = opAddCount > 0 ? RESULT_OK : RESULT_EXCEPTION;
			}
		} catch (Exception e) {
			errorMsg = e.getMessage();
			result = RESULT_EXCEPTION;
		}
		notifyFinish();
		return result;
	}

	private void commit(ArrayList<ContentProviderOperation> ops, int contactsInBatch) {
		if (ops.isEmpty()) {
			return;
		}
		ContentProviderResult[] r = digestDBBatchOperation(ops);
		if (r != null) {
			opAddCount += contactsInBatch;
		}
	}

	private static void addInsertOps(List<ContentProviderOperation> ops, IccContact contact) {
		int back = ops.size();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (!TextUtils.isEmpty(contact.getName())) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
					.build());
		}
		addPhone(ops, back, contact.getNumber(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		addPhone(ops, back, contact.getNumber2(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
		if (!TextUtils.isEmpty(contact.getEmails())) {
			for (String email : contact.getEmails().split(",")) {
				if (!TextUtils.isEmpty(email.trim())) {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Email.DATA, email.trim())
							.build());
				}
			}
		}
	}

	private static void addPhone(List<ContentProviderOperation> ops, int back, String number, int type) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
				.build());
	}

	@Override
	protected void addOtherFinishParam(Bundle detail) {
		detail.putInt(KEY_RESULT_ADD_COUNT, opAddCount);
		detail.putInt(KEY_RESULT_TOTAL_COUNT, contacts.size());
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return null;
	}
}
