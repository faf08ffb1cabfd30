/*
 * Contract for a stored user: check that credentials exist, get the user object, persist it.
 */
package com.garrolin.apps.gsds.model;

import com.garrolin.apps.gsds.vo.User;

public interface IUserModel {
    boolean hasUsernameAndPassword();
    User getUser();
    void save();
}
