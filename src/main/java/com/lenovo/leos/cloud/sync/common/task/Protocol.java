/*
 * Contract for an object that serializes itself into a byte array.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface Protocol {
    byte[] toBytes();
}
