/*
 * Builds the test app from resources under /testapp/ into an APK: javac compiles the sources
 * against jars picked from the test class path, dx converts the classes in-process, aapt packages
 * the manifest and strings, and addEntry zips classes.dex into the aapt output. dex and addEntry
 * are also used by other tests to make extra DEX files and replace entries of a built APK. All
 * intermediates sit under dir/build, and the APK is written as dir/testapp.apk.
 */
package com.syletix.apm.android.adk;

import com.android.dx.command.dexer.Main;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/**
 * Builds the test app of src/test/resources/testapp into an unsigned APK: javac --release 8
 * against android-all and httpclient, dx, aapt for the binary manifest and resources.arsc (label
 * TestApp), classes.dex zipped in.
 */
public final class TestApk {
    /**
     * The harvester test expects this package in the reported package list.
     */
    public static final String PACKAGE = "com.example.testapp";
    /**
     * The framework resource APK that aapt links against with -I; the path is fixed for the build
     * machine.
     */
    public static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Each name is read from /testapp/ on the class path and written to build/src before
     * compiling.
     */
    private static final String[] SOURCES = {"App.java", "MainActivity.java", "Net.java", "IcsAdapterView.java"};

    private TestApk() {
    }

    /** Builds dir/testapp.apk (intermediates in dir/build); the manifest names .App when withAppClass. */
    public static File build(File dir, boolean withAppClass) throws IOException, InterruptedException {
        File build = new File(dir, "build");
        File src = new File(build, "src");
        File classes = new File(build, "classes");
        src.mkdirs();
        classes.mkdirs();
        // -nowarn keeps the captured compiler output short; the class path holds only the jars
        // whose names begin with these three prefixes.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-nowarn", "-d", classes.getPath(),
                "-cp", classPath("android-all", "httpclient", "httpcore")));
        for (String name : SOURCES) {
            args.add(write(new File(src, name), resource(name)).getPath());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compiler output goes to a buffer, so a failure reports its messages in the exception.
        if (ToolProvider.getSystemJavaCompiler().run(null, out, out, args.toArray(new String[0])) != 0) {
            throw new IOException("javac failed: " + out);
        }
        File dex = dex(new File(build, "classes.dex"), classes);
        File manifest = write(new File(build, "AndroidManifest.xml"),
                resource("AndroidManifest.xml").replace("APP_NAME", withAppClass ? "android:name=\".App\"" : ""));
        File res = new File(build, "res");
        new File(res, "values").mkdirs();
        write(new File(res, "values/strings.xml"), resource("strings.xml"));
        File apk = new File(dir, "testapp.apk");
        // -f overwrites an existing APK; the aapt output holds manifest and resources but no code,
        // which addEntry adds next.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-S", res.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
        return addEntry(apk, "classes.dex", dex);
    }

    /** Dexes class folders or jars into out with dx in-process. */
    public static File dex(File out, File... inputs) throws IOException {
        Main.Arguments arguments = new Main.Arguments();
        // makeOptionsObjects runs only after the flags and input names are set, so the options it
        // builds see them.
        arguments.parseFlags(new String[] {"--output=" + out.getPath()});
        arguments.fileNames = Arrays.stream(inputs).map(File::getPath).toArray(String[]::new);
        arguments.makeOptionsObjects();
        // A non-zero result from dx becomes an IOException naming the inputs.
        if (Main.run(arguments) != 0) {
            throw new IOException("dx failed on " + Arrays.toString(inputs));
        }
        return out;
    }

    /** Rewrites the zip apk with the file added (or replaced) as entry name; returns apk. */
    public static File addEntry(File apk, String name, File file) throws IOException {
        // The rewritten zip goes to a sibling .tmp file and replaces the APK only after both
        // streams are closed.
        File tmp = new File(apk.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // The old entry with the same name is skipped, since ZipOutputStream rejects a
                // duplicate entry name; the new content is always written last.
                if (!entry.getName().equals(name)) {
                    // A fresh ZipEntry with only the name is used, so each entry is written with
                    // the stream's default compression.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    try (InputStream data = in.getInputStream(entry)) {
                        data.transferTo(out);
                    }
                }
            }
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
        }
        // REPLACE_EXISTING is needed because the APK still exists at this point.
        Files.move(tmp.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    /** The test class path entries whose file names start with one of the prefixes. */
    static String classPath(String... prefixes) {
        List<String> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            for (String prefix : prefixes) {
                if (new File(entry).getName().startsWith(prefix)) {
                    found.add(entry);
                }
            }
        }
        return String.join(File.pathSeparator, found);
    }

    private static String resource(String name) throws IOException {
        // Resources are read from the /testapp/ folder of the class path as UTF-8 text.
        try (InputStream in = TestApk.class.getResourceAsStream("/testapp/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Waits for the command and throws with its full output when the exit code is not 0.
     */
    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + out);
        }
    }
}
