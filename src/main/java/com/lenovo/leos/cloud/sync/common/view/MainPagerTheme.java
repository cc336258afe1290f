/*
 * Holds the resource ids for the main page's look, in two fixed variants built by getTheme and
 * getSimpleTheme; the constructor is private, so these factories are the only way to get an
 * instance. Getters return the raw ids, except the number icons, which come back as drawables with
 * bounds set, and the number text color, which comes back as a resolved color value.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.sync.R;

/**
 * 主页面的主题配置，不同首页，取不同的主题
 */
public final class MainPagerTheme {
	
	private int backupIcon;
	private int numberBackground;
	/**
	 * A drawable id in the default theme but a color id in the simple theme, so callers need a
	 * method that accepts either, such as setBackgroundResource.
	 */
	private int background;
	private int bottomCloud;
	private int manageIcon;
	private int mainButtonSelector;
	/**
	 * A color resource id, not a color value; callers must resolve it themselves, unlike
	 * numberTextColor.
	 */
	private int mainButtonTitleColor;
	private int mainButtonDescColor;
	private int restoreIcon;
	private int localNumberIcon;
	private int cloudNumberIcon;
	private int numberTextColor;
	
	private MainPagerTheme() {}
	
	/**
	 * Each call creates a new instance; nothing is cached.
	 */
	public static MainPagerTheme getTheme () {
		MainPagerTheme theme = new MainPagerTheme();
		
		theme.background = R.drawable.v4_transparent;
		theme.bottomCloud = R.drawable.v4_main_bottom_bg;
		theme.mainButtonSelector = R.drawable.v4_main_button_selector;
		theme.mainButtonTitleColor = R.color.v4_white;
		theme.mainButtonDescColor = R.color.v4_blue1;
		theme.backupIcon = R.drawable.v4_mainbutton_backup;
		theme.restoreIcon = R.drawable.v4_mainbutton_restore;
		theme.manageIcon = R.drawable.v4_mainbutton_manage;
		theme.numberBackground = R.drawable.v4_number_bg;
		theme.localNumberIcon = R.drawable.v4_number_local;
		theme.cloudNumberIcon = R.drawable.v4_number_cloud;
		theme.numberTextColor = R.color.white;
		
		return theme;
	}
	
	public static MainPagerTheme getSimpleTheme () {
		MainPagerTheme theme = new MainPagerTheme();
		
		theme.background = R.color.white;
		theme.bottomCloud = R.drawable.v4_main_simple_bottom_bg;
		theme.mainButtonSelector = R.drawable.v4_main_simple_button_selector;
		theme.mainButtonTitleColor = R.color.v4_black;
		theme.mainButtonDescColor = R.color.v4_gray1;
		theme.backupIcon = R.drawable.v4_mainbutton_simple_backup;
		theme.restoreIcon = R.drawable.v4_mainbutton_simple_restore;
		theme.manageIcon = R.drawable.v4_mainbutton_simple_manage;
		theme.numberBackground = R.drawable.v4_number_simple_bg;
		theme.localNumberIcon = R.drawable.v4_number_simple_local;
		theme.cloudNumberIcon = R.drawable.v4_number_simple_cloud;
		theme.numberTextColor = R.color.v4_black;
		
		return theme;
	}
	
	public int getBackground() {
		return background;
	}
	
	public int getBottomCloud() {
		return bottomCloud;
	}
	
	public int getMainButtonSelector() {
		return mainButtonSelector;
	}
	
	public int getMainButtonTitleColor() {
		return mainButtonTitleColor;
	}
	
	public int getMainButtonDescColor() {
		return mainButtonDescColor;
	}
	
	public int getBackupIcon() {
		return backupIcon;
	}
	
	public int getRestoreIcon() {
		return restoreIcon;
	}
	
	public int getManageIcon() {
		return manageIcon;
	}
	public int getNumberBackground(){
		return numberBackground;
	}
	public Drawable getLocalNumberIcon(Context c){
		// Bounds are set to the minimum size because a drawable without bounds draws nothing where
		// the caller does not set them, as with TextView.setCompoundDrawables.
		Drawable d=c.getResources().getDrawable(localNumberIcon);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		return d;
	}
	public Drawable getCloudNumberIcon(Context c){
		Drawable d=c.getResources().getDrawable(cloudNumberIcon);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		return d;
	}
	public int getNumberTextColor(Context c){
		// Resolves the stored color id through the given context's resources.
		return c.getResources().getColor(numberTextColor);
	}
	
}
