package com.lenovo.leos.cloud.biz.trans.camera;

/**
 * Which camera to use.
 */
public enum CameraFacing {
  /**
   * Refers to the rear or "back" camera on the device.
   */
  BACK,

  /**
   * Refers to the forward-facing or "front" camera on the device.
   */
  FRONT
}
