/*
 * Runs a one-to-one chat page: it turns chat messages into list rows, sends text, image and
 * hold-to-talk voice messages, and plays voice clips when their rows are tapped. Most changes
 * arrive as named notifications handled in handleNotification. Timer ticks, volume polls and
 * delayed stops are posted as Message codes and handled in handleMessage. The constructor resolves
 * the target and session, onViewCreated finds views, binds listeners and starts both avatar loads,
 * and the first message load waits until both avatar loads report finished. Fields such as
 * isRecording, pendingTalkMessage, sendOnRelease and pendingVoiceMessages carry recording and
 * playback state between the touch handler, the handler messages and the notification branches.
 */
package com.elmetia.chat.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ThreadPool;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.adapter.ChatOtherMessageItem;
import com.elmetia.adapter.SelfChatItem;
import com.elmetia.avatar.PhotoPicker;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.PermissionCallback;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.EmojiInputPanel;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.StringId;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.tools.ScreenshotPicker;
import com.elmetia.tools.ScreenshotUtil;
import com.elmetia.tools.Tools;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list page that receives view clicks through onClickedView, row actions through onItemAction,
 * notifications through handleNotification and handler messages through handleMessage; it keeps
 * shared state across these entry points in the fields below.
 */
@TargetApi(8)
public class ChatController extends ListPage implements ActionListener
{
	/**
	 * Notification names this page reacts to; getEventNames lists each of these constants so
	 * handleNotification can receive them.
	 */
	private static final String	NOTIFICATION_TALK_STOPPED	= "kt.chat.talk.stopped";
	private static final String	NOTIFICATION_TALK_STARTED	= "kt.chat.talk.started";
	private static final String	NOTIFICATION_TALK_START_FAILED	= "kt.chat.talk.start.failed";
	private static final String	NOTIFICATION_MESSAGE_MARK_AS_READ_SUCCESS = "kt.chat.message.markasread.success";
	private static final String	NOTIFICATION_MESSAGE_PLAY_FAILED = "kt.chat.message.play.failed";
	private static final String	NOTIFICATION_MESSAGE_PLAY_STARTED = "kt.chat.message.play.started";
	private static final String	NOTIFICATION_MESSAGE_PLAY_STOPPED = "kt.chat.message.play.stopped";
	private static final String	NOTIFICATION_MESSAGE_PLAY_UPDATED = "kt.chat.message.play.updated";
	private static final String	NOTIFICATION_MESSAGE_STOP_FAILED = "kt.chat.message.play.stop.failed";
	
	// 录音功能相关
	public static long lastTalkTime = 0;
	/**
	 * Static, so every instance shares it. The volume-polling loop started in startRecordingAnim
	 * runs while it stays true, onResume skips its work while it is true, and resetVoiceState
	 * clears it.
	 */
	public static boolean isRecording = false;
	/**
	 * Longest clip in milliseconds (60 000 ms, one minute). It is passed to startTalk as the
	 * limit, divided by 1000 for the tick limit of 60 seconds, and compared with each stopped
	 * clip's duration.
	 */
	long maxVoiceMillis = 60000L;
	
	/**
	 * Created by the first appendItem or appendItems call; before that there are no rows, which is
	 * why most methods test it for null before use.
	 */
	private ItemAdapter messageAdapter;
	
	/**
	 * Codes posted to the page handler and switched on in handleMessage.
	 */
	private static final int	MSG_TALK_TIMEOVER	= 2;
	
	private static final int	MSG_UPDATE_CHART	= 1;
	private static final int	MSG_TALK_TICKED		= 8;
	
	private static final int	MSG_STOP_TALK		= 9;
	private static final int MSG_CANCEL_TALK	= 10;
	private static final int MSG_DISABLE_TALK	= 15;
	
	private static final int MSG_SEND_PICTURE     = 5;
	/**
	 * Seconds counter for the recording timer. It starts at 1 and cancelTalkTimer puts it back to
	 * 1, so the first tick of every recording reports 1.
	 */
	int talkSeconds = 1;
	
	/**
	 * Time of the last voice tap that went on to play; a later tap within 400 ms of it is only
	 * refreshed, not played.
	 */
	private long lastVoiceTime;
	
	private KTChatUser chatUser;
	
	/**
	 * Both flags must be true before the showFooter callbacks load messages; whichever avatar
	 * callback finishes second triggers the load.
	 */
	private boolean selfAvatarReady;
	private boolean targetAvatarReady;
	/**
	 * The only chat type this page sets up; for other types the constructor skips target setup and
	 * initViews hides both layouts.
	 */
	private static final int CHAT_USER = 1;
	private int chatType;
	private KTChatTarget mTarget;
	/**
	 * Set whenever a message is received, sent, failed, marked read or deleted; release posts a
	 * session-changed notification only when it is true.
	 */
	private boolean needsSessionUpdate;
	
	/**
	 * Compared against incoming group info; while it is null the group-only branches are skipped
	 * and tapping a sender opens the profile page.
	 */
	private String groupId;
	
	private ExpressionPanel expressionPanel;
	
	//controls
	ImageView		albumButton;
	ImageView		expressionButton;
	TextView		sendButton;
	ImageView		addButton;
	EditText		messageInput;
	ScrollView		messageScroll;
	ImageView		screenshotButton;
	RelativeLayout messageBox;
	LinearLayout addLayout;
	FrameLayout expressionLayout;
	ImageView		voiceIcon;
	LinearLayout	buttonLayout;
	ImageView		voiceToKeyboardButton;
	ImageView		expressionToKeyboardButton;
	ImageView		addToKeyboardButton;
	TextView		voiceButton;
	/**
	 * Voice messages tapped for playback, in order. The last entry is the one most recently asked
	 * to play; when playback stops, earlier entries are refreshed and dropped.
	 */
	ArrayList<KTChatMessage> pendingVoiceMessages;
	/**
	 * Looked up from the overlay panel by setRecordingOverlay. The release branch of the voice
	 * touch handler does nothing unless it is non-null, and resetVoiceState clears it.
	 */
	View recordingLayer;
	private ChatVolumeView volumeView;
	/**
	 * Background of the voice button, captured on every touch event so the dim filter can be
	 * applied while recording and removed on release; timer ticks also pass it along.
	 */
	Drawable voiceDrawable;
	ColorMatrix colorMatrix;
	
	/**
	 * The timer and its task are created together when recording starts and dropped together by
	 * cancelTalkTimer.
	 */
	private TimerTask talkTimerTask;
	
	private Timer talkTimer;
	
	/**
	 * Set by the activity pause notification and cleared by resume; while true, MSG_STOP_TALK
	 * deletes the pending clip instead of sending it.
	 */
	private boolean isActivityPaused = false;
	
	/**
	 * Only read and cleared in onResume, where a true value gives up audio focus once.
	 */
	private boolean wasPaused;

	/**
	 * Set false while the add, voice or emoji panel takes the place of the keyboard;
	 * updateCloseButton sets it back to true.
	 */
	private boolean textInputEnabled = true;
	
	/**
	 * Watches the window's visible frame to judge whether the soft keyboard is up. When the frame
	 * bottom equals the screen height the keyboard counts as hidden: the list returns to top
	 * stacking and selects the last row. Otherwise a list with five rows or fewer, or with no
	 * adapter yet, stacks from the bottom so those rows sit just above the input area.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			Rect r = new Rect();
			((Activity) getContext()).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
			// Example: on a 1920 px tall screen a frame bottom of 1920 means nothing covers the
			// window; a bottom of 1100 means the lower 820 px are covered.
			if (r.bottom == screenHeight)
			{
				if (listView.isStackFromBottom())
				{
					listView.setStackFromBottom(false);
					if (messageAdapter != null && messageAdapter.getCount() > 0)
					{
						listView.setSelection(messageAdapter.getCount() - 1);
					}
				}
			}
			else
			{
				// A zero-height frame is ignored, so the stacking mode only changes when a real
				// visible area is reported.
				if (r.height() > 0)
				{
					if (messageAdapter == null || (messageAdapter != null && messageAdapter.getCount() <= 5))
						listView.setStackFromBottom(true);
				}
			}
		}
	};
	
	/**
	 * onResume collapses the input panel and calls super.onResume only while this is empty.
	 */
	private String	pendingLoadKey;

	/**
	 * Cleared when the finger is dragged more than 50 px outside the voice button.
	 * sendVoiceMessage then deletes the clip instead of sending it, and always sets this back to
	 * true afterwards.
	 */
	private boolean sendOnRelease = true;
	
	/**
	 * initialValues must hold chatType as an Integer, or the unboxing throws. For CHAT_USER the
	 * close button is hidden, the target is read from initialValues and the session is prepared;
	 * other types leave mTarget null.
	 */
	public ChatController(Context context, Intent intent, HashMap<String, Object> initialValues)
	{
		super(context, intent, initialValues);
		
		chatType = (Integer) initialValues.get("chatType");
		switch (chatType)
		{
			case CHAT_USER:
			{
				this.getPageConfig().hideCloseButton = true;
				mTarget = (KTChatTarget) initialValues.get("target");
				createPageView(context);
			}
		}
	}
	
	/**
	 * Starts two avatar loads, the user's own and the target's, turning empty avatar URLs into
	 * null before the thumbnail URL is built. Each onLoadFinished callback sets its own flag and
	 * checks the other's, so the message load, loading cancel and content display run exactly from
	 * whichever finishes second. Nothing happens when mTarget is null.
	 */
	private void showFooter()
	{
		if (mTarget != null)
		{
			hideLoading();
			String userIconUrl = TextUtils.isEmpty(chatUser.getAvatarUrl()) ? null : Tools.getThumbnailUrl(chatUser.getAvatarUrl(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
			String targetIconUrl = TextUtils.isEmpty(mTarget.getAvatarUrl()) ? null : Tools.getThumbnailUrl(mTarget.getAvatarUrl(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
			AvatarLoader.loadAvatarAsync(getContext(), userIconUrl, new ImageLoadListener()
			{
				@Override
				public void onLoadFailed(String url)
				{
				}
				
				@Override
				public void onLoadFinished(String url, Bitmap bmp)
				{
					// Messages load once both avatar requests have finished, whether they loaded
					// or failed.
					selfAvatarReady = true;
					if (targetAvatarReady)
					{
						KTChat.loadMessages(getContext(), mTarget, false);
						cancelLoading();
						showContentView();
					}
				}
			}, false);
			AvatarLoader.loadAvatarAsync(getContext(), targetIconUrl, new ImageLoadListener()
			{
				@Override
				public void onLoadFailed(String url)
				{
				}
				
				@Override
				public void onLoadFinished(String url, Bitmap bmp)
				{
					targetAvatarReady = true;
					if (selfAvatarReady)
					{
						KTChat.loadMessages(getContext(), mTarget, false);
						cancelLoading();
						showContentView();
					}
				}
			}, false);
		}
	}
	
	/**
	 * Shows the normal chat layout, hides the waiting layout and rebuilds the title bar; it undoes
	 * what showErrorState shows.
	 */
	private void hideFooter()
	{
		cancelLoading();
		showContentView();
		View rootView = this.getView();
		rootView.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.VISIBLE);
		replaceTitleBar();
	}
	

	/**
	 * Attaches the voice button touch handler, the input text watcher and the focus listener, then
	 * starts watching layout. It must run after initViews, since every listener uses the looked-up
	 * views.
	 */
	private void bindListeners()
	{
		
		// Hold-to-talk gesture: press starts recording, dragging more than 50 px off the button
		// arms cancel, and lifting ends it. Returning true keeps the button receiving the rest of
		// the gesture. This listener replaces the one set on the same button in initViews.
		voiceButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				int width = v.getWidth();
				int height = v.getHeight();
				int x = (int) event.getX();
				int y = (int) event.getY();
				voiceDrawable = v.getBackground();
				int action = event.getAction();
				// A fresh matrix is made on every event; startRecordingAnim fills it with the dim
				// values on press.
				colorMatrix = new ColorMatrix();
				
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						// The press time is later compared with the release time so that holds
						// shorter than minVoiceMillis (1000 ms) are cancelled instead of sent.
						pressDownTime = System.currentTimeMillis();

						((TextView)v).setText(AppContext.getContext().getResources().getString(R.string.kt_release_to_send));
						startVoiceRecord(v);
						if (volumeView != null)
							volumeView.setState(0);
						break;
					
					case MotionEvent.ACTION_MOVE:
						// Moves only change state once the overlay has supplied a volume view;
						// each move re-decides send or cancel, so dragging back inside re-arms
						// sending.
						if (volumeView != null)
						{
							// a margin of 50 px around the button still counts as inside
							if (x >= -50 && x <= width + 50 && y>= -50 && y <= height + 50)
							{
								volumeView.setState(0);
								voiceButton.setText(AppContext.getContext().getResources().getString(R.string.kt_release_to_send));
								sendOnRelease = true;
							}
							else
							{
								volumeView.setState(1);
								voiceButton.setText(AppContext.getContext().getResources().getString(R.string.kt_release_to_cancel));
								sendOnRelease = false;
							}
						}
						break;
					
					case MotionEvent.ACTION_OUTSIDE:
					// Outside, up and cancel all end the gesture the same way; the dim filter is
					// removed before the timing check.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(voiceDrawable != null){
							voiceDrawable.setColorFilter(null);
						}						
						v.invalidate();
						
						releaseTime = System.currentTimeMillis();
						
						if (null != recordingLayer)
						{	
							
							// Example: pressed at 10 000 ms and released at 10 600 ms gives 600 <
							// 1000, so MSG_CANCEL_TALK is posted carrying the drawable. A 1500 ms
							// hold stops recording and posts MSG_STOP_TALK with no message object,
							// so handleMessage falls back to pendingTalkMessage.
							if((releaseTime - pressDownTime) < minVoiceMillis){
								final Message msg = new Message();
								msg.what = MSG_CANCEL_TALK;
								msg.obj = voiceDrawable;
								getHandler().sendMessage(msg);
							}
							else {
								
								KTChat.stopTalk(getContext());
								getHandler().sendEmptyMessage(MSG_STOP_TALK);
							}
							
						}
						break;
					default:
						break;
				}
				
				return true;
			}
					
		});
		
		// Swaps the send and add buttons by text length and resets the panels when typing while
		// the add panel is open.
		messageInput.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				if(!textInputEnabled) {
					
				}
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// 需要根据文字的长度改变变换输入方式
				if (addLayout.getVisibility() == View.VISIBLE)
				{

					// Typing while the add panel is visible resets every panel to plain text mode
					// through updateCloseButton.
					updateCloseButton();
				
				} 
				
				// Empty text shows the add button and any text shows send. This runs on every
				// edit, including the clear after a message is sent.
				int size = messageInput.getText().toString().length();
				if(size == 0) {
					sendButton.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
				}
			}
		});
		
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus re-enables touch focus and requests it again, since panel changes
				// may have left the input without focus.
				if(hasFocus) {
					messageInput.setFocusable(true);
					messageInput.setFocusableInTouchMode(true);
					messageInput.requestFocus();
					messageInput.requestFocusFromTouch();
				}
				
			}
		});
		
		
		registerLayoutListener();
		
	}
	
	/**
	 * Adds the listener to the activity content view; release removes the same instance, so the
	 * field must not be replaced between the two calls.
	 */
	private void registerLayoutListener()
	{
		final ViewTreeObserver observer = ((Activity) getContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver();
		observer.addOnGlobalLayoutListener(layoutListener);
	}
	
	/**
	 * Builds a message of type 3 and status 3 from the input, attaches the logged-in user's
	 * nickname and head URL as JSON extra bytes, sends it, clears the input and appends its row
	 * with a forced scroll.
	 */
	private void sendTextMessage()
	{
		setInputBusy(true);
		// 发送消息
		
		String textContent = messageInput.getText().toString();
		// Text over 500 chars is cut to its first 500; a 620-char paste sends chars 0 to 499 and
		// drops the other 120.
		if (textContent.length() > 500)
		{
			textContent = textContent.substring(0, 500);
		}
		
		KTChatMessage message = new KTChatMessage();
		message.content = textContent;
		message.receiver = mTarget;
		message.sender = chatUser;
		message.type = 3;
		message.status = 3;
		JSONObject json = new JSONObject();
		UserModel user = LoginManager.getLoginUser();
		try
		{
			json.putOpt("sender_nickname", user.nickname);
			json.putOpt("sender_headurl", user.headUrl);
			// The extra is the JSON text's bytes in the platform default charset; a JSON failure
			// is only logged and the message is still sent without the extra.
			message.setExtra(json.toString().getBytes());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		KTChat.sendMessage(getContext(), message);

		// Clearing the input fires the text watcher, which hides the send button and shows the add
		// button again.
		messageInput.setText("");
		appendItem(createItem(message), true);
	}
	
	/**
	 * Returns the voice UI to idle: re-enables the overlay, restores the button label, stops the
	 * timer and clears the recording fields. setRecordingOverlay looks volumeView up again, so it
	 * is nulled afterwards; later ticks and volume polls then find null and do nothing.
	 */
	private void resetVoiceState() {
		setRecordingOverlay(true);
		voiceButton.setText(getContext().getResources().getString(R.string.kt_hold_to_record));
		cancelTalkTimer();
		isRecording = false;
		recordingLayer = null;
		pendingTalkMessage = null;
		voiceCancelled = false;
		volumeView = null;
	}
	
	/**
	 * Cancelling the Timer stops further ticks. The counter and the press and release times go
	 * back to their start values so the next recording counts from 1 and times from zero.
	 */
	private void cancelTalkTimer()
	{
		if (talkTimer != null)
		{
			talkTimer.cancel();
			talkTimer = null;
		}
		if(talkTimerTask != null)
		{
			talkTimerTask = null;
		}
		talkSeconds = 1;
		pressDownTime = 0;
		releaseTime = 0;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	private ListItem createItem(KTChatMessage m)
	{
		// A timestamp shows above the first row, or when this message is more than 300 000 ms (5
		// minutes) newer than the current last row. Example: a last row at 720 000 ms and this
		// message at 1 080 000 ms differ by 360 000, so the time shows. A message with time 0 or
		// less shows it only on an empty list.
		boolean showTime = false;
		if (null == messageAdapter || (null != messageAdapter && messageAdapter.getCount() == 0))
		{
			showTime = true;
		}
		else if (m.time > 0)
		{
			KTChatMessage last = (KTChatMessage) ((ListItem) messageAdapter.getItem(messageAdapter.getCount() - 1)).getData();
			if (last != null && m.time - last.time > 300000L)
			{				
				showTime = true;
			} 
		} 
			
		ListItem item;
		// Own messages get self as sender and the target as receiver and use the self row; in a
		// user chat other messages get the target as sender and self as receiver. These roles are
		// written onto the message object itself.
		if (ChatCache.isSelfMessage(m))
		{
			m.sender = chatUser;
			m.receiver = mTarget;
			item = new SelfChatItem(this, m, showTime);			
		}
		else
		{
			switch (chatType)
			{
				case CHAT_USER:{
					m.sender = mTarget;
					m.receiver = chatUser;
					break;
				}
				default:{
					break;
				}
			}
			item = new ChatOtherMessageItem(this, m, showTime);
		}
		
		return item;
	}
	
	private ArrayList<ListItem> createItems(ArrayList<KTChatMessage> messages)
	{
		// A null list is treated as empty and yields an empty result.
		int count = (messages == null) ? 0 : messages.size();
		ArrayList<ListItem> array = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++)
		{
			KTChatMessage m = messages.get(i);
			 // Same five-minute rule as createItem, but measured against the previous message in
			 // this batch rather than the adapter's last row; the first message of a batch always
			 // shows its time.
			 boolean showTime = (i == 0);		
		
			if(!showTime)
			{
				// Example: times 0, 200 000 and 700 000 show headers on items 0 and 2, since only
				// the second gap (500 000) exceeds 300 000.
				if(m.time - messages.get(i-1).time > 300000L)
				{
					showTime = true;
				}
			}
			
			if (ChatCache.isSelfMessage(m))
			{
				m.sender = chatUser;
				m.receiver = mTarget;
				array.add(new SelfChatItem(this, m, showTime));
			}
			else
			{
				switch (chatType)
				{
					case CHAT_USER:{
						m.receiver = chatUser;
						m.sender = mTarget;
						break;
					}
					default:{
						break;
					}
				}
				array.add(new ChatOtherMessageItem(this, m, showTime));				
			}
		}
		
		return array;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	
	private void initViews(View content)
	{
		// Looks up every control from the content view; the listeners and panel methods all assume
		// these fields are set.
		listView = (ListView) content.findViewById(R.id.lanvotec_chat_listview);
		sendButton = (TextView) content.findViewById(R.id.lanvotec_chat_sendbutton);
		// The send and voice buttons each get a TouchListener; bindListeners later replaces the
		// voice button's listener.
		sendButton.setOnTouchListener(new TouchListener());
		addButton = (ImageView) content.findViewById(R.id.lanvotec_chat_addbutton);
		messageInput = (EditText) content.findViewById(R.id.lanvotec_chat_messagetext);
		messageScroll = (ScrollView) content.findViewById(R.id.lanvotec_chat_message_scrollview);
		messageBox = (RelativeLayout)content.findViewById(R.id.lanvotec_chat_messagebox);
		addLayout = (LinearLayout)content.findViewById(R.id.lanvotec_chat_add_layout);
		expressionLayout = (FrameLayout)content.findViewById(R.id.lanvotec_chat_expression_layout);
		voiceIcon = (ImageView)content.findViewById(R.id.lanvotec_chat_voice);
		buttonLayout = (LinearLayout)content.findViewById(R.id.lanvotec_chat_button_layout);
		voiceButton = (TextView) content.findViewById(R.id.lanvotec_chat_voice_button);
		expressionButton = (ImageView) content.findViewById(R.id.lanvotec_chat_expression);
		albumButton = (ImageView) content.findViewById(R.id.lanvotec_chat_album);
		screenshotButton = (ImageView) content.findViewById(R.id.lanvotec_chat_screenshot);
		voiceToKeyboardButton = (ImageView) content.findViewById(R.id.lanvotec_chat_voice_to_keyboard);
		expressionToKeyboardButton = (ImageView) content.findViewById(R.id.lanvotec_chat_expression_to_keyboard);
		addToKeyboardButton = (ImageView) content.findViewById(R.id.lanvotec_chat_addbutton_to_keyboard);
		voiceButton.setOnTouchListener(new TouchListener());
		// When FeatureGate reports these values disabled, the screenshot and album buttons are
		// hidden.
		if (!FeatureGate.isEnabled(2048L))
		{
			screenshotButton.setVisibility(View.GONE);
		}
		if (!FeatureGate.isEnabled(4096L))
		{
			albumButton.setVisibility(View.GONE);
		}
		
		Display d = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		int w = d.getWidth();
		int h = d.getHeight();
		
		// Only on a 3:2 or 2:3 display with a group id set, and only in portrait, does the normal
		// layout get an extra bottom margin. Example: 1920 by 1280 gives exactly 1.5; the test is
		// exact float equality, so 1920 by 1279 does not match.
		if ((((w / (float) h) == 1.5) || (h / (float) w) == 1.5) && (!TextUtils.isEmpty(groupId)))
		{
			RelativeLayout normalRoot = (RelativeLayout) content.findViewById(R.id.lanvotec_chat_normal_layout);
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) normalRoot.getLayoutParams();
			Configuration c = AppContext.getContext().getResources().getConfiguration();
			if (c.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				l.bottomMargin = this.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_guild_margin_bottom);
			}
		}
		
		// Only the user chat type shows the normal layout; any other type starts with both layouts
		// hidden.
		if (chatType == CHAT_USER)
		{
			content.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.GONE);
			content.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.VISIBLE);
		} else
		{
			content.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.GONE);
			content.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.GONE);
		}		
	}
	
	
	/**
	 * Marks the target as current in the cache, starts an empty playback queue, marks the session
	 * read when it has unread messages, and stores the current chat user, which showFooter and the
	 * row builders need. Does nothing when mTarget is null.
	 */
	private void createPageView(Context context)
	{
		if (mTarget != null)
		{
			ChatCache.setCurrentTargetId(mTarget.getId());
			pendingVoiceMessages = new ArrayList<KTChatMessage>();
			if (KTChat.getUnreadCount(context, mTarget) > 0)
			{
				KTChat.markSessionAsRead(getContext(), mTarget);
				needsSessionUpdate = true;
			}
			chatUser = KTChat.getCurrentUser(getContext());
			ChatCache.setChatUser(LoginManager.getLoginUser(), chatUser);
		} 
	}
	
	/**
	 * Order matters: views must be found before listeners are bound, and showFooter runs last
	 * because it reads chatUser and mTarget. The emoji panel is given messageInput so its keys act
	 * on the input.
	 */
	@Override
	protected void onViewCreated(Context context, View content)
	{
		super.onViewCreated(context, content);
		initViews(content);
		
		this.bindListeners();
		
		EmojiInputPanel emoji = new EmojiInputPanel(context, messageInput, 2, 8);
		expressionPanel = new ExpressionPanel(context);
		expressionPanel.push(context, emoji, null, null);
		setSubNavigator(expressionPanel);
		// For a user chat, asks for the target's info; the userinfo success branch copies the
		// blocked flag when the user id matches and rebuilds the title.
		switch (chatType)
		{
			case CHAT_USER:
			{
				KTChat.requestUserInfo(getContext(), (KTChatUser) mTarget);
				break;
			}
		}
		
		showFooter();
	}
	
	/**
	 * Handles the view ids set in onConfigReady. The add, voice and emoji branches call
	 * updateCloseButton first to reset every panel, then show their own panel and set
	 * textInputEnabled to false.
	 */
	@Override
	public void onClickedView(View v)
	{
		int viewId = v.getId();
		final Activity activity = (Activity) AppContext.getContext();
		if (viewId == R.id.lanvotec_chat_addbutton)
		{
			updateCloseButton();
			textInputEnabled = false;
			addToKeyboardButton.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(this.getView());
			// Passing 0 removes the parent-bottom rule, and anchoring above the add panel lets
			// that panel push the input box up instead of covering it.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ABOVE, R.id.lanvotec_chat_add_layout);
			messageBox.setLayoutParams(params);
			addLayout.setVisibility(View.VISIBLE);
			expressionLayout.setVisibility(View.GONE);
		} else if (viewId == R.id.lanvotec_chat_sendbutton)
		{
			// The panel is collapsed before sending, and sendTextMessage reads the input before
			// clearing it.
			collapseInputPanel();
			sendTextMessage();
		}  
		else if (viewId == R.id.lanvotec_chat_album)
		{
			// The album needs writable external storage; without it only a toast is shown.
			if (SysUtils.canWriteExternalStorage(this.getContext()))
			{
				
				updateCloseButton();
				openAlbum(activity, null);
			}
			else
			{
				Analytics.showToast(R.string.kt_sdcard_unavailable);
			}
		}
		else if (viewId == R.id.lanvotec_chat_screenshot)
		{
			// A picked screenshot is previewed first. The page subscribes to the preview-finish
			// notification, whose branch sends lastScreenshotPath as an image. Only the first
			// picked image is used.
			ScreenshotPicker.pick((Activity) this.getContext(), false, new ScreenshotPicker.ScreenshotListener()
			{
				
				@Override
				public void onPicked(byte resultCode, ArrayList<ImageData> imageData)
				{
					if (imageData != null && imageData.get(0) != null)
					{
						NotificationCenter.addObserver(ChatController.this, "kt_image_preview_finish");
						PageUtils.showImagePreview(getContext().getContentResolver(), imageData.get(0).uri);
						lastScreenshotPath = imageData.get(0).path;
					}
				}
			});
			// With a group id set, screenshot previewing is also switched off right after the
			// picker opens.
			if (!TextUtils.isEmpty(groupId))
			{
				ScreenshotUtil.setPreviewing(false);
			}

		}
		else if (viewId == R.id.lanvotec_chat_voice)
		{	
			// Recording needs RECORD_AUDIO. When granted, the text box is swapped for the
			// hold-to-talk button; when denied, a dialog points to the app settings, both texts
			// filled with the app's name.
			Analytics.requestPermission(getContext(), new PermissionCallback(Manifest.permission.RECORD_AUDIO)
			{
				
				@Override
				public void onResult(boolean result, boolean neverAsk)
				{
					if(result) {
						updateCloseButton();
						KeyboardUtils.hideKeyboard(ChatController.this.getView());
						messageScroll.setVisibility(View.GONE);
						voiceButton.setVisibility(View.VISIBLE);
						voiceIcon.setVisibility(View.GONE);
						voiceToKeyboardButton.setVisibility(View.VISIBLE);
						textInputEnabled = false;
					} else {
						Context context = AppContext.getContext();
						String appName = SysUtils.getAppName(context);
						PageUtils.showAppSettingsDialog(context, Analytics.format(context.getString(R.string.kt_allow_record_audio), new Object[] { appName }), Analytics.format(context.getString(R.string.kt_activate_audio), new Object[] { appName }));
					}
				}
			});
		}
		
		else if(viewId == R.id.lanvotec_chat_expression) {
			// The emoji panel view is removed and re-added each time so the container holds only
			// the current panel view, and the message box is anchored above it.
			updateCloseButton();
			expressionButton.setVisibility(View.GONE);
			expressionToKeyboardButton.setVisibility(View.VISIBLE);
			textInputEnabled = false;
			KeyboardUtils.hideKeyboard(this.getView());
			expressionLayout.setVisibility(View.VISIBLE);
			expressionLayout.removeAllViews();
			expressionLayout.addView(expressionPanel.getView());
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ABOVE, R.id.lanvotec_chat_expression_layout);
			messageBox.setLayoutParams(params);
			addLayout.setVisibility(View.GONE);
		} else if(viewId == R.id.lanvotec_chat_voice_to_keyboard || viewId == R.id.lanvotec_chat_expression_to_keyboard || viewId == R.id.lanvotec_chat_addbutton_to_keyboard) {
			updateCloseButton();
			KeyboardUtils.toggleKeyboard(this.getContext());
		}
	}
	
	/**
	 * Single entry point for every subscribed notification, chosen by name. Each branch casts
	 * notification.obj to the type that event carries.
	 */
	@Override
	public void handleNotification(Notification notification)
	{
		// An incoming message is shown only when it belongs to this conversation: for a user
		// receiver the sender must be the current target, for a group receiver the group id must
		// match. Shown messages are marked read at once.
		if (notification.hasName("kt.chat.message.receive_success"))
		{
			needsSessionUpdate = true;
			KTChatMessage m = (KTChatMessage) notification.obj;
			KTChatTarget tar= m.receiver;
			if (tar instanceof KTChatUser)
			{
				if (((KTChatMessage) notification.obj).sender.getId().equals(mTarget.getId()))
				{					
					
					m.sender = mTarget;
					m.receiver = chatUser;

					appendItem(createItem((KTChatMessage) notification.obj), false);
					KTChat.markAsRead(getContext(), m);
					needsSessionUpdate = true;
				}
				Analytics.logEvent("chat");
			} else if (tar instanceof KTChatGroup)
			{
				if (tar.getId().equals(mTarget.getId()))
				{
					appendItem(createItem((KTChatMessage) notification.obj), false);
					KTChat.markAsRead(getContext(), m);
					needsSessionUpdate = true;
				}
			}
		} 
	
		else if (notification.hasName("kt.chat.message.send.success"))
		{
			KTLog.info("KTChatController", "KTChatController.sendMessageSuccess");
			Analytics.logEvent("chat");
			needsSessionUpdate = true;
			KTChatMessage m = (KTChatMessage) notification.obj;
			String tag = m.tag;
			// Finds the row added when the message was sent by its tag, updates it with the
			// result, then checks whether it now needs a timestamp by comparing it with the row
			// before it.
			if(null != messageAdapter){
				ListItem item = messageAdapter.findItem(tag);
				
				if (item != null)
				{
					item.onAction(0, 0, notification.obj);
					int index = messageAdapter.findPosition(m.tag);

					boolean showTime = false;
					// Only positions above 1 are checked. Example: at index 3 the row at 2 is
					// compared, and a gap over 300 000 ms adds the time with action 4.
					if(index > 1)
					{
						KTChatMessage prev = (KTChatMessage) ((ListItem) messageAdapter.getItem(index - 1)).getData();						
						if(null != prev)
						{
							if(m.time - prev.time > 300000L)
								showTime = true;
						}
					}

					if(showTime)
					{
						item.onAction(4, notification.arg1, notification.obj);
					}
					KTLog.info("KTChatController", "KTChatController.refreshItem");
					// Every row state change in this class is followed by action 202, given the
					// row's current on-screen view.
					item.onAction(202, 0,  PageUtils.findViewForItem(listView, item));
				}
			}
		} 
		
		else if (notification.hasName("kt.chat.message.send.failed"))
		{	
			// The failed row gets action 1 with the error code in arg1, then action 202 with its
			// view.
			needsSessionUpdate = true;
			String tag = ((KTChatMessage) notification.obj).tag;
			
			ListItem item = messageAdapter == null ? null : messageAdapter.findItem(tag);
			if (item != null)
			{
				item.onAction(1, notification.arg1, notification.obj);
				item.onAction(202, notification.arg1, PageUtils.findViewForItem(listView, item));
			}
		} 
		else if (notification.hasName("kt.chat.messages.load.success"))
		{
			// Ends the pull-to-refresh spinner before handling the loaded list.
			getPullRefreshView().onRefreshComplete();
			ArrayList<KTChatMessage> arrays = (ArrayList<KTChatMessage>) notification.obj;
			if (arrays != null && !arrays.isEmpty())
			{
				// Own messages refresh the cached chat user and are skipped; other messages get
				// the target as sender in a user chat, and unread ones (status 1) are marked read.
				for(KTChatMessage cm : arrays) {
					if(ChatCache.isSelfMessage(cm)){
						ChatCache.setChatUser( LoginManager.getLoginUser(), (KTChatUser)cm.sender);
						continue;
					} else {
						switch (chatType)
						{
							case CHAT_USER:{
								
								cm.sender = mTarget;
								break;
							}
							default:{
								break;
							}
						}
					}
					if (cm.status == 1)
					{
						KTChat.markAsRead(getContext(), cm);
						needsSessionUpdate = true;
					} 
				}
				
				// When rows already exist, one message per shown row is dropped from the end of
				// the loaded list before inserting. Example: 20 loaded with 12 rows shown leaves
				// the first 8; with 25 rows shown all 20 are removed and nothing is added.
				if (null != messageAdapter && messageAdapter.getCount() > 0)
				{
					int count = messageAdapter.getCount();
					while (count > 0)
					{
						if (arrays.size() != 0)
							arrays.remove(arrays.size() - 1);
						count--;
					}

					setInputBusy(false);
				}
				
				// true inserts at position 0, so the loaded history goes above the rows already
				// shown.
				appendItems(createItems(arrays), true);
			}
		} 
		else if (notification.hasName("kt.chat.messages.load.failed"))
		{
			getPullRefreshView().onRefreshComplete();
		} 
		else if (notification.hasName("kt.chat.messages.get.success"))
		{
			// A get success only triggers a fresh load with the flag false.
			KTChat.loadMessages(getContext(), mTarget, false);
		} 
		
		else if (notification.hasName("kt.chat.messages.download.success"))
		{
			cancelLoading();
			KTChatMessage m = (KTChatMessage) notification.obj;
			// Type 2 opens the image preview; any other type is handled as a voice clip and
			// played.
			if (m.type == 2)
			{
				previewImage(m, false);
			} 
			else 
			{				
				String key = m.messageId;
				// The message id is stored with its time in the timestamp cache when absent and
				// the message is less than 604 800 000 ms (7 days) old; the same check appears in
				// playVoice and the voice tap action.
				JSONObject remindRead = ChatCache.getTimestampCache();
				if(!remindRead.has(key))
					if(System.currentTimeMillis() - m.time < 604800000L)
				{
						try
						{
							remindRead.put(key, m.time);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
				}
				KTChat.playVoiceMessage(getContext(), m);
			}
		} 
		else if (notification.hasName("kt.chat.messages.download.failed"))
		{
			cancelLoading();
		} 
		else if (notification.hasName("kt.chat.user.block.success"))
		{
			// Sets blocked on the target; configureTitleBar reads it to show the blocked title and
			// to drop the block item from the menu.
			cancelLoading();
			KTChatUser u = (KTChatUser) this.mTarget;
			u.blocked = true;
			replaceTitleBar();
		} 
		else if (notification.hasName("kt.chat.user.block.failed"))
		{
			cancelLoading();
			Analytics.showToast(R.string.kt_update_failed);
		} 
		else if (notification.hasName("kt.chat.userinfo.get.success"))
		{
			cancelLoading();
			KTChatUser u = (KTChatUser) notification.obj;

			if (u.userId.equals(((KTChatUser) this.mTarget).userId))
			{				
				((KTChatUser) this.mTarget).blocked = u.blocked;
				replaceTitleBar();
			}
		} 
		else if (notification.hasName("kt.chat.userinfo.get.failed"))
		{
			cancelLoading();
		} 
		else if (notification.hasName("kt.chat.user.logout.success"))
		{			
			// Recording state is cleared before the page moves to the login page.
			resetVoiceState();
			ChatLoginPage chatLoginPage = new ChatLoginPage(getContext(), null, null);
			this.showPageWithAnim(getContext(), chatLoginPage);
		}
		else if (notification.hasName(NOTIFICATION_TALK_STOPPED))
		{
			// The clip's duration picks the path: at or over 60 000 ms it waits in
			// pendingTalkMessage; strictly between 1000 and 60 000 ms it goes to MSG_STOP_TALK in
			// obj and audio focus is released; 1000 ms or less matches neither branch.
			long time = ((KTChatMessage) notification.obj).media.duration;
			if (time >= maxVoiceMillis)
			{		
				pendingTalkMessage = (KTChatMessage) notification.obj;
			}
			else if (time < maxVoiceMillis && time > minVoiceMillis)
			{		
				Message msg = new Message();
				msg.what = MSG_STOP_TALK;
				msg.obj = notification.obj;
				getHandler().sendMessage(msg);	
				
				AudioFocusManager.getInstance().abandonFocus();
			}
		}
		else if (notification.hasName(NOTIFICATION_TALK_STARTED))
		{
			// Takes audio focus and starts a one-second timer that fires at once. Each tick posts
			// MSG_TALK_TICKED with the current second; once talkSeconds passes 60 it posts
			// MSG_TALK_TIMEOVER. The task runs on the Timer thread, so it only posts messages and
			// handleMessage does the view work.
			AudioFocusManager.getInstance().requestFocus();
			talkTimer = new Timer();
			talkTimerTask = new TimerTask()
			{
				
				@Override
				public void run()
				{
					Message msg = new Message();
					// Example: ticks report seconds 1 through 60; after the sixtieth, talkSeconds
					// is 61, so every later tick posts time-over.
					if (talkSeconds > maxVoiceMillis / 1000)
					{
						msg.what = MSG_TALK_TIMEOVER;
					}
					else
					{
						msg.what = MSG_TALK_TICKED;
						msg.arg1 = talkSeconds;
						msg.obj = voiceDrawable;
					}
					getHandler().sendMessage(msg);
					talkSeconds++;
				}					
			};
			
			talkTimer.schedule(talkTimerTask, 0, 1000);
		}
		else if (notification.hasName(NOTIFICATION_TALK_START_FAILED))
		{
			// A failed start gives up focus, shows a toast, stops the recorder and returns the
			// voice UI to idle.
			AudioFocusManager.getInstance().abandonFocus();
			Analytics.showToast(getContext().getResources().getString(R.string.kt_unable_to_record));
			KTChat.stopTalk(getContext());
			resetVoiceState();
		}
		else if (notification.hasName(NOTIFICATION_MESSAGE_PLAY_FAILED))
		{	
			// The failed clip's row is refreshed and it leaves the playback queue; if that throws,
			// the whole queue is emptied.
			AudioFocusManager.getInstance().abandonFocus();	
			try
			{
				refreshItem((KTChatMessage) notification.obj);
				pendingVoiceMessages.remove(notification.obj);
			}
			catch (Exception e)
			{
				pendingVoiceMessages.clear();
				e.printStackTrace();
			}
		}
		else if (notification.hasName(NOTIFICATION_MESSAGE_PLAY_STARTED))
		{
			AudioFocusManager.getInstance().requestFocus();
		}
		else if (notification.hasName(NOTIFICATION_MESSAGE_PLAY_STOPPED))
		{

			// With several queued, all but the last are refreshed and the queue is cut down to the
			// last one; with one, it is removed and refreshed. Example: a queue of A, B, C
			// refreshes A and B and leaves only C.
			if(pendingVoiceMessages.size() > 1) {
				for (int i = 0; i < pendingVoiceMessages.size(); i++) {
					if ((pendingVoiceMessages.size() - 1) != i) {
						refreshItem(pendingVoiceMessages.get(i));
					}
				}
				KTChatMessage currentMessage = pendingVoiceMessages.get(pendingVoiceMessages.size() - 1);
				pendingVoiceMessages.clear();
				pendingVoiceMessages.add(currentMessage);
			} else if(pendingVoiceMessages.size() == 1) {
				 refreshItem(pendingVoiceMessages.remove(0));
			}
			AudioFocusManager.getInstance().abandonFocus();
		}
		else if(notification.hasName(NOTIFICATION_MESSAGE_PLAY_UPDATED) || notification.hasName(NOTIFICATION_MESSAGE_STOP_FAILED))
		{
			// nothing to do for these events
		}
		else if (notification.hasName("kt.chat.talk.stop.failed"))
		{
			// A failed stop stops the recorder, deletes the clip and gives up focus.
			KTChatMessage m = (KTChatMessage) notification.obj;
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), m);
			AudioFocusManager.getInstance().abandonFocus();
		}
		else if(notification.hasName(NOTIFICATION_MESSAGE_MARK_AS_READ_SUCCESS))
		{
			// Only messages of type 1 are set to status 2 here, then their rows get action 102 and
			// a redraw.
			if (null != messageAdapter)
			{	
				KTChatMessage m = (KTChatMessage) notification.obj;
				if (m != null && m.type == 1)
				{
					m.status = 2;
					String tag = m.tag;
					ListItem item = messageAdapter.findItem(tag);
					if (item != null)
					{
						item.onAction(102, 0, notification.obj);
						item.onAction(202, 0, 
								PageUtils.findViewForItem(listView, item));
					}
				}
				
			}
		}
		
		else if (notification.hasName("kt.chat.talk.stop.time.over"))
		{
			KTChatMessage m = (KTChatMessage) notification.obj;
			
			
			// The clip is held here and sent by the next MSG_STOP_TALK that has no message object.
			pendingTalkMessage = m;
		}
		else if (notification.hasName("kt.activity.pause"))
		{
			// Pausing stops playback; a recording still pending when MSG_STOP_TALK arrives is then
			// deleted instead of sent.
			isActivityPaused = true;
			
			KTChat.stopPlaying(getContext());
		}
		else if (notification.hasName("kt.activity.resume"))
		{
			isActivityPaused = false;
		}
		else if (notification.hasName("kt.chat.groupinfo.request.success"))
		{
			KTChatGroup g = (KTChatGroup) notification.obj;

			// When the group matches groupId it becomes the target, the guild logout notification
			// is subscribed, the session is prepared, the avatars load and the normal layout is
			// shown.
			if ((groupId != null) && TextUtils.equals(g.getId(), groupId))
			{
				mTarget = g;
				NotificationCenter.addObserver(this, "kt.indle.guild.user.logout");
				createPageView(getContext());
				showFooter();
				hideFooter();
			}
		} else if (notification.hasName("kt.chat.groupinfo.request.failed"))
		{
			KTChatGroup g = (KTChatGroup) notification.obj;
			if ((groupId != null) && TextUtils.equals(g.getId(), groupId))
			{
				showErrorState(getContext().getResources().getString(R.string.kt_tip_chat_service_issue));
			}
		} 
		else if(notification.hasName("kt.indle.guild.user.logout")){
			showErrorState(getContext().getResources().getString(R.string.kt_tip_chat_service_issue));
		} 
		else if (notification.hasName("kt_image_preview_finish"))
		{
			// Sends the screenshot picked in the screenshot branch, using the path stored when it
			// was picked.
			sendImageMessage(lastScreenshotPath);
		}
		
	}
	
	/**
	 * Handles action codes raised by rows, with data carrying the row's message or, for the emoji
	 * code, a StringId.
	 */
	@Override
	public void onItemAction(final ListItem item, int action, Object data)
	{
		StringId id;
		switch (action)
		{
			case 103:
			{
				KTChatMessage message = (KTChatMessage)data;
				String userId = null;
				userId = message.sender.getId();

				// A sender's profile opens only while groupId is null and the sender id is not
				// empty.
				if(groupId == null && !TextUtils.isEmpty(userId))
				{
					HashMap<String, Object> extras = new HashMap<String, Object>();
					UserModel u = new UserModel();
					
					u.userId = userId;

					extras.put("mode", u);
					UserProfilePage userProfilePage = new UserProfilePage(this.getContext(), null, extras);
					this.pushPage(userProfilePage);
				}		
					
				break;
			}
			case 2:
			case 100:
				previewImage((KTChatMessage) data, true);
				break;
			case 3:
			case 101:
				showItemMenu(data, item);
				break;
			case 7:
			{
				// Popup for a row whose send failed. Delete stops playback, deletes the message
				// and removes its row. Resend removes the row and sends again; messages not of
				// type 1 are also deleted from storage and lose their id and tag first, so they go
				// out as new messages, while type 1 keeps both.
				final KTChatMessage message = (KTChatMessage) data;
				
				final PopupMenuHelper.PopupMenuOptions pop = new PopupMenuHelper.PopupMenuOptions();
				
				pop.menuResId = R.menu.lanvotec_menu_chatitems_sent_failed;
				View target = PageUtils.findViewForItem(listView, item);
				View warning = target.findViewById(R.id.lanvotec_chat_me_msg_again);
				pop.anchorView = warning;
				pop.gravity = Gravity.TOP | Gravity.RIGHT;
				pop.itemStyle = new ActionMenu.ActionMenuListener()
				{
					
					@Override
					public void onMenuOpened(ActionMenu menu)
					{	
					}
					
					@Override
					public void onMenuItemClick(ActionMenu menu, MenuItem menuItem)
					{
						int menuItemId = menuItem.getItemId();
						
						if (menuItemId == R.id.lanvotec_menuitem_chatitems_failed_delete)
						{
							KTChat.stopPlaying(getContext());
							KTChat.deleteMessage(getContext(), message);							
							messageAdapter.removeItem(item);
							needsSessionUpdate = true;
						} 
						else if (menuItemId == R.id.lanvotec_menuitem_chatitems_failed_send_repeat)
						{
							if (message.type != 1)
							{
								KTChat.deleteMessage(getContext(), message);
							}
							messageAdapter.removeItem(message.tag);
							
							if (message.type != 1) 
							{
								message.messageId = null;
								message.tag = null;
							}
							appendItem(createItem(message), true);
							KTChat.sendMessage(getContext(), message);
							
						}
						
						// The adapter is refreshed after either choice, as long as the list view
						// exists.
						if (null != listView)
						{
							messageAdapter.refresh();
						}
						
					}
				};
				
				this.showPopupMenu(pop);			
				break;
			}
			case 15:
				{
					// Queues the tapped message. If another is already queued, playback stops; a
					// tap less than 400 ms after the last accepted one only refreshes this row and
					// does not play. Example: taps at 0 ms and 250 ms give 250 < 400, so the
					// second is only refreshed.
					final KTChatMessage m = (KTChatMessage) data;
					long pressTime = System.currentTimeMillis() - lastVoiceTime;
					pendingVoiceMessages.add(m);
					
					if (pendingVoiceMessages.size() > 1)
					{
						KTChat.stopPlaying(getContext());
						if(pressTime < 400)
						{
							refreshItem(m);
							break;
						}
					}
					
					lastVoiceTime = System.currentTimeMillis();
					
					final KTChatMessage message = pendingVoiceMessages.get(pendingVoiceMessages.size() - 1);
					String userId = message.sender.getId();
					final String selfId = LoginManager.getLoginUser().getId();
					// The user's own clips play on a pool thread after playDelayMillis (200 ms)
					// without any media state check.
					if (selfId.equals(userId))
					{
						ThreadPool.getExecutor().execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(playDelayMillis);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								KTChat.playVoiceMessage(getContext(), message);
							}
						});
						break;
					}
					int status = message.media.state;
					int read = message.media.stateReady;
					
					
					// Other clips go through playVoice when their media state equals the ready
					// state, and are marked read if still unread (status 1).
					if (status == read)
					{				
						
						playVoice(message, true);
						if(message.status == 1){
							KTChat.markAsRead(AppContext.getContext(), message);
							needsSessionUpdate = true;
						}
						break;
					}
					int downloading = message.media.stateDownloading;
					// While downloading, a pool thread waits 200 ms, records the timestamp like
					// the other paths, then asks to play.
					if (status == downloading)
					{
						ThreadPool.getExecutor().execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(playDelayMillis);
									JSONObject remindRead = ChatCache.getTimestampCache();
									String key = message.messageId;
									if(!remindRead.has(key))
										if(System.currentTimeMillis() - message.time < 604800000L)
										{
												remindRead.put(key, message.time);
										}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								KTChat.playVoiceMessage(getContext(), message);
							}
						});
					}

					break;
				}
				case 16:
				{
					// Stops playback and empties the queue only when lastVoiceTime is above 400.
					if(lastVoiceTime > 400) {
						KTChat.stopPlaying(getContext());
						pendingVoiceMessages.clear();
					}
					
					break;
				}
			case 1000:
				id = (StringId) data;
				// Emoji panel keys are routed to handleEmojiInput.
				this.handleEmojiInput(id);
				break;
		}
		
		
	}
	
	/**
	 * Sets the layout, page name and page-view tracking, and lists the ids whose clicks
	 * onClickedView handles.
	 */
	@Override
	protected void onConfigReady(PageConfig config)
	{
		super.onConfigReady(config);
		
		config.layoutRes = R.layout.lanvotec_chat_layout;
		config.pageName = "chat";
		config.trackPageView = true;
		
		config.clickableIds = new int[] {R.id.lanvotec_chat_addbutton, R.id.lanvotec_chat_sendbutton,  R.id.lanvotec_chat_album, R.id.lanvotec_chat_screenshot, 
				R.id.lanvotec_chat_voice_to_keyboard, R.id.lanvotec_chat_expression_to_keyboard, R.id.lanvotec_chat_addbutton_to_keyboard, R.id.lanvotec_chat_voice, R.id.lanvotec_chat_expression };
	}
	
	@Override
	protected String[] getEventNames()
	{
		// The group info names handled in handleNotification are not in this list; the guild
		// logout and preview-finish names are added with addObserver instead.
		return new String[] { "kt.chat.message.receive_success", "kt.chat.message.receive_failed",
				"kt.chat.message.send.success", "kt.chat.message.send.failed",
				"kt.chat.messages.get.success", "kt.chat.messages.get.failed",
				"kt.chat.messages.download.success", "kt.chat.messages.download.failed",
				"kt.chat.user.block.success", "kt.chat.user.block.failed",
				"kt.chat.userinfo.get.success", "kt.chat.userinfo.get.failed",
				"kt.chat.messages.load.success", "kt.chat.messages.load.failed",
				"kt.chat.user.logout.success", 
				NOTIFICATION_TALK_STARTED, NOTIFICATION_TALK_STOPPED, NOTIFICATION_TALK_START_FAILED,
				"kt.chat.talk.stop.failed", NOTIFICATION_MESSAGE_PLAY_FAILED,
				NOTIFICATION_MESSAGE_PLAY_STARTED, NOTIFICATION_MESSAGE_PLAY_STOPPED, NOTIFICATION_MESSAGE_PLAY_UPDATED, NOTIFICATION_MESSAGE_STOP_FAILED, NOTIFICATION_MESSAGE_MARK_AS_READ_SUCCESS,
				"kt.chat.talk.stop.time.over", "kt.activity.pause", "kt.activity.resume" };
	

	}
	
	/**
	 * Set when a screenshot is picked and read when its preview finishes.
	 */
	private String lastScreenshotPath;

	/**
	 * Uses the android.text ClipboardManager; empty text is skipped, and text must not be null.
	 */
	protected void copyToClipboard(String text)
	{
		if (text.length() > 0)
		{
			Context context = AppContext.getContext();
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}
	
	/**
	 * Adds one row. Without forceScroll it scrolls only if the last row was already visible, so a
	 * reader scrolled up is not pulled down by incoming messages. Example: with 30 rows and
	 * position 20 last visible, the new row is added without scrolling. The first call creates and
	 * attaches the adapter.
	 */
	private void appendItem(ListItem item, boolean forceScroll)
	{
		boolean scrollToBottom = true;
		if (listView != null)
		{
			if (!forceScroll && listView.getLastVisiblePosition() != (messageAdapter == null ? 0 : messageAdapter.getCount() - 1))
			{
				scrollToBottom = false;
			}
			
			if (null == messageAdapter)
			{
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				items.add(item);
				messageAdapter = new ItemAdapter(getContext(), listView, items);
				listView.setAdapter(messageAdapter);
				messageAdapter.refresh();
			} else
			{
				messageAdapter.addItem(item);
				messageAdapter.refresh();
			}
			
			if (scrollToBottom)
			{
				listView.setSelection(messageAdapter.getCount() - 1);
				listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * Captures whether the list is at the bottom before changing it; with data true the rows go in
	 * at the top as history, otherwise they are added at the end. The first call creates the
	 * adapter and selects the last row.
	 */
	private void appendItems(ArrayList<ListItem> items, boolean data)
	{
		if (listView != null)
		{
			boolean isScrolledToBottom = listView.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
			if (isScrolledToBottom)
			{
				listView.setSelection(messageAdapter.getCount() - 1);
				listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
			
			if (null == messageAdapter)
			{				
				messageAdapter = new ItemAdapter(getContext(), listView, items);
				listView.setAdapter(messageAdapter);
				messageAdapter.refresh();
				listView.setSelection(messageAdapter.getCount() - 1);
			} else
			{
				if (data)
				{					
					messageAdapter.insertItems(items, 0);
				} else
				{
					messageAdapter.addItems(items);
				}
				messageAdapter.refresh();
			}
			
		}
	}
	
	/**
	 * Finds the row by the message's tag and updates it with action 201, then action 202 with its
	 * view; no matching row means nothing happens.
	 */
	private void refreshItem(KTChatMessage m)
	{
		if (m != null && null != messageAdapter)
		{
			String tag = m.tag;
			
			ListItem item = messageAdapter.findItem(tag);
			if(item != null)
			{
				item.onAction(201, 0, m);
				View v = PageUtils.findViewForItem(listView, item);
				item.onAction(202, 0, v);	
			}
		}
	}
	
	/**
	 * Prefers localPath, then filePath. An existing file is played on a pool thread after 200 ms,
	 * recording the message time first; a missing file is downloaded only when isGroup is true.
	 * When both paths are empty nothing happens.
	 */
	private void playVoice(final KTChatMessage m, final boolean isGroup)
	{
		String path = m.media.localPath;
		if (TextUtils.isEmpty(path))
		{
			path = m.media.filePath;
		}
		
		if (!TextUtils.isEmpty(path))
		{
			if ((new File(path)).exists())
			{
				ThreadPool.getExecutor().execute(new Runnable()
				{					
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						String key = m.messageId;
						JSONObject remindRead = ChatCache.getTimestampCache();
						if(!remindRead.has(key))
							if(System.currentTimeMillis() - m.time < 604800000L)
						{
								try
								{
									remindRead.put(key, m.time);
								} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						
						KTChat.playVoiceMessage(getContext(), m);
					}
				});
			}
			else if (isGroup)
			{
				this.hideLoading();
				KTChat.downloadMedia(getContext(), m);
			}
		}
	}
	
	/**
	 * Prefers filePath then localPath, the opposite order to playVoice. An existing file opens the
	 * single-image gallery in preview mode; otherwise the media is downloaded when isGroup is
	 * true.
	 */
	private void previewImage(KTChatMessage m, boolean isGroup)
	{
		String path = m.media.filePath;
		if (TextUtils.isEmpty(path))
		{
			path = m.media.localPath;
		}
		if (!TextUtils.isEmpty(path))
		{
			if ((new File(path)).exists())
			{
				ImageData i = new ImageData();
				i.path = path;
				Intent intent = new Intent();
				HashMap<String, Object> extras = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				extras.put("image_single_url", i);
				PageUtils.showImageGallery(intent, extras, this);
			} else if (isGroup)
			{
				this.hideLoading();
				KTChat.downloadMedia(getContext(), m);
			}
		}
	}
	
	/**
	 * Blocks only after the user confirms the dialog, whose text carries the target's nickname;
	 * the target must be a KTChatUser.
	 */
	private void confirmBlock(final KTChatTarget target)
	{
		final String p = Analytics.format(AppContext.getContext().getString(R.string.kt_warning_block_chatuser), new Object[] { target.getNickname() });
			
		Context context = this.getContext();
		String title = AppContext.getContext().getString(R.string.kt_block_chat);
		DialogUtils.showDialog(context, title, p, R.string.kt_confirm, R.string.kt_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				KTChat.blockUser(getContext(), (KTChatUser) target);
				
			}
		}, true);

	}
	
	/**
	 * Casts mTarget to KTChatUser, so it only fits user chats; createTitleBar calls it only for
	 * CHAT_USER.
	 */
	private void configureTitleBar(TitleBarFactory.TitleBarOptions options)
	{
		if (((KTChatUser) mTarget).blocked)
		{
			options.title = Analytics.format(AppContext.getContext().getString(R.string.kt_pattern_blocked_user), new Object[] { mTarget.getNickname() });
		} 
		else
		{
			options.title = mTarget.getNickname();
		}
		
		options.showBackButton = true;
		
		// The more button hides the keyboard and opens a menu anchored at the title bar's right
		// edge; the block item is removed once the user is blocked.
		options.addButton(R.drawable.lanvotec_more, new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				KeyboardUtils.hideKeyboard(ChatController.this.getView());
				final Activity activity = (Activity) AppContext.getContext();				
				MenuInflater inflater = activity.getMenuInflater();				
				Menu m = new PopupMenu(activity);				
				inflater.inflate(R.menu.lanvotec_menu_chatusers, m);
				KTChatUser user = (KTChatUser) mTarget;
				if (user.blocked)
				{
					m.removeItem(R.id.lanvotec_menuitem_chatuser_block_chat);
				}
				
				PopupMenuHelper.PopupMenuOptions optionsMenu = new PopupMenuHelper.PopupMenuOptions();
				optionsMenu.anchorView = getTitleBar();
				optionsMenu.offsetX = optionsMenu.anchorView.getWidth();
				optionsMenu.itemStyle = new ActionMenu.ActionMenuListener()
				{					
					@Override
					public void onMenuOpened(ActionMenu menu)
					{
					}
					
					@Override
					public void onMenuItemClick(ActionMenu menu, MenuItem menuItem)
					{			
						KTChat.stopPlaying(getContext());						
						int itemId = menuItem.getItemId();
						if (itemId == R.id.lanvotec_menuitem_chatuser_profile)
						{
							Context context = AppContext.getContext();
							UserModel user = new UserModel();
							user.userId= mTarget.getId();
							HashMap<String, Object> extras = new HashMap<String, Object>();
							extras.put("mode", user);
							UserProfilePage profilePage = new UserProfilePage(context, null, extras);
							// The profile page and the menu only open while the page is not
							// loading.
							if (!isLoading())
							{
								showPageWithAnim(context, profilePage);
							}
						} else if (itemId == R.id.lanvotec_menuitem_chatuser_block_chat)
						{
							confirmBlock(mTarget);
						}						
					}
				};
				
				optionsMenu.menu = m;
				
				if (!ChatController.this.isLoading())
					ChatController.this.showPopupMenu(optionsMenu);
			}
		});
	}
	
	/**
	 * Handles emoji panel keys: delete removes one or two chars before the cursor, dummy or empty
	 * keys do nothing, and any other value is converted and inserted at the cursor.
	 */
	private void handleEmojiInput(StringId id)
	{
		KeyboardUtils.hideKeyboard(messageInput);
		int cursorStart = messageInput.getSelectionStart();
		String value = id.value;
		if ("delete".equals(value))
		{
			String emojiText = messageInput.getText().toString();
			if (cursorStart > 0)
			{
				String textFront = emojiText.substring(cursorStart - 1, cursorStart);
				
				String textBeforeFront = null;
				if (cursorStart >= 2)
				{
					textBeforeFront = emojiText.substring(cursorStart - 2, cursorStart);
				}
				
				// an emoji may take two chars, so check the two chars before the cursor
				Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
						Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
				
				Matcher textFrontS = emoji.matcher(textFront);
				// If the char before the cursor is not an emoji on its own, the two chars before
				// it are tested as one emoji. Example: with text "hi" and the cursor at 2, "i" and
				// "hi" both fail, so only "i" is deleted; a two-char emoji before the cursor is
				// deleted whole.
				if (!textFrontS.find() && textBeforeFront != null)
				{
					Matcher textBeforeFrontS = emoji.matcher(textBeforeFront);
					if (textBeforeFrontS.matches())
					{
						messageInput.getText().delete(cursorStart - 2, cursorStart);
					} else
					{
						messageInput.getText().delete(cursorStart - 1, cursorStart);
					}
				}

				else
				{
					messageInput.getText().delete(cursorStart - 1, cursorStart);
				}
			}
		} else if ("dummy".equals(value) || TextUtils.isEmpty(value))
		{
			// placeholder keys insert nothing
		} else
		{
			CharSequence emoji = EmojiHelper.convert(getContext(), (CharSequence) value);
			messageInput.getText().insert(cursorStart, emoji);
		}
	}
	
	/**
	 * Long-press menu for a row. Copy is offered only for type 3, the type sendTextMessage
	 * creates. The menu is centred on the row by offsets of half its width and minus half its
	 * height.
	 */
	private void showItemMenu(Object data, final ListItem item)
	{
		final KTChatMessage message = (KTChatMessage) data;
		final Activity activity = (Activity) AppContext.getContext();		
		MenuInflater inflater = activity.getMenuInflater();				
		Menu m = new PopupMenu(activity);				
		inflater.inflate(R.menu.lanvotec_menu_chatitems, m);
		if (message.type != 3)
		{
			m.removeItem(R.id.lanvotec_menuitem_chatitems_copy);
		}
		PopupMenuHelper.PopupMenuOptions optionsMenu = new PopupMenuHelper.PopupMenuOptions();
		optionsMenu.menu = m;
		View test = PageUtils.findViewForItem(listView, item);
		optionsMenu.anchorView = test;
		optionsMenu.gravity = Gravity.CENTER_HORIZONTAL;
		optionsMenu.offsetX = test.getWidth() / 2;
		optionsMenu.offsetY = -test.getHeight() / 2;
		optionsMenu.itemStyle = new ActionMenu.ActionMenuListener()
		{
			
			@Override
			public void onMenuOpened(ActionMenu a)
			{
			}
			
			@Override
			public void onMenuItemClick(ActionMenu a, MenuItem m)
			{
				
				if (m.getItemId() == R.id.lanvotec_menuitem_chatitems_copy)
				{
					copyToClipboard(message.content);
				} else if (m.getItemId() == R.id.lanvotec_menuitem_chatitems_delete)
				{
					KTChat.stopPlaying(getContext());
					KTChat.deleteMessage(getContext(), message);
					
					if (null != listView)
					{
						messageAdapter.removeItem(item);
						messageAdapter.refresh();
					
					}
					// Deleting a message that is not the user's own also removes its id from the
					// timestamp cache.
					if(!ChatCache.isSelfMessage(message))
					{					
						JSONObject remindRead = ChatCache.getTimestampCache();
						String key = message.messageId;
						if(remindRead.has(key))
							{
								
								remindRead.remove(key);
							}
					}					
				}
			}
		};
		
		this.showPopupMenu(optionsMenu);
	}
	
	/**
	 * Hides the normal layout and shows the waiting layout; the error text is shown only when msg
	 * is not empty.
	 */
	private void showErrorState(String msg)
	{
		cancelLoading();
		showContentView();
 		View rootView = this.getView();
		rootView.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.lanvotec_chat_waiting_layout).setVisibility(View.VISIBLE);
		TextView t = (TextView) rootView.findViewById(R.id.lanvotec_chat_error_text);
		if(TextUtils.isEmpty(msg)) {
			t.setVisibility(View.GONE);
		} else {
			t.setVisibility(View.VISIBLE);
			t.setText(msg);
		}
	}
	
	/**
	 * Set on a short-press cancel; a clip carried by a later MSG_STOP_TALK is not sent while it is
	 * true, and resetVoiceState clears it.
	 */
	private boolean voiceCancelled = false;
	KTChatMessage pendingTalkMessage;
	private int minVoiceMillis = 1000;
	/**
	 * When sending is armed, appends the row, attaches the sender extra, sends, then updates the
	 * row with action 8 and a redraw. When cancel was armed by dragging out, the recorder stops
	 * and the clip is deleted. Either way sendOnRelease is re-armed.
	 */
	private void sendVoiceMessage(KTChatMessage message)
	{
		if (sendOnRelease)
		{	
			appendItem(createItem(message), true);
			JSONObject json = new JSONObject();
			UserModel user = LoginManager.getLoginUser();
			try
			{
				
				json.putOpt("sender_nickname", user.nickname);
				json.putOpt("sender_headurl", user.headUrl);
				message.setExtra(json.toString().getBytes());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			KTChat.sendMessage(getContext(), message);		
			
			String tag = message.tag;
			if(null != messageAdapter){
				ListItem item = messageAdapter.findItem(tag);
					if(item != null)
					{
						item.onAction(8, 0, message);
						View v = PageUtils.findViewForItem(listView, item);
						item.onAction(202, 0, v);
					}  
				
			}
		}
		else
		{
			KTChat.stopTalk(getContext());
			KTChat.deleteMessage(getContext(), message);
		}
		sendOnRelease = true;
	}
					
	private long pressDownTime = 0;
	private long releaseTime = 0;

	/**
	 * Dims the voice button, posts MSG_DISABLE_TALK so startTalk runs on the handler thread, and
	 * starts a pool loop posting MSG_UPDATE_CHART every 60 ms while isRecording is true, about 16
	 * volume updates a second.
	 */
	public void startRecordingAnim(View v)
	{
		setDimMatrix(colorMatrix, 0.3888889f);
		final Drawable d = voiceDrawable;
		if (d != null)
		{						
			d.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}				
		v.invalidate();
		getHandler().sendEmptyMessage(
				MSG_DISABLE_TALK);
		
		
		ThreadPool.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				while (isRecording)
				{					
					try
					{
						getHandler().sendEmptyMessage(
								MSG_UPDATE_CHART);
						Thread.sleep(60);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}					
				}
			}		
			
		});
	}
	
	/**
	 * Keeps each RGB scale at 1 and adds offset b to each channel, leaving alpha alone. With
	 * 0.3888889, b = (0.5 - 0.5 × 1.3888889) × 255 ≈ -49.6, so each channel loses about 50 of 255.
	 */
	private void setDimMatrix(ColorMatrix matrix, float brightness)
	{
		float b = (0.5f - 0.5f * (1.0f + brightness)) * 255f;
		matrix.set(new float[] { 1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0, });
	}
	
	/**
	 * Sends each image that has a path as its own image message; a null list sends nothing.
	 */
	private void sendImages(ArrayList<ImageData> images)
	{
		if (images != null)
		{
			for (ImageData image : images)
			{				
				if (image.path != null)
				{					
					sendImageMessage(image.path);
				}				
			}
		}		
	}
	
	/**
	 * Opens the photo picker limited to one image. The picker returns results by messaging this
	 * main-looper Handler, whose callback collapses the input panel and sends the images.
	 */
	public void openAlbum(Activity activity, String currentTag)
	{	
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("imageMaxCount", 1);
		Handler messageRequestListener = new Handler(Looper.getMainLooper(), new Handler.Callback()
		{	
			@Override
			public boolean handleMessage(Message msg)
			{
				@SuppressWarnings("unchecked")
				ArrayList<ImageData> images = (ArrayList<ImageData>) msg.obj;
				collapseInputPanel();
				if (images != null)
				{	
					sendImages(images);
				}		
				return false;
			}
		});
		
		extras.put("photoRequestListener", messageRequestListener);
		PhotoPicker picker = new PhotoPicker(AppContext.getContext(), null, extras);
		pushPage(picker);
	}
	
	/**
	 * Runs on the handler thread for codes posted by the timer, the volume loop, the touch handler
	 * and the notification branches; every message is then passed on to the superclass.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Time-over pins the volume view's time display at 60 seconds.
			case MSG_TALK_TIMEOVER:
				if(volumeView != null)
					volumeView.setInputTime((int)(maxVoiceMillis / 1000));
				break;
			case MSG_SEND_PICTURE:
			{
				String path = (String) msg.obj;
				sendImageMessage(path);
				break;
			}	

			case MSG_TALK_TICKED:
				
				int counter = msg.arg1;
				if (volumeView != null)
				   {
					   volumeView.setInputTime(counter);
					   
				   }
				break;
			
			case MSG_UPDATE_CHART:
				if (volumeView != null)
				{
					int volume = KTChat.getInputVolume(getContext());
					volumeView.setInputVolume(volume);
				}				
				break;
			case MSG_STOP_TALK:
			{
				// With no microphone available the clip is discarded: the one in obj if present,
				// else pendingTalkMessage, whose path also gives up focus.
				if(!SysUtils.isMicrophoneAvailable(AppContext.getContext()))
				 {				
					 Analytics.showToast(R.string.kt_failed_to_record);
					 if(msg.obj != null){
						 KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);					 
					 }
					 else{
						 KTChat.deleteMessage(getContext(), pendingTalkMessage);
						 AudioFocusManager.getInstance().abandonFocus();
					 }
					 resetVoiceState();
					 break;
				 }
				 // If the activity paused mid-recording, the clip is discarded instead of sent,
				 // and the pause flag is consumed once a clip is at hand.
				 if(isActivityPaused)
				 {
					 // Example: a stop message without obj and with no pending clip keeps the
					 // pause flag true; with either, the flag is cleared after that clip is
					 // deleted.
					 isActivityPaused = msg.obj == null && pendingTalkMessage == null;
					 if(msg.obj != null){
						 KTChat.deleteMessage(getContext(), (KTChatMessage) msg.obj);					 
					 }
					 else{
						 KTChat.deleteMessage(getContext(), pendingTalkMessage);
						 AudioFocusManager.getInstance().abandonFocus();
					 }
					 
					 resetVoiceState();
				 }
				else
				{
					// A clip carried in obj is sent unless a cancel set voiceCancelled; otherwise
					// a pending clip is sent and focus released. resetVoiceState follows either
					// way.
					if(msg.obj != null)
					{
						if(!voiceCancelled){						
							sendVoiceMessage((KTChatMessage) msg.obj);
						}
					}
					else if(pendingTalkMessage != null)
					{						
						sendVoiceMessage(pendingTalkMessage);
						AudioFocusManager.getInstance().abandonFocus();
					}						
					resetVoiceState();
				}				
				break;
			}		
			case MSG_DISABLE_TALK:
				KTChat.startTalk(getContext(), mTarget, 0, true, (int)maxVoiceMillis);
				break;
			// Stops the recorder, shows the cancel state on the volume view, and posts
			// MSG_STOP_TALK 2000 ms later, which resets the voice UI.
			case MSG_CANCEL_TALK:
			{
				KTChat.stopTalk(this.getContext());
				if (volumeView != null)
				   {
					voiceCancelled = true;
					volumeView.setState(2);
					volumeView.setInputTime(2);
					Drawable d = (Drawable) msg.obj;
					Message stop = new Message();
					stop.what = MSG_STOP_TALK;
					getHandler().sendMessageDelayed(stop,2000 );
					
				   }
				break;
			}
		}		
		return super.handleMessage(msg);
	}
	
	@Override
	protected View createTitleBar(Context context)
	{
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		// Only a user chat adds title, back button and more button; other types get default
		// options.
		switch (chatType)
		{
			case CHAT_USER:
			{
				configureTitleBar(options);
				break;
			}
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}
	
	@Override
	protected boolean isFullScreen()
	{
		return false;
	}
	
	/**
	 * Stops playback, clears the current target, closes the session, tells listeners when the
	 * session changed, then removes the layout listener before the superclass releases the page.
	 */
	@Override
	public void release(Context context)
	{
		KTChat.stopPlaying(getContext());
		ChatCache.setCurrentTargetId(null);
		KTChat.closeSession(context, this.mTarget);
		if(needsSessionUpdate) {
			Notification n = new Notification("kt.chat.session.content.changed");
			n.obj = mTarget;
			NotificationCenter.post(n);
		}
		
		final ViewTreeObserver observer = ((Activity) getContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver();
		observer.removeGlobalOnLayoutListener(layoutListener);
		super.release(context);
	}

	/**
	 * flag false blocks the close button and tab indicators and shows both recording layers; true
	 * restores them. It also looks up recordingLayer and volumeView from the panel, so both stay
	 * null when the panel is absent.
	 */
	public void setRecordingOverlay(boolean flag) {
		View fullView = OverlayController.getPanelView();
		
		if (null != fullView)
		{
			fullView.findViewById(R.id.kt_close).setClickable(flag);
			ViewGroup tabPageIndicatorParentView = (ViewGroup) fullView.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
			int childCount = tabPageIndicatorParentView.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				tabPageIndicatorParentView.getChildAt(i).setClickable(flag);
			}
			View cannotClickLayer = fullView.findViewById(R.id.lanvotec_chat_cannot_click_layer_overlay);
			recordingLayer = fullView.findViewById(R.id.lanvotec_chat_cannot_click_layer);
			if (null != recordingLayer)
			{
				if (flag)
				{
					recordingLayer.setVisibility(View.GONE);
					cannotClickLayer.setVisibility(View.GONE);
				} else
				{
					recordingLayer.setVisibility(View.VISIBLE);
					cannotClickLayer.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) recordingLayer.findViewById(R.id.lanvotec_chat_recording_view);
				
			}
		}
	}
	
	/**
	 * -1 equals RelativeLayout.TRUE, anchoring the message box to the parent bottom again before
	 * the emoji panel is hidden.
	 */
	public void hideExpressionPanel()
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		messageBox.setLayoutParams(layoutParams);
		expressionLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the input area to plain text mode: the text box, voice and emoji icons and add button
	 * show, all back-to-keyboard buttons and the send button hide, and the add and emoji panels
	 * close.
	 */
	public void updateCloseButton()
	{
		textInputEnabled = true;
		messageScroll.setVisibility(View.VISIBLE);
		messageInput.setFocusable(true);
		messageInput.setFocusableInTouchMode(true);
		messageInput.requestFocus();
		voiceToKeyboardButton.setVisibility(View.GONE);
		expressionToKeyboardButton.setVisibility(View.GONE);
		addToKeyboardButton.setVisibility(View.GONE);
		voiceButton.setVisibility(View.GONE);
		voiceIcon.setVisibility(View.VISIBLE);
		expressionButton.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		collapseInputPanel();
		hideExpressionPanel();
	}
	
	@Override
	public void onResume(Context context)
	{
		// Nothing happens while recording, so a resume mid-gesture does not collapse panels or run
		// the superclass resume.
		if (!isRecording)
		{
			
			if(wasPaused)
			{
				wasPaused = false;
				AudioFocusManager.getInstance().abandonFocus();
			}
			
			if (TextUtils.isEmpty(pendingLoadKey))
			{
				collapseInputPanel();
				super.onResume(context);
			}
		}
	}
	@Override
	protected void updateStatusBarMargin()
	{
	
	}
	/**
	 * Pull-to-refresh hides the keyboard and loads messages with the flag true, unlike the first
	 * load, which passes false.
	 */
	@Override
	public void onReset()
	{
		KTLog.debug("KTChatController", "TopicList refresh...");
		super.onReset();
		KeyboardUtils.hideKeyboard(this.getView());
		KTChat.loadMessages(getContext(), mTarget, true);
	}

	/**
	 * Builds a message of type 2 and status 3 with the path as both local and file path; any text
	 * in the input becomes its content and the input is cleared.
	 */
	private void sendImageMessage(String path)
	{
		setInputBusy(true);
		String content = messageInput.getText().toString();

		
		KTChatMessage message = new KTChatMessage();
		message.content = content;
		message.receiver = mTarget;
		message.sender = chatUser;
		message.type = 2;
		message.status = 3;
		JSONObject json = new JSONObject();
		UserModel user = LoginManager.getLoginUser();
		try
		{
			
			json.putOpt("sender_nickname", user.nickname);
			json.putOpt("sender_headurl", user.headUrl);
			message.setExtra(json.toString().getBytes());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		KTChatMedia media = new KTChatMedia();
		media.localPath = path;
		media.filePath = path;
		message.media = media;
		KTChat.sendMessage(getContext(), message);		
		messageInput.setText("");
		appendItem(createItem(message), true);
		
	}

	/**
	 * Acts only while the emoji panel is hidden: the message box returns to the parent bottom and
	 * the add panel hides; otherwise the box stays above the emoji panel.
	 */
	public void collapseInputPanel()
	{
		if(expressionLayout.getVisibility() == View.GONE)
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageBox.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			messageBox.setLayoutParams(layoutParams);
			addLayout.setVisibility(View.GONE);
		}
	}

	private void setInputBusy(boolean input)
	{

		
	}

	private int playDelayMillis = 200;
	
	/**
	 * Called on press of the voice button. Without a microphone it shows a toast and resets;
	 * otherwise it marks recording, stops any playback, blocks the overlay and starts the dim and
	 * volume updates.
	 */
	@SuppressLint("NewApi")
	public void startVoiceRecord(View v)
	{
		if(!SysUtils.isMicrophoneAvailable(AppContext.getContext()))
		 {				
			 Analytics.showToast(R.string.kt_failed_to_record);
			 resetVoiceState();
		 }
		else {
			isRecording = true;
			KTChat.stopPlaying(getContext());
			setRecordingOverlay(false);
			startRecordingAnim(v);
			
		}
	}
	
}
