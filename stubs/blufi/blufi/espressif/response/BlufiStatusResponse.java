// Stand-in for the BluFi library (blufi.espressif, not on any reachable registry): the device's
// answer to a status request, read from the JSON body of a status frame (see BlufiClient).
package blufi.espressif.response;

import org.json.JSONObject;

public class BlufiStatusResponse {
    private final int staConnectionStatus;
    private final int endReason;
    private final int rssi;
    private final String softAPSSID;
    private final String staSSID;
    private final String staBSSID;

    public BlufiStatusResponse(JSONObject json) {
        staConnectionStatus = json.optInt("sta_conn_status", -1);
        endReason = json.optInt("end_reason", -1);
        rssi = json.optInt("rssi", -128);
        softAPSSID = optString(json, "softap_ssid");
        staSSID = optString(json, "sta_ssid");
        staBSSID = optString(json, "sta_bssid");
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** 0 connected, 1 failed, 2 connecting, 3 connected without an IP address. */
    public int getStaConnectionStatus() {
        return staConnectionStatus;
    }

    public int getEndReason() {
        return endReason;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public String getStaBSSID() {
        return staBSSID;
    }
}
