/*
 * Concatenates a list of source files into one target file, either as raw bytes or line by line
 * with optional per-file headers. The argv constructor parses the command line, then filters and
 * orders the sources. The other constructors take the sources directly, and sortSources can
 * reorder them before merge is called. merge dispatches on the mode and returns the number of
 * sources written.
 */
package com.rj.common.io;

import com.prisator.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FileMerger {
	
	public enum MergeMode{BINARY,ASCII;
		/**
		 * parse needs the exact constant name; any other string makes Enum.valueOf throw
		 * IllegalArgumentException.
		 */
		public static MergeMode parse(String val){return Enum.valueOf(MergeMode.class, val);}
	}
	
	private String[] sourceFiles;
	private File targetFile;
	private MergeMode mode=MergeMode.BINARY;
	private boolean printFileNames=false;
	
	public FileMerger(String[] sourceFilesList,String strTargetFile, MergeMode procType,boolean printFilesName) {
		this.sourceFiles=sourceFilesList;
		this.targetFile=new File(strTargetFile);
		this.mode=procType;
		this.printFileNames=printFilesName;
	}

	public FileMerger(String[] sourceFilesList,String strTargetFile, MergeMode procType) {
		this.sourceFiles=sourceFilesList;
		this.targetFile=new File(strTargetFile);
		this.mode=procType;
	}
	
	/**
	 * Sorts the array in place. NAME sorts case-insensitively and MOD_TIME puts the oldest file
	 * first. Long.signum keeps the comparison correct where casting the long difference to int
	 * could overflow.
	 */
	public void sortSources(FileUtils.SortOrder order) {
		if ( order==FileUtils.SortOrder.NAME )
			Arrays.sort(sourceFiles, String.CASE_INSENSITIVE_ORDER);
		
		if ( order==FileUtils.SortOrder.MOD_TIME ) {
			Arrays.sort(sourceFiles,new Comparator() { 
			    public int compare(Object o1, Object o2)
			    {
			    	File f1=new File((String)o1),f2=new File((String)o2);
					long diff=f1.lastModified()-f2.lastModified();
					return Long.signum(diff);
			    }
			});
		}
	}
	
	/**
	 * Expects sources, then the target, then the mode, then optional -pn and a sort order. For
	 * example, "a.txt b.txt out.txt ASCII -pn MODT" finds the mode at index 3, takes out.txt as
	 * target and a.txt and b.txt as sources, and turns on headers and modification-time order.
	 */
	public FileMerger(String[] argv) {
		int i=0;
		int nLen=argv.length;
		if ( nLen<3 )
			throw new IllegalArgumentException("");

		int targetInx=-1;
		ArrayList<String> fileListMerger=new ArrayList<String>();
		
		int n=-1;
		// The search runs from the end and stops above index 1, so the mode must follow at least a
		// source and the target; if the mode word appears more than once, the last one wins.
		for (int inx=argv.length-1;inx>1;inx--) { if ( argv[inx].equals(MergeMode.BINARY.toString()) || argv[inx].equals(MergeMode.ASCII.toString())) { n=inx;break;}}
		if ( n==-1 ) throw new IllegalArgumentException("Merge mode missing [BINARY|ASCII]");
		targetInx=n-1;
		targetFile=new File(argv[targetInx]);
		// This loop also covers the target argument, which drops out because it either does not
		// exist or is canonically equal to targetFile; missing sources are skipped too.
		for(i=0;i<n;i++)
		{
			File f=new File(argv[i]);
			try {
				if ( f.exists() && !f.getCanonicalPath().equals(targetFile.getCanonicalPath()))
					fileListMerger.add(argv[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		mode = MergeMode.parse(argv[n]);
		// -pn is recognised only directly after the mode, and only in ASCII mode.
		if (mode==MergeMode.ASCII)
			if(argv.length>n+1)
			{
				if (argv[n+1].equals("-pn"))printFileNames=true;
			}
		
		//sort files by name or time
    	FileUtils.SortOrder sortOrder=FileUtils.SortOrder.NAME;
    	int nSortOrderInx=-1;
    	// The sort order sits right after the mode, or after -pn when -pn was given; any value
    	// other than MODT keeps NAME.
    	if ( argv.length>=n+2 && (!printFileNames))nSortOrderInx=n+1;
    	if ( nSortOrderInx==-1 && argv.length>=n+3)nSortOrderInx=n+2;
    	if ( nSortOrderInx!=-1 )
    		if (argv[nSortOrderInx].equals("MODT"))sortOrder=FileUtils.SortOrder.MOD_TIME;
    	sourceFiles=fileListMerger.toArray(new String[fileListMerger.size()]);
    	sortSources(sortOrder);
	}	
	
	public int merge() throws IOException {
		if (mode==MergeMode.ASCII)
			mergeAscii();
		if (mode==MergeMode.BINARY)
			mergeBinary();
		// Returns the source count even when it is zero, in which case an empty target file is
		// still created.
		return sourceFiles.length;
	}
	
	private void mergeBinary() throws IOException
	{
		BufferedOutputStream bodPutInFile=null;
		try {
			// The target is deleted and recreated, so no content from an earlier run remains.
			targetFile.delete();targetFile.createNewFile();
			bodPutInFile = new BufferedOutputStream(new FileOutputStream(targetFile) );
			for(String source : sourceFiles) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(source) );
				byte[] b = new byte[1024];
				int numRead=0;
				try {
					while ( (numRead = in.read(b)) != -1){bodPutInFile.write(b,0,numRead);}
				} finally {
					in.close();
				}
			}	
			
			System.out.println("Merged "+ sourceFiles.length + " files");
		} catch ( Exception ex ) {
	       // Any failure, including an unreadable source, is rethrown as an IOException that
	       // carries only the message. The finally block still closes the output, leaving a
	       // partial target.
	       throw new IOException(ex.getMessage());
	    } finally {
	    	if ( bodPutInFile!=null )	
	    		bodPutInFile.close();	    	
	    }
	}
	
	private void mergeAscii() throws IOException
	{
		PrintWriter output=null;
		try {
			targetFile.delete();targetFile.createNewFile();
			FileInputStream strGroupFile=null;
			DataInput in=null;
			output = new PrintWriter(targetFile, "ISO-8859-1");
			for(String source : sourceFiles) {
				strGroupFile = new FileInputStream(source);
				in = new DataInputStream(strGroupFile);
				try {
				if (printFileNames) {
					// In header mode, each source is preceded by two blank lines and its name and
					// modification time, with a separator line above and below.
					output.println("");output.println("");
					String fileDeliminator=StringUtils.pad("", 80, "=");
					output.println(fileDeliminator);
					output.println("\t\t"+new File(source).getName()+" - " + new Date(new File(source).lastModified()).toString());
					output.println(fileDeliminator);
				}
				String aLine = null;        
				// DataInputStream.readLine maps each byte to one char, which the ISO-8859-1 writer turns
				// back into the same byte, so text in any charset is copied as it is.
				while ((aLine = in.readLine()) != null)
					output.println(aLine);
				strGroupFile.close();aLine=null;strGroupFile=null;
				} finally {
					if (strGroupFile!=null) strGroupFile.close();
				}
			}
			// PrintWriter swallows write errors, so checkError is the only way a failed write
			// surfaces here.
			if (output.checkError())
				throw new IOException("Error writing " + targetFile);
			System.out.println("Merged "+ sourceFiles.length + " files");
		} catch ( Exception ex ) {
	       throw new IOException(ex.getMessage());
	    } finally {
	    	if ( output!=null )	
	    		output.close();	    	
	    }
	}
	
    public static void main(String[] argv) {
        try {
        	(new FileMerger(argv)).merge();
        } catch(Exception e) {
        	// Bad arguments or merge failures print the message followed by the usage text, and
        	// the process exits with status 1.
        	System.out.println(e.getMessage() + "\n" + FileMerger.usageText());
        	System.exit(1);
        }
    }

    public static String usageText() { 
      String[][] options=new String[][] {
        {"sourceFilesList","List Of source files."},
        {"targetFile","Target Merge file path"},
        {"BINARY|ASCII","Merge Mode"},
        {"Options","=================================================="},
        {"-pn","If ASCII mode, print file names inside the target file"},
        {"[NAME|MODT]","Source Files Order.By Name or by Modification Time.Default by Name"}
      };
      
      return StringUtils.formatUsage("FileMerger sourceFilesList targetFile BINARY|ASCII [Options...]", options);
    }
    
}
