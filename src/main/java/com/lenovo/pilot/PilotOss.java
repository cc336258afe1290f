package com.lenovo.pilot;

/**
 * A signed-in object-storage client: sign in, then create objects or open stored ones.
 */
public interface PilotOss {

    /** A new client that is not signed in yet. */
    static PilotOss newInstance() {
        return new PilotOssForLeSync();
    }

    void loginByLenovoST(String deviceId, String appId, String appKey, String appName, String password,
                         String osType, String type) throws PilotException;

    void login(String det, String username, String password, String appId, String appKey, String os,
               String type) throws PilotException;

    PilotOssObjectBase createObject(String catalogID, String fileName, Object options) throws PilotException;

    PilotOssObjectBase getOssObject(String catalogID, String objectID) throws PilotException;

    PilotOssObjectBase getOssObject(String url) throws PilotException;
}
