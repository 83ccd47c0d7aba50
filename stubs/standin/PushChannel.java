/*
 * The push channel's part, played here as the push service would: it issues the app a push key and
 * hands each push that the server stand-in queued to the app's CloudMessagingService.
 */
package standin;

import com.bridatra.logintc.service.CloudMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.UUID;

public class PushChannel {

    private final CloudMessagingService service = Robolectric.setupService(CloudMessagingService.class);

    public String issueKey() {
        String key = UUID.randomUUID().toString();
        service.onNewToken(key);
        return key;
    }

    public void send(Map<String, String> push) {
        service.onMessageReceived(new RemoteMessage.Builder("app@push").setData(push).build());
    }

    public int deliver(StandInServer server) {
        int count = 0;
        for (Map<String, String> push : server.takePushes()) {
            send(push);
            count++;
        }
        return count;
    }
}
