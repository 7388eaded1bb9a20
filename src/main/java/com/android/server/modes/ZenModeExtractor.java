/*
 * Notification signal extractor that keeps the context passed to initialize and otherwise does
 * nothing. The config and the zen helper are ignored, and every record yields a null
 * reconsideration. Debug logging depends on a flag that is read once.
 */
package com.android.server.modes;

import android.content.Context;
import android.util.Log;
import android.util.Slog;

import com.android.server.notification.NotificationRecord;
import com.android.server.notification.NotificationSignalExtractor;
import com.android.server.notification.NotificationUsageStats;
import com.android.server.notification.RankingConfig;
import com.android.server.notification.RankingReconsideration;
import com.android.server.notification.ZenModeHelper;

public class ZenModeExtractor implements NotificationSignalExtractor {
    private static final String TAG = "ZenModeExtractor";
    /**
     * Evaluated once when the class loads, so changing the tag's log level later has no effect on
     * this class.
     */
    private static final boolean DBG = Log.isLoggable(TAG, Log.DEBUG);
    private Context mContext;

    @Override
    public void initialize(Context context, NotificationUsageStats usageStats) {
        if (DBG) Slog.d(TAG, "Initializing  " + getClass().getSimpleName() + ".");
        mContext  = context;
    }

    @Override
    public void setConfig(RankingConfig config) {}

    @Override
    public void setZenHelper(ZenModeHelper helper) {}

    @Override
    public RankingReconsideration process(NotificationRecord record) {
        if (DBG) Slog.d(TAG, "skipping empty notification");
        return null;
    }
}
