package com.lenovo.leos.cloud.sync.contact.timemachine.entity;

/**
 * One contact snapshot kept in the cloud, as TimeMachineManage lists and reverts them. Its
 * callers only pass it along, so it carries no fields of its own yet.
 */
public class CloudTimeMachine {
}
