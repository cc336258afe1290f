package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.CommandResult;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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

	private String readStreamLines(InputStream is) {
		StringBuilder buffer = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (buffer == null) {
					buffer = new StringBuilder(line);
				} else {
					buffer.append("\n").append(line);
				}
			}
			reader.close();
		} catch (Exception ex) {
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
		errorReader.join();
		return outputs;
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
				String[] outputs = readOutputs(process);
				standardOutput = outputs[0];
				standardError = outputs[1];
				exitValue = process.waitFor();
				process.destroy();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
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
				String[] outputs = readOutputs(process);
				standardOutput = outputs[0];
				standardError = outputs[1];
				exitValue = process.waitFor();
			} catch (InterruptedException e) {
			} finally {
				process.destroy();
			}
		}

		return new CommandResult(exitValue, standardOutput, standardError);
	}
}
