/*
 * Turns an alarm broadcast into a notification titled with the app's label and carrying the
 * intent's message. It is tagged as an alarm, with its id as extra text.
 */
package com.brareno.ui.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.ui.activity.PPGCMGatewayActivity;

/**
 * An alarm that Utility.registerAlarm set has come: a notification that opens the game as an ALARM.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing alarm_id gives 0, which is then also used as the notification id and the extra
        // text.
        int alarmId = intent.getIntExtra("alarm_id", 0);
        Bundle extras = new Bundle();
        extras.putSerializable("gcm_type", PPGCMGatewayActivity.MSGTYPE.ALARM);
        extras.putString("extra_info", Integer.toString(alarmId));
        UIHelper.showNotification(context, alarmId, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                intent.getStringExtra("message"), extras);
    }
}
