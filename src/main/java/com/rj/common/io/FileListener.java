/*
 * Listener callbacks that receive arrays of files that were added, removed or changed.
 */
package com.rj.common.io;

import java.io.File;
import java.util.EventListener;

public interface FileListener extends EventListener {
	void onFilesAdded(File[] files);

    void onFilesRemoved(File[] files);

    void onFilesChanged(File[] files);
}
