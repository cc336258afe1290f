/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.ArrayList;
import java.util.List;

/** The process-wide player settings; the options are read by each player when it starts. */
public class GSYVideoManager {
    private static GSYVideoManager sInstance;
    private List<VideoOptionModel> optionModelList = new ArrayList<>();

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = optionModelList == null ? new ArrayList<VideoOptionModel>() : optionModelList;
    }

    public List<VideoOptionModel> getOptionModelList() {
        return optionModelList;
    }
}
