/*
 * Chooses a drawable resource id for a file from its extension. Both getters get the extension
 * through FileUtils, lowercase it with Locale.ENGLISH and look it up in one static table that init
 * fills during class initialization. An extension not in the table gets ic_file_unknown. The two
 * getters differ only in taking a File or a bare name.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller;

import com.lenovo.leos.cloud.sync.R;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileIcon {
    /**
     * Keys are lowercase, dot-free extension strings and values are R.drawable ids. Lookups
     * lowercase first, so a key added with capital letters could never be found.
     */
    private static Map<String, Integer> sMap = new HashMap<String,Integer>();

    static{
        init();
    }
    
    /**
     * Locale.ENGLISH keeps lowercasing independent of the device language; under a Turkish locale
     * "GIF" would become "gıf" with a dotless i and miss. Example: if FileUtils yields "JPG" for
     * PHOTO.JPG, it becomes "jpg", which is in the picture group, so ic_file_pic is returned.
     */
    public static int getIconId(File file) {
        String suffix = FileUtils.getFileExtension(file).toLowerCase(Locale.ENGLISH);
        Integer icon = sMap.get(suffix);
        return icon != null ? icon : R.drawable.ic_file_unknown;
    }
    
    /**
     * Same lookup as getIconId, for callers that hold only a name. For example, once FileUtils
     * yields "XLSX" for report.XLSX, it resolves through "xlsx" to ic_file_excel. Any extension
     * outside the table falls back to ic_file_unknown.
     */
    public static int getIconIdByFileName(String fileName){
        String suffix= FileUtils.getFileExtensionByFileName(fileName).toLowerCase(Locale.ENGLISH);
        Integer icon = sMap.get(suffix);
        return icon != null ? icon : R.drawable.ic_file_unknown;
    }

    /**
     * Each put binds one extension. HashMap.put replaces an existing key, so if an extension were
     * listed in two groups, the later group's icon would win and group order would then matter.
     */
    private static void init() {
        // 压缩文件
        sMap.put("7z", R.drawable.ic_file_zip);
        // rar, 7z and tar variants share the zip icon. zipx needs its own key because lookup
        // compares the whole extension, not a "zip" prefix.
        sMap.put("rar", R.drawable.ic_file_zip);
        sMap.put("zip", R.drawable.ic_file_zip);
        sMap.put("gtar", R.drawable.ic_file_zip);
        sMap.put("gz", R.drawable.ic_file_zip);
        sMap.put("lzh", R.drawable.ic_file_zip);
        sMap.put("tar", R.drawable.ic_file_zip);
        sMap.put("tgz", R.drawable.ic_file_zip);
        sMap.put("zipx", R.drawable.ic_file_zip);
        
        //  音频
        sMap.put("aac", R.drawable.ic_file_music);
        // Every key in this block resolves to ic_file_music. mid and midi, and aif, aifc and aiff,
        // are separate keys, since no aliasing is done.
        sMap.put("amr", R.drawable.ic_file_music);
        sMap.put("flac", R.drawable.ic_file_music);
        sMap.put("m4a", R.drawable.ic_file_music);
        sMap.put("mid", R.drawable.ic_file_music);
        sMap.put("mp3", R.drawable.ic_file_music);
        sMap.put("ogg", R.drawable.ic_file_music);
        sMap.put("aaf", R.drawable.ic_file_music);
        sMap.put("aif", R.drawable.ic_file_music);
        sMap.put("aifc", R.drawable.ic_file_music);
        sMap.put("aiff", R.drawable.ic_file_music);
        sMap.put("au", R.drawable.ic_file_music);
        sMap.put("m3u", R.drawable.ic_file_music);
        sMap.put("midi", R.drawable.ic_file_music);
        sMap.put("ra", R.drawable.ic_file_music);
        sMap.put("ram", R.drawable.ic_file_music);
        sMap.put("rmi", R.drawable.ic_file_music);
        sMap.put("rpm", R.drawable.ic_file_music);
        sMap.put("smd", R.drawable.ic_file_music);
        sMap.put("smx", R.drawable.ic_file_music);
        sMap.put("smz", R.drawable.ic_file_music);
        sMap.put("snd", R.drawable.ic_file_music);
        sMap.put("wav", R.drawable.ic_file_music);
        sMap.put("wax", R.drawable.ic_file_music);
        sMap.put("wma", R.drawable.ic_file_music);
        
        // word
        sMap.put("doc", R.drawable.ic_file_word);
        // The e-book extensions epub and mobi reuse the word icon along with doc and docx.
        sMap.put("docx", R.drawable.ic_file_word);
        sMap.put("epub", R.drawable.ic_file_word);
        sMap.put("mobi", R.drawable.ic_file_word);
        
        // pdf
        sMap.put("pdf",R.drawable.ic_file_pdf);
        
        // ppt
        sMap.put("ppt", R.drawable.ic_file_ppt);
        // pptx, pot and pps share the ppt icon. Each spelling is a separate key, so a new variant
        // needs its own put.
        sMap.put("pptx",R.drawable.ic_file_ppt);
        sMap.put("pot", R.drawable.ic_file_ppt);
        sMap.put("pps", R.drawable.ic_file_ppt);
        
        // text 
        sMap.put("txt", R.drawable.ic_file_txt);
        // Keys that look numeric, such as 323, are plain strings and match only when the extension
        // is exactly those characters. The single-letter keys c and h work the same way.
        sMap.put("htm", R.drawable.ic_file_txt);
        sMap.put("html", R.drawable.ic_file_txt);
        sMap.put("323", R.drawable.ic_file_txt);
        sMap.put("asm", R.drawable.ic_file_txt);
        sMap.put("bas", R.drawable.ic_file_txt);
        sMap.put("c", R.drawable.ic_file_txt);
        sMap.put("cnf", R.drawable.ic_file_txt);
        sMap.put("cpp", R.drawable.ic_file_txt);
        sMap.put("css", R.drawable.ic_file_txt);
        sMap.put("disco", R.drawable.ic_file_txt);
        sMap.put("dlm", R.drawable.ic_file_txt);
        sMap.put("dtd", R.drawable.ic_file_txt);
        sMap.put("etx", R.drawable.ic_file_txt);
        sMap.put("h", R.drawable.ic_file_txt);
        sMap.put("hdml", R.drawable.ic_file_txt);
        sMap.put("htc", R.drawable.ic_file_txt);
        sMap.put("htt", R.drawable.ic_file_txt);
        sMap.put("hxt", R.drawable.ic_file_txt);
        sMap.put("map", R.drawable.ic_file_txt);
        sMap.put("mno", R.drawable.ic_file_txt);
        sMap.put("rtx", R.drawable.ic_file_txt);
        sMap.put("sct", R.drawable.ic_file_txt);
        sMap.put("sgml", R.drawable.ic_file_txt);
        sMap.put("tsv", R.drawable.ic_file_txt);
        sMap.put("uls", R.drawable.ic_file_txt);
        sMap.put("vbs", R.drawable.ic_file_txt);
        sMap.put("vcf", R.drawable.ic_file_txt);
        sMap.put("vcs", R.drawable.ic_file_txt);
        sMap.put("vml", R.drawable.ic_file_txt);
        sMap.put("wml", R.drawable.ic_file_txt);
        sMap.put("wmls", R.drawable.ic_file_txt);
        sMap.put("wsdl", R.drawable.ic_file_txt);
        sMap.put("xdr", R.drawable.ic_file_txt);
        sMap.put("xml", R.drawable.ic_file_txt);
        sMap.put("xsd", R.drawable.ic_file_txt);
        sMap.put("xsf", R.drawable.ic_file_txt);
        sMap.put("xsl", R.drawable.ic_file_txt);
        sMap.put("xslt", R.drawable.ic_file_txt);
        
        // excel
        sMap.put("xls", R.drawable.ic_file_excel);
        // csv gets the spreadsheet icon rather than the text one, because it is put only in this
        // group.
        sMap.put("xlsx", R.drawable.ic_file_excel);
        sMap.put("csv", R.drawable.ic_file_excel);
        sMap.put("xla", R.drawable.ic_file_excel);
        sMap.put("xlc", R.drawable.ic_file_excel);
        sMap.put("xlm", R.drawable.ic_file_excel);
        sMap.put("xlt", R.drawable.ic_file_excel);
        sMap.put("xlw", R.drawable.ic_file_excel);
        
        // pic
        sMap.put("bmp", R.drawable.ic_file_pic);
        // jpg, jpeg, jpe and jfif are listed separately because lookup does no aliasing. Uppercase
        // forms such as JPEG are already covered by the lowercasing in the getters.
        sMap.put("gif", R.drawable.ic_file_pic);
        sMap.put("jpg", R.drawable.ic_file_pic);
        sMap.put("png", R.drawable.ic_file_pic);
        sMap.put("dng", R.drawable.ic_file_pic);
        sMap.put("webp", R.drawable.ic_file_pic);
        sMap.put("jpeg", R.drawable.ic_file_pic);
        sMap.put("wbmp", R.drawable.ic_file_pic);
        sMap.put("art", R.drawable.ic_file_pic);
        sMap.put("cmx", R.drawable.ic_file_pic);
        sMap.put("cod", R.drawable.ic_file_pic);
        sMap.put("dib", R.drawable.ic_file_pic);
        sMap.put("dwf", R.drawable.ic_file_pic);
        sMap.put("ico", R.drawable.ic_file_pic);
        sMap.put("ief", R.drawable.ic_file_pic);
        sMap.put("jfif", R.drawable.ic_file_pic);
        sMap.put("jpe", R.drawable.ic_file_pic);
        sMap.put("pbm", R.drawable.ic_file_pic);
        sMap.put("pgm", R.drawable.ic_file_pic);
        sMap.put("pnm", R.drawable.ic_file_pic);
        sMap.put("pnz", R.drawable.ic_file_pic);
        sMap.put("ppm", R.drawable.ic_file_pic);
        sMap.put("ras", R.drawable.ic_file_pic);
        sMap.put("rf", R.drawable.ic_file_pic);
        sMap.put("rgb", R.drawable.ic_file_pic);
        sMap.put("tif", R.drawable.ic_file_pic);
        sMap.put("tiff", R.drawable.ic_file_pic);
        sMap.put("xbm", R.drawable.ic_file_pic);
        sMap.put("xpm", R.drawable.ic_file_pic);
        sMap.put("xwd", R.drawable.ic_file_pic);
        
        // video
        sMap.put("3g2",R.drawable.ic_file_video);
        // 3gp and 3gpp are distinct keys. Any file whose extension is exactly "ts" gets the video
        // icon from this group.
        sMap.put("3gp",R.drawable.ic_file_video);
        sMap.put("avi",R.drawable.ic_file_video);
        sMap.put("f4v",R.drawable.ic_file_video);
        sMap.put("mkv",R.drawable.ic_file_video);
        sMap.put("mov",R.drawable.ic_file_video);
        sMap.put("mp4",R.drawable.ic_file_video);
        sMap.put("mpg",R.drawable.ic_file_video);
        sMap.put("rmvb",R.drawable.ic_file_video);
        sMap.put("webm",R.drawable.ic_file_video);
        sMap.put("3gpp", R.drawable.ic_file_video);
        sMap.put("ts", R.drawable.ic_file_video);
        sMap.put("asf", R.drawable.ic_file_video);
        sMap.put("asr", R.drawable.ic_file_video);
        sMap.put("asx", R.drawable.ic_file_video);
        sMap.put("flv", R.drawable.ic_file_video);
        sMap.put("ivf", R.drawable.ic_file_video);
        sMap.put("lsf", R.drawable.ic_file_video);
        sMap.put("lsx", R.drawable.ic_file_video);
        sMap.put("m1v", R.drawable.ic_file_video);
        sMap.put("movie", R.drawable.ic_file_video);
        sMap.put("mp2", R.drawable.ic_file_video);
        sMap.put("mpa", R.drawable.ic_file_video);
        sMap.put("mpe", R.drawable.ic_file_video);
        sMap.put("mpeg", R.drawable.ic_file_video);
        sMap.put("mpv2", R.drawable.ic_file_video);
        sMap.put("nsc", R.drawable.ic_file_video);
        sMap.put("qt", R.drawable.ic_file_video);
        sMap.put("wm", R.drawable.ic_file_video);
        sMap.put("wmp", R.drawable.ic_file_video);
        sMap.put("wmv", R.drawable.ic_file_video);
        sMap.put("wmx",R.drawable.ic_file_video);
        sMap.put("wvx",R.drawable.ic_file_video);
        
        // visio
        sMap.put("vdx", R.drawable.ic_file_visio);
        // This is the last numbered group. The apk entry after it completes the table, and any
        // extension absent from every group falls back to ic_file_unknown in both getters.
        sMap.put("vsd", R.drawable.ic_file_visio);
        sMap.put("vss", R.drawable.ic_file_visio);
        sMap.put("vst", R.drawable.ic_file_visio);
        sMap.put("vsw", R.drawable.ic_file_visio);
        sMap.put("vsx", R.drawable.ic_file_visio);
        sMap.put("vtx", R.drawable.ic_file_visio);
        
        // apk
        sMap.put("apk", R.drawable.ic_file_apk);
    }
}
