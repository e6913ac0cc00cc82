/*
 * Connects the app's fitness records to the Google Fit history and sessions APIs. It signs the
 * user in, checks and requests read and write access to six data types, and writes workouts and
 * weights on background threads. connect and startSignIn open sign-in or permission screens from
 * the current activity, and onActivityResult takes their results and passes them to the primary
 * and secondary listeners. syncSessions hands a request to AddDataThread, which deletes all data
 * in the request's time span and then inserts one session built by buildSessionRequest. saveWeight
 * runs SetWeightThread, which deletes this app's weights for the timestamp's day and inserts the
 * new value; both thread types hold one static lock and poll a flag until their tasks finish or
 * time out.
 */
package googlefit2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.fitness.AppSettings;

import tracking.ActivityTracker;

import logging.Logger;

/**
 * Sign-in state and listeners belong to each instance. The two worker thread types serialize on a
 * static lock that all instances share.
 */
public class GoogleFitProxy  {
    /**
     * tag also prefixes the stream names of the step, calories, distance, heart rate and weight
     * data sources, so renaming the class changes those stream names.
     */
    private final String tag = GoogleFitProxy.class.getSimpleName();

    private final String dateFormat = "yyyy.MM.dd HH:mm:ss";
    /**
     * Every inserted session gets this name, and it also prefixes the activity segment stream
     * name. The request's own session name goes into the session description instead.
     */
    private final String sessionName = "My Fit Log";
    private final int timeoutMillis = 5000;  // msec

    private final int requestCodeOauth = 5005;
    /**
     * Each wait loop sleeps this long per tick and allows ten ticks per second of timeout, so the
     * tick counts assume 100 ms. At 100 ms a 5 second timeout gives 50 ticks, about 5 seconds;
     * changing only this value changes how long every loop waits.
     */
    private final int pollIntervalMillis = 100;
    private final int requestCodeSignIn = 101;


    private boolean initialized;
    private boolean busy;
    private boolean syncing;
    private boolean dataPending;
    /**
     * syncSessions sets this to requestCodeSignIn (101), and AddDataThread sets it back to 100
     * once it holds the lock.
     */
    private int pendingRequest;

    /**
     * Package-private. It is read for account lookups, data source package names, settings and the
     * Fitness clients, including from worker threads.
     */
    Context context;
    /**
     * The primary and secondary listeners receive the same sign-in and connection results from
     * onActivityResult. Either may be null, and each is checked before every call.
     */
    private FitConnectionListener primaryCallback;
    private FitConnectionListener secondaryCallback;
    private FitResolutionObserver resultHandler;
    /**
     * syncSessions stores the latest callback here. AddDataThread reports through its own field of
     * the same name, which shadows this one inside the thread.
     */
    private FitCallback completionCallback;
    private boolean enabled;
    /**
     * When this is true at a successful sign-in result, onActivityResult revokes access instead of
     * continuing with connect. startSignIn sets it, and connect and onActivityResult clear it.
     */
    private boolean oauthInProgress;
    private boolean fitEnabled;
    private DataPoint pendingPoint;

    /**
     * The constructor calls connect, which may open the sign-in or permission screen from the
     * current activity.
     */
    public GoogleFitProxy(Context app_context)
    {
        enabled = true;
        oauthInProgress = false;
        signInClient = null;
        initialized = false;
        busy = false;
        syncing = false;
        dataPending = false;
        pendingRequest = 100;
        primaryCallback = null;
        secondaryCallback = null;
        resultHandler = null;
        completionCallback = null;
        fitEnabled = true;
        pendingPoint = null;

        // The context is assigned before connect because connect reads it at once to look up the
        // signed-in account.
        context = app_context;

        // The listeners are still null here, so a connection result that connect reports directly
        // reaches nobody. Calling ensureConnected after setting listeners delivers that result
        // again.
        connect();
    }


    /**
     * Null until connect or startSignIn builds it. startSignIn treats a non-null client as a
     * sign-in already set up.
     */
    public GoogleSignInClient signInClient = null;

    /**
     * Both data and sessions inside [start, end] in milliseconds are removed. The session inserted
     * afterwards therefore does not overlap older records over the same span.
     */
    private DataDeleteRequest buildDeleteRequest(long start, long end) {
        return new DataDeleteRequest.Builder()
                .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                .deleteAllData()
                .deleteAllSessions()
                .build();
    }

    /**
     * The request must hold at least one data point, or get(0) throws. The session runs from the
     * first point's start to the last point's end, so the points are expected in time order.
     * Returns null if building the insert request throws.
     */
    private SessionInsertRequest buildSessionRequest(FitRequest request) {
        // Set a start and end time for the data that fits within the time range
        // of the session.

        long nSize = request.getDataPoints().size();
        FitDataPoint first_point = request.getDataPoints().get(0);
        FitDataPoint last_point = request.getDataPoints().get((int)(nSize - 1));

        // Example: points [1000, 2000] and [2000, 5000] give a session from 1000 to 5000 ms. Gaps
        // between points stay inside the session.
        long start_time = first_point.getStartTime();
        long end_time = last_point.getEndTime();

        ArrayList<FitDataPoint> data_points = request.getDataPoints();
        int num_points = data_points.size();
        // A raw source owned by this app's package. Each data set below needs its own source and
        // data type.
        DataSource steps_data_source = new DataSource.Builder()
                .setAppPackageName(this.context)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setStreamName(tag + " - step count")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet lStepsDataSet = DataSet.create(steps_data_source);
        for (int j = 0; j < num_points; j++) {
            FitDataPoint tp = data_points.get(j);
            // Each point keeps its own interval. The step count is cast to int.
            DataPoint dp = lStepsDataSet.createDataPoint().setTimeInterval(tp.getStartTime(), tp.getEndTime(), TimeUnit.MILLISECONDS);
            dp.getValue(Field.FIELD_STEPS).setInt((int)tp.getSteps());

            // If the API rejects a point, add throws IllegalArgumentException. The point is logged
            // and dropped, so the remaining points still go in; the other data sets below handle
            // rejects the same way.
            try {
                lStepsDataSet.add(dp);
            } catch (IllegalArgumentException ex) {
                Logger.warn(tag, ex.getMessage());
            }
        }


        DataSource calories_data_source = new DataSource.Builder()
                .setAppPackageName(this.context)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setStreamName(tag + " - calories consumed")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet lCaloriesDataSet = DataSet.create(calories_data_source);
        for (int j = 0; j < num_points; j++) {
            FitDataPoint tp = data_points.get(j);
            DataPoint dp = lCaloriesDataSet.createDataPoint().setTimeInterval(tp.getStartTime(), tp.getEndTime(), TimeUnit.MILLISECONDS);
            // Calories are divided by 1000 as a float, so a stored 2500 is written as 2.5.
            dp.getValue(Field.FIELD_CALORIES).setFloat((float)tp.getCalories() / 1000.0f);

            try {
                lCaloriesDataSet.add(dp);
            } catch (IllegalArgumentException ex) {
                Logger.warn(tag, ex.getMessage());
            }
        }


        DataSource distance_data_source = new DataSource.Builder()
                .setAppPackageName(this.context)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setStreamName(tag + " - distance delta")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet lDistanceDataSet = DataSet.create(distance_data_source);
        for (int j = 0; j < num_points; j++) {
            FitDataPoint tp = data_points.get(j);
            DataPoint dp = lDistanceDataSet.createDataPoint().setTimeInterval(tp.getStartTime(), tp.getEndTime(), TimeUnit.MILLISECONDS);
            // Distance goes through unchanged, only converted to float.
            dp.getValue(Field.FIELD_DISTANCE).setFloat((float)tp.getDistance());

            try {
                lDistanceDataSet.add(dp);
            } catch (IllegalArgumentException ex) {
                Logger.warn(tag, ex.getMessage());
            }
        }


        DataSource heart_rate_data_source = new DataSource.Builder()
                .setAppPackageName(this.context)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setStreamName(tag + " - heart rate bpm")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet lHeartRateDataSet = DataSet.create(heart_rate_data_source);
        for (int j = 0; j < num_points; j++) {
            FitDataPoint tp = data_points.get(j);
            // Heart rate points use each sample's own range instead of the data point's interval.
            // One data point can therefore add zero, one or many heart rate entries.
            for(FitDataPoint.Sample hr_range : tp.getHeartRates())
            {
                // skip empty or reversed intervals
                if(hr_range.start >= hr_range.end)
                    continue;

                DataPoint dp = lHeartRateDataSet.createDataPoint().setTimeInterval(hr_range.start, hr_range.end, TimeUnit.MILLISECONDS);
                // The sample value is written as a float BPM field.
                dp.getValue(Field.FIELD_BPM).setFloat(hr_range.value);

                try {
                    lHeartRateDataSet.add(dp);
                } catch (IllegalArgumentException ex) {
                    Logger.warn(tag, ex.getMessage());
                }
            }

        }


        // Unlike the other sources, this one passes the package name string and builds its stream
        // name from sessionName.
        DataSource activity_data_source = new DataSource.Builder()
                .setAppPackageName(this.context.getPackageName())
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setStreamName(sessionName + "-activity segments")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet lActivityDataSet = DataSet.create(activity_data_source);
        for (int j = 0; j < num_points; j++) {
            FitDataPoint tp = data_points.get(j);
            DataPoint dp = lActivityDataSet.createDataPoint().setTimeInterval(tp.getStartTime(), tp.getEndTime(), TimeUnit.MILLISECONDS);
            int tp_activity = tp.getActivityType();
            // Activity codes 0, 1 and 2 map to "other", "running" and "walking". Any other code
            // leaves the activity field unset, and the point is still offered to the data set.
            switch(tp_activity)
            {
                case 0:
                    dp.getValue(Field.FIELD_ACTIVITY).setActivity("other");
                    break;
                case 1:
                    dp.getValue(Field.FIELD_ACTIVITY).setActivity("running");
                    break;
                case 2:
                    dp.getValue(Field.FIELD_ACTIVITY).setActivity("walking");
                    break;
                default:
                    break;
            }

            try {
                lActivityDataSet.add(dp);

            } catch (IllegalArgumentException ex) {
                Logger.warn(tag, ex.getMessage());
            }
        }


        // Math.random() is in [0, 1), so this is in [1, 1001) and the int cast gives 1 to 1000.
        // Example: start 1000, end 5000 and entropy 42 give the identifier "1000-5000-42". Two
        // syncs of the same span then get different identifiers unless the draw repeats.
        int entropy = (int)(Math.random() * 1000.0f + 1.0f);
        // Session covers the time range of all data points
        Session session = new Session.Builder()
                .setName(sessionName)
                .setDescription(request.getSessionName())
                .setIdentifier(start_time + "-" + end_time + "-" + entropy)

                .setStartTime(start_time, TimeUnit.MILLISECONDS)
                .setEndTime(end_time, TimeUnit.MILLISECONDS)
                .build();

        SessionInsertRequest insertRequest;
        // Empty data sets are left out. A request with no heart rate samples, for example, carries
        // four data sets. Any exception from the builder turns into a null result, which
        // AddDataThread reports as a failure.
        try {
            SessionInsertRequest.Builder insertRequestBuilder = new SessionInsertRequest.Builder();
            insertRequestBuilder.setSession(session);

            // Build a session insert request
            if (!lStepsDataSet.isEmpty())
                insertRequestBuilder.addDataSet(lStepsDataSet);

            if (!lCaloriesDataSet.isEmpty())
                insertRequestBuilder.addDataSet(lCaloriesDataSet);

            if (!lDistanceDataSet.isEmpty())
                insertRequestBuilder.addDataSet(lDistanceDataSet);

            if (!lHeartRateDataSet.isEmpty())
                insertRequestBuilder.addDataSet(lHeartRateDataSet);

            if (!lActivityDataSet.isEmpty())
                insertRequestBuilder.addDataSet(lActivityDataSet);

            insertRequest = insertRequestBuilder.build();
        } catch (Exception ex) {
            insertRequest = null;
        }

        return insertRequest;
    }


    /**
     * Without permissions, this stores the callback, starts the sign-in or permission flow and
     * returns without syncing. The request is not kept, so the sync runs only when this is called
     * again. With permissions, each call starts a new thread, and the threads wait in turn on the
     * shared lock.
     */
    public void syncSessions(FitRequest request, FitCallback completionCallback)  {
        this.pendingRequest = this.requestCodeSignIn;
        this.completionCallback = completionCallback;

        // hasFitPermissions also calls onAccountSignedIn whenever an account exists.
        if (!this.hasFitPermissions()) {
            this.ensureConnected();
            return;
        }

        AddDataThread syncThread;
        syncThread = new AddDataThread();
        // The fields are assigned before start(), so the new thread sees them.
        syncThread.request = request;
        syncThread.completionCallback = completionCallback;
        syncThread.start();
    }


    public void clearSecondaryCallback()
    {
        secondaryCallback = null;
    }



    public void setResultHandler(FitResolutionObserver resultHandler)
    {
        this.resultHandler = resultHandler;
    }

    /**
     * The secondary listener can be removed again with clearSecondaryCallback.
     */
    public void setSecondaryCallback(FitConnectionListener callback)
    {
        secondaryCallback = callback;
    }


    public void setPrimaryCallback(FitConnectionListener callback)
    {
        primaryCallback = callback;
    }

    /**
     * Returns at once. The listener is called later from the worker thread with the outcome, and
     * saves queue behind any sync or save that holds the lock.
     */
    public void saveWeight(long timestamp, final float weightKg, FitStateListener listener)
    {
        SetWeightThread saveWeightThread = new SetWeightThread();
        saveWeightThread.timestamp = timestamp;
        saveWeightThread.weightKg = weightKg;
        saveWeightThread.listener = listener;
        saveWeightThread.start();
    }


    /**
     * Its three fields are assigned by saveWeight before start(), so run sees them.
     */
    class SetWeightThread extends Thread {
        private long timestamp;
        private float weightKg;
        private FitStateListener listener;

        /**
         * Writes one weight point as an instant, with start and end both at record_time. Returns
         * true only if the success listener ran before the wait ended. Returns false without
         * writing when no account is signed in.
         */
        private boolean insertWeightBlocking(long record_time, float weight_kg, int timeout_seconds)
        {
            // Create a data source
            DataSource dataSource = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_WEIGHT)
                    .setStreamName(tag + " - weight")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet.Builder dataSetBuilder = DataSet.builder(dataSource);

            DataPoint dataPoint =
                    DataPoint.builder(dataSource).setTimeInterval(record_time, record_time, TimeUnit.MILLISECONDS).build();

            dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(weight_kg);
            dataSetBuilder.add(dataPoint);

            DataSet dataSet = dataSetBuilder.build();

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if(account == null)
            {
                Logger.debug(tag, "blockingAddWeight() ==> (getLastSignedInAccount == null)");
                return false;
            }

            Logger.debug(tag, "blockingAddWeight() ==> insertData >>>");
            // One-element arrays let the anonymous listeners set flags that this thread then
            // polls.
            final boolean[] waiting = { true };
            final boolean[] inserted = { false };

            Fitness.getHistoryClient(context, account)
                    .insertData(dataSet)
                    .addOnSuccessListener(
                            new OnSuccessListener() {
                                // Success only records the result. onComplete runs for every
                                // outcome and ends the wait; failure ends it too.
                                @Override
                                public void onSuccess(Object o) {
                                    Logger.debug(tag, "insertData - onSuccess()");
                                    inserted[0] = true;
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Logger.error(tag, "insertData - onFailure()", e);
                                    waiting[0] = false;
                                }
                            })
                    .addOnCompleteListener(
                            new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {
                                    Logger.debug(tag, "insertData - onComplete()");
                                    waiting[0] = false;
                                }
                            });

            // Example: 5 seconds gives 50 ticks of 100 ms. If the ticks run out first, inserted is
            // read while the task may still be running, so a late success still returns false.
            int wait_ticks = timeout_seconds * 10;
            while(waiting[0])
            {
                try { Thread.sleep(pollIntervalMillis, 0); } catch(InterruptedException e) { }

                wait_ticks--;
                if(wait_ticks <= 0)
                    break;
            }

            Logger.debug(tag, "blockingAddWeight() ==> insertData <<<");
            return inserted[0];
        }


        /**
         * Reads the weights in the range, then deletes each one whose original source is this
         * app's package. It waits for the read but not for the deletes. Returns false only when no
         * account is signed in at the start, and true on every other path.
         */
        private boolean deleteWeightsBlocking(long start_time, long end_time, int timeout_seconds)
        {
            final DataReadRequest queryRequest =
                    new DataReadRequest.Builder()
                            .read(DataType.TYPE_WEIGHT)
                            .setTimeRange(start_time, end_time, TimeUnit.MILLISECONDS)
                            .build();

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if(account == null)
            {
                Logger.debug(tag, "blockingDeleteWeights() ==> (getLastSignedInAccount == null)");
                return false;
            }

            Logger.debug(tag, "blockingDeleteWeights() ==> readData >>>");
            final boolean[] waiting = { true };

            Fitness.getHistoryClient(context, account)
                .readData(queryRequest).addOnSuccessListener(
                    new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            Logger.debug(tag, "readData - onSuccess()");
                        }
                    })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Logger.error(tag, "readData - onFailure()", e);
                                waiting[0] = false;
                            }
                        })
                .addOnCompleteListener(
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            Logger.debug(tag, "readData - onComplete() >>>");
                            DataSet dataSet;
                            boolean data_ready = true;
                            // a failed task has no result to read
                            Object result = task.isSuccessful() ? task.getResult() : null;
                            // The result is checked against both response classes. Anything else,
                            // including the null from a failed task, skips deletion but still ends
                            // the wait at the bottom.
                            if(result instanceof DataReadResult)
                            {
                                dataSet = ((DataReadResult)result).getDataSet(DataType.TYPE_WEIGHT);
                            }
                            else if(result instanceof DataReadResponse)
                            {
                                dataSet = ((DataReadResponse)result).getDataSet(DataType.TYPE_WEIGHT);
                            }
                            else
                            {
                                dataSet = null;
                                data_ready = false;
                            }

                            if(data_ready && (dataSet != null)) {
                                String package_name = context.getPackageName();
                                for (DataPoint dataPoint : dataSet.getDataPoints()) {
                                    String data_pkg = dataPoint.getOriginalDataSource().getAppPackageName();

                                    // only delete weights written by this app
                                    if (package_name.equals(data_pkg)) {
                                        // Example: a weight at 5000 ms is deleted over [5000,
                                        // 5001). Only data at that instant goes, not the whole
                                        // day.
                                        long delete_timestamp = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                                        long dt = 1; // 1 millisecond
                                        DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                                                .setTimeInterval(delete_timestamp, delete_timestamp + dt, TimeUnit.MILLISECONDS)
                                                .deleteAllData()
                                                .build();

                                        // The account is read again inside the callback. If it is
                                        // gone, break stops deleting the remaining points.
                                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                                        if(account == null)
                                        {
                                            Logger.debug(tag, "blockingDeleteWeights()::onSuccess() ==> (getLastSignedInAccount == null)");
                                            break;
                                        }

                                        // Each delete runs on its own and its outcome is only
                                        // logged. The insert that follows can start before these
                                        // deletes have finished.
                                        Fitness.getHistoryClient(context, account)
                                                .deleteData(deleteRequest)
                                                .addOnSuccessListener(
                                                        new OnSuccessListener() {
                                                            @Override
                                                            public void onSuccess(Object o) {
                                                                Logger.debug(tag, "deleteData - onSuccess()");
                                                            }
                                                        })
                                                .addOnFailureListener(
                                                        new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Logger.error(tag, "deleteData - onFailure()", e);
                                                            }
                                                        });
                                    }
                                }
                            }
                            Logger.debug(tag, "readData - onComplete() <<<");
                            // The wait ends only after every delete has been issued, or the loop
                            // above broke.
                            waiting[0] = false;
                        }
                    });

            int wait_ticks = timeout_seconds * 10;
            while(waiting[0])
            {
                try { Thread.sleep(pollIntervalMillis, 0); } catch(InterruptedException e) { }

                wait_ticks--;
                if(wait_ticks <= 0)
                    break;
            }

            Logger.debug(tag, "blockingDeleteWeights() ==> readData <<<");
            return true;
        }


        @Override
        public void run()
        {
            // Holding the static lock keeps this save from running at the same time as any other
            // save or sync in the process.
            synchronized (lock)
            {
                long start_ticks = System.currentTimeMillis();
                boolean success;


                // whole day containing the timestamp
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.getInstance uses the device's default time zone. set(y, m, d, 0, 0, 0)
                // leaves the MILLISECOND field from timestamp, so a timestamp at 14:30:15.250
                // gives a start of 00:00:00.250.
                calendar.set(year, month, day, 0, 0, 0);
                long start = calendar.getTimeInMillis();

                // One day forward and then one second back. In the example above, the end is
                // 23:59:59.250 of the same day.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.SECOND, -1);
                long end = calendar.getTimeInMillis();

                // The delete runs before the insert, so afterwards the day holds only the new
                // weight from this app.
                success = deleteWeightsBlocking(start, end, 5);
                if(!success)
                {
                    // Each exit reports to the listener if one is set, then logs the elapsed
                    // seconds.
                    if(listener != null)
                        listener.onWeightSaved(false);

                    long stop_ticks = System.currentTimeMillis();
                    double dt = (double)(stop_ticks - start_ticks) / 1000.0;
                    Logger.debug(tag, "[SAM] - using time: " + dt + " (sec)");

                    Logger.info(tag, "[SAM] - GoogleFitSetWeightThread() [" + sessionId + "] <<<");
                    return;
                }

                // The insert uses the exact timestamp, not the start of the day.
                success = insertWeightBlocking(timestamp, weightKg, 5);
                if(!success)
                {
                    if(listener != null)
                        listener.onWeightSaved(false);

                    long stop_ticks = System.currentTimeMillis();
                    double dt = (double)(stop_ticks - start_ticks) / 1000.0;
                    Logger.debug(tag, "[SAM] - using time: " + dt + " (sec)");

                    Logger.info(tag, "[SAM] - GoogleFitSetWeightThread() [" + sessionId + "] <<<");
                    return;
                }

                if(listener != null)
                    listener.onWeightSaved(true);

                long stop_ticks = System.currentTimeMillis();
                double dt = (double)(stop_ticks - start_ticks) / 1000.0;
                Logger.debug(tag, "[SAM] - using time: " + dt + " (sec)");

                Logger.info(tag, "[SAM] - GoogleFitSetWeightThread() [" + sessionId + "] <<<");
            }
        }
    }


    /**
     * Only appears in the log lines of the two worker threads.
     */
    static private int sessionId = -1;
    /**
     * Static, so the lock is shared by every instance and both thread types.
     */
    static private Object lock = new Object();

    class AddDataThread extends Thread
    {
        /**
         * Set by syncSessions before start(). run dereferences both fields without a null check.
         */
        private FitRequest request = null;
        private FitCallback completionCallback = null;

        @Override
        public void run() {
            synchronized (lock)
            {
                long start_ticks = System.currentTimeMillis();

                pendingRequest = 100;

                // Permissions are checked again because time may pass between syncSessions and
                // this point while earlier work holds the lock.
                if(!hasFitPermissions()) {
                    setDataPending(false);
                    completionCallback.onFailed();
                    return;
                }

                ArrayList<FitDataPoint> dataset_vec = request.getDataPoints();
                int data_count = dataset_vec.size();
                // An empty list fails here, before buildSessionRequest would call get(0) on it.
                if(data_count == 0) {
                    setDataPending(false);
                    completionCallback.onFailed();
                    return;
                }

                long start_time = dataset_vec.get(0).getStartTime();
                long end_time = dataset_vec.get(data_count - 1).getEndTime();
                // Example: a first start of 5000 and a last end of 5000 give a zero span and fail.
                // So does a last end earlier than the first start.
                if(end_time <= start_time)
                {
                    setDataPending(false);
                    completionCallback.onFailed();
                    return;
                }

                // Delete existing data in the session's time range before inserting
                final DataDeleteRequest deleteRequest = buildDeleteRequest(start_time, end_time);
                if(deleteRequest == null)
                {
                    setDataPending(false);
                    completionCallback.onFailed();
                    return;
                }

                // The history client needs a signed-in account. Each failure path clears the
                // pending flag and reports onFailed.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if(account == null)
                {
                    setDataPending(false);
                    completionCallback.onFailed();
                    return;
                }

                Logger.debug(tag, "[SAM] - GoogleFitAddFitnessDataThread() ==> deleteData");

                // Cleared when the delete fails, when the insert cannot be started, or when the
                // later insert succeeds or fails. A successful delete alone does not clear it, so
                // the wait also covers the insert.
                final boolean[] waiting = { true };
                // The insert is issued from the delete's success callback, so the new session is
                // written only after the old data in the span is gone.
                Fitness.getHistoryClient(context, account)
                        .deleteData(deleteRequest)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Call the API to insert the session
                                        SessionInsertRequest insertRequest = buildSessionRequest(request);
                                        if(insertRequest == null)
                                        {
                                            setDataPending(false);
                                            completionCallback.onFailed();
                                            waiting[0] = false;
                                            return;
                                        }

                                        // The account is read again because this callback runs
                                        // later than the check above.
                                        GoogleSignInAccount insert_account = GoogleSignIn.getLastSignedInAccount(context);
                                        if(insert_account == null) {
                                            Logger.debug(tag, "[SAM] - GoogleFitAddFitnessDataThread()::onSuccess() ==> (getLastSignedInAccount == null)");
                                            setDataPending(false);
                                            completionCallback.onFailed();
                                            waiting[0] = false;
                                            return;
                                        }

                                        Logger.debug(tag, "[SAM] - GoogleFitAddFitnessDataThread()::onSuccess() ==> insertSession >>>");

                                        Fitness.getSessionsClient(context, insert_account)
                                                .insertSession(insertRequest)
                                                .addOnSuccessListener(
                                                        new OnSuccessListener() {
                                                            @Override
                                                            public void onSuccess(Object o) {
                                                                // Success only clears the pending flag and ends the
                                                                // wait; nothing is reported to completionCallback on
                                                                // this path.
                                                                setDataPending(false);
                                                                waiting[0] = false;
                                                            }
                                                        })
                                                .addOnFailureListener(
                                                        new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                // A failed insert reports onFailed and ends the
                                                                // wait.
                                                                completionCallback.onFailed();
                                                                waiting[0] = false;
                                                            }
                                                        });

                                        Logger.debug(tag, "[SAM] - GoogleFitAddFitnessDataThread()::onSuccess() ==> insertSession <<<");
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Logger.error(tag, "[SAM] - GoogleFitAddFitnessDataThread() - deleteData - onFailure()", e);
                                        setDataPending(false);
                                        completionCallback.onFailed();
                                        waiting[0] = false;
                                    }
                                });

                // 600 ticks of 100 ms allow about 60 seconds for both the delete and the insert.
                // After a timeout the lock is released, and a callback that fires later can still
                // call completionCallback.
                int wait_ticks = 60 * 10;
                while(waiting[0])
                {
                    try { Thread.sleep(pollIntervalMillis, 0); } catch(InterruptedException e) { }

                    wait_ticks--;
                    if(wait_ticks <= 0)
                        break;
                }

                long stop_ticks = System.currentTimeMillis();
                double dt = (double)(stop_ticks - start_ticks) / 1000.0;
                Logger.debug(tag, "[SAM] - using time: " + dt + " (sec)");

                Logger.debug(tag, "[SAM] - GoogleFitAddFitnessDataThread() [" + sessionId + "] --- COMPLETE <<<");
            }
        }
    }


    /**
     * Read and write access to six data types. connect and onActivityResult build the same set,
     * so a type added here must be added there too. When an account exists, this also calls
     * onAccountSignedIn.
     */
    public boolean hasFitPermissions() {
        FitnessOptions fitnessOptions;
        fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)

                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)

                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)

                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)

                        .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)

                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)

                        .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            // The hook runs before the permission check, so it runs on every permission query with
            // an account, even when the query returns false.
            this.onAccountSignedIn(account);

            return GoogleSignIn.hasPermissions(account, fitnessOptions);
        }
        else
        {
            return false;
        }
    }


    public boolean isAvailable()
    {
        return false;
    }

    /**
     * Request code 1 is the sign-in intent started by connect and startSignIn. Code 3 is the
     * permission request from connect, or a direct call when permissions are already granted.
     */
    public void onActivityResult(int requestCode,  int resultCode) {
        String text;

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // This must hold the same data types and access as hasFitPermissions and connect.
                FitnessOptions fitnessOptions;
                fitnessOptions =
                        FitnessOptions.builder()
                                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)

                                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)

                                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)

                                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)

                                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)

                                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)

                                .build();

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

                if (account != null) {
                    if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                        text = "[SAM] GoogleFitProxy::onActivityResult() ... (hasPermissions == FALSE) @@@";
                    }
                    else
                    {
                        text = "[SAM] GoogleFitProxy::onActivityResult() ... (hasPermissions == TRUE)";
                    }
                    Logger.info(tag, text);
                    // The hook runs whether or not the permissions were granted; only the log text
                    // differs.
                    onAccountSignedIn(account);
                }
                else
                {
                    Logger.info(tag, "[SAM] GoogleFitProxy::onActivityResult() ... (last_account == null) @@@");
                }

                // With oauthInProgress set, a successful sign-in leads to revoking access instead
                // of to connect.
                if(oauthInProgress)
                {
                    oauthInProgress = false;

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                    Logger.info(tag, "[SAM] GoogleFitProxy::onActivityResult() ... REQUEST_OAUTH ... ### INSTALL --> call buildFitnessClient() ###");

                    Logger.info(tag, "[SAM] GoogleFitProxy::onActivityResult() ... REQUEST_OAUTH ... ### DISABLE GoogleFit ### [ASYNC] ###");

                    // The listeners are tied to the current activity. Success and failure both
                    // re-enter with code 1 and RESULT_CANCELED, which takes the branch below that
                    // clears the flag and reports 11 to the listeners.
                    signInClient.revokeAccess()
                            .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Logger.info(tag, "[SAM] !!!");
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onComplete()");
                                    Logger.info(tag, "[SAM] !!!");
                                }
                            })

                            .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Logger.info(tag, "[SAM] !!!");
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onSuccess() ... call connect() >>>");
                                    onActivityResult(1, Activity.RESULT_CANCELED);
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onSuccess() <<<");
                                    Logger.info(tag, "[SAM] !!!");
                                }
                            })

                            .addOnCanceledListener(activity, new OnCanceledListener() {
                                @Override
                                public void onCanceled() {
                                    Logger.info(tag, "[SAM] !!!");
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onCanceled()");
                                    Logger.info(tag, "[SAM] !!!");
                                }
                            })

                            .addOnFailureListener(activity, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Logger.info(tag, "[SAM] !!!");
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onFailure() ... call connect() >>>");
                                    onActivityResult(1, Activity.RESULT_CANCELED);
                                    Logger.info(tag, "[SAM] GoogleFitProxy::revokeAccess() ... onFailure() <<<");
                                    Logger.info(tag, "[SAM] !!!");
                                }
                            })
                    ;

                }
                else
                {
                    Logger.info(tag, "[SAM] GoogleFitProxy::onActivityResult() ... REQUEST_OAUTH:RESULT_OK ... call connect()");
                    // On a normal sign-in, connect continues with the permission check and
                    // request.
                    this.connect();
                }

            } else {
                // Reached for a cancelled or failed sign-in and for both revoke outcomes above.
                oauthInProgress = false;

                if(primaryCallback != null)
                    primaryCallback.onSignInResult(11);

                if(secondaryCallback != null)
                    secondaryCallback.onSignInResult(11);
            }
            return;
        }
        else if (requestCode == 3) {
            // Code 3 reports 5 to the listeners on RESULT_OK and 8 otherwise. connect also reports
            // 5 this way when the permissions already exist.
            if (resultCode == Activity.RESULT_OK) {
                if(primaryCallback != null)
                    primaryCallback.onConnectionResult(5);

                if(secondaryCallback != null)
                    secondaryCallback.onConnectionResult(5);
            }
            else
            {
                if(primaryCallback != null)
                    primaryCallback.onConnectionResult(8);

                if(secondaryCallback != null)
                    secondaryCallback.onConnectionResult(8);
            }
            return;
        }

        switch (requestCode)
        {
            case 3:
                if(resultCode == Activity.RESULT_OK)
                {
                    if(primaryCallback != null)
                        primaryCallback.onConnectionResult(5);

                    if(secondaryCallback != null)
                        secondaryCallback.onConnectionResult(5);
                }
        }
    }



    void connect()
    {
        Activity activity;
        // Clearing the flag here means the next successful sign-in result continues with connect
        // and does not revoke access.
        oauthInProgress = false;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if(account == null)
        {
            // With no account, sign-in needs a current activity and the app setting to be on.
            // Otherwise this returns without reporting anything to the listeners.
            activity = ActivityTracker.getInstance().getCurrentActivity();
            if(activity == null)
            {
                return;
            }

            AppSettings settings = AppSettings.getInstance(context);
            if(!settings.isGoogleFitEnabled())
                return;

            GoogleSignInOptions options;
            // Asks for the email plus three Fitness read and write scopes and two further scopes
            // given by URL.
            options =
                    new GoogleSignInOptions.Builder(
                            GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(Fitness.SCOPE_ACTIVITY_READ_WRITE,
                                    Fitness.SCOPE_LOCATION_READ_WRITE,
                                    Fitness.SCOPE_BODY_READ_WRITE,
                                    new Scope("https://www.googleapis.com/auth/drive.appdata"),
                                    new Scope("https://www.googleapis.com/auth/drive.file"))
                            .build();

            // The client is kept so that startSignIn and the revoke path in onActivityResult can
            // use it.
            signInClient = GoogleSignIn.getClient(context, options);
            Intent signInIntent = signInClient.getSignInIntent();
            // Code 1 routes the result to the sign-in branch of onActivityResult.
            activity.startActivityForResult(signInIntent, 1);
        }
        else
        {
            // With an account, the hook runs first and the fitness permissions are checked next.
            this.onAccountSignedIn(account);

            FitnessOptions fitnessOptions;
            fitnessOptions =
                    FitnessOptions.builder()
                            .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)

                            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)

                            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)

                            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)

                            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)

                            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)

                            .build();

            // Missing permissions are requested with code 3, which needs a current activity;
            // without one this returns with nothing reported.
            if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                activity = ActivityTracker.getInstance().getCurrentActivity();
                if(activity == null)
                {
                    return;
                }

                GoogleSignIn.requestPermissions(
                        activity,
                        3,
                        account,
                        fitnessOptions);
            }
            else
            {
                // Permissions already exist, so the connection result is reported at once, on the
                // calling thread.
                onActivityResult(3, Activity.RESULT_OK);
            }
        }
    }


    /**
     * When permissions are missing, the hook can run twice, once in hasFitPermissions and again in
     * connect. When they exist, the listeners get the result 5 at once.
     */
    public void ensureConnected() {
        if(!hasFitPermissions())
            connect();
        else
            onActivityResult(3, Activity.RESULT_OK);
    }


    /**
     * Empty here. Nothing in this class calls it.
     */
    public void onReady()
    {
    }

    /**
     * Empty here. hasFitPermissions, connect and onActivityResult call it whenever they find an
     * account, so an override runs often and several times per flow.
     */
    public void onAccountSignedIn(GoogleSignInAccount account)
    {
    }


    /**
     * With an existing client and permissions, the sign-in is treated as finished with
     * oauthInProgress set, which leads to the revoke path. With an existing client but no
     * permissions, nothing is started. With no current activity, nothing is started either.
     */
    public void startSignIn()
    {
        // Nothing is started without a foreground activity, because the sign-in intent needs one.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity == null)
        {
            return;
        }

        if(signInClient != null)
        {
            if (hasFitPermissions())
            {
                oauthInProgress = true;
                onActivityResult(1, Activity.RESULT_OK);
            }
        }
        else
        {
            // This client asks only for default sign-in. The scopes requested in connect are not
            // part of it.
            GoogleSignInOptions gso  = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN ).build();

            // The client is kept, so a later startSignIn call takes the existing-client branch
            // above.
            signInClient = GoogleSignIn.getClient(context, gso);

            // The flag is set before the intent starts, so a successful result from this sign-in
            // also takes the revoke branch in onActivityResult.
            oauthInProgress = true;
            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, 1);
        }

        Logger.info(tag, "[SAM] --- <<<");
    }



    /**
     * Called from worker threads and Task callbacks as well as the caller's thread.
     */
    protected void setDataPending(boolean pending)
    {
        dataPending = pending;
    }

    public void setFitEnabled(boolean fitEnabled)
    {
        this.fitEnabled = fitEnabled;
    }
}
