package com.syletix.apm.android.adk.diag.logging;

import com.syletix.apm.common.diag.event.LogEvent;
import com.syletix.apm.common.diag.logging.LogLevel;

public class VerboseLogEvent
  extends LogEvent
{
  /**
   * Timestamped with the current time at construction; the level is always VERBOSE.
   */
  public VerboseLogEvent(String category, String msg, String logger)
  {
    super(category, msg, logger, System.currentTimeMillis(), LogLevel.VERBOSE);
  }
}
