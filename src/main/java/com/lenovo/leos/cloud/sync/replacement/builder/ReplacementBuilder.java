/*
 * Collects Replacement records for one transfer in a list this builder owns: one per finished
 * backup file, holding its Base64 content and an MD5 of that Base64 text, or one holding a
 * comma-joined app package list. deleteAll later removes the files behind the records.
 */
package com.lenovo.leos.cloud.sync.replacement.builder;

import com.lenovo.leos.cloud.lcp.common.util.Base64Util;
import com.lenovo.leos.cloud.lcp.common.util.MD5Util;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;

import java.util.ArrayList;
import java.util.List;

public class ReplacementBuilder {

    private List<Replacement> replacements = new ArrayList<Replacement>();

    public void buildBackupReplacement(int taskMode, String filePath) throws Exception {
        Replacement replacement = new Replacement();
        replacement.setTaskMode(taskMode);
        replacement.setFilePath(filePath);
        replacement.setFileBase64(Base64Util.encodeBase64File(filePath));
        // The digest is taken over the Base64 string, not over the raw file bytes.
        replacement.setMd5(MD5Util.md5(replacement.getFileBase64()));
        replacements.add(replacement);
    }

    public void buildAppReplacement(int taskMode, String[] packStrs) {
        Replacement replacement = new Replacement();
        replacement.setTaskMode(taskMode);
        StringBuilder sb = new StringBuilder();
        // Joins with commas and no trailing comma, so {"a","b","c"} becomes "a,b,c" and an empty
        // array gives an empty string; the text is stored in the Base64 field.
        for (int index = 0; index < packStrs.length; index++) {
            sb.append(packStrs[index]);
            if (index != packStrs.length - 1) {
                sb.append(",");
            }
        }
        replacement.setFileBase64(sb.toString());
        replacements.add(replacement);
    }

    public List<Replacement> getReplacements() {
        return replacements;
    }

    /**
     * Attempts every deletion even after one fails, and returns false if any of them failed.
     */
    public boolean deleteAll() {
        boolean flag = true;
        for (Replacement rep : replacements) {
            boolean success = FileUtil.deleteFile(rep.getFilePath());
            if (!success) {
                flag = success;
            }
        }
        return flag;
    }

}
