/*
 * Chooses between the su-based shell and a second shell, both kept in static fields and created on
 * first use, and prefers the su one. The run helpers send commands to whichever shell is usable
 * and report false or null when neither is.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class RootUtils {
    private static final String TAG = "RootUtils";
    private static Context context;
    public static LenovoShell lenovoShell;
    public static RootShell rootShell;

    /**
     * Both shells are created lazily on first call; setGaldevioContext must run before then, since
     * LenovoShell receives the context only here.
     */
    public static boolean isRooted(){
        if (rootShell == null)
            rootShell = new RootShell();
        if (lenovoShell == null) {
            lenovoShell = new LenovoShell();
            lenovoShell.setGaldevioContext(context);
        }
        // || stops after a usable su shell, so the second shell is only checked when su fails.
        return rootShell.shellUsable() || lenovoShell.shellUsable();
    }

    public static Shell getShell() {
        if (isRooted()) {
            if (rootShell.shellUsable())
                return rootShell;
            else if (lenovoShell.shellUsable())
                return lenovoShell;
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public static String runRootCommandForResult(String command) throws IOException {
        String standardOutput = null;
        if (isRooted()) {
            // Returns stdout only, so stderr and the exit value are dropped; the result is null
            // when no shell is usable.
            CommandResult cr = getShell().runWaitFor(command);
            standardOutput = cr.standardOutput;
        }
        return standardOutput;
    }

    public static boolean runRootCommand(String command) throws IOException {
        boolean rc = false;
        if (isRooted()) {
            CommandResult cr = getShell().runWaitFor(command);
            rc = cr.success();
        }
        return rc;
    }

    public static boolean runRootCommands(List<String> commands) throws IOException{
        boolean rc = false;
        if (isRooted()) {
            CommandResult cr = getShell().runWaitFor(commands);
            rc = cr.success();
        }
        return rc;
    }

    /**
     * Only a shell created after this call gets the context; an already created second shell keeps
     * the one it was given.
     */
    public static void setGaldevioContext(Context c){
        context = c;
    }


}
