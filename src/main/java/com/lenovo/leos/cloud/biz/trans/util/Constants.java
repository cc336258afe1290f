/*
 * Shared keys, values, ports and codes for a point-to-point device protocol: message field names,
 * device, network and connection types, message types, status strings, error indices and port
 * numbers. Nothing is computed. The class only holds static constants and cannot be instantiated.
 * The string values are what code writes and matches, so editing one changes behavior, not just a
 * name.
 */
package com.lenovo.leos.cloud.biz.trans.util;

/**
 * 魔方协议相关
 */
public class Constants {
    /******************************   点对点协议   ******************************/
    public static final String MODULE_ID_1 = "1";
    public static final String MODULE_ID_2 = "2";

    /**
     * 协商秘钥算法
     */
    public static final String AGREE_KEY_1 = "AGREE_KEY_1_PLACEHOLDER";
    public static final String AGREE_KEY_2 = "AGREE_KEY_2_PLACEHOLDER";

    public static final int SINGLECAST_PORT = 10000;
    public static final int USBBUS_PORT = 10005;
    /**
     * The group falls in the IPv4 multicast range, so it is used together with MULTICAST_PORT by
     * joining the group, not by connecting to one host.
     */
    public static final String MULTICAST_GROUP = "234.5.6.7";
    public static final int MULTICAST_PORT = 3880;

    /**
     * Key strings for message fields. Both the writing side and the reading side have to use the
     * same value, so a change here must reach every place that builds or parses these messages.
     */
    public static final String MESSAGE = "message";
    public static final String BODY = "body";
    public static final String MESSAGETYPE = "message_type";
    public static final String DEVICEINFO = "deviceinfo";
    public static final String SERVICEINFO = "services";

    public static final String CONTENTS = "contents";

    public static final String ALIAS = "device_alias";
    public static final String CLIENT_NAME = "client_name";
    public static final String DEVICEID = "device_id";
    public static final String DEVICETYPE = "device_type";
    /**
     * Values that go with the DEVICETYPE key; they are upper-case strings and are compared as
     * written.
     */
    public static final String DEVICETYPE_PC = "PC";
    public static final String DEVICETYPE_TV = "TV";
    public static final String DEVICETYPE_PHONE = "PHONE";
    public static final String DEVICETYPE_PAD = "PAD";
    public static final String DEVICETYPE_OTHER = "OTHER";
    public static final String MACS = "device_mac";
    public static final String DEVICEMODEL = "device_model";
    public static final String LENOVOID = "lenovo_id";
    public static final String DEVICE_IP = "device_ip";
    public static final String DEVICE_PUBLICIP = "device_publicip";
    public static final String LAN_PORT = "device_lanport";
    public static final String PROTOCOL_VERSION = "protocol_version";
    /**
     * Protocol versions are strings, not numbers: "3" here, "2" for TDC and "1" for Wi-Fi. Compare
     * them as text.
     */
    public static final String PROTOCOL_VERSION_VALUE = "3";
    public static final String NETTYPE = "nettype";
    public static final String NETTYPE_WIFI = "WIFI";
    public static final String NETTYPE_3G = "3G";

    public static final String FROMPID = "srcpid";
    public static final String CONNTYPE = "conntype";
    /**
     * Connection types are the strings "1", "2" and "4", while the Wi-Fi sub-types below are the
     * ints 1 and 2. The two sets overlap in value and are not interchangeable.
     */
    public static final String CONNTYPE_USB = "1";
    public static final String CONNTYPE_P2P = "2";
    public static final String CONNTYPE_INTERNET = "4";
    public static final int CONNTYPE_WIFI_VFC = 1;
    public static final int CONNTYPE_WIFI_TDC = 2;
    public static final String SERVICE_TYPE = "service_type";
    public static final String STATUS = "status";
    public static final String PACKET_LENGTH = "packet_length";
    //tdc protocol version
    public static final String TDC_PROTOCOL_VERSION = "tdc_protocol_version";
    public static final String TDC_PROTOCOL_VERSION_VALUE = "2";
    //wifi client protocol version
    public static final String WIFI_PROTOCOL_VERSION = "wifi_protocol_version";
    public static final String WIFI_PROTOCOL_VERSION_VALUE = "1";

    public static final String NETTYPE_ETHER = "LAN";
    public static final String NETTYPE_OTHER = "UNKNOWN";
    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_DIFFERENT_NETWORK = "different_network";
    public static final String STATUS_CONNECT_FAIL = "connect_fail";
    //for pc version higher or phone version higher
    public static final String BUILD_VERSION = "build_version";
    public static final String BUILD_VERSION_VALUE = "0";//值没有意义
    public static final String STATUS_VERSION_MISMATCH_PC = "version_mismatch_pc_higher";
    public static final String STATUS_VERSION_MISMATCH_PHONE = "version_mismatch_phone_higher";

    public static final String SESSIONID = "session_id";
    // for transfer log
    public static final String FROM_DEVICE = "from_device";
    public static final String TO_DEVICE = "to_device";

    //发起ftp传输时，校验认证通过标志
    public static final int AUTHENED = 0;
    public static final int CONNECTED = 1;
    //add for session status management
    public static final String PING = "ping";
    public static final String PONG = "pong";
    //ping pong protocol
    public static final String LAN_PING = "lan_ping";
    public static final String LAN_PONG = "lan_pong";
    /**
     * MESSAGETYPE_PING and MESSAGETYPE_PONG hold the same strings as PING and PONG, so either name
     * matches the same value.
     */
    public static final String MESSAGETYPE_PING = "ping";
    public static final String MESSAGETYPE_PONG = "pong";
    public static final String MESSAGETYPE_RESPONSE = "response";
    public static final String MESSAGETYPE_REQUEST = "request";
    public static final String MESSAGETYPE_PUSH = "push";
    /**
     * The normal message type's value is "bald", not "normal"; always match on the constant rather
     * than on its name.
     */
    public static final String MESSAGETYPE_NORMAL = "bald";
    public static final String MESSAGETYPE_IQ = "iq";
    public static final String MESSAGETYPE_USB_PING = "usb_ping";
    public static final String MESSAGETYPE_USB_PONG = "usb_pong";
    public static final String USB_RESPONSE = "usb_response";
    public static final String MESSAGETYPE_ONLINE = "online";
    public static final String MESSAGETYPE_OFFLINE = "offline";
    public static final String MESSAGETYPE_UPDATE = "update";
    public static final String LAN_RESPONSE = "lan_response";
    public static final String UPLOAD = "upload";
    public static final String DOWNLOAD = "download";
    /**
     * Same string as MESSAGETYPE, so either name reads the same field.
     */
    public static final String MESSAGE_TYPE = "message_type";
    /**
     * Holds the same 8223 as WEBSERVER_PORT, but as a string for places that need text; change
     * both together.
     */
    public static final String WEB_PORT = "8223";
    public static final String MAC_ADDRESS = "mac";
    public static final String MAC_INTERFACE = "interface";
    public static final String DEVICE_PORT = "device_port";

    public static final String SERVICE_URL = "url";
    public static final String LAUNCH_SERVICE = "launch_service";

    public static final String COMMAND_PORT = "command_port";
    public static final String DATA_PORT = "data_port";

    /**
     * Exception message text; any code that matches on it needs this exact string.
     */
    public static final String EXCEPTION_IGNORE_SAME_CONNECTION = "Ignore same connected";

    public static final String STOP = "stop";
    public static final String PUSH = "push";
    public static final String SERVICE_CHANGE = "service_change";
    public static final String GET_DEVICE_INFO = "get_device_info";
    public static final String SERVICE_NAME = "service_name";
    public static final String SERVICE_ID = "service_id";
    public static final String SERVICE_APPID = "appid";
    public static final String IGRS_RESPONSE = "igrs_response";

    public static final String PID = "pid";
    public static final String SERVICE_STATUS = "service_status";
    public static final String LATITUDE = "device_tatitude";
    public static final String LONGITUDE = "device_longitude";
    public static final String PHONE_DEVICE_ID = "phone_device_id";
    public static final String IS_READY = "is_ready";
    public static final String READY_OK = "ready_ok";

    //MESSAGE SERVIE配置
    public static final String MESSAGE_SERVICE = "message_service";
    public static final String ACTION = "action";
    public static final String SERVICE = "service";
    public static final String ID = "_id";
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";

    /**
     * ERR_USB to ERR_LAN run from 0 to 3, and ERRLIST_MAX is 4, one past the last. It therefore
     * fits as the size of a table indexed by them, and adding an index means raising ERRLIST_MAX.
     */
    public static final int ERR_USB = 0;
    public static final int ERR_IGRS = 1;
    public static final int ERR_XMPP = 2;
    public static final int ERR_LAN = 3;
    public static final int ERRLIST_MAX = 4;
    /**
     * Error codes 30001 to 30003, kept well apart from the 0 to 3 indices above.
     */
    public static final int ERROR_CONFIG = 30001;
    public static final int ERROR_AUTH = 30002;
    public static final int ERROR_CONNECT = 30003;
    //FTP端口
    public static final int FTP_COMMAND_PORT = 2121;
    public static final int FTP_DATA_PORT = 3131;
    //搜索HTTP端口
    public static final int WEBSERVER_PORT = 8223;
    //LAN PORT
    public static final int LANSERVER_PORT = 20001;

    /**
     * Private constructor: only the static fields are meant for use, and no instance can be made
     * outside this class.
     */
    private Constants() {
        //no inst
    }
}
