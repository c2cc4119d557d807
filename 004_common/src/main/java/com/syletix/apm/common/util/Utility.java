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

public class Utility {
    private static final String LOGTAG = "caa-c" + Utility.class.getSimpleName();

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static Properties loadResource(InputStream in) {
        // Returns null both for a null stream and for a load failure, so callers must handle null.
        // The stream is never closed here.
        if (null == in) {
            return null;
        }

        Properties properties = new Properties();

        try {
            properties.load(in);
        } catch (IOException e) {
            properties = null;
            e.printStackTrace(System.err);
        }

        return properties;
    }

    public static StringBuilder copyInStreamBuffer(InputStream in) throws IOException {
        return copyInStreamBuffer(in, true);
    }

    public static StringBuilder copyInStreamBuffer(InputStream in, boolean isCloseRequested) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);

        StringBuilder sb = null;

        try {
            byte[] buffer = new byte[4096];
            int readCount;

            sb = new StringBuilder();

            // read returns -1 at end of stream, which ends the loop.
            while ((readCount = bin.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, readCount));
            }
        } finally {
            // Closing the buffered wrapper also closes the caller's stream, so pass false to keep
            // it open.
            if ((null != bin) && isCloseRequested) {
                try {
                    bin.close();
                } catch (IOException e) {
                }
            }
        }

        return sb;
    }

    public static int copyInStreamToFile(InputStream in, File outFile) throws IOException {
        return copyInStreamToFile(in, outFile, true);
    }

    public static int copyInStreamToFile(InputStream in, File outFile, boolean isCloseRequested) throws IOException {
        int totalCount = 0;

        BufferedOutputStream bos = null;
        BufferedInputStream bin = new BufferedInputStream(in);

        try {
            int readCount;
            byte[] buffer = new byte[4096];

            // Any existing file is overwritten. The return value is the number of bytes written,
            // e.g. 10000 bytes gives three reads of 4096, 4096 and 1808.
            bos = new BufferedOutputStream(new FileOutputStream(outFile));

            while ((readCount = bin.read(buffer)) > 0) {
                bos.write(buffer, 0, readCount);
                totalCount += readCount;
            }
        } finally {
            if (null != bos) {
                try {
                    bos.flush();
                } catch (IOException e) {
                }

                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

            if ((null != bin) && isCloseRequested) {
                try {
                    bin.close();
                } catch (IOException e) {
                }
            }
        }

        return totalCount;
    }

    public static int fetchPosIntValue(Properties properties, String propertyName, int defaultValue) {
        try {
            // A null Properties, a missing key, non-numeric text or a value of zero or less all
            // yield defaultValue. For example "0" or "-5" give the default, and "12" gives 12.
            int value = Integer.valueOf(properties.getProperty(propertyName)).intValue();

            if (value > 0) {
                defaultValue = value;
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public static String getThreadId(Thread t) {
        if (null != t) {
            // Example output: "java.lang.Thread[name=main, id=1]".
            return String.format("%s[name=%s, id=%d]", t.getClass().getName(), t.getName(), t.getId());
        }

        return null;
    }

    public static int syncExecProcess(List<String> command, File workDir, ILogger logger) throws Exception {
        return syncExecProcess(command, workDir, logger, false, null);
    }

    public static int syncExecProcess(List<String> command,
                                      File workDir,
                                      ILogger logger,
                                      boolean runQuiet,
                                      ProcessStreamReader customPSR) throws Exception {
        // Stays -1 when the command is null or empty, because then no process is started.
        int rc = -1;

        if ((null != command) && (command.size() >= 1)) {
            if (!runQuiet && (logger != null) && logger.logDebug()) {
                logger.logDebug(LOGTAG, "syncExecProcess " + command.toString());
            }

            // stderr is merged into stdout so a single reader drains both streams. An undrained
            // pipe can block the child and leave waitFor hanging.
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);

            // A workDir that is missing or not a directory is ignored, and the child then inherits
            // the current directory.
            if ((null != workDir) && workDir.isDirectory()) {
                pb = pb.directory(workDir);
            }

            Process p = null;

            try {
                p = pb.start();

                // Thread.start may be called only once, so a custom reader must be a fresh
                // instance for each call.
                ProcessStreamReader psr = customPSR;

                if (null == psr) {
                    psr = new ProcessStreamReader();
                }

                psr.configure(p.getInputStream(), logger, runQuiet);
                // The reader starts before waitFor so output is consumed while the child runs.
                psr.start();

                rc = p.waitFor();
            } catch (Exception e) {
                throw e;
            } finally {
                if (null != p) {
                    p.destroy();
                }
            }

            if (!runQuiet && (logger != null) && logger.logDebug()) {
                logger.logDebug(LOGTAG, "syncExecProcess rc=" + rc);
            }
        }

        return rc;
    }

    public static boolean copyFile(String inFileName, String outFileName) throws IOException {
        // This is always true; failures surface only as an IOException.
        boolean retCode = true; // Cross my fingers.

        byte[] buf = new byte[1024];
        int len;

        InputStream in = new FileInputStream(inFileName);
        OutputStream out = new FileOutputStream(outFileName);

        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();

        return retCode;
    }

    public static boolean recursiveDelete(File dir, String excludedDirList) throws IllegalArgumentException, IOException {
        if ((null == dir) || !dir.isDirectory()) {
            throw new IllegalArgumentException("'dir' must be an existing directory.");
        }

        // excludedDirList holds canonical paths, each wrapped in brackets, e.g.
        // "[/a/keep][/a/tmp]". Only those exact bracketed paths match.
        String markerId = "[]";

        if (null != excludedDirList) {
            markerId = excludedDirList;
        }

        boolean isPreserveTop = false;

        boolean bRet = true;

        File[] contents = dir.listFiles();

        if ((null != contents) && (contents.length > 0)) {
            for (File file : contents) {
                if (markerId.contains("[" + file.getCanonicalPath() + "]")) {
                    // An excluded entry is kept, and therefore dir itself is not deleted either.
                    isPreserveTop = true;
                } else if (file.isDirectory()) {
                    bRet = recursiveDelete(file, excludedDirList);

                    if (bRet) {
                        // The recursive call has already deleted the child unless it kept an
                        // excluded entry.
                        if (file.exists()) {
                            bRet = file.delete();

                            if (!bRet) {
                                break; // Stop when there is an error.
                            }
                        }
                    } else {
                        break; // Stop when there is an error.
                    }
                } else {
                    bRet = file.delete();

                    if (!bRet) {
                        break; // Stop when there is an error.
                    }
                }
            }
        }

        if (!isPreserveTop && bRet) {
            bRet = dir.delete();
        }

        return bRet;
    }

    public static boolean checkFileExistence(String toolPath, boolean toCheckExecutable) {
        File toolFile = new File(toolPath);

        // Directories return false; only regular files count.
        if (!toolFile.exists() || !toolFile.isFile()) {
            return false;
        }

        if (toCheckExecutable) {
            return toolFile.canExecute();
        }

        return true;
    }

    public static class ProcessStreamReader extends Thread {
        private boolean quiet;
        private InputStream stream;
        private ILogger logger;
        private boolean logEnabled;

        public void configure(InputStream stream, ILogger logger, boolean runQuiet) {
            this.stream = stream;
            this.logger = logger;
            this.quiet = runQuiet;
            // Debug state is captured once here, so configure must run before start.
            logEnabled = (this.logger != null) && this.logger.logDebug();
        }

        @Override
        public void run() {
            if (!quiet && logEnabled) {
                logger.logDebug(LOGTAG, "ProcessStreamReader begins ...");
            }

            BufferedReader br = null;
            String line = null;

            try {
                br = new BufferedReader(new InputStreamReader(stream));

                while (null != (line = br.readLine())) {
                    processLine(line);
                }
            } catch (Exception e) {
                if (!quiet && logEnabled) {
                    final String errorMsg = "ProcessStreamReader fails ... " + e.getMessage();

                    if (null != logger) {
                        logger.logDebug(LOGTAG, errorMsg);
                    } else {
                        System.out.println(errorMsg);
                    }
                }
            }

            if (!quiet && logEnabled) {
                logger.logDebug(LOGTAG, "ProcessStreamReader finished");
            }
        }

        protected void processLine(String data) {
            // Output lines are logged whenever debug was on, even with runQuiet. Only the begin,
            // end and failure messages honor quiet. Subclasses can override this to capture the
            // output.
            if (logEnabled) {
                logger.logDebug(LOGTAG, data);
            }
        }
    }
}
