/*
 * Extracts a ZIP archive into a directory, writing each file entry and creating each directory
 * entry. Any entry whose resolved path would fall outside that directory is skipped. unzip walks
 * the entries, and writeEntry copies out the current one.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    /**
     * Reading until -1 copies only the current entry, since ZipInputStream ends each entry's data
     * there; the output is closed even if a read or write fails.
     */
    private void writeEntry(ZipInputStream zis, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));

        byte[] bytesIn = new byte[4096];
        int read = 0;

        try {
            while ((read = zis.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    public void unzip(String zipFilePath,String extractTo) throws IOException{

        File dir = new File(extractTo);
        // mkdir makes only the last level, so the parent of extractTo must already exist.
        if(!dir.exists()) dir.mkdir();
        // The trailing separator keeps a sibling such as out2 from passing the prefix check for
        // out.
        String canonicalDir = dir.getCanonicalPath() + File.separator;

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = null;

        try {
            while((entry = zipIn.getNextEntry()) != null){
                String filePath = extractTo + File.separator + entry.getName();
                // skip entries that would land outside the target directory
                if(!new File(filePath).getCanonicalPath().startsWith(canonicalDir)){
                    zipIn.closeEntry();
                    continue;
                }
                if(!entry.isDirectory()){
                    // A file entry needs its parent directory to exist already, either extractTo
                    // or one made by an earlier directory entry; otherwise FileOutputStream throws
                    // and unzip stops.
                    writeEntry(zipIn,filePath);

                }else{
                    File dirSingle = new File(filePath);
                    dirSingle.mkdir();
                }
                zipIn.closeEntry();
            }
        } finally {
            zipIn.close();
        }
    }

}
