/*
 * Holds a push-notification Y/N flag that starts as Y and reports it as a boolean.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

public class RegisterTokenResult {
    private YN c2dmNotificationYn = YN.Y;

    /**
     * True only for YN.Y, so N or a null flag reads as false.
     */
    public boolean isC2dmNotificationYn() {
        return c2dmNotificationYn == YN.Y;
    }

    @Override
    public String toString() {
        return "RegisterTokenResult [c2dmNotificationYn=" + c2dmNotificationYn + "]";
    }
}
