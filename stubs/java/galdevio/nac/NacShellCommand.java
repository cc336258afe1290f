/* Stand-in for the older name of the ROM root-shell command queue (galdevio): the app's old
   app-data shell queues lines, runs them and waits; the work is done by galdevio.nac.ShellCommand. */
package galdevio.nac;

import android.content.Context;

import java.io.IOException;

/** A root shell command queue: lines added, run without blocking, then waited for. */
public final class NacShellCommand {
    private final ShellCommand command;

    private NacShellCommand(ShellCommand command) {
        this.command = command;
    }

    /** Null when the device gives no root shell. */
    public static NacShellCommand getNacShellCommandInstance(Context context) {
        ShellCommand command = ShellCommand.getNacShellCommandInstance(context);
        return command == null ? null : new NacShellCommand(command);
    }

    public NacShellCommand addCommand(String... cmd) {
        command.addCommand(cmd);
        return this;
    }

    /** Sends the queued lines to the shell; their output is read while the caller goes on. */
    public NacShellCommand asyncExec() throws IOException {
        command.exec();
        return this;
    }

    public void waitResponse(long millisecondTimeout) {
        command.waitResponse(millisecondTimeout);
    }
}
