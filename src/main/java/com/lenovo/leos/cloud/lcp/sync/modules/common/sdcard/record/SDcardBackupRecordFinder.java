/*
 * Looks in "data/com.lenovo.leos.cloud.sync/backup" on each storage reported by
 * ExternalStorage.FstabReader. It reads each candidate package's meta text and groups the parsed
 * BackupRecords by task ID, each list sorted by backup time ascending. Zip files are read with
 * PackageFileReader; other matches, whose names end in "backup", are read with
 * AppPackageFileReaderV2. Packages whose meta text cannot be read or parsed are skipped.
 * findBackupRecord does the work on a new thread and hands the map to the visitor on that thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SDcardBackupRecordFinder {

    private SDcardBackupRecordFinder() {

    }


    /**
     * A null taskID keeps every task type; otherwise only records with that ID are kept. resultMap
     * starts empty, so the visitor gets an empty map if scanning fails.
     */
    public static void findBackupRecord(final TaskID.BackupTaskID taskID, final SDcardBackupRecordVisitor visitor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<TaskID.BackupTaskID, List<BackupRecord>> resultMap = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();
                try {
                    List<String> packagePathList = queryAllBackupRecordFiles();
                    resultMap = getAllBackupRecords(packagePathList, taskID);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the visitor is called even when no files exist or
                    // scanning throws an unchecked exception.
                    visitor.onVisit(resultMap);
                }

            }
        }).start();
    }
    private static List<String> queryAllBackupRecordFiles() throws FileNotFoundException {
        // dir is the backup folder itself, so the isDirectory check holds for every child. Any
        // name ending in "backup" is accepted, file or folder, along with any ".zip".
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.endsWith(".zip")) {
                    return true;
                }
                if(dir.isDirectory() && name.endsWith("backup")) {
                    return true;
                }
                return false;
            }
        };

        List<String> allExternalStorageFiles = new ArrayList<String>();
        ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
        for (ExternalStorage.StorageInfo info : reader.getStorages()) {
            File storageDir = new File(info.rootPath);
            // The leading "/" is treated as part of the child path, so the folder resolves under
            // the storage root.
            File externalFile = new File(storageDir, "/data/com.lenovo.leos.cloud.sync/backup");

            if (externalFile.exists() && externalFile.isDirectory()) {
                String[] children = externalFile.list(filenameFilter);
                if(children!=null && children.length>0)  {
                    for (String childrenPath : children) {
                        allExternalStorageFiles.add(new File(externalFile, childrenPath).getAbsolutePath());
                    }
                }
            }
        }
        // An empty result is reported as FileNotFoundException, which findBackupRecord catches and
        // turns into an empty map.
        if(allExternalStorageFiles.isEmpty()){
            throw new FileNotFoundException("import file is null");
        }
        return allExternalStorageFiles;
    }

    private static Map<TaskID.BackupTaskID, List<BackupRecord>> getAllBackupRecords(
            List<String> packagePathList, TaskID.BackupTaskID filterTaskId) {
        String[] packagePathArray = packagePathList.toArray(new String[packagePathList.size()]);

        Map<TaskID.BackupTaskID, List<BackupRecord>> allBackupRecordsMap = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();
        for (String packagePath : packagePathArray) {
            BackupRecord br = filterBackupRecordFile(packagePath);
            // Records are matched against filterTaskId by reference. A record with an unrecognized
            // module name has a null taskID: it is kept under a null key when there is no filter,
            // and dropped otherwise.
            if ((filterTaskId == null && br != null)
                    || (br != null && br.taskID != null && filterTaskId == br.taskID)) {

                List<BackupRecord> tmp = allBackupRecordsMap.get(br.taskID);
                if (tmp == null) {
                    tmp = new ArrayList<BackupRecord>();
                    allBackupRecordsMap.put(br.taskID, tmp);
                }

                tmp.add(br);
            }
        }

        Collection<List<BackupRecord>> collection = allBackupRecordsMap
                .values();

        for (List<BackupRecord> list : collection) {
            Collections.sort(list, new Comparator<BackupRecord>() {

                @Override
                public int compare(BackupRecord lhs, BackupRecord rhs) {
                    // Oldest first: backup times 300, 100, 200 are ordered 100, 200, 300.
                    return Long.compare(lhs.backupDatetime, rhs.backupDatetime);
                }
            });
        }

        return allBackupRecordsMap;
    }

    /**
     * metaDataContent holds the count, the time and the module name, in that order. A non-numeric
     * count or time throws, is caught, and gives null. An unrecognized module name still returns a
     * record, with a null taskID. Only "app" packages have their app list read into
     * extensibleData.
     */
    private static BackupRecord filterBackupRecordFile(String packagePath) {
        try {
            File file = new File(packagePath);
            if (!file.exists()) {
                return null;
            }

            String[] metaDataContent = readDataFromFile(packagePath);
            if(metaDataContent==null) {
                return  null;
            }
            BackupRecord backupRecord = new BackupRecord();
            backupRecord.backupPackagePath = packagePath;
            backupRecord.backupNumber = Integer.valueOf(metaDataContent[0]);
            backupRecord.backupDatetime = Long.valueOf(metaDataContent[1]);

            if (metaDataContent[2]
                    .equalsIgnoreCase("sms")) {
                backupRecord.taskID = TaskID.BackupTaskID.SMS;
            } else if (metaDataContent[2]
                    .equalsIgnoreCase("Calllog")) {
                backupRecord.taskID = TaskID.BackupTaskID.CALLLOG;
            } else if (metaDataContent[2]
                    .equalsIgnoreCase("contact")) {
                backupRecord.taskID = TaskID.BackupTaskID.CONTACT;
            } else if (metaDataContent[2]
                    .equalsIgnoreCase("mms")) {
                backupRecord.taskID = TaskID.BackupTaskID.MMS;
            } else if (metaDataContent[2]
                    .equalsIgnoreCase("app")) {
                backupRecord.taskID = TaskID.BackupTaskID.APP;
                AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(
                        packagePath);
                backupRecord.extensibleData = reader.readAppList();
            }

            return backupRecord;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "local_catogary:sms;local_time:1000;local_number:5" splits into three elements.
     * Taking the part after ":" in each and reversing the order gives {"5", "1000", "sms"}. Any
     * other element count gives null, including an empty meta text. An element without ":" throws,
     * and the caller catches it.
     */
    private static String[] readDataFromFile(String packagePath) throws IOException {
        String str ;
        if(packagePath.endsWith(".zip")) {
            PackageFileReader packageFileReader = new PackageFileReader(packagePath);
            str = packageFileReader.readMetaInfo();
        } else {
            AppPackageFileReaderV2 packageFileReader = new AppPackageFileReaderV2(packagePath);
            str = packageFileReader.readMetaInfo();
        }
        String[] tmpString = str.split(SdcardBackupMetaInfo.ELEMENT_SEPERATOR);
        if (tmpString != null && tmpString.length == 3) {
            return new String[]{
                    tmpString[2].split(SdcardBackupMetaInfo.VALUE_SEPERATOR)[1],
                    tmpString[1].split(SdcardBackupMetaInfo.VALUE_SEPERATOR)[1],
                    tmpString[0].split(SdcardBackupMetaInfo.VALUE_SEPERATOR)[1], };
        } else {
            return null;
        }
    }

    /**
     * Called once per findBackupRecord call, on the background thread, never on the caller's
     * thread.
     */
    public interface SDcardBackupRecordVisitor {
        public void onVisit(Map<TaskID.BackupTaskID, List<BackupRecord>> allBackupRecords);
    }
}
