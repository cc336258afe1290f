/*
 * Mutable, serializable holder of one share request, filled in by the caller and read by
 * ShareHelper and the QQ and WeChat backends. Which fields matter depends on shareType and on the
 * target. For example, images plus mimeType drive the direct-intent image route, while title,
 * description and webPageUrl drive link shares. The constructor sets defaults, so a bare instance
 * is a text share to a WeChat chat session.
 */
package com.lenovo.leos.cloud.sync.common.openapi;

import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.Serializable;
import java.util.List;

public class ShareData implements Serializable{

	private static final long serialVersionUID = -4735594248833317645L;
	public static final int SHARE_TYPE_TEXT = 0;
	public static final int SHARE_TYPE_IMAGE = 1;
	public static final int SHARE_TYPE_TEXT_IMAGE = 2;
	public static final int SHARE_TYPE_WEB_PAGE = 3;
	public static final int SHARE_TYPE_MUSIC = 4;
	public static final int SHARE_TYPE_VIDEO = 5;
	
    /**
     * 用于唯一标识一个请求的值
     */
    public String transaction;

    /**
     * Holds one of the SHARE_TYPE_* constants, and both backends switch on it. A value with no
     * matching case leaves WeChat without a media object and sends QQ down its default branch.
     */
    public int shareType;
    
    /**
     * 分享目标场景
     * @see com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req#WXSceneSession
     * @see com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req#WXSceneTimeline
     * @see com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req#WXSceneFavorite
     */
    public int scene;    
    
    /**
     * 文本内容
     */
    public String textContent;
    
    /**
     * 文本消息（图片）所使用的缩略图
     */
    public byte[] thumbData;
    
    /**
     * 文本消息（图片、网页）的标题（视频/音乐/网页）
     */
    public String title;

    /**
     * 文本消息（图片、网页）的描述内容（视频/音乐/网页）
     */
    public String description;
    
    /**
     * 消息中的图片位图
     */
    public Bitmap imageContent;
    
    /**
     * 消息中的图片文件
     */
    public String imageContentLocalPath;
    
    /**
     * 图片URL地址
     */
    public String imageContentURL;
    
    /**
     * 分享网页地址
     */
    public String webPageUrl;
    
    /**
     * 消息中的音乐网络资源地址
     */
    public String musicUrl;
    
    /**
     * 消息中的音乐网络数据资源
     */
    public String musicDataUrl;
    
    /**
     * 消息中的视频网络资源地址
     */
    public String videoUrl;

    /**
     * 图片列表
     */
    public List<Uri> images;

    /**
     * 图片列表mimeType
     */
    public String mimeType;

    public ShareData() {
    	shareType = SHARE_TYPE_TEXT;
    	transaction = String.valueOf(System.currentTimeMillis());
    	scene = SendMessageToWX.Req.WXSceneSession;//默认发送到朋友列表
    }
}
