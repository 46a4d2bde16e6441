/*
 * Forwards the game's analytics calls (custom events, level results, item and coin purchases,
 * rewards) to AppsFlyer as named events that carry a map of values. Each tracking method builds a
 * fresh map and passes it to trackEvent on the object that AppsFlyerLib.a() returns. The level,
 * item and coin methods take their Context from the DataTJManager singleton, not from the caller.
 * init starts tracking with a dev key read from the manifest, and onCreate is the only lifecycle
 * hook with a body.
 */
package com.melleTo.Agents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerLib;
import com.melleTo.BaseTJAgent;
import com.melleTo.DataTJManager;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerAgent extends BaseTJAgent
{
	@Override
    public void onActivityResult( Activity act, int requestCode, int resultCode, Intent data ) 
    {
        //回调支持
    }

    @Override
    public void onExit()
    {
        
    }

    @Override
    public void onEventWithLabel( Context contex, String eventId, String label )
    {
        // The label travels as the single entry "label"; a null label is stored as a null value
        // because HashMap accepts nulls.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "label", label );

        AppsFlyerLib.a().trackEvent( contex, eventId, eventValue );
    }

    @Override
    public void onEvent( Context contex, String eventId )
    {
        // Only the event name is sent, with no value map.
        AppsFlyerLib.a().trackEvent( contex, eventId, null );
    }

    @Override
    public void onEventWithMap( Context contex, String eventName, HashMap<String, String> eventInfo )
    {
        // The String map is copied into a new raw HashMap so it fits a map of Object values; a
        // null eventInfo throws NullPointerException from the HashMap constructor before anything
        // is tracked.
        AppsFlyerLib.a().trackEvent( contex, eventName, new HashMap( eventInfo) );
    }

    @Override
    public void onEventWithDuration( Context contex, String eventName, HashMap<String, String> eventInfo, int duration )
    {
        // Only the duration goes out, under "duration", boxed as an Integer. The same int is also
        // the map's initial capacity, so a negative duration throws IllegalArgumentException and
        // no event is sent.
        Map<String, Object> eventValue = new HashMap<String, Object>(duration);
        eventValue.put("duration", duration);

        AppsFlyerLib.a().trackEvent( contex, eventName, eventValue );
    }

    @Override
    public void setUserId( String userId )
    {
        
    }

    @Override
    public void startLevel( String level )
    {
        
    }

    @Override
    public void finishLevel( String levelId, String score )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_level", levelId );
        // The score is parsed to an int, so "120" becomes 120, while a null or non-numeric score
        // throws NumberFormatException and no event is sent; failLevel behaves the same way.
        eventValue.put( "af_score", Integer.parseInt(score) );
        // Finishing and failing share the event name af_level_achieved and differ only in
        // af_success, which is true here and false in failLevel.
        eventValue.put( "af_success", true );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_level_achieved", eventValue );
    }

    @Override
    public void failLevel( String level, String score )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_level", level );
        eventValue.put( "af_score", Integer.parseInt(score) );
        eventValue.put( "af_success", false );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_level_achieved", eventValue );
    }

    @Override
    public void buyItem( String itemString, int reason, double payResult )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Every purchase-style event in this class labels its currency "RMB"; reason is sent as
        // af_number and payResult as af_price.
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_item", itemString );
        eventValue.put( "af_number", reason);
        eventValue.put( "af_price", payResult );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_buy", eventValue );
    }

    @Override
    public void useItem( String itemString, int reason, double payResult )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_item", itemString );
        eventValue.put( "af_number", reason);
        eventValue.put( "af_price", payResult );

        // The payload is the same as in buyItem; only the event name af_use tells the two apart.
        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_use", eventValue );
    }

    @Override
    public void bonusItem( String itemString, int reason, double payResult, int trigger )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_item", itemString );
        eventValue.put( "af_number", reason );
        eventValue.put( "af_price", payResult );
        // trigger is the only field this event adds to the buyItem payload.
        eventValue.put( "af_trigger", trigger );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_bonus_props", eventValue );
    }

    @Override
    public void bonusCoin( double coin, int trigger )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_coin", coin );
        eventValue.put( "af_trigger", trigger );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_bonus_coin", eventValue );
    }

    @Override
    public void payCoin( double money, double coin, int payType )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_money", money );
        eventValue.put( "af_coin", coin);
        eventValue.put( "af_paytype", payType);

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_pay_coin", eventValue );
    }

    @Override
    public void payItem( double money, String itemString, int reason, double payResult, int payType )
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( "af_currency", "RMB" );
        eventValue.put( "af_money", money );
        eventValue.put( "af_item", itemString );
        eventValue.put( "af_number", reason );
        eventValue.put( "af_price", payResult );
        // Combines the money paid with the item fields from buyItem; payType is sent unchanged.
        eventValue.put( "af_paytype", payType );

        AppsFlyerLib.a().trackEvent( DataTJManager.getInstance().getContext(), "af_pay_props", eventValue );
    }

    @Override
    public void setPlayerLevel( int level )
    {
        
    }

    @Override
    public boolean init(Activity act)
    {
        // Stays false if the package lookup throws, so the caller learns that tracking was not
        // started.
        boolean inited = false;
        // The dev key comes from the manifest meta-data entry AppsFlyer_DevKey; Bundle.getString
        // returns null when that entry is absent, and that null is then passed to startTracking.
        try
        {
            //配置项
            String key = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("AppsFlyer_DevKey");

	        //必须要配置 Appflyer 的 DEV_KEY
	        AppsFlyerLib.a().startTracking( act.getApplication(), key);

            inited = true;
        }
        catch ( PackageManager.NameNotFoundException e)
        {
        }

        return inited;
    }

    @Override
    public void onCreate( Activity act )
    {
        // Passes the created activity to the same AppsFlyer object that the tracking methods use.
        AppsFlyerLib.a().a( act );
    }

    @Override
    public void onResume( Activity act)
    {
        
    }

    @Override
    public void onPause( Activity act )
    {
        
    }

    @Override
    public void onDestroy( Activity act )
    {
	     
    }

    @Override
    public void setAccount( String accountType, String accountId )
    {
    }
}
