/*
 * Sends the same analytics calls to Facebook App Events. init resolves an app id, activates the
 * app and creates the AppEventsLogger stored in appEventsLogger. The event methods then log
 * through that logger, most of them with a Bundle of values. appEventsLogger is assigned only in
 * init, so calling any of those methods first throws NullPointerException. The payment methods
 * also log a purchase in CNY and pass the pay type through normalizeChannel. onResume and onPause
 * hand the activity to static AppEventsLogger methods, and setAccount reuses setUserId.
 */
package com.melleTo.Agents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.melleTo.BaseTJAgent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class FacebookAgent extends BaseTJAgent
{
    /**
     * Null until init runs; every instance-level log call goes through it.
     */
    private AppEventsLogger appEventsLogger;
    /**
     * Starts empty; init fills it from the FBApplicationId meta-data or, failing that, from the
     * facebook_app_id string resource.
     */
    private String appId = "";

    @Override
    public void onActivityResult( Activity act, int requestCode, int resultCode, Intent data ) {
        //回调支持
    }

    @Override
    public void onExit()
    {
        
    }

    /**
     * Maps a pay type into 1..99: 1..29 become 21..49, 100..149 become 50..99, and anything else
     * becomes 1. For example, 5 gives 25, 120 gives 70, and 0 or 35 give 1.
     */
    private static int normalizeChannel(int channel)
    {
        int outChannel = 1;
        if ((channel < 1) || (channel > 29))
        {
            if ((channel >= 100) && (channel < 150))
            {
                outChannel = 50 + channel - 100;
            }
        }
        else
        {
            outChannel = 20 + channel;
        }
        // A final guard that keeps the result inside 1..99 whatever the branches above produced.
        if ((outChannel <= 0) || (outChannel >= 100))
        {
            outChannel = 1;
        }
        return outChannel;
    }

    @Override
    public void onEventWithLabel( Context contex, String eventId, String label )
    {
        Bundle bundle = new Bundle();
        // The label is sent as the string parameter "VALUE".
        bundle.putString("VALUE", label );

        appEventsLogger.logEvent( eventId, bundle );
    }

    @Override
    public void onEvent( Context contex, String eventId )
    {
        appEventsLogger.logEvent( eventId );
    }

    @Override
    public void onEventWithMap( Context contex, String eventName, HashMap<String, String> eventInfo )
    {
        Bundle bundle = new Bundle();
        // Each entry is copied as a string parameter; a null map throws NullPointerException at
        // entrySet.
        for( Map.Entry<String, String> entry : eventInfo.entrySet() )
        {
            bundle.putString( entry.getKey(), entry.getValue() );
        }

        appEventsLogger.logEvent( eventName, bundle );
    }

    @Override
    public void onEventWithDuration( Context contex, String eventName, HashMap<String, String> eventInfo, int duration )
    {
        Bundle bundle = new Bundle();
        for( Map.Entry<String, String> entry : eventInfo.entrySet() )
        {
            bundle.putString( entry.getKey(), entry.getValue() );
        }

        // Added after the copy, so an eventInfo entry that is itself named "duration" is replaced
        // by this int.
        bundle.putInt("duration", duration);

        appEventsLogger.logEvent( eventName, bundle );
    }

    @Override
    public void setUserId( String userId )
    {
        // Goes through the static AppEventsLogger.b rather than appEventsLogger.
        AppEventsLogger.b( userId );
    }



    @Override
    public void startLevel( String level )
    {
        // Start, finish and fail events carry the same LEVEL key and differ only in their event
        // name.
        Bundle bundle = new Bundle();
        bundle.putString( "LEVEL", level );

        //通知游戏开始
        appEventsLogger.logEvent( "START_LEVEL", bundle );
    }

    @Override
    public void finishLevel( String level, String score )
    {
        Bundle bundle = new Bundle();
        bundle.putString( "LEVEL", level );

        //通知游戏通关
        appEventsLogger.logEvent( "FINISH_LEVEL", bundle );
    }

    @Override
    public void failLevel( String level, String score )
    {
        Bundle bundle = new Bundle();
        bundle.putString( "LEVEL", level );

        //通知游戏失败
        appEventsLogger.logEvent( "FAIL_LEVEL", bundle );
    }

    @Override
    public void buyItem( String itemID, int itemCount, double itemPrice )
    {
        Bundle bundle = new Bundle();
        bundle.putString("BUY_ITEM", itemID);
        bundle.putInt("BUY_NUM", itemCount);
        bundle.putDouble("BUY_PRICE", itemPrice);

        // Item purchases are logged under the custom name WB_BUY with BUY_ITEM, BUY_NUM and
        // BUY_PRICE.
        appEventsLogger.logEvent( "WB_BUY", bundle);
    }

    @Override
    public void useItem( String itemString, int reason, double payResult )
    {
        Bundle bundle = new Bundle();
        bundle.putString( "USE_ITEM", itemString );
        bundle.putInt( "USE_NUM", reason );
        bundle.putDouble( "USE_PRICE", payResult );

        appEventsLogger.logEvent( "WB_USE", bundle );
    }

    @Override
    public void bonusItem( String itemString, int reason, double payResult, int trigger )
    {
         Bundle bundle = new Bundle();
         bundle.putString( "BONUS_ITEM", itemString );
         bundle.putInt( "BONUS_NUM", reason );
         bundle.putDouble( "BONUS_PRICE", payResult );
         bundle.putInt( "BONUS_TRIGGER", trigger );

         // Item bonuses are logged as WB_BONUS2, which keeps them apart from the coin bonuses that
         // bonusCoin logs as WB_BONUS.
         appEventsLogger.logEvent( "WB_BONUS2", bundle );
    }

    @Override
    public void payCoin( double money, double coin, int payType)
    {
        // The money is logged twice: here as a standard purchase in CNY, converted with
        // BigDecimal.valueOf from the double's decimal string, and again as PAY_MONEY inside the
        // custom WB_PAY event.
        appEventsLogger.logPurchase( BigDecimal.valueOf(money), Currency.getInstance( "CNY" ) );

        Bundle bundle = new Bundle();
        bundle.putDouble( "PAY_MONEY", money );
        bundle.putDouble( "PAY_COIN", coin );
        // The raw pay type is not sent; for example, 3 is sent as 23.
        bundle.putInt("PAY_CHANNEL", normalizeChannel(payType));

        appEventsLogger.logEvent( "WB_PAY", bundle );
    }

    @Override
    public void bonusCoin( double coin, int trigger)
    {
        Bundle bundle = new Bundle();
        bundle.putDouble( "BONUS_COIN", coin );
        bundle.putInt( "BONUS_TRIGGER", trigger );

        appEventsLogger.logEvent( "WB_BONUS", bundle );
    }

    @Override
    public void payItem( double itemDouble, String itemString, int reason, double payResult, int payType )
    {
        // itemDouble is the money paid, logged as a CNY purchase and then repeated as PAY_MONEY in
        // WB_PAY2.
        appEventsLogger.logPurchase( BigDecimal.valueOf(itemDouble), Currency.getInstance( "CNY" ) );
        Bundle bundle = new Bundle();
        bundle.putDouble( "PAY_MONEY", itemDouble );
        bundle.putString( "PAY_ITEM", itemString );
        bundle.putInt( "PAY_NUM", reason );
        bundle.putDouble( "PAY_PRICE", payResult );
        bundle.putInt( "PAY_CHANNEL", normalizeChannel( payType ) );

        appEventsLogger.logEvent( "WB_PAY2", bundle );
    }

    @Override
    public void setPlayerLevel( int level )
    {
        Bundle bundle = new Bundle();
        bundle.putInt( "PLAYER_LEVEL", level );

        appEventsLogger.logEvent( "PLAYER_LEVEL", bundle );
    }

    @Override
    public boolean init(Activity act)
    {
        //配置项
        ApplicationInfo info_fb = null;
        try
        {
            // A lookup failure is only printed; info_fb stays null and both meta-data checks below
            // are skipped.
            info_fb = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
        } catch ( PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if ( info_fb != null && info_fb.metaData.getString("FBApplicationId") != null )
        {
            appId = info_fb.metaData.getString("FBApplicationId");
        }

        // getBoolean defaults to false, so the two debug calls run only when FBTJ_DEBUG is true in
        // the manifest.
        if ( info_fb != null && info_fb.metaData.getBoolean( "FBTJ_DEBUG" ) )
        {
            FacebookSdk.a(true);
            FacebookSdk.a(LoggingBehavior.APP_EVENTS);
        }

        // Falls back to the string resource named facebook_app_id, looked up by name at runtime,
        // when meta-data gave no id.
        if ( appId == null || appId.length() == 0 )
        {
            appId = act.getResources().getString(act.getResources().getIdentifier("facebook_app_id", "string", act.getPackageName() ) );
        }

        // With an id, the app is activated and the logger is created for that id; without one, the
        // overloads that take no id are used.
        if ( appId != null && appId.length() > 0 )
        {
            AppEventsLogger.activateApp( act.getApplication(), appId );
            appEventsLogger = AppEventsLogger.c( act, appId );
        }
        else
        {
            AppEventsLogger.activateApp( act.getApplication() );
            appEventsLogger = AppEventsLogger.c( act );
        }

        // Returns true in every case, including when the package lookup failed.
        return true;
    }

    @Override
    public void onCreate( Activity act )
    {
        
    }

    @Override
    public void onResume( Activity act)
    {
        AppEventsLogger.a( act );
    }

    @Override
    public void onPause( Activity act )
    {
        AppEventsLogger.b( act );
    }

    @Override
    public void onDestroy( Activity act )
    {
	     
    }

    @Override
    public void setAccount( String accountType, String accountId )
    {
        // Only accountId is forwarded, and it becomes the user id.
        setUserId( accountId );
    }

}
