/*
 * Queues analytics events, numbers each one from a counter kept in SharedPreferences, and sends
 * them in batches of up to CHUNK_SIZE, one URL per batch, through IVMAnalyticsUtils.sendUrl. send
 * puts an event into eventQueue either on the caller's thread or through a single-thread executor.
 * An add that finds the queue empty starts an AnalyticsFlushThread, which waits one flush interval
 * and then either runs a send or schedules again. Sending runs on a SendRequestsThread started
 * under sendLock; it takes and removes batches under the eventQueue monitor and reschedules while
 * events remain. When offline, the provider either waits for a wifi state broadcast to retry or,
 * for callers that wait for completion, writes the queued events as JSON to SharedPreferences and
 * empties the queue.
 */
package com.norvenia.photolab.utils.vmanalytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.utils.vmanalytics.IVMAnalyticProvider.EventWithNum;
import com.norvenia.photolab.utils.vmanalytics.IVMAnalyticProvider.VMEvent;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager.Param;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public class VMNorveniaAnalyticProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider{

    private Context context;
    private IVMAnalyticsUtils utils;

    /**
     * At most one sender is started at a time, checked under sendLock. Other code reads the field
     * without that lock, which is why it is volatile.
     */
    private volatile SendRequestsThread sendRequestsThread;
    private volatile AnalyticsFlushThread flushThread;

    /**
     * Only a cache of the persisted counter: nextRequestNumber reloads it from SharedPreferences
     * before each increment.
     */
    private final AtomicLong requestNumber = new AtomicLong(0);
    /**
     * The constructor overwrites this value. Zero or less disables sending: sendRequestsAsync
     * returns true at once and scheduleFlush does nothing.
     */
    private volatile long flushIntervalMillis = 10;
    /**
     * Set at the start and at the end of each send run. isFlushDue and scheduleFlush measure the
     * interval from this value.
     */
    private volatile long lastFlushTime = System.currentTimeMillis();

    /**
     * Single adds and peeks rely on the queue's own thread safety. Batching, removal and draining
     * take the queue's monitor so they see a stable set of entries.
     */
    private final ConcurrentLinkedQueue<EventWithNum> eventQueue = new ConcurrentLinkedQueue<EventWithNum>();

    /**
     * Holds null only briefly, while stopTransferAndRemoveEvents swaps in a fresh executor. An
     * async add that arrives in that window is logged and dropped.
     */
    private final AtomicReference<ThreadPoolExecutor> addEventExecutor = new AtomicReference<ThreadPoolExecutor>(createExecutor());

    /**
     * In this class it serves only as the monitor around the write to sendPending.
     */
    private final ScheduledThreadPoolExecutor scheduler;
    private final Object sendLock = new Object();
    private final Object flushLock = new Object();
    private boolean sendPending = false;

    private final IntentFilter wifiStateFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
    /**
     * Registered when a send finds no connection. On the first broadcast that arrives while the
     * internet is available, it unregisters itself and starts a send.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(utils.isInternetAvailable()){
                Log.d(TAG, "Internet connection available!");
                context.unregisterReceiver(this);
                sendRequests();
            }
        }
    };

    @Override
    public void send(VMEvent event, boolean immediately){
        Log.d(TAG, "sending event "+event.toString());

        // A non-empty commonParams replaces the manager's shared params. Batches fall back to
        // those shared params when their first event carries none.
        if(event.commonParams!= null && event.commonParams.size()>0)
            VMAnalyticManager.getInstance().params = event.commonParams;

        // The immediate path adds on the caller's thread and may block while a send runs. The
        // other path returns at once and adds later on the executor thread.
        if(immediately) {
            addEventAndSend(event);
        }else{
            addEventAsync(event);
        }
    }

    public interface IVMAnalyticsUtils{
        int getFlushIntervalSeconds();
        public boolean isInternetAvailable();
        public boolean sendUrl(String url);
        public boolean isFlushNeeded();
        public void onQueueEmpty();
        public void cancelPendingTransfers();
    }

    public VMNorveniaAnalyticProvider(Context context, IVMAnalyticsUtils utils){

        Log.d(TAG, "create new instance of VMNorveniaAnalyticProvider class");

        this.utils = utils;

        this.context = context.getApplicationContext();
        // Seconds become milliseconds in long arithmetic, for example 30 becomes 30000. A value of
        // zero or less turns sending off.
        this.flushIntervalMillis = this.utils.getFlushIntervalSeconds() * 1000L;
        this.utils = utils;
        this.scheduler = new ScheduledThreadPoolExecutor(1);
    }

    private ThreadPoolExecutor createExecutor(){
        // One thread with an unbounded queue, so async adds are applied one at a time in the order
        // they were submitted.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Waits for its delay, then sends if a flush is due and otherwise schedules another full
     * interval, so the cycle continues as long as events are queued.
     */
    private class AnalyticsFlushThread extends Thread{
        private final long delay;
        AnalyticsFlushThread(long delay){
            this.delay = delay;
        }

        @Override
        public void run() {
            // SystemClock.sleep does not end early on an interrupt; it only keeps the interrupt
            // flag. An interrupted flush thread therefore still wakes after its full delay and
            // runs the check below.
            SystemClock.sleep(delay);
            Log.d(TAG, "AnalyticsFlushThread run()");
            // Not due, for example, when a send ran during the sleep and moved lastFlushTime
            // forward.
            if(isFlushDue()){
                // need flush
                sendRequests();
            }else{
                scheduleFlush(false);
            }
            Log.d(TAG, "AnalyticsFlushThread end");
        }
    }


    /**
     * Adds on the caller's thread without the eventQueue monitor. If the manager already has an
     * idfa, it sends with (false, false), which blocks until up to two send passes finish. Returns
     * true only if, afterwards, no queued entry holds an event equal to this one.
     */
    public boolean addEventAndSend(VMEvent event){
        boolean result = false;

        addEvent(event, false);

        if(VMAnalyticManager.getInstance().idfa != null) {
            sendRequestsAsync(false, false);
        }

        result = true;
        for (EventWithNum queued : eventQueue) {
            if (event.equals(queued.event)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void addEventAsync(VMEvent event){
        addEvent(event, true);
    }

    /**
     * Keeps the number that was passed in instead of drawing a new one from the counter, and adds
     * without the eventQueue monitor.
     */
    public void addEventWithNum(EventWithNum event){
        try {
            EventWithNum first;
            first = eventQueue.peek();
            eventQueue.add(new EventWithNum(event.event, event.number));
            Log.d(TAG, "addWithNum (" + event.number + "): " + event.event);
            // Only the add that finds the queue empty starts the flush timer. Later adds rely on
            // the timer that is already pending.
            if ((first == null))
                scheduleFlush(false);
        }catch(Throwable e){
            Log.e(TAG, "addWithNum", e);
        }
    }

    /**
     * With async, the add runs later on the executor and takes the eventQueue monitor. Without it,
     * the add runs now, outside the monitor. Any Throwable, including a rejected execute, is
     * logged and the event is lost.
     */
    public void addEvent(final VMEvent event, boolean async){
        try {
            if(async) {
                ThreadPoolExecutor executor = addEventExecutor.get();
                if ((executor != null) && !executor.isShutdown()) {
                    Log.d(TAG, "The event is added to processing queue: " + event);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            addEventToQueue(event, false);
                        }
                    });
                } else {
                    Log.e(TAG, "broken executor, the event is not added: " + event);
                }
            }else{
                addEventToQueue(event, true);
            }
        }catch(Throwable e){
            Log.e(TAG, "add", e);
        }
    }

    /**
     * The class-level lock keeps instances that share the preferences file from handing out the
     * same number. The new value is committed synchronously before it is returned. Example: a
     * stored 41 yields 42 and stores 42; a missing value yields 1.
     */
    private long nextRequestNumber() {
        synchronized (VMNorveniaAnalyticProvider.class) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            requestNumber.set(prefs.getLong(PREFS_REQUEST_NUMBER, 0));
            long nextNumber = requestNumber.addAndGet(1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREFS_REQUEST_NUMBER, nextNumber).commit();
            return nextNumber;
        }
    }

    /**
     * With passLock false, the eventQueue monitor is taken and the method recurses with true. That
     * orders the add against getBatch, removeEvents and saveImportantEventsAndClean. The true
     * path adds without the monitor.
     */
    private void addEventToQueue(VMEvent event, boolean passLock) {
        try {
            if (passLock){
                EventWithNum first;
                first = eventQueue.peek();
                // On the locked path the number is drawn inside the monitor, so there numbers rise
                // in queue order.
                eventQueue.add(new EventWithNum(event, nextRequestNumber()));
                Log.d(TAG, "add: " + event);
                if (first == null)
                    scheduleFlush(false);
            }else{
                synchronized (eventQueue) {
                    addEventToQueue(event, true);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "add", e);
        }
    }

    /**
     * Discards adds still waiting in the executor, interrupts a running sender, cancels transfers
     * through utils, and returns whatever was queued while emptying the queue.
     */
    public ArrayList<EventWithNum> stopTransferAndRemoveEvents(){
        Log.d(TAG, "stopTransferAndRemoveEvents()");

        try {
            try {
                // shutdownNow interrupts the executor thread and drops its pending tasks. The
                // returned list of dropped tasks is not used.
                addEventExecutor.getAndSet(null).shutdownNow();
            } catch (Throwable e) {
                Log.e(TAG, "interrupt AddEventExecutor", e);
            }
            try {
                SendRequestsThread thread = sendRequestsThread;
                if ((thread != null) && thread.isAlive()) {
                    thread.interrupt();
                }
            } catch (Throwable e) {
                Log.e(TAG, "interrupt thread", e);
            }

            utils.cancelPendingTransfers();

            ArrayList<EventWithNum> events = new ArrayList<EventWithNum>(400);
            events.addAll(eventQueue);
            eventQueue.clear();
            return events;
        } finally {
            // Runs even if an earlier step throws, so later async adds always find a working
            // executor.
            addEventExecutor.set(createExecutor());
        }
    }

    private boolean sendRequests(){
        return sendRequestsAsync(true, false);
    }

    /**
     * With (true, false), as from sendRequests, it starts a sender and returns true at once, or
     * returns false if one is already running. If either flag asks to wait, it joins the sender,
     * starts a second pass when events remain, and joins that too. With waitForCompletion, events
     * still queued at the end are saved and the queue is cleared.
     */
    public boolean sendRequestsAsync(boolean scheduleWhenBusy, boolean waitForCompletion){
        Log.d(TAG, "sendRequestsAsync()");
        boolean result = false;
        // An empty queue, or sending turned off, counts as success without any network work.
        if ((eventQueue.peek() == null) || (flushIntervalMillis <= 0)) {
            result = true;
        } else if (!utils.isInternetAvailable()) {
            // Waiting callers cannot wait for connectivity, so the queue is saved to preferences
            // instead. Other callers leave the events queued and wait for the broadcast.
            if (waitForCompletion)
                 saveImportantEventsAndClean();
            else {
                Log.d(TAG, "No internet connection available, waiting..");
                context.registerReceiver(connectivityReceiver, wifiStateFilter);
            }
        }else {
            synchronized (sendLock) {
                // An alive sender is left alone. Control falls through to the waiting block below
                // when the flags ask for it.
                if ((sendRequestsThread != null) && sendRequestsThread.isAlive()) {
                    // already sending
                } else {
                    if (eventQueue.peek() == null) {
                        return true;
                    }
                    try {
                        Log.d(TAG, "SendRequestsThread().start()");
                        sendRequestsThread = new SendRequestsThread();
                        sendRequestsThread.start();
                        // The fire-and-forget case ends here. When waitForCompletion is set or
                        // scheduleWhenBusy is false, the caller goes on to join the thread.
                        if(!waitForCompletion && scheduleWhenBusy)
                            return true;
                    }catch(Throwable e) {
                        Log.e(TAG, "sendRequestsAsync", e);
                    }
                }
            }

            if(waitForCompletion || !scheduleWhenBusy) {
                SendRequestsThread thread = this.sendRequestsThread;
                if ((thread != null) && thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // A second pass picks up events that were queued after the first sender took its
                // last batch.
                if ((eventQueue.peek() != null)) {
                    if(!utils.isInternetAvailable()){
                        if(waitForCompletion)
                            saveImportantEventsAndClean();
                    }else{
                        synchronized (sendLock) {
                            if (eventQueue.peek() == null) {
                                return true;
                            } else {
                                // Started under sendLock after the queue was checked again, so an
                                // empty queue returns without creating a thread.
                                thread = sendRequestsThread = new SendRequestsThread();
                                sendRequestsThread.start();
                            }
                        }
                        try {
                            thread.join();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if ((eventQueue.peek() == null)) {
                            result = true;
                        } else if (waitForCompletion)
                            saveImportantEventsAndClean();
                    }
                }
            }
        }
        return result;
    }

    private class SendRequestsThread extends Thread{

        /**
         * Takes a snapshot of up to CHUNK_SIZE of the oldest entries under the monitor. They stay
         * in the queue until removeEvents, so a failed run leaves them there. An empty queue gives
         * an empty list, which ends the send loop.
         */
        private List<EventWithNum> getBatch() {
            synchronized (eventQueue){
                EventWithNum first = eventQueue.peek();
                if(first == null)
                    return Collections.emptyList();
                List<EventWithNum> list = new ArrayList<EventWithNum>(CHUNK_SIZE);
                int count = 0;
                for(EventWithNum event : eventQueue){
                    list.add(event);
                    count++;
                    if(count >= CHUNK_SIZE)
                        break;
                }
                return Collections.unmodifiableList(list);
            }
        }

        @SuppressLint("CommitPrefEdits")
        private int removeEvents(List<EventWithNum> events){
            synchronized (eventQueue){
                int removed = 0;
                for(EventWithNum event : events){
                    if(eventQueue.remove(event))
                        removed++;
                }
                return removed;
            }
        }

        @Override
        @SuppressLint("CommitPrefEdits")
        public void run() {
            Log.d(TAG, "SendRequestsThread run()");

            synchronized (scheduler) {
                sendPending = false;
            }

            // Polls once a second for up to 60 seconds. An interrupt returns before the try below,
            // so neither lastFlushTime nor the rescheduling in its finally is touched.
            if (VMAnalyticManager.idfa == null) {
                long startTime = System.currentTimeMillis();
                try {
                    // wait up to 60 seconds for the idfa to become available
                    while ((System.currentTimeMillis() - startTime) / 1000 < 60) {
                        if (VMAnalyticManager.getInstance().idfa != null)
                            break;
                        sleep(1000);
                    }
                }catch(InterruptedException e){
                    e.printStackTrace();
                    return;
                }
            }
            String idfa = VMAnalyticManager.idfa;
            if (idfa == null) {
                // nothing we can do about it
                Log.d(TAG, "idfa NOT got after 60seconds! Sending analytics without idfa");
            }
            // Setting this at the start makes a flush thread that wakes during the send find no
            // flush due, so it reschedules instead of sending.
            lastFlushTime = System.currentTimeMillis();
            int eventsRemoved = 0;
            try {
                List<EventWithNum> events;
                // Each pass sends one URL for one batch. The loop stops on an interrupt, on an
                // empty queue, or when a batch cannot be fully removed.
                while((!isInterrupted()) && ((events = getBatch()).size() > 0)){
                    int eventsCount = events.size();
                    StringBuilder sb = new StringBuilder("http://eventlog.example/?");
                    // Common params come from the first event of the batch only and are applied to
                    // the whole batch.
                    List<Param> eventParams = events.get(0).event.commonParams;
                    if(eventParams == null || eventParams.size() == 0){
                        eventParams = VMAnalyticManager.getInstance().params;
                    }
                    if(eventParams != null) {
                        boolean idfa_param = false;
                        for (Param param : eventParams){
                            sb.append('&').append(param.key).append('=').append(param.value);
                            if(param.key.equals("idfa")) {
                                idfa_param = true;
                            }
                        }
                        // The manager's idfa is added only when the params lack one. When there
                        // are no params at all, this block is skipped and the URL carries no idfa.
                        if(!idfa_param){
                            Log.d(TAG, "idfa not found in event common params. Getting idfa from manager");
                            if(idfa != null)
                                sb.append('&').append("idfa").append('=').append(idfa);
                        }
                    }

                    for(int i=0;i<eventsCount;i++){
                        final EventWithNum eventWithNum = events.get(i);
                        // Events are indexed by their place in the batch. For a batch of 3, the
                        // URL gets event_num[0] to event_num[2], each followed by that event's
                        // toLogString(i) fragment.
                        sb.append("&event_num[").append(i).append("]=").append(eventWithNum.number);
                        sb.append('&').append(eventWithNum.event.toLogString(i));
                    }
                    String nativeUrl = BuildConfig.server(sb.toString());
                    Log.d(TAG, nativeUrl);
                    // A last interrupt check before the network call, so a stopped transfer does
                    // not send this batch.
                    if(isInterrupted())
                        return;
                    try {
                        // sendUrl declares no checked exceptions; this keeps the handler below valid
                        if (false) {
                            throw (InterruptedIOException) null;
                        }
                        // The boolean result is not checked. The finally below removes the batch
                        // whether or not the send succeeded.
                        utils.sendUrl(nativeUrl);
                    } catch (InterruptedIOException e) {
                        Log.e(TAG, "SendRequestsThread interrupted while sending request!");
                    } finally {
                        int removed = removeEvents(events);
                        if ((removed > 0))
                            eventsRemoved += removed;
                        // A partial removal ends the loop rather than risk sending the same
                        // entries again.
                        if (removed != eventsCount) {
                            Log.e(TAG, "SendRequestsThread: Posted events cann't be removed!");
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // The finally below still runs before this return, so lastFlushTime is updated and
                // rescheduling happens.
                Log.e(TAG, "SendRequestsThread", e);
                return;
            }finally{
                lastFlushTime = System.currentTimeMillis();
                if(isInterrupted()){
                    Log.d(TAG, "SendRequestsThread interrupted!");
                }else {
                    // CHUNK_SIZE * 10 is 200 queued events.
                    if (eventQueue.size() > CHUNK_SIZE * 10)
                        cleanOverflowEvents();

                    synchronized (eventQueue) {
                        // Under the monitor, the empty check and the choice between rescheduling
                        // and onQueueEmpty see one consistent queue state for adds that use the
                        // monitor.
                        if (eventQueue.peek() != null) {
                            scheduleFlush(false);
                        }else if(utils.isFlushNeeded()){
                            utils.onQueueEmpty();
                        }
                    }
                }
            }
            Log.d(TAG, "SendRequestsThread end");
        }
    }

    /**
     * Due when a full interval has passed since the last flush, or when lastFlushTime lies in the
     * future because the clock went back. Example with an interval of 10000 and a last flush at
     * 1000: now 11000 is due, now 5000 is not, now 500 is.
     */
    private boolean isFlushDue(){
        if(flushIntervalMillis > 0 ) {
            long flushTime = lastFlushTime + flushIntervalMillis;
            long currentTimeMillis = System.currentTimeMillis();
            return (flushTime <= currentTimeMillis) || (lastFlushTime > currentTimeMillis);
        }
        return false;
    }

    /**
     * An empty queue schedules nothing. With skipTimeChecking, the delay is the time left in the
     * current interval, for example interval 10000, last flush 1000, now 4000 gives 7000.
     * Otherwise the delay is a full interval. Every call in this class passes false.
     */
    private void scheduleFlush(final boolean skipTimeChecking){
        if((eventQueue.peek() != null) ) {
            if(flushIntervalMillis <= 0){
                return;
            }
            long delay;
            if(skipTimeChecking){
                if(isFlushDue())
                    delay = 0;
                else
                    delay = Math.min(flushIntervalMillis,
                            Math.max(0, lastFlushTime + flushIntervalMillis - System.currentTimeMillis()));
            }else{
                delay = flushIntervalMillis;
            }

            // A positive delay replaces the flush thread. A zero delay sends at once on the
            // calling thread.
            if(delay > 0){
                synchronized (flushLock) {
                    try {
                        // Interrupting does not cut short the older thread's sleep; see
                        // AnalyticsFlushThread.run.
                        if ((flushThread != null) && flushThread.isAlive()) {
                            flushThread.interrupt();
                        }
                        flushThread = new AnalyticsFlushThread(delay);
                        flushThread.start();
                    } catch (Throwable e) {
                        Log.e(TAG, "onStart", e);
                    }
                }
            }else{
                sendRequests();
            }
        }
    }

    private void cleanOverflowEvents(){
        Log.d(TAG, "cleanOverflowEvents()");
        synchronized (eventQueue) {
            int count = eventQueue.size();
            if (count - 200 > 0) {
                for (EventWithNum event : eventQueue) {
                }
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void saveImportantEventsAndClean(){
        int saved = 0;
        Log.d(TAG, "saveImportantEventsAndClean()");
        synchronized (eventQueue){
            for(EventWithNum event : eventQueue){
            }
            EventWithNum first;
            first = eventQueue.peek();
            if((first != null)) {
                try{
                    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    String json = prefs.getString(PREFS_IMPORTANT_EVENTS, null);
                    JSONArray array;
                    // A missing or empty stored string starts a new array instead of being parsed.
                    if(TextUtils.isEmpty(json)){
                        array = new JSONArray();
                    }else
                        array = new JSONArray(json);
                    for(EventWithNum event : eventQueue){
                        saved++;
                        array.put(event.event.toJson());
                    }
                    prefs.edit().putString(PREFS_IMPORTANT_EVENTS, array.toString()).commit();
                    Log.d(TAG, "saved " + saved + " Important events");
                }catch(Throwable e) {
                    Log.e(TAG, "save Important events", e);
                }
            }
            // The queue is cleared even when saving threw, so those events are dropped.
            eventQueue.clear();
        }
    }

    /**
     * Also used as the name of the SharedPreferences file that holds the counter and the saved
     * events.
     */
    private static final String TAG = "VMNorveniaAnalyticProv";
    private static final String PREFS_IMPORTANT_EVENTS = "prefs_important_events";
    private static final String PREFS_REQUEST_NUMBER = "prefs_request_number";

    /**
     * The most events sent in one URL. Ten times this value is the queue size that triggers
     * cleanOverflowEvents after a send.
     */
    private static final int CHUNK_SIZE = 20;

}
