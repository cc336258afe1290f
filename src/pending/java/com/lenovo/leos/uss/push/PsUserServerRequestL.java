/*
 * Sends account and authentication requests to a remote user server and turns each reply into a
 * result code or a result string. Every public method builds a URL from Utility.getUSSUrl plus a
 * fixed path, adds form fields taken from PsDeviceInfo and from values stored through
 * PsPushUserData, and sends them through the one shared PsPushHttpRequest. Replies are read by
 * PsXmlDataToolkit: parsed data on HTTP 200, otherwise a fault string. The int methods return 0
 * for success and a numeric error otherwise, while the String methods return parsed data or a text
 * error in the "USS-" form.
 */
package com.lenovo.leos.uss.push;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.Utility;

public class PsUserServerRequestL {
	/**
	 * Media type sent with every POST; the bodies built below are key=value pairs joined by "&" to
	 * match it.
	 */
	private static final String CONTENTTYPE = "application/x-www-form-urlencoded";

	/**
	 * Used as the query key when the user name contains "@"; ACCOUNT_MSISDN is used for any other
	 * name.
	 */
	private static final String ACCOUNT_EMAIL = "email";
	private static final String ACCOUNT_MSISDN = "msisdn";

	/**
	 * A single static request object is shared by all methods of this class, so every call goes
	 * through the same instance.
	 */
	private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);

	/**
	 * Returns null for null input and otherwise the UTF-8 form encoding, for example "a b@x"
	 * becomes "a+b%40x". Java requires UTF-8 support, so the catch branch that returns the raw
	 * value is not reached on a standard runtime.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Creates an account for userName and returns 0 on success, 201 when no device id is
	 * available, a server fault number, or the HTTP or transport code. Only userName and userPwd
	 * are URL-encoded; t, c and the device fields are inserted as they are.
	 */
	public static int registerAccount(Context context, String userName, String userPwd, String t, String c) {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		if (deviceId == null) {
			// Returns before any network call, so no request is sent when the device id is
			// unknown.
			return 201;
		}
		// The name's shape picks the query key: "me@host" is sent as email=..., "13800000000" as
		// msisdn=....
		String chameleonType = (userName.contains("@")) ? ACCOUNT_EMAIL : ACCOUNT_MSISDN;
		String ussUrl = Utility.getUSSUrl(context) + "accounts/1.2/user/new?" + chameleonType + "=" + encodeParam(userName);
		String urlData = "password=" + encodeParam(userPwd) + "&t=" + t + "&c=" + c + "&lang=" + PsDeviceInfo.getLanguage(context)
				+ "&source=" + PsDeviceInfo.getSource(context) + "&deviceidtype=" + PsDeviceInfo.getDeviceidType(context)
				+ "&deviceid=" + deviceId + "&devicecategory=" + PsDeviceInfo.getDeviceCategory(context) + "&devicevendor="
				+ PsDeviceInfo.getDeviceVendor(context) + "&devicefamily=" + PsDeviceInfo.getDeviceFamily(context) + "&devicemodel="
				+ PsDeviceInfo.getDeviceModel(context);
		
		// The imsi field is only added when a subscriber id exists, so devices without one send
		// the body without it.
		String key = PsDeviceInfo.getSubscriberId(context);
		if(key != null){
			urlData += "&imsi="+key;
		}

		PsPushHttpReturn psReturn = null;
		// Transport rule shared by every method here: an https URL is tried over HTTPS first, and
		// a plain URL goes straight to executeHttpPost.
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			// A code of -1 from the first HTTPS attempt gets exactly one more HTTPS attempt. If
			// that also fails, its code is what the checks below see.
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		// Only HTTP 200 counts as success, and the body is then not read at all.
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			// On any other code the body is handed to parseFault. A null result means no fault
			// could be read, so the raw code (for example 500, or -1 from the transport) becomes
			// the result.
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				// The first three characters decide whether the fault carries a server code. For
				// "USS-0105" the prefix matches and substring(4) gives "0105", which
				// Integer.valueOf turns into 105. A fault with any other prefix falls back to the
				// HTTP code.
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Sends the user's name and password to the getinfo endpoint and returns 0 on HTTP 200,
	 * otherwise the fault number or HTTP code, using the same fallback and fault rules as
	 * registerAccount. No device fields are sent.
	 */
	public static int getVerifyInfo(Context context, String userName, String userPwd) {
		String chameleonType = (userName.contains("@")) ? ACCOUNT_EMAIL : ACCOUNT_MSISDN;

		String ussUrl = Utility.getUSSUrl(context) + "accounts/1.2/v/getinfo?" + chameleonType + "=" + encodeParam(userName);
		String urlData = "password=" + encodeParam(userPwd) + "&lang=" + PsDeviceInfo.getLanguage(context) + "&source="
				+ PsDeviceInfo.getSource(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Requests ticket data for the user and returns the parsed ticket on success, or a "USS-"
	 * error string. The bound pid and password are read from the "PushUser" store, and the store
	 * is filled first when they are missing.
	 */
	public static String getTgtData(Context context, String userName, String userPwd) {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		if (deviceId == null) {
			// String counterpart of the int 201 that registerAccount returns when no device id is
			// available.
			return "USS-0201";
		}

		String bindpid = PsPushUserData.getValue(context, "PushUser", "UserName");
		String pidpwd = PsPushUserData.getValue(context, "PushUser", "Password");
		// A null or empty pid or password triggers PsUserServerToolkit.registerAccount, and then
		// both values are read again, because that call is expected to have stored them. It must
		// run before urlData is built so the fresh values can be included.
		if ((bindpid == null || bindpid.equalsIgnoreCase("")) || (pidpwd == null || pidpwd.equalsIgnoreCase(""))) {
			// get bind pid & pwd first
			PsUserServerToolkit.registerAccount(context);
			bindpid = PsPushUserData.getValue(context, "PushUser", "UserName");
			pidpwd = PsPushUserData.getValue(context, "PushUser", "Password");
		}

		String chameleonType = (userName.contains("@")) ? ACCOUNT_EMAIL : ACCOUNT_MSISDN;

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/tgt/user/get?" + chameleonType + "=" + encodeParam(userName);

		String urlData = "password=" + encodeParam(userPwd) + "&source=" + PsDeviceInfo.getSource(context) + "&deviceidtype="
				+ PsDeviceInfo.getDeviceidType(context) + "&deviceid=" + deviceId + "&devicecategory="
				+ PsDeviceInfo.getDeviceCategory(context) + "&devicevendor=" + PsDeviceInfo.getDeviceVendor(context)
				+ "&devicefamily=" + PsDeviceInfo.getDeviceFamily(context) + "&devicemodel=" + PsDeviceInfo.getDeviceModel(context)
				+ "&lang=" + PsDeviceInfo.getLanguage(context);
		// Even after the registration attempt either value may still be empty, so each is added to
		// the body only when it is present.
		if (bindpid != null && !bindpid.equalsIgnoreCase("")) {
			urlData += "&bindpid=" + bindpid;
		}
		if (pidpwd != null && !pidpwd.equalsIgnoreCase("")) {
			urlData += "&pidpwd=" + pidpwd;
		}

		String imsi = PsDeviceInfo.getSubscriberId(context);
		if (imsi != null) {
			urlData += "&imsi=" + imsi;
		}

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE); // mrequest是httpprequest类对象
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		String resultData = null;
		// On HTTP 200 the ticket is parsed from the body. If parseTgtData finds nothing, the
		// result is "USS-0200", so a 200 reply without data still reads as an error string.
		if (psReturn.code == 200) {
			resultData = PsXmlDataToolkit.parseTgtData(psReturn.reader);
			if (resultData == null) {
				resultData = "USS-0200";
			}
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultData = "USS-0" + String.valueOf(psReturn.code);
			} else {
				// A fault with the "USS" prefix, such as "USS-0105", is returned whole. Any other
				// fault becomes "USS-0" plus the HTTP code, so a 500 reply yields "USS-0500".
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultData = fault;
				} else {
					resultData = "USS-0" + String.valueOf(psReturn.code);
				}
			}
		}

		return resultData;
	}

	/**
	 * Renews the stored ticket kept under "LenovoUser"/"TgtData" and returns the new ticket from
	 * parseNewTgtData, or a "USS-" error string under the same rules as getTgtData.
	 */
	public static String getNewTgtData(Context context) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");
		// Without a stored ticket nothing is sent and "USS-0202" is returned.
		if (tgtData == null) {
			return "USS-0202";
		}

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/tgt/renew";
		String urlData = "lpsutgt=" + tgtData + "&source=" + PsDeviceInfo.getSource(context) + "&lang="
				+ PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE); // mrequest是httpprequest类对象
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		String resultData = null;
		if (psReturn.code == 200) {
			resultData = PsXmlDataToolkit.parseNewTgtData(psReturn.reader);
			if (resultData == null) {
				resultData = "USS-0200";
			}
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultData = "USS-0" + String.valueOf(psReturn.code);
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultData = fault;
				} else {
					resultData = "USS-0" + String.valueOf(psReturn.code);
				}
			}
		}

		return resultData;
	}

	/**
	 * Fetches ticket data for the given realm using the stored ticket and returns the parsed
	 * value, or a "USS-" string built the same way as in getTgtData.
	 */
	public static String getStData(Context context, String realm) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");
		if (tgtData == null) {
			return "USS-0202";
		}

		// This call sends every field in the query string of a GET, so there is no request body
		// and CONTENTTYPE is not used.
		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/st/get?lpsutgt=" + tgtData + "&realm=" + realm
				+ "&source=" + PsDeviceInfo.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			// The same -1 retry and -2 fallback rules apply, using the GET variants.
			psReturn = mRequest.executeHttpsGet(context, ussUrl);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsGet(context, ussUrl);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpGet(context, ussUrl);
			}
		} else {
			psReturn = mRequest.executeHttpGet(context, ussUrl);
		}

		String resultData = null;
		if (psReturn.code == 200) {
			resultData = PsXmlDataToolkit.parseSTData(psReturn.reader);
			if (resultData == null) {
				resultData = "USS-0200";
			}
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultData = "USS-0" + String.valueOf(psReturn.code);
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultData = fault;
				} else {
					resultData = "USS-0" + String.valueOf(psReturn.code);
				}
			}
		}

		return resultData;
	}

	/**
	 * Changes the password of the stored account and returns 0 on success or an error number, as
	 * registerAccount does. The old and new passwords are URL-encoded in the body.
	 */
	public static int setPasswdInfo(Context context, String oldPwd, String newPwd) {

		String userName = PsPushUserData.getValue(context, "LenovoUser", "UserName");
		String type = PsPushUserData.getValue(context, "LenovoUser", "AccountType");

		// The query key comes from the stored "AccountType" rather than from checking the name for
		// "@", so it must hold a key the server accepts, such as "email" or "msisdn".
		String ussUrl = Utility.getUSSUrl(context) + "accounts/1.2/passwd/modify?" + type + "=" + encodeParam(userName);
		String urlData = "password=" + encodeParam(oldPwd) + "&newpassword=" + encodeParam(newPwd) + "&source=" + PsDeviceInfo.getSource(context) + "&lang="
				+ PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Sends a forgot-password request for userName with the t and c values and returns 0 on
	 * success or an error number. No password or device fields are sent.
	 */
	public static int forgetPassword(Context context, String userName, String t, String c) {
		String chameleonType = (userName.contains("@")) ? ACCOUNT_EMAIL : ACCOUNT_MSISDN;

		String ussUrl = Utility.getUSSUrl(context) + "accounts/1.2/passwd/forgot?" + chameleonType + "=" + encodeParam(userName);
		String urlData = "t=" + t + "&c=" + c + "&source=" + PsDeviceInfo.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Logs out the stored ticket by posting it as lpsutgt and returns 0 on success or an error
	 * number, with the same fallback and fault handling as the other int methods.
	 */
	public static int logout(Context context) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/clientlogout";
		String urlData = "lpsutgt=" + tgtData + "&source=" + PsDeviceInfo.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Stores a token for the named third party against the current ticket and returns 0 on success
	 * or an error number. None of the fields in the body are URL-encoded.
	 */
	public static int setThirdAccount(Context context, String thirdName, String uid, String name, String token, String tokenSecret) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/user3rd/settoken";
		String urlData = "lpsutgt=" + tgtData + "&thirdname=" + thirdName + "&accesstoken=" + token + "&tokensecret=" + tokenSecret
				+ "&uidin3rd=" + uid + "&screenname=" + name + "&source=" + PsDeviceInfo.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Asks the server for the token stored for thirdName and returns what parseTokenData extracts,
	 * "USS-0200" when a 200 reply has none, or a "USS-" error string.
	 */
	public static String getThirdAccount(Context context, String thirdName) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/user3rd/gettoken";
		String urlData = "lpsutgt=" + tgtData + "&thirdname=" + thirdName + "&source=" + PsDeviceInfo.getSource(context) + "&lang="
				+ PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		String resultData = null;
		if (psReturn.code == 200) {
			resultData = PsXmlDataToolkit.parseTokenData(psReturn.reader);
			if (resultData == null) {
				resultData = "USS-0200";
			}
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultData = "USS-0" + String.valueOf(psReturn.code);
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultData = fault;
				} else {
					resultData = "USS-0" + String.valueOf(psReturn.code);
				}
			}
		}
		return resultData;
	}

	/**
	 * Unbinds the named third party from the current ticket and returns 0 on success or an error
	 * number, following the same request and result rules as setThirdAccount.
	 */
	public static int clearThirdAccount(Context context, String thirdName) {
		String tgtData = PsPushUserData.getValue(context, "LenovoUser", "TgtData");

		String ussUrl = Utility.getUSSUrl(context) + "authen/1.2/user3rd/unbind";
		String urlData = "lpsutgt=" + tgtData + "&thirdname=" + thirdName + "&source=" + PsDeviceInfo.getSource(context) + "&lang="
				+ PsDeviceInfo.getLanguage(context);

		PsPushHttpReturn psReturn = null;
		if (ussUrl.startsWith("https://")) {
			psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			if (psReturn.code == -1) {
				psReturn = mRequest.executeHttpsPost(context, ussUrl, urlData, CONTENTTYPE);
			} else if (psReturn.code == -2) {
				psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
			}
		} else {
			psReturn = mRequest.executeHttpPost(context, ussUrl, urlData, CONTENTTYPE);
		}

		int resultCode = 0;
		if (psReturn.code == 200) {
			resultCode = 0;
		} else {
			String fault = PsXmlDataToolkit.parseFault(context, psReturn.reader);
			if (fault == null) {
				//code is from http and error happened
				resultCode = psReturn.code;
			} else {
				String code = fault.substring(0, 3);
				if (code.equalsIgnoreCase("USS")) {
					resultCode = Integer.valueOf(fault.substring(4)).intValue();
				} else {
					resultCode = psReturn.code;
				}
			}
		}
		return resultCode;
	}
}
