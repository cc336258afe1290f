/*
 * Declares what an app list item's download button must support: a status label, primary and
 * secondary progress, a light or dim bar style, credit hints, prize download views and an enabled
 * state.
 */
package com.lenovo.leos.cloud.sync.common.widget.progressbutton;

import android.view.View;

public interface AppItemProgressBarInterface {

	void setStatus(String string);

	void disappearCreditHint();

	void showInvalidCreditHint(int status);

	void showValidCreditHint(int creditCfgKeyDownloadAmount);

	void setProgress(int i);

	void setSecondaryProgress(int secondaryProgressValue);

	void setAppVersionToVisible();

	void setAppSizeToNormal();

	void setAppSizeToSpecial();

	void setAppDescriptionToVisible();

	void setLightProgressBarStyle();

	void setDimProgressBarStyle();

	void setPrizeDownloadViews(View[] prizeDownloadViews);

	void setEnabled(boolean b);
	
	void setPrizeDownloadText(String text, int color);
	
	void setPrizeDownloadBtnVisible(boolean b);

}
