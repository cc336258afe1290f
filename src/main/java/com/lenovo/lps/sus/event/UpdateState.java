/*
 * Holds an update action plus an integer index, and converts the action to and from its enum
 * ordinal, for example for storage as an int.
 */
package com.lenovo.lps.sus.event;

public class UpdateState {
	public int actionIndex = 0;
	public UpdateAction action = UpdateAction.UPDATEACTION_NORMAL;
	
	/**
	 * Only the NORMAL and NEWVERPROMPT ordinals are recognized; any other value returns null.
	 */
	public static UpdateAction actionFromOrdinal(int value) {
		if (value == UpdateAction.UPDATEACTION_NORMAL.ordinal()) {
			return UpdateAction.UPDATEACTION_NORMAL;
		} else if (value == UpdateAction.UPDATEACTION_NEWVERPROMPT.ordinal()) {
			return UpdateAction.UPDATEACTION_NEWVERPROMPT;
		} else {
			return null;
		}
	}
	
	/**
	 * Throws NullPointerException if action was set to null through setAction.
	 */
	public int getActionOrdinal() {
		return action.ordinal();
	}
	
	/**
	 * Unlike actionFromOrdinal, an unrecognized ordinal leaves the current action unchanged.
	 */
	public void setActionFromOrdinal(int value) {
		if (value == UpdateAction.UPDATEACTION_NORMAL.ordinal()) {
			action = UpdateAction.UPDATEACTION_NORMAL;
		} else if (value == UpdateAction.UPDATEACTION_NEWVERPROMPT.ordinal()) {
			action = UpdateAction.UPDATEACTION_NEWVERPROMPT;
		}
	}

	public void setAction(UpdateAction action) {
		this.action = action;
	}

	public UpdateAction getAction() {
		return action;
	}

	public void setActionIndex(int actionIndex) {
		this.actionIndex = actionIndex;
	}

	public int getActionIndex() {
		return actionIndex;
	}
}
