/*
 * Shared JSON key names for the list backup request and restore response, so both sides of the
 * exchange use the same spelling.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol;

import com.lenovo.leos.cloud.sync.common.task.Protocol;

public interface BlaclistProtocol extends Protocol {
  String KEY_WHITE_LIST = "white_list";
  String KEY_BLACK_LIST = "black_list";
  String KEY_DEVICE_ID = "device_id";
  String KEY_VERSION = "version";
  String KEY_RESULT = "result";
  String KEY_ERROR = "error";
  String KEY_PHONE_NUMBER = "phonenumber";
  
  /**
   * Keys inside each list element, matching the BlackListRecord fields one to one.
   */
  String KEY_NAME = "name";
  String KEY_PHONE = "phone";
  String KEY_IS_UPLOAD = "isupload";
  String KEY_TYPE = "type";
  String KEY_ADD_TIME = "addtime";
}
