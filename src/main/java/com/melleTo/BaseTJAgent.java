/*
 * Declares, without any behaviour, the operations every analytics agent must supply: Activity
 * lifecycle hooks, exit, generic events, user identity and level, level progress, and item and
 * payment records. Every method is abstract, so a subclass must implement all of them, even where
 * its SDK has no matching call.
 */
package com.melleTo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Base of the analytics ("TJ") agents: each one maps the game's events onto its own SDK.
 */
public abstract class BaseTJAgent
{
    public abstract boolean init( Activity act );

    public abstract void onCreate( Activity act );

    public abstract void onResume( Activity act );

    public abstract void onPause( Activity act );

    public abstract void onDestroy( Activity act );

    public abstract void onActivityResult( Activity act, int requestCode, int resultCode, Intent data );

    public abstract void onExit();

    /**
     * The event overloads differ only in what travels with the id: nothing, one label, a map of
     * string attributes, or that map plus an int duration.
     */
    public abstract void onEvent( Context contex, String eventId );

    public abstract void onEventWithLabel( Context contex, String eventId, String label );

    public abstract void onEventWithMap( Context contex, String eventName, HashMap<String, String> eventInfo );

    public abstract void onEventWithDuration( Context contex, String eventName, HashMap<String, String> eventInfo, int duration );

    /**
     * Identity setters take plain values; setAccount pairs an account type with its id, and
     * setPlayerLevel takes an int where startLevel takes a String.
     */
    public abstract void setUserId( String userId );

    public abstract void setAccount( String accountType, String accountId );

    public abstract void setPlayerLevel( int level );

    public abstract void startLevel( String level );

    /**
     * finishLevel and failLevel pass the score as a String, not a number, so any formatting is up
     * to the caller.
     */
    public abstract void finishLevel( String level, String score );

    public abstract void failLevel( String level, String score );

    /**
     * Item records carry a count and a per-item price as double; bonusItem adds an int trigger, as
     * does bonusCoin.
     */
    public abstract void buyItem( String item, int count, double price );

    public abstract void useItem( String item, int count, double price );

    public abstract void bonusItem( String item, int count, double price, int trigger );

    public abstract void bonusCoin( double coin, int trigger );

    /**
     * Payment records carry the money paid and an int payType; payCoin adds the coin credited,
     * payItem the item, count and price.
     */
    public abstract void payCoin( double money, double coin, int payType );

    public abstract void payItem( double money, String item, int count, double price, int payType );
}
