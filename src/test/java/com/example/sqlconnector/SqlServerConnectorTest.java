/*
 * Checks the plugin registered as SqlServerConnector by driving it through the same create and
 * call helpers the example uses, so every assertion is made on the printed line of action, status
 * and message. Each test starts from a freshly created plugin on its own Robolectric activity. The
 * tests cover the saved connection file and its move from the external files dir, queries against
 * an in-memory H2 database and a jTDS address with nothing listening, and the errors Cordova and
 * the plugin report.
 */
package com.example.sqlconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlServerConnectorTest {
    /**
     * In-memory H2 database named stock in SQL Server compatibility mode; INIT runs the script
     * each time a connection opens, so any test can pass this string without setup.
     */
    private static final String H2 = "jdbc:h2:mem:stock;MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'stubs/vista_stock.sql'";

    private CordovaPlugin plugin;

    @Before
    public void createAsTheExampleDoes() throws Exception {
        // A new plugin and activity per test keeps files saved by one test from showing up in the
        // next, which the exists:false check relies on.
        plugin = SqlServerConnectorExample.create("SqlServerConnector");
    }

    private String call(String action, Object... args) throws Exception {
        return SqlServerConnectorExample.call(plugin, action, new JSONArray(args));
    }

    /**
     * Asserts an OK status followed by a JSON object, then parses from the first brace, e.g.
     * "queryByCode OK {...}" yields the object alone.
     */
    private JSONObject result(String action, Object... args) throws Exception {
        String line = call(action, args);
        assertTrue(line, line.startsWith(action + " OK {"));
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @Test
    public void savedStringIsFoundByCheck() throws Exception {
        assertEquals("checkConnectionFile OK {\"exists\":false}", call("checkConnectionFile"));
        assertEquals("saveConnectionString OK saved", call("saveConnectionString", H2));
        JSONObject res = result("checkConnectionFile");
        assertTrue(res.getBoolean("exists"));
        assertEquals(H2, res.getString("connectionString"));
    }

    @Test
    public void legacyCopyIsMovedIntoFilesDir() throws Exception {
        // The legacy copy sits in the external files dir; after the check it must be gone there
        // and present in getFilesDir.
        File legacy = new File(plugin.cordova.getActivity().getExternalFilesDir(null), "db_connection.txt");
        try (FileOutputStream out = new FileOutputStream(legacy)) {
            out.write(H2.getBytes("UTF-8"));
        }
        assertEquals(H2, result("checkConnectionFile").getString("connectionString"));
        assertFalse(legacy.exists());
        assertTrue(new File(plugin.cordova.getActivity().getFilesDir(), "db_connection.txt").exists());
    }

    @Test
    public void cordovaReportsUnknownActionsAndMissingArguments() throws Exception {
        assertEquals("dropTable INVALID_ACTION", call("dropTable"));
        // Without an argument the plugin lets a JSONException escape, which call reports in place
        // of a status.
        assertEquals("saveConnectionString JSON_EXCEPTION", call("saveConnectionString"));
    }

    @Test
    public void queryByCodeReturnsTheRowAsStrings() throws Exception {
        call("saveConnectionString", H2);
        // Numbers come back as strings keeping their scale, so 1250.50 stays "1250.50" and the
        // count is "24".
        JSONObject res = result("queryByCode", "7790001000011");
        assertEquals("1250.50", res.get("precio"));
        assertEquals("Yerba mate 1kg", res.get("descripcion"));
        assertEquals("980.00", res.get("costo"));
        assertEquals("24", res.get("cantidad"));
    }

    @Test
    public void queryWithStringReturnsTheRow() throws Exception {
        JSONObject res = result("queryWithString", H2, "7790001000035");
        assertEquals("2100.00", res.get("precio"));
        assertEquals("0", res.get("cantidad"));
    }

    @Test
    public void missingRowAndNullColumnLeaveKeysOut() throws Exception {
        // A code with no row leaves only the debug key in the result.
        JSONObject miss = result("queryWithString", H2, "0000000000000");
        assertEquals(1, miss.length());
        assertTrue(miss.has("debug"));
        JSONObject nullCost = result("queryWithString", H2, "7790001000028");
        assertFalse(nullCost.has("costo"));
        assertEquals("430.00", nullCost.get("precio"));
    }

    @Test
    public void missingOrBlankConnectionIsReported() throws Exception {
        assertEquals("queryByCode ERROR MISSING_CONNECTION", call("queryByCode", "7790001000011"));
        // A blank string counts as missing too; here the error carries debug text after the
        // marker.
        assertTrue(call("queryWithString", "  ", "7790001000011").startsWith("queryWithString ERROR MISSING_CONNECTION; DEBUG: "));
    }

    @Test
    public void jtdsConnectionFailureIsSqlError() throws Exception {
        int closedPort;
        // Port 0 picks a free port; closing the socket leaves nothing listening, so the jTDS
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String line = call("queryWithString", "jdbc:jtds:sqlserver://127.0.0.1:" + closedPort + "/stock", "7790001000011");
        assertTrue(line, line.startsWith("queryWithString ERROR SQL_ERROR: "));
    }

    @Test
    public void failedQueryClosesItsConnection() throws Exception {
        // A fresh database without the stock view makes the query fail. If the plugin had left its
        // connection open, the session count below would be two rather than one.
        String noView = "jdbc:h2:mem:noview";
        assertTrue(call("queryWithString", noView, "7790001000011").startsWith("queryWithString ERROR SQL_ERROR: "));
        try (Connection conn = DriverManager.getConnection(noView);
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
