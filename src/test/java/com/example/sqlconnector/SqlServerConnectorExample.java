package com.example.sqlconnector;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: does Cordova's part for the calls in the system property "calls", a JSON array of
 * [service, action, [args...]], and prints a line for each: the action, then OK or ERROR with the
 * message sent, or INVALID_ACTION / JSON_EXCEPTION as Cordova reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlServerConnectorExample {

    /** Creates the class that config.xml registers for the service, on a Robolectric activity. */
    static CordovaPlugin create(String service) throws Exception {
        // The relative path resolves against the working directory, so tests must run from the
        // module folder that holds src/main.
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/xml/config.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (feature.getAttribute("name").equals(service)) {
                // Only the first param is read, and its value must name a class with a public
                // no-argument constructor.
                Element param = (Element) feature.getElementsByTagName("param").item(0);
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(param.getAttribute("value"))
                        .getDeclaredConstructor().newInstance();
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                // CordovaInterface has one method here, so a lambda returning this activity serves
                // as cordova.
                plugin.cordova = () -> activity;
                return plugin;
            }
        }
        // Feature names must match exactly, case included.
        throw new IllegalArgumentException("no plugin registered as " + service);
    }

    static String call(CordovaPlugin plugin, String action, JSONArray args) {
        StringBuilder line = new StringBuilder(action);
        // Every result the plugin sends is appended, so several sends share one line.
        CallbackContext callback = new CallbackContext((status, message) -> line.append(' ').append(status).append(' ').append(message));
        try {
            // False is Cordova's sign of an unknown action; anything sent before it stays on the
            // line.
            if (!plugin.execute(action, args, callback)) line.append(" INVALID_ACTION");
        } catch (JSONException e) {
            line.append(" JSON_EXCEPTION");
        }
        return line.toString();
    }

    @Test
    public void run() throws Exception {
        // Without the property there are no calls, and nothing is printed.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        Map<String, CordovaPlugin> plugins = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String service = call.getString(0);
            // One instance per service is reused for all later calls to it.
            if (!plugins.containsKey(service)) plugins.put(service, create(service));
            System.out.println(call(plugins.get(service), call.getString(1), call.getJSONArray(2)));
        }
    }
}
