/*
 * Declares the callbacks an account observer receives for login success or failure, logout, and
 * account info refresh success or failure.
 */
package com.garmetro.map.manager;

import com.garmetro.map.manager.account.BaseLoginHandler;

public interface AccountListener {
    void onAccountFailedToLogIn(String loginHandlerClsName);

    void onAccountFailedToRefreshInfo(String refreshHandlerClsName);

    void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose);

    void onAccountLoggedOut();

    void onAccountRefreshInfo();
}
