package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.file.impl.FileResult;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量上传的结果：结果码和写入成功的对象（名称、COS 位置、长度）。
 */
public class BatchResult implements FileResult {
    private int result;
    private List<ResultObject> resultObjectList = new ArrayList<ResultObject>();

    @Override
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<ResultObject> getResultObjectList() {
        return resultObjectList;
    }

    public void setResultObjectList(List<ResultObject> resultObjectList) {
        this.resultObjectList = resultObjectList;
    }

    public static class ResultObject {
        private final String name;
        private final String location;
        private final long length;

        public ResultObject(String name, String location, long length) {
            this.name = name;
            this.location = location;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        public long getLength() {
            return length;
        }
    }

    /**
     * 批量下载时，每下载完一个对象，就把它的数据交给调用者。
     */
    public interface BatchDownloadVisitor {
        void onVisit(String objectKey, byte[] data) throws IOException, BusinessException;
    }
}
