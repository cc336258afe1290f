/*
 * A plain, serializable record of one user operation log entry: when it happened, what operation
 * it was, a status text and a success flag, and the traffic used. The five static strings are
 * label texts, one for each of the displayed fields.
 */
package com.lenovo.leos.cloud.sync.common.entity;

import java.io.Serializable;
import java.util.Date;

public class UserLog implements Serializable {
	private static final long serialVersionUID = 6560054954433851796L;
	public final static String TIME_FIELD = "时间";
	public final static String STATUS_FIELD = "状态";
	public final static String OPERATE_FIELD = "操作";
	public final static String FLUX_FIELD = "流量";
	public final static String STATUS_FLAG_FIELD = "状态标识";
	/**
	 * Starts at 1 unless setId overrides it.
	 */
	private int id = 1;
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date time = new Date();
	/**
	 * Written only through setSuccess: 1 means success, 0 means failure, and it stays 0 until
	 * setSuccess is called.
	 */
	private int flag;
	private String operate;
	private String statusDescription;
	/**
	 * Kept as display text with its unit, not as a number.
	 */
	private String flux = "0KB";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getFlag() {
		return flag;
	}

	public void setSuccess(boolean success) {
		if (success) {
			this.flag = 1;
		} else {
			this.flag = 0;
		}
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getFlux() {
		return flux;
	}

	public void setFlux(String flux) {
		this.flux = flux;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

}
