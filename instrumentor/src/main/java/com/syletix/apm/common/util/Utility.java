package com.syletix.apm.common.util;

import com.syletix.apm.common.diag.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Common static utilities.
 */
public class Utility
{
  /**
   * Used by the nested reader thread as well, so its lines share this tag.
   */
  private static final String LOGTAG = Constants.LOG_TAG_PREFIX + Utility.class.getSimpleName();

  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * Load a properties file using the specified input stream.
   * 
   * @param is
   *          The input stream to load props from
   * @return The loaded properties, or null if failed.
   */
  public static Properties loadResource(InputStream is)
  {
    // The caller keeps ownership of the stream; it is not closed here, on success or failure.
    if(is == null)
    {
      return null;
    }

    Properties returnValue = new Properties();

    try
    {
      returnValue.load(is);
    }
    catch (IOException e)
    {
      // A partially filled result is discarded, so callers see either the full set or null.
      returnValue = null;
      e.printStackTrace(System.err);
    }

    return returnValue;
  }

  /**
   * This method is used to copy the inputstream into the string buffer.
   * 
   * @param sr
   *          The input stream.
   * @return The content read from the stream.
   * @throws IOException
   */
  public static StringBuilder copyInStreamBuffer(InputStream sr) throws IOException
  {
    return copyInStreamBuffer(sr, true);
  }

  /**
   * This method is used to copy the inputstream into the string buffer.
   * 
   * @param sr
   *          The input stream.
   * @param autoClose
   *          true - The input stream will be automatically closed at the end.
   * @return The content read from the stream.
   * @throws IOException
   */
  public static StringBuilder copyInStreamBuffer(InputStream sr, boolean autoClose) throws IOException
  {
    /** reserve a chunk of 4096 size to read the data and copy directly to the string buffer. */
    BufferedInputStream bis = null;
    byte[] buf = null;
    StringBuilder out = null;
    int len = 0;
    try
    {
      bis = new BufferedInputStream(sr);
      buf = new byte[4096];
      out = new StringBuilder();
      // Reading stops at end of stream, when read returns -1; the bytes are decoded at once with
      // the platform default charset, so a character split between chunks stays whole.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while ((len = bis.read(buf)) > 0)
      {
        bytes.write(buf, 0, len);
      }
      out.append(bytes.toString());
    }
    finally
    {
      // The stream is still read to its end when autoClose is false; only the closing is left to
      // the caller.
      if(bis != null && autoClose)
      {
        try
        {
          bis.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    // An empty stream gives an empty builder, never null.
    return out;
  }

  /**
   * Copy the input stream content to the file.
   * 
   * @param sr
   *          Input stream
   * @param file
   *          File to receive the copied content.
   * @return The number of bytes copied.
   * @throws IOException
   */
  public static int copyInStreamToFile(InputStream sr, File file) throws IOException
  {
    return copyInStreamToFile(sr, file, true);
  }

  /**
   * Copy the input stream content to the file.
   * 
   * @param sr
   *          Input stream
   * @param file
   *          File to receive the copied content.
   * @param autoClose
   *          true - The input stream will be automatically closed at the end.
   * @return The number of bytes copied.
   * @throws IOException
   */
  public static int copyInStreamToFile(InputStream sr, File file, boolean autoClose) throws IOException
  {
    /** reserve a chunk of 4096 size to read the data and copy directly to the file. */
    BufferedInputStream bis = null;
    byte[] buf = null;
    BufferedOutputStream out = null;
    int len = 0;
    int totLen = 0;
    try
    {
      bis = new BufferedInputStream(sr);
      buf = new byte[4096];
      // An existing file is truncated, and a missing one is created.
      out = new BufferedOutputStream(new FileOutputStream(file));
      while ((len = bis.read(buf)) > 0)
      {
        out.write(buf, 0, len);
        totLen += len;
      }
      // A failure to write the last bytes is thrown here, not counted as copied.
      out.flush();
    }
    finally
    {
      // The output file is always closed, whatever autoClose says; close errors are swallowed so
      // they cannot hide an earlier exception.
      if(out != null)
      {
        try
        {
          out.flush();
        }
        catch (IOException e)
        {
        }
        try
        {
          out.close();
        }
        catch (IOException e)
        {
        }
      }
      if(bis != null && autoClose)
      {
        try
        {
          bis.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    return totLen;
  }

  /**
   * Retrieve an integer property which is expected to have a positive value.
   * 
   * @param props
   *          The input properties object
   * @param key
   *          The key to look for.
   * @param defaultValue
   *          The default value to use if either the key does not exist, or it does not have a positive integer value.
   * @return The requested integer number.
   */
  public static int fetchPosIntValue(Properties props, String key, int defaultValue)
  {
    int retVal = defaultValue;

    try
    {
      // A missing key (null), a null props, text that is not a plain decimal int (including
      // surrounding spaces or overflow), zero and negatives all fall through to defaultValue.
      Integer value = Integer.valueOf(props.getProperty(key));
      if(value > 0)
      {
        retVal = value;
      }
    }
    catch (Exception e)
    {
    }

    return retVal;
  }

  /**
   * Retrieve a thread identifier string for the specified thread.
   * 
   * @param pThread
   *          The thread to get ID for
   * @return The resulting string in format: "class[name=xxx, id=xxx]", or null if pThread is null.
   */
  public static String getThreadId(final Thread pThread)
  {
    String id = null;

    if(pThread != null)
    {
      // For the main thread this gives something like "java.lang.Thread[name=main, id=1]".
      id = String.format("%s[name=%s, id=%d]", pThread.getClass().getName(), pThread.getName(), pThread.getId());
    }

    return id;
  }

  /**
   * Execute a process synchronously. The output of the process is sent to the logger. If 'verbose' logging if enabled, the
   * command with its parameters will also be logged.
   * 
   * @param cmdParams
   *          The list of command parameters (not null!)
   * @param workDir
   *          Specify the working directory. If null or does not exist, the caller process' working dir is used.
   * @param logger
   *          The logger to output the process stdout/stderr to.
   * @return The process exit code, or -1 if cmdParams is null or empty.
   * @throws IOException
   *           Thrown if failed to start the process.
   * @throws InterruptedException
   *           Thrown if the process is interrupted.
   */
  public static int syncExecProcess(List<String> cmdParams, File workDir, ILogger logger) throws IOException, InterruptedException
  {
    return syncExecProcess(cmdParams, workDir, logger, false, null);
  }

  /**
   * Execute a process synchronously. The output of the process is sent to the logger. If 'verbose' logging if enabled, the
   * command with its parameters will also be logged.
   * 
   * @param cmdParams
   *          The list of command parameters (not null!)
   * @param workDir
   *          Specify the working directory. If null or does not exist, the caller process' working dir is used.
   * @param logger
   *          The logger to output the process stdout/stderr to.
   * @param quiet
   *          true - The execution is quiet (no message output). false - The execution is not quiet (messages to be output).
   * @param psReader
   *          The optional process output handler. If null, an internal OutputHandler object is used.
   * @return The process exit code, or -1 if cmdParams is null or empty.
   * @throws IOException
   *           Thrown if failed to start the process.
   * @throws InterruptedException
   *           Thrown if the process is interrupted.
   */
  public static int syncExecProcess(List<String> cmdParams, File workDir, ILogger logger, boolean quiet, OutputHandler psReader)
      throws IOException, InterruptedException
  {
    int rtnCode = -1;
    if(cmdParams != null && cmdParams.size() >= 1)
    {
      if(!quiet && logger != null && logger.logDebug())
      {
        logger.logDebug(LOGTAG, "syncExecProcess " + cmdParams.toString());
      }

      ProcessBuilder pb = new ProcessBuilder(cmdParams);
      // Stderr is merged into stdout so one reader thread drains both; an undrained pipe can block
      // the child once its buffer fills.
      pb = pb.redirectErrorStream(true);
      if(workDir != null && workDir.isDirectory())
      {
        pb = pb.directory(workDir);
      }
      Process process = null;
      try
      {
        process = pb.start();
        // A supplied reader must not have been started before, since a Thread can only be started
        // once.
        if(psReader == null)
        {
          psReader = new OutputHandler();
        }
        psReader.init(process.getInputStream(), logger, quiet);
        psReader.start();
        rtnCode = process.waitFor();
        // The handler has read all of the output before this method returns.
        psReader.join();
      }
      finally
      {
        if(process != null)
        {
          // Runs on interrupt too, so the child is not left running when waitFor is abandoned.
          process.destroy();
        }
      }

      if(!quiet && logger != null && logger.logDebug())
      {
        logger.logDebug(LOGTAG, "syncExecProcess rc=" + rtnCode);
      }
    }
    return rtnCode;
  }

  /**
   * Copy a file to another location.
   * 
   * @param srFileName
   *          source file name
   * @param destFileName
   *          destination file name
   * @return true if the copy succeeded; false if failed
   * @throws IOException
   *           Thrown if the copy failed
   */
  public static boolean copyFile(String srFileName, String destFileName) throws IOException
  {
    // This method returns only true; failures surface as IOException, both files closed.
    try (InputStream in = new FileInputStream(srFileName); OutputStream out = new FileOutputStream(destFileName))
    {
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
    }
    return true;
  }

  /**
   * Recursively delete all files and subdir in a directory, except for those explicitly excluded.
   * 
   * @param dir
   *          The directory to delete contents for.
   * @param excludeListStr
   *          An optional list of canonical file paths to be excluded from the deletion. If not null, it is in the format as
   *          "[&lt;dir-path>][&lt;dir-path>]...", where each &lt;file-path> is a specified canonical file path to be excluded
   *          from deletion.
   * @return true if all files and sub dir under the dir successfully deleted and the directory itself is deleted; false if
   *         any deletion failed or the directory was not deleted.
   * @throws IllegalArgumentException
   *           Thrown if dir is not an existing dir.
   * @throws IOException
   *           Thrown if failed to get the canonical path of a file.
   */
  public static boolean recursiveDelete(File dir, String excludeListStr) throws IllegalArgumentException, IOException
  {
    boolean deleted = true;
    boolean dontDeleteDir = false;
    if(dir != null && dir.isDirectory())
    {
      if(excludeListStr == null)
      {
        // With no exclusions, the bracketed search below can never match a real path.
        excludeListStr = "[]";
      }

      // A null listing is treated like an empty one, so the directory itself is still tried.
      File[] files = dir.listFiles();
      if(files != null && files.length > 0)
      {
        for (File aFile : files)
        {
          // An exact bracketed canonical path must match; an excluded entry keeps its parent
          // directory from being removed at this level.
          if(excludeListStr.contains("[" + aFile.getCanonicalPath() + "]"))
          {
            dontDeleteDir = true;
            continue;
          }

          if(aFile.isDirectory())
          {
            // The recursive call already removes the subdirectory when nothing in it was excluded,
            // so a second delete is only tried if it still exists.
            deleted = recursiveDelete(aFile, excludeListStr);
            if(!deleted)
            {
              // The first failure stops the walk; remaining entries and this directory are left in
              // place.
              break;
            }
            if(aFile.exists())
            {
              deleted = aFile.delete();
              if(!deleted)
              {
                // It still holds an excluded entry: it and this directory stay, and the walk goes on.
                deleted = true;
                dontDeleteDir = true;
              }
            }
          }
          else
          {
            deleted = aFile.delete();
            if(!deleted)
            {
              break;
            }
          }
        }
      }

      if(!dontDeleteDir && deleted)
      {
        deleted = dir.delete();
      }
    }
    else
    {
      throw new IllegalArgumentException("'dir' must be an existing directory.");
    }

    return deleted;
  }

  /**
   * Check to see if a specified file exists. If 'checkExecutable' is true, the file is also checked for executable
   * attribute.
   * 
   * @param filePath
   *          The canonical path of the file.
   * @param checkExecutable
   *          Indicates if the file's executable attribute is checked.
   * @return true if the file exists in file system; or, if 'checkExecutable' is true, the file also has the executable
   *         attribute set. false otherwise.
   */
  public static boolean checkFileExistence(String filePath, boolean checkExecutable)
  {
    boolean exists = false;
    File aFile = new File(filePath);
    // Directories never count, even if they exist and are executable.
    if(aFile.exists() && aFile.isFile())
    {
      if(checkExecutable)
      {
        exists = aFile.canExecute();
      }
      else
      {
        exists = true;
      }
    }
    return exists;
  }

  /**
   * The thread class used to handle a process stream, i.e. stdout and stderr stream.
   */
  public static class OutputHandler extends Thread
  {
    private InputStream is;
    private ILogger logger;
    private boolean quiet;
    private boolean verbose;

    public void init(InputStream is, ILogger logger, boolean quiet)
    {
      this.is = is;
      this.logger = logger;
      this.quiet = quiet;
      // Captured once here, so later changes to the logger's debug level are not seen by a running
      // reader; init must precede start.
      this.verbose = logger != null && logger.logDebug();
    }

    @Override
    public void run()
    {
      // Verbose already implies a non-null logger, since init only sets it when one is given.
      if(!quiet && verbose)
      {
        logger.logDebug(LOGTAG, "ProcessStreamReader begins ...");
      }

      try
      {
        // Decodes with the platform default charset; the loop ends when the process closes its
        // output.
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null)
        {
          onOutputLine(line);
        }
      }
      catch (Exception e)
      {
        if(!quiet && verbose)
        {
          String msg = "ProcessStreamReader fails ... " + e.getMessage();
          if(logger != null)
          {
            logger.logDebug(LOGTAG, msg);
          }
          else
          {
            System.out.println(msg);
          }
        }
      }

      if(!quiet && verbose)
      {
        logger.logDebug(LOGTAG, "ProcessStreamReader finished");
      }
    }

    /**
     * Subclasses can override this to handle each output line; as written, quiet does not suppress
     * lines, only the begin, finish and failure messages.
     */
    protected void onOutputLine(String line)
    {
      if(verbose)
      {
        logger.logDebug(LOGTAG, line);
      }
    }
  }
}
