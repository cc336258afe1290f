/*
 * Downloads a cloud photo into local storage on a background thread, records it in a private
 * database, and reports a numeric result code and the target path to a callback in a Bundle.
 * downloadImage sets the root path lazily. It skips the download when the file already exists in
 * its bucket folder (moving a legacy copy from the root folder if one is found) or when the
 * private provider reports it as present; otherwise it fetches the file over HTTP. After a fetch
 * or a provider hit it inserts a private record and sets the backup tag on rows matching either
 * adler key. cancel does nothing and isCanneled always returns false.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock.PrivateDBProviderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.appv2.util.ExceptionUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ImageDownloadTask implements ImageTask
{

    public interface DonloadCallBack
    {
        void onFinish(Bundle resultBundle);
    }
    private static final int IMAGE_SUFFIX_LENGTH = 4;
    /**
     * Null until checkAndInitPath runs; every path helper concatenates it, so downloadImage calls
     * checkAndInitPath before using any of them.
     */
    private String rootPath = null;

    private ImagePrivateDBDao privateDBDao;

    private String currentUserName;

    /**
     * Taken from ContextUtil; the constructor's context argument is used only to read the user
     * name.
     */
    private Context context = ContextUtil.getContext();

    public ImageDownloadTask(
            Context context)
    {
        currentUserName = LsfWrapper.getUserName(context);
        privateDBDao = new ImagePrivateDBDao();
    }
    
    private void checkAndInitPath(){
        if(rootPath==null){
            // The root ends with a name prefix rather than a separator, so bucket folder names are
            // joined directly onto it, giving ".../Photo/<prefix>Camera/" for bucket "Camera".
            rootPath=ExternalStorage.getStorageRootPath() + "/Photo/"+(BuildInfo.isCloudService()?"云服务-":"联想乐云-");
        }
    }

    private boolean doDownloadImage(
            String downUrl,
            ImageInfo imageInfo)
            throws STAuthorizationException,IOException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException 
    {
        // Only a 200 response leads to writing the file; a null response or any other status
        // returns false.
        HttpResponse httpResponse = BaseNetWorker.doGetResponse(context, downUrl);
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
            InputStream inputStream = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
            try {
                File rootDir = new File(rootPath);
                // Returns false, and so no download, when the root or bucket folder can't be
                // created.
                if (!rootDir.exists() && !rootDir.mkdirs())
                {
                    return false;
                }
                
                String imageFolderPath = rootPath + PhotoUtils.filterFileName(imageInfo.bucketDisplayName) + File.separator;
                File imageFolder = new File(imageFolderPath);
                if(!imageFolder.exists() && !imageFolder.mkdirs()) return false;
                
                File targetFile = getTargetFile(imageInfo, PhotoUtils.filterFileName(imageInfo.title));
                OutputStream outputStream = new FileOutputStream(targetFile);
                IOUtil.fromTo(inputStream, outputStream);
                // The file length is stored in the entry and later feeds the local uid built in
                // savePrivateDB.
                imageInfo.size = (int) targetFile.length();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return false;
    }
    
    private File getTargetFile(String title){
        return new File(new File(rootPath),title);
    }

    private File getTargetFile(ImageInfo imageInfo,String title){
        // The file name is the filtered title with "-" and the entry id before the extension:
        // title "IMG_1.jpg" with _id 42 becomes "IMG_1-42.jpg" inside the bucket folder.
        return new File(new File(rootPath + PhotoUtils.filterFileName(imageInfo.bucketDisplayName)),appendSuffix(title, String.valueOf(imageInfo._id)));
    }
    
    // inserts "-" + uuid before the file extension, or appends it when there is none
    private String appendSuffix(String title,String uuid)
    {
        // Examples with uuid "7": "a.b.jpg" gives "a.b-7.jpg" because the last dot is used, "scan"
        // gives "scan-7", and ".jpg" gives "-7.jpg".
        String appendStr = "-"+uuid;
        int pos = title.lastIndexOf('.');
        if(pos>=0){
            return title.substring(0,pos)+appendStr+title.substring(pos);
        }else{
            return title+appendStr;
        }
    }

    public void downloadImage(
            final ImageInfo imageInfo,
            final DonloadCallBack callBack)
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // Result codes as used below: 0 success, 3 download did not happen, 10 missing URL
                // or resource not found, 6 authorization error, 7 service error, 4 I/O error, 1
                // any other exception.
                int result = 10, downloadStatus = 3;
                String path = "";
                try {
                    checkAndInitPath();
                    String downUrl = imageInfo.downUrl;
                    if (TextUtils.isEmpty(downUrl))
                    {
                        downloadStatus = 10;
                    } else
                    {
                        path = getTargetFile(imageInfo,PhotoUtils.filterFileName(imageInfo.title)).getAbsolutePath();

                        // A file already present locally counts as success at once, with no
                        // private record written and no tags updated.
                        if (!checkLesyncDownloadFileExist(context, imageInfo, currentUserName))
                        {
                            // Short-circuit order: the provider check comes first, and the HTTP
                            // download runs only when the provider reports no file.
                            if (PrivateDBProviderV2.checkLesyncDownloadFileExist(context, imageInfo, currentUserName) || doDownloadImage(downUrl, imageInfo))
                            {
                                savePrivateDB(imageInfo);
                                // Both keys are handled, so rows matching the original or the
                                // compressed adler get the backup tag.
                                if (imageInfo.originalAdlerKey != null)
                                    updateAllBackupTag(imageInfo.originalAdlerKey);
                                if (imageInfo.realAdlerKey != null)
                                    updateAllBackupTag(imageInfo.realAdlerKey);
                                result = downloadStatus = 0;
                            }
                        } else
                        {
                            result = downloadStatus = 0;
                        }
                    }
                    // Copies the status into result, so a download that returned false reports 3
                    // and an empty URL reports 10.
                    result = downloadStatus;

                } catch (STAuthorizationException e) {
                    result = 6;
                } catch (ResourceNotFoundException e) {
                    result = 10;
                    e.printStackTrace();
                }catch(IOException e) {
                    // A no-space error keeps the current status, normally 3; any other I/O error
                    // reports 4.
                    boolean isNoneSpaceException = ExceptionUtils.onNoneSpaceIOException(context, e);
                    e.printStackTrace();
                    if(!isNoneSpaceException) {
                        downloadStatus = 4;
                    }
                    result = downloadStatus;
                }catch (ServiceException e) {
                    result = 7;
                    e.printStackTrace();
                } catch (Exception e) {
                    result = 1;
                    e.printStackTrace();
                }
                Bundle resultBundle = new Bundle();
                resultBundle.putInt("result", result);
                // The path stays empty when the URL is empty or when an exception is thrown before
                // the target path is built.
                resultBundle.putString("data", path);
                callBack.onFinish(resultBundle);
            }
        }).start();

    }

    private void savePrivateDB(ImageInfo imageInfo)
    {
        PrivateDBImageVO privateDBVo = new PrivateDBImageVO();
        String path = getTargetFile(imageInfo,PhotoUtils.filterFileName(imageInfo.title)).getAbsolutePath();
        // The local uid comes from the target path and the entry's size, which doDownloadImage
        // sets only when it actually downloads the file.
        privateDBVo.uid = PhotoUtils.getPhotoLocalUID(path, String.valueOf(imageInfo.size));
        privateDBVo.originalAdler = imageInfo.originalAdlerKey;
        privateDBVo.compressAdler = imageInfo.realAdlerKey;
        privateDBDao.insert(privateDBVo);
    }

    private void updateAllBackupTag(String realAdlerKey)
    {
        // Every private row with this adler gets backup tag 1.
        List<PrivateDBImageVO> privateDBVos = privateDBDao.getByAdler(realAdlerKey);
        for (PrivateDBImageVO privateDBImageVO : privateDBVos)
        {
            privateDBDao.updateBackupTag(privateDBImageVO.uid, 1);
        }

    }

    private boolean checkLesyncDownloadFileExist(
            Context context,
            ImageInfo imageInfo,
            String currentUserName)
    {
        //check new media file path
        File rootDir = new File(rootPath + PhotoUtils.filterFileName(imageInfo.bucketDisplayName) + File.separator);
        File targetFile = getTargetFile(imageInfo, PhotoUtils.filterFileName(imageInfo.title));
        // Creates the bucket folder as a side effect; if that fails, the file is treated as
        // absent.
        if(rootDir.exists() || rootDir.mkdirs()){
            if(targetFile.exists()){
                return true;
            }else{
                //check and upgrade legacy media file name
                File legacyFilePath = new File(rootPath,appendSuffix(PhotoUtils.filterFileName(imageInfo.title),String.valueOf(imageInfo._id)));
                if(legacyFilePath.exists()) {
                    // A legacy file stored directly under the root folder is moved into the bucket
                    // folder; if the rename fails, this returns false and the caller goes on to
                    // the provider check and download.
                    return legacyFilePath.renameTo(targetFile);
                }
            }
            return false;
        }else{
            return false;
        }
    }

    @Override
    public void cancel()
    {

    }

    @Override
    public boolean isCanneled()
    {
        return false;
    }

}
