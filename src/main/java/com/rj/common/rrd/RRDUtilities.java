/*
 * Command-line tool for the rrddump command: it prints the dump of a round-robin database, writes
 * an XML copy next to it, then fetches AVERAGE data between two times of today and prints each
 * timestamp with the first datasource's value. listFileNames separately returns the names of the
 * File entries that FileUtils.listDirectoriesRecursive returns for a directory.
 */
package com.rj.common.rrd;

import com.prisator.TimeUtils;
import com.rj.common.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;

public class RRDUtilities {
	
	/**
	 * @param dirName
	 * @return list of the file names in the dirName directory
	 */
	public static ArrayList<String> listFileNames(String dirName) {
		ArrayList<String> outList = new ArrayList<String>();
		for (File f : FileUtils.listDirectoriesRecursive(dirName,false))
			outList.add(f.getName());
		return outList;
	}
	
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Format:RRDUtil RRDDump strRRDDbFullPath ArchiveName starttime(hh:mm) stoptime(hh:mm) ");
		} else {
			try {
				String command = args[0];
				if (command.compareToIgnoreCase("rrddump") == 0) {
					String strRRDDbFullPath = args[1];
					String ArchiveName = args[2];
					String starttime = args[3];
					String stoptime = args[4];
					RrdDb rrdDb = new RrdDb(strRRDDbFullPath);
					try {
					System.out.println(rrdDb.dump());
					rrdDb.dumpXml(strRRDDbFullPath + ".xml");
					// Each bound is the parsed duration added to today's local start. The result
					// is a count in seconds, the unit createFetchRequest takes.
					Long start = new Long(TimeUtils.parseDuration(starttime).toString()) + TimeUtils.todayStartLocal().intValue();
					Long stop = new Long(TimeUtils.parseDuration(stoptime).toString()) + TimeUtils.todayStartLocal().intValue();
					FetchRequest fr = rrdDb.createFetchRequest(ConsolFun.AVERAGE, start, stop);
					FetchData data = fr.fetchData();
					System.out.println("Data from time:"+starttime+" to "+stoptime);
					long[] timestamps = data.getTimestamps();
					// Only the datasource at index 0 is printed, and values lines up with
					// timestamps by position.
					double[] values = data.getValues(0);
					Integer k=0;
					while (k < timestamps.length) {

						Date d = new Date();
						// RRD timestamps are in seconds while Date takes milliseconds, so
						// 1700000000 becomes 1700000000000.
						d.setTime(timestamps[k]*1000);

						System.out.println(""+d.toString()+":"+values[k]);
						k++;
					}
					
					} finally {
						// Closing in finally releases the database even when the dump or the fetch
						// throws.
						rrdDb.close();
					}
				} else {
					System.out.println("Command:"+command+" is not supported. ");
				}
			} catch (Throwable  t) {
				t.printStackTrace(System.err);
			}
		}
	}

}
