/*
 * Runs external commands in two ways. The first runs a command array and collects its merged
 * output lines. The others start a command on a RunShellThread and, in runForResult, poll that
 * thread's volatile flags for about one second before interrupting it. The streams of each started
 * process are read to the end on their own threads, so the child is not blocked by full output
 * pipes.
 */
package com.lenovo.base.lib.ex;

import com.lenovo.base.lib.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellEx {
    private static final String TAG = "ShellEx";

    /**
     * Synchronized on the class, so only one command array runs through here at a time.
     */
    public static synchronized List<String> run(String[] run, String workdirectory) throws IOException {
        List<String> out = new ArrayList<String>();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            ProcessBuilder myproc = new ProcessBuilder(run);
            if (workdirectory != null) {
                myproc.directory(new File(workdirectory));
            }
            // Merging stderr into stdout lets one reader collect all output.
            myproc.redirectErrorStream(true);
            Process process = myproc.start();
            is = process.getInputStream();
            isr = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            // Reads until the process closes its output; the exit code is not checked.
            while ((line = br.readLine()) != null) {
                out.add(line);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            LogHelper.w(TAG, "", e);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    LogHelper.w(TAG, "", e);
                }
            if (br != null)
                try {
                    br.close();
                } catch (Exception e) {
                    LogHelper.w(TAG, "", e);
                }
            if (isr != null)
                try {
                    isr.close();
                } catch (Exception e) {
                    LogHelper.w(TAG, "", e);
                }
        }
        return out;
    }

    /**
     * 可靠被建议方式 run 并等待结果并根据结果确定执行状况
     * @param cmd
     *   cmd： shell
     * @return
     *   成功或失败
     */
    public static boolean runForResult(String cmd) {
        boolean success = true;
        LogHelper.i(TAG,"begain runResultWaitFor");
        RunShellThread th = new RunShellThread(cmd,false,false);
        th.start();
        //阻塞等待线程完成
        int i = 0;
        int size = 20;
        // Polls at most 20 times at 50 ms, about 1 second in total; when the thread never returns,
        // i ends at 21 because of the final increment.
        while(!th.isReturn() && i++ < size){
            try {
                Thread.sleep(50);//等待50ms 间隔查看 线程是否已经完成执行
            } catch (InterruptedException e) {

            }
        }
        //时间到了线程仍未完成则中断该线程
        if(i>=size){
            // This makes waitFor in the worker throw InterruptedException, which destroys the
            // process.
            th.interrupt();//抛出线程中断异常
        }
        LogHelper.i(TAG,"end runResultWaitFor" + " isSuccess :"+th.isSuccess() + " runResultWaitFor isReturn "+th.isReturn);
        // The flag is read right after the interrupt without joining, so a timed-out command
        // normally reports false.
        success = th.isSuccess();
        return success;
    }

    private static void drain(final InputStream in) {
        new Thread() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    // The bytes are thrown away; reading only keeps the pipe from filling and
                    // blocking the child.
                    while (in.read(buf) != -1) {
                    }
                } catch (IOException e) {
                    LogHelper.w(TAG, "", e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogHelper.w(TAG, "", e);
                    }
                }
            }
        }.start();
    }

    /**直接起线程执行命令
     * @param cmd
     *      shell
     */
    public static void run(String cmd) {
        // Starts the command and returns at once; its result is never read.
        RunShellThread th = new RunShellThread(cmd,false,false);
        th.start();
    }

    private static class RunShellThread extends Thread{
        /**
         * Both flags are volatile because the worker thread writes them and runForResult reads
         * them from the calling thread.
         */
        private volatile boolean isReturn;
        private volatile boolean isSuccess;
        private String cmd;

        public boolean isReturn() {
            return isReturn;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public RunShellThread(String cmd,boolean isReturn,boolean isSuccess){
            this.isReturn = isReturn;
            this.isSuccess = isSuccess;
            this.cmd = cmd;
        }

        @Override
        public void run() {
            Process process = null;
            try {
                // Runtime.exec(String) splits the command on whitespace and does not run a shell,
                // so quoting and pipes are not interpreted.
                process = Runtime.getRuntime().exec(cmd);
                // Closing stdin gives the child end of input at once.
                process.getOutputStream().close();
                drain(process.getErrorStream());
                drain(process.getInputStream());
                    int ret = process.waitFor();
                    // Only exit code 0 sets success; any other code leaves isSuccess as it was
                    // given to the constructor, false for every caller here.
                    if(ret == 0){//返回值为0 进程正常结束
                        isSuccess = true;
                    }

            } catch (IOException e) {
                LogHelper.w(TAG,"IOException",e);
            } catch (InterruptedException e) {
                LogHelper.w(TAG,"InterruptedException",e);
                if (process != null) {
                    process.destroy();
                }
            }
            // Set after either caught exception as well, so callers stop waiting on failure too.
            isReturn = true;
        }
    }
}
