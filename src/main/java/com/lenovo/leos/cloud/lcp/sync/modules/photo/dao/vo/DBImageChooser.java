/*
 * Persists one album's photo-selection settings as a table row and rebuilds an ImageChooser from
 * that row plus its linked DBImageChooserItem rows. Each item's image id goes into a checked,
 * unchecked or ignored list according to its choice type, and the choice mode decides which list
 * becomes the chooser's check list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 相簿本地保存信息
 *
 */
@Table(name = "image_chooser") 
public class DBImageChooser extends DBModel<DBImageChooser>{
	
	@Column(name = "album_id")
	public String albumId; //相簿id, 可能为系统相簿, 风景集等
	
	@Column(name = "album_name")
	public String albumName;
	
	@Column(name = "album_type")
	public int albumType;
	
	@Column(name = "choice_mode")
	public int choiceMode;
	
	@Column(name = "baseAlbumId")
	public String baseAlbumId;//本参数的作用是标记该相簿是由哪个系统相簿创建的
	
	@Column(name = "excludeManual")
	public int excludeManual;
	
	
	/**
	 * Fetches the items tied to this row through their imageChooser column. Items whose choice
	 * type matches none of the three constants are dropped, and a null result leaves all three
	 * lists empty.
	 */
	public ImageChooser buildChooserItems(Album album) {
		ImageChooser chooser = new ImageChooser(album);
		chooser.setChooserMode(choiceMode);
		// Only a stored 1 reads as true; 0 or any other value reads as false.
		chooser.setExcludeManual(excludeManual==1);
		List<Long> checkList = new ArrayList<>();
		List<Long> uncheckList = new ArrayList<>();
		List<Long> ignoreList = new ArrayList<>();
		List<DBImageChooserItem> items = getMany(DBImageChooserItem.class, "imageChooser");
		if(items!=null) {
			for(DBImageChooserItem item : items) {
				if(DBImageChooserItem.CHOICE_TYPE_CHECKED.equals(item.choiceType)) {
					checkList.add(item.imageId);
				} else if(DBImageChooserItem.CHOICE_TYPE_UNCHECKED.equals(item.choiceType)) {
					uncheckList.add(item.imageId);
				} else if(DBImageChooserItem.CHOICE_TYPE_IGNORE.equals(item.choiceType)) {
					ignoreList.add(item.imageId);
				}
			}
		}
		// The checked ids are set first and, in choice mode 2, replaced by the unchecked ids. For
		// items {5: checked, 7: unchecked}, mode 2 gives check list [7] and any other mode gives
		// [5].
		chooser.setCheckList(checkList);
		// 选择模式2时使用未选中列表
		if(chooser.getChoiceMode() == 2) {
			chooser.setCheckList(uncheckList);
		} 
		chooser.setIgnoreList(ignoreList);
		return chooser;
	}

	@Override
	public DBImageChooser clone() {
		DBImageChooser chooser = new DBImageChooser();
		chooser.albumId = this.albumId;
		chooser.albumName = this.albumName;
		chooser.albumType = this.albumType;
		chooser.choiceMode = this.choiceMode;
		chooser.excludeManual = this.excludeManual;
		chooser.baseAlbumId = this.baseAlbumId;
		return chooser;
	}
	
	public final static int ALBUM_TYPE_NORMAL = 0;
	
	public final static int ALBUM_TYPE_TIMELINE = 1;
	
}
