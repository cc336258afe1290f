/*
 * Declares what image upload and download tasks share: a cancel() method on top of CancelListener,
 * four string constants and the integer result codes they report.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;

/**
 * 各类下载上传图片任务接口
 */
public interface ImageTask extends CancelListener {
    /**
     * Interface fields are implicitly public static final, so these strings and the codes below
     * are constants available to every implementer.
     */
    String RESULT = "result";
    String MESSAGE = "msg";
    String DATA = "data";
    String KEY_INTELLIGENT_ALBUMS = "intelligentAlbums";

    /**
     * 取消传输行为
     */
    public void cancel();

    /**
     * 正常执行
     */
    public static final int RESULT_OK = 0;
    /**
     * 未发现任务对应的相册
     */
    public static final int RESULT_NO_ALBUM = 2;
    public static final int RESULT_ERROR_NO_ALBUM = 405;
    /**
     * 出错
     */
    public static final int RESULT_ERROR = 1;
    /**
     * 取消属性
     */
    public static final int RESULT_CANCEL = -1;
    /**
     * 数据校验出错
     */
    public static final int RESULT_ERROR_DATA = 3;
    /**
     * 服务端出错
     */
    public static final int RESULT_ERROR_SERVICE = 7;
    /**
     * 网络问题
     */
    public static final int RESULT_ERROR_NETWORK = 4;
    /**
     * 超过额度
     */
    public static final int RESULT_ERROR_EXCEED = 5;
    /**
     * 鉴权失败
     */
    public static final int RESULT_ERROR_AUTHORIZATION = 6;
    /**
     * 无SDCard卡
     */
    public static final int RESULT_ERROR_NO_SDCARD = 8;

    /**
     * With 9 to 11 the codes cover every value from -1 to 11 once, and 405 lies outside that run,
     * so no two codes share a value.
     */
    public static final int RESULT_ERROR_FORMAT = 9;

    public static final int RESULT_ERROR_NOT_FOUND = 10;

    public static final int RESULT_ERROR_NO_SPACE = 11;
}
