/*
 * Mutable carrier of public fields that a caller fills and passes to the share menu. The class
 * applies none of the fallbacks its field comments describe and checks nothing; it only carries
 * the values. Unset fields keep Java's defaults: null strings, false booleans and 0 for shareType.
 */
package com.elmetia.sns;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What KTSNSUtils.showShareChannelMenu shares and how: the text, image and link, the analytics
 * event of a successful share, the share reward to ask for, and the caller's callback.
 */
public class ShareParams {

	/**
	 * Also lists the channels that can invite friends ("requestFriends" plugins).
	 */
	public boolean inviteFriends;

	public String imageUrl;

	/**
	 * The text to share: customText if set, else text, else defaultText.
	 */
	public String customText;

	public String text;

	public String defaultText;

	/**
	 * Link to share; the app's download page when empty.
	 */
	public String link;

	/**
	 * Name shown as the share's title; the app's name when empty.
	 */
	public String appName;

	/**
	 * Shares the app's icon instead of imageUrl where the channel takes an image.
	 */
	public boolean preferAppIcon;

	/**
	 * Analytics event logged (with the channel as "sns") after a successful share.
	 */
	public String eventName;

	/**
	 * Asks the server for the share reward (game/share/shared) after a successful share.
	 */
	public boolean rewardOnShare;

	/**
	 * What is shared (0 topic, 1 collection) and its id, for the share reward.
	 */
	public int shareType;

	/**
	 * Id of the topic or collection chosen by shareType, used only together with rewardOnShare.
	 */
	public String shareTargetId;

	/**
	 * Hears the result of the share.
	 */
	public KTPluginExecutor.CallbackAdapter callback;

	/**
	 * Set by the share buttons for the share menu's other options; not read by the channel menu.
	 */
	public String shareTitle;

	/**
	 * shareSummary through silent carry no comment here and get no default, so each stays null or
	 * false unless a caller sets it.
	 */
	public String shareSummary;

	public String title;

	public String description;

	public String thumbnailUrl;

	public boolean copyEnabled;

	public boolean showAllPlatforms;

	public boolean enableMoreOptions;

	public boolean silent;

}
