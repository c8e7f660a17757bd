/*
 * Turns the app's servers, proxy servers, custom layouts and camera settings into one JSON object,
 * encrypts it with AES using an IV derived from the SHA-1 hash of a password, and writes it to a
 * file as Base64; import runs the same path backwards and replaces the stored configuration. The
 * password hash is also written inside the JSON, so import can spot a wrong password by comparing
 * hashes before it changes anything. Export first fills two static maps from server ID to array
 * position. The layout writer reads those maps to replace each camera's server ID with a position,
 * which import stores as a placeholder for a later correction step. Both public methods return an
 * empty string on success and an error message otherwise.
 */
package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Base64;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.updates.UpdateAction10;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * A set of methods to assist with exporting/importing configuration settings.
 */
public class JSONHelper {
    /**
     * Maps a server ID to that server's position in the exported "servers" array. It is rebuilt at
     * the start of each export, and writeCustomLayout reads it, so layouts can only be written
     * after the server arrays.
     */
    private static Map<Long, Integer> serverIdToIndex;
    /**
     * Same as serverIdToIndex, but for the "proxyServers" array. If a camera's server ID is found
     * here, writeCustomLayout treats that camera as reached through a proxy.
     */
    private static Map<Long, Integer> proxyIdToIndex;

    /**
     * Gets a {@code File} after checking that the relevant directories have been created.
     * @param fileName The name of the configuration file.
     * @return  A reference to the configuration file on external storage.
     */
    public static File getConfigurationFile(String fileName) {
        // Get a reference to the external storage location.
        File externalDir = new File(TouchViewMobile.getStorageDirectory());
        // Make sure the directory exists.
        externalDir.mkdirs();
        // Create a file in the external storage location.
        File file = new File(externalDir, fileName);
        return file;
    }

    /**
     * Builds the JSON, encrypts it, Base64-encodes it and writes it to fileName inside the storage
     * directory. It returns "" on success, the storage message when external media is not mounted
     * (nothing is written then), or the message of any exception thrown along the way.
     */
    public static String exportSettings(final TouchViewMobile application,
                                        final String fileName, final String password) {
        String errorMessage;
        // The same hash serves twice: it is the seed for the IV and it is the "hash" value that
        // import checks.
        String hexHash = sha1Hash(password);
        JSONStringer json = new JSONStringer();
        CustomLayoutDataSource dataSource = CustomLayoutDataSource.getInstance();
        ArrayList<CustomLayout> customLayouts = dataSource.getAllLayouts(true, true);
        serverIdToIndex = new HashMap<Long, Integer>();
        proxyIdToIndex = new HashMap<Long, Integer>();

        try {
            json.object();
            // Write out the list of servers.
            json.key("servers");
            json.array();
            int curIndex = 0;
            // Each index is recorded just before its server is written, so the map value always
            // equals that server's position in the JSON array. The first server gets 0, the next
            // 1, and so on.
            for (CVServer server : application.servers.values()) {
                // Keep track of the index of the server.
                serverIdToIndex.put(server.getServerId(), curIndex++);
                writeCVServer(server, json);
            }
            json.endArray();

            // Write out the list of proxy servers.
            json.key("proxyServers");
            json.array();
            // Proxy positions count from 0 again, because they index a separate array.
            curIndex = 0;
            for (CVProxyServer proxyServer : application.proxyServers.values()) {
                // Keep track of the index of the proxy server.
                proxyIdToIndex.put(proxyServer.getServerId(), curIndex++);
                writeCVServer(proxyServer, json);
            }
            json.endArray();

            // Write out the list of layouts.
            json.key("layouts");
            // Layouts go into an object keyed by layout ID rather than an array, so import cannot
            // rely on key order and sorts them afterwards.
            json.object();
            for (int i = 0; i < customLayouts.size(); i++) {
                CustomLayout customLayout = customLayouts.get(i);
                writeCustomLayout(customLayout, json);
            }
            json.endObject();

            // Write out other settings and the hash
            json.key("hash");
            json.value(hexHash);
            json.key("cameraFrameRate");
            json.value(application.settings.getCameraFrameRate());
            json.key("cameraImageQuality");
            json.value(application.settings.getCameraQuality());
            json.key("ptzSpeed");
            json.value(application.settings.getPTZSpeed());
            json.key("nextLayoutId");
            // Takes the ID of the last layout in the returned list and adds one. For example, a
            // last ID of 7 writes 8, and an empty list writes 1.
            long layoutId = customLayouts.isEmpty() ? 0 : customLayouts.get(customLayouts.size() - 1).getLayoutId();
            json.value(layoutId + 1);

            json.endObject();

            String jsonStr = json.toString();
            // The UTF-8 bytes are what gets encrypted, and import decodes them back with the same
            // charset.
            byte[] data = jsonStr.getBytes("UTF8");

            // Encrypt the file contents.
            byte[] iv = AESHelper.generateIv(hexHash);
            // Import must derive the IV from the same password hash for the decrypted text to
            // match.
            byte[] rawData = AESHelper.encrypt(data, AESHelper.AES_KEY, iv);
            // Base 64 encode the file as a string.
            String fileText = Base64.encodeToString(rawData, Base64.NO_WRAP);

            // Get a handle to the file.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                errorMessage = "SD card not available.";
            } else {
                // The parent directory is created here when it is missing.
                File file = getConfigurationFile(fileName);

                // Write the setings to the file.
                PrintWriter writer = new PrintWriter(file);
                writer.print(fileText);
                writer.close();

                errorMessage = "";
            }
        }
        catch (Exception ex) {
            // The error message may be null if the exception carries no message.
            errorMessage = ex.getMessage();
        }
        return errorMessage;
    }

    /**
     * Writes one server as a JSON object. Proxy servers use the same shape because CVProxyServer
     * is passed in as a CVServer.
     */
    private static void writeCVServer(CVServer server,  JSONStringer json) throws JSONException {
        json.object();
        json.key("hostAddress").value(server.getHostAddress());
        json.key("hostPort").value(server.getHostPort());
        json.key("username").value(server.getUsername());
        json.key("password").value(server.getPassword());
        // Import never reads "id" back; it builds new server objects from the other fields.
        json.key("id").value(server.getServerId());
        json.key("friendlyName").value(server.getName());
        json.key("secure").value(server.getSecure());
        json.endObject();
    }

    /**
     * Writes one layout as a member of the enclosing "layouts" object, keyed by its ID as text. It
     * needs both static maps to be filled already.
     */
    private static void writeCustomLayout(CustomLayout layout,  JSONStringer json) throws JSONException {
        json.key("" + layout.getLayoutId());
        json.object();
        json.key("id").value(layout.getLayoutId());
        json.key("name").value(layout.getName());
        json.key("numRows").value(layout.getNumRows());
        json.key("numCols").value(layout.getNumCols());
        json.key("index").value(layout.getIndex());

        json.key("cameraPositions");
        json.array();
        // Each grid slot produces exactly one array element, so the array length equals the slot
        // count and positions are kept.
        for (CameraInfo cameraInfo : layout.cameraPositions) {
            if (cameraInfo != null) {
                json.object();
                // Either get the proxy by parent server (proxyIndex)
                // or get the server by child server (serverIndex, proxyIndex = -1).
                int proxyIndex = -1;
                boolean useProxy = false;
                // The proxy map is checked first, so an ID found in both maps is treated as a
                // proxy camera.
                if (proxyIdToIndex.containsKey(cameraInfo.getServerId())) {
                    proxyIndex = proxyIdToIndex.get(cameraInfo.getServerId());
                    useProxy = true;
                }
                json.key("proxyIndex").value(proxyIndex);
                // For a proxy camera, "serverIndex" holds the child server's ID rather than a
                // position. Otherwise it holds the position from serverIdToIndex. If the ID is in
                // neither map, unboxing the null throws and the export ends in its catch block.
                long serverId = useProxy ?
                        cameraInfo.getChildServerId() :
                        serverIdToIndex.get(cameraInfo.getServerId());
                json.key("serverIndex").value(serverId);
                json.key("cameraId").value(cameraInfo.getCameraId());
                json.endObject();
            } else {
                // An empty object marks an empty slot; import turns it back into null because the
                // three keys are absent.
                json.object();
                json.endObject();
            }
        }
        json.endArray();
        json.endObject();
    }

    /**
     * Reads, decrypts and checks fileName, parses everything, and only then clears and refills the
     * configuration tables and settings. Any parse error therefore leaves the stored data
     * untouched. fileName is used as a full path here, unlike in export.
     */
    public static String importSettings(final TouchViewMobile application,
                                        final String fileName, final String password) {
        String errorMessage;
        ArrayList<CVServer> servers = new ArrayList<CVServer>();
        ArrayList<CVProxyServer> proxyServers = new ArrayList<CVProxyServer>();
        ArrayList<CustomLayout> customLayouts = new ArrayList<CustomLayout>();
        String inputHexHash = sha1Hash(password);
        String hexHashOfFile = "";
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            errorMessage = "SD card not available";
        } else {
            File importFile = new File(fileName);
            // Make sure the file exists.
            if (!importFile.exists()) {
                errorMessage = "Configuration file not found.";
            } else {
                try {
                    // Read in the configuration file and decode it.
                    byte[] fileText = new byte[(int) importFile.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(importFile));
                    in.readFully(fileText);
                    in.close();
                    // Strip out the Base64 encoding
                    fileText = Base64.decode(fileText, Base64.NO_WRAP);
                    // Decypher the file contents.
                    byte[] iv = AESHelper.generateIv(inputHexHash);
                    byte[] data = AESHelper.decrypt(fileText, AESHelper.AES_KEY, iv);

                    // Configuration file was created with the expected password
                    // if the inputHexHash and hexHashOfFile match.
                    String jsonText = new String(data, "UTF8");
                    // The key with its quotes and colon, so a name or password holding "hash" is not taken for it.
                    int hashIndex = jsonText.indexOf("\"hash\":\"") + 1;
                    // indexOf returns -1 when the key is missing, which makes hashIndex 0. It
                    // returns a larger value when found, because the key follows the opening
                    // brace. If the key starts at position p, hashIndex is p+1, and the substring
                    // covers p+8 to p+48: the 40 hex characters of a SHA-1 digest just after the
                    // 8-character key and its quote.
                    if (hashIndex > 1) {
                        hexHashOfFile = jsonText.substring(hashIndex + 7, hashIndex + 47);
                    }
                    // A missing key leaves hexHashOfFile empty, so the comparison fails and
                    // nothing is imported.
                    if (!inputHexHash.equals(hexHashOfFile)) {
                        errorMessage = "Configuration import failed.";
                    } else {
                        JSONTokener tokener = new JSONTokener(jsonText);
                        // A top-level value that is not an object throws a ClassCastException,
                        // which the catch block below reports.
                        JSONObject json = (JSONObject) tokener.nextValue();

                        JSONArray serversTemp = json.getJSONArray("servers");
                        for (int i = 0; i < serversTemp.length(); i++) {
                            JSONObject serverTemp = serversTemp.getJSONObject(i);
                            String hostAddress = serverTemp.getString("hostAddress");
                            String hostPort = serverTemp.getString("hostPort");
                            String username = serverTemp.getString("username");
                            String serverPassword = serverTemp.getString("password");
                            boolean secure = serverTemp.getBoolean("secure");
                            CVServer tempServer = new CVServer(hostAddress, hostPort, username, serverPassword, secure);
                            // "friendlyName" is optional, so files without it still import and
                            // keep the constructor's default name.
                            if (serverTemp.has("friendlyName")) {
                                tempServer.setName(serverTemp.getString("friendlyName"));
                            }
                            servers.add(tempServer);
                        }

                        JSONArray proxyServersTemp = json.getJSONArray("proxyServers");
                        for (int i = 0; i < proxyServersTemp.length(); i++) {
                            JSONObject proxyServerTemp = proxyServersTemp.getJSONObject(i);
                            String hostAddress = proxyServerTemp.getString("hostAddress");
                            String hostPort = proxyServerTemp.getString("hostPort");
                            String username = proxyServerTemp.getString("username");
                            String serverPassword = proxyServerTemp.getString("password");
                            boolean secure = proxyServerTemp.getBoolean("secure");
                            CVProxyServer tempProxyServer = new CVProxyServer(hostAddress, hostPort, username, serverPassword, secure);
                            if (proxyServerTemp.has("friendlyName")) {
                                tempProxyServer.setName(proxyServerTemp.getString("friendlyName"));
                            }
                            proxyServers.add(tempProxyServer);
                        }

                        JSONObject layoutsTemp = json.getJSONObject("layouts");
                        Iterator<String> keys = layoutsTemp.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each key is a layout ID as text, as written by writeCustomLayout;
                            // the "id" field inside the object is the one actually used.
                            JSONObject layoutTemp = layoutsTemp.getJSONObject(key);
                            int id = layoutTemp.getInt("id");
                            String layoutName = layoutTemp.getString("name");
                            int numRows = layoutTemp.getInt("numRows");
                            int numCols = layoutTemp.getInt("numCols");
                            int index = layoutTemp.getInt("index");
                            JSONArray cameraPositionsTemp = layoutTemp.getJSONArray("cameraPositions");
                            CameraInfo[] cameraPositions = new CameraInfo[cameraPositionsTemp.length()];
                            for (int i = 0; i < cameraPositionsTemp.length(); i++) {
                                JSONObject cameraTemp = cameraPositionsTemp.getJSONObject(i);
                                // Only objects that have all three keys become cameras, which is
                                // how the empty objects written for blank slots become null again.
                                if (cameraTemp.has("proxyIndex") && cameraTemp.has("serverIndex") &&
                                        cameraTemp.has("cameraId")) {
                                    int proxyIndex = cameraTemp.getInt("proxyIndex");
                                    int serverIndex = cameraTemp.getInt("serverIndex");
                                    int cameraId = cameraTemp.getInt("cameraId");
                                    // Use a dummy server ID of -1 because the actual server ID will be retrieved later.
                                    cameraPositions[i] = new CameraInfo(-1, serverIndex, proxyIndex, cameraId, "", "");
                                } else {
                                    cameraPositions[i] = null;
                                }
                            }

                            CustomLayout customLayout = new CustomLayout(layoutName, numRows, numCols);
                            customLayout.setLayoutId(id);
                            customLayout.setIndex(index);
                            customLayout.cameraPositions = cameraPositions;
                            customLayouts.add(customLayout);
                        }

                        // Sorts the custom layouts by their index,
                        // which should correspond to the layout's position in the list.
                        Collections.sort(customLayouts);

                        // Layouts from older configuration files may need to be converted into multiple layouts.
                        // The ConfigImportAdapter utility class handles the adaption.
                        int index = 0;
                        // The list is copied so it can be cleared and refilled with the adapted
                        // layouts in sorted order.
                        ArrayList<CustomLayout> layoutsCopy = (ArrayList<CustomLayout>) customLayouts.clone();
                        customLayouts.clear();
                        for (CustomLayout adaptedLayout : layoutsCopy) {
                            List<CustomLayout> clonedLayouts = ConfigImportAdapter.adaptCustomLayout(adaptedLayout);
                            for (CustomLayout l : clonedLayouts) {
                                // Indexes are renumbered from 0 across all adapted layouts. For
                                // example, if the first layout becomes two layouts and the second
                                // stays one, they get indexes 0, 1 and 2.
                                l.setIndex(index++);
                            }

                            customLayouts.addAll(clonedLayouts);
                        }

                        // These settings are read and adapted before the tables are deleted below,
                        // so a missing key still aborts the import without any change.
                        int cameraFrameRate = json.getInt("cameraFrameRate");
                        cameraFrameRate = ConfigImportAdapter.adaptCameraFrameRate(cameraFrameRate);
                        int cameraImageQuality = json.getInt("cameraImageQuality");
                        cameraImageQuality = ConfigImportAdapter.adaptCameraImageQuality(cameraImageQuality);
                        int PTZSpeeed = json.getInt("ptzSpeed");
                        PTZSpeeed = ConfigImportAdapter.adaptCameraPTZSpeed(PTZSpeeed);

                        // Delete the old database tables and recreate them.
                        DBManager.deleteConfigTables(TouchViewMobile.db);
                        // Tables are dropped and recreated, so the import replaces the
                        // configuration rather than merging into it.
                        DBManager.createConfigTables(TouchViewMobile.db);
                        ServerDataSource serverDataSource = ServerDataSource.getInstance();
                        for (int i = 0; i < servers.size(); i++) {
                            // Servers are added before proxies, in file order.
                            serverDataSource.addServer(servers.get(i), CVServerType.Server);
                        }
                        for (int i = 0; i < proxyServers.size(); i++) {
                            serverDataSource.addServer(proxyServers.get(i), CVServerType.Proxy);
                        }
                        CustomLayoutDataSource dataSource = CustomLayoutDataSource.getInstance();
                        for (int i = 0; i < customLayouts.size(); i++) {
                            // Each layout is replaced by the object addLayout returns, so the
                            // layout ID read below comes from the stored layout.
                            customLayouts.set(i, dataSource.addLayout(customLayouts.get(i)));
                        }
                        application.settings.setCameraFrameRate(cameraFrameRate);
                        application.settings.setCameraQuality(cameraImageQuality);
                        application.settings.setPTZSpeed(PTZSpeeed);
                        long firstLayoutId = 0;
                        if (customLayouts.size() > 0) {
                            firstLayoutId = customLayouts.get(0).getLayoutId();
                        }
                        // After sorting, the first layout, or 0 when there are none, becomes the
                        // current layout.
                        application.settings.setCurrentLayoutId(firstLayoutId);

                        // Update the server structure to ensure that the layout camera references are corrected.
                        UpdateAction10.correctOldLayoutInfo(serverDataSource.getNumberOfServers(CVServerType.Server));

                        // An empty string signals success to the caller.
                        errorMessage = "";
                    }
                }
                catch (Exception ex) {
                    errorMessage = ex.getMessage();
                }
            }
        }
        return errorMessage;
    }

    @SuppressLint("DefaultLocale")
    private static String sha1Hash(String toHash)
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            // Convert the digest bytes to a hex string.
            StringBuilder sb = new StringBuilder();
            for( byte b : bytes ) {
                // "%02X" pads each byte to two uppercase digits; a byte 0x0A becomes "0A", and the
                // final lowercasing turns it into "0a".
                sb.append( String.format("%02X", b) );
            }
            hash = sb.toString();
        }
        catch( NoSuchAlgorithmException exception )
        {
            exception.printStackTrace();
        }
        catch( UnsupportedEncodingException exception )
        {
            exception.printStackTrace();
        }
        return hash.toLowerCase(Locale.US);
    }
}
