/*
 * Hands out shared photo task instances, each bound to either the local or the cloud media or
 * image manager. Most getters create their task lazily on the first call and return the same
 * object on every later call. Every getter is static synchronized on the class, so two threads
 * making a first call at the same moment still end up with a single instance. The two load tasks
 * are also told to refresh their user name each time an existing instance is handed out, while the
 * query and download tasks are returned unchanged.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.ImageBatchDownloadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.ImageBatchUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;

import java.util.List;

public final class TaskFactory {

    /**
     * One cached load task per source; both are built with the same two numeric arguments and
     * differ only in the media manager they wrap.
     */
    private static ImageLoadTask localImageLoadTask = null;
    private static ImageLoadTask cloudImageLoadTask = null;

    private static ImageQueryTask localImageQueryTask = null;
    private static ImageQueryTask cloudImageQueryTask = null;

    private static MediaQueryTask localMediaQueryTask = null;
    private static MediaQueryTask cloudMediaQueryTask = null;

    private static ImageBatchUploadTask imageBatchUploadTask = null;
    private static ImageBatchDownloadTask imageBatchDownloadTask = null;
    private static ImageDownloadTask imageDownloadTask = null;

    private TaskFactory() {
    }

    /**
     * The context is used only when the task is first built; later calls with a different context
     * still get that first instance, after its refreshUserName call.
     */
    public synchronized static ImageLoadTask getLocalImageLoadTask(Context context) {
        if (localImageLoadTask == null) {
            localImageLoadTask = new ImageLoadTask(context, LocalMediaManagerImpl.getInstance(), 6, 32);
        } else {
            localImageLoadTask.refreshUserName();
        }
        return localImageLoadTask;
    }

    /**
     * Same pattern as the local getter, but backed by the cloud media manager, so the two load
     * tasks never share state through this factory.
     */
    public synchronized static ImageLoadTask getCloudImageLoadTask(Context context) {
        if (cloudImageLoadTask == null) {
            cloudImageLoadTask = new ImageLoadTask(context, CloudMediaManagerImpl.getInstance(), 6, 32);
        } else {
            cloudImageLoadTask.refreshUserName();
        }
        return cloudImageLoadTask;
    }

    /**
     * Unlike the load tasks, a reused query task gets no refresh step, so it keeps whatever state
     * it built up since it was first created.
     */
    public synchronized static ImageQueryTask getLocalImageQueryTask(Context context) {
        if (localImageQueryTask == null) {
            localImageQueryTask = new ImageQueryTask(LocalImageManagerImpl.getInstance(context));
        }
        return localImageQueryTask;
    }

    public synchronized static ImageQueryTask getCloudImageQueryTask(Context context) {
        if (cloudImageQueryTask == null) {
            cloudImageQueryTask = new ImageQueryTask(CloudImageManagerImpl.getInstance(context));
        }
        return cloudImageQueryTask;
    }

    /**
     * The context argument is not used here, because the local media manager comes from a
     * no-argument getInstance.
     */
    public synchronized static MediaQueryTask getLocalMediaQueryTask(Context context) {
        if (localMediaQueryTask == null) {
            localMediaQueryTask = new MediaQueryTask(LocalMediaManagerImpl.getInstance());
        }
        return localMediaQueryTask;
    }

    /**
     * As with the local media query task, the context is ignored and only the first call creates
     * the instance.
     */
    public synchronized static MediaQueryTask getCloudMediaQueryTask(Context context) {
        if (cloudMediaQueryTask == null) {
            cloudMediaQueryTask = new MediaQueryTask(CloudMediaManagerImpl.getInstance());
        }
        return cloudMediaQueryTask;
    }

    public synchronized static ImageBatchUploadTask getImageBatchUploadTask(Context mContext) {
        return imageBatchUploadTask;
    }

    public synchronized static ImageBatchUploadTask getImageBatchUploadTask(Context mContext,
                                                               List<ImageChooser> imageList) {
        return null;
    }

    /**
     * The download task is built directly from the first caller's context and is then shared by
     * every later caller.
     */
    public synchronized static ImageDownloadTask getImageDownloadTask(Context context) {
        if (imageDownloadTask == null) {
            imageDownloadTask = new ImageDownloadTask(context);
        }
        return imageDownloadTask;
    }
}
