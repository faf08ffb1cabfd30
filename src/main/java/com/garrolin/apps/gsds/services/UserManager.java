/*
 * Holds the current user as a lazily created singleton backed by the private USER shared
 * preferences. setContext must be called before getUser, save or logout, because each of them
 * reaches the preferences through that context. getUser reloads every field from storage into the
 * shared User object, and save writes that object's fields back.
 */
package com.garrolin.apps.gsds.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrolin.apps.gsds.vo.User;

public class UserManager {
    private static UserManager instance;
    private Context context;
    private static User user;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private UserManager() {
        user = new User();
    }

    /**
     * Overwrites any unsaved in-memory changes with the stored values; a key that was never saved
     * becomes an empty string.
     */
    public User getUser() {
        SharedPreferences sp = this.context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        this.user.setUserName(sp.getString("username", ""));
        this.user.setPassword(sp.getString("password", ""));
        this.user.setVipTime(sp.getString("viptime", ""));
        this.user.setUserid(sp.getString("userid", ""));
        this.user.setBandId(sp.getString("bandid", ""));
        this.user.setChannelId(sp.getString("channelid", ""));
        this.user.setIp(sp.getString("ip", ""));
        this.user.setIsp(sp.getString("isp", ""));
        return this.user;
    }

    public void save() {
        SharedPreferences sp = this.context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", this.user.getUserName());
        editor.putString("userid", this.user.getUserid());
        editor.putString("password", this.user.getPassword());
        editor.putString("viptime", this.user.getVipTime());
        editor.putString("bandid", this.user.getBandId());
        editor.putString("channelid", this.user.getChannelId());
        editor.putString("ip", this.user.getIp());
        editor.putString("isp", this.user.getIsp());
        // commit writes synchronously, so the values are stored by the time save returns.
        editor.commit();
    }

    /**
     * Clears six fields but keeps bandid and channelid, then saves the result.
     */
    public void logout() {
        this.user.setUserName("");
        this.user.setPassword("");
        this.user.setUserid("");
        this.user.setVipTime("");
        this.user.setIp("");
        this.user.setIsp("");
        save();
    }

    /**
     * Checks the in-memory vipTime, so the answer reflects the last getUser load or setter call
     * and does not read storage.
     */
    public boolean isVip() {
        if (this.user.getVipTime().equals("")) {
            return false;
        } else {
            return true;
        }
    }
}
