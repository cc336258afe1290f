/*
 * Checked exception with an optional message, for a sync account that cannot be found.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception;

public class SyncAccountNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public SyncAccountNotFoundException() {}
  
  public SyncAccountNotFoundException(String message)
  {
    super(message);
  }
}
