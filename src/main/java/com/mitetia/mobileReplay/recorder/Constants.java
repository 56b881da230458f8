package com.mitetia.mobileReplay.recorder;

/**
 * Meant to encapsulate the constants affiliated with {@link com.mitetia.mobileReplay.recorder}
 */
public interface Constants {
    /**
     * The tag identifying a masked view.
     */
    String TAG_MASKED = "fs_masked";
    /**
     * The tag identifying unmasked view.
     */
    String TAG_UNMASKED = "fs_unmasked";
}
