/*
 * Hosts the SDK in an Activity built wholly in code: a vertical list of buttons inside a scroll
 * view, with a status line as its first child. onCreate starts the SDK and sets its listeners,
 * then initialises every pay, analytics, ad and social agent, then adds one button per agent call.
 * Each callback writes its outcome to the status line through show. The lifecycle overrides pass
 * resume, pause and activity results on to the SDK and agents, so results of screens opened by a
 * pay or login flow come back through onActivityResult.
 */
package com.elmetia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.lanreLio.BasePayAgent;
import com.lanreLio.PayManager;
import com.lanreLio.PayParams;
import com.lanreLio.PayAgents.AliPayAgent;
import com.lanreLio.PayAgents.GooglePlayAgent;
import com.lanreLio.PayAgents.QPAgent;
import com.melleTo.DataTJManager;
import com.melleTo.Agents.AppsFlyerAgent;
import com.melleTo.Agents.FacebookAgent;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.ADAgents.VungleAgent;
import com.ralbeFen.SocialCallback;
import com.ralbeFen.SocialResult;
import com.ralbeFen.FaceBook.FBSocialAgent;

import java.util.HashMap;

/**
 * The example host: a game's Activity that uses the SDK the way a game does: it starts the SDK in
 * onCreate and opens the community window from a button, and uses each game-side agent with one
 * call. Every agent button shows its result in the status line.
 */
public class ExampleGameActivity extends Activity {

    /**
     * The first child of the button layout; ExampleStart.tap finds the buttons through this view's
     * parent, so it must stay directly inside that layout.
     */
    public TextView status;
    /**
     * Created with the activity, initialised in onCreate, and each given its own "Pay <class
     * name>" button in this order, e.g. "Pay AliPayAgent".
     */
    public final BasePayAgent[] payAgents = { new AliPayAgent(), new QPAgent(), new GooglePlayAgent() };
    public AppsFlyerAgent appsFlyer;
    public FacebookAgent facebookEvents;
    public VungleAgent ads;
    public ADParam video;
    public FBSocialAgent facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        buttons.addView(status);
        ScrollView screen = new ScrollView(this);
        screen.addView(buttons);
        setContentView(screen);

        // The SDK is started before its listeners are set and before the Community button exists,
        // so ElmeTia.show can only be reached after startup has been called.
        ElmeTia.startWithAppKey(this, "example-app-key", "example-app-secret");
        ElmeTia.setOnDispatchRewardsListener(this::showReward);
        ElmeTia.setOnClickValueListener(value -> show("message " + value));
        // The button ExampleStart taps by this label to open the community window.
        button(buttons, "Community", v -> ElmeTia.show());

        for (BasePayAgent agent : payAgents) {
            agent.init(this);
        }
        DataTJManager.getInstance().init(this);
        appsFlyer = new AppsFlyerAgent();
        appsFlyer.init(this);
        appsFlyer.onCreate(this);
        facebookEvents = new FacebookAgent();
        facebookEvents.init(this);
        facebookEvents.onCreate(this);
        ads = new VungleAgent();
        ads.init(this);
        // The ad source is loaded before the video is asked for, and the same ADParam is kept in
        // video so the Watch video button opens the ad that was loaded here.
        ads.loadAdSource(new ADSourceParam("example-vungle-app"));
        video = new ADParam(1, (param, success) -> show("video reward " + success));
        ads.loadVideo(video);
        facebook = new FBSocialAgent();
        // init gets an empty callback, so nothing in onCreate waits for the social agent.
        facebook.init(this, () -> { });

        for (int i = 0; i < payAgents.length; i++) {
            // Copied into a final local on each pass so each lambda pays through its own agent,
            // not the loop's last one.
            final BasePayAgent agent = payAgents[i];
            button(buttons, "Pay " + agent.getClass().getSimpleName(), v -> agent.pay(this,
                    new PayParams(this, 1, 600, "60 coins", "player-1", this::showPay)));
        }
        // Both analytics agents get the same two values before the status line is updated.
        button(buttons, "Level done", v -> {
            appsFlyer.finishLevel("1", "100");
            facebookEvents.finishLevel("1", "100");
            show("level 1 done");
        });
        button(buttons, "Watch video", v -> ads.openVideo(video));
        button(buttons, "Facebook login", v -> facebook.login(this::showSocial));
        button(buttons, "Share", v -> facebook.share(shareInfo(), this::showSocial));
        button(buttons, "Invite", v -> facebook.invite(shareInfo()));
        button(buttons, "My info", v -> facebook.fetchUserInfo(this::showSocial));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK hears of resume after the activity's own onResume, and of pause before
        // super.onPause.
        ElmeTia.onResume(this);
    }

    @Override
    protected void onPause() {
        ElmeTia.onPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the pay manager and the social agent, whichever flow started
        // the screen.
        PayManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    private void button(LinearLayout parent, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        parent.addView(button);
    }

    /**
     * A fresh map on each call, used by both Share and Invite, with the keys url, imageUrl, title
     * and text.
     */
    private HashMap<String, String> shareInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("url", "http://localhost/game");
        info.put("imageUrl", "http://localhost/game.png");
        info.put("title", "My game");
        info.put("text", "Come and play");
        return info;
    }

    private void showReward(ElmeTia.Reward reward) {
        // Builds "reward <messageId>:" then " typeId=value" per item, e.g. message 7 with one item
        // of type 3 worth 50 gives "reward 7: 3=50"; with no items only the prefix shows.
        StringBuilder text = new StringBuilder("reward " + reward.messageId + ":");
        for (KTRewardItem item : reward.items) {
            text.append(' ').append(item.getTypeId()).append('=').append(item.getValue());
        }
        show(text.toString());
    }

    private void showPay(PayParams p) {
        // Shows the result, reason and reason code that the agent left in the same PayParams it
        // was given.
        show("pay " + p.getPayResult() + " " + p.getReason() + " " + p.getReasonCode());
    }

    private void showSocial(SocialResult result) {
        show("social " + result.getResult() + " " + result.getMessage());
    }

    private void show(String text) {
        // Each outcome replaces the last one, so the status line holds only the most recent
        // result.
        status.setText(text);
    }
}
