/*
 * Each test gets a freshly cleaned embedded Felix framework with the log bundle started and the
 * boot bundle installed but not started, and System.out redirected into a buffer. Tests build
 * manifest-only jars under a local "bundle" folder, then start or stop the boot bundle. They check
 * printed install order, which bundles reach ACTIVE, tolerance of broken jars, the
 * GenerationService registration and the startup log file in the temp directory. Teardown restores
 * stdout and stops the framework.
 */
package com.ur.boot.g3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ur.polyscope.platform.api.GenerationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Runs the boot bundle (target/classes) in a real Felix framework, in target/test-work.
 */
public class ActivatorTest
{
    /**
     * Kept so teardown can put the console back; otherwise later tests would print into a stale
     * buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Framework framework;
    private BundleContext context;
    private Bundle boot;

    @Before
    public void startFramework() throws Exception
    {
        // Reverse path order lists children before parents, so bundle/sub/b.jar is deleted before
        // bundle/sub, which File.delete needs.
        if (new File("bundle").exists()) {
            Files.walk(Paths.get("bundle")).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Map<String, String> config = new HashMap<>();
        // Clean storage restarts bundle ids: system 0, log 1, boot 2, so the first bundle the boot
        // bundle installs gets id 3.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new Felix(config);
        framework.start();
        context = framework.getBundleContext();
        // Started first so a LogReaderService exists when the boot bundle starts.
        context.installBundle("file:../org.apache.felix.log.jar").start();
        boot = context.installBundle("reference:file:../classes");
        // Only output printed after this point lands in the buffer.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stopFramework() throws Exception
    {
        System.setOut(stdout);
        framework.stop();
        // Waits at most 10 seconds for shutdown.
        framework.waitForStop(10000);
    }

    @Test
    public void bootInstallsAllInPathOrderAndStartsOnlyURBundles() throws Exception
    {
        boot.start();
        // Three means only the system, log and boot bundles exist.
        assertEquals("a missing bundle folder installs nothing", 3, context.getBundles().length);
        boot.stop();
        // Created in reverse of the expected order, so the printed sequence shows sorting by path,
        // not by creation.
        makeBundle("urcaps/c.jar", "com.ur.c");
        makeBundle("sub/b.jar", "org.other.b");
        makeBundle("a.jar", "com.ur.a");
        // Drops output from the first start so the comparison sees only the second.
        out.reset();
        boot.start();

        assertEquals("Installing bundle: bundle/a.jar\nInstalling bundle: bundle/sub/b.jar\n"
                + "Installing bundle: bundle/urcaps/c.jar\nStarting bundle: com.ur.a [3]\n", out.toString());
        assertEquals(Bundle.ACTIVE, context.getBundle(3).getState());
        // com.ur.c (id 5) is expected to stay INSTALLED despite its com.ur name.
        assertEquals(Bundle.INSTALLED, context.getBundle(4).getState());
        assertEquals(Bundle.INSTALLED, context.getBundle(5).getState());
        ServiceReference<?> reader = context.getAllServiceReferences("org.osgi.service.log.LogReaderService", null)[0];
        // Calls getLog reflectively through the log bundle's own copy of the interface.
        Object entries = reader.getBundle().loadClass("org.osgi.service.log.LogReaderService").getMethod("getLog").invoke(context.getService(reader));
        assertTrue(Collections.list((Enumeration<?>) entries).toString().contains("> Starting bundle: com.ur.a"));
    }

    @Test
    public void installFailureIsToleratedOnlyUnderUrcaps() throws Exception
    {
        makeBundle("a.jar", "com.ur.a");
        // A jar under the x.urcaps folder that is not a valid bundle; start must still succeed and
        // a.jar must run.
        Files.write(file("x.urcaps/broken.jar").toPath(), "not a bundle".getBytes());
        boot.start();
        assertTrue(out.toString().contains("Failed to install bundle: bundle/x.urcaps/broken.jar"));
        assertEquals(Bundle.ACTIVE, context.getBundle(3).getState());

        boot.stop();
        Files.write(file("broken.jar").toPath(), "not a bundle".getBytes());
        try {
            boot.start();
            // AssertionError is not a BundleException, so this escapes the catch and fails the
            // test.
            throw new AssertionError("start() should fail");
        } catch (BundleException e) {
            assertTrue(e.getMessage().contains("bundle/broken.jar"));
            assertTrue(out.toString().contains("Failed to install bundle: bundle/broken.jar"));
        }
    }

    @Test
    public void generationServiceAnswersG3() throws Exception
    {
        boot.start();
        Object service = context.getService(context.getAllServiceReferences(GenerationService.class.getName(), null)[0]);
        // Reflection plus toString avoids casting the service object.
        assertEquals("G3", service.getClass().getMethod("getGeneration").invoke(service).toString());
    }

    @Test
    public void stopStopsURBundlesUnregistersServiceAndClosesLog() throws Exception
    {
        makeBundle("a.jar", "com.ur.a");
        boot.start();
        boot.stop();

        // RESOLVED shows com.ur.a was stopped, not uninstalled.
        assertEquals(Bundle.RESOLVED, context.getBundle(3).getState());
        assertNull(context.getAllServiceReferences(GenerationService.class.getName(), null));
        File[] logs = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("polyscope-startup-"));
        // Picks the most recently modified startup log, since the temp directory may hold older
        // ones.
        File newest = Collections.max(Arrays.asList(logs), Comparator.comparingLong(File::lastModified));
        assertTrue(new String(Files.readAllBytes(newest.toPath())).endsWith("Stopping bundle: com.ur.a [3]\n"));
    }

    private static File file(String path)
    {
        File file = new File("bundle", path);
        // Creates parent folders so nested paths like urcaps/c.jar can be written.
        file.getParentFile().mkdirs();
        return file;
    }

    private static void makeBundle(String path, String symbolicName) throws Exception
    {
        String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n";
        // Writes a jar containing only the manifest, which is enough to install as a bundle.
        new JarOutputStream(new FileOutputStream(file(path)), new Manifest(new ByteArrayInputStream(manifest.getBytes()))).close();
    }
}
