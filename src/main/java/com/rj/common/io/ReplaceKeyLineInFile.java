/*
 * Hands four command-line arguments in order (file name, remark prefix, key with separator and
 * replacing line) to FileTools.replaceLinePrefix.
 */
package com.rj.common.io;

import com.prisator.StringUtils;

/**
 * Command-line wrapper around FileTools.replaceLinePrefix.
 */
public class ReplaceKeyLineInFile {

	public static void main(String[] argv) {
		// Any argument count other than four prints the usage and returns without a failure
		// status. An exception from the call prints its message with the usage and exits with
		// status 1.
		if (argv.length != 4) {
			System.out.println(ReplaceKeyLineInFile.usageText());
		}
		else {
			String strFileName = argv[0];
			String strRemarkPrefix = argv[1];
			String strKeyWithSeparator = argv[2];
			String strReplacingLine = argv[3];
			try {
				FileTools.replaceLinePrefix(strFileName, strRemarkPrefix, strKeyWithSeparator, strReplacingLine);
			} catch ( Exception ex ) {
				System.out.println(ex.getMessage() + "\n"+ ReplaceKeyLineInFile.usageText());
				System.exit(1);
			}	
		}
	}
	
    public static String usageText() {
    	String[][] options=new String[][] {
    		{"strFileName","file name to work on."},
    		{"strRemarkPrefix","remark prefix in file."},
    		{"strKeyWithSeparator","the keywork to look for"},
    		{"strReplacingLine","the replacing line data (nl will be appended"}
    	};

        String strCmd="ReplaceKeyLineInFile  strFileName strRemarkPrefix strKeyWithSeparator strReplacingLine";
        return StringUtils.formatUsage(strCmd,options);
    }
}
