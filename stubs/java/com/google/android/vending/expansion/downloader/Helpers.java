/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): where an
 * expansion file lives and whether it is there. Expansion files are kept on shared storage under
 * Android/obb/<package>/ and named <main|patch>.<versionCode>.<package>.obb.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context c)
    {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True if the file is saved at exactly fileSize bytes; one of another size is deleted if asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists())
            return false;
        if (file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }
}
