/*
 * Resolves the size and display name of the first item in a task's source string, for backup and
 * restore tasks. The source is split on the literal separator "@*@" and only the first piece is
 * used. For BACK that piece is read as a URI: a file-scheme URI with a path is read straight from
 * disk, and any other URI goes to FileUtils with the Context. For RESTORE it is parsed as LcgFile
 * JSON. Both methods fall back to 0 or null when source is null, the type is something else, or
 * the JSON gives no file.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.impl.LcgFileImpl;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;

public class FileTaskUtils {


    /**
     * 分解成员：source[,dest]，只取第一个
     */
    public static long getSize(Context context,String source,TaskHolder.TaskType type) {
        long size=0;
        if (source!=null){
            // The '*' is escaped, so "a@*@b" splits into "a" and "b", and a source without the
            // separator stays whole as the first element.
            String[] strArray = source.split("@\\*@");
            if (type == TaskHolder.TaskType.BACK){
                Uri uri = Uri.parse(strArray[0]);
                if ("file".equals(uri.getScheme())&&uri.getPath()!=null){
                    File file=new File(uri.getPath());
                    // File.length() gives 0 for a path that does not exist, so a missing local
                    // file reports size 0.
                    size=file.length();
                }else{
                    size = FileUtils.getFileSizeFromUri(context,uri);
                }
            }else if (type==TaskHolder.TaskType.RESTORE){
                LcgFile lcgFile=LcgFileImpl.Companion.parseFromJson(strArray[0]);
                if (lcgFile!=null){
                    size=lcgFile.getSize();
                }
            }
        }
        return size;
    }

    public static String getName(Context context,String source,TaskHolder.TaskType type) {
        String name=null;
        if (source!=null){
            String[] strArray = source.split("@\\*@");
            if (type == TaskHolder.TaskType.BACK){
                Uri uri = Uri.parse(strArray[0]);
                if ("file".equals(uri.getScheme())&&uri.getPath()!=null){
                    File file=new File(uri.getPath());
                    name=file.getName();
                }else{
                    name = FileUtils.getFileNameFromUri(context,uri);
                }
            }else if (type==TaskHolder.TaskType.RESTORE){
                LcgFile lcgFile= LcgFileImpl.Companion.parseFromJson(strArray[0]);
                if (lcgFile!=null){
                    name=lcgFile.getName();
                }
            }
        }
        return name;
    }
}
