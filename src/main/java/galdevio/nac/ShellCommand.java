/*
 * Runs queued shell lines over a root command transport and feeds the shell's output back through
 * a callback. Callers chain addCommand, optionally set a callback, call exec and then
 * waitResponse. exec writes the lines either one by one, followed by an echoed end mark, or into a
 * temporary executable script that the shell is told to start in the background. exec then submits
 * a reader task to a shared executor; the task reads transport lines until one ends in "Finished"
 * and then destroys the transport. The queue, the error flag and the pending Future are fields of
 * the single process-wide instance.
 */
package galdevio.nac;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import galdevio.nac.client.ExecutorManager;
import galdevio.nac.client.ICommandTransport;
import galdevio.nac.client.TransportFactory;
import galdevio.nac.utils.AndroidApplicationPath;
import galdevio.nac.utils.DebugConfig;
import galdevio.nac.utils.ReflectClass;

public final class ShellCommand {

    /**
     * Receives every output line that is not a Started/Finished marker, tagged with the id given
     * to exec.
     */
    public static interface ShellCommandResponse {
        public void onShellCommandResponse(int waitingId, String line);
    }

    /**
     * The start and finish notifications reach a callback only when it implements this subtype,
     * which is checked with instanceof.
     */
    public static interface ShellCommandResponseEx extends ShellCommandResponse {
        public void onShellCommandResponseStarted(int waitingId);
        public void onShellCommandResponseFinished(int waitingId);
    }

    private static final String TAG = "galdevio-nac";
    private static final String CMD_END_MARK = "CMD_END_MARK";
    /**
     * Built lazily under the class lock. It stays null while no root transport is available, so
     * each later call retries.
     */
    private static ShellCommand mInstance = null;
    private final ICommandTransport mTransport;

    /**
     * Each entry is one complete command line that ends in a newline, as built by addCommand.
     */
    private final ArrayList<String> mCommand = new ArrayList<String>();
    /**
     * Script files made in batch mode; they are deleted only in finalize, and a failed delete is
     * only logged.
     */
    private final ArrayList<File> mTempFiles = new ArrayList<File>();
    /**
     * Set when exec hits an IOException; the reader task checks it before and during reading and
     * stops when it is set.
     */
    private final AtomicBoolean mExecError = new AtomicBoolean(false);
    private static final boolean DEBUG = DebugConfig.isDebugable();

    private ShellCommand(ICommandTransport nacTransport) {
        mTransport = nacTransport;
    }

    /**
     * May return null. Once an instance exists, it is returned for every later context, and the
     * transport from the first call is kept.
     */
    public static ShellCommand getNacShellCommandInstance(Context context) {
        synchronized (ShellCommand.class) {
            if(mInstance == null) {
                ICommandTransport t = TransportFactory.getRootTransport(context);
                if(t != null) {
                    mInstance = new ShellCommand(t);
                }
            }
            return mInstance;
        }
    }

    private ShellCommand(ICommandTransport nacTransport, String ... cmd) {
        this(nacTransport);
        addCommand(cmd);
    }

    @Override
    protected void finalize() throws Throwable {
        // Delete temporary files when no longer needed
        for(File f : mTempFiles) {
            if(!f.delete()) {
                Log.w(TAG, "Remove File Failed [" + f.getAbsolutePath() + "]");
            }
        }
        mTempFiles.clear();
        super.finalize();
    }

    /**
     * Joins the arguments with a trailing space after each one and ends the line with a newline,
     * so ("ls", "-l") is queued as "ls -l \n". Null or empty varargs are ignored, and the builder
     * is returned for chaining.
     */
    public ShellCommand addCommand(String ... cmd) {
        if(cmd == null || cmd.length == 0 ) {
            return this;
        }
        StringBuffer cmdLine = new StringBuffer();
        for(int i=0; i<cmd.length; i++) {
            cmdLine.append(cmd[i]);
            cmdLine.append(' ');
        }
        cmdLine.append('\n');
        synchronized(mCommand) {
            mCommand.add(cmdLine.toString());
        }
        return this;
    }

    /**
     * Read on the executor thread by the reader task, so it has to be set before exec for lines to
     * be delivered.
     */
    private ShellCommandResponse mResponseCallback = null;
    public void setResponseCallBack(ShellCommandResponse callback) {
        mResponseCallback = callback;
    }

    private void destroyTransport() {
        if(mTransport != null) {
            mTransport.destory();
        }
    }

    /**
     * Runs with waiting id -1, then blocks until the reader task completes.
     */
    public ShellCommand syncExec() throws IOException {
        exec();
        waitResponse(0L);
        return this;
    }

    public ShellCommand exec() throws IOException {
        return exec(-1);
    }


    /**
     * True only when every queued entry is empty, which includes an empty queue; the warning is
     * logged in that case.
     */
    private boolean isEmptyCommand() {
        boolean isEmpty = true;
        if(mCommand != null) {
            synchronized (mCommand) {
                for(String cmd : mCommand) {
                    if(!TextUtils.isEmpty(cmd)) {
                        isEmpty = false;
                        break;
                    }
                }
            }
        }

        if(isEmpty) {
            Log.w(TAG, "Ignore: No any commands to execute");
        }

        return isEmpty;
    }

    /**
     * Does nothing, and submits no task, when the queue is empty or there is no transport, so a
     * following waitResponse returns at once. The transport lock is taken before the queue lock.
     * On IOException the error flag is set, the transport is destroyed and the exception is
     * rethrown; the queue is then kept and no reader is started. The queue is cleared only after
     * onAfterExec succeeds. After that the waiting id is stored and a new Future replaces any
     * earlier one.
     */
    public ShellCommand exec(int waitingId) throws IOException {
        if(!isEmptyCommand() && mTransport != null) {
            synchronized (mTransport) {
              synchronized (mCommand) {
                mExecError.set(false);
                try {
                    mTransport.onBeforeExec();
                    if (mTransport.onlyAsScriptBatchExec()) {
                        execAsScriptBatch(waitingId);
                    } else {
                        execCmdByCmd(waitingId);
                    }
                    mTransport.flush();
                    mTransport.onAfterExec();
                } catch(IOException e) {
                    mExecError.set(true);
                    destroyTransport();
                    throw e;
                }
                mCommand.clear();
              }
            }

            mResponseWaitingId = waitingId;
            mResponseWaitter = ExecutorManager.getExecutor().submit(mResponseTask);
        }
        return this;

    }

    /**
     * Entries that start with "exit" are skipped. The echoed end mark is written after every other
     * command in the same locked pass.
     */
    private void execCmdByCmd(int waitingId) throws IOException {
        synchronized (mCommand) {
            for(String cmd : mCommand) {
                if(cmd.startsWith("exit")) {
                    continue;
                }

                mTransport.write(cmd);
            }
            mTransport.write("echo \"" + CMD_END_MARK +"\" \n");
        }
    }

    /**
     * Returns null if createTempFile fails. If the reflective calls fail, the file is still
     * returned, without the permission changes. The arguments (true, false) set the flag for all
     * users and not only for the owner.
     */
    private File createTempExecutableFile(String prefix, String postfix, File directory) {
        File tmpFile = null;
        try {
            Class<File> cls = File.class;
            tmpFile = File.createTempFile(prefix, postfix, directory);
            final ReflectClass tmpClass = new ReflectClass(cls, tmpFile);
            final Class<?>[] paramTypes = new Class<?>[] {
                    Boolean.TYPE, Boolean.TYPE
            };

            tmpClass.invoke("setExecutable", paramTypes, true, false);
            tmpClass.invoke("setReadable", paramTypes, true, false);
        } catch (IOException e) {
            Log.w(TAG, "createTempFile Failed: " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, "createTempFile Failed: " + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.w(TAG, "createTempFile Failed: " + e.getLocalizedMessage());
        }
        return tmpFile;
    }

    /**
     * If no temp file can be made, nothing is written to the transport, but exec still flushes and
     * clears the queue. Commands starting with "exit" are left out of the script. The trailing "
     * &" makes the shell run the script in the background, and no end mark is echoed in this mode.
     */
    private ShellCommand execAsScriptBatch(int waitingId) throws IOException {
        if(mCommand == null || mTransport == null) {
            return null;
        }

        AndroidApplicationPath path = new AndroidApplicationPath(mTransport.getContext());
        File tmpFile = createTempExecutableFile("galdevio", ".cmds", path.getPackageCacheDir());
        if(tmpFile == null) {
            return this;
        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(tmpFile));
            synchronized(mCommand) {
                for (String cmd : mCommand) {
                    if(cmd.startsWith("exit")) {
                        continue;
                    }
                    bw.write(cmd);
                    if (DEBUG) {
                        Log.i(TAG, "=> " + cmd);
                    }
                }
            }
            bw.flush();
        } finally {
            if(bw != null) {
                bw.close();
            }
        }

        mTransport.write(tmpFile.getAbsolutePath() + " & \n");
        mTempFiles.add(tmpFile);
        return this;
    }

    /**
     * Future of the latest exec; it stays null when exec submitted nothing or when waitResponse
     * has already consumed it.
     */
    private Future<Boolean> mResponseWaitter = null;
    /**
     * Id passed to every callback for the current run; -1 when none is pending.
     */
    private int mResponseWaitingId = -1;

    public void waitResponse() {
        waitResponse(-1);
    }

    public void waitResponse(long millisecondTimeout) {
        waitResponse(-1, millisecondTimeout);
    }

    public void waitResponse(int waitingId) {
        waitResponse(waitingId, 500L);
    }

    /**
     * Errors are logged, not thrown, and leave the result false. Afterwards the Future and waiting
     * id are reset, so a second call returns at once; an interrupt keeps them and is re-asserted.
     */
    public void waitResponse(int waitingId, long millisecondTimeout) {
        boolean result = false;
        if (mResponseWaitter != null) {
            try {
                // Blocks with no time limit until the reader task ends.
                Boolean booleanVal = mResponseWaitter.get();
                result = booleanVal.booleanValue();
            } catch (InterruptedException e) {
                Log.w(TAG, "===> ShellCommand Wait Response error: [" + e.getLocalizedMessage() + "]");
                if (DEBUG) {
                    e.printStackTrace();
                }
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                Log.w(TAG, "===> ShellCommand Wait Response error: [" + e.getLocalizedMessage() + "]");
                if (DEBUG) {
                    e.printStackTrace();
                }
            }

            mResponseWaitter = null;
            mResponseWaitingId = -1;
        }
        if (DEBUG) {
            Log.i(TAG, "===> ShellCommand returned from Wait Response[" + result + "]");
        }
    }
    
    /**
     * A null return, either from the transport or because there is no transport, makes the reader
     * yield and poll again.
     */
    private String readCommandResponse() throws IOException {
        if(mTransport != null) {
            return mTransport.readLine();
        }
        return null;
    }

    public boolean hasExecError() {
        return mExecError.get();
    }

    private void destoryForSocketResponseIOStream() {
        if(mTransport != null) {
            mTransport.destory();
        }
    }

    /**
     * A single Callable instance is resubmitted on every exec, so its mSuccess field is shared
     * across runs.
     */
    private final Callable<Boolean> mResponseTask = new Callable<Boolean>() {

        private boolean mSuccess = false;

        @Override
        public Boolean call() throws Exception {
            // If exec failed, this returns false before the try block, so the finished callback is
            // not sent.
            mSuccess = false;
            if (hasExecError()) {
                return mSuccess;
            }

            try {
                handleSocketCommandResponse();
                mSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                // This runs whether reading ended normally or through IOException or
                // NullPointerException, so an Ex callback always gets the finished notice once
                // reading has started.
                if (DEBUG) {
                    Log.i(TAG, "[ShellCommand] Response End");
                    Log.i(TAG, "[ShellCommand] Shell command task finished");
                }
                shellCommandResponseFinished(mResponseWaitingId);
            }

            return mSuccess;
        }

        private void handleSocketCommandResponse() throws IOException {
            // Busy-polls: a null line only yields the thread, so the loop ends only on a
            // "Finished" line, on a set error flag or on an exception.
            while (!hasExecError()) {
                String line = readCommandResponse();
                if (line == null) {
                    Thread.yield();
                    continue;
                }

                // Marker lines are matched by their suffix and are never forwarded to
                // onShellCommandResponse.
                if (line.endsWith("Started")) {
                    if (DEBUG) {
                        Log.i(TAG, "====> Response Reply Started");
                    }
                    shellCommandResponseStarted(mResponseWaitingId);
                    continue;
                }

                if (line.endsWith("Finished")) {
                    if (DEBUG) {
                        Log.i(TAG, "====> Response Reply Finished");
                    }
                    break;
                }

                if (mResponseCallback != null) {
                    shellCommandResponse(mResponseWaitingId, line);
                }
            }

            // The transport is destroyed after every completed response, and the singleton keeps
            // that transport for its next exec.
            destoryForSocketResponseIOStream();
        }

        private void shellCommandResponse(int waitingId, String line) {
            mResponseCallback.onShellCommandResponse(waitingId, line);
        }

        private void shellCommandResponseStarted(int waitingId) {
            if (mResponseCallback instanceof ShellCommandResponseEx) {
                ((ShellCommandResponseEx) mResponseCallback).onShellCommandResponseStarted(waitingId);
            }
        }

        private void shellCommandResponseFinished(int waitingId) {
            if (mResponseCallback instanceof ShellCommandResponseEx) {
                ((ShellCommandResponseEx) mResponseCallback).onShellCommandResponseFinished(waitingId);
            }
        }
    };
}
