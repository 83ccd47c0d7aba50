/*
 * Shows the device's stored tokens in a list, keeps their one-time codes current, and syncs token
 * state with each token's manager server. On each resume the list is reloaded from the database, a
 * pending push-key registration is retried, and a key-migration task and a refresh task are queued
 * in that order on the serial AsyncTask executor. Pull-to-refresh or the refresh menu item queue
 * the same pair with error reporting turned on. The adapter and its data-set observer share one
 * OTP cache and a single-thread scheduler that redraws codes at each 30-second window boundary
 * until onDestroy shuts it down. Revoking goes through a contextual action mode and two
 * confirmation dialogs before a background task deletes the token on the server and then locally.
 */
package com.bridatra.logintc.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;
import com.bridatra.logintc.client.HttpApiClient.ApiException;
import com.bridatra.logintc.client.ManagerClient;
import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;
import com.bridatra.logintc.util.UIUtils;
import com.bridatra.logintc.widget.OtpSpinner;

import app.core.CryptoUtils;
import app.core.DatabaseManager;
import app.core.SharedPrefs;
import app.model.PendingRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the token list, the pull-to-refresh gesture and the options menu. It is the listener for
 * the swipe layout, so a swipe lands in onRefresh.
 */
public class TokenListActivity extends LoginTCListActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String LOG_TAG = TokenListActivity.class.getName();

    private SwipeRefreshLayout refreshLayout;
    private TokenAdapter tokenAdapter;
    /**
     * Banner that refreshTokens shows while there is no connected network and hides again once one
     * is found.
     */
    private LinearLayout stickyMessageWrapper;
    private TextView stickyMessage;
    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity reaches the started state. Calling it later, for example from onResume, would
     * throw.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), TokenListActivity::onPermissionResult);
    /**
     * Only API 33 and above have a runtime notification permission, so older devices skip this.
     * The system prompt is launched only while the permission is not yet granted, and the answer
     * goes to onPermissionResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private static void onPermissionResult(Boolean isGranted) {
        // The result is not used.
    }

    /**
     * Built with this activity at construction. The adapter, the dialogs and the background tasks
     * all use it for dialogs, snackbars and the progress indicator.
     */
    private UIUtils utils = new UIUtils(this);

    /**
     * The active network info is null when there is no default network. Both that case and a
     * network that is not yet connected count as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.token_list);

        // Left gravity and a small negative left margin place the inflated custom bar flush
        // against the left edge, where the hidden title and home icon would otherwise sit.
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        params.leftMargin = -10;

        final LayoutInflater inflator = LayoutInflater.from(this);
        final View customNav = inflator.inflate(R.layout.custom_action_bar, null);

        // The support action bar can be null, for example under a theme without one. In that case
        // the custom bar is simply not installed.
        if (getSupportActionBar() != null) {
            // Disable the default and enable the custom
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setCustomView(customNav, params);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        this.stickyMessageWrapper = (LinearLayout) this.findViewById(R.id.ll_tokenList_stickyMessageWrapper);
        this.stickyMessage = (TextView) this.findViewById(R.id.tv_tokenList_stickyMessage);

        // The adapter starts with an empty list; rows are filled in from the database in onResume
        // and after each refresh or revoke.
        tokenAdapter = new TokenAdapter(this, R.layout.token_list_item, new ArrayList<>());
        this.setListAdapter(tokenAdapter);
    	
        // Multiple-choice modal mode starts the contextual action mode on a long press. The
        // listener below supplies its menu and its revoke action.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Second confirmation step. Only a positive answer here reaches revokeSelected, so a
            // revoke needs two confirmations.
            private void confirmRevoke(final Token token, final ActionMode mode, DialogInterface dialog, int which) {
                utils.showConfirmDialog(getResources().getString(R.string.confirmation_revoke_title),
                        getResources().getString(R.string.confirmation_revoke_two),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revokeSelected(token, mode, dialog, which);
                    }
                });
            }

            // The progress indicator is shown before the task starts, and the task hides it again
            // on success or error. Finishing the mode clears the checked rows.
            private void revokeSelected(Token token, ActionMode mode, DialogInterface dialog, int which) {
                utils.showProgress(getResources().getString(R.string.revoking_token));
                new RevokeTokenTask().execute(token);
                mode.finish();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Only the first checked position is revoked, whichever menu item was pressed.
                // With nothing checked, no dialog is shown.
                SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
                if (checkedPositions.size() > 0) {
                    final Token token = tokenAdapter.getItem(checkedPositions.keyAt(0));
                    utils.showConfirmDialog(getResources().getString(R.string.confirmation_revoke_title),
                            String.format(getResources().getString(R.string.confirmation_revoke_one), token.getDomainName(), token.getUsername()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmRevoke(token, mode, dialog, which);
                                }
                            });
                }
                // Returning false leaves the action mode open until revokeSelected finishes it.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.token_list_contextual_action, menu);
                // Returning true lets the action mode start with the inflated revoke menu.
                return true;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Scrolls the list so that a newly checked row is in view; unchecking moves
                // nothing.
                if (checked) {
                    getListView().setSelection(position);
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed, so it is not redrawn.
                return false;
            }

        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // Opens the add-token screen from the button that onResume shows when there are no tokens.
        findViewById(R.id.add_token_button).setOnClickListener(this::onAddTokenClicked);

        Bundle bundle = getIntent().getExtras();
        // The snackbar from the launch extras shows only on a fresh start. onSaveInstanceState
        // stores false, so a re-created activity, for example after rotation, does not show the
        // same message again.
        Boolean stateOriginal = true;

        if (savedInstanceState != null) {
            stateOriginal = savedInstanceState.getBoolean("stateOriginal");
        }

        if (bundle != null) {
            String message = bundle.getString("message");
            String type = bundle.getString("type");
            bundle.clear();

            // The snackbar needs both extras. The type must match a SnackbarStyle constant name,
            // or valueOf throws.
            if (message != null && type != null && stateOriginal) {
                utils.showSnackbar(findViewById(R.id.cl_tokenList_root), message, UIUtils.SnackbarStyle.valueOf(type));
            }
        }

        requestNotificationPermission();
    }


    /**
     * Same target as the add-token menu item.
     */
    private void onAddTokenClicked(View view) {
        Intent activityIntent = new Intent(this, AddTokenActivity.class);
    	startActivity(activityIntent);
    }

    /**
     * The banner only reflects connectivity at call time. Both tasks are queued even when offline,
     * and their network calls then fail inside the tasks.
     */
    private void refreshTokens(boolean showErrors) {
        if (isNetworkAvailable()) {
            stickyMessageWrapper.setVisibility(View.GONE);
            stickyMessage.setText(null);
        } else {
            stickyMessage.setText(R.string.warning_connection);
            stickyMessageWrapper.setVisibility(View.VISIBLE);
        }

        // Queuing both on the serial executor means the key migration completes before the refresh
        // starts reading tokens.
        new MigrateQrTokensTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new RefreshTokensTask(showErrors).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The user-started refresh sets the application-wide in-progress flag and shows the spinner.
     * Both are cleared in RefreshTokensTask.onPostExecute, and showErrors is true so failures are
     * reported.
     */
    @Override
    public void onRefresh() {
        LoginTCApplication.setRefreshInProgress(true);
        refreshLayout.setRefreshing(true);
        refreshTokens(true);
    }

    /**
     * Runs again after each invalidateOptionsMenu call. The menu is cleared and re-inflated so the
     * refresh item appears only while at least one token is stored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        if (LoginTCApplication.getDatabaseManager().getAllTokens().size() > 0) {
            inflater.inflate(R.menu.main_with_refresh, menu);
        } else {
            inflater.inflate(R.menu.main, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each navigation item only picks an intent, and one startActivity call follows the switch.
     * Refresh returns early because it starts no activity. Unknown ids return false so other
     * handlers can take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	Intent activityIntent = null;

        switch (item.getItemId()) {
        case R.id.menu_scan_qrcode:
        	activityIntent = new Intent(this, QRCodeScanActivity.class);
            break;
        case R.id.menu_add_token:
            activityIntent = new Intent(this, AddTokenActivity.class);
            break;
        case R.id.menu_settings:
            activityIntent = new Intent(this, SettingsActivity.class);
            break;
        case R.id.menu_help:
            // Opens the help page in whatever app handles a web view intent.
            activityIntent = new Intent(Intent.ACTION_VIEW);
            activityIntent.setData(Uri.parse("https://help.example/docs/guides/android-app.html"));
            break;
        case R.id.menu_refresh:
            onRefresh();
            return true;
        default:
            return false;
        }

        startActivity(activityIntent);
        return true;
    }

    /**
     * Reloads rows straight from the database so changes made on other screens, such as an added
     * token, show as soon as this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        List<Token> tokens = LoginTCApplication.getDatabaseManager().getAllTokens();
        tokenAdapter.clear();
        tokenAdapter.addAll(tokens);

        // INVISIBLE, not GONE, keeps both layouts' space while swapping between the list and the
        // add-token button.
        if (tokens.size() > 0) {
            findViewById(R.id.layout_listView).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_button_add_token).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.layout_listView).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_button_add_token).setVisibility(View.VISIBLE);
        }

        tokenAdapter.notifyDataSetChanged();
        // Queued before refreshTokens' tasks. The refresh runs with showErrors false, so
        // background failures on resume stay silent.
        RegisterPushTokenTask registerPushTokenTask = new RegisterPushTokenTask();
        registerPushTokenTask.execute();
        refreshTokens(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the scheduler's thread and its OTP refreshes, which hold this activity.
        tokenAdapter.scheduler.shutdown();
    }

    /**
     * Marks every later re-creation as not original, which blocks the launch snackbar in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("stateOriginal", false);
    }

    /**
     * Builds one row per token and drives the timed code refresh. Each data-set change cancels the
     * previous schedule and starts a new one aligned to the current TOTP window.
     */
    private class TokenAdapter extends ArrayAdapter<Token> {

        /**
         * One background thread per adapter; its only work is posting refreshOtps to the UI
         * thread.
         */
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        /**
         * Handle to the current periodic refresh. It is kept so the next onChanged can cancel it,
         * leaving at most one schedule active.
         */
        ScheduledFuture<?> refreshTask = null;

        /**
         * The same list handed to the superclass, so getView reads the rows that clear and addAll
         * change.
         */
        private final List<Token> tokens;

        TokenAdapter(Context context, int textViewResourceId, List<Token> objects) {
            super(context, textViewResourceId, objects);

            this.tokens = objects;
            // ArrayAdapter's clear and addAll each notify by default, so every reload of the list
            // also reaches onChanged below.
            this.registerDataSetObserver(new DataSetObserver() {
                // Resets the period and the cache so every visible row is recomputed for the new
                // TOTP window. Only rows currently on screen are walked; rows scrolled in later
                // get their codes in getView.
                private void refreshOtps() {
                    otpCache.resetPeriod();
                    otpCache.clear();
                    // Rows come from getChildAt and are matched to tokens through the tag that
                    // getView sets. Rows without a spinner or a tag are plain tokens and are
                    // skipped.
                    for (int i = 0; i < getListView().getChildCount(); i++) {
                        final View tokenView = getListView().getChildAt(i);
                        final Token token = (Token) tokenView.getTag(R.id.TAG_TOKEN_ID);
                        final OtpSpinner spinner = (OtpSpinner) tokenView.findViewById(R.id.otp_spinner);
                        if (spinner != null && token != null) {
                            final String otp = otpCache.getOtp(token);
                            // refreshOtps already runs on the UI thread, so the view is updated at
                            // once.
                            showOtp(otp, tokenView, spinner);
                        }
                    }
                }

                // Splits the code after its third character, for example "123456" becomes "123
                // 456", so codes shorter than three characters would throw. The spinner restarts
                // full and drains over the whole 30000 ms window.
                private static void showOtp(String otp, View tokenView, OtpSpinner spinner) {
                    final String formattedOtp = String.format("%s %s", otp.substring(0, 3),
                            otp.substring(3));

                    final TextView otpTextView = (TextView) tokenView.findViewById(R.id.otp);
                    otpTextView.setText(formattedOtp);

                    spinner.setProgress(100);
                    spinner.animateProgress(0.0f, 30000);
                }

                @Override
                public void onChanged() {
                    super.onChanged();

                    // Clearing the cache without resetting the period makes rows drawn after this
                    // change reuse the period already fixed, until the next refreshOtps.
                    otpCache.clear();
                    // cancel(false) lets a refresh that is already running finish but stops its
                    // future runs.
                    if (refreshTask != null) {
                        refreshTask.cancel(false);
                    }

                    // onDestroy shuts the scheduler down; a refresh task that ends later
                    // schedules nothing.
                    if (tokens.size() > 0 && !scheduler.isShutdown()) {
                        // The first refresh is delayed by the millis left in the current TOTP
                        // window, so it lands on the window boundary; later ones follow every
                        // 30000 ms. For example, with 12000 ms left, codes refresh at 12 s, 42 s,
                        // 72 s. The list's rows are read and changed on the UI thread only.
                        final int remainingMillis = CryptoUtils.remainingTotpMillis();
                        // One TOTP window in milliseconds; the same 30000 appears in getView and
                        // showOtp.
                        int fixedSchedule = 30000;
                        refreshTask = scheduler.scheduleAtFixedRate(
                            () -> runOnUiThread(() -> refreshOtps()),
                            remainingMillis, fixedSchedule, TimeUnit.MILLISECONDS
                        );
                    }
                }
            });
        }


        /**
         * Shown when the help icon next to a row's code is tapped.
         */
        private void showOtpInfo(View v) {
            UIUtils utils = new UIUtils(TokenListActivity.this);
            utils.showMessage(getResources().getString(R.string.token_list_otp_info));
        }

        /**
         * A new row is inflated for each call and convertView is not reused. Only tokens with
         * codes enabled and a non-empty seed get the layout with a code and a spinner.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Token token = this.tokens.get(position);
            View tokenView;

            if (token.getOtpEnabled() && token.getOtpSeed() != null && !token.getOtpSeed().isEmpty()) {
                tokenView = View.inflate(tokenAdapter.getContext(), R.layout.token_list_item_with_otp, null);
                // The tag is what refreshOtps later reads to find which token a visible row shows.
                tokenView.setTag(R.id.TAG_TOKEN_ID, token);
                // The remaining time is read before the code so the spinner matches the window the
                // cached code belongs to.
                final int remainingMillis = CryptoUtils.remainingTotpMillis();
                final String otp = otpCache.getOtp(token);
                final String formattedOtp = String.format("%s %s", otp.substring(0, 3),  otp.substring(3));

                final TextView otpView = (TextView) tokenView.findViewById(R.id.otp);
                otpView.setText(formattedOtp);

                final OtpSpinner otpSpinner = (OtpSpinner) tokenView.findViewById(R.id.otp_spinner);
                // Sets the spinner's starting fill to the share of the window still left; with
                // 12000 ms remaining it starts at 12000 / 30000 × 100 = 40 and drains to 0 over
                // those 12000 ms.
                otpSpinner.setProgress((float) remainingMillis / (float) 30000 * 100);
                otpSpinner.animateProgress(0.0f, remainingMillis);

                final View otpInfo = tokenView.findViewById(R.id.otp_help);
                otpInfo.setOnClickListener(this::showOtpInfo);
            } else {
                tokenView = View.inflate(tokenAdapter.getContext(), R.layout.token_list_item, null);
            }

            final TextView serviceText = (TextView) tokenView.findViewById(R.id.service);
            serviceText.setText(token.getDomainName());

            final TextView userText = (TextView) tokenView.findViewById(R.id.user);
            userText.setText(token.getUsername());

            // The icon is stored under the token id with a .png suffix. If it cannot be read, the
            // bundled drawable named token_icon, looked up by name, is used instead.
            Bitmap icon;
            try {
                icon = LoginTCApplication.getDatabaseManager().loadBitmap(token.getTokenId() + ".png");
            } catch (IOException e) {
                icon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("token_icon", "drawable", getPackageName()));
            }
            final ImageView tokenIcon = (ImageView) tokenView.findViewById(R.id.icon);
            tokenIcon.setImageBitmap(icon);

            return tokenView;
        }

    }

    /**
     * Syncs local tokens with every manager and looks for a pending request. It returns a Request
     * to open, an exception to report, or null when nothing is pending.
     */
    private class RefreshTokensTask extends AsyncTask<Object, Integer, Object> {

        /**
         * True for user-started refreshes; it decides whether errors and the no-pending-request
         * snackbar are shown.
         */
        private boolean showErrors;

        public RefreshTokensTask(boolean showErrors) {
            this.showErrors = showErrors;
        }

        @Override
        protected Object doInBackground(Object... params) {
            DatabaseManager db = LoginTCApplication.getDatabaseManager();

            // Any ApiException or IOException in this first per-manager loop ends the whole
            // refresh through the outer catch, so later managers are not synced that round.
            List<Manager> managers = LoginTCApplication.getDatabaseManager().getManagers();
            try {
                for (Manager manager : managers) {
                    ManagerClient client = LoginTCApplication.getManagerClient(manager);

                    List<ManagerClient.TokenSummary> tokenSummaries = client.getDeviceTokens();

                    // Ids the server still lists for this manager that also exist locally; the
                    // revoked check below compares against this list.
                    List<String> tokensFromManager = new ArrayList<String>();
                    for (ManagerClient.TokenSummary ts : tokenSummaries) {
                        Token token = db.getToken(ts.id);
                        // A token the server lists but this device does not store is passed over.
                        if (token == null) {
                            continue;
                        }
                        token.setOtpEnabled(ts.otpEnabled);
                        tokensFromManager.add(ts.id);

                        // A seed is fetched only when the server turns codes on and none is stored
                        // yet; an existing seed is kept.
                        if (ts.otpEnabled && (token.getOtpSeed() == null || token.getOtpSeed().isEmpty())) {
                            token = client.fetchTokenOtp(token);
                        }
                        db.saveToken(token);
                    }

                    // Local tokens of this manager that the server no longer lists are treated as
                    // revoked. Each is deleted and an alert names its domain and user.
                    List<Token> revokedTokens = db.getTokensExcluding(manager, tokensFromManager);

                    for (Token revokedToken : revokedTokens) {
                        db.deleteToken(revokedToken);

                        utils.showAlert(getResources().getString(R.string.notice),
                                String.format(getResources().getString(R.string.notice_token_revoked), revokedToken.getDomainName(), revokedToken.getUsername()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }

                // Collects each distinct manager that still has a token, compared with contains,
                // so the pending-request check below asks each one only once.
                List<Manager> updatedManagers = new ArrayList<Manager>();
                for (Token token : LoginTCApplication.getDatabaseManager().getAllTokens()) {
                    Manager manager = token.getManager();
                    if (!updatedManagers.contains(manager)) {
                        updatedManagers.add(manager);
                    }

                    // Every token still lacking a seed gets another fetch attempt, whatever its
                    // code flag. A failure here is only printed and does not end the refresh.
                    if (token.getOtpSeed() == null || token.getOtpSeed().isEmpty()) {
                        try {
                            ManagerClient client = LoginTCApplication.getManagerClient(manager);
                            token = client.fetchTokenOtp(token);
                            db.saveToken(token);
                        } catch (ApiException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Managers are asked in turn, and the first pending request whose token exists
                // locally is returned at once. A failure on any manager returns its exception and
                // skips the rest.
                for (Manager manager : updatedManagers) {
                    ManagerClient managerClient;
                    PendingRequest pendingRequest;

                    try {
                        managerClient = LoginTCApplication.getManagerClient(manager);
                        pendingRequest = managerClient.getPendingRequest();
                        if (pendingRequest != null) {
                            Token token = db.getToken(pendingRequest.getTokenId());
                            if (token != null) {
                                return managerClient.getRequest(pendingRequest.getRequestId(), token);
                            }
                        }
                    } catch (ApiException | IOException e) {
                        Log.e(LOG_TAG, "Failed to fetch token list from manager because of exception: %s", e);
                        e.printStackTrace();
                        return e;
                    }
                }
            } catch (ApiException | IOException e) {
                Log.e(LOG_TAG, "Failed to refresh of exception: " + e.getMessage());
                e.printStackTrace();
                return e;
            }

            // Reached when all syncing worked and no pending request matched a stored token.
            return null;
        }

        /**
         * Runs on the UI thread. The list is always reloaded and the spinner and in-progress flag
         * are cleared, whatever the result.
         */
        @Override
        protected void onPostExecute(Object result) {
            tokenAdapter.clear();
            List<Token> tokens = LoginTCApplication.getDatabaseManager().getAllTokens();
            tokenAdapter.addAll(tokens);
            tokenAdapter.notifyDataSetChanged();

            getListView().refreshDrawableState();

            refreshLayout.setRefreshing(false);
            LoginTCApplication.setRefreshInProgress(false);
            // Only the empty case swaps the layouts here, showing the add-token button when the
            // last token was removed as revoked.
            if (tokens.size() == 0) {
                findViewById(R.id.layout_listView).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_button_add_token).setVisibility(View.VISIBLE);
            }
            // Re-runs onPrepareOptionsMenu so the refresh item follows the new token count.
            invalidateOptionsMenu();

            // A pending request opens the request screen with the Request as an extra.
            if (result instanceof Request) {
                Request requestObj = (Request) result;

                Intent activityIntent = new Intent(TokenListActivity.this, RequestActivity.class);
                activityIntent.putExtra("request", requestObj);

                startActivity(activityIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(TokenListActivity.this);
                // The notification for this request is cancelled by its id as tag. The numeric id
                // is the first seven characters of the request id read as hex, which always fits
                // in a positive int since 0xFFFFFFF is 268435455; a shorter or non-hex id would
                // throw.
                notificationManager.cancel(requestObj.getId(), Integer.parseInt(requestObj.getId().substring(0, 7), 16));
            } else if (result instanceof Exception) {
            	// Errors are shown only for user-started refreshes. Connection errors get their
            	// own message, and all other exceptions get the generic one.
            	if (showErrors) {
	                Exception e = (Exception) result;
	                if (e instanceof ApiException) {
	                    utils.showAlert(getResources().getString(R.string.error),
	                            getResources().getString(R.string.error_generic_reason, e.getLocalizedMessage()));
	                } else if (e instanceof IOException) {
	                    utils.showAlert(getResources().getString(R.string.error),
	                            getResources().getString(R.string.error_connection_reason, e.getLocalizedMessage()));
	                } else {
	                    utils.showAlert(getResources().getString(R.string.error),
	                            getResources().getString(R.string.error_generic_reason, e.getLocalizedMessage()));
	                }
            	}
            } else if (result == null) {
                // The no-pending-requests snackbar also needs showErrors, so it appears only after
                // a user-started refresh that found at least one token.
                if (tokens.size() > 0 && showErrors) {
                    utils.showSnackbar(
                        findViewById(R.id.cl_tokenList_root),
                        R.string.token_list_no_pending_requests,
                        UIUtils.SnackbarStyle.INFO
                    );
                }
            }
        }

    }

    /**
     * Task to revoke a token server side and from internal storage.
     *
     * Input
     * Token: token to be revoked.
     *
     * Exceptions are handled by the Task.
     *
     */
    private class RevokeTokenTask extends AsyncTask<Token, Integer, Boolean> {

        /**
         * Only the first token passed is handled. The server delete runs first, so if it throws,
         * the local token and its icon stay in place.
         */
        @Override
        protected Boolean doInBackground(Token... params) {
            Token token = params[0];
            DatabaseManager db = LoginTCApplication.getDatabaseManager();
            try {
                ManagerClient managerClient = LoginTCApplication.getManagerClient(token.getManager());
                managerClient.deleteToken(token);
                db.deleteToken(token);
                // Removes the icon file saved under the same name that getView loads.
                db.deleteFile(token.getTokenId() + ".png");

                utils.hideProgress();
                utils.showSnackbar(
                    findViewById(R.id.cl_tokenList_root),
                    R.string.message_token_revoked,
                    UIUtils.SnackbarStyle.WARNING
                );

                // The list reload changes the adapter, so it is posted to the UI thread.
                runOnUiThread(() -> refreshList());
            } catch (ApiException ex) {
                utils.hideProgress();
                utils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_generic));
            } catch (IOException ex) {
                utils.hideProgress();
                utils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
            }
            // The returned value is the same whether the revoke succeeded or failed, and no
            // onPostExecute reads it; success is shown only through the snackbar and the reload.
            return Boolean.FALSE;
        }

        /**
         * Reloads rows from the database after a revoke, the same way
         * RefreshTokensTask.onPostExecute does, minus the spinner and the request handling.
         */
        private void refreshList() {
            tokenAdapter.clear();
            List<Token> tokens = LoginTCApplication.getDatabaseManager().getAllTokens();
            tokenAdapter.addAll(tokens);
            tokenAdapter.notifyDataSetChanged();

            getListView().refreshDrawableState();

            if (tokens.size() == 0) {
                findViewById(R.id.layout_listView).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_button_add_token).setVisibility(View.VISIBLE);
            }

            invalidateOptionsMenu();
        }

    }

    /**
     * Retries sending the stored push token to the server whenever a sync is still outstanding.
     */
    private class RegisterPushTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The default of true means a missing flag counts as synced. Only an explicit false
            // triggers a retry.
            if (!SharedPrefs.getBooleanPref("isFcmTokenSynced", true)) {
                String fcmToken = SharedPrefs.getStringPref("fcmToken", null);
                try {
                    LoginTCApplication.registerPushKey(fcmToken);
                    // The flag is set only after registration succeeds, so a failed attempt is
                    // retried on the next resume.
                    SharedPrefs.putBooleanPref("isFcmTokenSynced", true);
                } catch (ApiException e) {
                    // The push token stays marked as unsynced.
                } catch (IOException e) {
                    // The push token stays marked as unsynced.
                }
            }
            return null;
        }
    }

    /**
     * First gives every version 3 token a fresh key pair and saves it as version 4. Then it sends
     * public keys to each manager for the tokens that manager reports.
     */
    private class MigrateQrTokensTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<Token> tokens = LoginTCApplication.getDatabaseManager().getAllTokens();
            for (Token token : tokens) {
                try {
                    // Only version 3 tokens change. Version 4 and other tokens are left as they
                    // are, so running this again does not create new keys.
                    if (token.getVersion() == 3) {
                        KeyPair keyPair = CryptoUtils.generateKeyPair();
                        token.setVersion(4);
                        token.setPrivateKey(CryptoUtils.privateKeyBytes(keyPair.getPrivate()));
                        token.setPublicKey(CryptoUtils.publicKeyBytes(keyPair.getPublic()));
                        LoginTCApplication.getDatabaseManager().saveToken(token);
                    }
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
            }

            List<Manager> managers = LoginTCApplication.getDatabaseManager().getManagers();
            for (Manager manager : managers) {
                List<Token> qrCertTokens = LoginTCApplication.getDatabaseManager().getTokens(manager);
                // Managers with no stored tokens are skipped without creating a client.
                if (qrCertTokens.size() == 0) {
                    continue;
                }
                try {
                    ManagerClient client = LoginTCApplication.getManagerClient(manager);
                    try {
                        // When the server lists its QR tokens, keys are sent only for the stored
                        // tokens it names. Each token's failure is caught on its own, so one
                        // failure does not stop the rest.
                        List<String> serverTokenIds = client.getQrTokenIds();
                        for (Token token : qrCertTokens) {
                            // Every stored token the server names is sent, not only the ones
                            // upgraded above, so this call repeats on each refresh.
                            if (serverTokenIds.contains(token.getTokenId())) {
                                try {
                                    client.migrateTokenPublicKey(token, CryptoUtils.decodePublicKey(token.getPublicKey()));
                                } catch (ApiException | IOException e) {
                                    // Migration of this token failed; continue with the next one.
                                } catch (GeneralSecurityException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    } catch (ApiException | IOException e) {
                        // If the server's list cannot be fetched, the key of every stored token of
                        // this manager is sent instead.
                        for (Token token : qrCertTokens) {
                            try {
                                client.migrateTokenPublicKey(token, CryptoUtils.decodePublicKey(token.getPublicKey()));
                            } catch (ApiException | IOException e2) {
                                // Migration of this token failed; continue with the next one.
                            } catch (GeneralSecurityException e2) {
                                throw new RuntimeException(e2);
                            }
                        }
                    }
                } catch (ApiException | IOException e) {
                    // No client for this manager; skip it.
                }
            }

            return null;
        }
    }

    /**
     * Shared by getView and the adapter's observer, so rows drawn in the same period show the same
     * code.
     */
    private final OtpCache otpCache = new OtpCache();
    /**
     * Caches one code per token id for the current TOTP period. Access is synchronized; getView
     * and refreshOtps both call it on the UI thread.
     */
    private class OtpCache {
        /**
         * Keyed by token id. A token appears at most once, and its entry holds the code for the
         * period below.
         */
        final Map<String, String> otps = new HashMap<String, String>();

        /**
         * Null means no period is fixed yet. The first cache miss computes it, and every code made
         * until the next reset uses that same counter.
         */
        Long period = null;

        /**
         * A hit returns the stored code without checking the clock. A miss fixes the period if
         * needed, generates the code for that period, and stores it.
         */
        private String getOtp(Token token) {
            synchronized(this) {
                if (otps.containsKey(token.getTokenId())) {
                    return otps.get(token.getTokenId());
                }

                if (period == null) {
                    period = CryptoUtils.currentTotpCounter(2500L);
                }

                String otp = CryptoUtils.generateTotpCode(token, period);
                otps.put(token.getTokenId(), otp);
                return otp;
            }
        }

        /**
         * Forces the next miss to read the counter again. refreshOtps calls this together with
         * clear at each window boundary.
         */
        private void resetPeriod() {
            synchronized(this) {
                period = null;
            }
        }

        /**
         * Drops the codes but keeps the period, so codes made afterwards still use the old counter
         * until resetPeriod runs.
         */
        private void clear() {
            synchronized(this) {
                otps.clear();
            }
        }
    }

}
