package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 通过 su（或 sh）进程执行命令：交互式会话按顺序执行加入的命令，每批命令结束后回调其退出码和输出。
 */
public final class Shell {

    private Shell() {
    }

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    /**
     * su 的用法。
     */
    public static final class SU {
        private SU() {
        }

        /**
         * su 能否执行并取得 uid 0。
         */
        public static boolean available() {
            List<String> out = run("su", Arrays.asList("id"));
            if (out == null) {
                return false;
            }
            for (String line : out) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 在一个新的 shell 进程中执行命令，返回标准输出的各行；shell 无法启动时返回 null。
     */
    static List<String> run(String shell, List<String> commands) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shell);
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.flush();
            stdin.close();
            List<String> output = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
            reader.close();
            process.waitFor();
            return output;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static class Builder {
        private String shell = "sh";
        private boolean wantStderr = false;
        private int watchdogTimeout = 0;
        private boolean minimalLogging = false;

        public Builder useSU() {
            shell = "su";
            return this;
        }

        public Builder setWantstDerr(boolean wantStderr) {
            this.wantStderr = wantStderr;
            return this;
        }

        /**
         * 一批命令最长等待的秒数，0 表示不限。
         */
        public Builder setWatchdogTimeout(int seconds) {
            this.watchdogTimeout = seconds;
            return this;
        }

        public Builder setMinimalLogging(boolean minimalLogging) {
            this.minimalLogging = minimalLogging;
            return this;
        }

        /**
         * 启动会话；会话打开后以命令码 0 回调 listener（shell 无法启动时退出码为 -1）。
         */
        public Interactive open(OnCommandResultListener listener) {
            Interactive interactive = new Interactive(shell, wantStderr, watchdogTimeout);
            if (listener != null) {
                listener.onCommandResult(0, interactive.isRunning() ? 0 : -1, null);
            }
            return interactive;
        }
    }

    /**
     * 一个长期运行的 shell 进程；命令按加入的顺序在后台线程中执行。
     */
    public static class Interactive {
        private final boolean wantStderr;
        private final int watchdogTimeout;
        private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
        private Process process;
        private OutputStream stdin;
        private BufferedReader stdout;
        private boolean busy = false;

        Interactive(String shell, boolean wantStderr, int watchdogTimeout) {
            this.wantStderr = wantStderr;
            this.watchdogTimeout = watchdogTimeout;
            try {
                ProcessBuilder pb = new ProcessBuilder(shell);
                pb.redirectErrorStream(wantStderr);
                process = pb.start();
                if (!wantStderr) {
                    discard(process.getErrorStream());
                }
                stdin = process.getOutputStream();
                stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            } catch (IOException e) {
                process = null;
            }
        }

        private static void discard(final InputStream in) {
            Thread drainer = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[1024];
                    try {
                        while (in.read(buf) != -1) {
                            // 丢弃标准错误输出
                        }
                    } catch (IOException ignored) {
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "Shell.Interactive.stderr");
            drainer.setDaemon(true);
            drainer.start();
        }

        boolean isRunning() {
            if (process == null) {
                return false;
            }
            try {
                process.exitValue();
                return false;
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }

        public void addCommand(String[] commands, int code, OnCommandResultListener listener) {
            addCommand(Arrays.asList(commands), code, listener);
        }

        public synchronized void addCommand(final List<String> commands, final int code,
                                            final OnCommandResultListener listener) {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    execute(commands, code, listener);
                }
            });
            if (!busy) {
                busy = true;
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        drain();
                    }
                }, "Shell.Interactive");
                worker.setDaemon(true);
                worker.start();
            }
        }

        private void drain() {
            while (true) {
                Runnable next;
                synchronized (this) {
                    next = queue.poll();
                    if (next == null) {
                        busy = false;
                        notifyAll();
                        return;
                    }
                }
                next.run();
            }
        }

        private void execute(List<String> commands, int code, OnCommandResultListener listener) {
            int exitCode = -1;
            List<String> output = new ArrayList<String>();
            if (isRunning()) {
                String marker = UUID.randomUUID().toString();
                try {
                    for (String command : commands) {
                        stdin.write((command + "\n").getBytes("UTF-8"));
                    }
                    stdin.write(("echo " + marker + " $?\n").getBytes("UTF-8"));
                    stdin.flush();
                    String line;
                    while ((line = stdout.readLine()) != null) {
                        if (line.startsWith(marker)) {
                            exitCode = Integer.parseInt(line.substring(marker.length()).trim());
                            break;
                        }
                        output.add(line);
                    }
                } catch (IOException | NumberFormatException e) {
                    exitCode = -1;
                }
            }
            if (listener != null) {
                listener.onCommandResult(code, exitCode, output);
            }
        }

        /**
         * 等到已加入的命令全部执行完（设置了看门狗时最多等那么多秒）。
         */
        public synchronized boolean waitForIdle() {
            long deadline = watchdogTimeout > 0 ? System.currentTimeMillis() + watchdogTimeout * 1000L : 0;
            while (busy) {
                try {
                    if (deadline > 0) {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            return false;
                        }
                        wait(left);
                    } else {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }

        public synchronized boolean isIdle() {
            return !busy;
        }
    }
}
