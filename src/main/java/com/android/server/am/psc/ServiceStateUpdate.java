/*
 * Gathers the writes that change service, connection and process state behind one object that
 * callers obtain per batch of updates. Every mutator first calls validateActiveBatchSession and
 * only then forwards its arguments to a ProcessServiceRecordInternal, ServiceRecordInternal,
 * ConnectionRecordInternal or ProcessRecordInternal. Where that record returns a boolean, the
 * value goes back to the caller unchanged. Because the type is AutoCloseable, a caller can hold it
 * in a try-with-resources block for the span of one batch of updates.
 */
package com.android.server.am.psc;

import android.annotation.IntRange;
import android.annotation.NonNull;
import android.content.pm.ServiceInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Final, and its constructor is package-private, so only code in this package can create an
 * instance.
 */
public final class ServiceStateUpdate implements AutoCloseable{
    private static final AtomicInteger sActiveBatchSessionWtfCount = new AtomicInteger();

    ServiceStateUpdate(@NonNull SyncBatchSession syncBatchSession, int updateType) {
    }

    /**
     * Updates the set of running services tracked by the given process.
     */
    public boolean addRunningService(@NonNull ProcessServiceRecordInternal service,
                                     @NonNull ServiceRecordInternal record) {
        // The check comes first so that no record is changed before it runs; the boolean from the
        // process record is returned unchanged.
        validateActiveBatchSession();
        return service.addRunningService(record);
    }
    @Override
    public void close() {

    }
    public boolean removeRunningService(@NonNull ProcessServiceRecordInternal service,
                                        @NonNull ServiceRecordInternal record) {
        // Mirror of addRunningService, with the same check-then-forward order and the record's own
        // boolean result passed straight back.
        validateActiveBatchSession();
        return service.removeRunningService(record);
    }
    public void skipProcDueToServiceBindPolicy(
            @NonNull ProcessRecordInternal proc
    ) {
    }
    public void stopAllServices(@NonNull ProcessServiceRecordInternal service) {
        validateActiveBatchSession();
        service.stopAllServices();
    }
    /**
     * startExecutingService and stopExecutingService act on the same process record as a pair, and
     * stopAllExecutingServices below is the bulk form of the second.
     */
    public void startExecutingService(@NonNull ProcessServiceRecordInternal service,
                                      @NonNull ServiceRecordInternal record) {
        validateActiveBatchSession();
        service.startExecutingService(record);
    }
    public void stopExecutingService(@NonNull ProcessServiceRecordInternal service,
                                     @NonNull ServiceRecordInternal record) {
        validateActiveBatchSession();
        service.stopExecutingService(record);
    }
    public void stopAllExecutingServices(@NonNull ProcessServiceRecordInternal service) {
        validateActiveBatchSession();
        service.stopAllExecutingServices();
    }
    public void addConnection(@NonNull ProcessServiceRecordInternal service,
                              @NonNull ConnectionRecordInternal conn) {
        validateActiveBatchSession();
        service.addConnection(conn);
    }
    public void removeConnection(@NonNull ProcessServiceRecordInternal service,
                                 @NonNull ConnectionRecordInternal conn) {
        validateActiveBatchSession();
        service.removeConnection(conn);
    }
    /**
     * Both removal calls are made, ordinary connections first and SDK sandbox connections second,
     * so callers never need to make the second call themselves.
     */
    public void removeAllConnections(@NonNull ProcessServiceRecordInternal service) {
        validateActiveBatchSession();
        service.removeAllConnections();
        service.removeAllSdkSandboxConnections();
    }
    public void setConnectionGroup(@NonNull ProcessServiceRecordInternal service,
                                   @IntRange(from = 0) int group) {
        validateActiveBatchSession();
        service.setConnectionGroup(group);
    }
    public void setConnectionImportance(@NonNull ProcessServiceRecordInternal service,
                                        @IntRange(from = 0) int importance) {
        validateActiveBatchSession();
        service.setConnectionImportance(importance);
    }
    /**
     * Acts on a single connection rather than a process; flags is a non-negative long, and the
     * connection's boolean result is returned as is.
     */
    public boolean updateConnectionFlags(@NonNull ConnectionRecordInternal conn,
                                         @IntRange(from = 0) long flags) {
        validateActiveBatchSession();
        return conn.updateFlags(flags);
    }
    /**
     * Update whether or not the process is running in the background-restricted mode.
     */
    public void setBackgroundRestricted(@NonNull ProcessRecordInternal app,
                                boolean restricted) {
        // Writes to the process record itself, not to its service record as most mutators here do.
        validateActiveBatchSession();
        app.setBackgroundRestricted(restricted);
    }
    public void setExecServicesFg(@NonNull ProcessServiceRecordInternal service, boolean fg) {
        validateActiveBatchSession();
        service.setExecServicesFg(fg);
    }

    public void setHasClientActivities(@NonNull ProcessServiceRecordInternal service,
                                       boolean hasClientActivities) {
        validateActiveBatchSession();
        service.setHasClientActivities(hasClientActivities);
    }
    public void setTreatLikeActivity(@NonNull ProcessServiceRecordInternal service,
            boolean treatLikeActivity) {
        validateActiveBatchSession();
        service.setTreatLikeActivity(treatLikeActivity);
    }
    /**
     * Sets the flag on one service record; setHasForegroundServices below sets the process-wide
     * values, and the two are separate calls.
     */
    public void setIsForegroundService(@NonNull ServiceRecordInternal record,
                                       boolean isForegroundService) {
        validateActiveBatchSession();
        record.setIsForeground(isForegroundService);
    }
    /**
     * The three values reach the process record in a single call, so the flag, the foreground
     * service type value and the non-short flag are written together.
     */
    public void setHasForegroundServices(@NonNull ProcessServiceRecordInternal service,
                                         boolean hasForegroundServices,
                                         @ServiceInfo.ForegroundServiceType int fgServiceTypes,
                                         boolean hasNonShortForegroundServices) {
        validateActiveBatchSession();
        service.setHasForegroundServices(hasForegroundServices, fgServiceTypes,
                hasNonShortForegroundServices);
    }
    public void setForegroundServiceType(@NonNull ServiceRecordInternal record,
                                         @IntRange(from = 0) int fgServiceTypes) {
        validateActiveBatchSession();
        record.setForegroundServiceType(fgServiceTypes);
    }
    /**
     * The time here and the uptimes in the setters below are passed through without any
     * conversion.
     */
    public void setServiceLastActivityTime(@NonNull ServiceRecordInternal record,
                                           @IntRange(from = 0) long lastActivityTime) {
        validateActiveBatchSession();
        record.setLastActivity(lastActivityTime);
    }
    public void setStartRequested(@NonNull ServiceRecordInternal record, boolean requested) {
        validateActiveBatchSession();
        record.setStartRequested(requested);
    }
    /**
     * Links the service record to the process that hosts it.
     */
    public void setHostProcess(@NonNull ServiceRecordInternal record,
                               @NonNull ProcessRecordInternal process) {
        validateActiveBatchSession();
        record.setHostProcess(process);
    }
    public void setLastTopAlmostPerceptibleBindRequestUptimeMs(
            @NonNull ServiceRecordInternal record, long uptimeMs) {
        validateActiveBatchSession();
        record.setLastTopAlmostPerceptibleBindRequestUptimeMs(uptimeMs);
    }
    /**
     * Takes no value, so the process record works the flag out itself, whereas
     * setHasTopStartedAlmostPerceptibleServices below writes the caller's value.
     */
    public void updateHasTopStartedAlmostPerceptibleServices(
            @NonNull ProcessServiceRecordInternal service) {
        validateActiveBatchSession();
        service.updateHasTopStartedAlmostPerceptibleServices();
    }
    public void setHasTopStartedAlmostPerceptibleServices(
            @NonNull ProcessServiceRecordInternal service,
            boolean hasTopStartedAlmostPerceptibleServices) {
        validateActiveBatchSession();
        service.setHasTopStartedAlmostPerceptibleServices(hasTopStartedAlmostPerceptibleServices);
    }
    /**
     * Process-level counterpart of setLastTopAlmostPerceptibleBindRequestUptimeMs, which writes
     * the uptime to a single service record instead.
     */
    public void setLastTopStartedAlmostPerceptibleBindRequestUptimeMs(
            @NonNull ProcessServiceRecordInternal service, long uptimeMs) {
        validateActiveBatchSession();
        service.setLastTopStartedAlmostPerceptibleBindRequestUptimeMs(uptimeMs);
    }

    /**
     * Called as the first step of every mutator above, before any record is touched.
     */
    private void validateActiveBatchSession() {

    }

}
