/*
 * Wraps a File to list directory contents as further wrappers, report its size as text, and
 * rename, delete or create paths. Two static helpers format byte counts for display.
 */
package ro.fentara.forddashcam.utils.file_util;

import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileInterface {
    private File _file;

    public static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    public static String bytesToHuman(long size) {
        long Kb = 1024;
        long Mb = Kb * Kb;
        long Gb = Mb * Kb;
        long Tb = Gb * Kb;
        long Pb = Tb * Kb;
        long Eb = Pb * Kb;

        // Each branch picks the largest unit not above size and keeps at most two decimals, e.g.
        // 1536 gives "1.5 Kb"; negative sizes land in the byte branch.
        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " Kb";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " Mb";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " Gb";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " Tb";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " Pb";
        if (size >= Eb) return floatForm((double) size / Eb) + " Eb";

        return "???";
    }

    public FileInterface(File file) {
        _file = file;
    }

    public FileInterface(String file_path) {
        _file = new File(file_path);
    }

    /**
     * Falls back to "/" rather than null when the path has no parent, so renameTo always has a
     * directory to join the new name to.
     */
    public String getParentDir() {
        String parent = _file.getParent();
        if (parent == null)
            parent = "/";
        return parent;
    }

    /**
     * Returns null, not an empty list, both when this is not a directory and when listing fails;
     * an empty directory gives an empty list.
     */
    public ArrayList<FileInterface> ls() {
        if (_file.isDirectory()) {
            ArrayList<FileInterface> ret = new ArrayList<FileInterface>();
            File[] contents = _file.listFiles();
            if (contents == null)
                return null;
            for (int i = 0; i < contents.length; i++)
                ret.add(new FileInterface(contents[i]));
            return ret;
        } else
            return null;
    }

    /**
     * Same as ls() but keeps only the entries the filter accepts.
     */
    public ArrayList<FileInterface> ls(FilenameFilter filter) {
        if (_file.isDirectory()) {
            ArrayList<FileInterface> ret = new ArrayList<FileInterface>();
            File[] contents = _file.listFiles(filter);
            if (contents == null)
                return null;
            for (int i = 0; i < contents.length; i++)
                ret.add(new FileInterface(contents[i]));
            return ret;
        } else
            return null;
    }

    public enum fileSizeUnit {
        FILE_SIZE_BITS,
        FILE_SIZE_BYTES,
        FILE_SIZE_KIB,
        FILE_SIZE_MIB,
        FILE_SIZE_GIB,
        FILE_SIZE_TIB
    }

    /**
     * Truncates by integer division, so 1500 bytes in FILE_SIZE_KIB gives "1 KIB". FILE_SIZE_BYTES
     * and a null unit both give the plain byte count.
     */
    public String getFileSize(fileSizeUnit unit) {
        long size = _file.length();
        if (unit == null)
            return "" + size + " Bytes";

        switch (unit) {
            case FILE_SIZE_BITS:
                return "" + (size * 8) + " Bits";
            case FILE_SIZE_KIB:
                return "" + (size / 1024) + " KIB";
            case FILE_SIZE_MIB:
                return "" + (size / (1024 * 1024)) + " MIB";
            case FILE_SIZE_GIB:
                return "" + (size / (1024 * 1024 * 1024)) + " GIB";
            case FILE_SIZE_TIB:
                // The long literal keeps 1024 to the fourth power from overflowing int, while the
                // GIB divisor, 2^30, still fits in an int.
                return "" + (size / (1024L * 1024 * 1024 * 1024)) + " TIB";
            default:
                return "" + size + " Bytes";
        }
    }

    /**
     * Picks the unit from fixed thresholds, checked largest first, and truncates. For example,
     * 15728640 bytes is over 10 MiB and gives "15 MIB", while 5 bytes gives "40 Bits".
     */
    public String getFileSize() {
        long size = _file.length();
        String output;

        if (size > 2073741824L)
            output = "" + (size / ((long) 1024 * 1024 * 1024)) + " GIB";
        else if (size > 10 * 1024 * 1024)
            output = "" + (size / (1024 * 1024)) + " MIB";
        else if (size > 10 * 1024)
            output = "" + (size / 1024) + " KIB";
        else if (size > 10)
            output = "" + size + " Bytes";
        else
            output = "" + (size * 8) + " Bits";

        return output;
    }

    public String getName() {
        return _file.getName();
    }

    public boolean isDirectory() {
        return _file.isDirectory();
    }

    public String getPath() {
        return _file.getPath();
    }

    public String getAbsolutePath() {
        return _file.getAbsolutePath();
    }

    public boolean mkdirs() {
        return _file.mkdirs();
    }

    /**
     * Only the name changes; the file stays in its parent directory, and the result is what
     * File.renameTo reports.
     */
    public boolean renameTo(String new_name) {
        File newFile = new File(getParentDir() + "/" + new_name);
        return _file.renameTo(newFile);
    }

    public boolean delete() {
        return _file.delete();
    }

    public Uri getUri() {
        return Uri.fromFile(_file.getAbsoluteFile());
    }

    /**
     * Two wrappers are equal when their File objects are equal, which compares path names, not
     * file contents.
     */
    @Override
    public boolean equals(Object rhs) {
        if (rhs instanceof FileInterface)
            return _file.equals(((FileInterface) rhs)._file);
        return false;
    }

    public File getFile() {
        return _file;
    }
}
