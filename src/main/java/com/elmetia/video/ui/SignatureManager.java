/*
 * Builds one animated signature overlay for each archive listed in the kt_video_signature_config
 * raw resource. getAll parses the module names there, and each constructor opens the raw zip of
 * that name, decoding its bitmaps and reading its XML timing into elementTimings. start then
 * creates five elements (avatar, nickname, nickname text, bubble, bubble text) and posts each
 * element's show after its playTime; after displayTime it posts each hide after that element's
 * hideTime. end cancels the pending show and display-time messages and resets every element.
 * Instances are cached in a static list, and all Handlers run on the main looper.
 */
package com.elmetia.video.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elmetia.core.Identifiable;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTMaskableImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 每个Archive对应一个SignatureManager对象
 */
public class SignatureManager implements Identifiable {

    /**
     * Built by getAll in config order and reused afterwards; it is rebuilt only while it is null
     * or empty.
     */
    private static List<SignatureManager> instances = null;
    /**
     * Stays null until getAll yields at least two instances, so getDefault tries again on each
     * call until then.
     */
    private static SignatureManager defaultInstance = null;

    // --- archive变量
    private final String avatarKey = "avatar";
    private final String nicknameKey = "nickname";
    private final String nicknameTextKey = "nicknametext";

    private final String bubbleKey = "bubble";
    private final String bubbleTextKey = "bubbletext";

    /**
     * Set from the archive XML through Color.parseColor; it stays 0 if that parsing fails.
     */
    private int nicknameColor;
    private int bubbleColor; // bubble的文字颜色
    /**
     * Milliseconds from start until hiding begins, parsed from the root "displaytime" attribute.
     */
    private long displayTime;
    /**
     * Keyed by module name in XML order. start and scheduleHide look up each element's name here,
     * so the archive needs a module for each of the five element keys; otherwise get returns null
     * and reading the timing throws.
     */
    private LinkedHashMap<String, SignatureElement.PlayHideTiming> elementTimings = new LinkedHashMap<String, SignatureElement.PlayHideTiming>();

    /**
     * Filled by the setup methods during start. Keys equal the element names, so a second start
     * replaces the earlier elements.
     */
    Map<String, SignatureElement> elements = new HashMap<String, SignatureElement>();

    /**
     * Also serves as the id returned by getId and as the value getByName matches against.
     */
    private String configName;

    private Bitmap portraitBeforeBitmap;
    private Bitmap nicknameBackgroundBitmap;
    private Bitmap bubbleBackgroundBitmap;
    private Bitmap portraitMaskBitmap;

    // --- 其他变量
    private View view;
    private UserModel userProfile;
    private String bubbleText; // 气泡文字

    // 动画结束标记
    private boolean ended = false;

    // MainThead中的Handler
    Handler hideHandler;
    Handler restartHandler;

    private SignatureManager(Context context, String config) {

        configName = config;

        // getIdentifier returns 0 when no raw resource has this name. In that case, and for
        // "default" below, view stays null, no archive is read, and start has nothing to show.
        boolean exist = (context.getResources().getIdentifier(config, "raw", context.getPackageName()) > 0);
        if (!exist) {
            // 对应的raw下面没有相应文件，直接返回
            return;
        }

        // default时不作处理
        if (config.equals("default") && !TextUtils.isEmpty(config)) {

            // The "default" config keeps a null view and loads no bitmaps or timings.
            return;
        }

        // The context must be an Activity because of this cast; an application context throws
        // ClassCastException here.
        view = ((Activity) context).getLayoutInflater().inflate(R.layout.kt_video_signature_layout, null);

        // 读取archive
        loadArchive(context, configName);
    }

    /**
     * Picks the second instance in config order (index 1); with fewer than two instances it
     * returns null.
     */
    public static SignatureManager getDefault(Context context) {
        if (defaultInstance == null) {
            List<SignatureManager> instances = getAll(context);

            if (instances.size() > 1) {
                defaultInstance = instances.get(1);
            }
        }

        return defaultInstance;
    }

    public static SignatureManager getByName(Context context, String name) {
        // Rereads and parses the config resource on every call. A name not listed there returns
        // null without touching the cached instances.
        List<String> configNames = loadConfigNames(context);

        if (configNames.contains(name)) {
            List<SignatureManager> instances = getAll(context);
            for (SignatureManager manager : instances) {
                if (manager.getConfigName().equals(name)) {
                    return manager;
                }
            }
        }

        return null;
    }

    /**
     * Entries are matched by exact name, so a file inside a folder of the zip is ignored, as is
     * any unrecognized name. Each match sets its own field, so the order of entries does not
     * matter.
     */
    private void handleArchiveEntry(Context context, String entryName, byte[] data) {

        if (entryName.equals("kt_video_signature_portrait_before.png")) {
            // 头像的“before”图片
            portraitBeforeBitmap = decodeBitmap(data);
        } else if (entryName.equals("kt_video_signature_bubble_background.png")) {
            // 气泡背景
            bubbleBackgroundBitmap = decodeBitmap(data);
        } else if (entryName.equals("kt_video_signature_nickname_background.png")) {
            // 昵称背景
            nicknameBackgroundBitmap = decodeBitmap(data);
        } else if (entryName.equals("kt_video_signature_portrait_mask.png")) {
            // 头像默认mask

            portraitMaskBitmap = decodeBitmap(data);
        } else if (entryName.equals("kt_video_signature.xml")) {
            // 配置文件

            parseConfig(data);
        }
    }

    /**
     * Collects the name attribute of every module element, at any depth, in document order. Any
     * failure, such as malformed XML or a module without a name, ends parsing silently and keeps
     * the names already added.
     */
    private static void parseModuleNames(Context context, byte[] data, List<String> list) {
        ByteArrayInputStream s = new ByteArrayInputStream(data);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(s);

            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("module");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element thisNode = (Element) nodes.item(i);
                NamedNodeMap moduleAttributes = thisNode.getAttributes();

                String signatureName = moduleAttributes.getNamedItem("name").getNodeValue();

                list.add(signatureName);
            }

        } catch (Exception e) {
        }
    }

    /**
     * The root attributes are read first, so if any of the three is missing or malformed, no
     * module timings are read at all. A bad module stops the loop but keeps the timings read
     * before it.
     */
    private void parseConfig(byte[] data) {
        ByteArrayInputStream s = new ByteArrayInputStream(data);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(s);

            Element root = doc.getDocumentElement();
            NamedNodeMap rootAttributes = root.getAttributes();

            nicknameColor = Color.parseColor(rootAttributes.getNamedItem("nicknamecolor").getNodeValue());
            bubbleColor = Color.parseColor(rootAttributes.getNamedItem("bubblecolor").getNodeValue());
            // Parsed as an int and then widened to long.
            displayTime = Integer.parseInt(rootAttributes.getNamedItem("displaytime").getNodeValue());

            NodeList nodes = root.getElementsByTagName("module");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element thisNode = (Element) nodes.item(i);
                NamedNodeMap moduleAttributes = thisNode.getAttributes();

                String keyValue = moduleAttributes.getNamedItem("name").getNodeValue();
                String playtime = moduleAttributes.getNamedItem("playtime").getNodeValue();
                String hidetime = moduleAttributes.getNamedItem("hidetime").getNodeValue();

                SignatureElement.PlayHideTiming playHideTiming = new SignatureElement.PlayHideTiming();
                // For example, playtime="200" and hidetime="500" show the element 200 ms after
                // start and hide it 500 ms after the display time ends.
                playHideTiming.playTime = Integer.parseInt(playtime);
                playHideTiming.hideTime = Integer.parseInt(hidetime);

                elementTimings.put(keyValue, playHideTiming);
            }

        } catch (Exception e) {
        }
    }

    private Bitmap decodeBitmap(byte[] data) {
        // An empty entry gives null, and BitmapFactory also returns null for bytes it cannot
        // decode, so each bitmap field may be null.
        return (data.length != 0) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    public static List<SignatureManager> getAll(Context context) {
        // A config that lists no modules leaves the list empty, so each later call parses the
        // config again.
        if (instances == null || (instances != null && instances.size() == 0)) {
            instances = new ArrayList<SignatureManager>();
            List<String> configNames = loadConfigNames(context);

            for (int i = 0; i < configNames.size(); i++) {

                // Every listed name gets an instance even when its raw archive is missing; such an
                // instance has a null view.
                SignatureManager sm = new SignatureManager(context, configNames.get(i));
                instances.add(sm);
            }
        }

        return instances;
    }

    private void loadArchive(Context context, String fileName) {
        int id = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());

        InputStream rawZip = context.getResources().openRawResource(id);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(rawZip));
        // Any error stops reading the rest of the archive silently, and fields set by earlier
        // entries are kept.
        try {
            ZipEntry ze = null;
            // With ZipInputStream, read returns -1 at the end of the current entry, so the inner
            // loop collects exactly one entry's bytes before moving on to the next.
            while ((ze = zin.getNextEntry()) != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }

                String filename = ze.getName();
                byte[] bytes = baos.toByteArray();

                handleArchiveEntry(context, filename, bytes);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Closing the zip stream also closes the buffered and raw resource streams beneath
                // it.
                zin.close();
            } catch (Exception e) {}
        }
    }

    /**
     * This order only decides construction; the order in which parts appear on screen comes from
     * the playTime delays.
     */
    private void setupViews(Context context) {
        setupAvatar(context);
        setupNickname(context);
        setupBubble(context);
    }

    private void setupAvatar(Context context) {
        final KTMaskableImageView portraitView = (KTMaskableImageView) view.findViewById(R.id.signature_portrait);
        final ImageView portraitBeforeView = (ImageView) view.findViewById(R.id.signature_portrait_before);
        View viewParent = view.findViewById(R.id.signature_portrait_layout);

        // The avatar's reset also drops the bitmap and clears the kt_tag view tag.
        SignatureElement element = new SignatureElement(avatarKey, this, viewParent) {
            @Override
            void reset() {
                super.reset();
                portraitView.setImageBitmap(null);
                portraitView.setTag(R.id.kt_tag, null); // 取消画面异步加载
            }
        };
        element.attach(this);

        // The avatar falls back to the logged-in user, whereas the nickname text has no such
        // fallback.
        if (userProfile != null) {
            SignatureHelper.bindAvatar(context, userProfile, portraitView, portraitMaskBitmap);
        } else {
            // 默认，使用登录的用户
            SignatureHelper.bindAvatar(context, LoginManager.getLoginUser(), portraitView, portraitMaskBitmap);
        }
        portraitBeforeView.setImageBitmap(portraitBeforeBitmap);

        // 初始化动画
        Animation animationPlay = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_avatar);
        Animation animationHide = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);

        // The set shares one interpolator (the argument true) and wraps only the play animation.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animationPlay);

        element.setAnimations(animationSet, animationHide);
        elements.put(element.name, element);
    }

    /**
     * Runs once displayTime has passed. Each element gets its own Handler, held in this local
     * variable that shadows the hideHandler field, which posts hide after the element's hideTime.
     * For example, displaytime 3000 and hidetime 500 hide the element about 3500 ms after start.
     */
    private void scheduleHide() {
        for (final String e : elements.keySet()) {
            final SignatureElement element = elements.get(e);
            int hideTime = elementTimings.get(e).hideTime;

            Handler hideHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    element.hide();
                    return false;
                }
            });

            hideHandler.sendEmptyMessageDelayed(0, hideTime);
        }
    }

    private void setupNickname(Context context) {
        final KTEmojiText nicknameText = (KTEmojiText) view.findViewById(R.id.signature_nickname_text);
        ImageView nicknameBackground = (ImageView) view.findViewById(R.id.signature_nickname_ground);
        View viewParent = view.findViewById(R.id.signature_nickname_layout);

        SignatureElement nicknameElement = new SignatureElement(nicknameKey, this, viewParent);
        nicknameBackground.setImageBitmap(nicknameBackgroundBitmap);
        nicknameElement.attach(this);

        Animation animationPlay = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_nickname);
        animationPlay.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The text is filled only after the frame's play animation ends. It is not filled
                // at all without setUserProfile, or once end(true) has run.
                if (userProfile != null && !ended) {
                    nicknameText.setTextColor(nicknameColor);
                    nicknameText.setImageText(userProfile.nickname);
                }
            }
        });
        Animation animationHide = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        nicknameElement.setAnimations(animationPlay, animationHide);
        elements.put(nicknameElement.name, nicknameElement);

        // This element animates the text view itself, separately from the frame element above, and
        // needs its own timing module.
        SignatureElement nicknameTextElement = new SignatureElement(nicknameTextKey, this, nicknameText) {
            @Override
            void reset() {
                super.reset();
                nicknameText.setImageText("");
            }
        };
        nicknameTextElement.attach(this);

        // 初始化动画
        Animation animationPlayText = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);
        Animation animationHideText = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        nicknameTextElement.setAnimations(animationPlayText, animationHideText);
        elements.put(nicknameTextElement.name, nicknameTextElement);
    }

    private void setupBubble(Context context) {
        final KTEmojiText bubbleTextView = (KTEmojiText) view.findViewById(R.id.signature_bubble_text);
        ImageView bubbleBackground = (ImageView) view.findViewById(R.id.signature_bubble_ground);
        View viewParent = view.findViewById(R.id.signature_bubble_layout);

        SignatureElement bubbleFrameElement = new SignatureElement(bubbleKey, this, viewParent) {
            @Override
            void reset() {
                super.reset();
                bubbleTextView.setImageText("");
            }
        };
        bubbleFrameElement.attach(this);

        bubbleBackground.setImageBitmap(bubbleBackgroundBitmap);

        Animation animationPlay = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_bubble);
        animationPlay.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The color is set even when there is no text; an empty or null bubbleText clears
                // the view instead.
                bubbleTextView.setTextColor(bubbleColor);
                if (bubbleText != null && !bubbleText.equals("") && !ended) {

                    // 用户已经动画结束的情况下，bubble不显示
                    if (!ended) {
                        bubbleTextView.setImageText(bubbleText);
                    }
                } else {
                    bubbleTextView.setImageText("");
                }
            }
        });

        Animation animationHide = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        bubbleFrameElement.setAnimations(animationPlay, animationHide);
        elements.put(bubbleFrameElement.name, bubbleFrameElement);

        // 气泡中的文字
        SignatureElement bubbleTextElement = new SignatureElement(bubbleTextKey, this, bubbleTextView);
        bubbleTextElement.attach(this);

        // 初始化动画
        Animation animationPlayText = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);

        Animation animationHideText = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        bubbleTextElement.setAnimations(animationPlayText, animationHideText);
        elements.put(bubbleTextElement.name, bubbleTextElement);
    }

    /**
     * An IOException is printed, and whatever bytes were read are still parsed.
     */
    private static List<String> loadConfigNames(Context context) {
        List<String> configNames = new ArrayList<String>();

        InputStream configFile = context.getResources().openRawResource(R.raw.kt_video_signature_config);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = configFile.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        parseModuleNames(context, baos.toByteArray(), configNames);
        return configNames;
    }

    /**
     * Null when the constructor returned early, either because the raw archive is missing or
     * because the config is "default".
     */
    public View getView() {
        return view;
    }

    /**
     * The context argument is not used. The profile is read when start binds the avatar and when
     * the nickname play animation ends, so set it before start.
     */
    public void setUserProfile(Context context, UserModel userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Read when the bubble's play animation ends, so it can still be changed after start up to
     * that moment.
     */
    public void setBubbleText(String bubbleText) {
        this.bubbleText = bubbleText;
    }

    /**
     * All show messages posted in start() go through hideHandler, so removing them here stops
     * every pending show.
     */
    public void end(boolean ended) {
        // start never resets this flag; calling end(false) clears it while still cancelling and
        // resetting everything.
        this.ended = ended;
        if (hideHandler != null) {
            hideHandler.removeMessages(0);
            hideHandler = null;
        }

        if (restartHandler != null) {
            // Removing the display-time message also keeps scheduleHide from running if
            // displayTime has not yet passed.
            restartHandler.removeMessages(0);
            restartHandler = null;
        }

        // reset needs setAnimations to have run, which the setup methods do for every element;
        // before start the map is empty.
        for (String e : elements.keySet()) {
            elements.get(e).reset();
        }

        // Clears the avatar and background images; the next start binds them again.
        if (view != null) {
            KTMaskableImageView portraitView = (KTMaskableImageView) view.findViewById(R.id.signature_portrait);
            portraitView.setImageBitmap(null);

            ImageView portraitBeforeView = (ImageView) view.findViewById(R.id.signature_portrait_before);
            portraitBeforeView.setImageBitmap(null);

            ImageView nicknameBackground = (ImageView) view.findViewById(R.id.signature_nickname_ground);
            nicknameBackground.setImageBitmap(null);

            ImageView bubbleBackground = (ImageView) view.findViewById(R.id.signature_bubble_ground);
            bubbleBackground.setImageBitmap(null);

        }
    }

    public Bitmap getPortraitBeforeBitmap() {
        return portraitBeforeBitmap;
    }

    public Bitmap getPortraitMaskBitmap() {
        return portraitMaskBitmap;
    }

    /**
     * Does nothing when the archive was not loaded. Calling it twice sets up the elements again
     * and replaces the hideHandler field.
     */
    public void start(Context context) {
        if (view != null) {
            setupViews(context);

            hideHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    ((SignatureElement) msg.obj).show();
                    return false;
                }
            });

            for (final String e : elements.keySet()) {
                final SignatureElement element = elements.get(e);
                // Despite the variable name, the delay is the module's playTime, counted from this
                // call.
                int hideTime = elementTimings.get(e).playTime;

                // The element travels in msg.obj, so one handler can show every element and end
                // can drop them all with removeMessages(0).
                hideHandler.sendMessageDelayed(hideHandler.obtainMessage(0, element), hideTime);
            }

            // 展示时间结束后开始隐藏各元素的Handler
            restartHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    // 开始隐藏
                    scheduleHide();
                    return false;
                }
            });

            // displayTime counts from this call, the same origin as the show delays.
            restartHandler.sendEmptyMessageDelayed(0, displayTime);
        }
    }

    /**
     * One animated part of the overlay. name is its timing key, view is what it shows and hides,
     * and its two animations are supplied later by setAnimations.
     */
    static class SignatureElement {

        String name;
        Animation playAnimation;
        Animation hideAnimation;
        View view;

        /**
         * The manager argument is not stored.
         */
        public SignatureElement(String name, SignatureManager manager, View view) {
            this.name = name;
            this.view = view;
        }

        /**
         * Stops any running animation and hides the view; the subclasses in the setup methods also
         * clear their image or text.
         */
        void reset() {
            playAnimation.reset();
            hideAnimation.reset();
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }

        void setAnimations(Animation play, Animation hide) {
            this.playAnimation = play;
            this.hideAnimation = hide;
        }

        void attach(SignatureManager manager) {

        }

        void show() {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(playAnimation);
        }

        /**
         * Each call replaces the previous listener, and the view becomes GONE only when the hide
         * animation finishes.
         */
        void hide() {

            // 消失动画
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    view.setVisibility(View.GONE);
                }
            });

            view.startAnimation(hideAnimation);
        }

        /**
         * Both values are Handler delays in milliseconds: playTime counts from start, and hideTime
         * counts from when scheduleHide runs.
         */
        static class PlayHideTiming {

            int playTime;
            int hideTime;
        }
    }

    public Bitmap getNicknameBackgroundBitmap() {
        return nicknameBackgroundBitmap;
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * The config name doubles as the Identifiable id, so instances with the same config name share
     * an id.
     */
    @Override
    public String getId() {
        return configName;
    }
}
