/*
 * A cancellable scan of storage that returns FileReadFinishMessage entries for the backups it
 * finds. The no-argument form takes no caller path list.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;

import java.util.List;

public interface LcpSdcardQueryApi {

    /**
     * 运行query任务（需要扫外部卡）
     */
    public List<FileReadFinishMessage> query();

    /**
     * 运行query任务，（包含扫外部卡）
     * 
     * @param sdcardPaths
     *            需要扫的路径
     */
    public List<FileReadFinishMessage> query(List<String> sdcardPaths);

    /**
     * 取消任务
     */
    public void cancel();

}
