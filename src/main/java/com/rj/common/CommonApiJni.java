/*
 * Exposes native functions of the CommonApiJni library, which the static initializer loads when
 * the class is first initialized; if loading fails, initialization fails and none of the methods
 * can be called.
 */
package com.rj.common;

public class CommonApiJni {
    static
    {
        System.loadLibrary("CommonApiJni");
    }

    public static native int     CommoncheckLicenseFile(String i_licenseFilePath, String i_licenseKey);
    public static native int     CommonPrepareCommandForExecute();
    public static native int     CommonRunCommandWithData();
    public static native int     CommonCalculateCommandValidity();

    public static native int     CommonGetCounter(String path, String counterPath);
    public static native String  CommonGetFilePrintInfo(String  filePath);

}
