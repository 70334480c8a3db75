/*
 * Drives the kit's server API helper against the local support server that KitTestBase starts and
 * wires up before each test, then reads what arrived through the server's views for each device:
 * user record, events, push links and request log. Calls that take a callback go through call(),
 * which blocks on the main looper until the answer lands. Calls with no callback are checked by
 * polling the server with await(). The device is always identified by the kit's UDID.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvolor.hcframework.core.UserDefaults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupportApiTest extends KitTestBase {
    private final ServerApiHelper api = ServerApiHelper.getInstance();

    @Test
    public void userMetadataAndItsUpdatesReachTheServer() throws Exception {
        // On success the server holds the default name and VIP values and the kit's current
        // language code.
        assertEquals(true, call(cb -> api.logMetaData(false, cb))[0]);
        Map<String, Object> user = server.user(udid());
        assertEquals("Player", user.get("name"));
        assertEquals("Non-VIP", user.get("vip"));
        assertEquals(LocalizationManager.getInstance().getLanguageCode(), user.get("languageCode"));

        // The numeric level 7 comes back from the server as the string "7", so the wait compares
        // text.
        api.setCustomMetaData("{\"level\":7}");
        await(() -> "7".equals(server.user(udid()).get("level")));
        api.setVipStatus("VIP");
        await(() -> "VIP".equals(server.user(udid()).get("vip")));
        api.setFirebaseToken("push-token-1");
        await(() -> "push-token-1".equals(server.user(udid()).get("firebaseId")));
        // The token is also kept locally under hcFirebaseToken, and is read right after the server
        // has it.
        assertEquals("push-token-1", UserDefaults.getString("hcFirebaseToken"));
    }

    @Test
    public void eventsPushAndFaqCallsReachTheServer() throws Exception {
        // Counts are taken relative to what is already stored, because the server is static across
        // this class's tests and the UDID stays the same.
        int events = server.events(udid()).size();
        api.tagEvent("broken", "not json"); // dropped without a request
        api.tagEvent("levelUp", "{\"level\":\"3\"}");
        Map<String, String> meta = new HashMap<>();
        meta.put("item", "sword");
        api.tagEvent("bought", meta);
        // Only the JSON-string event and the map event arrive, which is two of the three tag
        // calls. The request log is checked at the end for any eventName=broken.
        await(() -> server.events(udid()).size() == events + 2);
        assertTrue(server.events(udid()).toString().contains("sword"));

        int opens = server.pushOpens(udid());
        api.linkDevice();
        api.openPush();
        await(() -> server.pushLinked(udid()) != null && server.pushOpens(udid()) == opens + 1);

        // The FAQ calls return raw JSON text as data: checkFaqData gives an object with a count,
        // and getFaqInfo gives an array, both reporting three entries.
        assertEquals(3, new JSONObject((String) call(api::checkFaqData)[1]).getInt("count"));
        assertEquals(3, new JSONArray((String) call(api::getFaqInfo)[1]).length());
        // The vote's answer echoes the FAQ id it was cast for, which is 2 here.
        assertEquals(2, new JSONObject((String) call(cb -> api.addHelpfulVote(2, false, cb))[1]).getInt("appFaqId"));
        assertTrue(call(cb -> api.getNewMessages(0, cb))[1].toString().startsWith("["));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("eventName=broken")));
    }

    @Test
    public void errorAnswersComeBackAsFailures() {
        // Sent straight through httpGet with only a bundleId, the request is refused. The 403
        // status and the server's invalid hash text both end up in the failure's data.
        Object[] unsigned = call(cb -> api.httpGet(server.apiUrl() + "/deviceApp/getAppInfo",
                new HashMap<>(Map.of("bundleId", server.bundleId())), cb));
        assertEquals(false, unsigned[0]);
        assertTrue(unsigned[1].toString(), unsigned[1].toString().contains("403") && unsigned[1].toString().contains("invalid hash"));

        // The rating call gets a 404, which also arrives as success false.
        Object[] noMessage = call(cb -> api.ratingConversation(5, 42, cb));
        assertEquals(false, noMessage[0]);
        assertTrue(noMessage[1].toString().contains("404"));
        assertTrue(api.isConnected()); // a server error is not a lost connection
    }

    @Test
    public void hashIsHmacSha256OfSortedPairs() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("c", "x y");
        params.put("a", "1");
        params.put("b", null);
        // The fixed input includes unsorted keys, a null value and a space, so this fixed digest
        // catches any change to key ordering, null handling or value encoding.
        assertEquals("adff1e1a8fd76b8454bb5e36c650c39e80f2f8ea3900033655503a92ff443179", HashUtils.createHash(params, "k3y"));

        // signParams turns each JSON value into its text form (5L into "5", true into "true") and
        // signs with the app key. Its result must therefore equal createHash over the same pairs
        // as strings, and an empty object must match an empty map.
        JSONObject socketPayload = new JSONObject().put("sid", 5L).put("isBackground", true);
        Map<String, String> asText = new HashMap<>(Map.of("sid", "5", "isBackground", "true"));
        assertEquals(HashUtils.createHash(asText, server.appKey()), LocalizationManager.getInstance().signParams(socketPayload));
        assertEquals(HashUtils.createHash(new HashMap<>(), server.appKey()), LocalizationManager.getInstance().signParams(new JSONObject()));
    }

    @Test
    public void linkifyTitlesOnlyServiceAndStoreLinks() {
        // Only links to the service's base URL and to this app's own Play Store page are replaced
        // by the word Link. The unrelated link stays as written.
        String internal = server.baseUrl() + "/faq/1/how";
        String store = "https://play.google.com/store/apps/details?id=" + Helpchatter.getInstance().getBundleId();
        String shown = LocalizationManager.getInstance()
                .linkify("a https://www.other.example/x b " + internal + " c " + store).toString();
        assertEquals("a https://www.other.example/x b Link c Link", shown);
    }
}
