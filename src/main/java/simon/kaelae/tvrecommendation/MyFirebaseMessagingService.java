/*
 * Receives Firebase Cloud Messaging messages while the app runs and discards each one without
 * reading its payload.
 */
package simon.kaelae.tvrecommendation;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Do nothing intentionally
    }
}
