package com.lenovo.leos.cloud.sync.contact.icc.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

/** Imports SIM card contacts into the phone's contacts. */
public interface IccContactManager {

	ProgressableTask startImport(Context context, List<IccContact> contacts, ProgressListener listener);

	ProgressableTask startImport(Context context, List<IccContact> contacts);
}
