/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.client;

import android.content.Context;

import java.io.IOException;

/** A line-based channel to a root shell. */
public interface ICommandTransport {
    Context getContext();

    void onBeforeExec() throws IOException;

    void onAfterExec() throws IOException;

    /** True when commands must be written to a script file and the script run. */
    boolean onlyAsScriptBatchExec();

    void write(String line) throws IOException;

    void flush() throws IOException;

    /** The next output line; "... Started" and "... Finished" frame the output of one batch. */
    String readLine() throws IOException;

    void destory();
}
