package com.renretra.cashpay;

import android.app.Application;
import android.content.Context;

/**
 * Static entry point for host apps. Every call forwards to the PayManager singleton, so init must
 * run before startPay or quit.
 */
public class LGCashPay {

	/**
	 * init LGCashPay.
	 *
	 * @param appId    appId of app.
	 * @param appKey   appKey of app.
	 */
	public static void init(Application context,String appId,String appKey) {
		PayManager.getInstance().init(context,appId,appKey,"");
	}
	/**
	 * init LGCashPay.
	 *
	 * @param appId    appId of app.
	 * @param appKey   appKey of app.
	 * @param privateKey private key.
	 */
	public static void init(Application context,String appId,String appKey,String privateKey) {
		PayManager.getInstance().init(context,appId,appKey,privateKey);
	}

	/**
	 * quit game to release the resource
	 */
	public static void quit(){
		PayManager.getInstance().quit();
	}
	/**
	 * start  LGCashPay SDK
	 *
	 * @param context   may be activity.
	 * @param cpOrderId CpOrderId.
	 * @param productName commodity's name.
	 * @param productDesc commodity's description.
	 * @param serverId user's serverId in game.
	 * @param userName user'id in game.
	 * @param price price of good.
	 * @param cb callback
	 */
	public static void startPay(Context context,String cpOrderId,String productName,String productDesc
			,String serverId,String userName,int price,LGCashPayResult cb){
		// The short form passes empty strings for campId, roleId and roleName.
		PayManager.getInstance().startPay(context,cpOrderId,productName,productDesc,serverId,userName ,price,"","","",cb);
	}
	/**
	 * start  LGCashPay SDK
	 *
	 * @param context   may be activity.
	 * @param cpOrderId CpOrderId.
	 * @param productName commodity's name.
	 * @param productDesc commodity's description.
	 * @param serverId user's serverId in game.
	 * @param userName user'id in game.
	 * @param price price of good.
	 * @param campId camp's Id of user.
	 * @param roleId role's id in game.
	 * @param roleName role's name in game.
	 * @param cb callback.
	 */
	public static void startPay(Context context,String cpOrderId,String productName,String productDesc
			,String serverId,String userName,int price,String campId,String roleId,String roleName,LGCashPayResult cb){
		PayManager.getInstance().startPay(context,cpOrderId,productName,productDesc,serverId,userName ,price,campId,roleId,roleName,cb);
	}
}
