/*
 * Contract for posting, removing and cancelling queued task messages and for registering one
 * listener per holder type and task type pair. HolderType carries an index that is combined with
 * the task type to form the routing key.
 */
package com.lenovo.leos.cloud.lcp.msgcenter.inter;

import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.msgcenter.vo.TaskMessage;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

public interface MessageCenter {

	/**
	 * Sends the message to the dispatcher.
	 */
	public int sendMsg(TaskMessage obj);
	public int removeMsg(TaskMessage obj);
	public int cancelAllPendingMsg(int taskType);

	/**
	 * Registers the listener with the dispatcher.
	 */
	public void registerListener(HolderType holderType, TaskHolder.TaskType taskType, ProcessListener processListener);
	public void unRegisterListener(HolderType holderType, TaskHolder.TaskType taskType);
	
	
	enum HolderType {
		
		CONTACT(0),
		SMS(1),
		APP(2),
		PHOTO(3),
		CALLLOG(4),
		FILE(5),
		DEFAULT(6),
        THUMBNAIL(7);
		
		int index;

		public int Index() {
			return index;
		}

		/**
		 * Maps 0 to 5 back to their constants; any other value, 6 and 7 included, gives DEFAULT.
		 */
		public static HolderType getValue(int holderType) {

			switch (holderType) {
			case 0:
				return CONTACT;
			case 1:
				return SMS;
			case 2:
				return APP;
			case 3:
				return PHOTO;
			case 4:
				return CALLLOG;
			case 5:
				return FILE;

			default:
				break;
			}
			return DEFAULT;
		}

		private HolderType(int index) {
			this.index = index;
		}
	}

    /**
     * Milliseconds that MessageCenterImpl waits for its lock in sendMsg, removeMsg and
     * cancelAllPendingMsg.
     */
    public static final int WAITING_TIME = 500;
}
