/*
 * Holds custom permission name strings as constants grouped under a nested permission class.
 */
package com.lenovo.leos.cloud.sync;

public final class Manifest {

  public static final class permission {

    public static final String STARTUP_NOTIFY = "com.lenovo.leos.cloud.sync.permission.STARTUP_NOTIFY";

    public static final String OPTION_QUERY = "com.lenovo.leos.cloud.sync.OPTION_QUERY";
  }

}
