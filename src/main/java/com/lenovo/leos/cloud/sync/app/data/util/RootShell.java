/*
 * Runs shell commands with root rights by starting su and writing the commands to its standard
 * input, one per line, followed by exit 0. The run methods only start the process and feed it. The
 * runWaitFor methods then drain stdout and stderr through readOutputs, wait for the exit value and
 * wrap all three in a CommandResult. shellUsable runs id once through this path and keeps the
 * answer in a static field shared by every instance.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import com.lenovo.leos.cloud.sync.app.utils.IOUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Wrapper class to provide Root-Privileges for a Process
 */
public class RootShell extends Shell {
    /**
     * Executed with no arguments, so commands never go on the su command line and reach it only
     * through its stdin.
     */
    private String SHELL = "su";

    /**
     * Runs a single command through su and waits for it to finish.
     */
    @Override
    public CommandResult runWaitFor(String s) {
        Process process = run(s);
        // These stay null when su could not be started, and exit_value also stays null when the
        // wait is interrupted, so callers get a CommandResult built from nulls instead of an
        // exception.
        Integer exit_value = null;
        String stdout = null;
        String stderr = null;

        if (process != null) {
            try {
                // Both streams are read to their end before waiting for the exit, stderr on its
                // own thread, so output larger than the pipe buffer cannot block the command.
                String[] outputs = readOutputs(process);
                stdout = outputs[0];
                stderr = outputs[1];
                exit_value = process.waitFor();
                process.destroy();
            } catch (InterruptedException | NullPointerException ignored) {
            }
        }

        return new CommandResult(exit_value, stdout, stderr);
    }

    /**
     * run command without wait.
     */
    public Process run(String cmd) {
        DataOutputStream toProcess = null;
        Process process;
        try {
            process = Runtime.getRuntime().exec(SHELL);
            toProcess = new DataOutputStream(process.getOutputStream());
            toProcess.writeBytes(cmd + "\n");
            // The trailing exit 0 ends the shell with status 0 once the command before it has run,
            // which lets waitFor in runWaitFor return.
            toProcess.writeBytes("exit 0\n");
            toProcess.flush();
        } catch (Exception e) {
            // Any failure to start su or to write to it, such as su not being found, gives null
            // rather than a half-fed process.
            return null;
        } finally {
            IOUtils.cleanup(toProcess);
        }
        return process;
    }

    /**
     * run command without wait.
     */
    public Process run(List<String> cmds) {
        DataOutputStream toProcess = null;
        Process process;
        try {
            process = Runtime.getRuntime().exec(SHELL);
            toProcess = new DataOutputStream(process.getOutputStream());
            // Commands are written in list order, each on its own line, so later ones run after
            // earlier ones in the same root shell; an empty list sends only exit 0.
            for (String cmd : cmds) {
                toProcess.writeBytes(cmd + "\n");
            }
            toProcess.writeBytes("exit 0\n");
            toProcess.flush();
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.cleanup(toProcess);
        }
        return process;
    }

    private String getStreamLines(InputStream is) {
        String out = null;
        StringBuffer buffer = null;
        DataInputStream dis = new DataInputStream(is);

        try {
            if (dis.available() > 0) {
                buffer = new StringBuffer(dis.readLine());
                while (dis.available() > 0)
                    buffer.append("\n").append(dis.readLine());
            }
            dis.close();
        } catch (Exception ignored) {
        }
        if (buffer != null)
            out = buffer.toString();
        return out;
    }

    private String readStreamLines(InputStream is) {
        StringBuilder buffer = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            // Lines are joined with \n and no trailing separator, so output a\nb\n becomes a\nb; a
            // stream with no lines gives null, not an empty string, and a read error keeps what
            // was read so far.
            while ((line = reader.readLine()) != null) {
                if (buffer == null)
                    buffer = new StringBuilder(line);
                else
                    buffer.append("\n").append(line);
            }
            reader.close();
        } catch (Exception ignored) {
        }
        return buffer == null ? null : buffer.toString();
    }

    /**
     * Reads stdout and stderr to their end, stderr on its own thread, so output larger than the
     * pipe buffer cannot block the command before it exits. Gives {stdout, stderr}.
     */
    private String[] readOutputs(Process process) throws InterruptedException {
        final InputStream errorStream = process.getErrorStream();
        final String[] outputs = new String[2];
        Thread errorReader = new Thread() {
            @Override
            public void run() {
                outputs[1] = readStreamLines(errorStream);
            }
        };
        errorReader.start();
        outputs[0] = readStreamLines(process.getInputStream());
        // join ensures the stderr thread has finished and its write to outputs[1] is visible here;
        // an interrupt while joining reaches runWaitFor, which then returns nulls for all three
        // fields.
        errorReader.join();
        return outputs;
    }

    @Override
    public CommandResult runWaitFor(List<String> cmds) {
        Process process = run(cmds);
        Integer exit_value = null;
        String standardOutput = null;
        String standardError = null;
        if (process != null) {
            try {
                String[] outputs = readOutputs(process);
                standardOutput = outputs[0];
                standardError = outputs[1];
                exit_value = process.waitFor();
                process.destroy();
            } catch (InterruptedException | NullPointerException ignored) {
            }
        }
        return new CommandResult(exit_value, standardOutput, standardError);
    }

    /**
     * Static, so the first id check decides the answer for every RootShell in the process; null
     * means not yet checked.
     */
    private static Boolean isRooted = null;

    @Override
    public boolean shellUsable() {
        if (isRooted == null) {
            CommandResult r = runWaitFor("id");
            isRooted = r.success();
        }
        return isRooted;
    }
}
