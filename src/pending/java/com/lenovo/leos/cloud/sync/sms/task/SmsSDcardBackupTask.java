/*
 * Writes every local SMS into a zip package through PackageFileWriter. start builds a
 * SmsBackupRequest holding the count, time and category, then visits all messages ordered by
 * "date". Each message is added to the request, and the request is flushed to the writer as a page
 * every 100 messages and at the last one, with the metadata written just before the final page.
 * Errors are kept in result (7 I/O, 2 parse, 110 no messages). In the finally block a cancel
 * forces 1, the run is recorded, and any non-zero result deletes the package for fileNameTime.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SmsSDcardBackupTask extends SmsTaskAdapter {
    private long startTime;
    /**
     * Timestamp that identifies the package file for writing, for the metadata backupTime and for
     * deletion; only the two-argument constructor sets it.
     */
    private long fileNameTime;
    private int smsCount = 0;
    /**
     * Number of visited indexes between intermediate page flushes.
     */
    private static final int PAGE_NUMBER = 100;
    private PackageFileWriter writer = new PackageFileWriter("SMS-", ".zip");
    public static final int STATUS_ONGOING_BACKUP_DOING = 1000 + 5;
    protected Map<String, Integer[]> smsUid2Id = new HashMap<String, Integer[]>();

    public SmsSDcardBackupTask(Context context, long time) {
        super(context);
        fileNameTime = time;
    }

    public SmsSDcardBackupTask(Context mContext) {
        super(mContext);
    }

    @Override
    public int start() {
        try {
            startTime = System.currentTimeMillis();
            setProgressStatus(STATUS_START);
            startSDCardBackupSms();
            // The writer is closed only when startSDCardBackupSms returns without throwing.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = 7;
        } finally {
            // Cancellation overrides any other result, and any non-zero result below deletes the
            // partly written package.
            result = isCancelled() ? 1 : result;
            notifyFinish();
            String exttype = "1";
            reaperRecord("PCMSDcardSMS", "SSMB",
                    Utility.getUserName(context), result, System.currentTimeMillis()
                            - startTime, exttype, smsCount);
            if (result != 0) {
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (smsUid2Id != null) {
            smsUid2Id.clear();
        }
        return result;
    }

    private void startSDCardBackupSms() {
        final SmsBackupRequest requestBody = new SmsBackupRequest("-1", "-1");
        setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
        // The count is returned as a string and parsed; a count of 0 sets result to 110 and writes
        // nothing.
        if (Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)) > 0) {
            try {
                requestBody.putNumberToJSONroot(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)));
                requestBody.putTimeToJSONroot(fileNameTime);
                requestBody.putCatogaryToJSONroot("sms");

            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 2;
            } catch (JSONException e) {
                e.printStackTrace();
                result = 2;
            }
            smsDao.traverseAllSms(context, new SmsDao.Visitor() {
                private int  pageCount = 0;

                @Override
                public boolean onVisit(Sms sms, int index, int total) {
                    // Integer progress from 5 to 100, e.g. index 50 of 200 gives 5 + 4750/200 = 5
                    // + 23 = 28.
                    notifyProgress(5 + (95 * index / total));
                    requestBody.addSms(sms);
                    smsCount++;
                    try {
                        // Flushes at every index divisible by 100 except 0, while not cancelled,
                        // and always at the last index. With 250 messages, pages end at index 100
                        // (101 messages), 200 (100) and 249 (49).
                        if (((index != 0) && (index % PAGE_NUMBER == 0) && !isCancelled())
                                || (index + 1) == total) {
                            if((index + 1) == total) {
                               // The metadata carries smsCount, the number of messages visited so
                               // far, which equals total at the last index.
                               writeMetaInfo(smsCount);
                            }
                            // pageCount numbers the pages in order; the final flag is true only
                            // for the last message.
                            writer.writeToFile(requestBody, pageCount++, fileNameTime, total, (index + 1) == total);
                            requestBody.clearData();
                           // After each flush the request is emptied, and the count is written
                           // back into its root for the next page.
                           requestBody.putNumberToJSONroot(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 7;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        result = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 2;
                    }
                    // Returning false stops the traversal once the task is cancelled.
                    return !isCancelled();
                }

                private void writeMetaInfo(int total) {
                    SdcardBackupMetaInfo meta = new SdcardBackupMetaInfo();
                    meta.backupTime = fileNameTime;
                    meta.dataNumber = total;
                    meta.moduleName = "sms";
                    try {
                        writer.writeMetaData(meta);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 7;
                    }
                }
            }, "date");
        } else {
            result = 110;
        }

    }

    @Override
    public String getStatusDiscription(int progress) {
        String desc = "";
        Resources res = context.getResources();
        switch (progress) {
        case STATUS_START:
        case STATUS_ONGOING_BACKUP_DOING:
            desc = res.getString(R.string.progress_sms_backup_doing);
            break;
        }
        return desc;
    }

    @Override
    protected void notifySubProgress(float percent) {
        // Only the start and end statuses set progress here; backup progress is reported directly
        // from onVisit.
        switch (progressStatus) {
        case STATUS_START:
            notifyProgress(0);
            break;
        case STATUS_END:
            notifyProgress(100);
            break;
        default:
            break;
        }

    }

    @Override
    protected void addOtherFinishParam(Bundle sb) {
        // countOfAdd carries the number of messages written to the package.
        sb.putInt("countOfAdd", smsCount);
        sb.putLong("costTime", (System.currentTimeMillis() - startTime));
    }

    @Override
    public void cancel() {
        // After marking the task cancelled, the package file is deleted on a new thread so the
        // caller is not blocked.
        super.cancel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
