/*
 * Builds and sends the game-service network requests. Each static method gets an endpoint URL from
 * ApiUrls.buildUrl, creates a KTNetRequest bound to the caller's adapter, adds parameters and
 * often a response model, and returns the int that NetRequests.send gives back. The methods share
 * no state and build a fresh request on every call, so they can be called in any order. Replies
 * reach the caller through the adapter, shaped by whichever response model was set.
 */
package com.elmetia.core.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.s.pagination.DiscoverResult;
import com.elmetia.s.pagination.GameInformPagination;
import com.elmetia.s.pagination.GameRewardsPagination;
import com.elmetia.model.AuthorizedUser;
import com.elmetia.model.DeepLink;
import com.elmetia.model.EmptyModel;
import com.elmetia.model.GameReward;
import com.elmetia.model.MessageBatch;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.Paginator;
import com.elmetia.net.NetRequests;
import com.elmetia.open.KTRewardItem;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class GameApi {

    /**
     * Asks for one page of the message box after lastMessageId. Both ints are turned into text by
     * concatenation with "". The reply is parsed as a GameInformPagination that reads
     * NotificationMessage items from its "contents" key.
     */
    public static int fetchMessageList(int lastMessageId, int pageSize,
            KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/list");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("last_msg_id", "" + lastMessageId);
        request.addParam("pagesize", "" + pageSize);
        request.setResponseModel(new GameInformPagination("contents", NotificationMessage.class));

        return NetRequests.send(request);
    }

    /**
     * Unlike the message-list calls, count is added as an int without converting it to text first.
     * The reply's "users" entries are mapped to AuthorizedUser through a Paginator.
     */
    public static int fetchRandomUsers(int count, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/user/randomlist");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("count", count);
        request.setResponseModel(new Paginator("users", AuthorizedUser.class));

        return NetRequests.send(request);
    }

    /**
     * Sends type and typeId and parses the reply as a single GameReward rather than as a paginated
     * list.
     */
    public static int fetchSharedInfo(int type, String typeId, String trackingId,
            KTNetRequestAdapter adapter) {
        // The extra argument 3 given to buildUrl is also used by the main-page, message-state and
        // deep-link requests. The other endpoints here use the one-argument form.
        String url = ApiUrls.buildUrl("game/share/shared", 3);
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("type", type);
        request.addParam("type_id", typeId);
        request.setMethod(1);
        request.setResponseModel(GameReward.class);

        return NetRequests.send(request);
    }

    /**
     * No response model is set here, so the reply reaches the adapter in whatever form the request
     * defaults to.
     */
    public static int fetchBaseInfo(KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/general/baseinfo");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        // This is the only value in this class set with putExtra instead of addParam.
        request.putExtra("skip-ktenabled-check", true);
        request.addParam("ad_version", 1);
        return NetRequests.send(request);
    }

    /**
     * This is the only call that takes RequestOptions, which are passed on through the
     * four-argument createRequest.
     */
    public static int fetchMainPage(NetRequests.RequestOptions options, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/mainpage", 3);
        KTNetRequest request = NetRequests.createRequest(url, false, options, adapter);

        request.setResponseModel(DiscoverResult.class);

        return NetRequests.send(request);
    }

    /**
     * store_data is added only when storeData is neither null nor empty, since TextUtils.isEmpty
     * checks for both. For example, a query with nothing stored goes out without that parameter.
     */
    public static int fetchMessageState(String storeData, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("query/state/messages", 3);
        KTNetRequest request = NetRequests.createRequest(url, true, adapter);

        if (!TextUtils.isEmpty(storeData)) {
            request.addParam("store_data", storeData);
        }

        request.setResponseModel(MessageBatch.class);
        request.setMethod(1);

        return NetRequests.send(request);
    }

    /**
     * Copies every entry of the raw Map into the request, so an empty map sends no parameters. The
     * cast requires all keys to be Strings.
     */
    public static int sendAlert(Map params, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/alert");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        for (String key : (Set<String>) params.keySet()) {
            request.addParam(key, params.get(key));
        }

        request.setMethod(1);
        request.setResponseModel(EmptyModel.class);

        return NetRequests.send(request);
    }

    /**
     * Sends the game id, the app version and the statistics text under the keys game_id,
     * app_version and data, and sets no response model.
     */
    public static int uploadStatistics(int gameId, String appVersion, String statisticsInfo,
            KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/statistics/upload");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("game_id", gameId);
        request.addParam("app_version", appVersion);
        request.addParam("data", statisticsInfo);
        request.setMethod(1);

        return NetRequests.send(request);
    }

    /**
     * Takes no parameters. It is one of the few calls here that pass true to createRequest.
     */
    public static int emptyMessageBox(KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/empty");
        KTNetRequest request = NetRequests.createRequest(url, true, adapter);

        request.setMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Passes message_id through unchanged as msg_id.
     */
    public static int fetchPromotion(String message_id, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/message/promotion");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("msg_id", message_id);
        request.setMethod(1);

        return NetRequests.send(request);
    }

    public static int uploadStartup(KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/startup/upload");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.setMethod(1);

        return NetRequests.send(request);
    }

    /**
     * lastMessageId is a String here. Concatenating it with "" turns a null into the text "null"
     * instead of failing. The reply model is the same as in fetchMessageList.
     */
    public static int fetchLatestMessages(String lastMessageId, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/latest");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("last_msg_id", "" + lastMessageId);
        request.setResponseModel(new GameInformPagination("contents", NotificationMessage.class));

        return NetRequests.send(request);
    }

    public static int deleteMessage(String messageId, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/delete");
        KTNetRequest request = NetRequests.createRequest(url, true, adapter);

        request.addParam("msg_id", messageId);
        request.setMethod(1);

        return NetRequests.send(request);
    }

    /**
     * Rewards for a message come back as a GameRewardsPagination of KTRewardItem read from
     * "contents", the same model that readMessages uses.
     */
    public static int requestReward(String messageId, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/rewards/request");
        KTNetRequest request = NetRequests.createRequest(url, true, adapter);

        request.addParam("msg_id", messageId);
        request.setMethod(1);
        request.setResponseModel(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequests.send(request);
    }

    /**
     * Sends the given id under the plural key msg_ids and expects the same reward pagination that
     * requestReward expects.
     */
    public static int readMessages(String messageId, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/read");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("msg_ids", messageId);
        request.setMethod(1);
        request.setResponseModel(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequests.send(request);
    }

    public static int clickMessage(String messageId, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/msgbox/click");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("msg_id", messageId);
        request.setMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Wraps the single key in a JSONArray, so integrate_keys is sent as the JSON text of a
     * one-element array. For example, the key abc becomes ["abc"].
     */
    public static int submitIntegration(String integrateKey, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/integration/submit");
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);
        JSONArray integratekeys = new JSONArray();
        integratekeys.put(integrateKey);
        request.addParam("integrate_keys", integratekeys.toString());
        request.setMethod(1);
        request.setResponseModel(EmptyModel.class);
        return NetRequests.send(request);
    }

    /**
     * linkIds is sent exactly as given, and the reply's "deeplinks" entries are mapped to DeepLink
     * objects.
     */
    public static int requestDeeplinks(String linkIds, KTNetRequestAdapter adapter) {
        String url = ApiUrls.buildUrl("game/deeplink/request", 3);
        KTNetRequest request = NetRequests.createRequest(url, false, adapter);

        request.addParam("link_ids", linkIds);
        request.setResponseModel(new Paginator("deeplinks", DeepLink.class));
        request.setMethod(1);

        return NetRequests.send(request);
    }

}
