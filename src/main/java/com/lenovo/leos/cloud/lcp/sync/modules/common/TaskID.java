package com.lenovo.leos.cloud.lcp.sync.modules.common;

/**
 * Identifies a task by kind (backup, restore, sync) and module. Ids of different kinds for the
 * same module share one value, so dispatchers that compare by getValue treat them as one module.
 */
public interface TaskID {

	int getValue();

	enum BackupTaskID implements TaskID {
		CONTACT(Values.CONTACT), SMS(Values.SMS), CALLLOG(Values.CALLLOG), MMS(Values.MMS), APP(Values.APP),
		PHOTO(Values.PHOTO), CALENDAR(Values.CALENDAR), SETTING(Values.SETTING), DOC(Values.DOC),
		REPLACEMENT(Values.REPLACEMENT), SMS_ITEM(Values.SMS_ITEM), SMS_GROUP(Values.SMS_GROUP),
		RECOVER(Values.RECOVER);

		private final int value;

		BackupTaskID(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	enum RestoreTaskID implements TaskID {
		CONTACT(Values.CONTACT), SMS(Values.SMS), CALLLOG(Values.CALLLOG), MMS(Values.MMS), APP(Values.APP),
		PHOTO(Values.PHOTO), CALENDAR(Values.CALENDAR), SETTING(Values.SETTING), DOC(Values.DOC),
		REPLACEMENT(Values.REPLACEMENT), SMS_ITEM(Values.SMS_ITEM), SMS_GROUP(Values.SMS_GROUP),
		RECOVER(Values.RECOVER);

		private final int value;

		RestoreTaskID(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	enum SyncTaskID implements TaskID {
		CONTACT(Values.CONTACT), CALENDAR(Values.CALENDAR), WIFICONF(Values.WIFICONF), BOOKMARK(Values.BOOKMARK);

		private final int value;

		SyncTaskID(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	/** Module values shared by the three kinds of id. */
	final class Values {
		static final int CONTACT = 1;
		static final int SMS = 2;
		static final int CALLLOG = 3;
		static final int MMS = 4;
		static final int APP = 5;
		static final int PHOTO = 6;
		static final int CALENDAR = 7;
		static final int SETTING = 8;
		static final int DOC = 9;
		static final int REPLACEMENT = 10;
		static final int WIFICONF = 11;
		static final int BOOKMARK = 12;
		static final int SMS_ITEM = 13;
		static final int SMS_GROUP = 14;
		static final int RECOVER = 15;

		private Values() {
		}
	}
}
