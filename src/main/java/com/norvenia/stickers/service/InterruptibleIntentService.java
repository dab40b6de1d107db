/*
 * Runs start intents one at a time on a single background HandlerThread, calling onHandleIntent
 * and then stopSelf with that intent's start id. An intent with the "INTERRUPT" extra is not
 * queued. Instead it drops the pending intents, interrupts and quits the current worker, and
 * starts a fresh thread for later intents. Work on the worker thread notices cancellation by
 * polling checkInterrupted.
 */
package com.norvenia.stickers.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.norvenia.stickers.utils.Utils;

public abstract class InterruptibleIntentService extends Service {
    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String name;
    private boolean redeliver;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // Stopping with this intent's own id means the service stops only after the most
            // recent start request has been handled.
            stopSelf(msg.arg1);
        }
    }

    public InterruptibleIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    private void interruptAndRestart() {
        // Queued intents are discarded rather than moved to the new thread. The intent that is
        // running keeps going until it polls the interrupt flag, because quit only stops further
        // messages.
        handler.removeCallbacksAndMessages(null);
        looper.getThread().interrupt();
        looper.quit();

        HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null && Utils.setIntentClassLoader(this, intent).hasExtra("INTERRUPT")) {
            interruptAndRestart();
            // stopSelf with this id stops the service only if no newer start request has arrived.
            stopSelf(startId);
        } else {
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(Utils.setIntentClassLoader(this, intent), startId);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void checkInterrupted() throws InterruptedException {
        Thread thread = Thread.currentThread();
        // isInterrupted does not clear the flag, so every later check on the same thread throws
        // again.
        if (thread != null && thread.isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
