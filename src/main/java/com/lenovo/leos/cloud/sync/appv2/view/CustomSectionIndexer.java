/*
 * Adds item-height and section-name lookups by position to Android's SectionIndexer.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.widget.SectionIndexer;

public interface CustomSectionIndexer extends SectionIndexer {

    int getItemHeightByPosition(int position);

    String getSectionByPosition(int position);
}
