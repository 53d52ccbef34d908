/*
 * Declares only a log tag constant and holds no receiver logic.
 */
package com.belvolix.cloud.receiver;

public class JPushReceiver {

    private static final String TAG = "JPushReceiver";
}
