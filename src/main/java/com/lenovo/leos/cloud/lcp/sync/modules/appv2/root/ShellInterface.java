package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.io.IOException;
import java.util.List;

/**
 * 以特权执行 shell 命令的方式（系统提供的 shell 或 su）。
 */
public abstract class ShellInterface {

    /**
     * 执行一条命令并等待结束。
     */
    public abstract CommandResult runWaitFor(String command) throws IOException;

    /**
     * 在同一个 shell 中依次执行多条命令并等待全部结束。
     */
    public abstract CommandResult runWaitFor(List<String> commands) throws IOException;

    /**
     * 这种 shell 在本机上能否使用。
     */
    public abstract boolean shellUsable();

    /**
     * 中止正在等待的命令。
     */
    public abstract void abort();
}
