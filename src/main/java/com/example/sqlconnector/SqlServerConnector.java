/*
 * Cordova plugin that keeps a SQL Server connection string in a text file in app storage and looks
 * up one stock row by product code through the jTDS JDBC driver. execute maps each JavaScript
 * action to a handler, and results go back through the CallbackContext as JSON objects or as error
 * strings with an upper-case prefix such as MISSING_CONNECTION. queryByCode reads the string from
 * the saved file, while queryWithString takes it straight from the caller. Both hand off to
 * executeQuery, which builds a debug trace as it goes and attaches it to its success and error
 * payloads.
 */
package com.example.sqlconnector;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlServerConnector extends CordovaPlugin {

    /**
     * Resolved against the internal files directory, and also looked up in the external files
     * directory so an older copy there can be moved in.
     */
    private static final String FILE_NAME = "db_connection.txt";

    /**
     * Returns true for the four known actions and false otherwise, which Cordova reports as an
     * invalid action. A missing argument makes args.getString throw a JSONException, which leaves
     * execute before any callback is sent.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkConnectionFile")) {
            this.checkConnectionFile(callbackContext);
            return true;
        } else if (action.equals("saveConnectionString")) {
            String connStr = args.getString(0);
            this.saveConnectionString(connStr, callbackContext);
            return true;
        } else if (action.equals("queryByCode")) {
            String code = args.getString(0);
            this.queryByCode(code, callbackContext);
            return true;
        } else if (action.equals("queryWithString")) {
            String connStr = args.getString(0);
            String code = args.getString(1);
            this.queryWithString(connStr, code, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * The returned file may not exist yet, so every caller checks exists() itself. If the internal
     * file is absent but one exists in the external files directory, it is copied in first. If
     * that copy fails, the external file is returned, so later reads and writes use it instead.
     */
    private File getConnectionFile() {
        Context ctx = this.cordova.getActivity().getApplicationContext();
        File f = new File(ctx.getFilesDir(), FILE_NAME);
        if (!f.exists()) {
            File extDir = ctx.getExternalFilesDir(null);
            if (extDir != null) {
                File legacy = new File(extDir, FILE_NAME);
                if (legacy.exists()) return moveConnectionFile(legacy, f);
            }
        }
        return f;
    }

    /**
     * Copies and then deletes the source. On failure the partial destination is removed and the
     * source is returned, so the string stays readable. The copy passes through readFile, so line
     * endings are normalised and the text is trimmed: "a\r\nb\n" is stored as "a\nb".
     */
    private File moveConnectionFile(File from, File to) {
        try {
            writeFile(to, readFile(from));
            from.delete();
            return to;
        } catch (Exception e) {
            to.delete();
            return from;
        }
    }

    /**
     * Succeeds in both cases, and the JavaScript side tells them apart by the exists flag. Only a
     * read failure on an existing file produces an error callback.
     */
    private void checkConnectionFile(CallbackContext callbackContext) {
        File f = getConnectionFile();
        if (f.exists()) {
            try {
                String connStr = readFile(f);
                JSONObject res = new JSONObject();
                res.put("exists", true);
                res.put("connectionString", connStr);
                callbackContext.success(res);
            } catch (Exception e) {
                callbackContext.error("Error reading connection file: " + e.getMessage());
            }
        } else {
            JSONObject res = new JSONObject();
            try { res.put("exists", false); } catch (JSONException ignored) {}
            callbackContext.success(res);
        }
    }

    /**
     * Overwrites the whole file with no validation. An empty string is saved as is, and
     * queryByCode later reports it as MISSING_CONNECTION.
     */
    private void saveConnectionString(String connStr, CallbackContext callbackContext) {
        File f = getConnectionFile();
        try {
            writeFile(f, connStr);
            callbackContext.success("saved");
        } catch (Exception e) {
            callbackContext.error("Error saving connection file: " + e.getMessage());
        }
    }

    /**
     * Rejoins the lines with "\n" and trims the result, so an empty or whitespace-only file yields
     * "".
     */
    private String readFile(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line).append("\n");
        br.close();
        return sb.toString().trim();
    }

    /**
     * FileOutputStream truncates any existing content before the write.
     */
    private void writeFile(File f, String content) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        osw.write(content);
        osw.flush();
        osw.close();
    }

    /**
     * Two cases give MISSING_CONNECTION: no file at all, or a file whose trimmed content is blank.
     */
    private void queryByCode(String code, CallbackContext callbackContext) {
        File f = getConnectionFile();
        if (!f.exists()) {
            callbackContext.error("MISSING_CONNECTION");
            return;
        }
        String connStr = "";
        try {
            connStr = readFile(f);
        } catch (Exception e) {
            callbackContext.error("Error reading connection file: " + e.getMessage());
            return;
        }
        if (connStr == null || connStr.trim().isEmpty()) {
            callbackContext.error("MISSING_CONNECTION");
            return;
        }

        StringBuilder debug = new StringBuilder();
        debug.append("queryByCode using saved connection\n");
        executeQuery(connStr, code, callbackContext, debug);
    }

    /**
     * Never touches the saved file. The blank-string error still carries the debug text, which
     * already includes the code.
     */
    private void queryWithString(String connStr, String code, CallbackContext callbackContext) {
        StringBuilder debug = new StringBuilder();
        debug.append("queryWithString called code=").append(code).append("\n");
        if (connStr == null || connStr.trim().isEmpty()) {
            callbackContext.error("MISSING_CONNECTION; DEBUG: " + debug.toString());
            return;
        }
        executeQuery(connStr, code, callbackContext, debug);
    }

    /**
     * Loads the jTDS driver by class name, then lets DriverManager open a connection from connStr.
     * The code is bound as a statement parameter rather than spliced into the SQL text.
     */
    private void executeQuery(String connStr, String code, CallbackContext callbackContext, StringBuilder debug) {
        Log.d("SqlServerConnector", "executeQuery code=" + code);
        debug.append("executeQuery code=").append(code).append("\n");
        try {
            // jTDS driver: net.sourceforge.jtds.jdbc.Driver
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            debug.append("driver loaded\n");
        } catch (ClassNotFoundException e) {
            callbackContext.error("DRIVER_NOT_FOUND: jTDS driver not loaded - " + e.getMessage() + "; DEBUG: " + debug.toString());
            return;
        }

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = DriverManager.getConnection(connStr);
            debug.append("connection opened\n");
            String sql = "SELECT precio, descripcion, costo, cantidad FROM vista_stock WHERE codigo = ?";
            Log.d("SqlServerConnector", "executing SQL: " + sql);
            debug.append("executing SQL: ").append(sql).append("\n");
            ps = conn.prepareStatement(sql);
            ps.setString(1, code);
            rs = ps.executeQuery();
            // Only the first matching row is used. No match is still a success, returning an
            // object that holds only debug, so callers detect "not found" by the absence of
            // precio. Every column is read with getString, whatever its SQL type.
            if (rs.next()) {
                JSONObject res = new JSONObject();
                res.put("precio", rs.getString("precio"));
                res.put("descripcion", rs.getString("descripcion"));
                res.put("costo", rs.getString("costo"));
                res.put("cantidad", rs.getString("cantidad"));
                res.put("debug", debug.toString());
                callbackContext.success(res);
            } else {
                JSONObject res = new JSONObject();
                res.put("debug", debug.toString());
                callbackContext.success(res);
            }
            // These closes run after a success callback; when anything throws, finally closes them.
            rs.close();
            ps.close();
            conn.close();
            debug.append("query finished\n");
        } catch (Exception e) {
            Log.e("SqlServerConnector", "query error", e);
            String errorMsg = e.getMessage();
            // A null message appears here as the text "null".
            String combined = debug + "\nEXCEPTION:" + errorMsg;
            // Failures are sorted by substrings of the driver message, the auth ones ignoring case.
            // Any message that matches none of them, including a null one, falls through to SQL_ERROR.
            if (errorMsg != null && (errorMsg.toLowerCase(Locale.ROOT).contains("login failed") || errorMsg.toLowerCase(Locale.ROOT).contains("incorrect password"))) {
                // For example, "Login failed for user 'x'" lowercases to contain "login failed"
                // and so maps to AUTH_FAILED.
                callbackContext.error("AUTH_FAILED: Usuario o contrase\u00f1a incorrectos; DEBUG: " + combined);
            } else if (errorMsg != null && errorMsg.contains("Cannot get a connection")) {
                callbackContext.error("CONNECTION_FAILED: No se puede conectar al servidor. Verifica la IP y puerto.; DEBUG: " + combined);
            } else {
                callbackContext.error("SQL_ERROR: " + errorMsg + "; DEBUG: " + combined);
            }
        } finally {
            // Each close is tried separately so that one failure does not skip the others. On the
            // normal path these are repeat closes, which JDBC treats as no-ops.
            try { if (rs != null) rs.close(); } catch (Exception ignored) { }
            try { if (ps != null) ps.close(); } catch (Exception ignored) { }
            try { if (conn != null) conn.close(); } catch (Exception ignored) { }
        }
    }
}
