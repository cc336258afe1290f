/*
 * Used by newAppInfo when the installed apk path is not a non-empty file. init takes the leading
 * run of letters, digits, underscores and dots from the published apk name as a base. It then
 * picks a sibling file in the same directory that accept approves, and re-reads the package info
 * from that file. Size and checksum come from the file that was found.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A LocalAppInfo whose apk file is looked up in the source directory
 * by the leading part of the published source file name.
 */
public class FileAppInfo  extends LocalAppInfo implements FileFilter {

    private final static String TAG = "FileAppInfo";
    
    /**
     * Matches a run of letters, digits, underscores and dots; used for the name prefix and to test
     * the single character after it.
     */
    private static final Pattern APK_NAME_REG = Pattern.compile("([a-zA-Z0-9_\\.]+)");
    
    private File file;

    private String base;

    public FileAppInfo(Context context, ApplicationInfo mApplicationInfo) throws IOException {
        super(context, mApplicationInfo);
        init(context);
    }
    
    void init(Context context) throws IOException {
        File app = new File(this.mAppInfo.publicSourceDir);
        File dir = app.getParentFile();
        Matcher matcher = APK_NAME_REG.matcher(app.getName());
        // Example: for "com.example-1.apk" the base is "com.example", because the match stops at
        // the hyphen.
        if (matcher.find() && matcher.groupCount() > 0) {
            this.base = matcher.group(1);
        }
        Log.d(TAG,"Found file name = "+this.base);
        // java.io.File gives no order for listFiles, so files[0] is whichever accepted file comes
        // first.
        File[] files = dir.listFiles(this);
        if (files == null || files.length <= 0) {
            throw new IOException("Not found " + base + " apk file!");
        }
        this.file = files[0];
        // If the archive cannot be parsed, mAppInfo keeps the installed ApplicationInfo while file
        // still points at the found apk.
        this.packageInfo = pm.getPackageArchiveInfo(file.getPath(),
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            this.mAppInfo = packageInfo.applicationInfo;
        }
    }

    @Override
    public boolean accept(File f) {
        String filename = f.getName();
        return filename != null && f.isFile() && filename.startsWith(this.base)
                && (filename.length() == this.base.length() || !APK_NAME_REG.matcher(
                        filename.substring(this.base.length(), this.base.length() + 1)).matches());
    }
    
    @Override
    public long getSize() {
        return this.file.length();
    }

    @Override
    public String getChecksum() {
        // Stays "ERROR" if checksumming throws.
        String sum = "ERROR";
        try {
            sum = doChecksum(this.file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sum;
    }

    public File asFile() {
        return this.file;
    }
    
    
}
