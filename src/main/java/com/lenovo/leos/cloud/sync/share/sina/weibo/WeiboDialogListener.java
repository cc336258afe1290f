package com.lenovo.leos.cloud.sync.share.sina.weibo;

import android.os.Bundle;

/**
 * Callbacks for a dialog's outcome: completion with result values, dialog error, cancellation or
 * remote exception.
 */
public interface WeiboDialogListener{

    /**
     * 窗口执行完成后调用
     * @param values 结果参数
     */
    public void onComplete(Bundle values);

	/**
	 * 调用出现错误时调用
	 * @param e DialogError
	 */
	public void onError(DialogError e);

	/**
	 * 窗口停止时调用
	 */
	public void onCancel();

	/**
	 * 远端异常
	 * @param e WeiboException
	 */
    public void onWeiboException(WeiboException e);

}
