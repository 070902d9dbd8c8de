package io.almezo.qianmowholesaleandroid.signalr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.models.ConversationList;

/**
 * Keeps the conversations fresh while the app runs: each start refreshes them (the client stores
 * them), and when it is destroyed it asks SignalRStartReceiver to start it again.
 */
public class SignalrService extends Service {
    public static final String ACTION_DESTROY = "io.almezo.signalr.destroy";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppState.load(this);
        if (AppState.IsLoggedIn) {
            AlmezoVolleyClient.with(this).getLatestConversations(new AlmezoApiHandler<ConversationList>() {
                @Override
                public void onSuccess(int statusCode, ConversationList response) {
                }

                @Override
                public void onFailure(int statusCode, String response) {
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent(ACTION_DESTROY).setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
