// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served here): a message with its sender and the data map it is built with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * From a push's extras: "from" is the sender, every other string extra except the service's
     * own keys ("google.*", "gcm.*", "collapse_key", "message_type") is data.
     */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        String sender = null;
        if (bundle != null) {
            sender = bundle.getString("from");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
                        && !key.startsWith("gcm.") && !key.equals("collapse_key") && !key.equals("message_type")) {
                    map.put(key, (String) value);
                }
            }
        }
        this.from = sender;
        this.data = Collections.unmodifiableMap(map);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
