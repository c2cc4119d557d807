/*
 * Exception raised by ADK diagnostics; it carries only a message, passed unchanged to
 * ApkException.
 */
package com.syletix.apm.android.adk.diag;

import com.syletix.apm.android.common.ApkException;

public class AdkException
  extends ApkException
{
  private static final long serialVersionUID = 1L;
  
  public AdkException(String message)
  {
    super(message);
  }
}
