/*
 * Keeps a JSON object whose only "bq" entry describes the 0-to-270 range of the client's blocked
 * request types. refreshStats rebuilds it and toJsonString serializes it; both lock this instance.
 */
package app.policy;

import org.json.simple.JSONObject;

import app.AppConfig;
import nxd.dns.ClientState;
import nxd.util.StringUtil;

public class QueryStats {

    private static QueryStats instance = null; // singleton instance

    AppConfig config = null;
    
    // 통계 JSON
    private JSONObject statsJson = null;


    private QueryStats() {
        this.config = AppConfig.getInstance();
        statsJson = new JSONObject();
    }


    public static QueryStats getInstance() {
        if (instance == null) {
            instance = new QueryStats();
        }
        return instance;
    }


    public synchronized void refreshStats() {
        // Clearing first means only the current entry remains after each refresh.
        statsJson.clear();
        
        String s = StringUtil.describe(ClientState.getInstance().blockedRequestType.get(0, 270));
        statsJson.put("bq", s);
    }


    public synchronized String toJsonString() {
        return statsJson.toString();
    }
}
