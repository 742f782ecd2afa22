// Stand-in for Firebase's Unity messaging service, which is not served: a plain service that the
// activity can start with a push message; it handles nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
