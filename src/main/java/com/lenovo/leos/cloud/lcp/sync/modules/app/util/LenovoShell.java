/*
 * Runs shell commands through a root transport from a galdevio service and returns their output
 * read back from a file. setGaldevioContext must be called first; until a context with root
 * permission is set, the shell stays null, runWaitFor returns null and shellUsable is false. Each
 * run redirects output into a cache file named after the calling thread's id. A final command
 * writes 0 into a matching .exit marker, which is polled until its size settles before both files
 * are read and deleted. Once created, the shell is kept and reused.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.CommandResult;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import galdevio.app.GaldevioContext;
import galdevio.root.ShellCommand;
import galdevio.root.ShellTerminalController;

public class LenovoShell extends Shell{
	public static final String TAG = "LenovoShell";
	private ShellCommand shellCommand;
	private GaldevioContext galdevioContext;
	
	@Override
	public CommandResult runWaitFor(Context cotnext, String command)
			throws IOException {
		CommandResult result = null;
		if (getShellCommand() != null) {
			String outputFilePath = cotnext.getCacheDir().getPath()+"/result"+Thread.currentThread().getId()+".txt";
			String newCommand =  command + " > " + outputFilePath;
			
			String finishCommand =  "echo 0 > "+outputFilePath+".exit";
			getShellCommand().addCommand(newCommand).addCommand(finishCommand).exec();
			
			File resultFile = new File(outputFilePath);
			File resultCodeFile = new File(outputFilePath+".exit");
			waitUtilCommandComplete(resultCodeFile,1000);
			
			// A marker holding 0 shows the shell got past the user command; a missing marker or
			// other content gives an IOException, and the files are deleted only on success.
			if(resultCodeFile.exists() && IOUtil.readText(new FileInputStream(resultCodeFile)).contains("0")){
				String content = IOUtil.readText(new FileInputStream(resultFile));
				resultCodeFile.delete();
				resultFile.delete();
				result = new CommandResult(0,content,null);
			}else{
				throw new IOException("read file error");
			}
		}
		return result;
	}

	@Override
	public CommandResult runWaitFor(Context context, List<String> commands)
			throws IOException {
		if (getShellCommand() == null) {
			return null;
		}
		String outputFilePath = context.getCacheDir().getPath()+"/result"+Thread.currentThread().getId()+".txt";
		new File(outputFilePath).delete();
		for(String command : commands){
			// The old file was deleted above because every command appends with >>, so the file
			// ends up with each command's output in order.
			String newCommand =  command + " >> " + outputFilePath;
			getShellCommand().addCommand(newCommand);
		}
		
		String finishCommand =  "echo 0 > "+outputFilePath+".exit";
		getShellCommand().addCommand(finishCommand).exec();
		
		File resultFile = new File(outputFilePath);
		File resultCodeFile = new File(outputFilePath+".exit");
		waitUtilCommandComplete(resultCodeFile,1000);
		
		if(resultCodeFile.exists() && IOUtil.readText(new FileInputStream(resultCodeFile)).contains("0")){
			String content = IOUtil.readText(new FileInputStream(resultFile));
			resultCodeFile.delete();
			resultFile.delete();
			return new CommandResult(0, content, null);
		}else{
			throw new IOException("read file error");
		}
	}

	@Override
	public boolean shellUsable(Context context) {
		return getShellCommand()!=null;
	}

	public ShellCommand getShellCommand(){
		// tryRoot is retried on every call while no shell exists, so a context set later still
		// takes effect.
		if (shellCommand == null){
			tryRoot();
			
		}
		return shellCommand;
	}
	
	private void tryRoot() {
		// 获取root权限
		try {
			if (galdevioContext!=null && galdevioContext.hasRootPermission()) {
				ShellTerminalController shellTerminal = (ShellTerminalController) galdevioContext
						.getContext().getSystemService("galdevio_root");
				shellCommand = new ShellCommand(shellTerminal.getRootTransport());
			}
		} catch (Exception e) {
			Log.d(TAG, "使用ledroid-root得到command错误：" + e.getMessage());
		}
	}

	public void setGaldevioContext(GaldevioContext context){
		this.galdevioContext = context;
	}
	
	/**
	 * With 1000 ms the poll step is 100 ms; the wait ends once the file exists and keeps the same
	 * length for ten polls in a row, about one second, and an interrupt restores the flag and
	 * returns early.
	 */
	private void waitUtilCommandComplete(File outputFile,long millisecond){
			long oldSize = 0L;
			long waitTime = millisecond/10;
			int maxCount = 10;
			int currentCoun = 0;
			int absentCount = 0;
		while(true){
			if(outputFile.exists()){
				long newSize = outputFile.length();
				if(oldSize == newSize){
					currentCoun++;
				}else{
					currentCoun = 0;
				}

				if(currentCoun == maxCount){
					break;
				}
				
				oldSize = newSize;
			}else if(++absentCount == 9000){ //max wait 15min
				break;
			}
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
