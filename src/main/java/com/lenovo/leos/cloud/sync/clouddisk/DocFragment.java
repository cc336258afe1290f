package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DocFragment extends AStorageDetailFragment{
    private static final String TAG = "DocFragment";
    private final String SETTING_SORTBY = "setting.doc.sortby";
    private final String SETTING_DESCORDER = "setting.doc.descorder";
    protected int lastposition = 0;
    /**
     * Snapshot of the last filtered result, refreshed only when not searching, so search results
     * never overwrite it.
     */
    protected final ArrayList<FileInfo> mDocCurrentFiles = new ArrayList<FileInfo>();
    public DocFragment() {
        super();
        mShareType = "*/*";
    }

    @Override
    protected IStorage.Name getStorageName() {
        return IStorage.Name.DOC;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences setting = getActivity().getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        mSortBy = SortHelper.SortBy.values()[setting.getInt(SETTING_SORTBY, mSortBy.ordinal())];
        mDescOrder = setting.getBoolean(SETTING_DESCORDER,mDescOrder);
        // Path navigation is hidden for documents.
        mPathNaviDivider.setVisibility(View.GONE);
    }

    /**
     * Maps a type label to extensions and filters data through getfiles. The first label copies
     * data unfiltered. The last label keeps every file whose extension matches none of the listed
     * types. An unknown label changes nothing.
     */
    private void FilterCurrentFile(String text, List<FileInfo> data){
        List<String> extensions = new ArrayList<String>();
        switch (text){
            case "全部":
                mCurrentFiles.clear();
                mCurrentFiles.addAll(data);
                if(!mIsSearchMode){
                    mDocCurrentFiles.clear();
                    mDocCurrentFiles.addAll(mCurrentFiles);
                }
                updateView(true);
                break;
            case "Word":
                extensions.add("doc");
                extensions.add("docx");
                getfiles(extensions, data, true);
                break;
            case "Excel":
                extensions.add("xls");
                extensions.add("xlsx");
                getfiles(extensions, data, true);
                break;
            case "PDF":
                extensions.add("pdf");
                getfiles(extensions, data, true);
                break;
            case "PPT":
                extensions.add("ppt");
                extensions.add("pptx");
                getfiles(extensions, data, true);
                break;
            case "Text":
                extensions.add("txt");
                getfiles(extensions, data, true);
                break;
            case "其他":
                extensions.add("doc");
                extensions.add("docx");
                extensions.add("xls");
                extensions.add("xlsx");
                extensions.add("pdf");
                extensions.add("ppt");
                extensions.add("pptx");
                extensions.add("txt");
                getfiles(extensions, data, false);
                break;
        }
    }

    /**
     * With option true it keeps files whose extension is listed, and with false it keeps those not
     * listed. Extensions are lowercased with the English locale, so "Report.DOCX" gives "docx" and
     * matches the Word list, while "notes.md" is kept only in the false case. The view is
     * refreshed after every pass, even when nothing matched.
     */
    private void getfiles(List<String> extensions, List<FileInfo> sourcefiles, Boolean option){
        mCurrentFiles.clear();
        for (int i = 0; i < sourcefiles.size(); i++){
            String extension = FileUtils.getFileExtension(new File(sourcefiles.get(i).filePath)).toLowerCase(Locale.ENGLISH);
            if(option){
                if(extensions.contains(extension)){
                    mCurrentFiles.add(sourcefiles.get(i));
                }
            }else {
                if(!extensions.contains(extension)){
                    mCurrentFiles.add(sourcefiles.get(i));
                }
            }
        }
        if(!mIsSearchMode){
            mDocCurrentFiles.clear();
            mDocCurrentFiles.addAll(mCurrentFiles);
        }
        updateView(true);
    }

    @Override
    protected void sort(SortHelper.SortBy sortby, boolean descOrder) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).edit();
        editor.putInt(SETTING_SORTBY,sortby.ordinal());
        editor.putBoolean(SETTING_DESCORDER,descOrder);
        editor.commit();
        super.sort(sortby, descOrder);
    }

    /**
     * Runs the parent step first, then appends the saved snapshot to mCurrentFiles.
     */
    @Override
    protected void AddDocCurrentFiles(){
        super.AddDocCurrentFiles();
        mCurrentFiles.addAll(mDocCurrentFiles);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
