/*
 * Part of the stand-in: the outside services the SDK's analytics post to, and the page-entry
 * upload. Seeded from standin/analytics.json into the base info: "data_stats" (its url is filled in
 * by the base-info route with this server's own address), an "ab_test" (its role and exp_id go
 * into the stats headers) and the UMA "thirdparty_keys".
 * State "analytics" keeps what arrived:
 * - "records": the stats backend's /1/app/record uploads (multipart app_id, headers, datas), one
 *   entry per record {record_key, timestamp, uniq, kv, headers}; success is code 0.
 * - "uma": the UMA log uploads (/app_logs, form param "content"), one entry per event
 *   {appkey, session, id, ts, ...params}; success is {"success":"ok"}.
 * - "entries": the page-entry reports of game/statistics/upload (the "data" JSON).
 * - "tagging": the tagging calls (/1/device/init, /1/account/init, /1/account/submit), each
 *   {path, params}; a call whose sign is not md5(md5("Tagging") + "k1%3Dv1%26k2%3Dv2...") over its
 *   sorted params is refused with code 1.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsRoutes {

    public static void register(StandInServer server) {
        try (InputStream in = AnalyticsRoutes.class.getResourceAsStream("/standin/analytics.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject baseinfo = server.state.getJSONObject("baseinfo");
            for (Iterator<String> keys = seed.getJSONObject("baseinfo").keys(); keys.hasNext(); ) {
                String key = keys.next();
                baseinfo.put(key, seed.getJSONObject("baseinfo").get(key));
            }
            server.state.put("analytics", new JSONObject().put("records", new JSONArray())
                    .put("uma", new JSONArray()).put("entries", new JSONArray()).put("tagging", new JSONArray()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/analytics.json", e);
        }
        server.route("app/record", (call, s) -> {
            if (!s.state.getJSONObject("baseinfo").getJSONObject("data_stats").getString("app_id")
                    .equals(call.param("app_id"))) {
                return StandInServer.error(1, "unknown app_id");
            }
            JSONObject headers = new JSONObject(call.param("headers"));
            JSONArray datas = new JSONArray(call.param("datas"));
            for (int i = 0; i < datas.length(); i++) {
                list(s, "records").put(datas.getJSONObject(i).put("headers", headers));
            }
            return StandInServer.ok(new JSONObject());
        });
        server.route("app_logs", (call, s) -> {
            JSONObject content = new JSONObject(call.param("content"));
            String appkey = content.getJSONObject("header").getString("appkey");
            JSONArray ekv = content.getJSONObject("body").getJSONArray("ekv");
            for (int i = 0; i < ekv.length(); i++) {
                String session = ekv.getJSONObject(i).keys().next();
                JSONArray events = ekv.getJSONObject(i).getJSONArray(session);
                for (int j = 0; j < events.length(); j++) {
                    list(s, "uma").put(events.getJSONObject(j).put("appkey", appkey).put("session", session));
                }
            }
            return new JSONObject().put("success", "ok");
        });
        server.route("game/statistics/upload", (call, s) -> {
            list(s, "entries").put(new JSONObject(call.param("data")));
            return StandInServer.ok(new JSONObject());
        });
        for (String path : new String[] {"device/init", "account/init", "account/submit"}) {
            server.route(path, (call, s) -> {
                Map<String, String> signed = new TreeMap<String, String>(call.params);
                String sign = signed.remove("sign");
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> p : signed.entrySet()) {
                    text.append(text.length() == 0 ? "" : "%26").append(p.getKey()).append("%3D").append(p.getValue());
                }
                if (!InboxRoutes.md5(InboxRoutes.md5("Tagging") + text).equals(sign)) {
                    return StandInServer.error(1, "bad sign");
                }
                list(s, "tagging").put(new JSONObject().put("path", call.path).put("params", new JSONObject(call.params)));
                return StandInServer.ok(new JSONObject().put("id", list(s, "tagging").length()));
            });
        }
    }

    /** What arrived of one kind: "records", "uma", "entries" or "tagging". */
    public static JSONArray list(StandInServer server, String kind) throws Exception {
        return server.state.getJSONObject("analytics").getJSONArray(kind);
    }

    /** The stats records received under this record key, oldest first. */
    public static JSONArray records(StandInServer server, String recordKey) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray all = list(server, "records");
        for (int i = 0; i < all.length(); i++) {
            if (recordKey.equals(all.getJSONObject(i).optString("record_key"))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }
}
