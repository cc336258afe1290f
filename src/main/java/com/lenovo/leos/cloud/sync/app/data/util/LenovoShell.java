/*
 * Runs shell commands through a root shell that is obtained lazily from NacShellCommand, and
 * collects their output through files. Each run redirects stdout to result<threadId>.txt in the
 * cache directory of the Context given to setGaldevioContext. It then adds a command that writes 0
 * and the exit status to a matching .exit file, and polls that file until it has content and its
 * size settles. The marker is parsed into the exit code, the output is read only when the marker
 * is well formed, and both files are deleted before a CommandResult is returned.
 * setGaldevioContext has to be called before any run or root lookup, since both use the context.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import galdevio.nac.NacShellCommand;

public class LenovoShell extends Shell {
    public static final String TAG = "LenovoShell";
    /**
     * Null until a root shell is obtained. While acquisition fails it stays null and is retried on
     * each access.
     */
    private NacShellCommand nacShellCommand;

    private Context context;
    
    @Override
    public CommandResult runWaitFor(String command) throws IOException {
        CommandResult result = null;
        boolean isMkdir = true;
        // Without a root shell the result is null, not a failed CommandResult.
        if (getShellCommand() == null) {
            result = null;
        } else {
            File resultFile = null;
            File resultCodeFile = null;
            boolean isExecuteSuccess = false;
            String resultString = null;
            // The name carries the thread id, so callers on different threads do not share output
            // files. One thread reuses the same pair of files each time.
            String outputFilePath = context.getCacheDir().getPath() + "/result"
                    + Thread.currentThread().getId()+".txt";

           resultFile = new File(outputFilePath);
            resultCodeFile = new File(outputFilePath + ".exit");
            resultCodeFile.getParentFile().mkdirs();
            // A single > overwrites the file, so stale output from an earlier run needs no
            // deleting first.
            String newCommand = command + " > " + outputFilePath;
            String exitFile = outputFilePath + ".exit";
            resultCodeFile.delete();
            // Delete-then-create leaves an empty marker file, so the wait below sees size 0 until
            // the finishing echo writes to it.
            isMkdir = resultCodeFile.createNewFile();
            // The end mark 0, then the command's exit status.
            String finishCommand = "echo 0 $? > " + exitFile;
            getShellCommand().addCommand(newCommand).addCommand(finishCommand)
                    .asyncExec().waitResponse(1000);
            // If the marker could not be created, code 0 with empty output is returned without
            // waiting for the commands.
            if (!isMkdir)
                return new CommandResult(0, "", null);
            waitUtilCommandComplete(resultCodeFile, 1000);
            String exitCode = "";
            if (resultCodeFile.exists()) {
                exitCode = StreamUtil.read(new FileInputStream(resultCodeFile)).trim();
                
                // A marker such as "0 1" counts as complete, and the text after its first two
                // characters becomes the exit code, here 1. Success therefore means the marker was
                // complete, not that the status was zero.
                if (exitCode.startsWith("0 "))
                    isExecuteSuccess = true;
            }
            if (isExecuteSuccess) {
                resultString = StreamUtil.read(new FileInputStream(resultFile));
            }
            resultCodeFile.delete();
            resultFile.delete();
            // Exit code and output are both null when the marker is missing or malformed.
            result =  new CommandResult(isExecuteSuccess ? Integer.valueOf(exitCode.substring(2)) : null, resultString,null);

        }
        return result;
    }

    @Override
    public CommandResult runWaitFor(List<String> commands) throws IOException {
        CommandResult result = null;
        if (getShellCommand() == null)
            return null;
        boolean isMkdir = true;

        File resultFile = null;
        File resultCodeFile = null;
        boolean isExecuteSuccess = false;
        String resultString = null;
        String outputFilePath = context.getCacheDir().getPath() + "/result"
                + Thread.currentThread().getId() + ".txt";

        resultFile = new File(outputFilePath);
        resultCodeFile = new File(outputFilePath + ".exit");
        resultCodeFile.getParentFile().mkdirs();
        String exitFile = outputFilePath + ".exit";
        resultCodeFile.delete();
        isMkdir = resultCodeFile.createNewFile();
        // The output file is deleted first because every command below appends with >>. This
        // collects the output of all the commands, in order, in one file.
        resultFile.delete();
        for (String command : commands){
            String newCommand = command + " >> " + outputFilePath;

            getShellCommand().addCommand(newCommand);
        }

        // The end mark 0, then the last command's exit status.
        String finishCommand = "echo 0 $? > " + exitFile;
        getShellCommand().addCommand(finishCommand).asyncExec().waitResponse(1000);
        if (!isMkdir)
            return new CommandResult(0, "", null);
        waitUtilCommandComplete(resultCodeFile, 1000);
        String exitCode = "";
        if (resultCodeFile.exists()) {
            exitCode = StreamUtil.read(new FileInputStream(resultCodeFile)).trim();

            if (exitCode.startsWith("0 "))
                isExecuteSuccess = true;
        }
        if (isExecuteSuccess) {
            resultString = StreamUtil.read(new FileInputStream(resultFile));
        }
        resultCodeFile.delete();
        resultFile.delete();
        result = new CommandResult(isExecuteSuccess ? Integer.valueOf(exitCode.substring(2)) : null, resultString, null);

        return result;
    }

    @Override
    public boolean shellUsable() {
        // Calling this may trigger root acquisition through getShellCommand.
        return getShellCommand() != null;
    }

    public NacShellCommand getShellCommand() {
        if (nacShellCommand == null)
            tryRoot();
        return nacShellCommand;
    }

    private void tryRoot() {
        NacShellCommand nac = NacShellCommand.getNacShellCommandInstance(context);
        if (nac != null)
            nacShellCommand = nac;
    }

    public void setGaldevioContext(Context context) {
        this.context = context;
    }

    /**
     * Wait until the output file has content and its size stays unchanged for about the given
     * time; an empty file is waited on for at most 9000 such steps (15 minutes for 1000 ms)
     * 
     * @param outputFile file to watch
     * @param millisecond time without size changes
     */
    private void waitUtilCommandComplete(File outputFile, long millisecond) {
        long oldSize = 0;
        // Polls ten times per period, so 1000 ms means a check every 100 ms. Ten unchanged
        // non-empty readings, about one second, end the wait.
        long waitTime = millisecond / 10;
        int maxCount = 10;
        int currentCount = 0;
        int emptyCount = 0;
        while (true) {
            long newSize = 0;
            if (outputFile.exists())
                newSize = outputFile.length();
            // While the file is empty, the stability count is reset. After 9000 empty polls, size
            // 0 counts as unchanged, and the loop ends after ten more polls.
            if (newSize == 0 && ++emptyCount < 9000)
                currentCount = 0;
            else if (oldSize == newSize)
                currentCount++;
            else
                currentCount = 0;
            if (currentCount == maxCount)
                break;
            else {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            oldSize = newSize;
        }
    }

}
