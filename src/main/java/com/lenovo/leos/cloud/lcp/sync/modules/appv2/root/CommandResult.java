/*
 * Holds a shell command's exit value, its output lines and its error text, as built by both shell
 * wrappers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.util.List;

/**
 * Execution result
 */
public class CommandResult {

	private final String[] standardOutput;
	private final String standardError;
	private final Integer exitValue;

	public CommandResult(Integer exitValue, String outString, String errString) {
		// Output "a\nb" becomes ["a","b"]; null output leaves the array null.
		if (outString != null)
			this.standardOutput = outString.split("\n");
		else
			this.standardOutput = null;
		this.exitValue = exitValue;
		this.standardError = errString;
	}

	public CommandResult(Integer exitValue, List<String> standardOutLst) {
		this.exitValue = exitValue;
		// An empty list is stored as null, the same as no output.
		if (standardOutLst != null && standardOutLst.size() > 0) {
			this.standardOutput = standardOutLst.toArray(new String[standardOutLst.size()]);
		} else {
			this.standardOutput = null;
		}
		this.standardError = null;
	}

	public CommandResult(Integer exitValue) {
		this(exitValue, null, null);
	}

	/**
	 * Output lines; string output is split by '\n'.
	 */
	public String[] getStandardOutput() {
		return standardOutput;
	}
	
	public String getStandardError() {
		return standardError;
	}
	
	public boolean success() {
		// A null exit value counts as failure; only exactly zero succeeds.
		return exitValue != null && exitValue.intValue() == 0;
	}
}
