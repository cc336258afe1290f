/*
 * Serializable value object describing one backup-file read: a time stamp plus, for each data kind
 * (SMS, call log, apps, contacts), a file name and an item count, all held as strings. The nested
 * comparator orders instances by that time stamp, and the nested callback interface hands a
 * finished list of them back to its caller.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.vo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FileReadFinishMessage implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Held as a string but parsed with Long.parseLong by the comparator, so it must contain a
	 * decimal long; the "0" initializer is replaced by the constructor argument.
	 */
	public String time= "0";
	public String SMSFileName;
	public String CalllogFileName;
	public String AppFileName;
	public String ContactFileName;
	public String SMSCount;
	public String CalllogCount;
	public String ContactCount;
	public String AppCount;
	
	public FileReadFinishMessage(String time){
		this.time=time;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String getSMSFileName() {
		return SMSFileName;
	}

	public void setSMSFileName(String sMSFileName) {
		SMSFileName = sMSFileName;
	}

	public String getCalllogFileName() {
		return CalllogFileName;
	}

	public void setCalllogFileName(String calllogFileName) {
		CalllogFileName = calllogFileName;
	}

	public String getAppFileName() {
		return AppFileName;
	}

	public void setAppFileName(String appFileName) {
		AppFileName = appFileName;
	}

	public String getContactFileName() {
		return ContactFileName;
	}

	public void setContactFileName(String contactFileName) {
		ContactFileName = contactFileName;
	}
	
	public String getSMSCount() {
		return this.SMSCount;
	}

	public String getCalllogCount() {
		return this.CalllogCount;
	}

	public String getContactCount(){
		return this.ContactCount;
	}
	
	public String getAppCount() {
		return AppCount;
	}
	
	public void setSMSCount(String SmsCount){
		this.SMSCount=SmsCount;
	}
	
	public void setCalllogCount(String CalllogCount){
		this.CalllogCount=CalllogCount;
	}
	
	public void setContactCount(String ContactCount){
		this.ContactCount=ContactCount;
	}

	public void setAppCount(String appCount) {
		AppCount = appCount;
	}

	//这是一个排序方式 ， 根据time从新到旧排序，null排在最后
	public static class Mycomparator implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			// The default of 1 is returned when object1 is null, so a null first argument sorts
			// after any other argument, including another null.
			int i = 1;
			FileReadFinishMessage p1 = (FileReadFinishMessage) object1;
			FileReadFinishMessage p2 = (FileReadFinishMessage) object2;
			if (object1 != null) {
				if (object2 == null) {
					return -1;
				}
				// The arguments are swapped in Long.compare to get descending order: times "5" and
				// "3" give Long.compare(3, 5) = -1, so the "5" entry comes first.
				i = Long.compare(Long.parseLong(p2.time), Long.parseLong(p1.time));
			}
			return i;
		}
	}
	
	// 文件读取完成后的回调接口
	public interface FileVisitor {
		public boolean onfinish(List<FileReadFinishMessage> filesJson );
	}
}
