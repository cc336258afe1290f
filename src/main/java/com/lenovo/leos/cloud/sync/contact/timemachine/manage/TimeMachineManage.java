/*
 * Declares three CloudTimeMachine operations: listing all entries, which may throw an
 * authorization or I/O exception, restoring a given entry and creating one, the last two returning
 * a success flag.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.manage;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.contact.timemachine.entity.CloudTimeMachine;

import java.io.IOException;
import java.util.List;

public interface TimeMachineManage {
	
	
	public  List<CloudTimeMachine>  queryAllCloudData() throws STAuthorizationException,IOException;
	public  boolean revertTimemachineForCloud(Context context, CloudTimeMachine cloudTimeMachine);
	public boolean createTimemachineForCloud(Context context);
}
