/*
 * Diagnostic event that stamps the given category, message and logger name with the current
 * wall-clock time and the VERBOSE level.
 */
package com.syletix.apm.android.adk.diag.logging;

import com.syletix.apm.common.diag.event.DiagEvent;
import com.syletix.apm.common.diag.logging.LogLevel;

public class VerboseLogEvent
  extends DiagEvent
{
  public VerboseLogEvent(String category, String msg, String logger)
  {
    super(category, msg, logger, System.currentTimeMillis(), LogLevel.VERBOSE);
  }
}
