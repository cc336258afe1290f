package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskThreadPoolExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.persist.DocSelectItemDBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocChooseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档备份/还原任务的公共部分：取得用户的选择（调用者通过 PROBLEM_DOC_CHOOSE_RESULT 给出，
 * 否则读保存的选择），逐个文件交给线程池传输，并报告每个文件和整体的进度。
 * 选择了整个分类时，选择中列出的是被排除的文档。
 */
public abstract class DocTask extends CloudTask {
    public static final String PROBLEM_DOC_CHOOSE_RESULT = "PROBLEM_DOC_CHOOSE_RESULT";
    static final int TRANSFER_THREADS = 2;

    protected PilotAPI pilot = PilotAPI.getInstance(null);
    protected TaskThreadPoolExecutor taskExecutor = new TaskThreadPoolExecutor(TRANSFER_THREADS);
    protected DocChooseResult chooseResult;
    protected List<DocumentEntity> selectedDocEntities = new ArrayList<DocumentEntity>();
    protected String breakFilePath;
    protected volatile String currentFilePath;
    protected long flow;

    public DocTask(TaskID taskId) {
        super(taskId);
    }

    /**
     * 整个分类中的文档，去掉 allOfType 中列出的。
     */
    protected abstract List<DocumentEntity> getSelectedDoc(List<DocumentEntity> allOfType) throws IOException;

    @Override
    protected void startTask() throws BusinessException, IOException {
        chooseResult = resolveChooseResult();
        List<DocumentEntity> selected = null;
        if (chooseResult != null) {
            if (chooseResult.isChooseAll()) {
                selected = getSelectedDoc(chooseResult.getDocs() == null
                        ? new ArrayList<DocumentEntity>() : chooseResult.getDocs());
            } else {
                selected = chooseResult.getDocs();
            }
        }
        selectedDocEntities = selected == null ? new ArrayList<DocumentEntity>() : new ArrayList<DocumentEntity>(selected);
        countOfTotal = selectedDocEntities.size();
    }

    private DocChooseResult resolveChooseResult() {
        if (problemResolver != null) {
            Object ret = problemResolver.resolve(PROBLEM_DOC_CHOOSE_RESULT, null);
            if (ret instanceof DocChooseResult) {
                return (DocChooseResult) ret;
            }
        }
        return DocSelectItemDBUtil.getInstance().querySelectedItems();
    }

    /**
     * 传好的文档从保存的选择中去掉，中断后再来时不再重传。
     */
    protected synchronized void updatePersistList(DocumentEntity entity) {
        DocSelectItemDBUtil.getInstance().delete(entity);
    }

    /**
     * 报告一个文件的进度（0..100），并按已完成的文件数更新整体进度。
     */
    protected void notifySubProgress(DocumentEntity entity, int progress) {
        if (isCancelled()) {
            return;
        }
        Bundle bundle = getSubParams();
        bundle.putString("fileName", entity.getName());
        bundle.putString("filePath", entity.getPath());
        if (progressListener != null) {
            progressListener.onSubProgress(progress, 100, bundle);
        }
        if (countOfTotal > 0) {
            notifyProgress((countOfAdd * 100f + progress) / countOfTotal);
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("total", countOfTotal);
        params.putInt("add", countOfAdd);
        params.putLong("flow", flow);
        params.putString("currentFile", currentFilePath);
        return params;
    }

    /**
     * 一个文件的传输进度。
     */
    protected class DocProgressListener implements ProgressListener {
        private final DocumentEntity entity;
        private volatile boolean finish = false;

        public DocProgressListener(DocumentEntity entity) {
            this.entity = entity;
        }

        public boolean isFinish() {
            return finish;
        }

        @Override
        public void onStart(Bundle extra) {
            notifySubProgress(entity, 0);
        }

        @Override
        public void onProgress(long tx, long total, Bundle extra) {
            if (total > 0) {
                notifySubProgress(entity, (int) Math.min(99, tx * 100 / total));
            }
        }

        @Override
        public void onSubProgress(long tx, long total, Bundle extra) {
        }

        @Override
        public void onFinish(Bundle extra) {
            finish = true;
        }
    }
}
