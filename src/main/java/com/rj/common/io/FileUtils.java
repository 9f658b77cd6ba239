/*
 * Provides file-system helpers: recursive deletion, cleanup of numbered temp files, wildcard
 * matching and sorted listing, recursive file and directory listings, tabular file details, a
 * version-suffix bump and recording of intermediate directories. Wildcard lookups go through
 * globFiles, which turns * and ? into a regular expression matched against absolute paths.
 * listPaths, listPathsSorted, firstPath and lastPath build on globFiles in that order. The
 * recursive listings are depth-first and return empty results for a directory that cannot be
 * listed.
 */
package com.rj.common.io;

import com.prisator.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FileUtils {
	
	public enum SortOrder{NAME,MOD_TIME;
		public static SortOrder parse(String val){return Enum.valueOf(SortOrder.class, val);}
	}
	
    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    public static boolean deleteContents(File dir)
    {
       // A non-directory gives false, and an empty directory gives true.
       boolean success=false;
       if ( dir.isDirectory() )
       {
          success=true;
          String[] children = dir.list();
          for (int i = 0; i < children.length; i++)
          {
        	 File f=new File(dir,children[i]);
             if (f.isDirectory() ) {
                success = deleteContents(new File(dir,children[i] ));
                if (!success) {
                 return success;
                }
             }
             // Delete the file, or the directory which is now empty
             success = f.delete();
             if (!success)
             {
                return success;
             }
          }
       }
       return success;
    }

    /**
     * Deletes plain files directly inside dir whose name is "temp" followed by a number lower than
     * treshold; for example, temp100 is deleted when treshold is 200. Names such as temp or tempA
     * fail parsing and are kept, and subdirectories are not visited.
     */
    public static void deleteTempFilesOlderThan(File dir,Long treshold){
    	if ( dir.isDirectory() )
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
            	File f=new File(dir,children[i]);
            	if (!f.isDirectory() )
            	{
            		String name=f.getName();
            		if ( name.indexOf("temp")==0)
            		{
                		String s=name.substring("temp".length());
                		Long mtime;
                		try {
                			mtime=Long.valueOf(Long.parseLong(s));
                			if ( mtime<treshold)
                				f.delete();
                		}catch (Exception e) {
                		}
            		}
            	}
            }
        }
    }
    
    public static boolean deleteTree(File dir)
    {
    	// The result of deleteContents is ignored; if any child survives, dir.delete fails on the
    	// non-empty directory and false is returned.
    	deleteContents(dir);
    	return dir.delete();
    }


	/**
	 * Returns absolute paths in the order globFiles produced them.
	 */
	public static String[] listPaths( String wildcardPath ) {
		File[] files=globFiles(wildcardPath);
	    String[] paths=new String[files.length];
	    Integer j=0;
	    for ( File f:files)
	    	paths[j++]=f.getAbsolutePath();
	    return paths;
	}
	
	public static File[] globFiles( String wildcardPath ) {
	    wildcardPath=wildcardPath.replace("\\", "/");
	    String regexPath=null;
	    String regexFilePath = wildcardPath;
	    ArrayList<File> filesMatched=new ArrayList<File>();
	    // The directory part is made canonical and only the last name is kept, so a bare pattern
	    // like *.txt resolves against the working directory.
	    File searchFolder=new File(wildcardPath).getParentFile();
	    if ( searchFolder==null ) searchFolder=new File(".");
	    try {
	        wildcardPath=searchFolder.getCanonicalPath()+"/"+(new File(wildcardPath)).getName();
	    } catch (IOException e) {
	    }
	    regexPath = wildcardPath.replace("\\", "/");
	    File[] files=new File(regexPath).getParentFile().listFiles();
	    // "**" after the first character switches to a recursive listing, which starts at the
	    // directory before it. It is collapsed to "*".
	    if (regexPath.indexOf("**")>0) {
	    	files=listFilesRecursive(regexPath.substring(0, regexPath.lastIndexOf("/", regexPath.indexOf("**"))+1),true).toArray(new File[0]);
	    	regexPath=StringUtils.replace(regexPath, "**", "*");
	    }
	    if (files!=null)
	    for (File f : files) {
	        String filePath = f.getAbsolutePath();
	        regexFilePath=regexPath.replace("*", ".*").replace("?", ".");
	        if (Pattern.compile(regexFilePath).matcher(filePath.replace("\\", "/")).find())
	        	if (	f.isFile() ) {
	        		filesMatched.add(f);
	        	}
	    }
	    return filesMatched.toArray(new File[filesMatched.size()]);
	}
	
	/**
	 * Sorts the listPaths result in place; MOD_TIME puts the oldest file first.
	 */
	public static String[] listPathsSorted(String wildcardPath,SortOrder order ) {
		String[] paths=listPaths(wildcardPath);		
		switch (order) 
		{ 
		  case NAME:Arrays.sort(paths, String.CASE_INSENSITIVE_ORDER);break;
		  case MOD_TIME:
			  Arrays.sort(paths,new Comparator() { 
			    public int compare(Object o1, Object o2)
			    {
			    	File f1=new File((String)o1),f2=new File((String)o2);
					long diff=f1.lastModified()-f2.lastModified();
					return Long.signum(diff);
			    }
			});
		  default: break;
		}
		
		return paths;
	}
	
	//takes directory and returns a header row followed by rows of type, name, path, size and modification time
    public static ArrayList<ArrayList<String>> listDetails(String targetDir,String fileFilter,Boolean recursive) {
    	ArrayList<ArrayList<String>> filesInformations=new ArrayList<ArrayList<String>>();    
    	ArrayList<String> nameRow = new ArrayList<String>();
    	nameRow.add("strType");nameRow.add("strName");nameRow.add("strFullPath");nameRow.add("nSize");nameRow.add("nLastModifyTime");
    	filesInformations.add(nameRow);
    	
        ArrayList<File> files=listFilesRecursive(targetDir,recursive);
        ArrayList<File> filteredFiles=new ArrayList<File>();
        // The literal string "null" counts as no filter. With a filter, only matching regular
        // files are kept.
        if (fileFilter!= null && fileFilter.length()> 0 && fileFilter.compareTo("null")!=0) {
        	fileFilter=fileFilter.replace("\\", "/");
            for (File f : files) {
                String filePath = f.getAbsolutePath();
                String regexFilePath = fileFilter.replace("*", ".*").replace("?", ".");
                if (Pattern.compile(regexFilePath).matcher(filePath.replace("\\", "/")).find())
                	if (	f.isFile() ) {
                		filteredFiles.add(f);
                	}
            }
        }
        else {
        	filteredFiles=files;
        }
        
        
        for (File f : filteredFiles) {
        	String strType="File";
        	if ( f.isDirectory() ) strType="Directory";
        	String strName=f.getName();
        	String strFullPath=f.getAbsolutePath();
        	Long nSizeLong=f.length();
        	// Modification time is stored in whole seconds since the epoch, cast to int.
        	Integer nLastModifyTime=(int) (f.lastModified()/1000);
            ArrayList<String> nameList = new ArrayList<String>();
            nameList.add(strType);nameList.add(strName);nameList.add(strFullPath);
            nameList.add(nSizeLong.toString());nameList.add(nLastModifyTime.toString());
            filesInformations.add(nameList);
		}
        return filesInformations;
    }
    public static ArrayList<File> listFilesRecursive( 
                                         String strTargetDir,Boolean recurse) {
    	strTargetDir=StringUtils.replace(strTargetDir,"*","");
        File dir = new File(strTargetDir);
        ArrayList<File> resultFileList = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if ( files[i].isFile() ) {
                    resultFileList.add(files[i]);
                }
                if (recurse && files[i].isDirectory()) {
                    // Each subdirectory's files are appended at that subdirectory's position in
                    // the listing, giving a depth-first list of files only.
                    for(File f : listFilesRecursive( files[i].getAbsolutePath(),true))
                        resultFileList.add(f);
                }
            }
        }
        return resultFileList;
    }
    
    // takes directory and returns map from filename to file
    public static HashMap<String,File> filesByName( String strTargetDir,Boolean recurse) {
    	File dir = new File(strTargetDir);
        HashMap<String,File> resultFileList = new HashMap<String,File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if ( files[i].isFile() ) {
                    // Entries are keyed by bare file name, so same-named files in different
                    // directories collide and the one met later in listing order wins.
                    resultFileList.put(files[i].getName(), files[i]);
                }
                if (recurse && files[i].isDirectory()) {
                    for(File f : filesByName( files[i].getAbsolutePath(),true).values())
                        resultFileList.put(f.getName(), f);
                }
            }
        }
        return resultFileList;
    }

    public static ArrayList<File> listDirectoriesRecursive( 
            String strTargetDir,Boolean recurse) {
        File dir = new File(strTargetDir);
        ArrayList<File> resultFileList = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Each directory is added before its own descendants.
                if ( files[i].isDirectory() ) {
                    resultFileList.add(files[i]);
                }
                if (recurse && files[i].isDirectory()) {
                    for(File f : listDirectoriesRecursive( files[i].getAbsolutePath(),true))
                        resultFileList.add(f);
                }
            }
        }
        return resultFileList;
    }
    
    
    /**
     * Returns null when nothing matches; otherwise returns the last path in case-insensitive name
     * order.
     */
    public static String lastPath(String wildcardPath)
    {
    	String strResult=null;
    	String[] paths=listPathsSorted(wildcardPath,SortOrder.NAME);
    	if ( paths.length>0) strResult=paths[paths.length-1];
    	return strResult;
    }
    
    /**
     * Returns null when nothing matches; otherwise returns the first path in case-insensitive name
     * order.
     */
    public static String firstPath(String wildcardPath)
    {
    	String strResult=null;
    	String[] paths=listPathsSorted(wildcardPath,SortOrder.NAME);
    	if ( paths.length>0) strResult=paths[0];
    	return strResult;
    }
    
    /**
     * Increments the number after the last dot, so app.cfg.7 becomes app.cfg.8. Returns null when
     * the only dot is at position 0 or there is none, and a non-numeric suffix throws
     * NumberFormatException.
     */
    public static String incrementVersion(String strVersionFilePath) {
    	String strResult=null;
    	if (strVersionFilePath.lastIndexOf(".") > 0) {
    		String strFileNameWithoutVersion=strVersionFilePath.substring(0, strVersionFilePath.lastIndexOf("."));
    		Integer nVersion=Integer.parseInt(strVersionFilePath.substring(strVersionFilePath.lastIndexOf(".")+1));
    		nVersion=nVersion+1;
    		strResult=strFileNameWithoutVersion + "." + nVersion.toString();
    	}
    	return strResult;
    }
    
    /**
     * Climbs from relativepath through its parents until it reaches finalpath, storing each
     * visited directory as the part of its absolute path after finalpath, with value 1. For
     * example, finalpath /out with relativepath /out/a/b records /a/b and /a, but not finalpath
     * itself. relativepath must lie under finalpath for the loop to end.
     */
    public static void recordMissingDirs(HashMap<String,Integer> dirMap, String relativepath, String finalpath) {
    	File finalDir = new File(finalpath);
    	File curDir = new File(relativepath);
    	    	
    	while ( curDir.getAbsolutePath().compareTo(finalDir.getAbsolutePath()) != 0 ) {
    		dirMap.put(curDir.getAbsolutePath().substring(finalDir.getAbsolutePath().length()), 1);
    		curDir = curDir.getParentFile();
    	}
    }
}
