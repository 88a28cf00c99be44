package com.telmeno.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils implements FilenameFilter {
  /**
   * Returns true if a file with a given name exists in the filesystem
   *
   * @param path The full path of the file
   * @return True if the file exists.  Otherwise false
   */
  public static boolean fileExists(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * Deletes all content in a directory, and the directory itself.  Use caution when passing the
   * path to this method!
   */
  public static boolean deleteRecursive(String path) throws Exception {
    File f = new File(path);
    return deleteRecursive(f);
  }

  /**
   * Deletes all content in a directory, and the directory itself.  Use caution when passing the
   * file to this method!
   *
   * @param file A File reference for the file or directory to delete
   */
  public static boolean deleteRecursive(File file) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (File child : files) {
          deleteRecursive(child);
        }
      }
    }
    return file.delete();
  }

  /**
   * Returns the extension of a file.  For example, the extension of file.txt will be txt.
   *
   * @param fileName The full path or name of the file
   * @return The extension of the file, or an empty String if the file has no extension
   */
  public static String getFileExtension(String fileName) {
    String ext = "";
    int i = fileName.lastIndexOf('.');

    // A dot counts only when it comes after the last '/' or '\\', so "dir.v1/file" gives "", while
    // ".profile" gives "profile".
    if (i > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))) {
      ext = fileName.substring(i + 1);
    }
    return ext;
  }

  /**
   * Reads at most len bytes (len > 0), the whole file (len == 0) or the last -len bytes
   * (len < 0). The suffix, if not null, marks content that was cut off.
   */
  public static String readFileContent(File file, int len, String suffix) throws IOException {
    InputStream isc = new FileInputStream(file);
    BufferedInputStream bs = new BufferedInputStream(isc);
    try {
      int rlen;
      byte[] buf;
      long flen = file.length();
      // Handles a positive limit, or len == 0 with a known non-zero file length; len == 0 on an
      // empty or unsized file falls to the whole-stream branch.
      if (len > 0 || (flen > 0 && len == 0)) {
        if (flen > 0 && (len == 0 || flen < len)) {
          // A limit above the file size shrinks to the size, so the extra byte read below detects
          // growth since length() was taken.
          len = (int) flen;
        }
        // Read up to one byte more than the limit
        buf = new byte[len+1];
        // One read may return fewer bytes than available, so the result can be shorter than the
        // file.
        rlen = bs.read(buf);
        if (rlen <= 0) {
          return "";
        } else if (rlen <= len) {
          // Within the limit
          return new String(buf, 0, rlen);
        } else {
          // Read too much
          if (suffix == null) {
            return new String(buf, 0, len);
          } else {
            return new String(buf, 0, len) + suffix;
          }
        }
      } else if (len >= 0) {
        // Read whole stream
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        buf = new byte[1024];
        do {
          rlen = bs.read(buf);
          if (rlen > 0) {
            sb.write(buf, 0, rlen);
          }
        } while (rlen == buf.length);
        return sb.toString();
      } else {
        // Read last "len" bytes of stream
        buf = null;
        byte[] buf2 = null;
        boolean needSuffix = false;
        while (true) {
          if (buf != null) {
            needSuffix = true;
          }
          if (buf == null) {
            // Two -len sized buffers take turns: buf2 keeps the previous full block and buf
            // receives the next one.
            buf = new byte[-len]; // alternate between arrays!
          }
          rlen = bs.read(buf);
          if (rlen != buf.length) {
            break;
          }
          byte[] buf3 = buf2;
          buf2 = buf;
          buf = buf3;
        }
        if (buf2 == null && rlen <= 0) {
          return "";
        } else {
          if (buf2 == null) {
            return new String(buf, 0, rlen);
          }
          if (rlen > 0) {
            needSuffix = true;
            // Keeps the last -len bytes: the tail of the previous block followed by the rlen new
            // bytes.
            System.arraycopy(buf2, rlen, buf2, 0, buf2.length - rlen);
            System.arraycopy(buf, 0, buf2, buf2.length - rlen, rlen);
          }
          if (suffix == null || !needSuffix) {
            // Bytes are decoded with the platform charset, so a cut may split a multi-byte
            // character.
            return new String(buf2);
          }
          return suffix + new String(buf2);
        }
      }
    } finally {
      bs.close();
      isc.close();
    }
  }

  public static String readTextFile(String inputFile) throws IOException {
    // Every line, including the last, gets a trailing "\n".
    FileInputStream in = new FileInputStream(inputFile);
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    try {
      String strLine = br.readLine();
      StringBuilder sb = new StringBuilder();
      while (strLine != null) {
        sb.append(strLine).append("\n");
        strLine = br.readLine();
      }
      return sb.toString();
    } finally {
      br.close();
    }
  }

  /**
   * Accepts the names in dir that stand for an existing file or directory.
   */
  @Override
  public boolean accept(File dir, String name) {
    return fileExists(new File(dir, name).getPath());
  }
}
