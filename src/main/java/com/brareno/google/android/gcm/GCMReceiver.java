/*
 * Handles two broadcasts from the push service. A registration answer stores the id through
 * GCMRegistrar and, when a valid PPImpl exists, calls its doGCMService; a missing id is logged and
 * dropped. A message becomes a Bundle of extras and a notification with a new id, but only when
 * its type names a MSGTYPE constant. Any other action is ignored.
 */
package com.brareno.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.UIHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the push service sends: a registration id, kept and sent to the API server, or a message, shown
 * as a notification that opens PPGCMGatewayActivity.
 */
public class GCMReceiver extends BroadcastReceiver {
    /** Each message gets its own notification. */
    private static final AtomicInteger notificationIds = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            // Without registration_id the answer is taken as a failure, logged with its error
            // extra, and the kept id is left unchanged.
            if (regId == null) {
                PPLog.e("pplus_gcm", "registration failed: " + intent.getStringExtra("error"));
                return;
            }
            GCMRegistrar.setRegistrationId(context, regId);
            // Without a valid PPImpl the id is only stored.
            if (PPImpl.getInstanceIfValid() != null) {
                ((PPImpl) PPImpl.getInstanceIfValid()).doGCMService(context);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = new Bundle();
            try {
                // valueOf throws for an unknown type and for a missing one (null), so such a
                // message is logged and shows no notification.
                extras.putSerializable("gcm_type", PPGCMGatewayActivity.MSGTYPE.valueOf(intent.getStringExtra("type")));
            } catch (RuntimeException e) {
                PPLog.e("pplus_gcm", "message is malformed: type " + intent.getStringExtra("type"));
                return;
            }
            extras.putString("gcm_url", intent.getStringExtra("url"));
            extras.putString("extra_info", intent.getStringExtra("extra_info"));
            extras.putString("gcm_bg_top_img_url", intent.getStringExtra("bg_top_img_url"));
            extras.putString("gcm_bg_bottom_img_url", intent.getStringExtra("bg_bottom_img_url"));
            // A missing bg_color reads as 0.
            extras.putInt("gcm_bg_color", intent.getIntExtra("bg_color", 0));
            // The counter starts from the clock's low 24 bits, below 16777216, and incrementAndGet
            // adds one per message even when broadcasts arrive together.
            UIHelper.showNotification(context, notificationIds.incrementAndGet(), intent.getStringExtra("title"),
                    intent.getStringExtra("content"), extras);
        }
    }
}
