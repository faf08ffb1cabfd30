/*
 * Tests how User reads "VipExpireTimeAll", a comma list of carrier-name and time pairs. Each
 * carrier's time is found whichever pair comes first; a missing carrier or an empty list gives 0,
 * and a null list is not a membership.
 */
package com.garrolin.apps.gsds.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest {

    private static User user(String vipExpireTimeAll) {
        User user = new User();
        user.setVipExpireTimeAll(vipExpireTimeAll);
        return user;
    }

    @Test
    public void eachCarriersTimeIsFoundInEitherPairOrder() {
        // Here "中国电信" comes first, giving 100; the next case swaps the order, and 400 and 300 are
        // still matched to the right carriers.
        User user = user("中国电信,100,北京联通,200");
        assertEquals(100, user.getCTVipTime());
        assertEquals(200, user.getBJCUVipTime());
        user = user("北京联通,300,中国电信,400");
        assertEquals(400, user.getCTVipTime());
        assertEquals(300, user.getBJCUVipTime());
        assertTrue(user.isVip());
    }

    @Test
    public void aMissingCarrierOrNoTimesIsNoMembership() {
        // With only "中国电信" listed, "北京联通" reads as 0.
        User user = user("中国电信,100");
        assertEquals(100, user.getCTVipTime());
        assertEquals(0, user.getBJCUVipTime());
        assertEquals(0, user("").getCTVipTime());
        assertFalse(user(null).isVip());
    }
}
