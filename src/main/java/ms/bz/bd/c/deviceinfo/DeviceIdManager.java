/*
 * Lazily builds one process-wide instance that starts an IdFetcher and keeps the id its callback
 * delivers. getId returns the static cachedId if set, else the callback value, which stays null
 * until the callback fires.
 */
package ms.bz.bd.c.deviceinfo;

import android.content.Context;
import android.os.Build;

public final class DeviceIdManager {
    private volatile static DeviceIdManager instance;
    private IdFetcher fetcher;
    private String callbackId = null;
    public static String cachedId;
    /**
     * Read only in the constructor, so clearing it after the first getInstance has no effect.
     */
    public static volatile boolean enabled = true;

    private DeviceIdManager(Context context) {
        try {
            this.fetcher = new IdFetcher(new IdFetcher.IdCallback() {
                @Override
                public final void onIdReceived(String id) {
                    DeviceIdManager.this.callbackId = id;
                }
            });
            if (enabled) {
                // Fetching starts only on SDK level 32 or lower; above that callbackId stays null.
                if (Build.VERSION.SDK_INT <= 32) {
                    this.fetcher.start(context);
                }
            }
        } catch (Throwable t) {
            // Report the failed initialization to the security SDK
            com.volcengine.mobsecBiz.matrix.pgla.a(0x1000001, 0, 0L, "26aafd", new byte[]{0x2c, 0x21, 0x11});
        }
    }

    public static DeviceIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    // The volatile field keeps other threads from seeing a half-built instance;
                    // later calls ignore their context.
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }

    public String getId() {
        String cached = cachedId;
        if (cached != null) {
            return cached;
        }
        return callbackId;
    }
}
