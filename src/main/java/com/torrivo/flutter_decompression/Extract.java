/*
 * Extracts an archive file into a directory using the 7-Zip-JBinding library, and reports success
 * as one boolean. doExtract picks a format from the path suffix and opens the archive through a
 * RandomAccessFile stream, with ArchiveOpenCallback logging progress. It then walks the items in
 * index order. For each item it checks the output path, creates folders and hands a new
 * SequentialOutStream to extractSlow, which writes that item's bytes to its own file. Processing
 * stops at the first failing item, and a caught exception during open or extraction makes the
 * method return false.
 */
package com.torrivo.flutter_decompression;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

public class Extract {

    private static final String TAG = "TestSlowExtract";
    /**
     * Passed to both open attempts; it only logs the totals and progress the library reports while
     * reading the archive.
     */
    private class ArchiveOpenCallback implements IArchiveOpenCallback {
        public void setTotal(Long files, Long bytes) {
            Log.i(TAG, "Archive open, total work: " + files
                    + " files, " + bytes + " bytes");
        }
        public void setCompleted(Long files, Long bytes) {
            Log.i(TAG, "Archive open, completed: " + files
                    + " files, " + bytes + " bytes");
        }
    }
    private class SequentialOutStream implements ISequentialOutStream {
        String outFilePath;
        // write() may be called several times per item; later chunks are appended
        boolean started;
        SequentialOutStream(String filePath) {
            this.outFilePath = filePath;
        }
        /**
         * Rejects a null or empty chunk, and a chunk that can't be written, with
         * SevenZipException. Each chunk opens and closes the file again.
         */
        public int write(byte[] data) throws SevenZipException {
            if ((null == data) || data.length == 0) {
                throw new SevenZipException("null data");
            }
            Log.i(TAG,"====outFilePath : " + this.outFilePath);
            Log.i(TAG,"====文件解压中... : " + (new File(this.outFilePath)).getAbsolutePath());
            FileOutputStream fileOutputStream = null;
            try {
                // The first chunk opens with append false, so any existing file at this path is
                // truncated; setting started after the open makes each later chunk append.
                fileOutputStream = new FileOutputStream(this.outFilePath, this.started);
                this.started = true;
                fileOutputStream.write(data);
            } catch (IOException e) {
                throw new SevenZipException("write failed: " + this.outFilePath, e);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returning the full length tells the library that the whole chunk was consumed.
            return data.length;
        }
    }
    /**
     * Returns true only when the archive opens and every item extracts with result OK, so an
     * archive with zero items returns true; caught open or I/O failures are logged and yield
     * false.
     */
    public boolean doExtract(String filePath, String outPath){
        // The suffix checks are plain string endings: "a.rar" picks RAR5, "a.zip" picks ZIP, and a
        // path with no matching suffix keeps the SEVEN_ZIP default.
        ArchiveFormat format = ArchiveFormat.SEVEN_ZIP;
        if(filePath.endsWith("rar")){
            format = ArchiveFormat.RAR5;
        }
        if(filePath.endsWith("zip")){
            format = ArchiveFormat.ZIP;
        }
        if(filePath.endsWith("7z")){
            format = ArchiveFormat.SEVEN_ZIP;
        }
        File file = new File(filePath);
        boolean result = false;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            RandomAccessFileInStream randomAccessFileInStream = new RandomAccessFileInStream(randomAccessFile);
            IInArchive inArchive = null;
            ArchiveOpenCallback archiveOpenCallback = new ArchiveOpenCallback();
            try {
                // For a path ending in "rar", a failed RAR5 open is retried as RAR on the same
                // stream. For other suffixes inArchive stays null and the method returns false. A
                // failed retry lands in the outer SevenZipException catch.
                inArchive = SevenZip.openInArchive(format, randomAccessFileInStream,
                        archiveOpenCallback);
            } catch (SevenZipException e) {
                Log.e(TAG,"rar5解压失败：" + e.getMessage());
                if(filePath.endsWith("rar")){
                    inArchive = SevenZip.openInArchive(ArchiveFormat.RAR, randomAccessFileInStream,
                            archiveOpenCallback);
                }
            }
            if(inArchive == null){
                return false;
            }

            // Starts true so an empty archive succeeds; each OK item sets it true again, and every
            // break sets it false first.
            boolean extractResult = true;
            int numberOfItems = inArchive.getNumberOfItems();
            for (int i = 0; i < numberOfItems; i++) {
                String itemPath = inArchive.getStringProperty(i, PropID.PATH);//解压后每个文件或文件夹的路径
                String itemSize = inArchive.getStringProperty(i, PropID.SIZE);//解压后每个文件或文件夹的大小
                boolean isFolder;
                try {
                    // A property value that is not a Boolean stops the loop and fails the whole
                    // extraction.
                    isFolder = (Boolean) inArchive.getProperty(i, PropID.IS_FOLDER);
                }catch (ClassCastException e){
                    Log.e(TAG,"=====判断是否文件夹失败："+itemPath + e.getMessage());
                    extractResult = false;
                    break;
                }
                Log.i(TAG, "File " + i + ": " + itemPath + " : " + itemSize + ":" + isFolder);
                // Example: outPath "/data/out" and item path "docs/a.txt" give
                // "/data/out/docs/a.txt".
                String outFilePath = outPath + "/" + itemPath;
                File outFile = new File(outFilePath);
                // reject entries that would be written outside the output directory
                if (!outFile.getCanonicalPath().startsWith(new File(outPath).getCanonicalPath() + File.separator)) {
                    Log.e(TAG,"=====非法路径："+outFilePath);
                    extractResult = false;
                    break;
                }
                if (isFolder) {   //如果是一个文件夹，则直接创建一个文件夹
                    Log.e(TAG,"=====创建文件夹："+outFilePath);
                    // mkdirs creates every missing level; a file item gets its parent folder.
                    outFile.mkdirs();
                } else {
                    outFile.getParentFile().mkdirs();
                }
                // Each item gets its own stream, so its started flag begins false and the item's
                // file is written from the start.
                ExtractOperationResult operationResult = inArchive
                        .extractSlow(i, new SequentialOutStream(outFilePath));//将解压的文件流式写入到执行路径的文件
                if (operationResult == ExtractOperationResult.OK) {
                    extractResult = true;
                } else {
                    extractResult = false;
                    Log.e(TAG,operationResult.toString());
                    break;
                }
            }
            // Reached only when no exception was thrown; the archive is closed before its stream,
            // then the loop's outcome becomes the return value.
            inArchive.close();
            randomAccessFileInStream.close();
            result = extractResult;
        } catch (FileNotFoundException e) {
            Log.e(TAG,"FileNotFoundException："+e.getMessage());
        } catch (SevenZipException e) {
            Log.e(TAG,"SevenZipException："+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IOException："+e.getMessage());
        }
        return result;
    }
}
