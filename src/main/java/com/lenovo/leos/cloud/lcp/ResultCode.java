/*
 * Carries an operation's integer result code and text description, defines the numeric and string
 * codes the library reports, and can move between Android components as a Parcelable. Callers
 * build one with a code, then ask isSuccess, notEnoughSpace, needUnlock or the protected
 * isNeedPolicy what to do next. parseResultFromException turns a thrown exception into one of
 * these codes, and codeParse gives a short label for a few of them. errorMap links the server's
 * string error names to the matching numeric codes declared further down.
 */
package com.lenovo.leos.cloud.lcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 返回结果及错误代码
 * 
 */
public class ResultCode implements Parcelable {
	/* 操作结果码 */
	public static final int RESULT_OK = 0;
	/**
	 * Codes below zero mark outcomes that are not plain failures, such as cancel, pause and
	 * network preference; isNeedPolicy and needUnlock test several of them by value.
	 */
	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_USER_CANCEL = -2;
	public static final int RESULT_USER_PAUSE = -3;
	public static final int RESULT_NEED_SPECIFIED_NETWORK = -4;
    public static final int RESULT_ERROR_BIZ = -5;
	public static final int RESULT_ERROR_SAME_PHOTO = -6;
	public static final int RESULT_TRACK_ERROR = -7;
	/**
	 * This is a positive 3, separate from RESULT_NEED_SPECIFIED_NETWORK (-4); needUnlock returns
	 * true for 3 but false for -4.
	 */
	public static final int RESULT_NOT_SPECIFIED_NETWORK = 3;
	
	/**
	 * This is the general failure code: parseResultFromException falls back to it when an
	 * unrecognised exception arrives while result is still 0, and codeParse labels it
	 * UNKNOWN_ERROR.
	 */
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_ERROR_SERVER = 5;
	public static final int RESULT_ERROR_NETWORK_UNKNOWN_HOST = 6;
	public static final int RESULT_ERROR_DISK_FULL = 7;
	public static final int RESULT_ERROR_FILE_NOT_FOUND = 8;
	public static final int RESULT_ERROR_NO_PERMISSION_WRITE_SMS = 10;
	public static final int RESULT_ERROR_NO_SPACE = 11;
	public static final int RESULT_ERROR_EXCEED = 12;
	public static final int RESULT_ERROR_TASK_START_FAILED = 15;
	public static final int RESULT_ERROR_NONE_DATA = 17;
	public static final int RESULT_ERROR_FILE_NAME_ERROR = 19;
	public static final int RESULT_ERROR_PERMISSION_DENIED = 20;
	/**
	 * It is declared out of numeric order; codeParse maps 4 to its account-authentication failure
	 * message.
	 */
	public static final int RESULT_ERROR_AUTHORIZATION = 4;
	public static final int RESULT_ERROR_JSON_FORMAT_ERROR = 22;
	
	
	/**
	 * These sync codes sit in the 10002 to 10014 range; none of them appears in errorMap or
	 * codeParse.
	 */
	public static final int RESULT_ERROR_CLOUD_OVER_DELETE=10003;
	public static final int RESULT_ERROR_COMMUNICATE_PROVIDER=10009;
	public static final int RESULT_ERROR_VALIDATE = 10012;
 	// 本地存在，但云端不存在，且执行本地删除
    public static final int RESULT_ERROR_LOCAL_OVER_DELETE = 10002;
 	// 本地不存在 云端恢复到本地的时候，本地没有联系人时，条用本地校验时返回
    public static final int RESULT_ERROR_LOCAL_CONTACT_ZERO = 10010;
 	// 云端未同步，本地也未恢复成功
    public static final int RESULT_ERROR_LOCAL_RECOVER_FAILED = 10011;
 	// 云端用户未做过同步(特殊用户)
	public static final int RESULT_ERROR_NEW_USER = 10013;
	public static final int RESULT_ERROR_FETCH_VERSION=10014;
	
	/********联系人同步错误码*********/
 	// 云端恢复失败
    public static final int RESULT_ERROR_CLOUD_RECOVER_FAILED = 10004;
    // 插入云端更新数据时执行异常，请点击重试
    public static final int RESULT_ERROR_INSERT_CLOUD_FAILED = 10006;
    // 插入心图像数据时执行异常，请点击重试
    public static final int RESULT_ERROR_INSERT_PHOTO_FAILED = 10007;
    // 插入联系人分组信息时异常，请点击重试
    public static final int RESULT_ERROR_INSERT_GROUP_FAILED = 10008;
    // 查询云端联系人异常，请点击重试
    public static final int RESULT_ERROR_QUERY_CLOUD_FAILED = 10005;

	/**
	 * Codes 12000 to 12002 have no string key in errorMap, unlike 12003 to 12021.
	 */
	public static final int RESULT_ERROR_BAD_PARENTDIR = 12002;
	public static final int RESULT_ERROR_MULTIPLE_DEST = 12001;
	public static final int RESULT_ERROR_NO_PATH = 12000;
	/**
	 * This string status is mapped by errorMap to 0, the same value as RESULT_OK.
	 */
	public static final String SUCCESS = "SUCCESS";
	
	/**
	 * isSuccess compares against 0 only, so 100 and 110 count as not successful there, and
	 * isNeedPolicy returns true for both.
	 */
	public static final int RESULT_TASK_OK_NO_OPERATE = 100;
	public static final int RESULT_TASK_OK_NO_DATA = 110;
	/**
	 * This code is negative but absent from every check in this class: for -2000, isNeedPolicy
	 * returns true and needUnlock returns false.
	 */
	public static final int RESULT_ERROR_NO_PHOTO = -2000;
	
	/* 短信备份错误码标识 */
	public static final int RESULT_ERROR_CLIENT_WRITE_DB = 201;
	public static final int RESULT_ERROR_CLIENT_NOT_SURPPORT = 202; // 手机不支持
	//给设备检查授权返回的错误码，云端号码段黑名单
	public static final int RESULT_ERROR_CLIENT_POWER_LEVEL = 203;
	/****OSS相关返回码****/
	/**
	 * 参数文件不存在
	 */
	public static final String FILE_NOT_EXIST_OR_IS_DIRECTORY = "FILE_NOT_EXIST_OR_IS_DIRECTORY";
	/**
	 * 请求临时路径错误
	 */
    public static final String FILE_NOT_UPLOADING_URL = "FILE_NOT_UPLOADING_URL";
	/**
	 * 上传错误
	 */
    public static final String FILE_UPLOADING_IO = "FILE_UPLOADING_IO";
	/**
	 * 下载错误
	 */
    public static final String FILE_DOWNLOAD_IO = "FILE_DOWNLOAD_IO";
	/**
	 * 下载失败
	 */
    public static final String FILE_DOWNLOAD_FAILED = "FILE_DOWNLOAD_FAILED";
	/**
	 * 获取上传信息出错
	 */
    public static final String FILE_RESPONSE_JSON_EX = "FILE_RESPONSE_JSON_EX";
    /**
     * 跳过的文件
     */
    public static final String FILE_SKIP = "FILE_SKIP";
    /**
     * 校验错误
     */
    public static final String FILE_CHECKSUM_ERROR = "FILE_CHECKSUM_ERROR";

	/**
	 * 存入OSS服务器错误
	 */
    public static final String OSS_STORE_ERROR = "OSS_STORE_ERROR";
	/**
	 * create的caller参数有误或者不存在
	 */
    public static final String CALLBACK_ERROR = "CALLBACK_ERROR";

    /**
     * 签名信息过期或无效, signature无效或者过期
     */
    public static final String URL_EXPIRED = "URL_EXPIRED";

    /**
     * 上传URL不存在, 请求的签名参数有误，或者和doc的版本不配置等
     */
    public static final String SIGNATURE_INVALID = "SIGNATURE_INVALID";

    /**
     * 请求参数有误
     */
    public static final String REQUEST_PARAM_ERROR = "REQUEST_PARAM_ERROR";

    /**
     * 服务器内部错误，没保存成功
     */
    public static final String SERVER_INNER_ERROR = "SERVER_INNER_ERROR";

    /**
     * 目标目录下已经存在相同名称的文件或者目录
     */
    public static final String NAME_CONFLICT = "NAME_CONFLICT";

    /**
     * name含有特殊字符
     */
    public static final String NAME_INVALID = "NAME_INVALID";

    /**
     * 文件大小不合法，=0 或者是超过了设置的最大阈值
     */
    public static final String FILE_SIZE_OUT_OF_BOUNDS = "FILE_SIZE_OUT_OF_BOUNDS";
    /**
     * 缺少或不合法md5
     */
    public static final String FILE_MD5_NEED = "FILE_MD5_NEED";
    /**
     * userspace 不足
     */
    public static final String USERSPACE_NOT_ENOUGH = "USERSPACE_NOT_ENOUGH";

	/****OSS相关返回码****/
	protected static Map<String,Integer> errorMap = new HashMap<String,Integer>();
	static {
	    // Each server error name maps to the int that the matching RESULT_ERROR_* or RESULT_*
	    // constant below declares, e.g. FILE_NOT_EXIST_OR_IS_DIRECTORY to 12012 and
	    // USERSPACE_NOT_ENOUGH to 12019. The map is static and mutable, so all instances share it,
	    // and a HashMap lookup of an unknown name returns null.
	    errorMap.put(FILE_NOT_EXIST_OR_IS_DIRECTORY, 12012);
	    errorMap.put(FILE_NOT_UPLOADING_URL, 12013);
	    errorMap.put(FILE_UPLOADING_IO, 12014);
	    errorMap.put(FILE_DOWNLOAD_IO, 12015);
	    errorMap.put(FILE_DOWNLOAD_FAILED, 12016);
	    errorMap.put(FILE_RESPONSE_JSON_EX, 12017);
	    errorMap.put(FILE_SKIP, 12018);
	    
        errorMap.put(FILE_CHECKSUM_ERROR, 12009);
	    errorMap.put(OSS_STORE_ERROR, 12010);
	    errorMap.put(CALLBACK_ERROR, 12011);
        errorMap.put(URL_EXPIRED, 12008);
        errorMap.put(SIGNATURE_INVALID, 12007);
        errorMap.put(REQUEST_PARAM_ERROR, 12006);
        errorMap.put(SERVER_INNER_ERROR, 12005);
        errorMap.put(NAME_CONFLICT, 12004);
        errorMap.put(NAME_INVALID, 12003);
        errorMap.put(SUCCESS, 0);
        errorMap.put(USERSPACE_NOT_ENOUGH, 12019);
        errorMap.put(FILE_MD5_NEED, 12020);
        errorMap.put(FILE_SIZE_OUT_OF_BOUNDS, 12021);
    }
	
	
	/**
	 * Every query method tests this code; the constructors and the Parcel reader set it, and
	 * subclasses can reach it directly.
	 */
	protected int result;
	protected String codeDesc;

	/**
	 * Both values are stored as given, with no check that result is one of the declared codes; a
	 * null codeDesc is still written and read back by the Parcel methods.
	 */
	public ResultCode(int result, String codeDesc) {
		this.result = result;
		this.codeDesc = codeDesc;
	}
	
	/**
	 * Only exactly 0 counts, so RESULT_TASK_OK_NO_DATA (110), for example, returns false.
	 */
	public boolean isSuccess() {
		return (result == RESULT_OK);
	}

	/**
	 * Only code 11 matches; RESULT_ERROR_DISK_FULL (7) and RESULT_USERSPACE_NOT_ENOUGH (12019)
	 * both return false.
	 */
	public boolean notEnoughSpace(){
		return (result == RESULT_ERROR_NO_SPACE);
	}
	
	/**
	 * 云端&本地错误策略
	 * @return
	 */
	protected boolean isNeedPolicy(){
		// Returns true for every code except 0, -1, -2, -3 and -7; for example, 699 gives true and
		// a pause (-3) gives false.
		return !(isSuccess() || result == RESULT_CANCEL 
				|| result == RESULT_USER_CANCEL
				|| result == RESULT_TRACK_ERROR  
				|| result == RESULT_USER_PAUSE); //统计错误不进行同步策略
	}
	
	/**
	 * 是否需要解锁
	 * 
	 * @return
	 */
	public boolean needUnlock() {
		// Returns true only for 0, -1, -2, -7, 2 and 3; a pause (-3), a network failure (699) or
		// any HTTP code gives false. Unlike the set in isNeedPolicy, this set includes 2 and 3 and
		// leaves out -3.
		return (isSuccess()) || (result == RESULT_CANCEL) 
		|| (result == RESULT_USER_CANCEL) || result == RESULT_TRACK_ERROR 
		|| result == RESULT_ERROR || result == RESULT_NOT_SPECIFIED_NETWORK;
	}

	/**
	 * It reads only its argument, never the result field. Codes without a case, such as 699 or 11,
	 * give an empty string; some cases return Chinese user messages and others return English
	 * tags.
	 */
	protected String codeParse(int resultCode) {
		String resultS = "";
		switch (resultCode) {
		case RESULT_OK:
     		resultS = "OK";
			break;
		case RESULT_CANCEL:
			resultS = "CANCEL";
			break;
		case RESULT_USER_CANCEL:
			resultS = "USER_CANCEL";
			break;
		case RESULT_USER_PAUSE:
			resultS = "PAUSE";
			break;
		case RESULT_TRACK_ERROR:
			resultS = "TRACK_ERROR";
			break;
		case RESULT_NOT_SPECIFIED_NETWORK:
			resultS = "NOT_SPECIFIED_NETWORK";
			break;
		case RESULT_ERROR_AUTHORIZATION:
			resultS = "账号认证失败";
			break;
		case RESULT_ERROR_DISK_FULL:
			resultS = "备份出错，请确定DISK是否已满";
			break;
		case RESULT_ERROR_FILE_NOT_FOUND:
			resultS = "文件不存在";
			break;
		case RESULT_ERROR_NETWORK_UNKNOWN_HOST:
			resultS = "网络错误";
			break;
		case RESULT_ERROR:
			resultS = "UNKNOWN_ERROR";
			break;
		default:
			break;
		}
		return resultS;
	}

	/**
	 * The instanceof checks run in a fixed order: FileNotFoundException is a subclass of
	 * IOException, so it must be tested first, or it would come back as 7 or 699.
	 */
	protected int parseResultFromException(Exception ex) {
		if (ex instanceof FileNotFoundException) {
			return RESULT_ERROR_FILE_NOT_FOUND;
		} else if (ex instanceof IOException) {
			// An IOException that ResultCodeUtil reports as an out-of-space error becomes 7; every
			// other IOException is traced and reported as the generic network code 699.
			if (ResultCodeUtil.onNoneSpaceIOException(ex)) {
				return RESULT_ERROR_DISK_FULL;
			} else {
				V5TraceEx.INSTANCE.traceException("parseResultCode 699 a", ex);
				return RESULT_ERROR_NETWORK;
			}
		} else if (ex instanceof JSONException) {
            // A JSON parse failure is traced and then reported as 22.
            V5TraceEx.INSTANCE.traceException("parseResultCode JSON_FORMAT_ERROR", ex);
			return RESULT_ERROR_JSON_FORMAT_ERROR;
		} else if (ex instanceof BusinessException) {
			// A BusinessException already carries its own code, which is returned unchanged and is
			// not traced.
			BusinessException bex = (BusinessException) ex;
			return bex.getResultCode();
		}
		// For other exception types the outcome depends on the current result. A zero result
		// is traced and replaced by RESULT_ERROR (2); a non-zero result is returned as it is.
		if (result == RESULT_OK) {
			int resultNew = RESULT_ERROR;
		    V5TraceEx.INSTANCE.traceException("parseResultFromException", ex);
		    return resultNew;
		}

		return result;
	}

	/* Parcelable */

	public ResultCode() {
	}

	/**
	 * Returns 0 because the parcel holds only an int and a string, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes result before codeDesc, and the Parcel constructor must read them in the same
		// order. obj is not written, so it is null after a round trip.
		dest.writeInt(result);
		dest.writeString(codeDesc);
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them; swapping the two reads would
	 * misparse the parcel.
	 */
	protected ResultCode(Parcel in) {
		this.result = in.readInt();
		this.codeDesc = in.readString();
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel; it always produces a plain
	 * ResultCode through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ResultCode> CREATOR = new Parcelable.Creator<ResultCode>() {
		@Override
		public ResultCode createFromParcel(Parcel source) {
			return new ResultCode(source);
		}

		@Override
		public ResultCode[] newArray(int size) {
			// Returns an array of the requested size whose slots are all null.
			return new ResultCode[size];
		}
	};

	/**
	 * A free payload attached to a result; the Parcel methods leave it out.
	 */
	public Object obj;
	/**
	 * This is the catch-all network code that parseResultFromException returns for IO failures
	 * other than a full disk; 601 to 607 name more specific network failures.
	 */
	public static final int RESULT_ERROR_NETWORK = 699;
	public static final int RESULT_ERROR_NETWORK_CONNECT_HOST = 601;
	public static final int RESULT_ERROR_NETWORK_SOCKET = 602;
	public static final int RESULT_ERROR_NETWORK_SOCKET_TIMEOUT = 603;
	public static final int RESULT_ERROR_NETWORK_CONNECT_TIMEOUT = 604;
	public static final int RESULT_ERROR_NETWORK_NO_RESPONSE = 605;
	public static final int RESULT_ERROR_NETWORK_CONNECT = 606;
	public static final int RESULT_ERROR_NETWORK_SSLEXCEPTION = 607;

	/**
	 * Each of these constants equals the HTTP status number in its name.
	 */
	public static final int RESULT_ERROR_HTTP_400 = 400;
	public static final int RESULT_ERROR_HTTP_401 = 401;
	public static final int RESULT_ERROR_HTTP_403 = 403;
	public static final int RESULT_ERROR_HTTP_404 = 404;
	public static final int RESULT_ERROR_HTTP_405 = 405;
	public static final int RESULT_ERROR_HTTP_407 = 407;
	public static final int RESULT_ERROR_HTTP_500 = 500;
	public static final int RESULT_ERROR_HTTP_501 = 501;
	public static final int RESULT_ERROR_HTTP_502 = 502;
	public static final int RESULT_ERROR_HTTP_503 = 503;
	public static final int RESULT_ERROR_HTTP_504 = 504;
	public static final int RESULT_ERROR_HTTP_505 = 505;

	/**
	 * Codes 13, 14 and 16 fill gaps in the small positive range, which runs from 2 to 25.
	 */
	public static final int RESULT_ERROR_FORMAT = 13;


	public static final int RESULT_ERROR_COMPRESS = 14;

	public static final int RESULT_ERROR_DECOMPRESS = 16;

	public static final int RESULT_ERROR_NETDISK_UPLOAD_FAILED_IRREGULAR_CHARS = 1001;
	public static final int RESULT_ERROR_NETDISK_AUTH_UPLOAD_FAILED = 1000;

	/**
	 * 文件大小不合法，为{@value}
	 */
	public static final int RESULT_ERROR_IMAGE_UPLOAD_INVALID_FILE_SIZE = 25;

	public static final int RESULT_ERROR_MOVE_IMAGE = 18;

	public static final int RESULT_ERROR_RECOVER_IMAGE = 21;

	/**
	 * 文件不存在，为{@value}
	 */
	public static final int RESULT_DOC_FILE_NOT_FOUND = 9;

	/**
	 * 备份相片起始标志位，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_ERROR_START = 11000;
	/**
	 * 上传相片时未知错误，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_UNKNOWN_ERROR = 11000;
	/**
	 * 上传相片时传入参数类型错误，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_TYPE_ERROR = 11001;
	/**
	 * 上传相片时file参数为空，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_PARAM_ERROR = 11002;
	/**
	 * 上传相片时本地校验文件不存在或异常，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_LOCALCHECKFILE_ERROR = 11003;
	/**
	 * 上传相片时io异常，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_IO_ERROR = 11004;
	/**
	 * 上传gridfs时异常，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_ERROR = 11005;
	/**
	 * 上传gridfs时，callback返回的code值不为200， 为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_CALLBACK_ERROR = 11006;
	/**
	 * 上传相片check后插入数据库失败，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_INNER_EXCEPTION = 11007;
	/**
	 * 上传成功，但本地校验时检查到的checkSum值与gridfs的checkSum值不一致，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_CHECKSUM_ERROR = 11008;
	/**
	 * 上传相片时用户空间不够，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_USERSPACE_NO_ENOUGH = 11009;
	/**
	 * 用户所创建的相册超过最大限制，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_ALBUM_NUM_EXCEED_MAXIMUM_LIMIT = 11010;
    /**
     * 获取图片上传token时，解析gridfs_access_token过程中出错，为{@value}
     */
    public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_TOKEN_ERROR = 11011;
	/**
	 * 备份相片结束标志位，为{@value}
	 */
	public static final int RESULT_ERROR_PHOTOAPI_UPLOAD_ERROR_END = 11050;

	/**
	 * The photo init codes start at 11101, above the photo upload range that ends at 11050.
	 */
	public static final int RESULT_ERROR_PHOTOAPI_INIT_UNKNOWN_ERROR = 11101;
	public static final int RESULT_ERROR_PHOTOAPI_INIT_INNER_EXCEPTION = 11102;

	/**
	 * It shares the value 405 with RESULT_ERROR_HTTP_405, so a comparison by value cannot tell the
	 * two apart.
	 */
	public static final int RESULT_ERROR_PHOTO_NO_ALBUM = 405;
	public static final int RESULT_PHOTO_CUT_EMPTY = 11104;
	public static final int RESULT_RECOVER_PHOTO_ERROR = 11105;

	public static final int RESULT_ERROR_APP_SLIENT_INSTALL_FAIL = 12100;

	/**
	 * These are the int counterparts of the errorMap entries from 12003 to 12018; 12019 to 12021
	 * follow below without the ERROR prefix.
	 */
	public static final int RESULT_ERROR_NAME_INVALID = 12003;
	public static final int RESULT_ERROR_NAME_CONFLICT = 12004;
	public static final int RESULT_ERROR_SERVER_INNER_ERROR = 12005;
	public static final int RESULT_ERROR_REQUEST_PARAM_ERROR = 12006;
	public static final int RESULT_ERROR_SIGNATURE_INVALID = 12007;
	public static final int RESULT_ERROR_URL_EXPIRED = 12008;
	public static final int RESULT_ERROR_FILE_CHECKSUM_ERROR = 12009;
	public static final int RESULT_ERROR_OSS_STORE_ERROR = 12010;
	public static final int RESULT_ERROR_CALLBACK_ERROR = 12011;
	public static final int RESULT_ERROR_FILE_NOT_EXIST_OR_IS_DIRECTORY = 12012;
	public static final int RESULT_ERROR_FILE_NOT_UPLOADING_URL = 12013;
	public static final int RESULT_ERROR_FILE_UPLOADING_IO = 12014;
	public static final int RESULT_ERROR_FILE_DOWNLOAD_IO = 12015;
	public static final int RESULT_ERROR_FILE_DOWNLOAD_FAILED = 12016;
	public static final int RESULT_ERROR_FILE_RESPONSE_JSON_EX = 12017;


	public static final int RESULT_ERROR_FILE_SKIP = 12018;

	public static final int RESULT_USERSPACE_NOT_ENOUGH = 12019;
	public static final int RESULT_FILE_MD5_NEED = 12020;
	public static final int RESULT_FILE_SIZE_OUT_OF_BOUNDS = 12021;
	/**
	 * Codes 12022 and 12023 have no string key in errorMap.
	 */
	public static final int RESULT_FILE_TO_MANY = 12022;
	public static final int RESULT_FILE_TO_SMALL = 12023;

}
