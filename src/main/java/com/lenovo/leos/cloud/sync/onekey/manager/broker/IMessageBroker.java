/*
 * Contract for reporting one-key progress, a finished module and the end of the whole run.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.broker;

import android.os.Bundle;

public interface IMessageBroker {
	
	public void sendProgressMessage(Bundle bundle);
	
	public void sendFinishMessage(Bundle bundle);
	
	public void sendAllFinishMessage(Bundle bundle);

}
