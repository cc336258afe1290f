/*
 * Collected local contact changes: sidList plus ID lists for additions, differing entries and
 * deletions; toString and hasChange count only the last three.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存本地通讯录数据的采集结果
 */
public class LocalChange implements Serializable {

	private static final long serialVersionUID = 5559970158554932163L;

	public List<Long> sidList = new ArrayList<Long>();
	public List<Integer> caddList = new ArrayList<Integer>();
	public List<Long> diffList = new ArrayList<Long>();
	public List<Long> delList = new ArrayList<Long>();

	@Override
	public String toString() {
		return "LocalChange, add:" + caddList.size()
				+ ",diff:" + diffList.size()
				+ ",del:" + delList.size();
	}

	/**
	 * True when at least one of caddList, diffList or delList is non-empty; sidList is ignored.
	 */
	public boolean hasChange() {
		return caddList.size() > 0 || diffList.size() > 0 || delList.size() > 0;
	}
}
