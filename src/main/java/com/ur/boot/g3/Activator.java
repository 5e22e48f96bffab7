/*
 * Boots the platform as an OSGi bundle activator: start opens a startup log file, registers a
 * GenerationService reporting G3, installs every file under the relative "bundle" directory, and
 * then starts the bundles that isURBundle selects. Stop stops those same bundles, unregisters the
 * service and closes the log. The log writer is shared state, so initLogging must run before any
 * log call.
 */
package com.ur.boot.g3;

import com.ur.polyscope.platform.api.GenerationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator
{
    private static final String LOG_TIME_FORMAT = "yyyyMMdd-HHmmss";
    private LogService logger;
    private Writer writer;
    private ServiceRegistration<GenerationService> generationServiceRegistration;

    /**
     * Writes each message three ways: to the OSGi log service at level 0 when one was found, to
     * standard output, and to the startup log file.
     */
    private void log(String message) throws IOException
    {
        if (logger != null) {
            logger.log(0, message);
        }
        System.out.println(message);
        writer.write(message + "\n");
    }

    private void initLogging(BundleContext bundleContext) throws IOException
    {
        // Init logging
        ServiceReference<LogService> ref = bundleContext.getServiceReference(LogService.class);
        // If no LogService is registered, logger stays null and messages go only to standard
        // output and the file.
        if (ref != null)
            logger = bundleContext.getService(ref);

        // Init output stream
        DateFormat df = new SimpleDateFormat(LOG_TIME_FORMAT);
        String logFilePrefix = "polyscope-startup-" + df.format(new Date()) + "-";
        // createTempFile places the file in the default temp directory and inserts a generated
        // string between the prefix and ".log", so two starts within the same second still get
        // distinct files.
        File logFile = File.createTempFile(logFilePrefix, ".log");
        writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
    }

    public void start(BundleContext bundleContext) throws Exception
    {
        initLogging(bundleContext);

        try {
            // Register generation service for G3
            generationServiceRegistration
                    = bundleContext.registerService(GenerationService.class, new GenerationServiceImpl(), null);

            // Install all bundles
            installBundles(bundleContext);

            // Start all the UR bundles
            Bundle[] bundles = bundleContext.getBundles();
            // A start failure jumps to the catch below and skips the remaining bundles.
            for (Bundle bundle : bundles) {
                if (isURBundle(bundle)) {
                    log("Starting bundle: " + bundle);
                    bundle.start();
                }
            }
        } catch (Exception e) {
            // stop() is not called after a failed start, so the log is closed here; the framework
            // unregisters the service.
            writer.close();
            throw e;
        }
    }

    public void stop(BundleContext bundleContext) throws Exception
    {
        // The finally block still unregisters the service and closes the log if stopping a bundle
        // throws.
        try {
            // Stop all the UR bundles
            Bundle[] bundles = bundleContext.getBundles();
            for (Bundle bundle : bundles) {
                if (isURBundle(bundle)) {
                    log("Stopping bundle: " + bundle);
                    bundle.stop();
                }
            }
        } finally {
            generationServiceRegistration.unregister();

            writer.close();
        }
    }

    private static boolean isURBundle(Bundle bundle)
    {
        // For example, with "/" as the separator, name "com.ur.x" at "reference:file:bundle/x.jar"
        // qualifies. The same bundle at "reference:file:bundle/urcaps/x.jar" does not qualify, and
        // neither does any bundle with a null symbolic name. The prefix matches the locations that
        // installBundleDirectory builds from the relative bundle path.
        return
                bundle.getSymbolicName() != null &&
                        !bundle.getSymbolicName().endsWith("boot-g3") && // Don't want to unregister myself
                        bundle.getSymbolicName().startsWith("com.ur.") &&
                        bundle.getLocation().startsWith("reference:file:bundle" + File.separator) &&
                        !bundle.getLocation().startsWith("reference:file:bundle" + File.separator + "urcaps" + File.separator);
    }

    private void installBundles(BundleContext bundleContext) throws IOException, BundleException
    {
        // Install all bundles from the bundle directory
        File bundleDirectory = getBundleDirectory();
        installBundleDirectory(bundleContext, bundleDirectory);
    }

    File getBundleDirectory() throws MalformedURLException {
        // The relative path "bundle" resolves against the process working directory.
        return new File(new URL("file:bundle").getFile());
    }

    private void installBundleDirectory(BundleContext bundleContext, File dir) throws IOException, BundleException
    {
        // Sort by path to make the install order deterministic.
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read; then nothing is
        // installed.
        if (files != null) {
            List<File> bundles = Arrays.asList(files);
            Collections.sort(bundles, new FileNameComparator());

            for (File bundle : bundles) {

                // Subdirectories are recursed into at their sorted position, so the walk is
                // depth-first.
                if ( bundle.isDirectory()) {
                    installBundleDirectory(bundleContext, bundle);
                }
                else {
                    try {
                        bundleContext.installBundle("reference:file:" + bundle.getPath());
                        // This message is logged only after a successful install.
                        log("Installing bundle: " + bundle.getPath());
                    } catch (BundleException e) {
                        log("Failed to install bundle: " + bundle.getPath() + ". Bundle exception: " + e.toString());
                        // A rethrow abandons the remaining installs and makes start fail.
                        if (shouldRethrow(bundle)) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    private boolean shouldRethrow(File bundle) throws IOException {
        // Install failures of URCap bundles are tolerated and not rethrown
        return !bundle.getCanonicalPath().contains(".urcaps");
    }

    private static class FileNameComparator implements Comparator<File>, Serializable
    {
        static final long serialVersionUID = 42L;

        @Override
        public int compare(File o1, File o2)
        {
            // The comparison is lexicographic and case-sensitive on absolute path strings. For
            // example, "bundle/a/x.jar" sorts before "bundle/b.jar" because 'a' precedes 'b'.
            return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
        }
    }
}
