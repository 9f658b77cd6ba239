/*
 * Shares a liveness record through a file. beat() writes the start time and the current time, both
 * in milliseconds, as two lines, and isAlive() reads them back to judge whether the writer is
 * still beating. Every read and write holds an exclusive lock on a sibling file named path +
 * ".lock", so a writer and a reader in different processes do not interleave. start() has to come
 * before beat(), since beat writes startTime.
 */
package com.rj.common.runner;

import com.rj.common.io.FileTools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Calendar;

public class HeartbeatLock {
    /**
     * Set by start() on the writing side, or taken from the file by the first successful isAlive()
     * on the reading side.
     */
    Long startTime = null;
    Long lastBeat = null;
    Integer timeoutSeconds;


    String path;
    String lockPath;
    FileOutputStream lockStream = null;
    FileLock lock = null;
    
    public HeartbeatLock(String syncFileName, int timeoutSeconds) {
        super();
        
        path = syncFileName;
        if (path != null) {
            if (path.compareTo("")!= 0) {
                // A null or empty name leaves lockPath null, which makes beat() do nothing and
                // isAlive() return true.
                lockPath = path + ".lock";
            }
        }
        
        this.timeoutSeconds = timeoutSeconds;
    }

    public void start() throws IOException {
        startTime = Calendar.getInstance().getTime().getTime();
        beat();
    }
    
    public void beat() throws IOException {
        String data;
        
        if (lockPath != null) {
            if (lockPath.compareTo("")!= 0) {
                lastBeat = Calendar.getInstance().getTime().getTime();
                // startTime.toString() throws NullPointerException if start() was never called.
                data = startTime.toString() + "\n" + lastBeat.toString() + "\n";
                lockStream = new FileOutputStream(lockPath);
                
                // lock() blocks until the exclusive lock is granted. The data itself goes into the
                // sync file, not the lock file.
                lock = lockStream.getChannel().lock();
                try {
                    // Swallowing write errors lets the lock and stream always be released below.
                    FileTools.writeString(path, data);

                } catch (Exception ex) {
                    //Ignore
                }
                            
                if (lock != null) {
                    lock.release();
                    lock = null;
                }
                            
                if (lockStream != null) {
                    lockStream.close();
                    lockStream = null;
                }
            }
        }
    }

    public boolean isAlive() throws IOException {
        String[] lines = null;
        boolean result=false;
        boolean ok;
        
        ok = true;
        if (lockPath != null) {
            if (lockPath.compareTo("")!= 0) {
                lockStream = new FileOutputStream(lockPath);

                lock = lockStream.getChannel().lock();
                try {
                    lines = FileTools.readTrimmedLines(path);

                } catch (Exception ex) {
                    // Ignore
                }
                if (lock != null) {
                    lock.release();
                    lock = null;
                }
                
                if (lockStream != null) {
                    lockStream.close();
                    lockStream = null;
                }

                if (lines != null && lines.length == 2) {
                   // The first successful read adopts the file's start time. Later reads require
                   // it unchanged, so a writer that called start() again is reported as not alive.
                   if (startTime == null || startTime.longValue() == 0) {
                       startTime = Long.parseLong(lines[0]);
                   } else {
                       if (startTime.longValue() != Long.parseLong(lines[0])) {
                           ok = false;
                       }
                   }
                   
                   if (ok) {
                       lastBeat = Calendar.getInstance().getTime().getTime();
                       
                       // The age is truncated to whole seconds. Example: timeout 30, last beat
                       // 50000, now 90000 gives 40 > 30, so not alive; an age of exactly 30 s
                       // still passes.
                       if (((lastBeat - Long.parseLong(lines[1]))/1000) > timeoutSeconds){
                           ok = false;
                       }
                   }
                } else {
                    // An unreadable file or a line count other than two means not alive. A
                    // non-numeric line makes Long.parseLong throw NumberFormatException out of
                    // this method.
                    ok = false;
                }
            }
        }
        
        if (ok) {
            result = true;
        }
        
        return result;
    }
    
}
