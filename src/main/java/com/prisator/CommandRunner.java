package com.prisator;

import com.rj.common.io.FileTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Class that can run a CLI program and return the results */
public class CommandRunner {
    /** Runs the command and returns the response or the error output */
    public static Integer runCommand(String commandString, String responseFile, String errorFile)
    throws IOException, InterruptedException
    {
        // Runtime.exec(String) splits the command on whitespace, so quoted arguments are not kept
        // together.
        Process proc = Runtime.getRuntime().exec(commandString);
        String line = "";
        // Read the output from the command
        BufferedReader stdInput = new BufferedReader(new
        InputStreamReader(proc.getInputStream()));
        String s = null;
        while ((s = stdInput.readLine()) != null) {
            line+=s+"\n";
        }
        String errorOutput="";
        BufferedReader stdError = new BufferedReader(new
        InputStreamReader(proc.getErrorStream()));
        // Read any errors from the attempted command
        while ((s = stdError.readLine()) != null) {
            errorOutput +=s+"\n";
        }
        // The returned value is the process exit code. The output is read to its end first, so a
        // command that fills its output pipe is not left waiting for a reader.
        Integer returnValue = proc.waitFor();
        // Each file is written only when its path is given, even if the captured text is empty.
        if (responseFile != null)
            FileTools.writeString(responseFile,line);
        if (errorFile != null)
            FileTools.writeString(errorFile,errorOutput);

        return returnValue;
    }
}
