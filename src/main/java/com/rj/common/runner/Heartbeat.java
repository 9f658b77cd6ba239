/*
 * Writes the current time to a file and detects whether a file's content has changed, checking at
 * most once every 20 seconds. touch() is the writing side, and hasChanged() is the reading side,
 * which keeps the first content it reads and compares later reads against it.
 */
package com.rj.common.runner;

import com.prisator.StringUtils;
import com.rj.common.io.FileTools;

import java.io.File;

public class Heartbeat {
    String filePath;
    String lastContent=null;
    Long lastCheck;
    static int checkInterval=20000;

    public Heartbeat(String liveFileName) {
        super();
        filePath = liveFileName;
        lastCheck = System.currentTimeMillis();        
    }

    /**
     * Does nothing for a null or blank path; otherwise overwrites the file with the milliseconds
     * and a newline.
     */
    public void touch() {
        String content;
        
        if (filePath != null) {
            if (!StringUtils.isBlank(filePath)) {
                Long l = System.currentTimeMillis();
                content = l.toString() + "\n";
                
                FileTools.writeString(filePath, content);
            }
        }
    }

    public Boolean hasChanged() {
        Boolean result=false;
        
        Long l = System.currentTimeMillis();
        // Returns false until more than 20000 ms have passed since the last check. Example: built
        // at t, a call at t+21 s reads the baseline and returns false, and a call at t+45 s
        // returns true if the content differs.
        if ((l - lastCheck) > checkInterval) {
            lastCheck = l;
            
            if (filePath != null) {
                if (!StringUtils.isBlank(filePath)) {
                    // A missing file is not read and gives false. The baseline is set once and
                    // never replaced, so a change stays reported on every later check.
                    if ((new File(filePath)).exists()) {
                        String content = FileTools.readString(filePath);

                        if (lastContent != null) {
                            if (lastContent.compareTo(content) != 0) {
                                result = true;
                            }
                        } else {
                            // First check
                            lastContent = content;
                        }
                    }
                }
            }
        }
        
        return result; 
    }
    
    
}
