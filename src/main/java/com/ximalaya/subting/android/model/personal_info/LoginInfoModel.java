package com.ximalaya.subting.android.model.personal_info;

/**
 * The signed-in user; no account data is read in this app.
 */
public class LoginInfoModel {
}
