/*
 * Adapts the Vungle video SDK to the BaseADAgent interface; only video ads are handled, and the
 * splash, interstitial, banner and offer-wall methods do nothing. loadAdSource starts the SDK with
 * the app id and registers one listener. loadVideo records each ADParam in a map by id. The
 * listener then moves the recorded params between loading states as playability changes, and
 * closes opened ones when an ad ends. openVideo plays only when the SDK reports a playable ad.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.util.Log;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Map;

public class VungleAgent extends BaseADAgent 
{
	private static final String TAG = "VungleAgent";
	public static final String AGENTNAME = "vungle";
	String mAppid = "";
	
	public VungleAgent() {
		super();
	}
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Params keyed by getId(); a second loadVideo with the same id replaces the earlier param.
	 */
	private HashMap<Integer,ADParam> mVideoAdParamMap = new HashMap<Integer,ADParam>();
	
	
	private final EventListener vungleDefaultListener = new EventListener() {
        @Deprecated
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        
        }

		@Override
		public void onAdEnd(boolean flag,boolean flag1) {			
			Log.i(TAG, "onAdEnd  flag =   " + flag); 
			// Holds the id of the first opened ad found; it stays -1 when none is opened, so
			// nothing is removed.
			int findmax = -1;
			boolean isset = true;
			// Close every opened ad; only the first one is reported, as a success when the ad finished or a failure otherwise
			for(Map.Entry<Integer,ADParam> item  : mVideoAdParamMap.entrySet()) 
	        {
				ADParam ad = item.getValue();
				if(ad!=null &&  ad.getStatus() == ADParam.ADItemStaus_Opened)
				{
					ad.setStatusClosed();	
					if(isset)
					{
						isset =false;
						findmax = ad.getId();
						if(flag)
						{
							ad.openSuccess();
						}
						else
						{
							ad.openFail();
						}
					}
				}
				
	        }
			if(findmax>=0)
			{
				// Only the first opened ad's entry leaves the map when the ad ends; other
				// closed ads stay keyed by id until a later loadVideo with the same id replaces
				// them.
				mVideoAdParamMap.remove(findmax);
			}
		}

		@Override
		public void onAdStart() {
			
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
            Log.d(TAG, "This is a default eventlistener.");
			 // Playable true promotes Loading or LoadUnknow params to LoadSuccess; false demotes
			 // Loading or LoadSuccess back to Loading, e.g. a loaded param waits again after the
			 // SDK loses its ad. Opened and closed params are untouched either way.
			 for(Map.Entry<Integer,ADParam> item  : mVideoAdParamMap.entrySet()) 
		        {
					ADParam ad = item.getValue();
					if(ad !=null)
					{
						if(isAdPlayable)
						{
							if(ad.getStatus() ==ADParam.ADItemStaus_Loading  || ad.getStatus() ==  ADParam.ADItemStaus_LoadUnknow)
							{
								ad.setStatusLoadSuccess();
							}
						}
						else
						{
							if(ad.getStatus() ==ADParam.ADItemStaus_Loading  || ad.getStatus() == ADParam.ADItemStaus_LoadSuccess)
							{
								ad.setStatusLoading();
							}
						}
					}
					
		        }
		}

		@Override
		public void onAdUnavailable(String reason) {
			Log.i(TAG, "onAdUnavailable: " + reason); 
		}
		
    };
	
	
	@Override
	public boolean init(Activity activity) 
	{
		super.init(activity);
		// Reports init finished at once; the SDK itself is started later, in loadAdSource.
		onInitFinish();
		return true;
	}

	@Override
	public void loadAdSource( ADSourceParam param) {
		mAppid = param.getAppId();
		vunglePub.init(mActivity, mAppid);
		vunglePub.setEventListeners(vungleDefaultListener);
	}
	
	@Override
	public void loadVideo(ADParam param) {
		// Stored even when not yet playable, so a later onAdPlayableChanged(true) can mark it
		// loaded.
		mVideoAdParamMap.put(param.getId(), param);
		  if (vunglePub.isAdPlayable()) 
		  {
			  param.setStatusLoadSuccess();
	          
	     }
	}
	

	
	
	@Override
	public void openVideo( ADParam param) {
		 if (vunglePub.isAdPlayable()) 
		 {
			 // Set before playAd so onAdEnd finds this param among the opened entries and reports
			 // its result.
			 param.setStatusOpened();
			 vunglePub.playAd();
		 }
		 else
		 {
			 // Fails synchronously here; no listener callback follows for this param.
			 param.setStatusClosed();
			 param.openFail();
		 }
	}

	@Override
	public void closeVideo( ADParam param) {
	}

	@Override
	public void loadSplash(ADParam param) {
	}

	@Override
	public void openSplash(ADParam param) {

	}

	@Override
	public void loadIntersitial( ADParam param) {

	}

	@Override
	public void openIntersitial( ADParam param) {

	}

	@Override
	public void closeIntersitial( ADParam param) {
	}

	@Override
	public void loadBanner( ADParam param) {

	}

	@Override
	public void openBanner( ADParam param) {

	}

	@Override
	public void closeBanner( ADParam param) {
	}

	
	@Override
	public void loadOfferWall(ADParam param) {

	}

	
	@Override
	public void openOfferWall( ADParam param) {
		
	}

	
	@Override
	public String getAgentName() {
		return AGENTNAME;
	}
	
	@Override
	public void onPause(Activity activity) {
		vunglePub.onPause();
	}
	@Override
	public void onResume(Activity activity) {
		vunglePub.onResume();
	}

	
	@Override
	public void onDestroy(Activity activity) 
	{
		// Only detaches the listener; map entries and SDK state are left as they are.
		vunglePub.clearEventListeners();

	}
}
