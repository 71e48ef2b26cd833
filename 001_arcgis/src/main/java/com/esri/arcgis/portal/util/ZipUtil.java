/*
 * Extracts ZIP archives into a directory and builds ZIP archives from in-memory byte arrays or
 * from a directory tree. Both unzip overloads read entries in archive order, pass each through
 * entryFile to get its output file, create any missing parent directories and copy the bytes in
 * bufferSize chunks. The directory form of zip first gathers relative paths with the recursive
 * addFiles, then writes one entry per path. The string table is built once at class load and is
 * read only by main.
 */
package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    
    /**
     * Chunk size for copying entry data in both unzip overloads; each call allocates its own
     * buffer of this length.
     */
    private static int bufferSize = 1024;
    
    private static final String[] strings;

    static {
        // string table, XOR-decoded at class load
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        // Each character is XORed with one of five keys chosen by its position mod 5, so position
        // 7 uses the third key; the decoded string is interned.
        for (int idx = 0; idx < encoded.length; idx++) {
            char[] chars = encoded[idx].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 28;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[idx] = new String(chars).intern();
        }
    }
    

    /**
     * Directory entries become directories via mkdirs, and file entries are written with
     * FileOutputStream, which truncates any file already at that path.
     */
    public static void unzip(String sourceZipFilePath, String destDirectory)
            throws Exception {
        FileInputStream fileInput = new FileInputStream(sourceZipFilePath);
        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(fileInput));

        ZipEntry entry;
        File outFile = null;
        FileOutputStream outFis = null;
        BufferedOutputStream outBuff = null;
        int count = 0;
        byte data[] = new byte[bufferSize];

        // getNextEntry returns null after the last entry, while read returns -1 at the end of the
        // current entry only, so the inner loop copies exactly one entry per pass.
        while ((entry = zipInput.getNextEntry()) != null) {

            if (entry.isDirectory()) {
                outFile = entryFile(destDirectory, entry);
                outFile.mkdirs();
                continue;
            }

            // make sure we make parent directory
            outFile = entryFile(destDirectory, entry);
            // Parents are created here because an archive may list a file without an earlier entry
            // for its directory.
            if (!(outFile.getParentFile().exists())) {
                outFile.getParentFile().mkdirs();
            }

            outFis = new FileOutputStream(outFile);
            outBuff = new BufferedOutputStream(outFis);

            while ((count = zipInput.read(data, 0, bufferSize)) != -1) {
                outBuff.write(data, 0, count);
            }

            outBuff.flush();
            outBuff.close();
        }
        zipInput.close();
    }

    /**
     * Works like the path-based overload but reads the caller's stream; closing the ZipInputStream
     * at the end also closes that stream.
     */
    public static void unzip(InputStream instream, String destDirectory)
            throws Exception {
        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(instream));

        ZipEntry entry;
        File outFile = null;
        FileOutputStream outFis = null;
        BufferedOutputStream outBuff = null;
        int count = 0;
        byte data[] = new byte[bufferSize];

        while ((entry = zipInput.getNextEntry()) != null) {

            if (entry.isDirectory()) {
                outFile = entryFile(destDirectory, entry);
                outFile.mkdirs();
                continue;
            }

            // make sure we make parent directory
            outFile = entryFile(destDirectory, entry);
            if (!(outFile.getParentFile().exists())) {
                outFile.getParentFile().mkdirs();
            }

            outFis = new FileOutputStream(outFile);
            outBuff = new BufferedOutputStream(outFis);

            while ((count = zipInput.read(data, 0, bufferSize)) != -1) {
                outBuff.write(data, 0, count);
            }

            outBuff.flush();
            outBuff.close();
        }
        zipInput.close();
    }    

    /**
     * Compares canonical paths so that names with ".." or links are resolved first: with
     * destination /out, entry a/b.txt gives /out/a/b.txt and passes, while ../x gives /x and
     * throws. The trailing separator on the prefix keeps /outside from matching /out.
     */
    private static File entryFile(String destDirectory, ZipEntry entry) throws IOException {
        File base = new File(destDirectory + File.separator);
        File target = new File(destDirectory + File.separator + entry.getName());
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }
        return target;
    }

    /**
     * Pairs fileNames[i] with bytes[i] through iaryIdx, so bytes needs at least as many rows as
     * there are names. Each entry's CRC is computed from its own byte array, and its time is set
     * to the current clock.
     */
    public static void zip(String zipFilePath, String[] fileNames, byte[][] bytes)
            throws Exception {
        File theZipFile = new File(zipFilePath);
        FileOutputStream fout = null;
        ZipOutputStream zout = null;
        ZipEntry entry = null;
        int iaryIdx = 0;
        CRC32 crc32 = null;
        try {
            try {
                // An existing file is not removed here; opening the FileOutputStream below
                // truncates it.
                if (!theZipFile.exists())
                    theZipFile.createNewFile();
            } catch (IOException ioEx) {
                throw ioEx;
            }
            fout = new FileOutputStream(theZipFile);
            zout = new ZipOutputStream(fout);
            for (String strFileName : fileNames) {
                entry = new ZipEntry(strFileName);
                entry.setMethod(ZipEntry.DEFLATED);
                entry.setSize(bytes.length);
                entry.setTime(Calendar.getInstance().getTimeInMillis());
                crc32 = new CRC32();
                crc32.update(bytes[iaryIdx]);
                entry.setCrc(crc32.getValue());
                zout.putNextEntry(entry);
                zout.write(bytes[iaryIdx++]);
                zout.closeEntry();
            }
        } catch (IOException ioEx) {
            throw ioEx;
        } finally {
            try {
                if (zout != null)
                    zout.close();
            } catch (IOException ioEx) {
                throw ioEx;
            }
        }
    }
    /**
     * When dirPath is not a directory nothing is written and no archive file is created.
     */
    public static void zip(String dirPath, String zipFile) throws Exception
    {
       File folder = new File(dirPath);
       ZipOutputStream zip = null;

       try {
            if (folder.isDirectory()) {
                List<String> files = new ArrayList<String>();
                // Collects paths relative to the folder's absolute path, which become the entry
                // names.
                addFiles(folder.getAbsolutePath(), folder, files);

                FileOutputStream fout = new FileOutputStream(zipFile);
                zip = new ZipOutputStream(fout);
                byte[] buf = new byte[1024];
                int len;
                for(String file : files) {
                    // The relative path is appended to dirPath as given to reach the file on disk.
                    String fn = dirPath + File.separator+ file;
                    if (new File(fn).isDirectory()) {
                        file += "";
                    }
                    ZipEntry entry = new ZipEntry(file);
                    zip.putNextEntry(entry);
                    // Paths that are directories, which addFiles adds only when empty, get an
                    // entry with no data.
                    if (!new File(fn).isDirectory()) {
                        FileInputStream input = new FileInputStream(fn);
                        while ((len = input.read(buf)) > 0) {
                            zip.write(buf, 0, len);
                        }
                        input.close();
                    }
                }
            }
       }
       finally
       {
           if(zip != null)
            zip.close();
       }
    }

    /**
     * Strips rootPath and one separator from each absolute path, so root /d and file /d/a/b.txt
     * give a/b.txt. A non-empty directory is represented only by its contents, while an empty one
     * is added as a path of its own.
     */
    private static void addFiles(String rootPath, File f, List<String> result ){
        if (f.isFile())
            result.add(f.getAbsolutePath().substring(rootPath.length()+1, f.getAbsolutePath().length()));
        if (f.isDirectory()) {
            String[] files = f.list();
            if(files.length == 0)
            {
            result.add(f.getAbsolutePath().substring(rootPath.length()+1, f.getAbsolutePath().length()));
            }
            for (String file : files) {
              addFiles(rootPath, new File(f.getAbsoluteFile() + File.separator + file), result );
            }
        }
    }

    /**
     * Passes table entry 1 as the directory to archive and entry 0 as the archive path.
     */
    public static void main(String[] args) throws Exception {
        ZipUtil.zip(strings[1], strings[0]);
    }
}
