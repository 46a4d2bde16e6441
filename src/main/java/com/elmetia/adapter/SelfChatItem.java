/*
 * Fills one chat row from the chat_me layout with a KTChatMessage: createHolder caches the row's
 * views, bindData picks the text, image, voice or session-tip views by message type, and the
 * status picks the progress bar or the resend icon. Taps and long presses on the row's views send
 * action codes through notifyAction, while onAction takes updates back: merged data, send-error
 * toasts, stopping voice playback, rebinding a row and toggling the date. Voice playback is held
 * in two places, the message's playing flag and the AnimationDrawable taken from the voice icon,
 * and the drawable exists only after bindVoiceHolder has run.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.session.ChatSession;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.chat.ui.ChatController;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.TouchListener;

/**
 * Self chat item.
 */
@SuppressLint("NewApi")
public  class SelfChatItem extends ListItem {
	/**
	 * Child views of one row, filled once by createHolder so that bindData does not look them up
	 * again on each bind.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView dateText; 
		KTEmojiText messageText;
		LinearLayout voiceLayout, imageLoadingBar;
		RelativeLayout imageBox; 
		ImageView voiceIcon,messageImage,resendIcon;
		FrameLayout voiceTag;
		ProgressBar sendingBar;
		TextView voiceTimeText, tipText;
		
		LinearLayout textBox;
		FrameLayout voiceButton;
	}
	
	/**
	 * Makes bindData show the date line; set by the constructor and flipped by action codes 4 and
	 * 5, and the change shows on the next bind.
	 */
	private boolean showSending;
	
	/**
	 * Holds the time since the last voice tap, not a clock time.
	 */
	private long lastVoiceClickTime;
	/**
	 * Null until bindVoiceHolder runs; while null, setVoicePlaying and startVoiceAnimation leave
	 * the drawable alone.
	 */
	private AnimationDrawable voiceAnimation;
	
	/**
	 * Only voice messages set this and voiceWidthPerSecond; for other types both stay 0.
	 */
	private float minVoiceWidth;
	
	private float voiceWidthPerSecond;
	
	private float voiceWidth;
	private boolean active=true; 
	
	private boolean pending = false;
	
	int viewType = 11;
	
	public SelfChatItem(ActionListener listener, KTChatMessage dataItem, boolean showSendingBar){
		layoutId = R.layout.lanvotec_adapter_item_chat_me;
		setActionListener(listener);
		showSending = showSendingBar;
		data = dataItem;
		imageBinder = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
		
		if( dataItem.type == 1 ){
			// the voice bubble grows linearly from the minimum width up to the full width at 60 seconds
			float contentWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_content_width);
			minVoiceWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_content_min_width);
			voiceWidthPerSecond = (contentWidth - minVoiceWidth) / 60;
			// Example: content width 200 px and minimum 80 px give 2 px per second, so a 15 s clip
			// gets 80 + 15 * 2 = 110 px.
			voiceWidth = minVoiceWidth + ((KTChatMessage)data).media.getDuration() * voiceWidthPerSecond;
		}
	}
	
	/**
	 * Each call replaces voiceAnimation with the icon's new drawable, and setVoicePlaying then
	 * leaves it stopped on frame 0 even when the message is playing; callers restart it with
	 * startVoiceAnimation.
	 */
	private void bindVoiceHolder(ViewHolder holder){
		holder.voiceIcon.setImageResource( R.drawable.lanvotec_chat_me_voicing_anim );
		voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
		
		setVoicePlaying( ((KTChatMessage)data).playing );
	}
	
	/**
	 * Writes the flag but always stops the drawable and rewinds it to frame 0, so passing true
	 * only records state; startVoiceAnimation is the one place that starts the drawable.
	 */
	private void setVoicePlaying(boolean playing){
		((KTChatMessage)data).playing = playing;
		
		if( voiceAnimation != null ){
			voiceAnimation.stop();
			voiceAnimation.selectDrawable(0);
		}
	}
	
	private void resizeImageMessage(ViewHolder holder){

		// inJustDecodeBounds makes decodeFile read only the width and height, without loading
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
     
		BitmapFactory.decodeFile( ((KTChatMessage)data).media.localPath,options);
     
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
     
		int limiteSize = SysUtils.dipToPx(AppContext.getContext(), 160);
		// One params object is set on both the image and its loading overlay, so the overlay
		// always matches the image size.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)holder.messageImage.getLayoutParams();
     
		// The 160 test compares raw pixels, while limiteSize is 160 dp turned into pixels.
		if (imageWidth > imageHeight)
		{
			if(imageWidth > 160)
			{
				layoutParams.width = limiteSize;
				// Landscape example: 800x400 gives width = limit and height = limit / 2.0, half
				// the limit.
				layoutParams.height = (int)(limiteSize / ((float)imageWidth / (float)imageHeight));
				holder.messageImage.setLayoutParams(layoutParams);
				holder.imageLoadingBar.setLayoutParams(layoutParams);
				return;
			}
		}
		else if(imageWidth < imageHeight)
		{
			if(imageHeight > 160)
			{
				// Portrait example: 300x600 gives width = limit / 2.0 and height = limit.
				layoutParams.width = (int)(limiteSize / ((float)imageHeight / (float)imageWidth));
				layoutParams.height = limiteSize;
				holder.messageImage.setLayoutParams(layoutParams);
				holder.imageLoadingBar.setLayoutParams(layoutParams);
				return;
			}
		}
     
		// Reached by square images and by images within 160 px on their long side: a square larger
		// than 160 becomes limit by limit, and a small image such as 100x60 keeps its pixel size
		// read as dp.
		if(imageWidth > 160)
		{
			layoutParams.width = limiteSize;
			layoutParams.height = limiteSize;
		}
		else
		{
			layoutParams.width = SysUtils.dipToPx(AppContext.getContext(), imageWidth);
			layoutParams.height = SysUtils.dipToPx(AppContext.getContext(), imageHeight);
		}
		holder.messageImage.setLayoutParams(layoutParams);
		holder.imageLoadingBar.setLayoutParams(layoutParams);
	}
	
	/**
	 * The playing flag is set only when a drawable exists, so calling this before bindVoiceHolder
	 * changes nothing.
	 */
	private void startVoiceAnimation(){
		if( voiceAnimation != null ){
			voiceAnimation.start();
			((KTChatMessage)data).playing = true;
		}
	}
	
	@Override
	public void onAction(int what, int arg, Object obj){
		super.onAction(what, arg, obj);
		
		KTChatMessage dataItem = (KTChatMessage)data;
		switch(what){
			case 0 :{
				// update data.
				dataItem.update((KTChatMessage) obj);
				break;
			}
			case 1: {
				// update data.
				dataItem.update( (KTChatMessage) obj);
				// arg carries a result code; codes 403 and 810 share one toast, 805 has its own,
				// and any other code shows nothing.
				switch( arg ){
					case 403:
					case 810:
						Analytics.showToast(R.string.kt_not_in_group);
						return;
					case 805:
						Analytics.showToast(R.string.kt_tip_message_blocked);
						return;
				}
				break;
			}
			case 8:{
				KTChatMessage newMessage = (KTChatMessage) obj;
				break; 
			}
			// Stops only a running animation; setVoicePlaying also clears the message's playing
			// flag.
			case 201:{
				if( voiceAnimation != null )
					if( voiceAnimation.isRunning() )
						setVoicePlaying(false);
				break;
			}
			case 202:{
				// obj must be the row view whose tag is this item's ViewHolder; the rebind passes
				// recycled=false, so the image binder gets true.
				View targetView = (View)obj;
				if(targetView != null && targetView.getTag() instanceof ViewHolder){
					ViewHolder holder = (ViewHolder)targetView.getTag();
					if(holder != null)
						bindData( holder, false );
				}
				break;
			}
			case 4:{
				// Like code 5, this only sets the flag; no rebind happens here.
				showSending = true;
				break;
			}
			case 5:{
				showSending = false;
				break;
			}
		}
	}
	
	@Override
	protected void bindData( Object vh, boolean recycled){
		ViewHolder holder = (ViewHolder)vh;
		KTChatMessage dataItem = (KTChatMessage)data;
		// Type 4 session-tip rows show neither avatar nor date.
		if(dataItem.type != 4 ) {
			String url = null;
			// An empty avatar URL leaves url null, and AvatarLoader is still called with it.
			if(!TextUtils.isEmpty(dataItem.sender.getAvatarUrl())){
				url = Tools.getThumbnailUrl(dataItem.sender.getAvatarUrl(), ImageConfig.avatarSize, ImageConfig.avatarSize);
			}
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setImageBitmap(AvatarLoader.loadAvatar(AppContext.getContext(),url, true, false));
			// date string
			if( showSending && dataItem.time > 0 ){
				holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText( Tools.formatTime(AppContext.getContext(), dataItem.time) );
			}
			else
				holder.dateText.setVisibility(View.GONE);
		}
		else{
			holder.avatar.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.GONE);
		}
		
		if( dataItem.type == 3) {
			holder.voiceTimeText.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE); 
			holder.tipText.setVisibility(View.GONE);
			
			holder.textBox.setVisibility(View.VISIBLE);
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setImageText(dataItem.content);
			holder.imageBox.setVisibility(View.GONE);
			holder.imageLoadingBar.setVisibility(View.GONE);
			// Status 3 shows the spinner, 4 hides both spinner and resend icon, 5 shows the resend
			// icon; any other status leaves the views as the last bind set them.
			switch(dataItem.status){
			case 3:
				if( holder.sendingBar.getVisibility() != View.VISIBLE )
					holder.sendingBar.setVisibility(View.VISIBLE);
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 4:
				holder.sendingBar.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 5:
				holder.sendingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		else if( dataItem.type == 2 ) {
			holder.voiceTimeText.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			
			// Sizing runs before the box is shown so the first layout already uses the scaled
			// size.
			resizeImageMessage( holder);
			holder.imageBox.setVisibility(View.VISIBLE);
			holder.textBox.setVisibility(View.GONE);
			holder.sendingBar.setVisibility(View.GONE);
			// The image comes from the local file at a requested 240x240, not from a remote URL.
			imageBinder.displayImage(dataItem.media.localPath, 240,240,holder.messageImage,!recycled);
			// A new click listener is set on each bind and sends action 2 with this item's data.
			holder.messageImage.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(2, data);
				}
			});
			
			switch(dataItem.status){
			// For images the sending state uses the overlay on the image rather than sendingBar.
			case 3:
				holder.imageLoadingBar.setVisibility(View.VISIBLE);
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 4:
				holder.imageLoadingBar.setVisibility(View.GONE); 
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 5:
				holder.sendingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			
		}
		else if( dataItem.type == 1 ) {
			// bindVoiceHolder always leaves the animation stopped, so a message already marked
			// playing is restarted just below.
			bindVoiceHolder(holder);
			if(!dataItem.playing){
				if( voiceAnimation != null && !voiceAnimation.isRunning() )
					setVoicePlaying(dataItem.playing );
			}else
				startVoiceAnimation();
			
			holder.voiceLayout.setVisibility(View.VISIBLE);
			holder.tipText.setVisibility(View.GONE);
			
			holder.imageBox.setVisibility(View.GONE);
			holder.textBox.setVisibility(View.GONE);
			holder.imageLoadingBar.setVisibility(View.GONE);
			switch(dataItem.status){
			case 3:
				if( holder.sendingBar.getVisibility() != View.VISIBLE )
					holder.sendingBar.setVisibility(View.VISIBLE);
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 4:
				holder.voiceTimeText.setVisibility(View.VISIBLE);
				holder.sendingBar.setVisibility(View.GONE); 
				holder.resendIcon.setVisibility(View.GONE);
				break;
				
			case 5:
				holder.voiceTimeText.setVisibility(View.GONE);
				holder.sendingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			// The duration is shown with a double quote as the seconds mark, for example 15".
			holder.voiceTimeText.setText( dataItem.media.getDuration()+ "\"" );
			
			// Computed again on each bind from the current duration; right gravity keeps the
			// bubble against the avatar side.
			voiceWidth = minVoiceWidth + dataItem.media.getDuration() * voiceWidthPerSecond;
			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)holder.voiceButton.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.width = (int)voiceWidth;
			holder.voiceButton.setLayoutParams(layoutParams);
		}
		 else if(dataItem.type == 4){
				holder.voiceTimeText.setVisibility(View.GONE);
				holder.tipText.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.GONE);
				holder.sendingBar.setVisibility(View.GONE);
				holder.textBox.setVisibility(View.GONE);
				holder.imageBox.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.GONE);
				// The tip needs a ChatSession cached for this message; without one every view in
				// the row stays hidden.
				Object sessionObj = ChatCache.getSession(dataItem);
				if(sessionObj != null && sessionObj instanceof ChatSession){
					ChatSession session = (ChatSession)sessionObj;
					 // The tip is filled in only when the sender created the session. Otherwise
					 // the row stays empty.
					 if (dataItem.sender.getId().equals(session.creatorId)) {
						String tipFormat = AppContext.getContext().getString(R.string.kt_friendship_created_session_for_receiver); 
						String tip = Analytics.format(tipFormat, new Object[]{dataItem.receiver.getNickname()});
						holder.tipText.setVisibility(View.VISIBLE);
						holder.tipText.setText(tip);
					}
				}
		 }
		else {
			// Types other than 1 to 4 show a fixed unsupported-type text.
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(AppContext.getContext().getString(R.string.kt_unsupported_chat_message_type));
			holder.sendingBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected boolean isValidHolder(Object holder) {
		if (holder == null || !(holder instanceof ViewHolder))
			return false;
		return true;
	}
	
	@Override
	protected Object createViewHolder(View view) {
		ViewHolder holder = createHolder(view);
		return holder;
		
	}
	
	@Override
	protected void bindListeners(Object viewHolder) {
		final ViewHolder holder = (ViewHolder) viewHolder;

		holder.textBox.setOnTouchListener(new TouchListener());
		holder.imageBox .setOnTouchListener(new TouchListener());
		holder.voiceTag.setOnTouchListener( new TouchListener());
		
		holder.voiceTag.setOnClickListener( new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// ignore taps within 400 ms of the previous voice tap
					long interval = System.currentTimeMillis() - ChatController.lastTalkTime;
					lastVoiceClickTime = interval;
					if( interval < 400 ){
						return;
					}
					// If no bind has taken the drawable yet, it is taken here before the toggle.
					if(voiceAnimation==null){
						bindVoiceHolder(holder);
					}
					if(voiceAnimation!=null){
						// A running animation means playback: stop it and send 16; otherwise start
						// it and send 15.
						if( voiceAnimation.isRunning() ){
							setVoicePlaying(false);
							notifyAction(16, data);
						}else{
							startVoiceAnimation();
							notifyAction(15, data);
						}
					}
					// Stamped after handling, so even a tap with no drawable restarts the 400 ms
					// window; an ignored tap does not.
					ChatController.lastTalkTime = System.currentTimeMillis(); 
				}
	
			});
		holder.voiceTag.setOnLongClickListener(longClickListener);
		holder.messageImage.setOnLongClickListener(longClickListener);
		holder.imageBox.setOnLongClickListener(longClickListener);
		holder.textBox.setOnLongClickListener(longClickListener);
		holder.resendIcon.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyAction( 7, data);
			}
		});
	}

	/**
	 * Shared by four views and returns true, so a long press is consumed and no click follows it.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			notifyAction(3, data);
			return true;
		}
	};
	
	
	protected ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.dateText = (TextView) view.findViewById(R.id.lanvotec_chat_me_msg_date);
		holder.messageText = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_me_msg_text);
		holder.avatar = (ImageView)view.findViewById(R.id.kt_item_avatar);

		holder.messageImage = (ImageView)view.findViewById(R.id.lanvotec_chat_me_msg_imageview);
		((KTRoundRectImageView)holder.messageImage).setRadius(SysUtils.dipToPx(AppContext.getContext(),5));
		
		holder.resendIcon = (ImageView)view.findViewById(R.id.lanvotec_chat_me_msg_again);
		holder.imageLoadingBar = (LinearLayout)view.findViewById(R.id.lanvotec_chat_me_imageview_loading_bar);
		holder.sendingBar = (ProgressBar)view.findViewById(R.id.lanvotec_chat_me_msg_loading_bar);
		holder.imageBox = (RelativeLayout)view.findViewById(R.id.lanvotec_chat_me_msg_imageview_layout);
		
		holder.textBox = (LinearLayout)view.findViewById(R.id.lanvotec_chat_me_msg_box_text);
		
		holder.voiceLayout = (LinearLayout)view.findViewById(R.id.lanvotec_chat_me_msg_voice_layout);
		holder.voiceButton = (FrameLayout)view.findViewById(R.id.lanvotec_chat_me_msg_voice_button);
		holder.tipText = (TextView) view.findViewById(R.id.lanvotec_chat_me_tip);
		holder.voiceTimeText = (TextView)view.findViewById(R.id.lanvotec_chat_me_msg_voice_time);
		holder.voiceIcon = (ImageView)view.findViewById(R.id.lanvotec_chat_me_msg_voice);
		holder.voiceTag = (FrameLayout)view.findViewById(R.id.lanvotec_chat_me_msg_voice_tag);


		return holder;
	}
	
	
	@Override
	public void release() {
		// Stops the animation and clears the playing flag before the base class releases the item.
		setVoicePlaying(false);
		
		super.release();

	}
}
