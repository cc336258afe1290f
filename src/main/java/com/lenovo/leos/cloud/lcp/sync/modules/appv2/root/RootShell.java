/*
 * Runs root commands through one interactive su session kept in a static field shared by all
 * instances. The session opens on first use with stderr, minimal logging and a watchdog of
 * Integer.MAX_VALUE; each runWaitFor queues its commands, blocks in waitForIdle, and returns what
 * the callback stored, or exit -1 if no callback ran.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.os.Looper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.libsuperuser.Shell;

import java.util.List;

public class RootShell extends ShellInterface {
	
	private static Shell.Interactive rootSession;
	private static Boolean isRooted;

	private void sendRootCommand() {
		// Queues id, date and a listing of the root directory with a callback that ignores their
		// output; used when the session opens and when openRootShell finds one already open.
		rootSession.addCommand(new String[] { "id", "date", "ls -l /" }, 0, new Shell.OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
			}
		});
	}

	private void openRootShell() {

		if (rootSession != null) {
			this.sendRootCommand();
		} else {
			boolean userRoot = true;
			Shell.Builder builder = new Shell.Builder().useSU().setWantstDerr(userRoot).setWatchdogTimeout(Integer.MAX_VALUE).setMinimalLogging(true);
			rootSession = builder.open(new Shell.OnCommandResultListener() {
				@Override
				public void onCommandResult(int commandCode, int exitCode, List<String> output) {
					sendRootCommand();
				}
			});
		}
	}

	@Override
	public CommandResult runWaitFor(List<String> command) {

		// A one-element array lets the anonymous callback hand its result back; the default -1 is
		// not a success.
		final CommandResult[] result = new CommandResult[] { new CommandResult(-1) };

		if (rootSession == null) {
			this.openRootShell();
		}

		rootSession.addCommand(command, 0, new Shell.OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
				// Only the exit code is kept here; output is logged, not stored.
				result[0] = new CommandResult(exitCode,null, null);

				LogUtil.i("commandCode:" + commandCode + ",exitCode:" + exitCode);
				if(output != null && output.size() > 0)
					LogUtil.i(output.toString());
			}
		});
		// Blocks until the session has no queued work, so the callback has written result[0] or
		// the -1 default remains.
		rootSession.waitForIdle();
		return result[0];
	}

    @Override
    public synchronized boolean shellUsable() {
        if (isRooted == null) {
          // On the main thread false is cached without any su check, and every later call, on any
          // thread, returns that cached value.
          if (Looper.myLooper() == Looper.getMainLooper()) {
            isRooted = false;
            return false;
          }
          isRooted = Shell.SU.available();
          LogUtil.i("Shell.SU is rooted:" + isRooted);
        }
        return isRooted;
    }

    @Override
    public void abort() {
       if (rootSession != null) {
         rootSession.isIdle();
       }
      
    }

    @Override
    public CommandResult runWaitFor(String command)  {
      final CommandResult[] result = new CommandResult[] { new CommandResult(-1) };

      if (rootSession == null) {
          this.openRootShell();
      }

      rootSession.addCommand(new String[] {command}, 0, new Shell.OnCommandResultListener() {
          @Override
          public void onCommandResult(int commandCode, int exitCode, List<String> output) {
              // The single-command form keeps output lines, unlike the list form.
              result[0] = new CommandResult(exitCode,output);

              LogUtil.i("commandCode:" + commandCode + ",exitCode:" + exitCode);
              if(output != null && output.size() > 0)
                  LogUtil.i(output.toString());
          }
      });
      rootSession.waitForIdle();
      return result[0];
    }

}
