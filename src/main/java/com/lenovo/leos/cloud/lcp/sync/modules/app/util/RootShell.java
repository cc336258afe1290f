package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.CommandResult;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.List;

public class RootShell extends Shell{
	private static final String SHELL_SU = "su";

	private static Boolean isRooted;
	
	/**
	 * 执行单个命令
	 * 
	 * @param cmd 执行命令
	 * @return : 执行命令的进程。若为空，则代表命令执行失败。
	 */
	public Process run(String cmd) {

		DataOutputStream toProcess = null;
		Process process;
		try {
			process = Runtime.getRuntime().exec(SHELL_SU);
			
			toProcess = new DataOutputStream(process.getOutputStream());
			toProcess.writeBytes(cmd + "\n");
			toProcess.writeBytes("exit 0\n");
			toProcess.flush();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(toProcess);
		}
		return process;
	}

	/**
	 * 执行多个命令
	 * 
	 * @param cmds
	 * @return : 执行命令的进程。若为空，则代表命令执行失败。
	 */
	public Process run(List<String> cmds) {

		DataOutputStream toProcess = null;
		Process process;
		try {
			process = Runtime.getRuntime().exec(SHELL_SU);
			
			toProcess = new DataOutputStream(process.getOutputStream());
			for (String cmd : cmds) {
				toProcess.writeBytes(cmd + "\n");
			}
			toProcess.writeBytes("exit 0\n");
			toProcess.flush();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(toProcess);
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
		} catch (Exception ex) {
		}
		if (buffer != null) {
			out = buffer.toString();
		}
		return out;
	}



	/**
	 * Runs commands and waits for them to finish. The
	 * waiting period can be very long, so it should be run in a background thread.
	 *
	 * @param context Android context
	 * @param cmds Command to execute
	 * @return Commands output code and text
	 */
	@Override
	public CommandResult runWaitFor(Context context,List<String> cmds) {
		Process process = run(cmds);
		Integer exitValue = null;
		String standardOutput = null;
		String standardError = null;
		if (process != null) {
			try {
				exitValue = process.waitFor();
				standardOutput = getStreamLines(process.getInputStream());
				standardError = getStreamLines(process.getErrorStream());
				process.destroy();
			} catch (InterruptedException e) {
			}
		}

		return new CommandResult(exitValue, standardOutput, standardError);
		
	}

	/**
	 * 检查root权限
	 * @return
	 */
	@Override
	public boolean shellUsable(Context context){
		// 判断手机是否已经root
		if (isRooted == null) {
			CommandResult result = runWaitFor(context, "id");
			isRooted = result.success();
		}
		return isRooted;
	}

	/**
	 * Runs a single command and waits for it to finish.
	 *
	 * @param context Android context
	 * @param cmd Command to execute
	 * @return Command output code and text
	 */
	@Override
	public CommandResult runWaitFor(Context context, String cmd) {
		Process process = run(cmd);
		Integer exitValue = null;
		String standardOutput = null;
		String standardError = null;
		if (process != null) {
			try {
				exitValue = process.waitFor();
				standardOutput = getStreamLines(process.getInputStream());
				standardError = getStreamLines(process.getErrorStream());
				process.destroy();
			} catch (InterruptedException e) {
			}
		}

		return new CommandResult(exitValue, standardOutput, standardError);
	}
}
