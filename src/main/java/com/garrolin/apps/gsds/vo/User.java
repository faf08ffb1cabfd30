/*
 * Holds account fields through plain getters and setters, and derives VIP status from
 * vipExpireTimeAll. That string is read as comma-separated label and value pairs. Each of the two
 * lookups searches the first two pairs for a fixed label and returns its number, and isVip is true
 * when either number is positive.
 */
package com.garrolin.apps.gsds.vo;

public class User {
    private String channelId;
    private String bandId;
    private String vipTime;
    private String userName;
    private String userid;
    private String password;
    private String ip;
    private String isp;
    private String vipExpireTimeAll;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getBandId() {
        return bandId;
    }

    public void setBandId(String bandId) {
        this.bandId = bandId;
    }

    public String getVipTime() {
        return vipTime;
    }

    public void setVipTime(String vipTime) {
        this.vipTime = vipTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getVipExpireTimeAll() {
        return vipExpireTimeAll;
    }

    public void setVipExpireTimeAll(String vipExpireTimeAll) {
        this.vipExpireTimeAll = vipExpireTimeAll;
    }

    public boolean isVip() {
        // When both lookups give zero or a negative value, including when vipExpireTimeAll is null
        // or empty, the user is not VIP.
        return getCTVipTime() > 0 || getBJCUVipTime() > 0;
    }

    public long getCTVipTime() {
        if (vipExpireTimeAll == null || vipExpireTimeAll.equals("")) {
            return 0;
        }
        // A string made only of commas splits to an empty array, which the length check below
        // turns into 0.
        String[] vipExpireTime = this.vipExpireTimeAll.split(",");
        if (vipExpireTime.length > 0) {
            // For a value of the form label,120,other,0 this returns 120. When the label sits in
            // the third slot, the fourth slot is returned instead, and a label in any later pair
            // is not found.
            if (vipExpireTime[0].equals("中国电信") ) {
                return Long.parseLong(vipExpireTime[1]);
            } else if (vipExpireTime.length > 2 && vipExpireTime[2].equals("中国电信")) {
                return Long.parseLong(vipExpireTime[3]);
            }
        }
        return 0;
    }


    public long getBJCUVipTime() {
        if (vipExpireTimeAll == null || vipExpireTimeAll.equals("")) {
            return 0;
        }
        String[] vipExpireTime = this.vipExpireTimeAll.split(",");
        if (vipExpireTime.length > 0) {
            if (vipExpireTime[0].equals("北京联通")) {
                // Uses the same layout as getCTVipTime with a different label; Long.parseLong
                // throws NumberFormatException if the matched value is not numeric.
                return Long.parseLong(vipExpireTime[1]);
            } else if (vipExpireTime.length > 2 && vipExpireTime[2].equals("北京联通")) {
                return Long.parseLong(vipExpireTime[3]);
            }
        }
        return 0;
    }
}
