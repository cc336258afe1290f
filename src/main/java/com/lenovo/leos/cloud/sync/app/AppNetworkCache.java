/*
 * Stores text responses in app-private files and reads them back, so they can be served when there
 * is no network. put writes a string to a file, replacing what was there, and get returns the
 * file's text; the two-argument forms use a fixed default file name. Read and write errors are
 * only printed, never thrown, so get returns whatever was read, possibly an empty string.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.utils.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AppNetworkCache {
    private static final String cacheFileName = "appCache";
    public static final String cacheFileNmae2 = "appdetail";

    public static void put(Context context, String item) {
        BufferedWriter bufferedWriter = null;
        try{
            // MODE_PRIVATE truncates earlier content, so each put replaces the cached value rather
            // than appending to it.
            OutputStreamWriter osWriter = new OutputStreamWriter(context.openFileOutput(cacheFileName, Context.MODE_PRIVATE));
            bufferedWriter = new BufferedWriter(osWriter);
            bufferedWriter.write(item);
        }catch (IOException e) {
            e.printStackTrace();
        }finally{
            IOUtils.cleanup(bufferedWriter);
        }
    }

    /**
     * Same as the put above but targets the caller-named file; AppRecommendService passes a
     * package name, giving each app its own cache file.
     */
    public static void put(Context context, String item, String fileName) {
        BufferedWriter bufferedWriter = null;
        try{
            OutputStreamWriter osWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            bufferedWriter = new BufferedWriter(osWriter);
            bufferedWriter.write(item);
        }catch (IOException e) {
            e.printStackTrace();
        }finally{
            IOUtils.cleanup(bufferedWriter);
        }
    }

    public static String get(Context context) {
        StringBuffer stringBuffer = new StringBuffer("");
        InputStreamReader isReader = null;
        BufferedReader bufferedReader = null;
        try{
            isReader = new InputStreamReader(context.openFileInput(cacheFileName));
            bufferedReader = new BufferedReader(isReader);
            String buf = "";
            // readLine strips line breaks, so a multi-line value comes back joined into one line.
            // A missing file raises FileNotFoundException, which this catch handles, leaving an
            // empty string.
            while((buf = bufferedReader.readLine()) != null){
                stringBuffer.append(buf);
            }
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            // Both readers are handed to cleanup in finally, so this happens whether reading
            // succeeded or threw.
            IOUtils.cleanup(isReader,bufferedReader);
        }

        return stringBuffer.toString();
    }

    /**
     * Reads the caller-named file in the same way as the get above, including joining lines and
     * returning an empty string on error.
     */
    public static String get(Context context, String fileName) {
        StringBuffer stringBuffer = new StringBuffer("");
        InputStreamReader isReader = null;
        BufferedReader bufferedReader = null;
        try{
            isReader = new InputStreamReader(context.openFileInput(fileName));
            bufferedReader = new BufferedReader(isReader);
            String buf = "";
            while((buf = bufferedReader.readLine()) != null){
                stringBuffer.append(buf);
            }
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            IOUtils.cleanup(isReader,bufferedReader);
        }

        return stringBuffer.toString();
    }
}
