package board;

// Stand-in for Android's service registry (android.os.ServiceManager) in Robolectric.

import android.os.IBinder;
import android.os.ServiceManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's ServiceManager drops what addService registers; this one keeps it, so getService
 * finds a service the code registered itself (else Robolectric's own system services).
 * Listed in src/test/resources/robolectric.properties.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowBoardServiceManager extends ShadowServiceManager {
    /**
     * Added services live only in this static JVM map, which nothing here clears between tests.
     */
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder b = sAdded.get(name);
        return b != null ? b : ShadowServiceManager.getService(name);
    }
}
