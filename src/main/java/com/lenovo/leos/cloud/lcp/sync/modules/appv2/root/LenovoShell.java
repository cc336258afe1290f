/*
 * Runs commands through a ShellCommand looked up by tryRoot, collecting results through files in
 * the context's cache directory. Each run sends output to a file named by the current millisecond,
 * appends an echo writing "0 " and the exit status to a matching .exit file, then polls that file
 * until the mark appears, abort is called or the wait limit passes. runWaitFor reads context for
 * the cache path, so setGaldevioContext must be called first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import galdevio.nac.ShellCommand;

/**
 * A wrapper for galdevio.nac.ShellCommand
 *
 */
public class LenovoShell extends ShellInterface {

  public static final String TAG = "LenovoShell";
  
  private ShellCommand nacShellCommand;
  /**
   * Null until tryRoot finds a shell or shellUsable first runs.
   */
  private Boolean isRooted;
  private Context context;

  /**
   * Cleared at the start of each run and set by abort to end the polling loop early.
   */
  private boolean abortFlag = false;
  
  @Override
  public CommandResult runWaitFor(String command) throws IOException {
    if (getShellCommand() == null) {
      return null;
    }
    long session = System.currentTimeMillis();
    abortFlag = false;
    String outputFilePath = context.getCacheDir().getPath() + "/result" + session + ".txt";
    File outputFile = new File(outputFilePath);
    File exitFile = new File(outputFilePath + ".exit");
    exitFile.getParentFile().mkdirs();
    // A single ">" replaces the file, so only this command's output is kept.
    command += " > " + outputFilePath;
    boolean isMkdir = exitFile.createNewFile();
    // The end mark 0, then the command's exit status.
    String cmd2 = "echo 0 $? > " + (outputFilePath + ".exit");
    long mkdirTime = System.currentTimeMillis();
    getShellCommand().addCommand(command).addCommand(cmd2).exec();
    long execTime = System.currentTimeMillis();
    LogUtil.d(TAG, "exec commands time:" + (execTime - mkdirTime));
    // If the exit file could not be newly created, for example because it already exists, the call
    // returns exit 0 with empty output at once, without waiting.
    if (!isMkdir) {
      return new CommandResult(0, "", null);
    }
    waitUtilCommandComplete(exitFile, 100);
    long waitTime = System.currentTimeMillis();
    LogUtil.d(TAG, "wait exec commands time:" + (waitTime - execTime));
    
    String result = null;
    String exit = exitFile.exists() ? IOUtil.read(new FileInputStream(exitFile)).trim() : "";
    // Output is read only when the mark is present; e.g. exit file "0 1" gives exit value 1 from
    // substring(2), while a missing or unmarked file gives exit value 1 with no output.
    if (exit.startsWith("0 ")) {
      result = IOUtil.read(new FileInputStream(outputFile));
    }
    exitFile.delete();
    outputFile.delete();
    if(!exit.startsWith("0 ")){
      return new CommandResult(1, null, null);
    }
    // Empty output is stored as no output rather than as one empty line.
    return new CommandResult(Integer.valueOf(exit.substring(2)), TextUtils.isEmpty(result) ? null : result, null);
  }

  @Override
  public CommandResult runWaitFor(List<String> commandLists) throws IOException {
    if (getShellCommand() == null) {
      return null;
    }
    long session = System.currentTimeMillis();
    abortFlag = false;
    String outputFilePath = context.getCacheDir().getPath() + "/result" + session + ".txt";
    File outputFile = new File(outputFilePath);
    File exitFile = new File(outputFilePath + ".exit");
    exitFile.getParentFile().mkdirs();
    
    boolean isMkdir = exitFile.createNewFile();
    
    ShellCommand command = getShellCommand();
    for(String commandTemp : commandLists){
      // ">>" appends, so every command's output collects in one file in run order.
      commandTemp += " >> " + outputFilePath;
      command.addCommand(commandTemp);
    }
    // The end mark 0, then the last command's exit status.
    String cmd2 = "echo 0 $? > " + (outputFilePath + ".exit");
    
    long mkdirTime = System.currentTimeMillis();
    command.addCommand(cmd2).exec();
    long execTime = System.currentTimeMillis();
    LogUtil.d(TAG, "exec commands time:" + (execTime - mkdirTime));
    if (!isMkdir) {
      String step = "CommandResult:";
      LogUtil.i(step+"isMkdir error");
      return new CommandResult(0, "", null);
    }
    waitUtilCommandComplete(exitFile, 100);
    long waitTime = System.currentTimeMillis();
    LogUtil.d(TAG, "wait exec commands time:" + (waitTime - execTime));
    
    String result = null;
    String exit = exitFile.exists() ? IOUtil.read(new FileInputStream(exitFile)).trim() : "";
    if (exit.startsWith("0 ")) {
      result = IOUtil.read(new FileInputStream(outputFile));
    }
    exitFile.delete();
    outputFile.delete();
    if(!exit.startsWith("0 ")){
      String step = "CommandResult:";
      LogUtil.i(step+"null");
      return new CommandResult(1, null, null);
    }
    String step = "CommandResult:";
    LogUtil.i(step+result);
    return new CommandResult(Integer.valueOf(exit.substring(2)), TextUtils.isEmpty(result) ? null : result, null);
  }
  
  @Override
  public boolean shellUsable() {
    // The first call stores false, then getShellCommand may run tryRoot, which sets true on
    // success; a failed first check stays false for later calls.
    if (isRooted != null) {
      return isRooted;
    } else {
      isRooted = false;
      return getShellCommand() != null;
    }
  }

  @Override
  public void abort() {
    abortFlag = true;
  }

  public ShellCommand getShellCommand() {
    // A failed lookup leaves this null, so the next call tries again.
    if (nacShellCommand == null) {
      tryRoot();
    }
    return nacShellCommand;
  }

  private void tryRoot() {
    try {
      ShellCommand shellCmd = ShellCommand.getNacShellCommandInstance(context);
      LogUtil.i("NacShellCommand is " + shellCmd);

      if (shellCmd != null) {
        nacShellCommand = shellCmd;
        isRooted = true;
      }

    } catch (Exception e) {
      LogUtil.e(e);
    }

  }

  public void setGaldevioContext(Context context) {
    this.context = context;
  }

  private void waitUtilCommandComplete(File exitFile, long intervalMills) throws IOException {
    int count = 0;
    // The echoed line always begins with 0, so any written exit file ends the wait; an interrupt
    // is only printed and polling continues.
    while (!this.abortFlag && 
      (
      (!exitFile.exists()) || 
      (!IOUtil.read(new FileInputStream(exitFile)).contains("0")))) {
    	count++;
    	if(count == 9000){ //max wait 15min
    		break;
    	}
      try {
        Thread.sleep(intervalMills);
      } catch (InterruptedException e) {

        e.printStackTrace();
      }
    }
    if(abortFlag){
    	LogUtil.e("shell aborted!");
    }
  }

}
