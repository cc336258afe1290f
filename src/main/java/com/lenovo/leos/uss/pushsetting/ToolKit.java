/*
 * Talks to the user server for one-key SMS registration and for setting an alias.
 * getOneKeyRegisterData posts device details with a random numeric password and parses the reply,
 * which also stores it in the static oneKeyInfo; getOneKeyRegisterResult then posts the query key
 * from that field, so a register reply must have parsed first. sendMessage sends one text body to
 * each number in a list. Every request is a URL-encoded form post, sent over HTTPS with one retry
 * when the first try returns code -1, or once over HTTP, and non-200 replies become USS- error
 * codes by the same rule.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.uss.push.PsDeviceInfo;
import com.lenovo.leos.uss.push.PsPushHttpRequest;
import com.lenovo.leos.uss.push.PsPushHttpReturn;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsXmlDataToolkit;

import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ToolKit {
    private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    /**
     * One request object shared by every call in this class.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);
    /**
     * Within this class, set only by parseOneKeyRegisterData after an error-free parse and read by
     * getOneKeyRegisterResult; while it is still null, that call throws NullPointerException.
     */
    public static OneKeyInfo oneKeyInfo;


    /**
     * Returns a new OneKeyInfo holding either the parsed reply plus the sent password, or just an
     * error message.
     */
    public static OneKeyInfo getOneKeyRegisterData(Context context) {
        String imei = PsDeviceInfo.getDeviceId(context);
        String errorcode = null;
        // This local shadows the static field; error paths return it with only the error message
        // set, and a 200 reply replaces it with the parse result.
        OneKeyInfo oneKeyInfo = new OneKeyInfo();
        // Without a device id nothing is sent and USS-0201 is returned.
        if (imei == null) {
            errorcode = "USS-0201";
            oneKeyInfo.setErrorMessage(errorcode);
            return oneKeyInfo;
        }

        String userServer = Utility.getUSSUrl(context);
        String urlData = userServer + "accounts/1.4/user/new/sms";
        TelephonyManager manager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);

        // nextInt(999999) yields 0 to 999998; values under 10000 get 10000 added, so the password
        // always has five or six digits: 4321 becomes 14321, while 123456 stays 123456.
        int CODE=new SecureRandom().nextInt(999999);
        String pwd = CODE < 10000 ? "" + (CODE + 10000) : "" + CODE;
        // Device values are appended as returned, along with the SIM and network operator codes
        // under the keys so and no.
        String postData = "password=" + pwd  + "&source="+PsDeviceInfo.getSource(context) +
        "&deviceidtype="+PsDeviceInfo.getDeviceidType(context) +
        "&deviceid="+imei+"&devicecategory="+PsDeviceInfo.getDeviceCategory(context) +
        "&devicevendor="+ PsDeviceInfo.getDeviceVendor(context) +"&devicefamily="+PsDeviceInfo.getDeviceFamily(context) +
        "&devicemodel="+PsDeviceInfo.getDeviceModel(context)+"&lang="+PsDeviceInfo.getLanguage(context)+ "&so="+manager.getSimOperator()+"&no="+manager.getNetworkOperator() ;

        String imsi = PsDeviceInfo.getSubscriberId(context);
        // The subscriber id is added only when the device reports one.
        if(imsi != null){
            postData = postData +"&imsi="+imsi;
        }

        PsPushHttpReturn ret = null;
        // Only a first HTTPS result of -1 triggers a second try; other codes and HTTP posts are
        // not retried.
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }
        if (ret.code == 200) {
            // If parsing throws, an empty info is returned and the static field keeps its earlier
            // value.
            oneKeyInfo = parseOneKeyRegisterData(ret.reader);
            if (oneKeyInfo != null) {
                // The password is set even when parsing failed and an empty info came back.
                oneKeyInfo.setPassword(pwd);
            }
        }  else {
            // A fault code is kept only when its first three letters are USS in any case;
            // otherwise, or when none parses, the status is appended to USS-0, so 404 gives
            // USS-0404.
            errorcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (errorcode == null) {
                errorcode = "USS-0" + String.valueOf(ret.code);
                oneKeyInfo.setErrorMessage(errorcode);
                return oneKeyInfo;

            } else {
                if (errorcode.substring(0,3).equalsIgnoreCase("USS")) {
                    oneKeyInfo.setErrorMessage(errorcode);
                    return oneKeyInfo;

                } else {
                    errorcode = "USS-0" + String.valueOf(ret.code);
                    oneKeyInfo.setErrorMessage(errorcode);
                    return oneKeyInfo;

                }
            }
        }

        return oneKeyInfo;
    }


    /**
     * Posts the query key from the static oneKeyInfo. Returns the parsed reply as
     * username:password:status, USS-0200 when a 200 reply has no status, or an error code mapped
     * as in the register call.
     */
    public static String getOneKeyRegisterResult(Context context, String k) {
        String errorcode = null;
        String userServer = Utility.getUSSUrl(context);
        String urlData = userServer + "accounts/1.4/user/q/sms";
        String postData = "k="+ oneKeyInfo.getQueryMessage();
        PsPushHttpReturn ret = null;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }
        if (ret.code == 200) {
            errorcode = parseOneKeyRegisterResult(ret.reader);
            if (errorcode == null) {
                errorcode = "USS-0200";
            }
        }  else {
            errorcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (errorcode == null) {
                errorcode = "USS-0" + String.valueOf(ret.code);
                return errorcode;

            } else {
                if (errorcode.substring(0,3).equalsIgnoreCase("USS")) {
                    return errorcode;

                } else {
                    errorcode = "USS-0" + String.valueOf(ret.code);
                    return errorcode;

                }
            }
        }

        return errorcode;

    }

	/**
	 * Needs stored ticket data, else returns USS-0202 without a request. Success returns plain
	 * 200, not a USS- code; failures map fault codes as the other calls do.
	 */
	public static String setPidAlias(Context context, String pidalias) {
		String errorcode = null;
		String tgtData = PsPushUserData.getValue(context,
				"LenovoUser", "TgtData");
		if (tgtData == null) {
			errorcode = "USS-0202";
			return errorcode;
		}

		String userServer = Utility.getUSSUrl(context);
		String urlData = userServer + "accounts/1.2/pidalias/set";
		// Only the alias is encoded with Uri.encode, so a space in it becomes %20; the ticket data
		// goes in as stored.
		String postData = "source=" + PsDeviceInfo.getSource(context) + "&lang="
				+ PsDeviceInfo.getLanguage(context) + "&lpsutgt=" + tgtData
				+ "&pidalias=" + Uri.encode(pidalias);

		PsPushHttpReturn ret = null;
		if (urlData.startsWith("https://")) {
			ret = mRequest.executeHttpsPost(context, urlData, postData,
					CONTENTTYPE);
			if (ret.code == -1) {
				ret = mRequest.executeHttpsPost(context, urlData, postData,
						CONTENTTYPE);
			}
		} else {
			ret = mRequest.executeHttpPost(context, urlData, postData,
					CONTENTTYPE);
		}
		if (ret.code == 200) {
			errorcode = "200";

		} else {
			errorcode = PsXmlDataToolkit.parseFault(context, ret.reader);
			if (errorcode == null) {
				errorcode = "USS-0" + String.valueOf(ret.code);
				return errorcode;

			} else {
				if (errorcode.substring(0, 3).equalsIgnoreCase("USS")) {
					return errorcode;

				} else {
					errorcode = "USS-0" + String.valueOf(ret.code);
					return errorcode;

				}
			}
		}

		return errorcode;
	}

    /**
     * Keeps the text of the last username, password and status start tags, matched by name in any
     * case at any depth. A parse error is printed and the values read so far are kept. Returns
     * null when status is missing or empty, else the three joined by colons, where a missing field
     * shows as null: username a, no password and status 1 give a:null:1.
     */
    private static String parseOneKeyRegisterResult(Reader reader) {
        XmlPullParserFactory factory;
        XmlPullParser xrp;
        int eventType;
        String k = null;
        String body = null;
        String status = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xrp = factory.newPullParser();
            xrp.setInput(reader);
            eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, but it is only used in the START_TAG case.
                String nodeName = xrp.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (nodeName.equalsIgnoreCase("username")) {
                        k = xrp.nextText();
                    } else if (nodeName.equalsIgnoreCase("password")) {
                        body = xrp.nextText();
                    } else if (nodeName.equalsIgnoreCase("status")) {
                        status = xrp.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = xrp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (status == null || status.equals("")) {
            return null;
        }
        return k +":" + body + ":" + status;
    }


    /**
     * Single k, ttl and body elements keep the last value seen; each from and to element is
     * appended to its list in document order.
     */
    private static OneKeyInfo parseOneKeyRegisterData(Reader reader) {
        XmlPullParserFactory factory;
        XmlPullParser xrp;
        int eventType;
        String k = null;
        String ttl = null;
        String body = null;
        ArrayList<String> numberFromList = new ArrayList<String>();
        ArrayList<String> numberSendList = new ArrayList<String>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xrp = factory.newPullParser();
            xrp.setInput(reader);
            eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = xrp.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (nodeName.equalsIgnoreCase("k")) {
                        k = xrp.nextText();
                    } else if (nodeName.equalsIgnoreCase("ttl")) {
                        ttl = xrp.nextText();
                    } else if (nodeName.equalsIgnoreCase("from")) {
                        numberFromList.add(xrp.nextText());
                    } else if (nodeName.equalsIgnoreCase("to")) {
                        numberSendList.add(xrp.nextText());
                    } else if (nodeName.equalsIgnoreCase("body")) {
                        body = xrp.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = xrp.next();
            }
            // Fields are set from the parse even when absent, so a reply without ttl leaves
            // invalidTime null rather than the default 0.
            oneKeyInfo = new OneKeyInfo();
            oneKeyInfo.setQueryMessage(k);
            oneKeyInfo.setInvalidTime(ttl);
            oneKeyInfo.setNumberFromList(numberFromList);
            oneKeyInfo.setNumberSendList(numberSendList);
            oneKeyInfo.setSendBody(body);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception a fresh info with default fields is returned, so callers get an
            // empty query key and empty number lists.
            return new OneKeyInfo();
        }


        return oneKeyInfo;
    }


    /**
     * Sends the body once per number as a separate text message, all sharing one sent-status
     * PendingIntent and no delivery intent; a null or empty list sends nothing.
     */
    public static void sendMessage(Context context, String body, ArrayList<String > sendlist) {
        SmsManager smsmanager = SmsManager.getDefault();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SEND_ACTIOIN"), 0);
        if (sendlist != null && sendlist.size() >0 ) {
            for (int index = 0; index < sendlist.size(); index++) {
                smsmanager.sendTextMessage(sendlist.get(index), null, body, pendingIntent, null);
            }
        }
    }

    /**
     * Result of a register call: either reply data with the sent password, or an error message
     * with the defaults below.
     */
    public static class OneKeyInfo {
        private String queryMessage = "";
        /**
         * The time-to-live text is kept as a string; 0 is only the default before a parse.
         */
        private String invalidTime = "0";
        private ArrayList<String> numberFromList = new ArrayList<String>();
        private ArrayList<String> numberSendList = new ArrayList<String>();
        private String sendBody = "";
        /**
         * Null on the success path; set only by the register call's error branches.
         */
        private String errorMessage;
        private String password;

        /** The password the registration request sent, set when the request succeeded. */
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getQueryMessage() {
            return queryMessage;
        }

        public void setQueryMessage(String queryMessage) {
            this.queryMessage = queryMessage;
        }

        public String getInvalidTime() {
            return invalidTime;
        }

        public void setInvalidTime(String invalidTime) {
            this.invalidTime = invalidTime;
        }

        public ArrayList<String> getNumberFromList() {
            return numberFromList;
        }

        public void setNumberFromList(ArrayList<String> numberFromList) {
            this.numberFromList = numberFromList;
        }

        public ArrayList<String> getNumberSendList() {
            return numberSendList;
        }

        public void setNumberSendList(ArrayList<String> numberSendList) {
            this.numberSendList = numberSendList;
        }

        public String getSendBody() {
            return sendBody;
        }

        public void setSendBody(String sendBody) {
            this.sendBody = sendBody;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

}
