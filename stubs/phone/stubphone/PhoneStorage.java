package stubphone;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

/**
 * Stands in for the phone's storage service, which Robolectric leaves without volumes: the
 * primary shared storage (this run's external storage directory) is a mounted volume of
 * StorageManager (what its hidden getVolumeList/getVolumePaths give) and StatFs reports the free
 * and total space of the real file system under it. The app's directory under /data is there.
 */
final class PhoneStorage {
    private PhoneStorage() {
    }

    static void register() {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        ShadowStorageManager shadow = Shadow.extract(sm);
        shadow.resetStorageVolumeList();
        shadow.addStorageVolume(new StorageVolumeBuilder("emulated;0", dir, "Internal shared storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true)
                .setIsRemovable(false).build());
        ShadowStatFs.registerStats(dir, blocks(dir.getTotalSpace()), blocks(dir.getFreeSpace()),
                blocks(dir.getUsableSpace()));
        // The app's own directory under the phone's /data, as the system makes it at install.
        new File(Environment.getDataDirectory(), "data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
