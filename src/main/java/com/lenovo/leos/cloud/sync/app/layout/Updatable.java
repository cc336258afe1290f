package com.lenovo.leos.cloud.sync.app.layout;

import android.view.View;

/** A row view that redraws itself for the item it shows. */
public interface Updatable<T> {

	void update(T data);

	/** Called when the row's install button is pressed. */
	interface InstallListener {
		void onInstall(Updatable<ListItem> parent, ListItem data, View v);
	}
}
