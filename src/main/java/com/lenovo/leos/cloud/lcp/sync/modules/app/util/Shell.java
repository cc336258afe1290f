/*
 * Abstract shell contract: callers check shellUsable for a context, then pass one command or a
 * list to runWaitFor, which returns a CommandResult and may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.CommandResult;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public abstract class Shell {

	
	  public abstract boolean shellUsable(Context context) ;
	  
	  public abstract CommandResult runWaitFor(Context context, String command) throws IOException;
	  
	  public abstract CommandResult runWaitFor(Context context, List<String> commands) throws IOException ;
}
