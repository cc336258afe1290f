/*
 * Restores cloud messages into the database through the checksum comparison, reporting sync type
 * 2. After checking for an SAdd or Diff part, it walks the SAdd month entries and then, only if
 * result is still 0, the Diff entries. For each month it sends one restore request, saves the
 * returned messages with an optional filter list, and clears the request for the next month. The
 * status constants pick progress bands in notifySubProgress and texts in getStatusDiscription.
 */
package com.lenovo.leos.cloud.sync.smsv2.task;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsRestoreTask extends SmsTaskAbs{
    /**
     * Restore statuses that follow the statuses 1000 to 1005, which notifySubProgress also
     * handles: SAdd months, Diff months and the final step.
     */
    public final static int ONGOING_RESOTRE_SADD_NET = 1006;
    public final static int ONGOING_RESOTRE_DIFF_NET = 1007;
    public final static int ONGOING_RESOTRE_AFT = 1008;

    public SmsRestoreTask(Context context) {
        super(context);
        // Set in the constructor, so every instance, including subclasses built through it, has
        // isCacheSmsKey on before any task step runs.
        isCacheSmsKey = true;
    }

    public SmsRestoreTask(Context context, List<SmsConversation> smsConversation) {
        this(context);
        this.setSmsConversation(smsConversation);
    }

    @Override
    protected void taskInit() {
    }
    
	@Override
	protected int getSyncType() {
		return 2;
	}

	@Override
	protected void startActionTask() throws UserCancelException, IOException,
			STAuthorizationException {
    	bactchRestoreSmsByChecksum(null);
	}

	protected void bactchRestoreSmsByChecksum(List<Sms> filterList) throws UserCancelException, IOException,
			STAuthorizationException {
		
		if (!smsChecksumResp.hasSAdd()&&!smsChecksumResp.hasDiff()){
			result = 0;
			return;
		}

		mockProgress();

		batchRestoreSms(filterList);
    }

    private void batchRestoreSms(List<Sms> filterList)
			throws UserCancelException, IOException,
			STAuthorizationException {
    	
    	SmsRestoreRequest requestBody = getDefSmsRestoreRequest();
    	
    	setProgressStatus(ONGOING_RESOTRE_SADD_NET);
    	JSONArray sAddJson = smsChecksumResp.getSAdd();
    	oneMonthRestoreSms2Db(requestBody,sAddJson,filterList);
    	//只有前面执行成功了才执行diff
    	if (result==0){
    		setProgressStatus(ONGOING_RESOTRE_DIFF_NET);
    		JSONArray diffJson = smsChecksumResp.getDiff();
    		oneMonthRestoreSms2Db(requestBody, diffJson,filterList);
			setProgressStatus(ONGOING_RESOTRE_AFT);
			notifySubProgress(1);
    	}
	}

    private void oneMonthRestoreSms2Db(SmsRestoreRequest requestBody,
			JSONArray jsonArray, List<Sms> filterList) throws UserCancelException,
			IOException, STAuthorizationException {
    	if (jsonArray==null||jsonArray.length()==0){
    		return;
    	}
		int total = jsonArray.length();
		for (int i=0;i<total;i++) {
			// Cancellation is checked once per month, before that month's request is sent, and
			// ends the restore with UserCancelException.
			if (isCancelled())
				throw new UserCancelException();
			
    		JSONObject oneMonth = jsonArray.optJSONObject(i);
    		requestBody.addRestoreBodyByMonth(oneMonth);
    		SmsRestoreResponse response = downloadSms(requestBody);
			//保存到系统数据库
			List<Sms> smsAllCloud = response.getAllSms();
			saveSms2Db(smsAllCloud,filterList,0,0);
			//清空一次
			requestBody.removeDate();
			
			// Example: with 4 SAdd months the first gives 0.25, so progress becomes the offset
			// plus 45 plus 6 (27 × 0.25 = 6.75, truncated).
			notifySubProgress((i+1f)/total);
		}
	}

	private SmsRestoreResponse downloadSms(SmsRestoreRequest requestBody)
			throws IOException, STAuthorizationException, UserCancelException {
		SmsRestoreResponse backupResponse = singleRestore(requestBody);
		int result = backupResponse.getResult();
		// A non-zero result stores the server error in errorMsg and throws an unchecked
		// RuntimeException carrying the response text, which is outside the declared exceptions.
		if (result!=0){
			errorMsg = backupResponse.getError();
			String msg ="\u670d\u52a1\u5668\u8fd4\u56de\uff1a"+backupResponse;
			throw new RuntimeException(msg);
		}
		return backupResponse;
	}

	@Override
	protected void onTaskFinishAction() {
	}

	@Override
	protected void notifySubProgress(float percent) {
		// Each status owns a band above the virtual offset: 1001 spans 40 points, 1002 to 1005 one
		// point each, SAdd 27 from 45, Diff 27 from 72 and AFT 4 from 95. Statuses 1, 1000 and
		// 10000 report the fixed values 0, 1 and 100, and any other status reports nothing.
		switch (progressStatus) {
		case 1:
			notifyProgress(0);
			break;
		case 1000:
			notifyProgress(1);
			break;
		case 1001:
			notifyProgress(virtualTaskProgressNumber + 1 + (int) (40f * percent));
			break;
		case 1002:
			notifyProgress(virtualTaskProgressNumber + 41 + (int) (1f * percent));
			break;
		case 1003:
			notifyProgress(virtualTaskProgressNumber + 42 + (int) (1f * percent));
			break;
		case 1004:
			notifyProgress(virtualTaskProgressNumber + 43 + (int) (1f * percent));
			break;
		case 1005:
			notifyProgress(virtualTaskProgressNumber + 44 + (int) (1f * percent));
			break;
		case ONGOING_RESOTRE_SADD_NET:
			notifyProgress(virtualTaskProgressNumber + 45 + (int) (27f * percent));
			break;
		case ONGOING_RESOTRE_DIFF_NET:
			notifyProgress(virtualTaskProgressNumber + 72 + (int) (27f * percent));
			break;
		case ONGOING_RESOTRE_AFT:
			notifyProgress(virtualTaskProgressNumber + 95 + (int) (4f * percent));
			break;
		case 10000:
			notifyProgress(100);
			break;
		default:
		}
	}

	@Override
    public String getStatusDiscription(int dStatus) {
    	String string = "";
    	Resources resources = context.getResources();
    	// Statuses 1000 to 1002 share the check text, while 1005, AFT and every unlisted status
    	// give an empty string.
    	switch (dStatus) {
    	case 1000:
    	case 1001:
    	case 1002:
    		string = resources
    		.getString(R.string.progress_sms_restore_check);
    		break;
    	case 1003:
    		string = resources
    		.getString(R.string.progress_sms_restore_encrpty);
    		break;
		case 1004:
            string = resources
                    .getString(R.string.progress_sms_restore_gzip);
            break;
    	case ONGOING_RESOTRE_SADD_NET:
    	case ONGOING_RESOTRE_DIFF_NET:
    		string = resources
    		.getString(R.string.progress_sms_restore_doing);
    		break;
    	default:
    		string = "";
    	}
    	return string;
    }
    
}
