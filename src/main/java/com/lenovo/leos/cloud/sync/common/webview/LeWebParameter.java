/*
 * Holds the options for opening a web page: target URL, an lpsust token, realm id, whether to
 * fetch the token, and the header, download and search visibility. It builds them from either an
 * internal URI's query string or an extras Bundle. merge combines two such sets, and toString
 * prints every field.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.util.Util;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;

public class LeWebParameter {

    public static final String URL_KEY = "web.uri.key";
    public static final String TARGET_URL_KEY = "targetUrl";
    public static final String LPSUST_KEY = "lpsust";
    public static final String SID_KEY = "sid";
    public static final String GET_LPSUST_KEY = "get_lpsust";
    public static final String SHOW_HEADER = "sh";
    public static final String SHOW_DOWNLOAD = "show_download";
    public static final String SHOW_SEARCH = "show_search";
    public static final String RELOAD = "reload";
	
    public String lpsust = null;
	public String realmId = null;
	public String targetUrl = null;
	public boolean isGetLpsust = false;
	
	public String showHeader = "1";
	public boolean showDownLoad = true;
	public boolean showSearch = true;
	
	/**
	 * Returns null for an empty URI, one that IntentUtil.isInternalUri rejects, or any exception
	 * while parsing. Absent display parameters keep their defaults (header "1", download and
	 * search shown); present ones go through Util.convertBoolean.
	 */
	public static LeWebParameter getParameterFromUrl(String suri){
		if(TextUtils.isEmpty(suri)||!IntentUtil.isInternalUri(suri))
			return null;
		try {
			LeWebParameter p = new LeWebParameter();
			Uri uri = Uri.parse(suri);
			if(uri!=null){
				p.targetUrl = uri.getQueryParameter(TARGET_URL_KEY);
				p.lpsust = uri.getQueryParameter(LPSUST_KEY);
				p.realmId = uri.getQueryParameter(SID_KEY);
				p.isGetLpsust = Util.convertBoolean(uri.getQueryParameter(GET_LPSUST_KEY),false);
				String s = uri.getQueryParameter(SHOW_HEADER);
				if(!TextUtils.isEmpty(s)){
					p.showHeader = s;
				}
				
				s = uri.getQueryParameter(SHOW_DOWNLOAD);
				if(!TextUtils.isEmpty(s)){
					p.showDownLoad = Util.convertBoolean(s,true);
				}
				
				s = uri.getQueryParameter(SHOW_SEARCH);
				if(!TextUtils.isEmpty(s)){
					p.showSearch = Util.convertBoolean(s,true);
				}
			}
			return p;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static LeWebParameter getParameterFromExtra(Bundle extras){
		if(extras==null)
			return null;
		try {
			LeWebParameter p = new LeWebParameter();
			
			// The target URL comes from URL_KEY here, whereas the URI form reads the "targetUrl"
			// query key.
			p.targetUrl = extras.getString(URL_KEY);
			p.lpsust = extras.getString(LPSUST_KEY);
			p.realmId = extras.getString(SID_KEY);
			p.isGetLpsust = extras.getBoolean(GET_LPSUST_KEY,false);
			
			String s = extras.getString(SHOW_HEADER);
			if(!TextUtils.isEmpty(s)){
				p.showHeader = s;
			}
			p.showDownLoad = extras.getBoolean(SHOW_DOWNLOAD, true);
			p.showSearch = extras.getBoolean(SHOW_SEARCH, true);
			return p;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Mutates and returns p1, or returns p2 when p1 is null; otherwise p2 must be non-null. p1
	 * always takes p2's targetUrl, even a null one, ORs the fetch flag, and fills lpsust and
	 * realmId only where its own are empty. For example, p1 {lpsust "", realmId "a"} with p2
	 * {lpsust "t", realmId "b"} gives lpsust "t" and realmId "a". Display flags stay p1's.
	 */
	public static LeWebParameter merge(LeWebParameter p1,LeWebParameter p2){
		if(p1==null)
			return p2;
		p1.targetUrl = p2.targetUrl;
		p1.isGetLpsust =p1.isGetLpsust||p2.isGetLpsust;
		if(TextUtils.isEmpty(p1.lpsust))
			p1.lpsust = p2.lpsust;
		if(TextUtils.isEmpty(p1.realmId))
			p1.realmId = p2.realmId;
		return p1;
	}
	
	@Override
	public String toString(){
		StringBuffer buff = new StringBuffer("{");
		buff.append("lpsust:").append(lpsust).append(",");
		buff.append("realmId:").append(realmId).append(",");
		buff.append("targetUrl:").append(targetUrl).append(",");
		buff.append("needlpsust:").append(isGetLpsust).append(",");
		buff.append("showDownLoad:").append(showDownLoad).append(",");
		buff.append("showSearch:").append(showSearch).append(",");
		buff.append("showHeader:").append(showHeader);
		buff.append("}");
		return buff.toString();
	}
}
