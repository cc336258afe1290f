package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.CommandResult;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import galdevio.app.GaldevioContext;

public final class RootUtils {
	private static LenovoShell lenovoShell;
	private static RootShell rootShell;
	private static GaldevioContext galdevioContext;

    private RootUtils() {
        // prevent creation
    }

    /**
     * Prefers the root shell over the Lenovo shell and returns null when neither is usable.
     */
    public static Shell getShell(Context context) {
        if (isRooted(context)) {
        	if (rootShell.shellUsable(context)) {
        		return rootShell;
        	}
        	if (lenovoShell.shellUsable(context)) {
        		return lenovoShell;
        	}
        }
        return null;
    }
    
    /**
     * Creates both shells once, on the first call, and gives the Lenovo shell whatever galdevio
     * context is set at that moment. Later setGaldevioContext calls do not reach it. Synchronized
     * so only one pair is ever created.
     */
    public static synchronized boolean isRooted(Context context) {
        if(rootShell == null) {
        	rootShell = new RootShell();
        }
        if (lenovoShell == null) {
        	lenovoShell = new LenovoShell();
        	lenovoShell.setGaldevioContext(galdevioContext);
        }
        return rootShell.shellUsable(context) || lenovoShell.shellUsable(context);
    }

    /**
     * Runs nothing and returns false when no shell is usable.
     */
    public static boolean runRootCommand(Context context, String cmd) throws IOException{
    	if (isRooted(context)) {
    		CommandResult result = getShell(context).runWaitFor(context, cmd);
    		return result.success();
    	}else{
    		return false;
    	}
    }
    
    public static boolean runRootCommands(Context context, List<String> cmds) throws IOException{
    	if (isRooted(context)) {
    		CommandResult result = getShell(context).runWaitFor(context, cmds);
    		return result.success();
    	}else{
    		return false;
    	}
    }
	
	/**
	 * Takes effect only if called before the first isRooted call.
	 */
	public static void setGaldevioContext(GaldevioContext context){
		galdevioContext = context;
	}

}
