/*
 * Restores SMS messages from an SD-card backup package into the system SMS provider.
 * startLeSyncTask runs the steps in order: beforeTask checks temp files and the read-status
 * option, loadSmsUID2IdData maps each existing message's uid to its id and locked flag, and
 * startSDcardRestoreSms feeds every package entry through importSMSFromJson and save. save turns
 * each backed-up message into an insert, an update of the locked flag, or nothing, and queues the
 * operations in ops. commit applies ops in batches of up to 50. Afterwards, the addresses that
 * received inserts go to SmsRestoreProcessor, and the counters feed the finish parameters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRestoreProcessor;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsSDcardRestoreTask extends SmsSDCardTask {
    private static final String TAG = "SmsSDcardRestoreTask";
    
    public static final int STEP_LOAD_UID2IDDATA = 100;
	public static final int STEP_ONGOING_RESTOREING = 101;

	private PackageFileReader reader;

	public SmsSDcardRestoreTask() {
		super(TaskID.RestoreTaskID.SMS);
	}

	public SmsSDcardRestoreTask(String path) {
		super(TaskID.RestoreTaskID.SMS);
		this.reader = new PackageFileReader(path);
	}

	private long startTime;

	@Override
	public void startLeSyncTask() throws BusinessException, IOException,
			UserCancelException {
		// Setting startTime here also makes getParams begin reporting counts. The finally block
		// does its cleanup and records cost even when a step throws.
		startTime = System.currentTimeMillis();
		try {
			setProgressStep(1);
			setProgressStep(1);
			// On Android 4.4 and later the app must hold SMS write permission; without it, result
			// becomes 10 and nothing is read or written.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& !SmsUtil.checkWriteSmsPermission()) {
				// no permission to write sms
				result = 10;
			} else {
				beforeTask();
				loadSmsUID2IdData();
				startSDcardRestoreSms();
			}
			setProgressStep(Integer.MAX_VALUE);
		} finally {
			if (smsRestoreCount != 0) {
				// This runs only when at least one message was inserted. The callback turns the
				// processor's cur/total into a fraction, so 3 of 12 gives 0.25, and it reports 1
				// when total is zero.
				SmsRestoreProcessor.processAfterRestore(insertSmsAddressSet,
						new SmsRestoreProcessor.Callback() {
					@Override
					public void progress(int cur, int total) {
						if (total > 0) {
							notifyStepProgress(0.1F * cur / (0.1F * total));
						} else {
						    	notifyStepProgress(1);
						}
					}

					@Override
					public boolean isCancelled() {
						return SmsSDcardRestoreTask.this.isCancelled();
					}

				});
			}

			// Empties the uid map so its entries are not kept after the task.
			if (smsUid2Id != null) {
				smsUid2Id.clear();
			}

			this.cost = System.currentTimeMillis() - startTime;
		}
	}

	private PackageFileReader getPackageReader() {
		// Uses the reader from the constructor, or builds one from the path the problemResolver
		// returns for GET_PACKAGE_PATH; with neither, it throws IllegalArgumentException.
		if (reader == null && problemResolver != null) {
			String path = (String) problemResolver.resolve(
					"GET_PACKAGE_PATH", null);
			if (path != null) {
				reader = new PackageFileReader(path);
			}
		}

		if (reader == null) {
			throw new IllegalArgumentException(
					"PackageFileReader is null, can't read restore files!");
		}

		return reader;
	}

	@Override
	protected void beforeTask() throws IOException {
		// The read-status option is asked for only when a resolver exists; otherwise
		// isMarkSmsReaded keeps its default of true.
		if (problemResolver != null) {
			SDCardBackupUtil
					.detectTmpFile((String) problemResolver
							.resolve(
									"GET_PACKAGE_PATH",
									null));
	        
	        resolveSmsReadStatus();
		} else {
			SDCardBackupUtil.detectTmpFile(null);
		}
	}
	
	/**
	 * When true, every restored message is stored as read; a resolver answer that is not a Boolean
	 * falls back to true.
	 */
	private boolean isMarkSmsReaded = true;
	private void resolveSmsReadStatus() {
	     if (problemResolver != null) {
		    Object newValue = problemResolver.resolve(
                    "SMS_READ_STATUS", null);
		    if (newValue instanceof Boolean) {
                isMarkSmsReaded = ((Boolean) newValue).booleanValue();
            } else {
                isMarkSmsReaded = true;
            }
		    
	     } else {
	         isMarkSmsReaded = true;
	     }
	}

	private void startSDcardRestoreSms() throws IOException, UserCancelException {
		// Switching the step first makes later notifyStepProgress calls land in the 20–100 range.
		setProgressStep(STEP_ONGOING_RESTOREING);
		getPackageReader().read(new PackageFileReader.ReaderCallback() {

			@Override
			public void onReadEntry(String content) throws IOException, UserCancelException {
				try {
					// Each entry is one JSON document. A cancel sets result to 1 and is rethrown
					// so the reader stops at this entry.
					importSMSFromJson(content);
				} catch (UserCancelException e) {
					LogUtil.e(TAG, "User Cancelled", e);
					result = 1;
					throw e;
				} 
			}

		});
	}

	private void importSMSFromJson(String content) throws 
	UserCancelException, FileNotFoundException {
		SmsRestoreResponse smsResponse =  new SmsRestoreResponse(content);
		
		// localNumberTotal is replaced for each entry and serves as the progress denominator,
		// while progressCount keeps running across entries. An entry reporting zero messages
		// aborts the restore with FileNotFoundException.
		localNumberTotal = smsResponse.getLocalNumber();
		if (localNumberTotal == 0) {
			throw new FileNotFoundException();
		}

		save(smsResponse);
	}

	private void save(SmsRestoreResponse smsResponse)  throws UserCancelException {
		List<Sms> smses = smsResponse.getAllSms();
		List<Sms> insertedSmses = new ArrayList<Sms>();
		for (Sms sms : smses) {
			if (isCancelled()) {
				throw new UserCancelException();
			}
			// local is the [id, locked] pair of a device message with the same uid, or null when
			// the device has none.
			Integer[] local = this.smsUid2Id.get(SmsUtil.getSmsUid(sms));

			// Progress advances before the draft check, so skipped drafts still count toward the
			// total.
			notifyStepProgress(++progressCount * 1f / localNumberTotal);

			if (sms.getType() == 3) {
				// Draft
				continue;
			}
			
			if (isMarkSmsReaded) {
				sms.setRead(1);
            }

			// New messages become inserts and are added to insertedSmses in the same order as
			// their insert ops; commit relies on that order to pair returned ids with messages.
			if (local == null || local[0] == null) {
				insertSmsAddressSet.add(sms.getAddress());
				smsDao.buildInsertSms2Opertions(ops, sms);
				insertedSmses.add(sms);
				smsRestoreCount++;
			} else {
				// An existing message is rewritten only when its locked flag differs from the
				// backup; otherwise it is left alone and not counted.
				if (local[1] != sms.getLocked()) {
					sms.setId(local[0]);
					smsDao.buildUpdateSms2Opertions(ops, sms);
					smsRestoreUpdateCount++;
					batchUpdateCount++;
				}
			}
			// Flushes once ops reaches MAX_OPS_IN_ONE_BATCH, so a batch never holds more than 50
			// operations; the commit after the loop applies whatever remains.
			isCommit(insertedSmses);
		}
		commit(insertedSmses);
	}

	private void isCommit(List<Sms> insertedSmses) {
		if (ops.size() < MAX_OPS_IN_ONE_BATCH) {
			return;
		}

		commit(insertedSmses);
	}

	private void commit(List<Sms> insertedSmses) {
		if (ops == null || ops.size() == 0) {
			return;
		}
		try {
			ContentProviderResult[] result = mContext.getContentResolver()
					.applyBatch(SmsDaoV2.SMS_URI.getAuthority(),
							(ArrayList<ContentProviderOperation>) ops);
			if (result != null && result.length > 0) {
				int inserted = 0;
				// Results arrive in op order, and skipping those without a uri leaves only insert
				// results, so the nth one belongs to insertedSmses[n]. For ops [insert A, update
				// X, insert B], A gets the id from the first result and B the id from the third.
				for (int j = 0; j < result.length && inserted < insertedSmses.size(); j++) {
					// update operations return no uri, only inserts map to insertedSmses
					if (result[j].uri == null) {
						continue;
					}
					Sms sms = insertedSmses.get(inserted++);
					int pk = parseSmsIdFromContentProviderResult(result[j]);
					// Recording the new id lets a later message with the same uid in this run
					// count as existing instead of being inserted again.
					smsUid2Id.put(SmsUtil.getSmsUid(sms), new Integer[] {
							pk, sms.getLocked() });
				}
			}
		} catch (RemoteException e) {
		    LogUtil.e("ab", "SmsBatch->applyBatch"+e.getMessage());
			LogUtil.w(TAG, e);
		} catch (OperationApplicationException e) {
		    LogUtil.e("ac", "SmsBatch->applyBatch"+e.getMessage());
			// A rejected batch takes its inserts and updates back out of the totals, so the
			// reported counts match what was written.
			smsRestoreCount -= insertedSmses.size();
			smsRestoreUpdateCount -= batchUpdateCount;
		}catch (UnsupportedOperationException e) {
	        LogUtil.w(TAG, e);
        }catch (Exception e) {
            LogUtil.e("ac", "SmsBatch->applyBatch"+e.getMessage());
            LogUtil.w(TAG, e);
        } finally {
			// Resetting ops, insertedSmses and batchUpdateCount together keeps the next batch's
			// ops and its inserted list aligned from zero.
			ops.clear();
			insertedSmses.clear();
			batchUpdateCount = 0;
		}
	}

	private int parseSmsIdFromContentProviderResult(ContentProviderResult cpr) {
		// The provider's insert uri ends in the new row id. A non-numeric segment throws
		// NumberFormatException, which commit's generic catch logs.
		return Integer.parseInt(cpr.uri.getLastPathSegment());
	}
	
	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putInt("countOfAdd", smsRestoreCount);
		bundle.putInt("countOfupadte", smsRestoreUpdateCount);
		bundle.putLong("costTime", System.currentTimeMillis() - startTime);
	}

	private void loadSmsUID2IdData() {
		setProgressStep(STEP_LOAD_UID2IDDATA);
		smsUid2Id = new HashMap<String, Integer[]>();
		// Records uid to [id, locked] for every stored message; messages that share a uid keep the
		// last one visited. Returning false from onVisit stops the traversal on cancel.
		smsDao.traverseSms(new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int count, int total, int expectedCount) {
			    notifyStepProgress(count * 1f / total);
                Integer[] vals = { sms.getId(), sms.getLocked() };
                smsUid2Id.put(SmsUtil.getSmsUid(sms), vals);
                
				return !isCancelled();
			}
		}, null, null, "date", -1, 0, this);
	}
	
	@Override
	protected void notifyStepProgress(float percentage) {
		float progress;
	    // Maps each step's 0..1 fraction onto overall progress. Step 1 reports 0, loading uids
	    // covers 0–20, restoring covers 20–100 (halfway gives 20 + 80 × 0.5 = 60), and the final
	    // step reports 100.
	    switch (progressStep) {
	    case 1: {
	        progress = 0;
		        notifyProgress(progress);
	        break;
	    }
	    case STEP_LOAD_UID2IDDATA: {
	        progress = 20 * percentage;
	        notifyProgress(progress);
	        break;
	    }
		case STEP_ONGOING_RESTOREING: {
		        progress = 20.0F + 80 * percentage;
		        notifyProgress(progress);
		        break;
		    }
	    case Integer.MAX_VALUE: {
	        progress = 100;
	        notifyProgress(progress);
          break;
	    }
	    default: {
	        LogUtil.e(TAG, "SmsSDcardRestoreTask notifyStepProgress, this LogUtil shoud not be printed, there must be some unexcepted ERROR.");
	    }
	    }
	}
	
	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		
		// Before startLeSyncTask has run, startTime is 0 and only the base parameters are
		// returned.
		if (startTime == 0) {
			return bundle;
		}

	    bundle.putInt("countOfAdd", smsRestoreCount);
        bundle.putInt("countOfUpdate", smsRestoreUpdateCount);
		
		return bundle;
	}
	
	@Override
	protected int getChangeNumber() {
		// Counts inserts plus locked-flag updates; skipped drafts and unchanged messages are
		// excluded.
		return smsRestoreCount + smsRestoreUpdateCount;
	}

	@Override
	protected String getDefaultTrackType() {
		return "V1_SMS_SDCARD_RESTORE_DEFAULT_FINISH";
	}

	public static final int MAX_OPS_IN_ONE_BATCH = 50;

	private int smsRestoreCount = 0;

	private int localNumberTotal = 0;
	
	private int smsRestoreUpdateCount = 0;

	private int batchUpdateCount = 0;

	/**
	 * Keys are SmsUtil uids; each value holds the row id at index 0 and the locked flag at index
	 * 1.
	 */
	protected Map<String, Integer[]> smsUid2Id;

	int progressCount = 0;
	/**
	 * The pending batch shared by save, isCommit and commit.
	 */
	List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

	/**
	 * Addresses of inserted messages, handed to SmsRestoreProcessor after the restore.
	 */
	protected Set<String> insertSmsAddressSet = new HashSet<String>();

}
