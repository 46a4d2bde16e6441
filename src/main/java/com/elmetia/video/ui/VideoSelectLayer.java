/*
 * Provides an overlay for the video player with a back button and a confirm button over a preview
 * of one video. bind must run before clicks do anything: it wires both buttons to the hosting page
 * and stores the video that the confirm button posts as the object of a "kt_video_selected_ok"
 * notification. setVisible animates the top menu in or out, and hides the root only after the exit
 * animation ends.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

public class VideoSelectLayer implements VideoPlayerLayer.Layer{

	/**
	 * Inflated once in the constructor with no parent; the player layer takes it from getView.
	 */
	private View rootView;
	private VideoModel selectedVideo;
	
	public VideoSelectLayer(){
		rootView = View.inflate(AppContext.getContext(), R.layout.kt_video_layer_for_selecter, null);
	}
	
	/**
	 * Both listeners ignore clicks while the page is loading; back pops the page from its default
	 * navigator.
	 */
	private void bindButtons(View root, final BasePage page){
		final Context aContext = AppContext.getContext();
		View backView = root.findViewById(R.id.kt_video_layer_selecter_back);
		
		backView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!page.isLoading()){
					page.getDefaultNavigator().popPage(aContext);
				}
			}
		});
		
		final ImageView okView = (ImageView) root.findViewById(R.id.kt_video_layer_selecter_ok);
		okView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!page.isLoading()){
					// selectedVideo is read at click time, so a later bind changes which video is
					// posted.
					okView.setSelected(true);
					
					Notification notification = new Notification("kt_video_selected_ok");
					notification.obj = selectedVideo;
					NotificationCenter.post(notification);
					
				}
			}
		});
	}
	
	@Override
	public View getView() {
		return rootView;
	}

	/**
	 * Only VISIBLE and GONE are handled; any other value does nothing.
	 */
	@Override
	public void setVisible(int visible) {
		View topMenuLayout = rootView.findViewById(R.id.kt_video_top_selecter_layout);
		switch (visible) {
		case View.VISIBLE:
			Animation l_pushDownIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_show);
			topMenuLayout.startAnimation(l_pushDownIn);
			rootView.setVisibility(View.VISIBLE);
			break;

		case View.GONE:
			Animation l_pushDownOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_close);
			// The root stays visible until the close animation ends, so the animation can be seen.
			l_pushDownOut.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					rootView.setVisibility(View.GONE);
				}
			});
			topMenuLayout.startAnimation(l_pushDownOut);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void bind(BasePage page, VideoModel video) {
		// Each call sets new listeners that replace those from any earlier bind.
		bindButtons(rootView, page);
		this.selectedVideo = video;
	}

}
