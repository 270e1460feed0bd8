/*
 * Stand-in for Google's APK expansion zip_file library (served by no registry): reads the entries
 * of an expansion zip, with their lengths and CRC, and gives a stream per entry.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
    private final ZipFile mZipFile;

    public static final class ZipEntryRO
    {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        /** The CRC-32 the zip's directory gives the entry, -1 if it gives none. */
        public final long mCRC32;

        ZipEntryRO(String zipFileName, ZipEntry entry)
        {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName()
        {
            return mZipFileName;
        }
    }

    public ZipResourceFile(String zipFileName) throws IOException
    {
        mZipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries()
    {
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements();)
            entries.add(new ZipEntryRO(mZipFile.getName(), e.nextElement()));
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** The entry's uncompressed bytes, or null if the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
