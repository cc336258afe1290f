/*
 * Maps a storage category name to a new detail fragment. Six media and file kinds each get their
 * own fragment class. The three device storages share ExternalStorageFragment, which is told which
 * storage it shows.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller;

import com.lenovo.leos.cloud.sync.clouddisk.AStorageDetailFragment;
import com.lenovo.leos.cloud.sync.clouddisk.ApkFragment;
import com.lenovo.leos.cloud.sync.clouddisk.AudioFragment;
import com.lenovo.leos.cloud.sync.clouddisk.DocFragment;
import com.lenovo.leos.cloud.sync.clouddisk.ExternalStorageFragment;
import com.lenovo.leos.cloud.sync.clouddisk.PicFragment;
import com.lenovo.leos.cloud.sync.clouddisk.VideoFragment;
import com.lenovo.leos.cloud.sync.clouddisk.ZipFragment;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

public class DetailFragmentFactory {

    /**
     * Each call builds a fresh instance, so callers never share fragment objects. Switching on a
     * null name throws NullPointerException. A name with no case here leaves fragment null, and
     * null is returned.
     */
    public static AStorageDetailFragment getFragment(IStorage.Name storageName) {
        AStorageDetailFragment fragment = null;
        switch (storageName) {
            case PIC:
                fragment = new PicFragment();
                break;
            case AUDIO:
                fragment = new AudioFragment();
                break;
            case VIDEO:
                fragment = new VideoFragment();
                break;
            case APK:
                fragment = new ApkFragment();
                break;
            case DOC:
                fragment = new DocFragment();
                break;
            case ZIP:
                fragment = new ZipFragment();
                break;
            case EMMC:
            case TFCARD:
            case OTG:
                fragment = new ExternalStorageFragment(storageName);
                break;
        }

        return fragment;
    }

}
