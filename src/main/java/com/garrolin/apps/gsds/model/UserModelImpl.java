/*
 * Mirrors nine string fields of a user record between a User object and the private "USER"
 * preferences file. The constructor loads every field, reading missing keys as empty strings, and
 * save writes the same nine keys back. Callers change the object returned by getUser and then call
 * save to persist it. Each instance keeps its own snapshot, so another instance sees a save only
 * if it is built afterwards.
 */
package com.garrolin.apps.gsds.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrolin.apps.gsds.vo.User;

public class UserModelImpl implements  IUserModel {
    private User user;
    private Context context;


    public UserModelImpl(Context context){
        user = new User();
        this.context = context;
        SharedPreferences sp = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        user.setUserName(sp.getString("username", ""));
        user.setPassword(sp.getString("password", ""));
        user.setVipTime(sp.getString("viptime", ""));
        user.setUserid(sp.getString("userid", ""));
        user.setBandId(sp.getString("bandid", ""));
        user.setChannelId(sp.getString("channelid", ""));
        user.setIp(sp.getString("ip", ""));
        user.setIsp(sp.getString("isp",""));
        user.setVipExpireTimeAll(sp.getString("vipexpiretimeall",""));
    }

    /**
     * True only when both values are non-empty; on a first run every key is missing, so this
     * returns false.
     */
    @Override
    public boolean hasUsernameAndPassword(){
        return (!user.getUserName().equals("") && !user.getPassword().equals(""));
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void save() {
        SharedPreferences sp = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", user.getUserName());
        editor.putString("userid", user.getUserid());
        editor.putString("password", user.getPassword());
        editor.putString("viptime", user.getVipTime());
        editor.putString("bandid", user.getBandId());
        editor.putString("channelid", user.getChannelId());
        editor.putString("ip", user.getIp());
        editor.putString("isp", user.getIsp());
        editor.putString("vipexpiretimeall",user.getVipExpireTimeAll());
        editor.commit();
    }
}
