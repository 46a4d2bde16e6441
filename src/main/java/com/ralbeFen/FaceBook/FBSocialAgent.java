/*
 * Connects the app to Facebook login, link sharing, app invites and profile lookup behind
 * BaseSocialAgent. init creates the callback managers, registers the login and share callbacks,
 * and then runs the supplied runnable. login and share store the caller's SocialCallback in
 * loginListener or shareListener. The registered callbacks later write a code into loginResult or
 * shareResult (1 success, 2 cancel, 0 error), call the listener once and clear it. These outcomes
 * arrive only after the host activity forwards results to onActivityResult. fetchUserInfo fills
 * the shared userInfo from a Graph "me" request, and the getters return those live objects, not
 * copies.
 */
package com.ralbeFen.FaceBook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.ralbeFen.BaseSocialAgent;
import com.ralbeFen.SocialResult;
import com.ralbeFen.SocialCallback;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class FBSocialAgent extends BaseSocialAgent {
    /**
     * Created in init; the forwarded activity results reach the login and share callbacks through
     * it.
     */
    CallbackManager loginCallbackManager = null;

    /**
     * Holds the callback from the latest login call, and is cleared after one outcome.
     */
    SocialCallback loginListener;       //异步回调对象

    /**
     * Created in init and fed by onActivityResult alongside the login manager.
     */
    CallbackManager shareCallbackManager = null;

    SocialCallback shareListener;       //分享异步回调对象
    
    /**
     * A single object reused for every login; each outcome overwrites its result code.
     */
    SocialResult loginResult = new SocialResult();

    SocialResult shareResult = new SocialResult();

    /**
     * Null until init; share uses it without a check, so share before init throws
     * NullPointerException.
     */
    ShareDialog shareDialog = null;

    /**
     * fetchUserInfo replaces this with a new object when it gets no data, so any reference taken
     * earlier from getUserInfo keeps the old values.
     */
    FBUserInfo userInfo = new FBUserInfo();

    //接受登录的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Both managers are null until init, so results that arrive before init are dropped.
        if( loginCallbackManager != null ) {
            loginCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if ( shareCallbackManager != null )
        {
            shareCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override 
    public void init(Activity act, Runnable runnable) {
        //父类初始化
        super.init(act, runnable);

        // SDK setup and app activation come before the managers are created and the callbacks
        // registered.
        FacebookSdk.a( act.getApplicationContext() );

        //统计支持
        AppEventsLogger.activateApp( act.getApplication() );

        //初始化登录回调
        loginCallbackManager = CallbackManager.Factory.a();

        LoginManager.c().registerCallback(loginCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess( LoginResult loginResult )
            {
                AccessToken accessToken = loginResult.a();

                // The token from the result becomes the current access token, and the profile is
                // read after that.
                AccessToken.setCurrentAccessToken( accessToken );

                Profile profile = Profile.a();
                // The profile can still be null right after login; then only the result code
                // changes and userInfo keeps its earlier values.
                if( profile != null ) {
                    userInfo.setNickname( profile.d() );
                    userInfo.setOpenId( profile.c() );
                    // The head image URL is built from the user id at 500 by 500.
                    userInfo.setHeadImgUrl(  ImageRequest.a( userInfo.getOpenId(), 500, 500).toString() );
                }

                // The parameter named loginResult shadows the field, so the field is reached
                // through FBSocialAgent.this here; onCancel and onError have no such parameter and
                // use the field directly.
                FBSocialAgent.this.loginResult.setResult( 1 );
                if ( loginListener != null )
                {
                    loginListener.onResult( FBSocialAgent.this.loginResult );
                    loginListener = null;   //保证回调就一次
                }
            }

            @Override
            public void onCancel()
            {
                loginResult.setResult( 2 );
                if ( loginListener != null )
                {
                    loginListener.onResult( loginResult );
                    loginListener = null;   //保证回调就一次
                }
            }

            @Override
            public void onError(FacebookException exception)
            {
                loginResult.setResult( 0 );
                if ( loginListener != null )
                {
                    loginListener.onResult( loginResult );
                    loginListener = null;   //保证回调就一次
                }
            }
        });

        //初始化分享的设置
        shareCallbackManager = CallbackManager.Factory.a();

        shareDialog = new ShareDialog( act );
        shareDialog.registerCallback( loginCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess( Sharer.Result result ) {
                shareResult.setResult( 1 );
                if ( shareListener != null )
                {
                    shareListener.onResult( shareResult );
                    shareListener = null;
                }
            }

            @Override
            public void onCancel() {
                shareResult.setResult( 2 );
                if ( shareListener != null )
                {
                    shareListener.onResult( shareResult );
                    shareListener = null;
                }
            }

            @Override
            public void onError(FacebookException error) {
                shareResult.setResult( 0 );
                if ( shareListener != null )
                {
                    shareListener.onResult( shareResult );
                    shareListener = null;
                }
            }
        } );

        // Runs synchronously once both callbacks are registered, so login or share can be called
        // from inside the runnable.
        runnable.run();
    }

    //平台类型
    @Override
    public int getType() 
    {
        return 3;
    }

    //显示登录
    @Override
    public void login( SocialCallback callback)
    {
        // Login starts first and the listener is stored after it; this order works because the
        // outcome comes later through onActivityResult. A second login before the first completes
        // replaces the listener, so only the newer callback is notified.
        LoginManager.c().a( activity, Arrays.asList("public_profile", "user_friends" ));

        loginListener = callback;
    }

    //分享默认邀请方法
    @Override
    public void invite(HashMap<String, String> shareInfo)
    {
        // Needs at least two entries, matching the two keys read below; null or a single-entry map
        // is ignored without notice.
        if ( shareInfo == null || shareInfo.size() <= 1 )
        {
            return;
        }

        String url = shareInfo.get("url");
        String preUrl = shareInfo.get("imageUrl");

        // The dialog opens only when canShowInvite agrees and both url and imageUrl are present;
        // invites report no result to any callback.
        if ( canShowInvite() && url != null && preUrl != null )
        {
            AppInviteContent content = new AppInviteContent.Builder()
                    .a( url )
                    .b( preUrl )
                    .a();

            AppInviteDialog.a( activity, content );
        }
    }

    @Override
    public void share( HashMap<String, String> shareInfo, SocialCallback callback )
    {
        // Stored before any check, so it stays set even when no dialog is shown, until the next
        // share call replaces it.
        shareListener = callback;

        String faceBookAppID = shareInfo.get("shareTo");
        String url = shareInfo.get("url");
        String title = shareInfo.get("title");
        String desc = shareInfo.get("text");

        try
        {
            Integer.parseInt( faceBookAppID );
        }
        catch( Exception e )
        {
        }

        //分享内容
        ShareLinkContent content = new ShareLinkContent.Builder()
                .b( title )
                .a( desc )
                .a( Uri.parse( url ) )
                .a();

        // The dialog gets the content only when shareDialog.a(content) returns true; otherwise
        // share does nothing further.
        if ( shareDialog.a( content ) )
        {
            shareDialog.b( content );
        }
    }

    //是否可以显示邀请对话框
    @Override
    public Boolean canShowInvite()
    {
        return AppInviteDialog.e();
    }

    @Override
    public boolean supportsShare() {
        return false;
    }

    //是否支持邀请
    @Override
    public boolean supportsInvite()
    {
        return true;
    }

    //是否登录
    @Override
    public boolean isLoggedIn()
    {
        return AccessToken.a() != null;
    }

    //获取 登录后的 App Key
    @Override
    public HashMap<String, String> getAppKeys()
    {
        HashMap<String, String> info = new HashMap<String, String>();
        // Reads the token without checking isLoggedIn, so a logged-out call throws
        // NullPointerException; the other four keys are always empty strings.
        info.put("APP_ID", AccessToken.a().h() );
        info.put("APP_SECRET", "");
        info.put("MCH_ID", "");
        info.put("API_KEY", "");
        info.put("NOTIFYURL", "" );
        return info;
    }


    //获取App ID
    @Override
    public String getAppId()
    {
        // Unlike getAppKeys, this checks login first and returns an empty string when logged out.
        if( isLoggedIn() )
        {
            return AccessToken.a().h();
        }
        return "";
    }

    //获取更多的用户信息
    @Override
    public void fetchUserInfo(final SocialCallback callback )
    {
        // When logged out, nothing is requested and the callback is never called.
        if( isLoggedIn() )
        {
            GraphRequest request = GraphRequest.newMeRequest( AccessToken.a(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted( JSONObject object, GraphResponse response )
                {
                    if( object != null )
                    {
                        if( userInfo != null )
                        {
                            userInfo.parseUserInfo( object.toString() );
                            // The head image URL is rebuilt after parsing because parseUserInfo
                            // sets headImgUrl from the profile's link field.
                            userInfo.setHeadImgUrl( ImageRequest.a( userInfo.getOpenId(), 500, 500).toString() );
                        }
                        // On success the result is 1 and the callback is posted to the UI thread
                        // through activity.runOnUiThread.
                        userInfo.setResult( 1 );
                        activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run()
                            {
                                if( callback != null )
                                {
                                    callback.onResult( userInfo );
                                }
                            }
                        });
                    }
                    else
                    {
                        // On failure userInfo becomes a fresh object with result 0, and the
                        // callback runs directly on the thread that delivers this completion, not
                        // through runOnUiThread.
                        userInfo = new FBUserInfo();
                        userInfo.setResult( 0 );
                        userInfo.setMessage("更新用户信息错误");

                        if( callback != null )
                        {
                            callback.onResult(userInfo);
                        }
                    }
                }
            });
            request.j();

            // A second Graph GET asks for the friendlists path built from AccessToken.a().i(); its
            // response is only printed to standard output and never reaches the callback.
            System.out.println( "/" + AccessToken.a().i() + "/friendlists" );
            new GraphRequest(
                AccessToken.a(),
                "/" + AccessToken.a().i() + "/friendlists",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if( response != null ) {
                            System.out.println( " ----- " + response.toString() );
                        }
                    }
                }
            ).j();
        }
    }

    @Override
    public void logout()
    {
      //FB 登出不再此处操作
    }

    @Override
    public SocialResult getLoginResult()
    {
        // Returns the shared object that later logins overwrite.
        return loginResult;
    }

    @Override
    public SocialResult getUserInfo()
    {
        // Returns whichever userInfo object is current, typed as its SocialResult base.
        return userInfo;
    }

}
