/*
 * Sends a daily heartbeat event. reportHeartbeat reads the last send time from the shared
 * preferences. When none is stored, or isSameDay places it on another local calendar day, it saves
 * the current time and queues the event with that same timestamp. Because the time is saved before
 * enqueuing, a later call on the same day is skipped even if the queued event is never delivered.
 */
package app.report;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class HeartbeatReporter {
    // Reports the heartbeat event at most once per calendar day.
    public static void reportHeartbeat() {
        if (ConfigStore.prefs == null) {
            ConfigStore.prefs = ReportManager.sdkSettings
                                             .getContext()
                                             .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        
        long lastTriggerTime = ConfigStore.prefs.getLong("key_heartbeat_trigger_time", 0);
        // The current time is both compared with the stored time and saved as the new one.
        long currentTime = System.currentTimeMillis();
        
        if (ReportManager.sdkSettings.getDebugEnabled()) {
            Log.e("FunReportSdk", "check heartbeat");
        }
        
        // A stored 0 means no heartbeat yet. Otherwise, for example, 23:59 and 00:01 of the next
        // day differ in day-of-year, so a report is triggered.
        if (lastTriggerTime == 0L || !isSameDay(lastTriggerTime, currentTime)) {
            if (ConfigStore.prefs == null) {
                ConfigStore.prefs = ReportManager.sdkSettings
                                                 .getContext()
                                                 .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            
            ConfigStore.prefs.edit()
                             .putLong("key_heartbeat_trigger_time", currentTime)
                             .apply();
            
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "report heartbeat");
            }
            
            ReportQueue.enqueueEvent("xh_heartbeat", currentTime,
                                     null);
        }
    }
    
    public static boolean isSameDay(long lastTriggerTime, long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTriggerTime);
        
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(currentTime);
        
        // Era and year are compared as well, because day-of-year alone repeats every year; day 40
        // of two different years would otherwise match.
        return calendar.get(Calendar.ERA) == calendar2.get(Calendar.ERA) &&
                calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }
    
}
