/*
 * Extends the contact record with two cloud checksum strings and a photo length, adding only a
 * no-argument constructor and a fixed serialization id.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.entity;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;

public class TimeMachineContact extends Contact {
	
	private static final long serialVersionUID = 6535033353293241978L;
	public String            adler;            // 表示会员联系人云端资源adler唯一赋值
	public String            crc;              // 表示会员联系人云端资源CRC唯一赋值
	public long              photoLength;      // 联系人头像长度
	
	public TimeMachineContact(){
	}
	
}
