/*
 * Runs a chosen class's static main through a class loader that serves classes from the jars in
 * one folder. The constructor takes the folder, class name and program arguments from the command
 * line, or with -service from a parameters file. start() maps every class entry in those jars to
 * its jar, checks that the main class can be found, and starts a folder watcher on the jars. It
 * then runs main on a new thread whose context loader is this object. loadClass defines mapped
 * classes from bytes that readClassBytes pulls out of the jar and sends every other name to the
 * system class loader, while run() records any failure in runError for start() to report.
 */
package com.rj.common.runner;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;
import com.rj.common.io.FileListener;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.FolderWatcher;
import com.rj.common.io.NullOutputStream;
import com.rj.common.io.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassPathBuilder extends ClassLoader implements FileListener, Runnable {
    String jarDirectory;
    String mainClassName;
    String[] programArgs;

    /**
     * Maps a dotted name such as "com.x.Foo" to the path of the jar holding "com/x/Foo.class".
     * indexJars rebuilds it, and when two jars hold the same class the jar listed later wins
     * because put overwrites.
     */
    HashMap<String, String> classToJar;
    /**
     * Created when run() begins and replaced by resetCache(). A name defined here is served from
     * this map, or after a reset by findLoadedClass, because this loader cannot define the same
     * name twice.
     */
    protected HashMap<String,Class> loadedClasses;
    /**
     * Written by run() on the runner thread and read by start(); null means no failure has been
     * recorded.
     */
    private String runError;

    private String serviceName;
    /**
     * Set by start() just before the runner thread begins; run() refuses to work while it is
     * false.
     */
    private boolean started;
    /**
     * Becomes true only in setupServiceMode; ServiceStopper does nothing unless it is set.
     */
    private boolean serviceMode;
    
    public ClassPathBuilder(String[] argv) throws Exception {
        if (argv.length < 2) {
            throw new Exception( usageText());
        }

        serviceMode = false;
        // Index in argv where program arguments begin: after folder and class on the command line,
        // or after folder, service name and class in the service file.
        int paramStart = 2;
        if (argv[0].equalsIgnoreCase("-service")) {
            paramStart=3;
            if (argv.length<2) {
                throw new Exception( "Service parameters file must be specified." + usageText());
            }
            // Output is discarded from here on, so messages that start() or main print later go
            // nowhere in service mode.
            setupServiceMode();
            // argv is replaced by the file's trimmed lines, with line one the jar folder, line two
            // the service name, line three the class and the rest program arguments. The file name
            // itself is the second command-line argument.
            argv = FileTools.readTrimmedLines(argv[1]);
            jarDirectory = argv[0];
            serviceName = argv[1];
            mainClassName = argv[2];
        } else {
            jarDirectory = argv[0];
            mainClassName = argv[1];
        }
        
        File f = new File(jarDirectory);
        // Passes only for a path that exists and is not a regular file, so a missing folder or a
        // file path throws.
        if (!(f.exists() && !f.isFile())) {
            throw new Exception("Jar directory does not exist\n" + usageText());
        }
        
        // Example: a service file with lines lib, svc, a.Main, x, y gives paramStart 3 and
        // programArgs {x, y}; with exactly three lines programArgs is empty.
        programArgs = new String[argv.length - paramStart];
        for (int i = paramStart; i < argv.length; i++) {
            programArgs[i - paramStart] = argv[i];
        }
    }

    /**
     * Both standard streams are swapped for null streams. On Windows a shutdown hook is also
     * registered that runs ServiceStopper to stop the named service.
     */
    private void setupServiceMode() {
        serviceMode = true;

        System.setOut( new PrintStream( new NullOutputStream()));
        System.setErr( new PrintStream( new NullOutputStream()));

        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            Runtime.getRuntime().addShutdownHook(new Thread(new ServiceStopper()));
        }
    }

    private String usageText() {
        return StringUtils.formatUsage("ClassPathBuilder JarDirectoryPath [-service ServiceName] JarDirectoryPath class.to.run [Parameter|...]",
                                 new String[][]{
                                     { "-service service_info_file_name", "Flag + parm file containing JarDirectoryPath class.to.run and params\nIf specified STDERR and STDOUT will be consumed" },
                                     { "ServiceName", "Can be specified only after -service flag." },
                                     { "JarDirectoryPath", "Folder with the jar file for the classpath" },
                                     { "class.to.run", "If specified STDERR and STDOUT will be consumed" },
                                     { "Parameters", "Program Parameters" },
                                 });
    }
    
    public void start() {
        try {
            // Must run before the lookup below and before the runner thread, since loadClass and
            // the containsKey check both read classToJar.
            indexJars();

            boolean found = false;
            if (classToJar.containsKey(mainClassName)) {
                found = true;
            }
            
            // A class not found in any jar is loaded through the current context loader only to
            // fail early; its ClassNotFoundException is caught and printed below.
            if (!found) {
                // When the class is not found in jar then use the context class loader
                Thread.currentThread().getContextClassLoader().loadClass(mainClassName);
            }

            Thread runnerThread = new Thread(this);
            runnerThread.setName("ClassPathBuilder " + mainClassName);
            // With this object as context loader, run()'s lookup of the main class goes through
            // loadClass here, so jar classes are defined by this loader.
            runnerThread.setContextClassLoader(this);
            // Must be set before runnerThread.start(), which is what lets run() pass its guard.
            started=true;

            FolderWatcher folderWatcher = new FolderWatcher(jarDirectory);
            folderWatcher.setFileFilter("*.jar");
            // The watcher polls every 2000 ms for "*.jar" changes and calls back into the
            // FileListener methods of this object.
            folderWatcher.setPollInterval(2000);
            folderWatcher.addListener(this);            
            folderWatcher.start();

            runnerThread.start();
            // A failure within the first second is reported as a failure to start; one that comes
            // later is seen after join and reported as an execution failure.
            Thread.currentThread().sleep(1000);
            if (runError != null) {
                folderWatcher.stop();
                throw new Exception("Failed to start class " + mainClassName + "." + runError);
            } else {
                runnerThread.join();
            }

            if (runError != null) {
                folderWatcher.stop();
                throw new Exception("Execution failed." + runError);
            }
            
            folderWatcher.stop();
        } catch (Exception ex) {
            // Any error prints its message and then, in service mode on Windows, stops the
            // service.
            System.out.println(ex.getMessage());

            new ServiceStopper().run();
        }
    }

    @Override
    @Deprecated
    public void run() {
        // Running this object on a thread created elsewhere, without start(), throws
        // ApplicationException.
        if (!started) {
            throw new ApplicationException("Use the start function instead run");
        }
        
        // A fresh cache for this run; loadClass reads this map, so it has to exist before the
        // lookup below.
        loadedClasses = new HashMap<String, Class>();
        
        try {
            // Finds the static main(String[]) on the class loaded by this loader and invokes it
            // with a null receiver and programArgs as its single argument.
            Thread.currentThread().getContextClassLoader()
                    .loadClass(mainClassName).getMethod("main",
                    new Class[] { String[].class }).invoke(null,
                    new Object[] { programArgs });

        } catch (Exception ex) {
            // start() reads it to report the failure; a main that throws comes wrapped, its cause says what failed.
            runError = String.valueOf(ex instanceof InvocationTargetException ? ex.getCause() : ex);
        }
    }
    
    /**
     * Every jar entry ending in ".class" is recorded. Example: "com/x/Foo.class" in lib/a.jar
     * becomes key "com.x.Foo" mapped to "lib/a.jar", and an inner class "com/x/Foo$Bar.class"
     * becomes "com.x.Foo$Bar".
     */
    private synchronized void indexJars() throws IOException {
        String[] paths = FileUtils.listPaths(jarDirectory + "/*.jar");
        JarFile jarFile;
        Enumeration e;
        JarEntry jarEntry;
        String classPath;

        classToJar = new HashMap<String,String>();
        for (String path: paths) {
            jarFile = new JarFile(new File(path));
            e = jarFile.entries();
            jarEntry = null;
            while (e.hasMoreElements()) {
                jarEntry = (JarEntry) e.nextElement();
                classPath = jarEntry.getName();

                if (classPath.endsWith(".class")) {
                    classPath = classPath.replace(".class","").replace("/", ".");
                    classToJar.put(classPath, path);
                }
            }
            jarFile.close();
            jarFile = null;
        }
    }

    /**
     * Takes a slash path such as "com/x/Foo.class", finds its jar through classToJar and scans the
     * entries for an exact name match. Returns the entry's bytes, or null when the class is not
     * mapped or no entry matches.
     */
    private synchronized byte[] readClassBytes(String classPath) throws IOException {
        byte[] classData = null;
        JarFile jarFile;
        Enumeration e;
        JarEntry jarEntry;
        String jarEntryPath;

        String resourcePath = classPath;
        String translatedPath = resourcePath.replace('\\', '/');
        if (resourcePath.startsWith("/") || resourcePath.startsWith("\\")) {
            resourcePath = resourcePath.substring(1, resourcePath.length());
        }

        // Turns the path back into the dotted key used by classToJar: "com/x/Foo.class" becomes
        // "com.x.Foo".
        String className = resourcePath.replaceAll("/", ".").replaceAll("\\.class$", "");
        if (classToJar.containsKey(className)) {
            jarFile = new JarFile(new File(classToJar.get(className)));
            e = jarFile.entries();
            jarEntry = null;

            loop:
            while (e.hasMoreElements()) {
                jarEntry = (JarEntry) e.nextElement();
                jarEntryPath = jarEntry.getName();

                jarEntry.getName();
                // Jar entry names use '/', which is why the comparison uses the
                // backslash-translated path.
                if (jarEntry.getName().equals(translatedPath)) {
                    break loop;
                } else {
                    jarEntry = null;
                }
            }

            // jarEntry is non-null only when the loop broke on a match, because each mismatch
            // resets it.
            if (jarEntry != null) {
                InputStream is = jarFile.getInputStream(jarEntry);
                classData = StreamUtils.readAllBytes(is);
                is.close();
                is = null;
            }

            jarFile.close();
            jarFile = null;
        }

        return classData;
    }

    @Override
    public void onFilesAdded(File[] files) {
    }

    @Override
    public void onFilesRemoved(File[] files) {
    }

    @Override
    public void onFilesChanged(File[] files) {
        onFilesAdded(files);
    }
    
    public static void main(String[] args) {
        try {
            new ClassPathBuilder(args).start();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Classes defined before the reset are still returned by loadClass through findLoadedClass.
     */
    public void resetCache() {
        loadedClasses=new HashMap<String,Class>();
    }
    
    /*
     * Generate: -classpath pathelement1;pathelement2;pathelementN
     */
    public static String buildClassPathArgument(String jarDirectory) {
        // Builds a ";"-joined list of quoted absolute jar paths. Example on Unix with /lib/a.jar
        // and /lib/b.jar: the text ;"/lib/a.jar";"/lib/b.jar" loses its first ";" and then becomes
        // "-classpath /lib/a.jar:/lib/b.jar". With no jars the result is "-classpath " with
        // nothing after it.
        String s = "";

        String[] paths = FileUtils.listPaths(jarDirectory + "/*.jar");
        for (String path: paths) {
            File f = new File(path);
            s += ";\"" + f.getAbsolutePath() + "\"";                
        }
        
        // remove leading ";"
        if (s.length() > 0) {
            s = s.substring(1, s.length());
        }

        // Off Windows every ";" becomes ":" and all quotes are dropped, including any inside a
        // path.
        if (System.getProperty("os.name").indexOf("Windows") == -1) {
            // For UNIX change ; to : and remove "
            s = s.replace(";", ":").replace("\"", "");
        }
        s = "-classpath " + s;

        return s;
    }

    public String getClassPathArgument() {
        return buildClassPathArgument(jarDirectory);
    }

    /**
     * Takes every segment but the last as the package, so "com.x.Foo" gives "com.x". It expects a
     * name with at least one dot, and it defines the package only once, with no specification or
     * sealing details.
     */
    private String ensurePackage(String className) {
        StringBuilder sb = new StringBuilder();

        String[] p = className.split("\\.");
        for(int i = 0; i < p.length - 1; i++) {
            sb.append(p[i]).append(".");
        }

        // Remove the last "."
        String s = sb.toString();
        s = s.substring(0, s.length() - 1);

        String packageName = s;

        if (getPackage(packageName) == null) {
            definePackage(packageName, null, null, null, null, null, null, null);
        }

        return packageName;
    }

    @Override
    public synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
        byte[] classData;
        Class cl = null;
        String normalizedName;
        // Accepts either "com/x/Foo.class" or "com.x.Foo" and yields "com.x.Foo". Lookup order is
        // this run's cache, then classes this loader already defined, then the jar if the name is
        // mapped, then the system loader. Jar classes are therefore defined here before any parent
        // is asked.
        normalizedName = className.replaceAll("/", ".").replaceAll("\\.class$", "");

        cl = loadedClasses.get(normalizedName);
        if (cl == null) {
            cl = findLoadedClass(normalizedName);
        }
        
        String resourcePath;

        if ((cl == null) && classToJar.containsKey(normalizedName)) {
            resourcePath = normalizedName;
            if (!resourcePath.endsWith(".class")) {
                resourcePath = resourcePath.concat(".class");
            }

            // Every dot becomes a slash and the trailing "/class" is then turned back into
            // ".class": "com.x.Foo.class" becomes "com/x/Foo.class".
            if (resourcePath.indexOf(".") != -1) {
                resourcePath = resourcePath.replaceAll("\\.", "/").replaceAll("/class$", ".class");
            }

            classData = null;
            try {
                classData = readClassBytes(resourcePath);

            } catch (Exception ex) {
                // A read failure becomes a ClassNotFoundException that carries the I/O message.
                throw new ClassNotFoundException("Could not load class data." + ex.getMessage());
            }

            ensurePackage(normalizedName);
            // Jar classes get the same protection domain as this runner class.
            cl = defineClass(normalizedName, classData, 0, classData.length, ClassPathBuilder.class.getProtectionDomain());

            // Caching keeps later requests away from defineClass, which throws LinkageError if
            // this loader defines the same name twice.
            loadedClasses.put(normalizedName, cl);
        }

        if (cl == null) {
            // Names found in no jar, such as java.lang.String, go to the system loader, and its
            // ClassNotFoundException propagates to the caller.
            cl = ClassLoader.getSystemClassLoader().loadClass(normalizedName);
        }

        if (resolve) {
            resolveClass(cl);
        }   

        return cl;
    }

    /**
     * In service mode on Windows, runs "net stop" with the service name and waits for it to
     * finish. It runs both as the shutdown hook and after start() fails.
     */
    private class ServiceStopper implements Runnable {
        @Override
        public void run() {
            if (serviceMode) {
                if (System.getProperty("os.name").indexOf("Windows") != -1) {
                    try {
                        System.out.println("net stop " + serviceName);
                        Runtime.getRuntime().exec("net stop " + serviceName).waitFor();
                    } catch (Exception e) {
                        System.out.println("Failed to stop service " + serviceName);
                    }
                }
            }
        }
    }
    
}
