/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.client;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A root shell process. Each batch is framed by a "Started" line written before it and the end
 * mark ShellCommand writes after it, read back as a "Finished" line.
 */
class SuProcessTransport implements ICommandTransport {
    private static final String END_MARK = "CMD_END_MARK";

    private final Context context;
    private final Process process;
    private final Writer in;
    private final BufferedReader out;

    SuProcessTransport(Context context, String suPath) throws IOException {
        this.context = context;
        this.process = new ProcessBuilder(suPath).redirectErrorStream(true).start();
        this.in = new OutputStreamWriter(process.getOutputStream(), Charset.forName("UTF-8"));
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")));
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onBeforeExec() throws IOException {
        write("echo \"Shell Started\"\n");
    }

    @Override
    public void onAfterExec() throws IOException {
        flush();
    }

    @Override
    public boolean onlyAsScriptBatchExec() {
        return false;
    }

    @Override
    public synchronized void write(String line) throws IOException {
        in.write(line);
    }

    @Override
    public synchronized void flush() throws IOException {
        in.flush();
    }

    @Override
    public String readLine() throws IOException {
        String line = out.readLine();
        if (line == null) {
            throw new IOException("root shell closed");
        }
        return END_MARK.equals(line.trim()) ? "Shell Finished" : line;
    }

    @Override
    public void destory() {
        process.destroy();
    }
}
