/*
 * Watches a folder on its own thread by polling, and tells registered FileListener objects about
 * added, removed and modified entries. start checks the folder, refuses to start while a watcher
 * thread is alive, clears stopped and launches the thread. run then compares a
 * path-to-lastModified snapshot against a kept baseline every pollInterval milliseconds, 2000 by
 * default. stop only sets a flag that the loop sees on its next check. Listeners are called on the
 * watcher thread.
 */
package com.rj.common.io;

import com.prisator.ApplicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.event.EventListenerList;

public class FolderWatcher implements Runnable {

	private String folderPath;
	private String fileFilter;
	private long pollInterval;

	private Thread watcherThread;
	/**
	 * Volatile because the watcher thread and callers of start and stop read and write these flags
	 * from different threads.
	 */
	private volatile boolean stopped;
	private volatile boolean running;
	private EventListenerList listeners;

	public FolderWatcher(String folderPath) {
		this.running = false;
		listeners = new EventListenerList();
		setFolderPath(folderPath);
		pollInterval = 2000L;
		stopped = true;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setPollInterval(long interval) {
		this.pollInterval = interval;
	}

	/**
	 * Synchronized so that two concurrent calls cannot both pass the running check; the path must
	 * exist and must not be a regular file.
	 */
	public synchronized void start() throws Exception {
		File folder = new File(folderPath);
		if (!(folder.exists() && !folder.isFile())) {
			throw new Exception("Specified folder does not exist");
		}
		if (running || (watcherThread != null && watcherThread.isAlive())) {
			throw new Exception("Watcher is already running.Stop first");
		}
		watcherThread = new Thread(this);
		watcherThread.setName("Folder '" + folderPath + "' watcher");
		stopped = false;
		watcherThread.start();
	}

	public void stop() {
		// The thread ends only after finishing its current pass and sleep, so the stop can take up
		// to pollInterval to take effect.
		stopped = true;
	}

	public void addListener(FileListener listener) {
		listeners.add(FileListener.class, listener);
	}

	public void removeListener(FileListener listener) {
		listeners.remove(FileListener.class, listener);
	}

	private void fireFilesCreated(File[] files) {
		Object[] listeners = this.listeners.getListenerList();
		// getListenerList returns class and listener pairs, hence the step of 2. A listener that
		// throws ends the watcher through the catch in run.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == FileListener.class) {
				((FileListener) listeners[i + 1]).onFilesAdded(files);
			}
		}
	}

	private void fireFilesChanged(File[] files) {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == FileListener.class) {
				((FileListener) listeners[i + 1]).onFilesChanged(files);
			}
		}
	}

	private void fireFilesRemoved(File[] files) {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == FileListener.class) {
				((FileListener) listeners[i + 1]).onFilesRemoved(files);
			}
		}
	}


	@Override
	@Deprecated
	public void run() {
		// stopped is true until start clears it, so calling run directly throws
		// ApplicationException.
		if (!stopped) {
			running = true;

			File folder = new File(folderPath);
			long lastMod = folder.lastModified();
			try {

				// files is the baseline, taken once; each pass takes a fresh snapshot, and the
				// first pass compares against it without sleeping first.
				HashMap<String, Long> snapShot, files = takeSnapshot();
				while (!stopped) {
					ArrayList<File> added = new ArrayList<File>();
					ArrayList<File> deleted = new ArrayList<File>();
					ArrayList<File> modified = new ArrayList<File>();
					snapShot = takeSnapshot();
					for (String _file : snapShot.keySet()) {
						if (!files.containsKey(_file)) {
							added.add(new File(_file));
						}
					}
					for (String _file : files.keySet()) {
						if (!snapShot.containsKey(_file)) {
							deleted.add(new File(_file));
						} else {
							File nFile = new File(_file);
							long mod = files.get(_file).longValue();
							// A stored value of 1000 and a current value of 1500 mark the file
							// modified and store 1500, so each change is reported once.
							if (nFile.lastModified() > mod) {
								modified.add(nFile);
								files.put(_file, nFile.lastModified());
							}
						}
					}
					// New entries join the baseline after the comparison, so they are reported
					// only as added in this pass.
					for (File _file : added) {
						String fullPath = _file.getPath();
						files.put(fullPath, (new File(fullPath)).lastModified());
					}
					for (File _file : deleted) {
						files.remove(_file.getPath());
					}

					// Events fire in the order created, removed, changed, and only for non-empty
					// lists.
					if (added.size() > 0) {
						fireFilesCreated(added.toArray(new File[added.size()]));
					}
					if (deleted.size() > 0) {
						fireFilesRemoved(deleted.toArray(new File[deleted
								.size()]));
					}
					if (modified.size() > 0) {
						fireFilesChanged(modified.toArray(new File[modified
								.size()]));
					}
					// An interrupt is swallowed, and the loop keeps going unless stopped is set.
					try {
						Thread.currentThread().sleep(pollInterval);
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception ex) {
				// Any exception ends watching and sets stopped, so start can be called again.
				stopped = true;
				ex.printStackTrace();
			}
			running = false;
		} else {
			throw new ApplicationException("Use the start function instead run");
		}
	}

	/**
	 * Maps each listed entry to its lastModified value. With a filter the listing comes from
	 * FileUtils.listPaths on folder/filter; otherwise File.list names are joined to the folder.
	 */
	private HashMap<String, Long> takeSnapshot() {

		HashMap<String, Long> fileMap = new HashMap<String, Long>();
		String[] files = null;
		if (fileFilter != null) {

			files = FileUtils.listPaths(folderPath + "/" + fileFilter);

		} else {
			// list returns null when the folder cannot be listed, and the loop then throws
			// NullPointerException, which run catches.
			files = new File(folderPath).list();
			for (int i = 0; i < files.length; i++) {
				files[i] = new File(folderPath, files[i]).getPath();
			}
		}

		for (String file : files) {
			File f = new File(file);
			fileMap.put(f.getPath(), f.lastModified());
		}
		return fileMap;
	}
}
