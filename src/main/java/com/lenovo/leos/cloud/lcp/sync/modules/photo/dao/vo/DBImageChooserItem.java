/*
 * Stores one image's selection state for a DBImageChooser as the owning chooser, the image id and
 * a choice type string. convertFrom turns a list of ids into new rows sharing one chooser and
 * type, without saving them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 相簿详情
 *
 */
@Table(name = "image_chooser_item") 
public class DBImageChooserItem extends DBModel<DBImageChooserItem>{
	
	public final static String CHOICE_TYPE_CHECKED = "checked";
	
	public final static String CHOICE_TYPE_UNCHECKED = "unchecked";
	
	public final static String CHOICE_TYPE_IGNORE = "ignore";
	
	@Column(name = "imageChooser")
	public DBImageChooser imageChooser;
	
	/**
	 * The unique column lets an image id occupy only one row in this table, across all choosers.
	 */
	@Column(name = "image_id", unique = true)
	public long imageId;
	
	@Column(name = "choice_type")
	public String choiceType;
	
	public DBImageChooserItem() {
		
	}
	
	public DBImageChooserItem(DBImageChooser imageChooser, long imageId, String choiceType) {
		this.imageChooser = imageChooser;
		this.imageId = imageId;
		this.choiceType = choiceType;
	}

	/**
	 * A null list gives an empty result, and duplicate ids give duplicate items. Each Long is
	 * unboxed, so a null element throws NullPointerException.
	 */
	public static List<DBImageChooserItem> convertFrom(DBImageChooser imageChooser , List<Long> list, String choiceType) {
		List<DBImageChooserItem> items = new ArrayList<>();
		if(list!=null){
			for(long id : list) {
				items.add(new DBImageChooserItem(imageChooser, id, choiceType));
			}
		}
		return items;
	}
	
	@Override
	public DBImageChooserItem clone() {
		// The copy points at the same chooser object rather than a clone of it.
		return new DBImageChooserItem(this.imageChooser, this.imageId, this.choiceType);
	}

}
