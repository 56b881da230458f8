package com.mitetia.mobileReplay.data;

import android.app.Application;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Contains common methods for interacting with files and directories within the app session_replay directory
 */
public class FileSystemHelper {

    /**
     * Ensures the directory with the given path exists under the given session group
     */
    public static File ensureDirectoryForGroup(Application context, String sessionGroupId, String subdir) {

        // The root must exist before subdir is created. mkdir creates only one level, so a subdir
        // like "session_replay/captures" would fail without its parent.
        ensureDirectory(context, FileSystemConstants.ROOT_SESSION_REPLAY_DIR);

        // ensureDirectory already calls mkdir, so this second check only retries if that first
        // attempt failed.
        File directory = ensureDirectory(context, subdir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Group directories nest under the subdir, giving for example
        // files/session_replay/captures/<group>.
        File groupDirectory = new File(directory, sessionGroupId);
        if (!groupDirectory.exists()) {
            groupDirectory.mkdir();
        }

        return groupDirectory;
    }

    /**
     * Ensures the directory with the given path exists under the given session
     */
    public static File ensureDirectory(Application context, String sessionGroupId, String sessionId, String subdir) throws FileNotFoundException {

        // The session directory goes one level under the group directory, so the group directory
        // has to be ensured first.
        File groupDirectory = ensureDirectoryForGroup(context, sessionGroupId, subdir);
        File directory = new File(groupDirectory, sessionId);
        if (!directory.exists()) {
            directory.mkdir();
        }

        return directory;
    }

    /**
     * Ensures the directory with the given path exists
     */
    public static File ensureDirectory(Application context, String subdir) {

        // Assertions are usually disabled at runtime on Android, so a null context fails on the
        // next line instead.
        assert context != null;

        File fileRoot = context.getFilesDir();
        File directory = new File(fileRoot, subdir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        return directory;
    }

    /**
     * Recursively deletes all files under the directory defined by the given subdir
     */
    public static void deleteDirectory(Application context, String subdir) {
        // Deleting calls ensureDirectory first, so a missing directory is created and then removed
        // rather than reported.
        File directory = ensureDirectory(context, subdir);
        deleteRecursive(directory);
    }

    /**
     * Deletes the capture directory associated with the given session
     *
     * @return amount of storage removed in bytes
     */
    public static long deleteCaptureDirectory(Application context, String sessionGroupId, String sessionId) {
        long deletedBytes = 0;
        try {
            // ensureDirectory creates any missing directories, so the path always exists by the
            // time the delete runs.
            File directory = ensureDirectory(context, sessionGroupId, sessionId, FileSystemConstants.CAPTURE_DIR);
            deletedBytes = deleteRecursive(directory);
            Log.d("FORESEE_CAPTURE", String.format("Capture directory (%s) deleted", directory.getPath()));
        } catch (FileNotFoundException e) {
            Log.i("FORESEE_CAPTURE", "No capture directory found for session");
        }

        return deletedBytes;
    }

    /**
     * Deletes the event directory associated with the given session
     *
     * @return amount of storage removed in bytes
     */
    public static long deleteEventDirectory(Application context, String sessionGroupId, String sessionId) {

        long deletedBytes = 0;
        try {
            File directory = ensureDirectory(context, sessionGroupId, sessionId, FileSystemConstants.EVENT_DIR);
            deletedBytes = deleteRecursive(directory);
            Log.d("FORESEE_CAPTURE", String.format("Event directory (%s) deleted", directory.getPath()));
        } catch (FileNotFoundException e) {
            Log.i("FORESEE_CAPTURE", "No event directory found for session");
        }

        return deletedBytes;
    }

    /**
     * Recursively deletes the given file or directory including all files and sub-directories.
     *
     * @return amount of storage removed in bytes
     */
    private static long deleteRecursive(File file) {
        long deletedBytes = 0;
        if (file.exists() && file.isDirectory()) {
            // listFiles returns null if the directory cannot be read, and that null would throw on
            // the next line.
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];

                // Children are deleted before their parent, because File.delete removes only empty
                // directories.
                if (f.isDirectory())
                    deletedBytes += deleteRecursive(f);

                // For a subdirectory, this adds the length of the directory entry itself on top of
                // its contents.
                deletedBytes += f.length();
                f.delete();
            }
        }

        // This also runs for a plain file or a missing path; a missing path adds 0 and the delete
        // does nothing.
        deletedBytes += file.length();
        file.delete();

        return deletedBytes;
    }

    /**
     * Calculates the storage used for the given directory and all of its subdirectories and files
     */
    public static long getStorageUsedForDirectory(File directory) {

        long size = 0;

        // Null means the path is not a directory or cannot be read, and either case counts as 0
        // bytes.
        File[] subdirs = directory.listFiles();
        if (subdirs == null) {
            return 0;
        }

        for(File file : subdirs) {

            if (file.isDirectory()) {
                size += getStorageUsedForDirectory(file);
            }

            // Directory entries add their own length as well, to match how deleteRecursive counts
            // removed bytes.
            size += file.length();
        }

        return size;
    }

    /**
     * Removes all files except for zips
     *
     * @return amount of storage removed in bytes
     */
    public static long removeAllExceptZipInDirectory(File directory) {
        long deletedBytes = 0;

        File[] subdirs = directory.listFiles();
        if (subdirs == null) {
            return 0;
        }

        for(File file : subdirs) {

            // The method recurses into subdirectories but never deletes them, so an empty
            // directory tree remains afterwards.
            if (file.isDirectory()) {
                deletedBytes += removeAllExceptZipInDirectory(file);
            } else if (!file.getName().endsWith(".zip")) {
                deletedBytes += file.length();
                file.delete();
            }
        }

        return deletedBytes;
    }

    /**
     * Reads all text in the given *TEXT* file
     *
     * @return the file's lines joined without line breaks, or null on a read error
     */
    public static String readAllTextInFile(File inputFile) {

        FileReader fr = null;

        try {
            StringBuffer sb = new StringBuffer();

            fr = new FileReader(inputFile);
            BufferedReader reader = new BufferedReader(fr);

            String str = null;
            // readLine strips line terminators, so a file with lines "a" and "b" returns "ab".
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }

            return sb.toString();
        } catch (IOException e) {
            Log.e("FORESEE_CAPTURE", e.getMessage(), e);
            return null;
        } finally {
            // Closing the FileReader is enough, since the BufferedReader only wraps it and holds
            // no other resource.
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) { }
        }
    }
}
