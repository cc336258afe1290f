/* Stand-in for the account SDK's sign-in service (not served by any registry): its device facts, the same as com.lenovo.leos.uss.push.PsDeviceInfo. */
package com.lenovo.lsf.account;

public class PsDeviceInfo extends com.lenovo.leos.uss.push.PsDeviceInfo {
}
