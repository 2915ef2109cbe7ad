/*
 * Keeps the SDK's settings in static fields that each initialize overload fills through
 * initializeWithOptions, and that FenneliaRequest reads directly when it builds and signs a call.
 * getUsers, getData and getDevice each create their object on first use and return that same
 * instance afterwards. They return null until all four settings are non-empty, so initialize must
 * come first. The stored Context backs getSharedPreferences.
 */
package com.fennelia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fennelia.util.UtilValidate;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;

public class Fennelia {
  private static final String TAG = "Fennelia";

  protected static String apiKey;
  protected static String apiVersion;
  protected static String apiServerUrl;
  protected static String secret;
  protected static boolean debug = true;

  private static Context applicationContext;

  private static FenneliaUsers _users;
  private static FenneliaData _data;
  private static FenneliaDevice _device;

  /**
   * Takes the Context from Cocos2dxActivity.getContext(). Code outside a Cocos2d-x activity passes
   * its own Context to the overload below.
   */
  public static void initialize(String _apiKey, String _secret, String _apiServerUrl, String _apiVersion) {
    Context ctx = Cocos2dxActivity.getContext();
    initializeWithOptions(_apiKey, _secret, _apiServerUrl, _apiVersion, ctx, null);
  }

  public static void initialize(String _apiKey, String _secret, String _apiServerUrl, String _apiVersion, Context ctx) {
    initializeWithOptions(_apiKey, _secret, _apiServerUrl, _apiVersion, ctx, null);
  }

  public static void initializeWithOptions(String _apiKey, String _secret, String _apiServerUrl, String _apiVersion, GDOptions options) {
    Context ctx = Cocos2dxActivity.getContext();
    initializeWithOptions(_apiKey, _secret, _apiServerUrl, _apiVersion, ctx, options);
  }

  /**
   * Overwrites any earlier settings, so calling it again changes key, server or version for all
   * later requests. OpenUDID_manager.sync receives the same Context.
   */
  public static void initializeWithOptions(String _apiKey, String _secret, String _apiServerUrl, String _apiVersion, Context ctx, GDOptions options) {
    apiKey = _apiKey;
    secret = _secret;
    apiServerUrl = _apiServerUrl;
    apiVersion = _apiVersion;
    applicationContext = ctx;

    OpenUDID_manager.sync(ctx);
    Log.i(TAG, "Fennelia api initialized");
  }

  public static FenneliaUsers getUsers() {
    if (isInitialized()) {
      if (_users == null) {
        _users = new FenneliaUsers();
      }

      return _users;
    }

    return null;
  }

  public static FenneliaData getData() {
    if (isInitialized()) {
      if (_data == null) {
        _data = new FenneliaData();
      }

      return _data;
    }

    return null;
  }

  public static FenneliaDevice getDevice() {
    if (isInitialized()) {
      if (_device == null) {
        _device = new FenneliaDevice();
      }

      return _device;
    }

    return null;
  }

  /**
   * Returns false and logs an error if any of key, secret, server URL or version counts as empty
   * to UtilValidate.isEmpty. The Context is not checked.
   */
  private static boolean isInitialized() {
    if (UtilValidate.isEmpty(apiKey) || UtilValidate.isEmpty(secret) ||
        UtilValidate.isEmpty(apiServerUrl) || UtilValidate.isEmpty(apiVersion)) {
      Log.e(TAG, "SDK not initialized, remember to call initialize before accessing to the Api's");
      return false;
    } else
      return true;
  }

  static Context getApplicationContext() {
    return applicationContext;
  }

  /**
   * Throws NullPointerException before initialize, because applicationContext is only set there.
   */
  static SharedPreferences getSharedPreferences() {
    return applicationContext.getSharedPreferences("FENNELIA_PREFS", Context.MODE_PRIVATE);
  }

}
