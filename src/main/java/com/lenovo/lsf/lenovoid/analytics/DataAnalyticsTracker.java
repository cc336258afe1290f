/*
 * Holds the category and action strings for account analytics events, plus FAIL_RESULT, which
 * AnalyticsDataHelper.trackEventFail uses as a parameter key. Fields of an interface are
 * implicitly public static final, so each is a compile-time constant inlined into the code that
 * uses it, and changing a value means rebuilding every user.
 */
package com.lenovo.lsf.lenovoid.analytics;

/**
 * Category values add a lenovoid_ prefix to the feature name, and those for FINDPWD and CHANGEPWD
 * keep the mixed-case Pwd, so they must be matched case-sensitively as written.
 */
public interface DataAnalyticsTracker {



    // LenovoID_login module
    String CATEGORY_LOGIN = "lenovoid_login";
    // LenovoID_signup module
    String CATEGORY_SIGNUP = "lenovoid_signup";
    // LenovoID_logout module
    String CATEGORY_LOGOUT = "lenovoid_logout";
    // LenovoID_updatename module
    String CATEGORY_UPDATENAME = "lenovoid_updatename";
    // LenovoID_bindname module
    String CATEGORY_BINDNAME = "lenovoid_bindname";
    // LenovoID_findPwd module
    String CATEGORY_FINDPWD = "lenovoid_findPwd";
    // LenovoID_changePwd module
    String CATEGORY_CHANGEPWD = "lenovoid_changePwd";


    /**
     * The only constant here that is neither a category nor an action: trackEventFail adds the
     * failure label to its ParamMap under this key.
     */
    String FAIL_RESULT = "fail_result";

    // 3.SignIn 界面登录按钮
    String ACTION_CLK_LOGIN_N_EMAIL = "clk_login_n_email";
    /**
     * Most action values are the field name without ACTION_, in lower case; the _R_S and _R_F
     * variants extend the base action's value with those suffixes, so a group shares the base
     * prefix.
     */
    String ACTION_CLK_LOGIN_N_EMAIL_R_S = "clk_login_n_email_r_s";
    String ACTION_CLK_LOGIN_N_EMAIL_R_F = "clk_login_n_email_r_f";
    String ACTION_CLK_LOGIN_N_EMAIL_S_ST_S_TIME = "clk_login_n_email_s_st_s_time";
    String ACTION_CLK_LOGIN_N_EMAIL_S_ST_R_S = "clk_login_n_email_s_st_r_s";
    String ACTION_CLK_LOGIN_N_EMAIL_S_ST_R_F = "clk_login_n_email_s_st_r_f";

    /**
     * NO_NET and S_TIME variants follow the same rule, appending their suffix to the base value.
     */
    String ACTION_CLK_LOGIN_N_EMAIL_NO_NET = "clk_login_n_email_no_net";
    String ACTION_CLK_LOGIN_N_EMAIL_S_TIME = "clk_login_n_email_s_time";
    // 4.SignIn 界面手机号登陆按钮
    String ACTION_CLK_LOGIN_N_PHONE = "clk_login_n_phone";
    String ACTION_CLK_LOGIN_N_PHONE_R_S = "clk_login_n_phone_r_s";
    String ACTION_CLK_LOGIN_N_PHONE_R_F = "clk_login_n_phone_r_f";
    String ACTION_CLK_LOGIN_N_PHONE_S_ST_S_TIME = "clk_login_n_phone_s_st_s_time";
    String ACTION_CLK_LOGIN_N_PHONE_S_ST_R_S = "clk_login_n_phone_s_st_r_s";
    String ACTION_CLK_LOGIN_N_PHONE_S_ST_R_F = "clk_login_n_phone_s_st_r_f";


    String ACTION_CLK_LOGIN_N_PHONE_NO_NET = "clk_login_n_phone_no_net";
    String ACTION_CLK_LOGIN_N_PHONE_S_TIME = "clk_login_n_phone_s_time";
    // 5.快捷登录
    String ACTION_CLK_LOGIN_ONEKEY = "clk_login_onekey";
    /**
     * The one-key group has the same _R_S and _R_F pair as the email and phone groups.
     */
    String ACTION_CLK_LOGIN_ONEKEY_R_S = "clk_login_onekey_r_s";
    String ACTION_CLK_LOGIN_ONEKEY_R_F = "clk_login_onekey_r_f";

    String ACTION_CLK_LOGIN_ONEKEY_NO_NET = "clk_login_onekey_no_net";
    String ACTION_CLK_LOGIN_ONEKEY_CANCEL = "clk_login_onekey_cancel";
    String ACTION_CLK_LOGIN_ONEKEY_PRE_REG_TIME = "clk_login_onekey_pre_reg_time";
    String ACTION_CLK_LOGIN_ONEKEY_SMS_REG_TIME_SUSS = "clk_login_onekey_sms_reg_time_suss";
    String ACTION_CLK_LOGIN_ONEKEY_SMS_TIME = "clk_login_onekey_sms_time";
    String ACTION_CLK_LOGIN_ONEKEY_SMS_TIME_SUSS = "clk_login_onekey_sms_time_suss";
    String ACTION_CLK_LOGIN_ONEKEY_SMS_TIME_FAIL = "clk_login_onekey_sms_time_fail";
    /**
     * Unlike most actions, these three TGT values read gettgt rather than tgt, so searching data
     * by the field name's spelling will miss them.
     */
    String ACTION_CLK_LOGIN_ONEKEY_TGT_TIME = "clk_login_onekey_gettgt_time";
    String ACTION_CLK_LOGIN_ONEKEY_TGT_TIME_SUSS = "clk_login_onekey_gettgt_time_suss";
    String ACTION_CLK_LOGIN_ONEKEY_TGT_TIME_FAIL = "clk_login_onekey_gettgt_time_fail";

    String ACTION_CLK_LOGIN_ONEKEY_QUERY_SMS_TIMEOUT = "clk_login_onekey_query_sms_timeout";
    /**
     * Values in this group place auto after onekey, matching the field names.
     */
    String ACTION_CLK_LOGIN_ONEKEY_AUTO = "clk_login_onekey_auto";
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_R_S = "clk_login_onekey_auto_r_s";
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_R_F = "clk_login_onekey_auto_r_f";

    /**
     * Appends _auto to the value of ACTION_CLK_LOGIN_ONEKEY_QUERY_SMS_TIMEOUT.
     */
    String ACTION_CLK_LOGIN_ONEKEY_QUERY_SMS_TIMEOUT_AUTO = "clk_login_onekey_query_sms_timeout_auto";

    /**
     * The only action value without the clk_ prefix.
     */
    String ACTION_ONEKEY_SUSS_TIME = "onekey_suss_time";

    // 第三方登录
    String ACTION_CLK_LOGIN_QQ = "clk_login_qq";
    /**
     * Each provider here has only a click value and an _R_S value, with no _R_F or NO_NET
     * variants.
     */
    String ACTION_CLK_LOGIN_QQ_R_S = "clk_login_qq_r_s";
    String ACTION_CLK_LOGIN_SINA = "clk_login_sina";
    String ACTION_CLK_LOGIN_SINA_R_S = "clk_login_sina_r_s";
    // 6.注销登录
    String ACTION_CLK_LOGOUT = "clk_logout";

    // LenovoID.signUp
    // 7.注册界面邮箱注册
    String ACTION_CLK_SIGNUP_MAIL = "clk_signup_mail";
    /**
     * Email and phone sign-up each pair a click with _R_S and NO_NET values but no _R_F.
     */
    String ACTION_CLK_SIGNUP_MAIL_R_S = "clk_signup_mail_r_s";
    String ACTION_CLK_SIGNUP_MAIL_NO_NET = "clk_signup_mail_no_net";
    // 8.注册界面手机号注册
    String ACTION_CLK_SIGNUP_PHONE = "clk_signup_phone";
    String ACTION_CLK_SIGNUP_PHONE_R_S = "clk_signup_phone_r_s";
    String ACTION_CLK_SIGNUP_PHONE_NO_NET = "clk_signup_phone_no_net";
    // 9.注册快捷登录
    String ACTION_CLK_SIGNUP_ONEKEY_R_S = "clk_signup_onekey_r_s";
    /**
     * The sign-up one-key actions exist only as _R_S values, with no base click constant.
     */
    String ACTION_CLK_SIGNUP_ONEKEY_AUTO_R_S = "clk_signup_onekey_auto_r_s";

    // LenovoID.UpdateName,
    // 11.分享界面修改用户名
    String ACTION_CLK_UPDATE_NAME = "clk_update_name";
    String ACTION_CLK_UPDATE_NAME_R_S = "clk_update_name_r_s";

    // LenovoID.BindName,
    // 12.设置界面邮箱绑定拉起界面
    String ACTION_CLK_BIND_NAME_MAIL = "clk_bind_name_mail";
    // 13.设置界面手机号绑定拉起界面
    String ACTION_CLK_BIND_NAME_PHONE = "clk_bind_name_phone";
    // 14.绑定手机号用户名修改
    String ACTION_CLK_BIND_NAME_R_S = "clk_bind_name_r_s";

    // LenovoID.FindPwd,
    // 15.登录界面找回密码按钮
    String ACTION_CLK_FIND_PWD = "clk_find_pwd";
    // 16.重置密码界面finish
    String ACTION_CLK_FIND_PWD_R_S = "clk_find_pwd_r_s";

    // LenovoID.changePwd
    // 17.设置界面修改密码按钮
    String ACTION_CLK_CHANGE_PWD = "clk_change_pwd";
    // 18设置界面修改密码finish
    String ACTION_CLK_CHANGE_PWD_R_S = "clk_change_pwd_r_s";

    /*************** 绑定QQ **********************/
    String ACTION_CLK_QQ_BIND = "clk_qq_bind";

    /*************** 绑定新浪微博 **********************/
    String ACTION_CLK_SINA_BIND = "clk_sina_bind";

    /*************** 自动登录相关 **********************/
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_NATIVE = "clk_login_auto_onekey_native";
    /**
     * Values in this group put auto before onekey, reading clk_login_auto_onekey, the reverse of
     * the field names and of the earlier AUTO actions.
     */
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_NATIVE_R_S = "clk_login_auto_onekey_native_r_s";
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_NATIVE_R_F = "clk_login_auto_onekey_native_r_f";
    String ACTION_CLK_LOGIN_ONEKEY_AUTO_QUERY_SMS_TIMEOUT_NATIVE = "clk_login_auto_onekey_query_sms_timeout_native";

    /*************** 注册相关 **********************/
    String ACTION_CLK_SIGNUP_ONEKEY_NATIVE_R_S = "clk_signup_onkey_native_r_s";
}
