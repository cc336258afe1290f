/*
 * Maps a file extension to an icon drawable and to a preview category, and answers a share-type
 * query with a fixed value. getFileIconRes and getPreviewType both compare the extension in lower
 * case against hard-coded sets, and both fall back to a default when nothing matches.
 */
package com.lenovo.leos.cloud.sync.disk.util;

import com.lenovo.leos.cloud.sync.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiskExtensionUtil {
    
    /**
     * Double-brace initialisation: an anonymous HashMap subclass fills itself in its instance
     * initialiser, which is why it declares a serialVersionUID. Every key is lower case. Several
     * extensions share one icon; for example, rar, zip, tar and gz all map to icon_file_rar.
     */
    private static final Map<String, Integer> MIME_IMAGE_MAP = new HashMap<String, Integer>(){
        private static final long serialVersionUID = 6903283113957890101L;
        {
             put("doc", R.drawable.icon_file_word);
             put("docx", R.drawable.icon_file_word);
             put("xls", R.drawable.icon_file_xlsx);
             put("xlsx", R.drawable.icon_file_xlsx);
             put("xml", R.drawable.icon_file_xml);
             put("mp4", R.drawable.icon_file_video);
             put("avi", R.drawable.icon_file_video);
             put("3gp", R.drawable.icon_file_video);
             put("rmvb", R.drawable.icon_file_video);
             put("wmv", R.drawable.icon_file_video);
             put("mpeg", R.drawable.icon_file_video);
             put("mpg", R.drawable.icon_file_video);
             put("flv", R.drawable.icon_file_video);
             put("mkv", R.drawable.icon_file_video);
             put("txt", R.drawable.icon_file_ttf);
             put("rar", R.drawable.icon_file_rar);
             put("zip", R.drawable.icon_file_rar);
             put("tar", R.drawable.icon_file_rar);
             put("gz", R.drawable.icon_file_rar);
             put("psd", R.drawable.icon_file_psd);
             put("ppt", R.drawable.icon_file_ppt);
             put("pptx", R.drawable.icon_file_ppt);
             put("bmp", R.drawable.icon_file_pic);
             put("jpg", R.drawable.icon_file_pic);
             put("jpeg", R.drawable.icon_file_pic);
             put("gif", R.drawable.icon_file_pic);
             put("png", R.drawable.icon_file_pic);
             put("pdf", R.drawable.icon_file_pdf);
             put("mp3", R.drawable.icon_file_music);
             put("wav", R.drawable.icon_file_music);
             put("amr", R.drawable.icon_file_music);
             put("ogg", R.drawable.icon_file_music);
             put("aac", R.drawable.icon_file_music);
             put("ini", R.drawable.icon_file_ini);
             put("htm", R.drawable.icon_file_html);
             put("html", R.drawable.icon_file_html);
             put("apk", R.drawable.icon_file_apk);
             put("au", R.drawable.icon_file_au);
             put("ai", R.drawable.icon_file_ai);
        }
    };
    
    /**
     * Lower-cases with Locale.US so the match does not depend on the device locale. For example,
     * "MP4" becomes "mp4" and yields icon_file_video, while "exe" is absent and falls back to
     * icon_file_unknow. A null argument throws NullPointerException from toLowerCase, and the
     * result is never null.
     */
    public static Integer getFileIconRes(String fileExtension){
        Integer iconRes = MIME_IMAGE_MAP.get(fileExtension.toLowerCase(Locale.US));
        if(iconRes == null){
            iconRes = R.drawable.icon_file_unknow;
        }
        return iconRes;
    }
    
    private static final Map<String, Integer> SHARE_TYPE_MAP = new HashMap<String, Integer>(){
        private static final long serialVersionUID = -1563467784671748119L;
        {
            put("bmp", 1);
            put("jpeg", 1);
            put("jpg", 1);
            put("png", 1);
            put("mp4", 5);
            put("avi", 5);
            put("3gp", 5);
            put("rmvb", 5);
            put("wmv", 5);
            put("mpeg", 5);
            put("mpg", 5);
            put("flv", 5);
            put("mkv", 5);
            put("mp3", 4);
            put("wav", 4);
            put("amr", 4);
        }
    };
    
    /**
     * Returns 3 for every argument, null included, because the parameter is not read.
     */
    public static int getShareType(String doctype){
        return 3;
    }
    
    /**
     * Public so that callers can compare a result of getPreviewType against it.
     */
    public static final String PREVIEW_TYPE_PICTURE = "pic";
    
    /**
     * Returns "pic" for bmp, jpeg, jpg, png and gif, "doc" for the office, txt, pdf and ini
     * extensions, and an empty string for null or anything else. For example, "PDF" gives "doc"
     * and "mp3" gives "".
     */
    public static String getPreviewType(String doctype){
        if(doctype == null){
            return "";
        }
        String type = doctype.toLowerCase();
        if("bmp".equals(type)  || "jpeg".equals(type) || "jpg".equals(type)|| "png".equals(type)||"gif".equals(type)){
            return PREVIEW_TYPE_PICTURE;
        }
        else if("ppt".equals(type) || "pptx".equals(type) || "doc".equals(type) || "docx".equals(type) || "xls".equals(type)
                || "xlsx".equals(type) || "txt".equals(type) || "pdf".equals(type) || "ini".equals(type)){
            return "doc";
        }
        return "";
    }
    
}
