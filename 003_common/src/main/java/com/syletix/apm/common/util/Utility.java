package com.syletix.apm.common.util;

import com.syletix.apm.common.diag.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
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
 * Static helpers for properties, stream copying, thread ids, child processes and files.
 */
public class Utility {
    private static final String LOGTAG = CommonConstants.LOG_TAG_PREFIX + Utility.class.getSimpleName();

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Returns null both for a null stream and for a load failure, so callers must check the
     * result.
     */
    public static Properties loadResource(InputStream inStream) {
        if (inStream == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(inStream);
        }
        catch (IOException e) {
            p = null;
            e.printStackTrace(System.err);
        }
        return p;
    }

    public static StringBuilder copyInStreamBuffer(InputStream inStream) throws IOException {
        return copyInStreamBuffer(inStream, true);
    }

    /**
     * Each chunk of up to 4096 bytes is decoded separately with the platform default charset.
     */
    public static StringBuilder copyInStreamBuffer(InputStream inStream, boolean closeStream) throws IOException {
        BufferedInputStream in = null;
        int len;
        try {
            in = new BufferedInputStream(inStream);
            byte[] buf = new byte[4096];
            StringBuilder b = new StringBuilder();
            while ((len = in.read(buf)) > 0) {
                b.append(new String(buf, 0, len));
            }
            return b;
        }
        finally {
            // When closeStream is false, the caller's stream is left open and the caller must
            // close it.
            if (in != null) {
                if (closeStream) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
    }

    public static int copyInStreamToFile(InputStream inStream, File outputFile) throws IOException {
        return copyInStreamToFile(inStream, outputFile, true);
    }

    /**
     * Returns the number of bytes written, for example 10000 for a 10000-byte stream. The file is
     * created or truncated. Output is always flushed and closed, and input only when closeStream
     * is true. Close errors are swallowed.
     */
    public static int copyInStreamToFile(InputStream inStream, File outputFile, boolean closeStream) throws IOException {
        int len, totalLen = 0;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(inStream);
            byte[] buf = new byte[4096];
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                totalLen += len;
            }
            return totalLen;
        }
        finally {
            if (out != null) {
                try {
                    out.flush();
                }
                catch (IOException e) {}

                try {
                    out.close();
                }
                catch (IOException e) {}
            }
            if (in != null) {
                if (closeStream) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Falls back to defaultValue when the key is missing, non-numeric or not positive. For example
     * "8" gives 8, while "0" or "-5" gives the default.
     */
    public static int fetchPosIntValue(Properties properties, String name, int defaultValue) {
        int value = defaultValue;
        try {
            int val = Integer.valueOf(properties.getProperty(name)).intValue();
            if (val > 0) {
                value = val;
            }
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Produces, for example, "java.lang.Thread[name=main, id=1]", or null for a null thread.
     */
    public static String getThreadId(Thread t) {
        String id = null;
        if (t != null) {
            id = String.format("%s[name=%s, id=%d]", t.getClass().getName(), t.getName(), t.getId());
        }
        return id;
    }

    public static int syncExecProcess(List<String> cmdList, File process_dirFileObj, ILogger logger) throws Exception {
        return syncExecProcess(cmdList, process_dirFileObj, logger, false);
    }

    public static int syncExecProcess(List<String> cmdList, File process_dirFileObj, ILogger logger, boolean silent) throws Exception {
        int exitCode = 0;
        // A null or empty command returns -1 without starting a process.
        if ((cmdList == null) || (cmdList.size() < 1)) {
            return -1;
        }
        if (!silent && (logger != null) && logger.logDebug()) {
            logger.logDebug(LOGTAG, "syncExecProcess " + cmdList.toString());
        }

        // Stderr is merged into stdout so a single reader thread drains both. An undrained pipe
        // can block the child before waitFor returns.
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList).redirectErrorStream(true);
        // A missing or non-directory path leaves the working directory inherited.
        if ((process_dirFileObj != null) && process_dirFileObj.isDirectory()) {
            processBuilder = processBuilder.directory(process_dirFileObj);
        }
        Process process = null;
        try {
            process = processBuilder.start();
            ProcessStreamReader streamReader = new ProcessStreamReader(process.getInputStream(), logger, silent);
            streamReader.start();
            exitCode = process.waitFor();
        }
        catch (Exception e1) {
            throw e1;
        }
        finally {
            if (process != null) {
                // Runs even if waitFor is interrupted, so the child does not outlive this call.
                process.destroy();
            }
        }

        if (!silent && (logger != null) && logger.logDebug()) {
            logger.logDebug(LOGTAG, "syncExecProcess rc=" + exitCode);
        }
        return exitCode;
    }

    private static class ProcessStreamReader extends Thread {
        private InputStream stream;
        private ILogger logger;
        private boolean quiet;
        private boolean debugEnabled;

        private ProcessStreamReader(InputStream stream, ILogger logger, boolean silent) {
            this.stream = stream;
            this.logger = logger;
            quiet = silent;
            debugEnabled = (logger != null) && logger.logDebug();
        }

        @Override
        public void run() {
            if (!quiet && debugEnabled) {
                logger.logDebug(LOGTAG, "ProcessStreamReader begins ...");
            }
            String line;
            try {
                InputStreamReader isReader = new InputStreamReader(stream);
                BufferedReader bufReader = new BufferedReader(isReader);
                while ((line = bufReader.readLine()) != null) {
                    // Output lines are logged whenever debug is on. The quiet flag only suppresses
                    // the begin, finish and error messages.
                    if (debugEnabled) {
                        logger.logDebug(LOGTAG, line);
                    }
                }
            }
            catch (Exception e) {
                if (!quiet && debugEnabled) {
                    String error = "ProcessStreamReader fails ... " + e.getMessage();
                    if (logger != null) {
                        logger.logDebug(LOGTAG, error);
                    }
                    else {
                        System.out.println(error);
                    }
                }
            }

            if (!quiet && debugEnabled) {
                logger.logDebug(LOGTAG, "ProcessStreamReader finished");
            }
        }
    }

    /**
     * Always returns true, and failures surface as IOException.
     */
    public static boolean copyFile(String inFilename, String outFilename) throws IOException {
        boolean success = true;
        byte[] buf = new byte[1024];
        int len;
        InputStream in = new FileInputStream(inFilename);
        OutputStream out = new FileOutputStream(outFilename);
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        return success;
    }

    public static boolean checkFileExistence(String fullPath, boolean checkExecutabel) {
        File tempFile = new File(fullPath);
        // A directory counts as not existing. Executability is checked only when requested.
        boolean exists = tempFile.exists() && tempFile.isFile();
        return ((exists && checkExecutabel) ? tempFile.canExecute() : exists);
    }
}
