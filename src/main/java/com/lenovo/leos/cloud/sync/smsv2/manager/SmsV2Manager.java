/*
 * Abstract base type for the version-two SMS managers, with no members.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager;

public abstract class SmsV2Manager {
}
