/*
 * Holds the native and web mask rectangles from one getMasks call, together with the time they
 * were computed.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Rect;

public class MaskSet {
  private Rect[] nativeMasks;
  private Rect[] webMasks;
  private long timestamp;

  public MaskSet(Rect[] nativeMasks, Rect[] webMasks, long timestamp) {
    this.nativeMasks = nativeMasks;
    this.webMasks = webMasks;
    this.timestamp = timestamp;
  }
  public Rect[] getNativeMasks() {
    return nativeMasks;
  }
  public Rect[] getWebMasks() {
    return webMasks;
  }
  /**
   * Only the native masks are returned; web masks come from getWebMasks.
   */
  public Rect[] getAllMasks() {
    return getNativeMasks();
  }
  public long getTimestamp() {
    return timestamp;
  }
  public boolean sameAs(MaskSet o) {
    if (o == this)
      return true;
    // Sets match when both lists agree element by element, in order; timestamps are ignored.
    return !Mask.maskSetsAreDifferent(this.getWebMasks(), o.getWebMasks()) &&
        !Mask.maskSetsAreDifferent(this.getNativeMasks(), o.getNativeMasks());
  }
}
