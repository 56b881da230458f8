/*
 * Relative directory and file names for session replay data kept under the app's files directory,
 * plus a byte-to-megabyte divisor.
 */
package com.mitetia.mobileReplay.data;

/**
 * Contains constants for directory names and settings related to the file system
 */
public interface FileSystemConstants {

    public static final String ROOT_SESSION_REPLAY_DIR = "session_replay";
    /**
     * Built on the root prefix, so these directories nest inside session_replay; FileSystemHelper
     * creates the root first.
     */
    public static final String SESSION_JSON_DIR = ROOT_SESSION_REPLAY_DIR + "/session_json";
    public static final String CAPTURE_DIR = ROOT_SESSION_REPLAY_DIR + "/captures";
    public static final String EVENT_DIR = ROOT_SESSION_REPLAY_DIR + "/events";
    public static final String CAPTURE_FILE = "captures.zip";
    public static final String DIFF_FILE = "metadata.json";
    public static final String USED_STORAGE_FILE = "storage_usage";
    public static final String SUBMISSION_DIR = ROOT_SESSION_REPLAY_DIR + "/submission";

    /**
     * Equals 1024 × 1024, so 20971520 bytes / 1048576 = 20 MB.
     */
    public static final double BYTES_IN_MEGABYTE = 1048576d;

}
