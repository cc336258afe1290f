/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.model;

/** One player option: its category (4 = player options), name and value. */
public class VideoOptionModel {
    private final int category;
    private final String name;
    private final int valueInt;

    public VideoOptionModel(int category, String name, int valueInt) {
        this.category = category;
        this.name = name;
        this.valueInt = valueInt;
    }

    public int getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public int getValueInt() {
        return valueInt;
    }
}
