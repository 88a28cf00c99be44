/*
 * Writes zip archives either from a whole directory tree or from a list of paths. zipPath and
 * zipFiles open the output stream and hand each path to addToZip. addToZip recurses through
 * addDirectoryToZip for folders, building entry names from the parent entry name joined with '/'.
 * Files with a zip extension are left out at any depth, and the archive is flushed and closed only
 * after all entries are written.
 */
package com.telmeno.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipPath(String path, String targetFilename) throws Exception {
        ZipOutputStream outputStream = null;
        outputStream = new ZipOutputStream(new FileOutputStream(targetFilename));
        // An empty prefix makes the directory's children top-level entries, so the root folder's
        // own name does not appear in the archive.
        ZipUtils.addDirectoryToZip("", path, outputStream);
        outputStream.flush();
        outputStream.close();
    }

    public static void zipFiles(ArrayList<String> list, String targetFilename) throws Exception {
        ZipOutputStream outputStream = null;
        outputStream = new ZipOutputStream(new FileOutputStream(targetFilename));
        for (String filePath : list) {
            // The entry is the file's name: "/a/b.txt" becomes "b.txt". Paths without '/' keep
            // their full name (index -1 + 1 = 0).
            ZipUtils.addToZip(filePath.substring(filePath.lastIndexOf('/') + 1), filePath, outputStream);
        }
        outputStream.flush();
        outputStream.close();
    }

    private static void addToZip(String filename, String path, ZipOutputStream outputS) throws Exception {
        File currentFile = new File(path);
        // A directory passes its entry name on as the prefix for its children. No entry is written
        // for the folder itself, so an empty folder adds nothing.
        if (currentFile.isDirectory()) {
            addDirectoryToZip(filename, path, outputS);
            return;
        }
        // Zip files are not added to the archive
        String extension = FileUtils.getFileExtension(currentFile.getName());
        if (extension.equalsIgnoreCase("zip")) {
            return;
        }
        byte[] buffer = new byte[1024];
        int len;
        FileInputStream inputStream = new FileInputStream(path);
        try {
            // Each file is copied in 1 KB chunks. ZipOutputStream closes the open entry when the
            // next putNextEntry or close runs.
            outputS.putNextEntry(new ZipEntry(filename));
            while ((len = inputStream.read(buffer)) > 0) {
                outputS.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
    }

    private static void addDirectoryToZip(String directory, String path, ZipOutputStream outputStream) throws Exception {
        File folder = new File(path);
        for (String fileName : folder.list()) {
            if (directory.equals("")) {
                // Example: zipPath("/d") holding a file "a.txt" and a folder "sub" with "b.txt"
                // gives the entries "a.txt" and "sub/b.txt".
                addToZip(fileName, path+ "/" +fileName, outputStream);
            }
            else {
                addToZip(directory + "/" + fileName, path + "/" + fileName, outputStream);
            }
        }
    }
}
