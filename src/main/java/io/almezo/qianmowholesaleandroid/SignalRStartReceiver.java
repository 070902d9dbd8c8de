/*
 * Broadcast receiver that starts SignalrService when the device finishes booting, when the user
 * unlocks the screen, or when the app's custom "io.almezo.signalr.destroy" broadcast arrives. The
 * "io.almezo.signalr.alarm" action is matched but triggers nothing.
 */
package io.almezo.qianmowholesaleandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.almezo.qianmowholesaleandroid.signalr.SignalrService;

/**
 * 侦听开机、手机唤醒 、进程被杀死三个广播消息，用于开启signalR Service
 */
public class SignalRStartReceiver extends BroadcastReceiver {
    public static final String TAG = "SignalRStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("io.almezo.signalr.alarm")) {// 定时器
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {// 手机开机
            Log.i(TAG, "手机开机了．．．");
            startService(context, intent);
        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {// 手机唤醒
            Log.i(TAG, "用户打开手机．．．");
            startService(context, intent);
        }

        if (intent.getAction().equals("io.almezo.signalr.destroy")) {// 进程被杀
            Log.i(TAG, "进程被杀死．．．");
            startService(context, intent);
        }

    }

    /**
     * 开启signalR Service,就会调用SignalrService的onStartCommand()方法
     */
    private void startService(Context context, Intent intent) {
        // The received broadcast intent is replaced by a fresh explicit intent for SignalrService,
        // so the broadcast's action and extras never reach the service. Starting a service that is
        // already running only delivers another start command.
        intent = new Intent();
        intent.setClass(context, SignalrService.class);
        context.startService(intent);
    }

}
