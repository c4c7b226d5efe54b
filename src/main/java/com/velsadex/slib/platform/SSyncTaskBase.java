package com.velsadex.slib.platform;

/**
 * Base of a cloud-sync job run for SSyncActivityBase; a subclass does the transfer. The screen
 * only holds the job while it runs.
 */
public abstract class SSyncTaskBase {
}
