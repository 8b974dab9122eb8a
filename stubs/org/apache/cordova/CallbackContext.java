// Stand-in for Apache Cordova's CallbackContext: hands each result the plugin sends, with its
// status, to whoever made the call, as Cordova hands it to the JavaScript callbacks.
package org.apache.cordova;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class CallbackContext {
    private final BiConsumer<String, Object> receiver;

    /**
     * Unlike Cordova, results after the first aren't dropped.
     */
    public CallbackContext(BiConsumer<String, Object> receiver) {
        this.receiver = receiver;
    }

    public void success(JSONObject message) {
        receiver.accept("OK", message);
    }

    public void success(String message) {
        receiver.accept("OK", message);
    }

    public void error(String message) {
        receiver.accept("ERROR", message);
    }
}
