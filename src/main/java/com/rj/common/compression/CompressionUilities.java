/*
 * Packs a directory tree into a timestamped zip file and unpacks zip files into a directory. For
 * every directory listed by FileUtils, zipDirectory first writes a one-byte marker entry, then the
 * bytes of every file, naming each entry by its path relative to the source directory. For each
 * entry, unzip creates the parent directories, skips directory entries, marker entries and entries
 * that resolve outside the destination, and copies the rest in BUFFER_SIZE chunks. main runs both
 * in turn as a round trip.
 */
package com.rj.common.compression;

import com.rj.common.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CompressionUilities {
	 
    static final int BUFFER_SIZE = 2048;
    
    public static String zipDirectory(String dir, String outputDir) throws IOException {
    	String ret=null;
    	BufferedInputStream origin=null;
    	
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        
        Long ts = System.currentTimeMillis();
        // The zip is written to outputDir as Temp followed by the current milliseconds and .zip,
        // and this path is returned.
        ret = outputDir + "/" + "Temp"+ts.toString()+".zip";
        
        dest = new FileOutputStream(ret);
        out = new ZipOutputStream(new BufferedOutputStream(dest));
        try {
        byte data[] = new byte[BUFFER_SIZE];
        int count=0;
        Boolean includeSubs=true;

        File directory = new File(dir);
        
		ArrayList<File> directories = FileUtils.listDirectoriesRecursive(dir, includeSubs); 
		for (File file : directories) 
		{

			// Marker path inside the directory; unzip creates its parent directory and then skips
			// the marker by name.
			String entry = file.getAbsolutePath() + "/"+"@@SAMPLE@@DIRECTORY_FILE";
			File f = new File(entry);
            // Entry names are the absolute path minus the source directory prefix, so
            // /data/sub/a.txt under /data becomes /sub/a.txt, keeping the leading separator.
            out.putNextEntry(new ZipEntry(f.getAbsolutePath().substring(
                    directory.getAbsolutePath().length())));
            
            String content = "\n";
            // Writes only the first byte, the newline, as the marker's content.
            out.write(content.getBytes(),0,1);
		}
        
    	ArrayList<File> files = FileUtils.listFilesRecursive(dir, includeSubs); 
    	for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(
                        directory.getAbsolutePath().length()));
                out.putNextEntry(entry);
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
        }
        
        } finally {
            if (origin != null) origin.close();
            // Closing the ZipOutputStream finishes the archive and closes the file stream beneath
            // it.
            out.close();
        }
        return (ret);
    }
    
    static public void unzip(String source, String destinationDirectory) throws IOException {
    	
    	FileOutputStream fileOutputStream = null;
		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		
        ZipEntry entry;
        ZipFile zipfile = new ZipFile(source);
        try {
        Enumeration e = zipfile.entries();
        
        while(e.hasMoreElements()) {
           entry = (ZipEntry) e.nextElement();
           is = new BufferedInputStream(zipfile.getInputStream(entry));
           int count;
           byte data[] = new byte[BUFFER_SIZE];
           // Names from zipDirectory start with a separator, so this gives a doubled slash, which
           // File normalizes.
           String name = destinationDirectory + "/" + entry.getName();
           File file = new File(name);
           
           // Skip entries that would be written outside the destination directory.
           if(!file.getCanonicalPath().startsWith(new File(destinationDirectory).getCanonicalPath() + File.separator)) {
        	   is.close();
        	   continue;
           }
           
           // Create directories automatically.
           // Some zip files do NOT contain the directories explicitly.
           // Therefore the following 2 lines, create the directories for the entity 
           File parent = file.getParentFile();
           // Parents are created before the directory and marker checks, so a marker entry still
           // leaves its directory in place.
           if(!parent.exists()) parent.mkdirs();
           
           // Ignore the directory indication.
           // We already created the needed directories automatically .
           if(entry.isDirectory()) { file.mkdirs(); is.close(); continue; }
           if(file.getName().compareToIgnoreCase("@@SAMPLE@@DIRECTORY_FILE") == 0 ) { is.close(); continue; }
           
           // Open the file for outputs
           fileOutputStream = new FileOutputStream(name);
           dest = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
           // Copy the file into the file system.
           while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
              dest.write(data, 0, count);
           }
           dest.flush();
           dest.close();
           is.close();
        }
        } finally {
            zipfile.close();
        }
    }
    
    public static void main(String argv[]) {
    	if( argv.length == 2){
    		try{
    			String dir = argv[0];
    			String destinationDirectory = argv[1];
    			String zipFile=zipDirectory(dir, destinationDirectory);
    			// Extracts into the same output directory that holds the new zip.
    			unzip(zipFile, destinationDirectory);
    		}catch(Exception e){
    			e.printStackTrace(System.err);
    		}
    	}else{
    		System.out.println("Usage compress Source_dir Output_dir");
    	}
    }
}
