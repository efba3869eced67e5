/*
 * Wraps java.io.File and StatFs to check, read, write and delete files and directories, measure
 * free space and find the external storage root. The methods that touch the file system catch any
 * exception, log it through AppLog and fall back to false, 0, null or no action instead of
 * throwing. Reads buffer the whole file in memory and writes replace the file's content, both in 4
 * KB chunks, with stream closing left to FileTools. setBaseDirectory must run before
 * createSubDirectory, since basePath is the prefix for every relative subdirectory.
 */
package app.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android implementation of {@link FileBackend} on top of {@link java.io.File}.
 */
public final class AndroidFileManager implements FileBackend {

    /**
     * Base directory with a trailing slash, set by setBaseDirectory; it is null until then.
     */
    private String basePath ;

    @Override
    public boolean fileExists(String path) {
        // exists starts false and stays false when the File call throws, so an error reads the
        // same as an absent path.
        boolean exists = false ;
        try {
            File fileInfo = new File(path) ;
            exists = fileInfo.exists() ;
        } catch(Exception ex) {
            AppLog.logError(AndroidFileManager.class, "fileExists", ex) ;
        }
        return exists ;
    }

    @Override
    public long getFreeSpace(String path) {
        long result = 0 ;
        try {
            File file = new File(path) ;
            // canWrite is false for a missing or read-only path, so either one reports 0 without
            // creating a StatFs.
            if (file.canWrite()) {
                StatFs stat = new StatFs(path) ;
                // The cast makes the multiplication run in long; e.g. 3,000,000 blocks of 4,096
                // bytes is 12,288,000,000, past the int range.
                result = ((long)stat.getAvailableBlocks()) * stat.getBlockSize() ;
            }
        } catch (Exception ex) {
            AppLog.logError(AndroidFileManager.class, "getSpaceAvailable", ex) ;
        }
        return result ;
    }

    @Override
    public byte[] readFileBytes(String filePath) {
        // data stays null when the file is missing or reading throws; an existing empty file
        // yields a zero-length array instead.
        byte[] data = null ;
        InputStream in = null ;
        ByteArrayOutputStream bos = null ;
        try {
            File file = new File(filePath) ;
            if (file.exists()) {
                in = new FileInputStream(file) ;
                bos = new ByteArrayOutputStream() ;
                final int l = 4 * 1024 ;
                byte[] b = new byte[l] ;
                int s ;
                // read returns how many bytes it filled, so writing s rather than l copies a short
                // final chunk exactly; -1 marks the end of the file.
                while ((s = in.read(b, 0, l)) != -1) {
                    bos.write(b, 0, s) ;
                }
                bos.flush() ;
                data = bos.toByteArray() ;
            }
        } catch(Exception ex) {
            AppLog.logError(getClass(), "readEntireFile", ex) ;
        } finally {
            // Both closes run in finally so the streams are released after success or failure;
            // either may still be null when the file did not exist.
            FileTools.closeInputStream(in) ;
            FileTools.closeOutputStream(bos) ;
        }
        return data ;
    }

    @Override
    public void writeFileBytes(String filePath, byte[] byteBuffer) {
        OutputStream out = null ;
        // A null buffer makes the call do nothing: no file is deleted or created.
        if (byteBuffer != null) {
            try {
                File file = new File(filePath) ;
                if (file.exists()) {
                    file.delete() ;
                }
                // The exists check lets the write go on when createNewFile returns false because
                // the file is still there.
                if (file.createNewFile() || file.exists()) {
                    out = new FileOutputStream(file) ;
                    int n = 0 ;
                    int nSize = 0 ;
                    // The do-while runs once even for an empty buffer, leaving an empty file;
                    // 10,000 bytes go out as 4,096, 4,096 and 1,808, after which n equals the
                    // length and the loop ends.
                    do {
                        nSize = byteBuffer.length - n ;
                        if (nSize >= 4 * 1024) {
                            nSize = 4 * 1024 ;
                        }
                        out.write(byteBuffer, n, nSize) ;
                        n += nSize ;
                        out.flush() ;
                    } while (n < byteBuffer.length) ;
                } else {
                    AppLog.log("AndroidFileTools.writeFile() failed due to creation of file failed!") ;
                }
            } catch(Exception ex) {
                AppLog.logError(getClass(), "writeFile", ex) ;
            } finally {
                FileTools.closeOutputStream(out) ;
            }
        }
    }

    @Override
    public void createDirectory(String directory) {
        try {
            File folder = new File(directory) ;
            if (!folder.exists()) {
                // mkdirs also creates missing parent directories; its boolean result is ignored,
                // so a failure that does not throw goes unreported.
                folder.mkdirs() ;
            }
        } catch(Exception ex) {
            AppLog.logError(AndroidFileManager.class, "createAbsoluteSubFolder", ex) ;
        }
    }

    /**
     * Sets basePath to directory plus "/" and creates it, since createSubDirectory("") resolves to
     * createDirectory(basePath).
     */
    @Override
    public void setBaseDirectory(String directory) {
        // Sets the base directory and creates it
        basePath = directory + "/" ;
        createSubDirectory("") ;
    }

    /**
     * Creates basePath + path. setBaseDirectory must run first, or the path is prefixed with "null".
     */
    @Override
    public void createSubDirectory(String path) {
        // Creates the given sub folder of the base directory
        createDirectory(getBaseDirectory() + path) ;
    }

    @Override
    public void deleteDirectory(String fileName) {
        try {
            File file = new File(fileName) ;
            if (file.exists()) {
                // Children are removed first, depth first, because File.delete does not remove a
                // directory that still has entries.
                if (file.isDirectory()) {
                    File[] files = file.listFiles() ;
                    if (files != null) {
                        for (File child : files) {
                            deleteDirectory(child.getAbsolutePath()) ;
                        }
                    }
                    file.delete() ;
                } else {
                    file.delete() ;
                }
            }
        } catch (Exception ex) {
            AppLog.logError(FileTools.class, "delete", ex) ;
        }
    }

    @Override
    public String getStoragePath() {
        try {
            File mountPoint = Environment.getExternalStorageDirectory() ;
            if(mountPoint != null) {
                // The trailing slash lets callers append a file name directly; null is returned
                // when no directory is reported or the lookup throws.
                return mountPoint.getAbsolutePath() + "/" ;
            }
        } catch (Exception ex) {
            AppLog.logError(AndroidFileManager.class, "getMemoryCardPath", ex) ;
        }
        return null ;
    }

    @Override
    public String getBaseDirectory() {
        return basePath ;
    }
}
