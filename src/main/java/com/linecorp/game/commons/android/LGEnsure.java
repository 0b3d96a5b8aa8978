/*
 * Null-handling helpers for callers that get values from outside code: assertNotNull stops the
 * program with an Error on null, notNull swaps in a default and logs an error, and optional wraps
 * a value in an Optional. logParams writes alternating name and value arguments as a single debug
 * message under the caller's tag.
 */
package com.linecorp.game.commons.android;

import com.linecorp.game.commons.android.shaded.google.common.base.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LGEnsure {

  /**
   * Never thrown; it is only passed to Log.e in notNull so that the error log carries the stack
   * trace of the call that supplied the null.
   */
  private static final class NotNullActed extends Exception {

    private static final long serialVersionUID = 2531593815240247121L;

    private NotNullActed() {
      super();
    }
  }

  @Nonnull
  private final static String TAG = LGEnsure.class.getName();

  @Nonnull
  public static final<T> T assertNotNull(@Nullable final T val) {

    if (val == null) {
      throw new Error("non null assert failed!");
    }

    return val;
  }

  public static void logParams(final String tag, final String id, final Object ... params) {

    // An odd count is only reported; the loop below still logs every complete pair and drops the
    // last, unpaired argument.
    if ((params.length % 2) == 1) {
      Log.e(TAG, "impair number of parameters!");
    }

    final StringBuilder bld = new StringBuilder();

    bld.append("===");

    bld.append(id + " - logging params:\n");

    // a trailing parameter without value is skipped
    for (int i = 0; i + 1 < params.length; i += 2) {
      bld.append(params[i]).append(": ").append(params[i + 1]).append("\n");
    }

    bld.append("===");

    Log.d(tag, bld.toString());
  }

  @Nonnull
  public static final<T> T notNull(@Nullable final T val, final T def) {

    T myVal = val;

    if (val == null) {
      myVal = def;

      // Goes through the wrapper Log, so this report appears only when its shared level is ERROR
      // or lower.
      Log.e(TAG, "null value replaced with default value: " + def, new NotNullActed());
    }

    return myVal;
  }

  @Nonnull
  public static final<T> Optional<T> optional(@CheckForNull final T val) {
    if (val != null) {
      return Optional.of(val);
    } else {
      return Optional.absent();
    }
  }
}
