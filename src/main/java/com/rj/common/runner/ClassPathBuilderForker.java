/*
 * Starts a main class in a separate Java process whose classpath lists each jar in one folder,
 * then watches that process. main takes the java executable, folder, class and arguments directly,
 * or with -file reads them from a parameters file and also takes a sync file name. launch builds
 * the command, starts the child and reads its output streams. It then either waits for the child
 * or, when a sync file is given, polls it every five seconds and writes a heartbeat each time. A
 * shutdown hook calls stop(), which destroys the child held in the shared process field, and
 * errors are logged rather than thrown.
 */
package com.rj.common.runner;

import com.prisator.ExceptionFormatter;
import com.rj.common.daemon.StreamPumper;
import com.rj.common.io.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ClassPathBuilderForker {
        
    /**
     * Set by launch and cleared by stop(), which the shutdown hook runs on another thread.
     */
    Process process = null;
    Logger logger = null;
    
    public ClassPathBuilderForker(Logger logger) {
        this.logger = logger;
    }
   
    /*
     * Generate: -classpath pathelement1;pathelement2;pathelementN
     */
    public String buildClassPath(String jarDirectory) {
        // Returns "-classpath " followed by the absolute paths of regular files whose names end in
        // ".jar" in any case, quoted and ";"-joined on Windows or ":"-joined elsewhere. It returns
        // "" when there are none. Example on Unix: "-classpath /lib/a.jar:/lib/b.jar". Order
        // follows listFiles, which does not guarantee one.
        String classPath;
        boolean jarFound;
        int i;
        File[] fileArray;

        jarFound = false;
        classPath = "-classpath ";

        File f = new File(jarDirectory);
        // listFiles gives null when the path is not a readable directory, which leads to the empty
        // result.
        fileArray = f.listFiles();

        if (fileArray != null) {
            for (i = 0; i < fileArray.length; i++) {
                if (fileArray[i].isFile()) {
                    // Matches names ending in ".JAR", in any case. "x.jar" and "X.Jar" match,
                    // "a.jar.bak" does not.
                    if (fileArray[i].getName().toUpperCase().endsWith(".jar".toUpperCase())) {

                        if (System.getProperty("os.name").indexOf("Windows") != -1) {
                            // jarFound makes the separator go before every jar except the first.
                            classPath += jarFound ? ";" : "";
                        } else {
                            classPath += jarFound ? ":" : "";
                        }

                        jarFound = true;

                        if (System.getProperty("os.name").indexOf("Windows") != -1) {
                            classPath += "\"" + fileArray[i].getAbsolutePath() + "\"";
                        } else {
                            classPath += fileArray[i].getAbsolutePath();
                        }
                    }
                }
            }
        }

        if (!jarFound) {
            classPath = "";
        }

        return classPath;
    }

    /*
     * Builds a classpath based on the jars found in a directory and executes the specified main
     */
    public void launch(String[] args, String syncFileName) {
        String jarDirectory;
        String classPath;
        String cmdLine;
        String mainClass;
        String javaPath;
        List<String> cmdList = new ArrayList<String>();
        Integer i;
        HeartbeatLock hb;
        boolean keepRunning;
        
        // Runs to completion without throwing: any failure, including a failed exec or too few
        // args, is logged and swallowed.
        try {
            cmdLine = "";

            hb = null;
            if (syncFileName != null) {
                // beat() never reads the -1 timeout; this side only writes heartbeats.
                hb = new HeartbeatLock(syncFileName, -1);
                // Write lock file to mark the start of execution
                hb.start();
            }

            Runtime r = Runtime.getRuntime();
            // Ending the launcher JVM normally also destroys the child, through stop().
            r.addShutdownHook(new Thread() {
                   @Override
                   public void run() {
                       ClassPathBuilderForker.this.stop();
                   }
            });
            
            // args layout: [0] java executable, [1] jar folder, [2] main class, [3..] program
            // arguments.
            javaPath = args[0];
            jarDirectory = args[1];
            mainClass = args[2];
            classPath = buildClassPath(jarDirectory);

            // Windows passes exec one command string with the java path and each argument quoted.
            // Elsewhere an argument array is built, which always holds javaPath, so cmdList is
            // empty only on Windows.
            if (System.getProperty("os.name").indexOf("Windows") != -1) {
                cmdLine = "\"" + javaPath + "\" " + classPath + " " + mainClass;
            } else {
                cmdLine = javaPath  + " " + classPath + " " + mainClass;
                cmdList.add(javaPath);
                if (classPath.length() > 0) {
                    cmdList.add("-classpath");
                    // Drops the "-classpath " prefix so the joined paths form one array element.
                    cmdList.add(classPath.substring("-classpath ".length()));
                }
                cmdList.add(mainClass);
            }

            for(i = 3; i < args.length; i++) {
                if (System.getProperty("os.name").indexOf("Windows") != -1) {
                    cmdLine += " \"" + args[i] + "\"";
                } else {
                    // On Unix each argument is one element of the command array, so a space
                    // inside it is kept.
                    cmdLine += " " + args[i];
                    cmdList.add(args[i]);
                }
            }

            if (cmdList.isEmpty()) {
                process = r.exec(cmdLine);
            } else {
                process = r.exec(cmdList.toArray(new String[0]));
            }
            StreamPumper error = null;
            StreamPumper info = null;

            // Each of the child's output streams is read on its own thread, so the child does not
            // block on a full pipe.
            error = new StreamPumper(process.getErrorStream(), true);
            info = new StreamPumper(process.getInputStream(), true);
            error.start();
            info.start();

            keepRunning = true;
            if (hb != null) {
                keepRunning = true;
                while(keepRunning) {
                    try {
                        // exitValue throws IllegalThreadStateException while the child runs, and
                        // each such round beats and sleeps 5 s. The sync file's time line is
                        // therefore refreshed about every five seconds until the child exits.
                        process.exitValue();
                        keepRunning = false;
                    } catch (IllegalThreadStateException ex) {
                        // Process still running
                        hb.beat();
                        Thread.currentThread().sleep(5000);
                    }
                }
            } else {
                process.waitFor();
            }
            
        } catch (Throwable ex) {
            try {
                ExceptionFormatter.logTrace(ex, logger);

            } catch (Throwable ex2) {
            }
        }
    }

    /**
     * A second call finds process null and does nothing.
     */
    public void stop() {
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Exception eex) {
            //Dont care
        }
    }

    public static void main(String[] args) {
        ClassPathBuilderForker classPathBuilder;
        String[] lines;
        String syncFileName;

        Logger logger = Logger.getLogger("ClassPathBuilderForker.log");
        
        if (args.length < 3) {
            System.out.println("Parameters: JavaPath JarDirectoryPath class.to.run [Parameter|...] ");
            System.out.println("or ");
            System.out.println("Parameters: -file file_containing_parameters sync_file_name");
        } else {
            try {
                syncFileName = null;
                classPathBuilder = new ClassPathBuilderForker(logger);
                // "-file" is matched in any case. Example: "-file params.txt run.sync" with lines
                // java, lib, a.Main runs a.Main and beats into run.sync. The three-argument check
                // happens before the file replaces args.
                if (args[0].compareToIgnoreCase("-File") == 0) {
                    syncFileName = args[2];
                    lines = FileTools.readTrimmedLines(args[1]);
                    args = lines;
                }

                classPathBuilder.launch(args, syncFileName);

            } catch (Throwable ex) {
                try {
                    ExceptionFormatter.logTrace(ex, logger);

                } catch (Throwable ex2) {
                }
            }
        }
    }

}
