/*
 * Keeps the Application instance in a static field, set in onCreate, so static helpers can reach
 * the database, the package info and the API clients without being passed a context. Each helper
 * that touches context needs onCreate to have run first. Every client gets a user agent of the
 * form "<versionName> (Android <release>)". getManagerClient enrols a manager that is not yet
 * enrolled before handing the client back. registerPushKey either updates the push key through the
 * stored core or replaces that core through resetSession. Two volatile fields are shared across
 * threads as a refresh flag and an active request id, which are only set and read here.
 */
package com.bridatra.logintc;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bridatra.logintc.client.DeviceClient;
import com.bridatra.logintc.client.HttpApiClient.ApiException;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Manager;

import java.io.IOException;

import app.core.DatabaseManager;
import app.model.ChallengeData;

/**
 * The application: holds the application context and hands out the database and the API clients.
 */
public class LoginTCApplication extends Application {

    private static Application context;
    /**
     * volatile, so a value written on one thread is seen by reads on any other without locking.
     */
    private static volatile boolean refreshInProgress = false;
    private static volatile String activeRequestId = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Application getContext() {
        return context;
    }

    public static DatabaseManager getDatabaseManager() {
        return DatabaseManager.getInstance(context);
    }

    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null here ends up in getUserAgent as the text "null" before the Android part.
            return null;
        }
    }

    public static String getUserAgent() {
        return getVersionName() + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * A manager that is not enrolled yet first gets this device registered and its API key stored.
     */
    public static ManagerClient getManagerClient(Manager manager) throws ApiException, IOException {
        ManagerClient client = new ManagerClient(manager, getUserAgent());
        if (!manager.isEnrolled()) {
            // registerDevice is handed the manager itself, and the manager is then written back,
            // so whatever enrolment set on it is kept in the database. A later call for an
            // enrolled manager skips both steps and uses what was stored.
            client.registerDevice(manager);
            getDatabaseManager().updateManager(manager);
        }
        return client;
    }

    public static DeviceClient getDeviceClient() {
        // A new client is built on each call from the core stored at that moment, so an updated
        // core is picked up by the next call.
        return new DeviceClient(getDatabaseManager().getCore(), getUserAgent());
    }

    /**
     * Updates the push key of a registered device, or registers the device anew.
     */
    public static void registerPushKey(String pushKey) throws ApiException, IOException {
        ChallengeData core = getDatabaseManager().getCore();
        if (core.isComplete()) {
            new DeviceClient(core, getUserAgent()).updatePushKey(pushKey);
        } else {
            // An incomplete core cannot update a push key, so the device registers again with the
            // key instead.
            resetSession(pushKey);
        }
    }

    public static void resetSession(String pushKey) throws ApiException, IOException {
        // Registration goes through a client built from the current core, and its result replaces
        // the stored core.
        getDatabaseManager().updateCore(getDeviceClient().registerFcmPushKey(pushKey));
    }

    public static boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    public static void setRefreshInProgress(boolean inProgress) {
        refreshInProgress = inProgress;
    }

    public static String getActiveRequestId() {
        return activeRequestId;
    }

    public static void setActiveRequestId(String requestId) {
        activeRequestId = requestId;
    }
}
