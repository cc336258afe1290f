/*
 * Keeps two parallel views of a location inside a storage: labels shown to the user, starting with
 * a localized root label, and the real path split into segments. buildPathLists fills both from a
 * slash path. It uses the storage's root path from StorageFactory to know how many leading real
 * segments the root label stands for. jumpTo, appendDir and backToParentDir trim or extend both
 * lists together, and getRealPath joins the real segments back into a path. Other category names
 * get only their fixed root label.
 */
package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

import java.io.File;
import java.util.ArrayList;

public class VrtlPath {
    private static final String TAG = "VrtlPath";
    private Context mContext;
    private ArrayList<String> mPathList = null;// show path name
    private ArrayList<String> mRealPathList = null;// file path name splited by "/"
    /**
     * Count of non-empty segments in the storage root path. For example, "/x/y/z" gives 3, and
     * those leading real segments are all shown as the single root label.
     */
    private int mRootPathLength = 0;
    private IStorage.Name mStorageName;

    public VrtlPath(Context context, String realVrtlPath, IStorage.Name storageName) {
        mContext = context.getApplicationContext();
        mStorageName = storageName;
        buildPathLists(realVrtlPath);
    }

    // copy construct
    public VrtlPath(Context context, VrtlPath vrtlPath) {
        // Rebuilds both lists from the other path's real path instead of copying them, so a
        // picture path at its root, whose real path is null, yields only the root label.
        mContext = context.getApplicationContext();
        mStorageName = vrtlPath.getStorageName();
        buildPathLists(vrtlPath.getRealPath());
    }

    public int getShowLength() {
        return mPathList.size();
    }

    public String[] toStringArray() {
        // Passing a zero-length array makes toArray allocate one of the right size.
        String[] result = new String[]{};
        return mPathList.toArray(result);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String str : mPathList) {
            sb.append("/").append(str);
        }
        return sb.toString();
    }

    public void jumpTo(int index) {
        // Valid targets run from 0 up to the second-to-last label; the current last entry and
        // out-of-range indexes are ignored.
        if (index >= mPathList.size() - 1 || index < 0) return; // last dir need not jump

        if (mStorageName == IStorage.Name.PIC) {
            // A picture path has at most two labels, so index 0 is the only reachable case and
            // clears the real path.
            if (0 == index) {
                mRealPathList = null;// if rootpath
            }

        } else if (mStorageName == IStorage.Name.EMMC || mStorageName == IStorage.Name.TFCARD || mStorageName == IStorage.Name.OTG) {
            // Keeps the root segments plus one real segment per label after the root. With root
            // length 3 and real list [x,y,z,DCIM,Camera], jumpTo(1) keeps [x,y,z,DCIM], and the
            // labels become [root,DCIM].
            mRealPathList = new ArrayList<String>(mRealPathList.subList(0, mRootPathLength + index));

        } else {
            // Any other storage returns here, leaving both lists unchanged.
            return;
        }

        // Runs only after the real list has been updated, keeping labels 0 through index.
        mPathList = new ArrayList<String>(mPathList.subList(0, index + 1));
    }


    public boolean backToParentDir() {
        // Returns true whenever there are two or more labels, even for storages where jumpTo
        // leaves the lists as they are.
        if (getShowLength() < 2) {
            return false;
        }

        jumpTo(getShowLength() - 2);
        return true;
    }

    public void backToRoot() {
        jumpTo(0);
    }

    public boolean appendDir(String realVrtlPath) {
        ArrayList<String> li = buildPathList(realVrtlPath);
        // A path with no non-empty segment is rejected.
        if (li == null) return false;

        if (mStorageName == IStorage.Name.PIC) {
            if (getShowLength() == 2) {
                return false; // can't enter a dir while already inside one
            }
            // Replaces the real list with the whole new path and shows only its last segment as
            // the second label.
            mRealPathList = li;
            mPathList.add(li.get(li.size() - 1));
            return true;

        } else if (mStorageName == IStorage.Name.EMMC || mStorageName == IStorage.Name.TFCARD) {
            // The new path must be exactly one segment deeper than the current real path and must
            // match every earlier segment, checked from the deepest one up.
            if (li.size() != mRealPathList.size() + 1) {
                return false;
            }

            for (int i = mRealPathList.size() - 1; i >= 0; i--) {
                if (!mRealPathList.get(i).equals(li.get(i))) {
                    return false;
                }
            }

            mPathList.add(li.get(li.size() - 1));
            mRealPathList.add(li.get(li.size() - 1));
            return true;

        } else {
            // OTG and every other storage not handled above cannot be entered this way.
            return false;
        }
    }

    public String getRealPath() {
        // Null when no real path is held, such as a picture path at its root or a category
        // storage.
        if (mRealPathList == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String str : mRealPathList) {
            sb.append("/").append(str);
        }
        return sb.toString();
    }


    public IStorage.Name getStorageName() {
        return mStorageName;
    }

    private ArrayList<String> buildPathList(String vrtlPath) {
        ArrayList<String> retList = new ArrayList<String>();
        // Empty or blank segments from leading, trailing or doubled slashes are dropped, while
        // kept segments are not trimmed; "/a//b/" gives [a, b].
        String[] vpath = vrtlPath.split("/");
        for (String s : vpath) {
            if (s.trim().length() > 0) {
                retList.add(s);
            }
        }
        // Returns null instead of an empty list, so callers can tell a path with no segments
        // apart.
        if (retList.size() == 0) return null;
        return retList;
    }

    private void buildPathLists(String vrtlPath) {
        mPathList = new ArrayList<String>();
        String appCaty = mContext.getString(R.string.category);
        // Builds a storage through the factory only to read its root path; if that path is null,
        // the root length stays 0 and every real segment is shown as a label.
        String rootPath = StorageFactory.getStorage(mContext, mStorageName).getRootPath();
        if (rootPath != null) {
            // split keeps the leading empty string before the first slash but drops trailing ones,
            // hence the minus one: "/x/y/z" splits into 4 parts, giving 3.
            mRootPathLength = rootPath.split(File.separator).length - 1;
        }
        LogUtil.d(TAG, "buildPathLists :: rootLength is " + mRootPathLength);

        switch (mStorageName) {
            case PIC:
                mPathList.add(appCaty + mContext.getString(R.string.category_picture));
                if (vrtlPath != null) {
                    mRealPathList = buildPathList(vrtlPath);
                }
                if (mRealPathList != null) {
                    mPathList.add(mRealPathList.get(mRealPathList.size() - 1));
                }
                break;

            case AUDIO:
                mPathList.add(appCaty + mContext.getString(R.string.category_audio));
                break;

            case VIDEO:
                mPathList.add(appCaty + mContext.getString(R.string.category_video));
                break;

            case DOC:
                mPathList.add(appCaty + mContext.getString(R.string.category_doc));
                break;

            case APK:
                mPathList.add(appCaty + mContext.getString(R.string.category_app));
                break;

            case ZIP:
                mPathList.add(appCaty + mContext.getString(R.string.category_compression));
                break;

            case LATEST:
                mPathList.add(mContext.getString(R.string.category_latest));
                break;

            case EMMC:
                // Paths under this prefix get the multiple-storage label instead of the phone
                // label; the rest of the handling is the same.
                if (vrtlPath != null && vrtlPath.startsWith("/storage/emulated/9")) {
                    mPathList.add(mContext.getString(R.string.multiple_storage));
                } else {
                    mPathList.add(mContext.getString(R.string.phone_storage_new));
                }

                if (vrtlPath != null) {
                    mRealPathList = buildPathList(vrtlPath);
                }
                // Labels after the root are the real segments past the root length, and a real
                // path shorter than the root adds none.
                if (mRealPathList != null && mRealPathList.size() >= mRootPathLength) {
                    mPathList.addAll(mRealPathList.subList(mRootPathLength, mRealPathList.size()));
                }
                break;

            case TFCARD:
                mPathList.add(mContext.getString(R.string.tfcard_storage));
                if (vrtlPath != null) {
                    mRealPathList = buildPathList(vrtlPath);
                }
                if (mRealPathList != null && mRealPathList.size() >= mRootPathLength) {
                    mPathList.addAll(mRealPathList.subList(mRootPathLength, mRealPathList.size()));
                }
                break;

            case OTG:
                mPathList.add(mContext.getString(R.string.otg_storage));
                if (vrtlPath != null) {
                    mRealPathList = buildPathList(vrtlPath);
                }
                if (mRealPathList != null && mRealPathList.size() >= mRootPathLength) {
                    mPathList.addAll(mRealPathList.subList(mRootPathLength, mRealPathList.size()));
                }
                break;

            case SEARCH:
                // Search gets no labels, so getShowLength returns 0.
                break;
        }
    }
}
