/*
 * Holds a Facebook user's profile as a SocialResult. The setters fill its fields during login, and
 * parseUserInfo fills them from a Graph JSON object. fillInfo copies the fields into a string map
 * under fixed keys. Every string field starts empty, and sex starts at 0.
 */
package com.ralbeFen.FaceBook;

import com.ralbeFen.SocialResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FBUserInfo extends SocialResult {
    private String openId = "";
    private String nickname = "";
    private String province = "";
    private String city = "";
    private String country = "";
    private String headImgUrl = "";
    private String unionId = "";
    /**
     * Stays 0 until parsed; parseUserInfo sets 1 for a gender of male in any case and 2 for any
     * other gender value.
     */
    private int sex = 0;

    public String getOpenId()
    {
        return openId;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    @Override
    public void fillInfo(HashMap<String, String> info)
    {
        // Base fields go in first, then the profile keys; sex is written as its digit string, so 1
        // becomes "1".
        super.fillInfo(info);
        info.put( "openid", openId);
        info.put( "nickname", nickname);
        info.put( "province", province);
        info.put( "city", city);
        info.put( "country", country);
        info.put( "headimgUrl", headImgUrl);
        info.put( "unionid", unionId);
        info.put("sex", String.valueOf( sex ));
    }

    public void setOpenId(String openId)
    {
        this.openId = openId;
    }

    public void setHeadImgUrl(String headImgUrl)
    {
        this.headImgUrl = headImgUrl;
    }

    public boolean parseUserInfo( String info )
    {
        // Returns false for null or empty text, for JSON without an id, and when parsing throws
        // JSONException.
        if( info == null || info.length() <= 0 )
        {
            return false;
        }
        try
        {
            JSONObject object = new JSONObject( info );
            if( object.has("id") )
            {
                // getString and getJSONObject throw when name, gender, location, locale or link is
                // missing; fields assigned before the throw keep their new values, and the method
                // returns false.
                openId = object.getString("id");
                nickname = object.getString("name");
                sex = object.getString("gender").equalsIgnoreCase("male") ? 1 : 2;

                JSONObject location = object.getJSONObject("location");
                if( location != null ) {
                    String loc = location.getString("name");
                    loc.trim(); // qb,china
                    // Text before the first comma becomes city and the next part becomes province,
                    // so "Paris,France" gives city Paris and province France; a name with no comma
                    // leaves province unchanged.
                    String[] parts = loc.split(",");
                    city = parts[0];
                    if( parts.length > 1 ) {
                        province = parts[1];
                    }
                }

                country = object.getString("locale");
                headImgUrl = object.getString("link");
                // unionId is set to the same id as openId.
                unionId = object.getString("id" );
                this.setResult( 1 );
                this.setMessage("获取用户信息成功");

                return true;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
