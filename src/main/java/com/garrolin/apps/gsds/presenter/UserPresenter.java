package com.garrolin.apps.gsds.presenter;

import com.garrolin.apps.gsds.activity.iview.IUserView;
import com.garrolin.apps.gsds.model.IUserModel;

public class UserPresenter {
    private IUserModel userModel;
    private IUserView userView;

    public UserPresenter(IUserView userView) {
        this.userView = userView;
    }

    public void login(String username, String password){

    }

    public boolean hasUsernameAndPassword(){
        return userModel.hasUsernameAndPassword();
    }
}
