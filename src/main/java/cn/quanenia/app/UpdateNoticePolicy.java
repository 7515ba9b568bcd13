/*
 * Decides whether to notify: a deferral blocks its version until deferredUntil, and a notified
 * version may repeat only after 24 hours.
 */
package cn.quanenia.app;

public final class UpdateNoticePolicy {
  private UpdateNoticePolicy() {}

  public static boolean shouldNotify(boolean available, int version, long now,
      int deferredVersion, long deferredUntil,
      int notifiedVersion, long notifiedAt) {
    return available && version > 0
      && (version != deferredVersion || deferredUntil <= now)
      && (version != notifiedVersion || now - notifiedAt >= 24L * 60 * 60 * 1000);
  }
}
