package com.android.server.cpustats;

/**
 * Provides external dependencies for {@link CpuStatsService}.
 */
class CpuStatsService$Dependencies {

}
