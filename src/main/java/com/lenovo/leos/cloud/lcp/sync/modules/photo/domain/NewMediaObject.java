/*
 * Groups a list of ImageInfo entries with a list of ImageChooser entries and an int count. Both
 * lists start empty, and mediaCount is set apart from their sizes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewMediaObject implements Serializable {

    private static final long serialVersionUID = 6983356677233917484L;

    public List<ImageInfo> tipMediaList = new ArrayList<ImageInfo>();

    public List<ImageChooser> chooserList = new ArrayList<ImageChooser>();

    public int mediaCount;

}
