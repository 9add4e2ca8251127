/*
 * Acts as the process-wide application object. It owns two Observable helpers: AccountConnection
 * keeps the API key and the last fetched user, and runs registration, login and logout against the
 * registration API. ServicesConnection loads the public service list, caches each service's status
 * and keeps per-service passwords. Both persist their data in SharedPreferences.
 * ServicesConnection observes AccountConnection and wipes its cache and stored passwords whenever
 * a notification arrives with no API key set. For that reason onCreate must build the account
 * helper before the services helper. A static table of login handlers and a lazily built,
 * name-sorted country list are also kept here.
 */
package com.syrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;

import com.syrinex.accounts.Enjoy.Enjoy;
import com.syrinex.accounts.Zego.Zego;
import com.syrinex.activities.MainActivity;
import com.syrinex.classes.FontsOverride;
import com.syrinex.connection.Car2GoLogin;
import com.syrinex.connection.Car2GoNetwork;
import com.syrinex.connection.EnjoyConnect;
import com.syrinex.connection.LoginInterface;
import com.syrinex.connection.ZegoConnect;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.ServiceInformation;
import com.syrinex.helpersJSON.ServiceList;
import com.syrinex.helpersJSON.ServiceStatusResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Gson;
import com.syrinex.utils.Param;
import com.google.gson.JsonSyntaxException;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class Application extends android.app.Application {

    /**
     * PREF_REGISTRATION serves both as the SharedPreferences file name and as the prefix of every
     * key stored in that file, so each derived key has the form PREF_REGISTRATION plus a suffix.
     */
    public static final String
            PREF_REGISTRATION = "com.syrinex.REGISTRATION",
            PREF_REGISTRATION_STATE = PREF_REGISTRATION + ".STATE",
            PREF_REGISTRATION_SHARED_PASSWORD = PREF_REGISTRATION + ".SHARED_PASSWORD",
            PREF_REGISTRATION_PUSH_KEY = PREF_REGISTRATION + ".PUSH_KEY",
            PREF_REGISTRATION_OPTIN_SERVICES = PREF_REGISTRATION + ".OPTIN_SERVICES",
            PREF_REGISTRATION_NO_OPTIN = PREF_REGISTRATION + ".NO_OPTIN",
            PREF_REGISTRATION_CITY = PREF_REGISTRATION + ".CITY",
            PREF_REGISTRATION_CUT_DONE = PREF_REGISTRATION + ".PREF_REGISTRATION_CUT_DONE",
            PREF_REGISTRATION_REDEEM = PREF_REGISTRATION + ".PREF_REGISTRATION_REDEEM";
    /**
     * Assigned in onCreate, so getInstance returns null for any code that runs before the platform
     * has created this object.
     */
    static public Application instance = null;

    static {
        // Builds three LoginInterface handlers keyed by display name, then publishes them
        // read-only. The first handler keeps no state and creates a new network helper on each
        // call. The other two read a locally stored account object on each call.
        final Map<String, LoginInterface> services = new HashMap<>();
        // Login state and logout for this entry come entirely from a fresh network helper built
        // with the given context; nothing is cached between calls.
        services.put("Car2go", new LoginInterface() {
            @Override
            public boolean isLoggedIn(Context ctx) {
                return new Car2GoNetwork(ctx).isUserLogged();
            }

            @Override
            public void openLoginInPage(Activity activity, Button loginButton) {
                new Car2GoLogin(activity, loginButton);
            }

            @Override
            public void logout(Context ctx) {
                new Car2GoNetwork(ctx).deAuthorize();
            }
        });

        // A missing stored account object counts as not logged in, rather than being reported as
        // an error.
        services.put("Enjoy", new LoginInterface() {
            @Override
            public boolean isLoggedIn(Context ctx) {
                Enjoy data = Enjoy.loadMe(ctx);
                return data != null ? data.isUserLogin() : false;
            }

            @Override
            public void openLoginInPage(Activity activity, Button loginButton) {
                new EnjoyConnect().gotoLogin(activity, loginButton, null);
            }

            @Override
            public void logout(Context ctx) {
                // Logout only clears the stored login flag and saves the object again. If nothing
                // was stored, the call does nothing.
                Enjoy enjoy = Enjoy.loadMe(ctx);
                if (enjoy != null) {
                    enjoy.setUserLogin(false);
                    enjoy.saveMe(ctx);
                }
            }
        });
        services.put("Zego", new LoginInterface() {
            @Override
            public boolean isLoggedIn(Context ctx) {
                Zego data = Zego.loadMe(ctx);
                return data != null ? data.isUserLogin() : false;
            }

            @Override
            public void openLoginInPage(Activity activity, Button loginButton) {
                new ZegoConnect().gotoLogin(activity, loginButton, null);
            }

            @Override
            public void logout(Context ctx) {
                // Same pattern as the previous entry: the flag is cleared and saved back, and a
                // missing object is a no-op.
                Zego zego = Zego.loadMe(ctx);
                if (zego != null) {
                    zego.setUserLogin(false);
                    zego.saveMe(ctx);
                }
            }
        });

        // Wrapping the map after all puts means callers that try to add or remove a handler get
        // UnsupportedOperationException.
        LOGIN_SERVICES = Collections.unmodifiableMap(services);
    }

    public static final Map<String, LoginInterface> LOGIN_SERVICES;

    /**
     * Get the current {@link Application} instance.
     *
     * @return the current {@link Application} instance.
     */
    static public Application getInstance() {
        return instance;
    }
    /**
     * Filled on first use by generateCountryList. DEFAULT_COUNTRY is set only as a side effect of
     * that method, so getDefaultCountry returns null until getCountries or getCountryByAcronym has
     * been called once.
     */
    private ArrayList<Country> countries = null;
    private Country DEFAULT_COUNTRY = null;
    /**
     * Created in onCreate and never replaced afterwards; serviceConnection depends on it being
     * non-null when it is built.
     */
    private AccountConnection accountConnection;

    public AccountConnection getAccountConnection() {
        return accountConnection;
    }

    public ServicesConnection getServiceConnection() {
        return serviceConnection;
    }

    private ServicesConnection serviceConnection;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Replaces the monospace system typeface with the bundled font asset, so views using
        // monospace render in that font.
        FontsOverride.setDefaultFont(this, "MONOSPACE", "century-gothic.ttf");

        SharedPreferences sharedPreferences = getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE);
        // Seeds INIT only on the first run. An existing state is kept, and logout also preserves
        // it, so the state survives sign-outs.
        if (! sharedPreferences.contains(PREF_REGISTRATION_STATE))
            sharedPreferences.edit().putString(PREF_REGISTRATION_STATE, RegistrationState.INIT.toString()).commit();

        // The constructor reads any saved API key and, if one exists, starts a user status fetch
        // immediately.
        accountConnection = new AccountConnection(this);
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        // Must come after accountConnection, because the ServicesConnection constructor calls
        // accountConnection.addObserver; swapping the two lines gives a NullPointerException.
        serviceConnection = new ServicesConnection();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        serviceConnection.onTerminate();
        accountConnection.onTerminate();
    }

    /**
     * Returns a copy so callers can sort or edit the list without changing the cached one.
     */
    public final ArrayList<Country> getCountries() {
        if (countries == null)
            generateCountryList();
        return new ArrayList<>(countries);
    }

    public final Country getDefaultCountry() {
        return DEFAULT_COUNTRY;
    }

    /**
     * Matches codes case-insensitively, so "fr" finds a country coded "FR". An unknown or null
     * acronym never matches and falls back to DEFAULT_COUNTRY, which may itself be null.
     */
    public final Country getCountryByAcronym(String acronym) {
        if (countries == null)
            generateCountryList();
        for (Country c : countries) {
            if (c.code.equalsIgnoreCase(acronym))
                return c;
        }
        return DEFAULT_COUNTRY;
    }

    /**
     * Each entry of the country_codes array also names a string resource that holds the display
     * name. A code with no such resource gets identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    private void generateCountryList() {
        countries = new ArrayList<>();
        String[] codeList = Application.getInstance().getResources().getStringArray(R.array.country_codes);
        for (String code : codeList) {
            Country c = new Country(code, Application.getInstance().getResources().
                    getString(Application.getInstance().getResources().getIdentifier(code, "string", Application.getInstance().getPackageName())));

            // The default is the entry whose code equals the default_country resource, ignoring
            // case; if none matches, DEFAULT_COUNTRY stays null.
            if (code.equalsIgnoreCase(getString(R.string.default_country)))
                DEFAULT_COUNTRY = c;

            countries.add(c);
        }
        // Sorts by display name, ignoring case, so the list order is alphabetical by name and not
        // by code.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
    }

    /**
     * Ends a session that the server refused (401 or 403) from a background request: the logout
     * and its observers run on the UI thread.
     */
    public void forceLogoutOnUiThread(final Context ctx) {
        // Background requests cannot touch views or start the UI flow, so both steps are posted to
        // the main looper. forceLogout notifies observers on that thread, which makes
        // ServicesConnection clear its cache before MainActivity opens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getAccountConnection().forceLogout(ctx);
                openMainView();
            }
        });
    }

    public void openMainView() {
        Intent it = new Intent(this, MainActivity.class);
        // NEW_TASK is required because the activity is started from the application context.
        // CLEAR_TASK drops the existing back stack, so screens from the ended session cannot be
        // reached with Back.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    /**
     * Stored by name under PREF_REGISTRATION_STATE; logout rewrites it after clearing the
     * preferences file, so it outlives sessions.
     */
    public enum RegistrationState {
        INIT,
        SHOWN,
        SKIPPED,
        COMPLETED_ONCE
    }

    /**
     * Observers receive the server's error list when register or login fails, and null data
     * whenever the API key changes through setApiKey. ServicesConnection is one such observer and
     * clears its data on any notification that leaves no key set.
     */
    public class AccountConnection extends Observable {
        /**
         * SharedPreference property containing the API key returned by the server, if any.
         */
        private static final String PREF_REGISTRATION_API_KEY = PREF_REGISTRATION + ".API_KEY";

        /**
         * A null value means logged out. Reads go through synchronized getApiKey and isLogged, and
         * writes go through setApiKey, so all access shares this object's lock.
         */
        private String apiKey = null;
        /**
         * The last status response received; it may be stale until fetchUser completes again.
         */
        private UserData user = null;

        /**
         * Restores the key saved by persistApiKey. fetchUser then either clears the user and
         * opt-in preferences when no key is present, or starts a status request.
         */
        protected AccountConnection(Context ctx) {
            apiKey = getSharedPreferences(PREF_REGISTRATION, MODE_PRIVATE).getString(PREF_REGISTRATION_API_KEY, null);
            fetchUser(null, ctx);
        }

        /**
         * Sends one POST to the user-create endpoint. If a session already exists, the request is
         * dropped and the whole call is repeated once the logout has notified observers.
         */
        public void register(final String username, final String email, final String password, final String pin, final String city, final String redeem, final Boolean use_same_psw, final Set<String> services, Observer observer, final Context ctx) {

            if (observer != null) {
                addObserver(observer);
            }

            final List<Param> params = new LinkedList<>();
            params.add(new Param(getString(R.string.registration_api_field_username), username));
            params.add(new Param(getString(R.string.registration_api_field_email), email));
            params.add(new Param(getString(R.string.registration_api_field_password), password));
            params.add(new Param(getString(R.string.registration_api_field_pin), pin));
            params.add(new Param(getString(R.string.registration_api_field_city), city));
            // The device type is always the Android constant, whatever the caller passes.
            params.add(new Param(getString(R.string.registration_api_field_device_type), getString(R.string.registration_api_constant_ANDROID)));
            final SharedPreferences prefs = getSharedPreferences(PREF_REGISTRATION,
                    Context.MODE_PRIVATE);

            params.add(new Param(getString(R.string.registration_api_field_redeem_code), redeem));
            // use_same_psw is unboxed here, so it must not be null. It is sent as "1" for true and
            // "0" for false.
            params.add(new Param(getString(R.string.registration_api_field_use_same_psw), Integer.toString(use_same_psw ? 1 : 0)));
            // When no push key has been stored yet, an empty string is sent for the push token
            // field.
            params.add(new Param(getString(R.string.registration_api_field_push_token), prefs.getString(
                    PREF_REGISTRATION_PUSH_KEY, "")));
            // Every selected service becomes one more parameter with the same field name. For
            // example, {"3","7"} adds two entries; their order follows the set's iteration order.
            for (String service : services)
                params.add(new Param(getString(R.string.registration_api_field_services), service));

            new AsyncTask<RegistrationResponse>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_create), AsyncTask.HTTPMethod.POST, RegistrationResponse.class) {
                @Override
                protected void doOnPreExecute() {
                    super.doOnPreExecute();
                    // The retry depends on logout: only a successful server logout calls
                    // setApiKey(null), which notifies this observer. If the logout request fails,
                    // registration is not retried.
                    if (isLogged()) {
                        Observer logoutObserver = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // The observer removes itself before re-registering, so later
                                // account notifications cannot start the registration a second
                                // time.
                                observable.deleteObserver(this);
                                register(username, email, password, pin, city, redeem, use_same_psw, services, observer, ctx);
                            }
                        };
                        logout(logoutObserver, ctx);
                        // Stops this request so it is not sent while the old session's key is
                        // still in use; the observer above issues a fresh one.
                        cancel(true);
                    }
                }

                @Override
                protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                    super.doOnPostExecute(registrationResponse);
                    // setChanged is required here for the error branch, since notifyObservers does
                    // nothing without it. The success branch notifies again through setApiKey, so
                    // observers get the error list on failure and null data on success.
                    setChanged();
                    if (registrationResponse.isError())
                        notifyObservers(registrationResponse.getErrors());
                    else {
                        SharedPreferences.Editor editor = getSharedPreferences(
                                PREF_REGISTRATION, Context.MODE_PRIVATE).edit();
                        // The remove and the put sit in the same editor, and the put wins, so the
                        // new password is what gets stored.
                        editor.remove(PREF_REGISTRATION_SHARED_PASSWORD);
                        editor.putString(PREF_REGISTRATION_SHARED_PASSWORD, password);
                        editor.apply();

                        // Notifies observers, starts a user fetch and saves the key in the
                        // background, all through setApiKey.
                        setApiKey(registrationResponse.getApiToken(), ctx);
                    }

                }
            }.execute(params.toArray(new Param[params.size()]));
        }

        /**
         * POSTs the identity and password to the login endpoint. Like register, an existing
         * session is logged out first and the call is repeated after that logout has notified
         * observers.
         */
        public void login(final String identity, final String password, Observer observer, final Context ctx) {
            if (observer != null) {
                addObserver(observer);
            }
            new AsyncTask<RegistrationResponse>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_login), AsyncTask.HTTPMethod.POST, RegistrationResponse.class) {
                @Override
                protected void doOnPreExecute() {
                    super.doOnPreExecute();
                    if (isLogged()) {
                        Observer logoutObserver = new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                observable.deleteObserver(this);
                                login(identity, password, observer, ctx);
                            }
                        };
                        logout(logoutObserver, ctx);
                        cancel(true);
                    }
                }

                @Override
                protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                    super.doOnPostExecute(registrationResponse);
                    // On failure, observers get the error list and both the key and the stored
                    // password stay unchanged.
                    if (registrationResponse.isError()) {
                        setChanged();
                        notifyObservers(registrationResponse.getErrors());
                        return;
                    }
                    // Observers notified inside setApiKey run before the line below writes the
                    // shared password.
                    setApiKey(registrationResponse.getApiToken(), ctx);

                    getSharedPreferences(PREF_REGISTRATION,
                            Context.MODE_PRIVATE).edit().putString(PREF_REGISTRATION_SHARED_PASSWORD, password).commit();
                }
            }.execute(new Param(getString(R.string.registration_api_field_identity), identity), new Param(getString(R.string.registration_api_field_password), password));
        }

        /**
         * Clears the whole registration preferences file, keeping only the registration state and
         * the push key. That wipes the saved API key, the shared password, the opt-ins and the
         * city. The in-memory key is left untouched so the server logout can still send it.
         */
        public synchronized void logout(Observer observer, final Context ctx) {
            if (observer != null) {
                addObserver(observer);
            }
            SharedPreferences pref = getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE);
            String currentState = pref.getString(PREF_REGISTRATION_STATE, null);
            String currentPushKey = pref.getString(PREF_REGISTRATION_PUSH_KEY, null);
            SharedPreferences.Editor editor = pref.edit();
            // An editor applies clear() before any puts when it commits, whatever the call order,
            // so the two values restored below survive.
            editor.clear();
            if (currentState != null)
                editor.putString(PREF_REGISTRATION_STATE, currentState);
            if (currentPushKey != null)
                editor.putString(PREF_REGISTRATION_PUSH_KEY, currentPushKey);
            editor.commit();

            // With no session, only local preferences are cleared and no notification is sent, so
            // an observer passed in is added but not called by this method.
            if (isLogged()) {
                new AsyncTask<RegistrationResponse>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_logout), AsyncTask.HTTPMethod.POST, RegistrationResponse.class) {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                        super.doOnPostExecute(registrationResponse);
                        // The key is dropped only when the server accepts the logout. After an
                        // error response, isLogged stays true while the saved key has already been
                        // removed from preferences.
                        if (!registrationResponse.isError())
                            setApiKey(null, ctx);
                    }
                }.execute(new Param(getString(R.string.registration_api_field_syrinex_api_token), apiKey));
            }
        }

        /**
         * Local-only logout with no server request: it drops the key and the shared password,
         * notifies observers and removes the saved key. It is used when the server has rejected
         * the session.
         */
        public void forceLogout(final Context ctx) {
            setApiKey(null, ctx);
        }

        /**
         * Get the user associated to the current Token. This call does not involve any online fetching.
         * If one wants to fetch the user, one should use {@link #getAsyncUser(boolean, com.syrinex.Application.OnUserFetchedListener, android.content.Context)} with forceFetch = true
         *
         * @return if user is not connected, returns null, otherwise the last fetched user
         */
        public UserData getUser(Context ctx) {
            // With no key, the cached user and the opt-in preferences are cleared through setUser,
            // and null is returned.
            if (apiKey == null)
                setUser(null, null, ctx);

            return user;
        }

        /**
         * Three cases. Without a key, the user is cleared and the callback gets null. With
         * forceFetch, a status request runs. Otherwise the cached user is returned at once, and
         * without a callback nothing happens.
         */
        public void getAsyncUser(boolean forceFetch, OnUserFetchedListener callback, Context ctx) {
            if (apiKey == null)
                setUser(null, callback, ctx);
            else if (forceFetch)
                fetchUser(callback, ctx);
            else if (callback != null)
                callback.onUserFetched(user);
        }

        /**
         * POSTs the token to the status endpoint and passes the parsed result to setUser. That
         * step may send a push token update and fetch the user again before the callback runs.
         */
        private void fetchUser(final OnUserFetchedListener callback, final Context ctx) {
            if (apiKey == null)
                setUser(null, callback, ctx);
            else
            new AsyncTask<UserData>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_status), AsyncTask.HTTPMethod.POST, UserData.class) {
                @Override
                protected void doOnPostExecute(UserData userData) {
                    super.doOnPostExecute(userData);
                    setUser(userData, callback, ctx);
                }
            }.execute(new Param(getString(R.string.registration_api_field_syrinex_api_token), apiKey));
        }

        /**
         * Mirrors the user's selected services into preferences in three states. No data removes
         * both keys (unknown). An empty array sets NO_OPTIN. Otherwise the ids are stored as
         * strings, e.g. [2,5] becomes {"2","5"}.
         */
        private void setUser(UserData user, final OnUserFetchedListener callback, final Context ctx) {
            this.user = user;
            SharedPreferences.Editor editor = getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE).edit();
            if ((user == null) || (user.user == null) || (user.user.selected_services == null))
                editor.remove(PREF_REGISTRATION_NO_OPTIN).remove(PREF_REGISTRATION_OPTIN_SERVICES);
            else {
                int[] selectedServices = user.user.selected_services;
                Set<String> optins = new HashSet<>();
                // The ids go into a set, so duplicates collapse: [2,2,5] is stored as {"2","5"}.
                for (int service : selectedServices)
                    optins.add(Integer.toString(service));
                if (optins.isEmpty())
                    editor.putBoolean(PREF_REGISTRATION_NO_OPTIN, true).remove(PREF_REGISTRATION_OPTIN_SERVICES);
                else
                    editor.putStringSet(PREF_REGISTRATION_OPTIN_SERVICES, optins).remove(PREF_REGISTRATION_NO_OPTIN);
            }
            editor.commit();

            // the server's push token differs from the local one: send the local one, then fetch the user again
            if ((user != null) && (user.user != null) && (user.user.push_token != null) && (!user.user.push_token.equals(getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE).getString(PREF_REGISTRATION_PUSH_KEY, "")))) {
                // The callback is passed on to the second fetch, so it runs only after that status
                // result arrives, whether the update succeeded or failed. A null server token
                // skips the update entirely.
                new AsyncTask<RegistrationResponse>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_update_pushtoken), AsyncTask.HTTPMethod.POST, RegistrationResponse.class) {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                        super.doOnPostExecute(registrationResponse);

                        fetchUser(callback, ctx);
                    }
                }.execute(new Param(getString(R.string.registration_api_field_syrinex_api_token), apiKey), new Param(getString(R.string.registration_api_field_token), getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE).getString(PREF_REGISTRATION_PUSH_KEY, "")), new Param(getString(R.string.registration_api_field_device), getString(R.string.registration_api_constant_ANDROID)));

            } else if (callback != null)
                callback.onUserFetched(user);
        }

        /**
         * Returns null when the opt-ins are unknown, an empty array when the user chose none, and
         * otherwise the stored ids in the set's iteration order. The values were written from ints
         * by setUser, so parseInt succeeds on them.
         */
        public int[] getOptinServices() {
            SharedPreferences pref = getSharedPreferences(PREF_REGISTRATION, Context.MODE_PRIVATE);
            int[] optinServices;
            if (pref.getBoolean(PREF_REGISTRATION_NO_OPTIN, false))
                optinServices = new int[0];
            else if (pref.contains(PREF_REGISTRATION_OPTIN_SERVICES)) {
                Set<String> optins = pref.getStringSet(PREF_REGISTRATION_OPTIN_SERVICES, Collections.<String>emptySet());
                optinServices = new int[optins.size()];
                int i = 0;
                for (String optin : optins)
                    optinServices[i++] = Integer.parseInt(optin);
            } else
                optinServices = null;
            return optinServices;
        }

        /**
         * Uses commit so the key is written before the process ends, rather than a background
         * apply.
         */
        protected void onTerminate() {
            persistApiKey(true);
        }

        /**
         * Assigns the key and notifies observers while holding this object's lock, so observers
         * run synchronously on the caller's thread inside the lock. The user fetch and key
         * persistence happen after the lock is released.
         */
        private void setApiKey(String apiKey, Context ctx) {
            synchronized (this) {
                this.apiKey = apiKey;
                // Clearing the key also discards the shared registration password, which
                // ServicesConnection falls back to for service logins.
                if ((apiKey == null)) {
                    getSharedPreferences(PREF_REGISTRATION, MODE_PRIVATE).edit().
                            remove(PREF_REGISTRATION_SHARED_PASSWORD).apply();
                }

                setChanged();
                notifyObservers();
            }
            // With a null key this clears the user and opt-in preferences synchronously; with a
            // new key it starts a status request.
            fetchUser(null, ctx);
            persistApiKey(false);
        }

        public synchronized String getApiKey() {
            return apiKey;
        }

        public synchronized boolean isLogged() {
            return apiKey != null;
        }

        /**
         * Writes or removes the saved key according to isLogged. Only onTerminate passes true to
         * get a blocking commit; other callers use apply.
         */
        private void persistApiKey(boolean immediate) {
            SharedPreferences.Editor editor = getSharedPreferences(PREF_REGISTRATION, MODE_PRIVATE).edit();
            if (!isLogged())
                editor.remove(PREF_REGISTRATION_API_KEY);
            else
                editor.putString(PREF_REGISTRATION_API_KEY, apiKey);
            if (immediate)
                editor.commit();
            else
                editor.apply();
        }
    }

    /**
     * An immutable code and name pair; toString turns code "fr" with name "France" into "[FR]
     * France".
     */
    public static class Country {
        public final String code, name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String toString() {
            return "[" + code.toUpperCase() + "] " + name;
        }
    }

    /**
     * Observers receive either the whole service map once the public list has loaded, or a
     * Set<Integer> of service ids whose cached status changed or was cleared.
     */
    public class ServicesConnection extends Observable implements Observer {
        /**
         * SharedPreference containing login password for services.
         * Keys : Service names
         * Values : corresponding login password
         */
        private static final String PREF_SERVICES_KEYCHAIN = "com.syrinex.PREF_SERVICES_KEYCHAIN";

        /**
         * Stays null until the public list arrives. Until then getServiceId and getServiceName
         * return null, and getAsyncServiceLoginInfo reports an error.
         */
        private Map<Integer, ServiceList.Service> services = null;
        /**
         * Caches status per service id, including not-found responses, so a known absence is
         * answered from the cache without another request.
         */
        private Map<Integer, ServiceStatusResponse> servicesInfo = new HashMap<>();

        public ServicesConnection() {
            // Registers for account notifications, so losing the key clears this cache and the
            // stored service passwords.
            accountConnection.addObserver(this);

            // Get public services list
            new AsyncTask<ServiceList>(Application.getInstance().getApplicationContext(), getString(R.string.registration_api_base) + getString(R.string.registration_api_services), AsyncTask.HTTPMethod.GET, ServiceList.class) {
                @Override
                protected void doOnPostExecute(ServiceList serviceList) {
                    super.doOnPostExecute(serviceList);
                    // Replaces the list wholesale with a read-only view and passes the map itself
                    // to observers as the notification data.
                    services = Collections.unmodifiableMap(serviceList.getServices());
                    setChanged();
                    notifyObservers(services);
                }
            }.execute();
        }

        /**
         * Empties the status cache without notifying observers and without touching stored
         * passwords, unlike clearServiceInfo.
         */
        public void invalidateServiceInfo() {
            servicesInfo.clear();
        }

        public Map<Integer, ServiceList.Service> getServices() {
            return services;
        }

        /**
         * Reads only the cache and returns null both when the service was never fetched and when
         * the server reported it as not found.
         */
        public ServiceInformation getServiceInfo(int serviceId) {
            ServiceStatusResponse res = servicesInfo.get(serviceId);
            return (res != null && res.isFound()) ? res.getServiceInformation() : null;
        }

        /**
         * Outcome by HTTP status: 200 and 400 bodies are parsed as service information; 404 means
         * no info; 401 and 403 force a logout and cancel. Any other status or error is retried.
         * When logged out, not-found is reported at once without a request.
         */
        private void fetchServiceInfo(final int service, final OnServiceInfoFetchedListener callback, final Context ctx) {
            if (!accountConnection.isLogged()) {
                if (callback != null) {
                    callback.onServiceInfoNotFound(service);
                }
                return;
            }

            (new android.os.AsyncTask<Param, Void, ServiceStatusResponse>() {
                @Override
                protected final ServiceStatusResponse doInBackground(Param[] params) {
                    // Makes up to max_api_retry attempts and stops early once cancelled. For
                    // example, with a value of 3, three responses with status 500 fall through to
                    // the null result, and onPostExecute then shows the unavailable dialog.
                    for (int i = 0; i < Application.getInstance().getResources().getInteger(R.integer.max_api_retry) && ! isCancelled(); i++) {
                        URL url;
                        try {
                            url = new URL(getString(R.string.registration_api_base) + getString(R.string.registration_api_user_service_status));
                            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                            try {
                                // Output is enabled only when there are parameters; this call site
                                // always passes two, the token and the service id.
                                connection.setDoOutput(params != null && params.length > 0);
                                connection.setDoInput(true);
                                connection.setRequestProperty("User-Agent", "");
                                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                connection.setRequestMethod(AsyncTask.HTTPMethod.GET.toString());

                                if (params != null && params.length > 0) {
                                    StringBuilder data = new StringBuilder();
                                    for (Param p : params) {
                                        if (data.length() != 0)
                                            data.append('&');
                                        // Only values are URL-encoded as UTF-8, while keys go out
                                        // as they are, so a value "a b" is sent as "a+b".
                                        data.append(p.key).append('=').append(URLEncoder.encode(p.value, "UTF-8"));
                                    }
                                    String dataStr = data.toString();
                                    // URLEncoder output is ASCII, so the default-charset byte
                                    // length equals the character count and matches what the
                                    // writer sends.
                                    connection.setFixedLengthStreamingMode(dataStr.getBytes().length);
                                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                                    out.print(dataStr);
                                    out.flush();
                                    out.close();
                                }

                                int responseCode = connection.getResponseCode();
                                // A 400 response is read from the error stream but parsed the same
                                // way as a 200; ServiceStatusResponse then carries whatever the
                                // server returned.
                                if (responseCode == 200 || responseCode == 400) {
                                    BufferedReader in;
                                    switch (responseCode) {
                                        case 200:
                                            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                            break;
                                        default:
                                            in = new BufferedReader(new InputStreamReader(AsyncTask.errorBody(connection)));
                                            break;
                                    }
                                    String inputLine;
                                    StringBuilder result = new StringBuilder();
                                    // Lines are joined without separators before parsing, which
                                    // JSON does not need.
                                    while ((inputLine = in.readLine()) != null) {
                                        result.append(inputLine);
                                    }
                                    in.close();
                                    return new ServiceStatusResponse(Gson.get().fromJson(result.toString(), ServiceInformation.class));
                                } else if (responseCode == 404) {  // no service info
                                    // A null information object marks a not-found result, which is
                                    // cached like a found one.
                                    return new ServiceStatusResponse(null);
                                } else if ((responseCode == 401) || (responseCode == 403)) {  // not logged in
                                    // The logout is posted to the UI thread. cancel(true) ends the
                                    // loop through the isCancelled check and keeps onPostExecute
                                    // from showing the failure dialog.
                                    forceLogoutOnUiThread(ctx);
                                    cancel(true);
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                throw new Error("API URL " + url + " is not a valid URL.");
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } finally {
                                // Each attempt disconnects its own connection, whatever the
                                // outcome.
                                connection.disconnect();
                            }
                        } catch (MalformedURLException e) {
                            // Failures from building the URL or opening the connection are logged
                            // and lead to the next attempt.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected final void onPostExecute(ServiceStatusResponse t) {
                    super.onPostExecute(t);
                    if (! isCancelled())
                        try {
                            if (t == null) {
                                try {
                                    new AlertDialog.Builder(ctx).setTitle(R.string.service_unavailable).
                                        setMessage(R.string.service_unavailable_text).
                                        setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (ctx instanceof Activity)
                                                    ((Activity) ctx).finish();
                                            }
                                        }).setCancelable(false).
                                            setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                                catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                                doOnPostExecute(t);
                        }
                        catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                }

                // Caches the result and notifies observers with that one service id before calling
                // the callback.
                protected void doOnPostExecute(ServiceStatusResponse t) {
                    registerServiceInfo(service, t);
                    if (callback != null) {
                        if (t.isFound()) {
                            callback.onServiceInfoFetched(service, t.getServiceInformation());
                        } else {
                            callback.onServiceInfoNotFound(service);
                        }
                    }
                }
            }).execute(new Param(getString(R.string.registration_api_field_syrinex_api_token), accountConnection.getApiKey()), new Param(getString(R.string.registration_api_field_service), Integer.toString(service)));
        }

        /**
         * Unlike fetchServiceInfo, a logged-out state reports onServiceInfoError, and callback
         * must be non-null on every path here. A cached not-found answer is returned as not found
         * unless forceFetch is set.
         */
        public void getAsyncServiceInfo(int serviceId, boolean forceFetch, OnServiceInfoFetchedListener callback, Context ctx) {
            if (!accountConnection.isLogged()) {
                callback.onServiceInfoError();
                return;
            }

            if (!forceFetch && servicesInfo.containsKey(serviceId)) {
                ServiceStatusResponse res = servicesInfo.get(serviceId);
                if (res.isFound()) {
                    callback.onServiceInfoFetched(serviceId, res.getServiceInformation());
                } else {
                    callback.onServiceInfoNotFound(serviceId);
                }
            } else {
                fetchServiceInfo(serviceId, callback, ctx);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // If we are now disconnected, then invalidate all services info.
            if (observable instanceof AccountConnection) {
                // Reacts to any notification that leaves no key set, including a logout and a
                // forced logout; error-list notifications during a live session are ignored.
                AccountConnection accountConnection = (AccountConnection) observable;
                if (! accountConnection.isLogged())
                    clearServiceInfo();
            }
        }

        /**
         * Scans the loaded list and returns the first name that matches, ignoring case; it returns
         * null when the list is not loaded or nothing matches.
         */
        public Integer getServiceId(String serviceName) {
            if (services != null)
                for (Map.Entry<Integer, ServiceList.Service> service : services.entrySet())
                    if (service.getValue().getName().equalsIgnoreCase(serviceName))
                        return service.getKey();
            return null;
        }

        public String getServiceName(int serviceId) {
            String name = null;
            if (services != null) {
                ServiceList.Service service = services.get(serviceId);
                if (service != null)
                    name = service.getName();
            }
            return name;
        }

        /**
         * Returns the stored login information for a service.
         *
         * @param serviceId id of the service
         * @return login information
         */
        public ServiceLoginInfo getServiceLoginInfo(int serviceId) {
            // Needs a live session and a cached found status. The username is the server-modified
            // one if present, otherwise the account username. The password comes from the keychain
            // entry for the service name, falling back to the shared registration password. If
            // either value is missing, or the service list is not loaded, the result is null.
            ServiceLoginInfo info = null;

            if (accountConnection.isLogged()) {
                ServiceStatusResponse res = servicesInfo.get(serviceId);
                if (res != null && res.isFound()) {
                    String username = null;

                    // get modified username if any or fetched user username otherwise
                    if (res.getServiceInformation().modified_info != null)
                        username = res.getServiceInformation().modified_info.username;
                    else {
                        UserData user = accountConnection.getUser(Application.getInstance().getApplicationContext());
                        if (user != null) {
                            username = user.user.username;
                        }
                    }

                    // get service name
                    ServiceList.Service service = null;
                    if (services != null)
                        service = services.get(serviceId);

                    // get password corresponding to service name, defaulting to account registration password
                    String password = null;
                    if (service != null) {
                        password = getSharedPreferences(PREF_SERVICES_KEYCHAIN, MODE_PRIVATE).getString(service.getName(), null);
                        if (password == null)
                            password = getSharedPreferences(PREF_REGISTRATION, MODE_PRIVATE).getString(PREF_REGISTRATION_SHARED_PASSWORD, null);
                    }

                    if (username != null && password != null) {
                        info = new ServiceLoginInfo(username, password);
                    }
                }
            }
            return info;
        }

        public void getAsyncServiceLoginInfo(int serviceId, boolean update, OnServiceLoginInfoFetchedListener callback, Context ctx) {
            // An unloaded service list counts as an error because login info needs the service
            // name for the password lookup.
            if (services == null) {
                callback.onServiceLoginError();
            } else if (!update) {
                // Without update, only cached status is used; a service that was never fetched is
                // reported as an error rather than not found.
                if (servicesInfo.containsKey(serviceId)) {
                    ServiceLoginInfo sli = getServiceLoginInfo(serviceId);
                    if (sli == null) {
                        callback.onServiceLoginInfoNotFound(serviceId);
                    } else {
                        callback.onServiceLoginInfoFetched(serviceId, sli);
                    }
                } else {
                    callback.onServiceLoginError();
                }
            } else {
                // update is true on this branch, so the status is always fetched again before the
                // login info is built from the fresh cache entry.
                getAsyncServiceInfo(serviceId, update, new OnServiceInfoFetchedListener() {
                    @Override
                    public void onServiceInfoFetched(int serviceId, ServiceInformation serviceInfo) {
                        ServiceLoginInfo sli = getServiceLoginInfo(serviceId);
                        if (sli == null) {
                            callback.onServiceLoginInfoNotFound(serviceId);
                        } else {
                            callback.onServiceLoginInfoFetched(serviceId, sli);
                        }
                    }

                    @Override
                    public void onServiceInfoNotFound(int serviceId) {
                        callback.onServiceLoginInfoNotFound(serviceId);
                    }

                    @Override
                    public void onServiceInfoError() {
                        callback.onServiceLoginError();
                    }
                }, ctx);
            }
        }

        /**
         * Resolves the name through the loaded service list; an unknown name, or no list yet,
         * gives onServiceLoginError.
         */
        public void getAsyncServiceLoginInfo(String serviceName, boolean update, OnServiceLoginInfoFetchedListener callback, Context ctx) {
            Integer id = getServiceId(serviceName);
            if (id == null) {
                callback.onServiceLoginError();
            } else {
                getAsyncServiceLoginInfo(id, update, callback, ctx);
            }
        }

        /**
         * Runs with no callback and no context; the context is replaced with the application
         * context.
         */
        public void setServiceLoginInfo(int serviceId, String username, String password, boolean update) {
            setAsyncServiceLoginInfo(serviceId, username, password, update, null, null);
        }

        /**
         * Without update, only the local password is stored and username is ignored. With update,
         * the username is sent to the server first and the password is stored locally only after a
         * success response; the password is never part of the request.
         */
        public void setAsyncServiceLoginInfo(final int serviceId, final String username, final String password, boolean update, final OnServiceLoginInfoStoredListener callback, Context ctx) {
            if (ctx == null)
                ctx = Application.getInstance().getApplicationContext();

            if (!update) {
                setServicePassword(serviceId, password);
            } else {
                new AsyncTask<RegistrationResponse>(ctx, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_service_modify_info), AsyncTask.HTTPMethod.POST, RegistrationResponse.class) {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                        super.doOnPostExecute(registrationResponse);

                        if (registrationResponse.isError()) {
                            if (callback != null) {
                                callback.onServiceLoginInfoStoreFailed(serviceId);
                            }
                        } else {
                            setServicePassword(serviceId, password);
                            if (callback != null) {
                                callback.onServiceLoginInfoStored(serviceId);
                            }
                        }
                    }
                }.execute(new Param(getString(R.string.registration_api_field_syrinex_api_token), getAccountConnection().getApiKey()), new Param(getString(R.string.registration_api_field_service), Integer.toString(serviceId)), new Param(getString(R.string.registration_api_field_username), username));
            }
        }

        /**
         * A singleton set tells observers which service's status changed, using the same data
         * shape as clearServiceInfo.
         */
        private void registerServiceInfo(int serviceId, ServiceStatusResponse serviceStatusResponse) {
            servicesInfo.put(serviceId, serviceStatusResponse);
            setChanged();
            Set<Integer> modified = new HashSet<>();
            modified.add(serviceId);
            notifyObservers(modified);
        }

        /**
         * Passwords are keyed by service name, so the service list must be loaded to resolve it.
         * Removing the cache entry makes the next getAsyncServiceInfo fetch again, while
         * getAsyncServiceLoginInfo without update reports an error until that fetch happens.
         */
        private void setServicePassword(Integer serviceId, String password) {
            getSharedPreferences(PREF_SERVICES_KEYCHAIN, MODE_PRIVATE).edit().putString(getServiceName(serviceId), password).apply();
            servicesInfo.remove(serviceId);  // service info was out of date, so force its update for the next network fetch
        }

        private void clearServiceInfo() {
            // The ids are copied before clearing so observers learn which services lost their
            // status; the stored service passwords are erased as well.
            Set<Integer> modified = new HashSet<>(servicesInfo.keySet());
            servicesInfo.clear();
            getSharedPreferences(PREF_SERVICES_KEYCHAIN, MODE_PRIVATE).edit().clear().apply();
            setChanged();
            notifyObservers(modified);
        }

        protected void onTerminate() {
            // Stops receiving account notifications; the status cache and stored passwords are
            // left as they are.
            accountConnection.deleteObserver(this);
        }

        /**
         * Holds information about how to access a service.
         */
        public class ServiceLoginInfo {
            final public String username;
            final public String password;

            public ServiceLoginInfo(String username, String password) {
                this.username = username;
                this.password = password;
            }
        }
    }

    public interface OnUserFetchedListener {
        void onUserFetched(UserData data);
    }

    /**
     * Exactly one method is called for each answered request. When a fetch fails after all
     * retries, no method is called and a dialog is shown instead.
     */
    public interface OnServiceInfoFetchedListener {
        void onServiceInfoFetched(int serviceId, ServiceInformation serviceInfo);
        void onServiceInfoNotFound(int serviceId);
        void onServiceInfoError();
    }

    /**
     * getAsyncServiceLoginInfo reports through these, and maps service status outcomes onto them:
     * not found stays not found, and an error becomes onServiceLoginError.
     */
    public interface OnServiceLoginInfoFetchedListener {
        void onServiceLoginInfoFetched(int serviceId, Application.ServicesConnection.ServiceLoginInfo loginInfo);
        void onServiceLoginInfoNotFound(int serviceId);
        void onServiceLoginError();
    }

    /**
     * Used only when the login info is sent to the server; the local-only path stores the password
     * without calling back.
     */
    public interface OnServiceLoginInfoStoredListener {
        void onServiceLoginInfoStored(int serviceId);
        void onServiceLoginInfoStoreFailed(int serviceId);
    }
}
