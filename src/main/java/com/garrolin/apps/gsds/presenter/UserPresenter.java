/*
 * Wraps a preference-backed user model for a view that is a Context, exposing whether a stored
 * username and password both exist.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;

import com.garrolin.apps.gsds.activity.iview.IUserView;
import com.garrolin.apps.gsds.model.IUserModel;
import com.garrolin.apps.gsds.model.UserModelImpl;

public class UserPresenter {
    private IUserModel userModel;
    private IUserView userView;

    public UserPresenter(IUserView userView) {
        this.userView = userView;
        if (userView instanceof Context) {
            this.userModel = new UserModelImpl((Context) userView);
        }
    }

    public void login(String username, String password){

    }

    /**
     * Answers from the snapshot loaded when this presenter was built.
     */
    public boolean hasUsernameAndPassword(){
        return userModel.hasUsernameAndPassword();
    }
}
