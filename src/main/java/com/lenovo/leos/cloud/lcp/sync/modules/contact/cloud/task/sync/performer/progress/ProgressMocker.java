/*
 * Simulates a steadily rising progress value, from 1 up to 98, for a contact sync and passes each
 * value to a listener as (progress, 100). A background thread raises the value by one point per
 * tick and sleeps currentProgressUpdateInternal milliseconds between ticks. estimateProgress
 * resets that interval from a cost model fed by item counts taken from the two checksum responses.
 * After every tick, repairEstimateProgress nudges the interval toward the real progress that
 * onTaskUpdateProgress records. Callers set the checksum responses, call startProgress once, may
 * pause and resume, and call endProgress to end the thread loop.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress;

import android.content.Context;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class ProgressMocker {
	/**
	 * These bounds, in milliseconds, are what repairEstimateProgress clamps the tick interval to,
	 * so once a repair has run, ticks come between every 0.2 s and every 6 s. The step sizes are
	 * the change applied per tick when mock and real progress drift more than 10 points apart.
	 */
	private static final int MAX_PROGRESS_UPDATE_INTERNAL = 6 * 1000;
	private static final int MIN_PROGRESS_UPDATE_INTERNAL = 200;
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_INCREASE = 600;
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_DECREASE = 400;

	private Context context;
	private SyncChecksumResponse contactChecksum;
	private PhotoChecksumResponse portraitChecksum;
	private RawContactDao contactDao;

	private ProgressUpdateThread progressUpdate;

	/**
	 * Milliseconds the update thread sleeps per one-point tick. It starts at 1000, so the mock
	 * advances about one point per second until estimateProgress or repairEstimateProgress changes
	 * it. Both the estimate runnable and the update thread write it.
	 */
	private int currentProgressUpdateInternal = 1000;
	private int estimateProgressUpdateInternal;
	/**
	 * currentTaskProgress holds the last real progress from onTaskUpdateProgress, and
	 * currentMockProgress holds the last value sent to the listener; repairEstimateProgress
	 * compares the two.
	 */
	private int currentTaskProgress;
	private int currentMockProgress;

	private MockProgressListener mockProgressListener;

	public ProgressMocker(MockProgressListener mockProgressListener) {
		this.mockProgressListener = mockProgressListener;
		this.context = ContextUtil.getContext();
		this.contactDao = BizFactory.newRawContactDao();
		progressUpdate = new ProgressUpdateThread();
	}

	/**
	 * Created in the constructor and, being a Thread, startable only once, so startProgress may be
	 * called at most once per instance.
	 */
	class ProgressUpdateThread extends Thread {
		volatile boolean bContinuUpdateProgress = true;
		volatile boolean bTaskRuning = true;
		int curProgress = 0;

		@Override
		public void run() {

			while (bTaskRuning) {
				if (bContinuUpdateProgress) {
					// Capped at 98 so the simulated progress never reports completion by itself;
					// after 98 ticks it stays at 98 until endProgress ends the loop.
					if (++curProgress > 98) {
						curProgress = 98;
					}
					notifyProgress(curProgress);
					// Repair runs right after each notify, so the following sleep already uses an
					// interval that reflects the latest gap between mock and real progress.
					repairEstimateProgress();
					try {
						Thread.sleep(currentProgressUpdateInternal);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Only clears the flag; the loop exits once its current sleep finishes, with no further
		 * notify.
		 */
		public void stopUpdate() {
			bTaskRuning = false;
		}

		/**
		 * While paused, the loop keeps checking the flags without notifying. curProgress is kept,
		 * so resumeUpdate continues from the same value.
		 */
		public void pauseUpdate() {
			bContinuUpdateProgress = false;
		}

		public void resumeUpdate() {
			bContinuUpdateProgress = true;
		}
	};

	public void startProgress() {
		progressUpdate.start();
	}

	public void endProgress() {
		progressUpdate.stopUpdate();
	}

	public void pauseProgress() {
		progressUpdate.pauseUpdate();
	}

	public void resumeProgress() {
		progressUpdate.resumeUpdate();
	}

	/**
	 * Computes the cost off the caller's thread through LeRunnable, then sets the tick interval so
	 * the remaining points finish in the estimated time, taking the cost as seconds. Example: a
	 * cost of 80.75 truncates to 80; with currentMockProgress at 20 the interval is 80*1000/80 =
	 * 1000 ms. Because the mock caps at 98, the divisor is at least 2. The result is not clamped
	 * here; repairEstimateProgress clamps it on the next tick. The checksum fields are read, so
	 * set them first.
	 */
	public void estimateProgress() {
		LeRunnable estimateRunable = new LeRunnable(new Runnable() {

			@Override
			public void run() {
				int taskCostTime = (int) computeSyncCost();
				estimateProgressUpdateInternal = taskCostTime * 1000
						/ (100 - currentMockProgress);
				currentProgressUpdateInternal = estimateProgressUpdateInternal;
			}
		}, "estimateProgress");
		estimateRunable.start(1);
	}

	private float computeSyncCost() {
		return computeBackupCost() + computeRestoreCost();
	}

	private float computeBackupCost() {
		return BackupCostBaseline.computeBackupCost(getBackupContact(),
				getBackupPortrait());
	}

	/**
	 * Contacts counted toward backup cost; 0 when no contact checksum is set. A sync type of 1
	 * uses the DAO's total of local contacts. Otherwise the CONTACT_SYNC_RULE setting (default 0)
	 * decides: rule 1 sums all six C and S lists, rule 2 counts nothing, and any other value sums
	 * only the three C lists.
	 */
	private int getBackupContact() {
		int contactNum = 0;
		if (contactChecksum != null) {
			if (contactChecksum.getSyncType() == 1) {
				contactNum = contactDao.queryLocalContactNumber();
			} else {
				int syncRule = SettingTools.readInt(
						"CONTACT_SYNC_RULE", 0);
				switch (syncRule) {
				case 1:
					contactNum = contactChecksum.getContactCAdd().size()
							+ contactChecksum.getContactCDiff().size()
							+ contactChecksum.getContactCDel().size()
							+ contactChecksum.getContactSAdd().size()
							+ contactChecksum.getContactSDiff().size()
							+ contactChecksum.getContactSDel().size();
					break;
				case 2:
					contactNum = 0;
					break;
				default:
					contactNum = contactChecksum.getContactCAdd().size()
							+ contactChecksum.getContactCDiff().size()
							+ contactChecksum.getContactCDel().size();
				}
			}
		}
		return contactNum;
	}

	/**
	 * Portrait counterpart of getBackupContact under the same setting: rule 1 adds both C lists
	 * plus the S diff and delete entries, rule 2 gives 0, and other rules count only the C diff
	 * and add entries.
	 */
	private int getBackupPortrait() {
		int portraitNum = 0;
		if (portraitChecksum != null) {
			int syncRule = SettingTools.readInt(
					"CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 1:
				portraitNum = portraitChecksum.getPortraitCDiff().size()
						+ portraitChecksum.getPortraitCAdd().size()
						+ portraitChecksum.getPortraitSDiff().length()
						+ portraitChecksum.getPortraitSDel().size();
				break;
			case 2:
				portraitNum = 0;
				break;
			default:
				portraitNum = portraitChecksum.getPortraitCDiff().size()
						+ portraitChecksum.getPortraitCAdd().size();
			}
		}
		return portraitNum;
	}

	private float computeRestoreCost() {
		return RestoreCostBaseline.computeBackupCost(getRestoreContact(),
				getRestorePortrait());
	}

	/**
	 * Mirror of the backup counts for restore: rule 1 gives 0, rule 2 sums all six lists, and any
	 * other rule sums the three S lists. The sync type is not consulted here.
	 */
	private int getRestoreContact() {
		int contactNum = 0;
		if (contactChecksum != null) {
			int syncRule = SettingTools.readInt(
					"CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 1:
				break;
			case 2:
				contactNum = contactChecksum.getContactSAdd().size()
						+ contactChecksum.getContactSDiff().size()
						+ contactChecksum.getContactSDel().size()
						+ contactChecksum.getContactCAdd().size()
						+ contactChecksum.getContactCDiff().size()
						+ contactChecksum.getContactCDel().size();
				break;
			default:
				contactNum = contactChecksum.getContactSAdd().size()
						+ contactChecksum.getContactSDiff().size()
						+ contactChecksum.getContactSDel().size();
			}
		}
		return contactNum;
	}

	/**
	 * Each portrait list here counts as 0 when null. Rule 1 gives 0, rule 2 adds C diff, S diff
	 * and S add, and other rules add S diff and S add.
	 */
	private int getRestorePortrait() {
		int portraitNum = 0;
		if (portraitChecksum != null) {
			int syncRule = SettingTools.readInt(
					"CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 1:
				break;
			case 2:
				int localPortraitDiffNum = portraitChecksum.getPortraitCDiff() == null ? 0
						: portraitChecksum.getPortraitCDiff().size();
				int remotePortraitDiffNum = portraitChecksum.getPortraitSDiff() == null ? 0
						: portraitChecksum.getPortraitSDiff().length();
				portraitNum = localPortraitDiffNum
						+ remotePortraitDiffNum
						+ (portraitChecksum.getPortraitSAdd() == null ? 0 : portraitChecksum
								.getPortraitSAdd().length());
				break;
			default:
				portraitNum = (portraitChecksum.getPortraitSDiff() == null ? 0
						: portraitChecksum.getPortraitSDiff().length())
						+ (portraitChecksum.getPortraitSAdd() == null ? 0
								: portraitChecksum.getPortraitSAdd().length());
			}
		}
		return portraitNum;
	}

	/**
	 * Slows the mock when it runs more than 10 points ahead of the real task and speeds it up when
	 * it falls more than 10 behind, then clamps the result. Example: interval 1000, mock 40 and
	 * task 25 give a gap of 15, so 1600 ms. With interval 300, mock 10 and task 30, the gap is
	 * -20, giving -100, which is clamped to 200.
	 */
	private void repairEstimateProgress() {
		int repairedProgressUpdateInternal = currentProgressUpdateInternal;
		if (currentMockProgress - currentTaskProgress > 10) {
			repairedProgressUpdateInternal += STEP_PROGRESS_UPDATE_INTERNAL_INCREASE;

		} else if (currentMockProgress - currentTaskProgress < -10) {
			repairedProgressUpdateInternal -= STEP_PROGRESS_UPDATE_INTERNAL_DECREASE;
		}

		if (repairedProgressUpdateInternal > MAX_PROGRESS_UPDATE_INTERNAL) {
			repairedProgressUpdateInternal = MAX_PROGRESS_UPDATE_INTERNAL;
		} else if (repairedProgressUpdateInternal < MIN_PROGRESS_UPDATE_INTERNAL) {
			repairedProgressUpdateInternal = MIN_PROGRESS_UPDATE_INTERNAL;
		}
		currentProgressUpdateInternal = repairedProgressUpdateInternal;
	}

	public SyncChecksumResponse getContactChecksum() {
		return contactChecksum;
	}

	public void setContactChecksum(SyncChecksumResponse contactChecksum) {
		this.contactChecksum = contactChecksum;
	}

	public PhotoChecksumResponse getPortraitChecksum() {
		return portraitChecksum;
	}

	public void setPortraitChecksum(PhotoChecksumResponse portraitChecksum) {
		this.portraitChecksum = portraitChecksum;
	}

	/**
	 * Only records the value; real progress affects the mock solely through repairEstimateProgress
	 * on the next tick.
	 */
	public void onTaskUpdateProgress(int progress) {
		currentTaskProgress = progress;
	}

	/**
	 * Called by the update thread on every tick; the listener always receives 100 as the total.
	 */
	public void notifyProgress(int progress) {
		currentMockProgress = progress;
		if (mockProgressListener != null) {
			mockProgressListener.onMockProgress(progress, 100);
		}
	}

	private static class BackupCostBaseline {

		private final static float contactBaseCost = 8f;
		private final static float contactStepCost = 0.45f;
		private final static int CONTACT_COST_STEP_SIZE = 100;
		private final static float onePortraitCost = 2.2f;

		/**
		 * A fixed base, plus a step cost per started block of 100 contacts (integer division),
		 * plus a cost per portrait; 0 when both counts are non-positive. Example: 250 contacts and
		 * 10 portraits give 8 + 3*0.45 + 10*2.2 = 31.35.
		 */
		public static float computeBackupCost(int contactNum, int portraitNum) {
			if (contactNum <= 0 && portraitNum <= 0) {
				return 0;
			}
			float contactCost = contactNum > 0 ? (contactNum
					/ CONTACT_COST_STEP_SIZE + 1)
					* contactStepCost
					: 0;
			float portraitCost = portraitNum > 0 ? portraitNum
					* onePortraitCost : 0;
			return contactBaseCost + contactCost + portraitCost;
		}
	}

	private static class RestoreCostBaseline {
		private final static float contactBaseCost = 17f;
		private final static float contactStepCost = 4.8f;
		private final static int CONTACT_COST_STEP_SIZE = 100;
		private final static float onePortraitCost = 1.8f;

		/**
		 * Same formula as the backup baseline with heavier contact costs. Example: 250 contacts
		 * and 10 portraits give 17 + 3*4.8 + 10*1.8 = 49.4.
		 */
		public static float computeBackupCost(int contactNum, int portraitNum) {
			if (contactNum <= 0 && portraitNum <= 0) {
				return 0;
			}
			float contactCost = contactNum > 0 ? (contactNum
					/ CONTACT_COST_STEP_SIZE + 1)
					* contactStepCost
					: 0;
			float portraitCost = portraitNum > 0 ? portraitNum
					* onePortraitCost : 0;
			return contactBaseCost + contactCost + portraitCost;
		}
	}

	/**
	 * Called on the update thread for each tick, not on the thread that created the mocker.
	 */
	public interface MockProgressListener {
		public void onMockProgress(int current, int total);
	}
}
