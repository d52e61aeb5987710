// Stand-in for OneSignal (a push service that can't be reached here): reports an id for this
// install and no push registration id.
package com.onesignal;

import java.util.UUID;

public final class OneSignal {
    /** The id of this install: made once per process. */
    private static final String USER_ID = UUID.randomUUID().toString();

    private OneSignal() {
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** Answers at once: no push registration is possible here, so the registration id is null. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(USER_ID, null);
    }
}
