/*
 * Backs up and restores device settings along with the files some of them point to.
 * buildAllSettingKey reads every SettingKey through the dao into a JSON object, and copies
 * referenced audio files and the first existing wallpaper file into a package through
 * SettingPackageFileWriter. putSettingValue takes such a JSON object plus a
 * SettingPackageFileReader and writes the values back, converting each by its key's numeric type.
 * Type 5 values travel as file paths in the JSON and are mapped back to MediaStore content URIs on
 * restore. Each restored key also sends a change notification.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl.SettingDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.po.SettingKey;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingService {
    private static final String TAG = "SettingService";
    /**
     * JSON key under which the backed-up wallpaper's source path is stored; it is not one of the
     * SettingKey values.
     */
    private String wallpaperKey = "wallpaper";
    /**
     * Candidate wallpaper files, tried in order; backup and restore both act only on the first one
     * that exists on this device.
     */
    private String[] wallpaper = {
            "/data/data/com.android.settings/files/wallpaper", "/data/system/users/0/wallpaper"};

    private Context context = ContextUtil.getContext();
    private SettingDao dao = new SettingDaoImpl();

    /**
     * Restores keys in SettingKey declaration order, then the wallpaper. Keys missing from the
     * JSON are skipped, and a failure on one key is logged without stopping the rest.
     */
    public void putSettingValue(JSONObject jsonObject, SettingPackageFileReader packageFileReader) {
        SettingKey[] values = SettingKey.values();

        for (SettingKey value : values) {
            putSettingByType(jsonObject, packageFileReader, value);
        }

        // optString gives an empty string when the key is absent, so the wallpaper is set only if
        // the backup recorded one.
        String wallpaperName = jsonObject.optString(wallpaperKey);

        if (!TextUtils.isEmpty(wallpaperName)) {
            putWallpaper(wallpaperName, packageFileReader);
        }
    }

    /**
     * The entry name comes from the path recorded at backup, not from the local candidate path.
     * The local path only checks that the device keeps a wallpaper file in one of the known
     * places. The loop stops after the first existing path, whether or not an entry was found and
     * set.
     */
    private void putWallpaper(String wallpaper, SettingPackageFileReader packageFileReader) {
        for (String wallpaperPath : this.wallpaper) {
            if (!new File(wallpaperPath).exists()) {
                continue;
            }

            String copyToFileName = wallpaper.replaceAll("/", "_");

            if (packageFileReader != null) {
                try {
                    packageFileReader.readPackageItem(copyToFileName,
                            new SettingPackageFileReader.PackageReaderCallback() {
                                @Override
                                public void onGetInputStream(InputStream inputStream)
                                        throws IOException {
                                    // Called once per matching zip entry, streaming that entry's
                                    // bytes into the system wallpaper.
                                    context.setWallpaper(inputStream);
                                }
                            });
                } catch (IOException e) {
                    LogUtil.d(TAG, "写入文件" + wallpaper + "出错" + e.getMessage(), e);
                }
            }

            break;
        }
    }

    /**
     * Converts the JSON value by the key's type: 1 int, 2 string, 3 float, 4 long, and 5 a file
     * path turned into a media content URI. Numbers go through toString and valueOf, so a JSON 3
     * and "3" both restore as 3. A non-numeric string throws, and that is logged inside its case.
     */
    private void putSettingByType(JSONObject jsonObject, SettingPackageFileReader packageFileReader,
                                  SettingKey key) {
        int type = key.getType();
        final String keyStr = key.getKey();

        final Object value = jsonObject.opt(keyStr);

        // An absent key returns here, before the try, so no change notification is sent for it.
        if (value == null) {
            return;
        }

        try {
            switch (type) {
            case 1:

                try {
                    int v = Integer.valueOf(value.toString());
                    dao.putInt(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "放入设置属性错误，", e);
                }

                break;

            case 2:

                try {
                    String v = value.toString();
                    dao.putString(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "放入设置属性错误，", e);
                }

                break;

            case 3:

                try {
                    float v = Float.valueOf(value.toString());
                    dao.putFloat(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "放入设置属性错误，", e);
                }

                break;

            case 4:

                try {
                    long v = Long.valueOf(value.toString());
                    dao.putLong(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "放入设置属性错误，", e);
                }

                break;

            case 5:

                try {
                    // The JSON holds the file's original absolute path. The package entry for it
                    // is the same path with slashes replaced by underscores, which matches
                    // SettingPackageFileWriter.writePackageItem.
                    final String uriValue = value.toString();
                    String copyToFileName = uriValue.replaceAll("/", "_");

                    if (packageFileReader != null) {
                        try {
                            packageFileReader.readPackageItem(copyToFileName,
                                    new SettingPackageFileReader.PackageReaderCallback() {
                                        @Override
                                        public void onGetInputStream(InputStream inputStream)
                                                throws IOException {
                                            // The entry is written back to its original path. If
                                            // that path cannot be opened for writing, the
                                            // IOException is logged and the URI lookup below still
                                            // runs.
                                            IOUtil.fromTo(inputStream,
                                                    new FileOutputStream(uriValue), true);
                                        }
                                    });
                        } catch (IOException e) {
                            LogUtil.d(TAG, "写入文件" + uriValue + "出错" + e.getMessage(), e);
                        }
                    }

                    // The setting stores a content URI, not the path. If neither media store has a
                    // row for the path, the setting is set to an empty string.
                    Uri uri = getUri(uriValue);
                    String uriString = uri == null ? "" : uri.toString();
                    dao.putString(keyStr, uriString);
                } catch (Exception e) {
                    LogUtil.d(TAG, "放入设置属性错误，", e);
                }

                break;

            default:
                break;
            }
        } finally {
            // Runs for every key that had a value, even when conversion or storing failed, so
            // observers of that setting are told to re-read it.
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.notifyChange(dao.getUriFor(keyStr, null), null);
        }
    }

    private Uri getUri(final String fileName) {
        Cursor allTones = getInternalRingtones(fileName);

        if (allTones != null) {
            try {
                int count = allTones.getCount();

                if (count > 0) {
                    // When several rows share the path, only the first in title_key order is used.
                    allTones.moveToFirst();

                    String id = allTones.getString(allTones.getColumnIndex(MediaStore.Audio.Media._ID));
                    String contentUri =
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + id;

                    return Uri.parse(contentUri);
                }
            } finally {
                allTones.close();
            }
        }

        allTones = getMediaRingtones(fileName);

        if (allTones != null) {
            try {
                int count = allTones.getCount();

                if (count > 0) {
                    allTones.moveToFirst();

                    String id = allTones.getString(
                            allTones.getColumnIndex(MediaStore.Audio.Media._ID));
                    String contentUri =
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id;

                    return Uri.parse(contentUri);
                }
            } finally {
                allTones.close();
            }
        }

        return null;
    }

    /**
     * Queries internal audio rows whose DATA column equals the given path exactly, ordered by
     * title_key.
     */
    private Cursor getInternalRingtones(final String fileName) {
        ContentResolver contentResolver      = context.getContentResolver();
        String          internalContentName = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();

        return contentResolver
                .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                                "\"" + internalContentName + "\"", "title_key"},
                        MediaStore.Audio.Media.DATA + "=?", new String[]{fileName},
                        "title_key");
    }

    private Cursor getMediaRingtones(final String fileName) {
        // The external store is queried only when external storage is mounted, read-write or
        // read-only. Otherwise null is returned, and getUri then returns null.
        String      state           = Environment.getExternalStorageState();
        Cursor      cursor          = null;

        if (state.equals(Environment.MEDIA_MOUNTED) || state
                .equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                            "title_key"}, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{fileName}, "title_key");
        }

        return cursor;
    }

    /**
     * Builds the backup JSON. Each type 5 key with a value and the wallpaper add an entry to the
     * writer's zip as a side effect, so the writer must still be open during this call.
     */
    public JSONObject buildAllSettingKey(SettingPackageFileWriter packageFileWriter) {
        JSONObject settingJson = new JSONObject();
        SettingKey[] values = SettingKey.values();

        for (SettingKey value : values) {
            buildSettingByType(packageFileWriter, settingJson, value);
        }

        buildWallpaper(settingJson, packageFileWriter);

        return settingJson;
    }

    /**
     * Reads each key with a default (0, empty string, 0f, 0L), so a setting that is not set is
     * still written to the JSON with that default. Only type 5 is left out when empty.
     */
    private void buildSettingByType(SettingPackageFileWriter packageFileWriter,
                                    JSONObject settingJson, SettingKey key) {
        int type = key.getType();
        final String keyStr = key.getKey();
        Cursor cursor = null;

        try {
            switch (type) {
            case 1:

                try {
                    int v = dao.getInt(keyStr, 0);
                    settingJson.put(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "取不到相应的setting数据", e);
                }

                break;

            case 2:

                try {
                    String v = dao.getString(keyStr, "");
                    settingJson.put(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "取不到相应的setting数据", e);
                }

                break;

            case 3:

                try {
                    float v = dao.getFloat(keyStr, 0f);
                    settingJson.put(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "取不到相应的setting数据", e);
                }

                break;

            case 4:

                try {
                    long v = dao.getLong(keyStr, 0L);
                    settingJson.put(keyStr, v);
                } catch (Exception e) {
                    LogUtil.d(TAG, "取不到相应的setting数据", e);
                }

                break;

            case 5:

                try {
                    // Type 5 settings hold a content URI. An empty value means there is nothing to
                    // back up, so the key is left out of the JSON and no file is packaged.
                    String liveWallpaperUri = dao.getString(keyStr, "");
                    
                    if(TextUtils.isEmpty(liveWallpaperUri))
                        return;
                    
                    Uri   uri            = Uri.parse(liveWallpaperUri);
                    String[] projection   = new String[]{MediaStore.Audio.Media.DATA};
                    // Resolves the URI to its file path through the DATA column. That path goes
                    // into both the zip and the JSON, and restore later matches it against DATA
                    // again.
                    cursor = context.getContentResolver()
                            .query(uri, projection, null, null, null);

                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

                    cursor.moveToFirst();

                    String filePath = cursor.getString(column_index);

                    // The file is packaged before the JSON entry is written. If packaging throws,
                    // the key is left out of the JSON and restore does not look for an entry that
                    // was never written.
                    packageFileWriter.writePackageItem(filePath);

                    settingJson.put(keyStr, filePath);
                } catch (Exception e) {
                    LogUtil.d(TAG, "取不到相应的setting数据", e);
                }

                break;

            default:
                break;
            }
        } finally {
            // The cursor is closed here rather than inside the case, so the early return and
            // exceptions are covered too.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Packages the first wallpaper candidate that exists and records its path. A failure is
     * logged, and no other candidate is tried.
     */
    private void buildWallpaper(JSONObject settingJson, SettingPackageFileWriter packageFileWriter) {
        for (String wallpaperPath : this.wallpaper) {
            if (!new File(wallpaperPath).exists()) {
                continue;
            }

            try {
                packageFileWriter.writePackageItem(wallpaperPath);
                settingJson.put(wallpaperKey, wallpaperPath);
            } catch (IOException e) {
                LogUtil.d(TAG, "取不到相应的setting数据", e);
            } catch (JSONException e) {
                LogUtil.d(TAG, "取不到相应的setting数据", e);
            }

            break;
        }
    }
}
