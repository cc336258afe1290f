/*
 * Holds one row per uid with an image's original and compressed Adler checksums, a backup flag and
 * a mark. clone copies these five column fields into a new object.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "photo_checksum") 
public class PrivateDBImageVO extends DBModel<PrivateDBImageVO> {
	
	/**
	 * The unique constraint allows at most one row per uid.
	 */
	@Column(name = "uid", unique = true)
	public String uid;
	
	@Column(name = "original_adler")
	public String originalAdler;
	
	@Column(name = "compress_adler")
	public String compressAdler;
	
	@Column(name = "is_backup")
	public int isBackup;
	
	@Column(name = "mark")
	public long mark;
	
	

	@Override
	public PrivateDBImageVO clone(){
		PrivateDBImageVO vo = new PrivateDBImageVO();
		vo.uid = this.uid;
		vo.originalAdler = this.originalAdler;
		vo.compressAdler = this.compressAdler;
		vo.isBackup = this.isBackup;
		vo.mark = this.mark;
		
		return vo;
	}
}
