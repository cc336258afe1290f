/*
 * Helpers for the replacement flow that turn task-type codes into 7-slot arrays and back.
 * getTaskIndex is the shared mapping. The status and file-name arrays built here are indexed by
 * its result, so any type it maps to -1 must be filtered out first, for example with
 * isAvailable(int[]). Type 3 gets special handling throughout: it is dropped from task stacks,
 * forced to false in check arrays, and looked up separately by isContainerLocalApp and
 * containerRestoreApp. Restore entries come from buildRestoreFilePath and are later turned into
 * check flags, file names and deletions.
 */
package com.lenovo.leos.cloud.sync.replacement.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ReplacementUtil {

    private ReplacementUtil() {
    }

    /**
     * 7项状态中至少有1项为 false 时返回 true
     */
    public static boolean isAvailable(boolean[] status) {
        // A null array or any length other than 7 counts as unavailable, before any flag is read.
        if (status == null || status.length != 7) {
            return false;
        }
        int failCount = 0;
        for (boolean it : status) {
            if (!it) {
                failCount++;
            }
        }

        if (failCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAvailable(int[] taskTypes) {
        // Null or empty input is unavailable. Otherwise a single type that getTaskIndex does not
        // know makes the whole array unavailable; the loop stops at the first one.
        if (taskTypes == null || taskTypes.length == 0) {
            return false;
        }
        boolean available = true;
        for (int it : taskTypes) {
            if (getTaskIndex(it) == -1) {
                available = false;
                break;
            }
        }
        return available;
    }

    /**
     * Removes every 3 from the stack, assuming exactly one is present. The result is one shorter
     * than the input: {0,3,8} gives {0,8}. With no 3, the last write goes past the end and throws
     * ArrayIndexOutOfBoundsException. With two 3s, the final slot stays 0.
     */
    public static int[] buildNewTaskStack(int[] oldTaskTypes) {
        int[] result = new int[oldTaskTypes.length - 1];

        int index = 0;
        for (int it : oldTaskTypes) {
            if (it != 3) {
                result[index] = it;
                index++;
            }
        }
        return result;
    }

    public static int[] buildComputeProgressTaskStack(int[] taskTypes) {
        // Appends type 14 after a copy of the input, so {0,1} becomes {0,1,14}; the input array is
        // left unchanged.
        int[] result = new int[taskTypes.length + 1];

        int srcLength = taskTypes.length;
        System.arraycopy(taskTypes, 0, result, 0, srcLength);
        result[srcLength] = 14;

        return result;
    }

    /**
     * Each listed type sets its slot to true, except type 3, whose slot 5 is forced back to false.
     * {0,3,8} gives true at 0 and 4 and false at 5. An unknown type gives index -1, which throws.
     */
    public static boolean[] initCheckStatus(int[] taskTypes) {
        boolean[] result = new boolean[]{false, false, false, false, false, false, false};
        for (int it : taskTypes) {
            int index = getTaskIndex(it);
            result[index] = true;
            if (it == 3) {
                result[index] = false;
            }
        }
        return result;
    }

    public static boolean isContainerLocalApp(int[] taskTypes) {
        for (int it : taskTypes) {
            if (it == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds three entries with task modes 0, 1 and 2, pairing each prefix by position with its
     * mode. Each path is built from its prefix plus "-", the current time, 0 and ".zip". The time
     * is read again on every pass, so the three entries may carry different timestamps.
     */
    public static List<Replacement> buildRestoreFilePath(Context context) throws FileNotFoundException {
        List<Replacement> result = new ArrayList<Replacement>();
        String[] fileNamePrefixes = new String[]{"contact",
                "sms",
                "Calllog"};

        int[] taskTypes = new int[]{0, 1, 2};
        for (int i = 0; i < 3; i++) {
            long currentTime = System.currentTimeMillis();
            String restoreFile = SDCardBackupUtil.getExportFilePath(fileNamePrefixes[i] + "-",
                    currentTime, 0, ".zip");
            Replacement replacement = new Replacement();
            replacement.setTaskMode(taskTypes[i]);
            replacement.setFilePath(restoreFile);
            result.add(replacement);
        }
        return result;
    }

    public static FileReadFinishMessage buildFileReadFinishMessage() {
        // The message is created with "0" and tagged as BackupInfoType.LCPSYNC.
        FileReadFinishMessage result = new FileReadFinishMessage("0");
        result.setBackupInfoType(BackupInfoType.LCPSYNC);
        return result;
    }

    /**
     * Same rule as initCheckStatus, driven by each entry's task mode. An entry with mode 3 leaves
     * slot 5 false, and an unmapped mode throws.
     */
    public static boolean[] buildRestoreCheckStatus(List<Replacement> replacementList) {
        boolean[] result = new boolean[]{false, false, false, false, false, false, false};
        for (Replacement it : replacementList) {
            int taskMode = it.getTaskMode();
            int index = getTaskIndex(taskMode);
            result[index] = true;
            if (taskMode == 3) {
                result[index] = false;
            }
        }
        return result;
    }

    public static String[] buildRestoreFileNames(List<Replacement> replacementList) {
        // Slots with no matching entry stay null. When two entries share a task mode, the later
        // file path overwrites the earlier one.
        String[] result = new String[7];
        for (Replacement it : replacementList) {
            int index = getTaskIndex(it.getTaskMode());
            result[index] = it.getFilePath();
        }
        return result;
    }

    /**
     * Returns the first entry whose task mode is 3, or null when there is none.
     */
    public static Replacement containerRestoreApp(List<Replacement> replacementList) {
        for (Replacement it : replacementList) {
            if (it.getTaskMode() == 3) {
                return it;
            }
        }
        return null;
    }

    public static void deleteFile(List<Replacement> replacementList) {
        // Deletes the file at every entry's path in list order; the list itself is not changed.
        for (Replacement replacement : replacementList) {
            FileUtil.deleteFile(replacement.getFilePath());
        }
    }

    /**
     * 0, 1 and 2 keep their own value, 6 maps to 3, 8 to 4, 12 to 6 and 3 to 5, and any other
     * type gives -1.
     */
    public static int getTaskIndex(int taskTypes) {
        // Results 0 to 6 are the slot positions used by the 7-element arrays in this class.
        switch (taskTypes) {
            case 0:
            case 1:
            case 2:
                return taskTypes;
            case 6:
                return 3;
            case 8:
                return 4;
            case 12:
                return 6;
            case 3:
                return 5;
            default:
                return -1;
        }
    }
}
