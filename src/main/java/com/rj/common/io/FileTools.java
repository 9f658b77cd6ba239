/*
 * Static helpers that read and write text and byte files, tables of separated fields and line
 * lists, and that copy, move and truncate files, convert newlines and expand include directives.
 * Most readers go through readString, which decodes the file with the encoding an
 * InputStreamReader reports; table and line readers then split that text on "\n". Most writers
 * build one string and pass it to writeString, which creates parent folders and replaces the file.
 * readString and writeString rethrow checked exceptions unchanged through sneakyThrow, so callers
 * can get an IOException without a throws clause.
 */
package com.rj.common.io;

import com.prisator.StringUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileTools {

	/**
	 * Parent folders are created first so that opening a nested path does not fail; append is
	 * false, so old content is replaced, and null data leaves an empty file. getBytes() encodes
	 * with the platform default charset.
	 */
	public static void writeString(String pathname, String data) {
		try {
			File file = new File(pathname);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			FileOutputStream stream = new FileOutputStream(file, false);
			if (data != null) {
				stream.write(data.getBytes());
			}
			stream.close();
		} catch (Throwable ex) {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
			// original exception, e.g. FileNotFoundException, reaches the caller as it is.
			throw sneakyThrow(ex);
		}

	}
	
	/**
	 * Same steps as writeString but opens the file in append mode and declares IOException instead
	 * of rethrowing it.
	 */
	public static void appendString(String pathname, String data) throws IOException
	{
		File file = new File(pathname);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		FileOutputStream stream = new FileOutputStream(file, true);
		if (data != null) {
			stream.write(data.getBytes());
		}
		stream.close();
    }

	/**
	 * Each cell is followed by the separator and each row by "\n", so the row ["a","b"] with ","
	 * becomes "a,b,\n"; rows whose first cell starts with '#' use a single space instead.
	 */
	public static void writeTable(String filePath, String colSeparator,
			ArrayList<ArrayList<String>> table) {
		StringBuffer buffer = new StringBuffer();
		String effectiveColSeparator, settingsSeparator = " ", rowSeparator = "\n";

		for (ArrayList<String> row : table) {

			// rows starting with '#' are settings lines and are written space separated
			if (row.size() > 0 && row.get(0).length() > 0
					&& row.get(0).substring(0, 1).compareToIgnoreCase("#") == 0) {
				effectiveColSeparator = settingsSeparator;
			} else {
				effectiveColSeparator = colSeparator;
			}

			for (String rowData : row) {
				buffer.append(rowData + effectiveColSeparator);
			}
			if (buffer.length() > 0) {
				buffer.substring(0, buffer.length()-1);
			}
			buffer.append(rowSeparator);
		}
		FileTools.writeString(filePath, buffer.toString());
	}

	/**
	 * Every line, the last included, gets a "\n" terminator; an empty list writes an empty file.
	 */
	public static void writeLines(String pathname, ArrayList<String> lines) {
		StringBuffer buf = new StringBuffer();
		for (String line : lines) {
			buf.append(line + "\n");
		}
		FileTools.writeString(pathname, buf.toString());
	}

	/**
	 * data must not be null, because its length is read here before writeBytesRange is called.
	 */
	public static void writeBytes(String pathname, byte[] data)
			throws IOException {
		FileTools.writeBytesRange(pathname, data, 0, data.length);
	}

	/**
	 * Unlike writeString, this creates no parent folders; offset and length are unboxed, and a
	 * range outside the array makes write throw IndexOutOfBoundsException.
	 */
	public static void writeBytesRange(String pathname, byte[] data,
			Integer offset, Integer length) throws IOException {
		FileOutputStream stream = new FileOutputStream(pathname);
		if (data != null) {
			stream.write(data, offset, length);
		}
		stream.close();
	}

	/**
	 * The array is sized from available() and filled by a single read call.
	 */
	public static byte[] readBytes(String pathname) {
		try {
			FileInputStream stream = new FileInputStream(pathname);
			InputStreamReader reader = new InputStreamReader(stream);
			int count = stream.available();
			String charset = reader.getEncoding();
			byte[] bytes = new byte[count];
			stream.read(bytes, 0, count);
			stream.close();
			return bytes;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}

	/**
	 * The bytes are read the same way as in readBytes, then decoded with the charset name the
	 * reader reports, which is the platform default.
	 */
	public static String readString(String pathname) {
		try {
			FileInputStream stream = new FileInputStream(pathname);
			InputStreamReader reader = new InputStreamReader(stream);
			int count = stream.available();
			String charset = reader.getEncoding();
			byte[] bytes = new byte[count];
			stream.read(bytes, 0, count);
			reader.close();
			stream.close();
			return new String(bytes, charset);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}

	/**
	 * Returns the lines before the first line containing stopText; that line is dropped and
	 * reading ends there. An empty stopText matches the first line, giving an empty array.
	 */
	public static String[] readLinesUntil(String pathname, String stopText)
			throws IOException 
	{

		Boolean mustStop = false;
		ArrayList<String> lines = new ArrayList<String>();
		FileInputStream fstream = new FileInputStream(pathname);
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;

		while (!mustStop && (strLine = br.readLine()) != null) {
			if (strLine.indexOf(stopText) > -1) {
				mustStop = true;
			} else {
				lines.add(strLine);
			}
		}
		// Closing the outermost stream also closes the FileInputStream beneath it.
		in.close();
		
		return lines.toArray(new String[lines.size()]);
	}
	/**
	 * Keeps non-empty trimmed lines that do not start with '#', each followed by one space: the
	 * lines "a", "#x", "", "b" give "a b ".
	 */
	public static String readContentWithoutComments(String pathname) 
	{
		String[] lines = FileTools.readTrimmedLines(pathname);
		String content = "";
        for (Integer i = 0; i < lines.length; i++) 
        {
            String line = lines[i];
            if (line.length() > 0
                    && line.substring(0, 1).compareTo("#") != 0) {
                content += line + " ";
            }
        }
       return content;
	}
	
    public static String[] readTrimmedLines(String pathname) 
	{
		// split drops trailing empty strings, so blank lines at the very end of the file are not
		// returned.
		String[] lines = readString(pathname).split("\n");

		for (Integer i = 0; i < lines.length; i++) {
			lines[i] = StringUtils.trim(lines[i]);
		}
		return lines;
	}
	
	/**
	 * The first initialRow lines are skipped. separator is a regular expression for String.split,
	 * so characters such as "|" must be escaped, and trailing empty fields are dropped.
	 */
	public static ArrayList<String[]> readTable(String pathname, String separator,Integer initialRow) {
		String[] lines = readString(pathname).split("\n");
		ArrayList<String[]> table = new ArrayList<String[]>();
		for (Integer i = initialRow; i < lines.length; i++) {
			String[] record=StringUtils.trim(lines[i]).split(separator);
			table.add(record);
		}
		return table;
	}

	/**
	 * Same row skipping as readTable, but each record is a mutable list, the shape that filterRows
	 * and writeTable take.
	 */
	public static ArrayList<ArrayList<String>> readSplitTable(String pathname, String separator,Integer initialRow) {
		String[] lines = readString(pathname).split("\n");
		ArrayList<ArrayList<String>> table = new ArrayList<ArrayList<String>>();
		for (Integer i = initialRow; i < lines.length; i++) {
			ArrayList<String> record = new ArrayList<String>();
			String[] fields=StringUtils.split(StringUtils.trim(lines[i]), separator);
			for(String field:fields){
				record.add(field);
			}
			table.add(record);
		}
		return table;
	}

	public static  void writeStringArray(String pathname, String[] lines) {
		FileTools.writeString(pathname,com.prisator.StringArrays.join(lines,"\n"));
	}
	
    public static void copyFile(File sourceFile, File destFile) throws IOException 
    {
        // The input is opened before the output, so a missing source throws before the destination
        // is created or truncated.
        InputStream inStream = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {

                byte[] buf = new byte[1024];

                int len;

                // Copies 1024-byte chunks until read returns -1; the nested finally blocks close
                // both streams even when a read or write throws.
                while ((len = inStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            inStream.close();
        }
    }

    public static void moveFile(File sourceFile, File destFile) throws IOException {
        // If the copy throws, the source is not deleted; the result of delete is ignored.
        copyFile(sourceFile, destFile);
        sourceFile.delete();
    }
    
    public static String readStream(InputStream stream) throws IOException 
    {
  	  // The caller keeps ownership of the stream, which is not closed here; each line gets "\n",
  	  // so CRLF endings become LF and the last line always ends with one.
  	  StringBuilder sb = new StringBuilder();
  	  BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
  	  String line=new String();
  	  while ((line = reader.readLine()) != null) 
  	  {
  	    sb.append(line).append("\n");
  	  }
  	return sb.toString();

    }

	
    // keeps only the first maxBytes bytes of the file
    public static void truncateFile(String path, Long maxBytes) throws IOException {
    	// Files at or below maxBytes are not touched. Otherwise the first maxBytes bytes go to
    	// path plus ".zztemp", which then replaces the file.
    	File file = new File(path);
        File tempFile = null;

        if (file.length() > maxBytes) {

            String newFileName = path + ".zztemp";
            tempFile = new File(newFileName);

            FileInputStream fin = new FileInputStream(file);
            FileOutputStream fout = new FileOutputStream(newFileName);

            long totalReadBytes = 0;
            int bytesRead = 0;
            Boolean bytesReadAtMax = false;

            byte[] buf = new byte[1024];

            while (!bytesReadAtMax && (bytesRead = fin.read(buf)) > 0) {

                long bytesToWrite = bytesRead;

                // With maxBytes 2500, reads of 1024 and 1024 are written in full; the third read
                // makes 3072 > 2500, so only 452 bytes are written and the loop stops.
                if (totalReadBytes + bytesRead > maxBytes) {
                    bytesToWrite = maxBytes - totalReadBytes;
                    bytesReadAtMax = true;
                }
                fout.write(buf, 0, (int) bytesToWrite);
                totalReadBytes += bytesToWrite;
            }

            fin.close();
            fout.close();


            // The original must be deleted before the rename, which moves the temporary file onto
            // its name.
            file.delete();
            tempFile.renameTo(file);
        }


    }
    
    
    // the first row of data is the header; filters are matched to columns by header name
    public static ArrayList<ArrayList<String>> filterRows(ArrayList<ArrayList<String>> data,Integer maxRow, ArrayList<TaggedValue> filters){
    	// Mutates its inputs: the header row is removed from data, and each filter's count is set
    	// to its column index. On empty data, remove(0) throws IndexOutOfBoundsException.
    	Integer countRow=0;
		ArrayList<ArrayList<String>> result=new ArrayList<ArrayList<String>>();
		ArrayList<String> header=data.remove(0);
		result.add(header);

		for(TaggedValue searchFilter:filters){
			Integer index = 0;
			for (String headerField : header) {
				 
				if(searchFilter.key.compareToIgnoreCase(headerField)==0){
					// Header names match ignoring case; if several match, the last index wins, and
					// a filter with no match keeps its earlier count.
					searchFilter.count=index;
				}
				index++;
			}
			
		}


		for(ArrayList<String> row:data){

			Boolean isValid=true;
			
			// A maxRow of -1 means no limit; with maxRow 2, a third matching row is rejected,
			// though the remaining rows are still scanned.
			if(maxRow!=-1 && countRow>=maxRow){
				isValid=false;
			}
			else{
				
				for(TaggedValue filter:filters){
					// A row passes only if it passes every filter; a filter with a null or empty
					// value is ignored, and a label other than the three below adds no condition.
					if(filter.value!=null && filter.value.length()>0){
						
						// Prefix and Contains are case sensitive, while Equals (or "=") ignores
						// case.
						if(filter.label.compareToIgnoreCase("Prefix")==0){
							String currentValue=row.get(filter.count);
							if(currentValue==null || currentValue.indexOf(filter.value)!=0){
								isValid=false;
							}
						}
						if(filter.label.compareToIgnoreCase("Contains")==0){
							String currentValue=row.get(filter.count);
							if(currentValue==null || currentValue.indexOf(filter.value)==-1){
								isValid=false;
							}
						}
						if(filter.label.compareToIgnoreCase("Equals")==0 || filter.label.compareToIgnoreCase("=")==0){
							String currentValue=row.get(filter.count);
							if(currentValue==null || currentValue.compareToIgnoreCase(filter.value)!=0){
								isValid=false;
							}
						}
						
					}
				}
				
			}
			if(isValid){

				result.add(row);
				countRow++;
			}
		}

		return result;
    }
    
    public static void toUnixNewlinesFile(String filename){
    	String result;
    	String sources=FileTools.readString(filename);
    	result=FileTools.toUnixNewlines(sources);
    	FileTools.writeString(filename, result);
    	
    }
    
    /**
     * The pattern has no ^ or $, so the MULTILINE flag does not change what it matches.
     */
    private static final Pattern CRLF_PATTERN = Pattern.compile("\\r\\n", Pattern.MULTILINE);

    public static String toUnixNewlines(final String input) {
      return CRLF_PATTERN.matcher(input).replaceAll("\n");
    }   
    
    
    public static void toWindowsNewlinesFile(String filename){
    	String result;
    	String sources=FileTools.readString(filename);
    	result=FileTools.toWindowsNewlines(sources);
    	FileTools.writeString(filename, result);
    	
    }
    
    /**
     * The negative lookbehind skips "\n" that already follows "\r", so "a\nb\r\n" becomes
     * "a\r\nb\r\n" and no "\r\r\n" appears.
     */
    private static final Pattern LF_PATTERN = Pattern.compile("(?<!\\r)\\n", Pattern.MULTILINE);

    public static String toWindowsNewlines(final String input) 
    {
      return LF_PATTERN.matcher(input).replaceAll(
    		    "\r\n");
    }   


    // replaces each #INCLUDE_FILE=<path> line with the content of that file
    public static String expandIncludeFiles(String sources) {
		// keepOn turns true once no directive is left. The inserted content is scanned again, so
		// nested includes expand too, and the included files must not include each other in a
		// cycle.
		Boolean keepOn = false;
		while (!keepOn) {
			// Uppercasing the sources lets the directive match in any case.
			Integer directivePos = sources.toUpperCase().indexOf(
					"#INCLUDE_FILE=");
			if (directivePos > -1) {
				// Text before the directive on the same line is kept; the directive line up to its
				// "\n" is replaced by the content of the file named after the first "=", with that
				// path normalized.
				String retainedPrefix = sources.substring(0, directivePos);
				String[] remainingSources = sources.substring(directivePos).split(
						"\n", 2);
				String retainedSuffix = "";
				if (remainingSources.length == 2) {
					retainedSuffix = "\n" + remainingSources[1];
				}
				String fileContent = "";
				String[] nameAndValue = remainingSources[0].split("=", 2);
				if (nameAndValue.length == 2) {
					fileContent = FileTools.readString(PathUtils
							.normalizePath(nameAndValue[1]));
				}

				
				sources = retainedPrefix + fileContent + retainedSuffix;
			} else {
				keepOn = true;
			}
		}
		return sources;
	}
	
    // reads the file in chunks and keeps only the comma separated column indexes of columnList
    public static ArrayList<String[]>  readColumns(String filename,String separator,Integer initialRow,String columnList) throws IOException
    {
    	// columnList such as "0,3" becomes positions [0,3]; any non-numeric entry makes parseInt
    	// throw NumberFormatException. A row shorter than a position leaves null in that slot. The
    	// file is read in chunks of 1,000,000 bytes.
    	ArrayList<String[]> tableColumns=new ArrayList<String[]>();

    	byte [] buffer=new byte[1000000];
     	 int countBytes=0;
     	 FileInputStream in= new FileInputStream(filename);    	 
     	 try {
     	 String charset = new InputStreamReader(in).getEncoding();
         int fileSize = in.available();
         int currentLengthRead=0;
    	 String tempLine="";
    	 String[] lines={},contentColumns={};
    	 Integer[] positions={};
    	 String[] columnFields=columnList.split(",");
    	 Integer inum=0;
    	 positions=new Integer[columnFields.length];
    	 for(String field:columnFields){
    		 positions[inum]=Integer.parseInt(field);
    		 inum++;
    	 }
    	 
         while(countBytes>=0){
           countBytes=in.read(buffer, 0, buffer.length);
           if(countBytes>-1){
        	   currentLengthRead+=countBytes;
        	   System.out.println("Reading..."+currentLengthRead);
       
           } else {
        	   break;
           }

    	   // Until the last chunk, limit -1 keeps a trailing empty string, so the final element is
    	   // always the unfinished tail. For example, a chunk "a\nb\nc" processes a and b, and c
    	   // is prepended to the next chunk. On the last chunk, limit 0 drops trailing empties.
    	   lines=(tempLine + new String(buffer, 0, countBytes, charset)).split("\n", currentLengthRead<fileSize ? -1 : 0);
    	   for( Integer n=initialRow;n<lines.length-1 || (n<lines.length && currentLengthRead==fileSize);n++)
    	   {

    		   String line=StringUtils.trim(lines[n]);
    		   contentColumns=line.split(separator);
    		   String[] insertData=new String[positions.length];
    		   Integer j=0;
    		   for(Integer i:positions){
    			   if (contentColumns.length>i){
    				   insertData[j]=(contentColumns[i])	;
    			   }
    			   j++;
    		   }
    		   tableColumns.add(insertData);
    	   }
    	   
    	   // initialRow applies only to the first chunk, so header lines are not skipped again
    	   // later.
    	   initialRow=0;
    	   // the last, possibly incomplete line is carried over to the next chunk
    	   if(currentLengthRead<fileSize){
        	   tempLine=lines[lines.length-1];	   
    	   }

         }
         } finally {
         in.close();
         }
    	return  tableColumns;
    }

	public static void sortLinesFile(String fileName) {
		// Lines are trimmed, then sorted in natural String order, which puts uppercase before
		// lowercase, and written back.
		String[] lines = readTrimmedLines(fileName);
		Arrays.sort(lines);
		FileTools.writeStringArray(fileName, lines);
	}
	
	public static void replaceLinePrefix(String fileName,String forbiddenPrefix,String match,String replacement){
		// The whole line is replaced when it starts with match and not with forbiddenPrefix: with
		// "#" and "port", "port=80" becomes the replacement and "#port=80" stays. A null or empty
		// forbiddenPrefix disables all replacement, and every line is written back trimmed.
		String[] lines = readTrimmedLines(fileName);
		ArrayList<String> linesReplaced=new ArrayList<String>();
		for(String line:lines){
			if(forbiddenPrefix!=null
			&& forbiddenPrefix.length()>0
			&& line!=null
			&& line.length()>=0
			&& line.indexOf(forbiddenPrefix)!=0 && line.indexOf(match)==0
			 ){
				line=replacement;
			}
			linesReplaced.add(line);
		}
		FileTools.writeStringArray(fileName, linesReplaced.toArray(new String[0]));
	}	

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked at run time, so any Throwable passes through as it is.
		throw (T) thrown;
	}
    
}
