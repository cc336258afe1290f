/*
 * Defines the integer result codes that tasks report, shared through interface inheritance so
 * implementers such as ResultCodeUtil can use the names unqualified. Zero and the 100 range mean
 * success, 1 means user cancel, and 601 to 607 plus 699 are network failures. Codes 400 to 505
 * equal the HTTP status they stand for, and five-digit codes cover cloud restore and photo upload
 * errors. Some names share a value, so a code cannot always be mapped back to a single name.
 */
package com.lenovo.leos.cloud.lcp.common.util.resultCode;

/**
 * 通用任务相关代码定义
 * 
 */
public interface ResultCode {
    int RESULT_OK = 0;//任务成功
    int RESULT_TASK_OK_NO_OPERATE = 100;//success and restore nothing
    int RESULT_TASK_OK_NO_DATA = 110;//success and restore none data
    
    /**
     * Fallback that parseResultCode returns for any exception it cannot classify.
     */
    int RESULT_ERROR_BIZ = -2;//ResultCode.RESULT_ERROR_BIZ 错误码默认值
    int RESULT_NA = -1;//not available
    int RESULT_CANCEL = 1;//用户取消
    int RESULT_ERROR = 2;//未知异常
    int RESULT_ERROR_AUTHORIZATION = 4;//认证异常
    int RESULT_ERROR_SERVER = 5;//服务器通信异常
    /**
     * Network codes 601 to 607 form the contiguous range isResultNetErr accepts; they are declared
     * out of numeric order, so check values, not position, when adding one.
     */
    int RESULT_ERROR_NETWORK_SOCKET = 602;
    int RESULT_ERROR_NETWORK_SOCKET_TIMEOUT = 603;
    int RESULT_ERROR_NETWORK_CONNECT_TIMEOUT = 604;
    int RESULT_ERROR_NETWORK_NO_RESPONSE = 605;
    int RESULT_ERROR_NETWORK_CONNECT_HOST = 601;
    int RESULT_ERROR_NETWORK_CONNECT = 606;
    int RESULT_ERROR_NETWORK = 699;
    /**
     * Unknown-host uses 6, outside the 600 range, so isResultNetErr lists it separately.
     */
    int RESULT_ERROR_NETWORK_UNKNOWN_HOST = 6;//网络不可达
    int RESULT_ERROR_DISK_FULL = 7;
    int RESULT_ERROR_FILE_NOT_FOUND = 8;
    int RESULT_ERROR_NO_PERMISSION_WRITE_SMS = 10;
    int RESULT_ERROR_NO_SPACE = 11;//sdcard不足，同DISK_FULL
    int RESULT_ERROR_EXCEED = 12;//超出
    int RESULT_ERROR_FORMAT = 13;//格式错误
    int RESULT_ERROR_COMPRESS = 14;//压缩异常
    int RESULT_ERROR_TASK_START_FAILED = 15;//启动任务异常
    int RESULT_ERROR_DECOMPRESS = 16;//解压异常
    int RESULT_ERROR_NONE_DATA = 17;//无数据
    int RESULT_ERROR_MOVE_IMAGE = 18;//复制图片失败
    int RESULT_ERROR_FILE_NAME_ERROR = 19;//文件名错误
    int RESULT_ERROR_JSON_FORMAT_ERROR = 22;
    
    int RESULT_ERROR_PORTRAIT_NET = 23;
    int RESULT_ERROR_GROUP_NET = 24;
    
    int RESULT_ERROR_PERMISSION_DENIED = 20;
    int RESULT_ERROR_IMAGE_UPLOAD_INVALID_FILE_SIZE = 25;
    int RESULT_ERROR_DOWNLOAD_FILE_SIZE_MISMATCH = 26;
    
    int RESULT_DOC_FILE_NOT_FOUND = 9;//文件delete
    
    int RESULT_ERROR_RECOVER_IMAGE = 21;
    
    //以下为从云端备份到本地仿真恢复过程中的异常
    int RESULT_ERROR_CLOUD_OVER_DELETE = 10003;//云端detail有多余记录
    int RESULT_ERROR_CLOUD_RECOVER_FAILED = 10004;//云端恢复比较，恢复失败
    int RESULT_ERROR_FETCH_VERSION = 10014;//获取版本失败
    
    int RESULT_ERROR_QUERY_CLOUD_FAILED = 10005;//查询云端备份信息失败
    int RESULT_ERROR_INSERT_CLOUD_FAILED = 10006;//数据插入数据库失败
    int RESULT_ERROR_INSERT_PHOTO_FAILED = 10007;//图片失败               
    int RESULT_ERROR_INSERT_GROUP_FAILED = 10008;//插入分组失败
    int RESULT_ERROR_COMMUNICATE_PROVIDER = 10009;//与provider通信出错
    int RESULT_ERROR_LOCAL_CONTACT_ZERO = 10010;//本地联系人不能为空
    int RESULT_ERROR_LOCAL_OVER_DELETE = 10002;//本地detail有多余记录
    int RESULT_ERROR_LOCAL_RECOVER_FAILED = 10011;//本地恢复恢复，恢复失败
    int RESULT_ERROR_VALIDATE = 10012;//验证检查失败
    
    int RESULT_ERROR_NEW_USER = 10013; //新用户
    
    int RESULT_ERROR_OVER_MAX_LIMIT = 10015;//联系人上限校验失败
    //客户端自己的错误码
    int RESULT_ERROR_CLIENT_WRITE_DB = 201;//写入数据库失败
    int RESULT_ERROR_CLIENT_NOT_SURPPORT = 202;//客户端不支持
    int RESULT_ERROR_CLIENT_POWER_LEVEL = 203;//终端权限不足
    
    /**
     * Values equal the HTTP status numbers, so a raw status returned from parseResultCode matches
     * these names directly; 400 to 499 is what isResultBizErr accepts.
     */
    int RESULT_ERROR_HTTP_400 = 400;
    int RESULT_ERROR_HTTP_401 = 401;
    int RESULT_ERROR_HTTP_403 = 403;
    int RESULT_ERROR_HTTP_404 = 404;
    int RESULT_ERROR_HTTP_405 = 405;
    int RESULT_ERROR_HTTP_407 = 407;
    
    /**
     * Shares 405 with RESULT_ERROR_HTTP_405, so a handler switching on codes cannot tell the two
     * apart.
     */
    int RESULT_ERROR_PHOTO_NO_ALBUM = RESULT_ERROR_HTTP_405;//服务端没返回相册，异常码同http请求405
    
    int RESULT_ERROR_HTTP_500 = 500;
    int RESULT_ERROR_HTTP_501 = 501;
    int RESULT_ERROR_HTTP_502 = 502;
    int RESULT_ERROR_HTTP_503 = 503;
    int RESULT_ERROR_HTTP_504 = 504;
    int RESULT_ERROR_HTTP_505 = 505;
    
    int RESULT_ERROR_NETWORK_SSLEXCEPTION = 607;
    
    /**
     * Returned by parseResultCode for a 403 exception whose message contains the text sensitive
     * forbidden.
     */
    int RESULT_ERROR_NETDISK_AUTH_UPLOAD_FAILED = 1000;
    int RESULT_ERROR_NETDISK_UPLOAD_FAILED_IRREGULAR_CHARS = 1001; // 上传文件失败，含有非法字符
    
    //PhotoServiceException
    int RESULT_ERROR_PHOTOAPI_UPLOAD_ERROR_START = 11000;
    /**
     * Same value as RESULT_ERROR_PHOTOAPI_UPLOAD_ERROR_START; the START and END pair brackets the
     * upload error range 11000 to 11050.
     */
    int RESULT_ERROR_PHOTOAPI_UPLOAD_UNKNOWN_ERROR = 11000;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_TYPE_ERROR = 11001;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_PARAM_ERROR = 11002;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_LOCALCHECKFILE_ERROR = 11003;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_IO_ERROR = 11004;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_ERROR = 11005;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_CALLBACK_ERROR = 11006;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_INNER_EXCEPTION = 11007;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_CHECKSUM_ERROR = 11008;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_USERSPACE_NO_ENOUGH = 11009;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_ALBUM_NUM_EXCEED_MAXIMUM_LIMIT = 11010;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_TOKEN_ERROR = 11011;
    int RESULT_ERROR_PHOTOAPI_UPLOAD_ERROR_END = 11050;
    
    /**
     * Init errors start at 11101, above the upload END bound, so range checks on the upload bounds
     * exclude them.
     */
    int RESULT_ERROR_PHOTOAPI_INIT_UNKNOWN_ERROR = 11101;
    int RESULT_ERROR_PHOTOAPI_INIT_INNER_EXCEPTION = 11102;
}
