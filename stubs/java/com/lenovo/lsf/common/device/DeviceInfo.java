/* Stand-in for the account SDK's device layer (not served by any registry): the per-SIM device facts a device-info source answers. */
package com.lenovo.lsf.common.device;

public interface DeviceInfo {
    String getIMSI(int sim);

    String getIMEI(int sim);

    String getSMC(int sim);

    String getPhoneModel();

    String getSWVersion();

    String getSystemID(int sim);

    int getLocationID(int sim);

    int getCellID(int sim);

    int getLatitude(int sim);

    int getLongitude(int sim);

    boolean isCDMANetwork(int sim);

    boolean isNetworkAvailable(int sim);
}
