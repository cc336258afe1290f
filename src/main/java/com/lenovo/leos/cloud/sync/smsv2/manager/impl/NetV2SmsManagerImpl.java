/*
 * Final class with no members in the version-two SMS manager package.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager.impl;

public final class NetV2SmsManagerImpl {
}
