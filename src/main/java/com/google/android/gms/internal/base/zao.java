package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/** Utility class that provides access to APIs in Context. */
public final class zao extends ContextCompat {

  /**
   * Registers the receiver; where {@link zan#zaa()} holds, the receiver is registered as
   * exported.
   */
  @Deprecated
  public static Intent zaa(
      Context context, BroadcastReceiver receiver, IntentFilter filter) {
    // zan.zaa() gates the flag-taking overload; only in that branch is the flags argument passed,
    // and its inner repeat of the check always yields RECEIVER_EXPORTED.
    if (zan.zaa()) {
      return context.registerReceiver(
          receiver, filter, zan.zaa() ? Context.RECEIVER_EXPORTED : 0);
    } else {
      // Otherwise the two-argument overload is used, passing no export flag at all.
      return context.registerReceiver(receiver, filter);
    }
  }
}
