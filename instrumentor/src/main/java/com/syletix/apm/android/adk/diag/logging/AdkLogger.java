/*
 * Gives BaseLogger a java.util.logging FileHandler that writes to a new timestamped file,
 * logs/AIA_yyyy-MM-dd_HH-mm-ss.log, under the working directory. Each call builds the name,
 * reports it through logInfo, creates the directory and opens the handler; any exception is logged
 * and yields null.
 */
package com.syletix.apm.android.adk.diag.logging;

import com.syletix.apm.common.diag.logging.BaseLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;

public class AdkLogger
  extends BaseLogger
{
  private static final String LOG_DIR = "logs";
  private static final String LOGFILE_PREFIX = "AIA_";
  private static final String LOGTAG = "APKit-Logger";
  private static final String LOGFILE_SUFFIX = ".log";
  
  protected FileHandler getFileHandler()
  {
    File dir = new File(LOG_DIR);
    try
    {
      Calendar now = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      StringBuilder dateStringBuilder = new StringBuilder();
      dateStringBuilder.append(sdf.format(now.getTime()));
      
      StringBuilder logFileNameBuilder = new StringBuilder();
      logFileNameBuilder.append(dir.getAbsolutePath());
      logFileNameBuilder.append(File.separator).append(LOGFILE_PREFIX);
      logFileNameBuilder.append(dateStringBuilder);
      logFileNameBuilder.append(LOGFILE_SUFFIX);
      
      String logFileName = logFileNameBuilder.toString();
      logInfo(LOGTAG, "Log file: " + logFileName);
      
      // mkdir creates only the last directory, and its false result (for example when logs already
      // exists) is ignored; if the directory is still missing, the FileHandler constructor throws
      // and null is returned.
      dir.mkdir();
      return new FileHandler(logFileName);
    }
    catch (Exception e)
    {
      logError(LOGTAG, "Failed to create a log file handler", e);
    }
    return null;
  }
}
