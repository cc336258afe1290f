/*
 * Restores SMS messages from a package file into the local store. start first loads every local
 * message into smsUid2Id as uid → {id, locked}, then reads the package entries through
 * PackageFileReader. Each entry is parsed as a SmsRestoreResponse and saved. Unknown uids are
 * created and added to the map, so a uid repeated later in the package counts as known; known
 * messages whose locked value differs are updated. Results are 100 for a missing file or a zero
 * count, 2 for other errors and 1 for a cancel; the run is recorded before the map is cleared and
 * notifyFinish is called.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SmsSDcardRestoreTask extends SmsTaskAdapter {

    public static final int STATUS_ONGOING_RESTORE_DOING  = 1000 + 5;
    public static final int STATUS_ONGOING_RESTORE_UPDATECONVERSATION = 1000 + 6;
    private long startTime;
    private int smsRestoreCount = 0;
    /**
     * Count read from the current entry through getLocalNumber; it is the progress denominator and
     * is replaced by each entry.
     */
    private int localNumberTotal = 0;
    /**
     * Messages seen across all entries, including skipped type 3 ones; it is never reset.
     */
    private int progresscount = 0;
    private int smsRestoreUpdateCount = 0;
    private PackageFileReader reader;
    /**
     * Built by traverseExistSms before any entry is read; save both looks up and adds to it.
     */
    protected Map<String, Integer[]> smsUid2Id;

    public SmsSDcardRestoreTask(Context context, String filepath) {
        super(context);
        // Only this constructor creates the reader that startSDcardRestoreSms uses.
        reader = new PackageFileReader(filepath);
    }

    public SmsSDcardRestoreTask(Context mContext) {
        super(mContext);
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(STATUS_START);
        try{
            setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
            // Must run before startSDcardRestoreSms, because save dereferences the uid map.
            traverseExistSms();
            startSDcardRestoreSms();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            result = 100;
        }catch (JSONException e) {
            e.printStackTrace();
            result = 2;
        }catch (UserCancelException e) {
            e.printStackTrace();
            result = 1;
        }catch (IOException e) {
            e.printStackTrace();
            result = 2;
        }catch(Exception e){
            e.printStackTrace();
            result = 2;
        } finally {
            String userName = Utility.getUserName(context);
            int result = this.result;
            long costtime = System.currentTimeMillis() - startTime;
            String exttype = "2";
            // The recorded result is taken before the cancel override below, so it can differ from
            // the value returned.
            reaperRecord("PCMSDcardSMS", "SSMR", userName, result, costtime, exttype, smsRestoreCount + smsRestoreUpdateCount);
        }
        if (smsUid2Id != null) {
            smsUid2Id.clear();
        }
        result = isCancelled() ? 1 : result;
        notifyFinish();
        return result;
    }

    private void startSDcardRestoreSms() throws Exception {
        reader.read(new PackageFileReader.ReaderCallback() {
            @Override
            public void onReadEntry(String entryContent) throws Exception {
                importSMSFromJson(entryContent);
            }
        });
    }

    private void importSMSFromJson(String contentStr) throws JSONException, UserCancelException, FileNotFoundException {
        SmsRestoreResponse resp = new SmsRestoreResponse(contentStr);
        localNumberTotal = resp.getLocalNumber();
        // An entry with a zero count is treated as a missing file (result 100); this also keeps
        // the progress division in save from dividing by zero.
        if(localNumberTotal == 0) {
            throw new FileNotFoundException();
        }
        save(resp);
    }

    private void save(SmsRestoreResponse resp) throws UserCancelException{
        List<Sms> smsAllCloud  = resp.getAllSms();
        for(Sms sms : smsAllCloud){
            if (this.isCancelled()) {
                throw new UserCancelException();
            }
            Integer[] old = smsUid2Id.get(sms.uid());
            progresscount++;
            // E.g. with localNumberTotal 200, the 100th message gives 5 + 9000/200 = 50.
            notifyProgress(5 + (90 * progresscount / localNumberTotal));
            if(sms.type == 3) continue;
            if(old == null || old[0] == null){
                String id = smsDao.createSms(context, sms);
                smsRestoreCount++;
                // createSms returns the new id as a string. Storing it with the locked flag makes
                // a later duplicate uid in the package update this row instead of creating
                // another.
                smsUid2Id.put(sms.uid(), new Integer[]{Integer.valueOf(id), sms.locked});
            }else if(old[1] != sms.locked){
                sms.id = old[0];
                smsDao.updateSms(context, sms);
                smsRestoreUpdateCount++;
            }
        }
    }

    @Override
    public String getStatusDiscription(int progress) {
        String desc = "";
        Resources res = context.getResources();
        switch (progress) {
        case STATUS_START:
        case STATUS_ONGOING_RESTORE_DOING:
        case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
            desc = res.getString(R.string.progress_sms_restore_doing);
            break;
        }
        return desc;
    }

    @Override
    protected void notifySubProgress(float percent) {
        // Fixed steps for the status stages; per-message progress comes from save.
        switch (progressStatus) {
        case STATUS_START:
            notifyProgress(0);
            break;
        case STATUS_ONGOING_RESTORE_DOING:
            notifyProgress(5);
            break;
        case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
            notifyProgress(95);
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
        sb.putInt("countOfAdd", smsRestoreCount);
        sb.putInt("countOfupadte", smsRestoreUpdateCount);
        sb.putLong("costTime", System.currentTimeMillis() - startTime);

    }

    /**
     * Creates a fresh map on every run; the visitor stops early when the task is cancelled, and
     * save then throws before using the map.
     */
    private void traverseExistSms() {
        smsUid2Id = new HashMap<String, Integer[]>();
        smsDao.traverseAllSms(context, new SmsDao.Visitor() {

            @Override
            public boolean onVisit(Sms sms, int index, int total) {
                smsUid2Id.put(sms.uid(), new Integer[]{sms.id, sms.locked});
                return !isCancelled();
            }

        }, "date");
    }
}
