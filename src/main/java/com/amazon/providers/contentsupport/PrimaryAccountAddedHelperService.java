/*
 * Runs a one-time cleanup of TTS packs on first registration, keyed on a flag in default shared
 * preferences. It looks for an available TTS row whose language equals "language-COUNTRY" of the
 * default locale, and failing that, one whose language starts with the language code. The first
 * match's row id is excluded from a query over all available TTS rows. Each remaining row id is
 * sent to ContentSupportService as its own start command carrying CSP_ID and the
 * DELETE_SUPPORT_PACK reason. Later starts find the flag set and only stop the service.
 */
package com.amazon.providers.contentsupport;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

/**
 * Deletes the TTS voice files of languages other than the current one on first time device
 * registration.
 */
public class PrimaryAccountAddedHelperService extends Service {

    private static final String _ROWID_ = "_ROWID_";
    private static final String TYPE = "type";
    private static final String LANGUAGE = "language";
    private static final String AVAILABLE = "available";
    private static final int TYPE_TTS = 2;
    private static final String CSP_ID = "com.amazon.providers.contentsupport.CSP_ID";
    private static final String DELETE_SUPPORT_PACK = "com.amazon.providers.contentsupport.DELETE_SUPPORT_PACK";
    private static final int DELETE_REASON_TTS_DEVICE_REGISTRATION = 3;
    private static final String DEVICE_REGISTRATION_SHARED_PREF = "contentsupport.device_first_registered";

    private final String TAG = "ContentSupport-"+PrimaryAccountAddedHelperService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        //Not allowed to bind to this service
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The flag is written on the first call, so the deletion pass runs at most once until the
        // app's preferences are cleared.
        if (checkAndSetRegistrationFlag()) {
            Log.d(TAG, "Device was already registered before, not deleting additional TTS voices");
        } else {
            // Query on basis of type, availability and language
            String[] columns = {_ROWID_};
            Locale currentLocale = Locale.getDefault();
            // For example, an English (United States) locale gives "en-US"; a locale with no
            // country gives "en-", which then falls through to the prefix query.
            String language = new StringBuilder().append(currentLocale.getLanguage()).append('-').append(currentLocale.getCountry()).toString();
            StringBuilder typeQuery = new StringBuilder();
            // Every query in this method is limited to rows of type TTS that have available = 1.
            typeQuery.append(TYPE).append(" = ").append(TYPE_TTS).append(" AND ").append(AVAILABLE).append(" = 1");
            StringBuilder selection = new StringBuilder(typeQuery);
            selection.append(" AND ").append(LANGUAGE).append(" = \"").append(language).append("\"");
            ContentValues[] cv = ContentSupportUtils.getAllRecords(getContentResolver(), selection.toString(), columns);
            if (null == cv || cv.length == 0) {
                Log.d(TAG, "No installed TTS voices found for locale " + language);
                // Query again on the basis of language only
                language = currentLocale.getLanguage();
                selection = new StringBuilder(typeQuery);

                // LIKE "en%" matches the language with any region; when several rows match, the
                // first row returned is the one kept.
                selection.append(" AND ").append(LANGUAGE).append(" like \"").append(language).append("%\"");
                cv = ContentSupportUtils.getAllRecords(getContentResolver(), selection.toString(), columns);
            }
            String where;
            // Exclude the TTS already being used while deleting
            if (null != cv && cv.length != 0) {
                int currADLLangDBRowID = cv[0].getAsInteger(_ROWID_);
                where = new StringBuilder(typeQuery).append(" AND ").append(_ROWID_).append(" != ").append(currADLLangDBRowID).toString();
            } else {
                where = typeQuery.toString();
                Log.d(TAG, "No installed TTS voices found for language " + language);
            }
            //Rows will be deleted as a result of this
            cv = ContentSupportUtils.getAllRecords(getContentResolver(), where, columns);
            if (null == cv || cv.length == 0) {
                Log.d(TAG, "No installed TTS voices found " + where );
            } else {
                // This service does not delete anything itself; each row id becomes a separate
                // start request, and ContentSupportService performs the deletion with reason code
                // 3.
                for (int i = 0; i < cv.length; i++) {
                    int csp_id = cv[i].getAsInteger(_ROWID_);
                    Intent service = new Intent();
                    service.setClass(getApplicationContext(), ContentSupportService.class);
                    service.putExtra(CSP_ID, csp_id);
                    service.putExtra(DELETE_SUPPORT_PACK, DELETE_REASON_TTS_DEVICE_REGISTRATION);
                    startService(service);
                }
            }
        }
        // stopSelf(startId) does not stop the service if a newer start request has arrived;
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    /**
     * Records the first time device registration in a shared pref.
     * @return boolean indicating whether shared pref was previously set or not
     */
    private boolean checkAndSetRegistrationFlag() {

        // If FALSE, there was no primary account before
        boolean wasRegistered = true;

        // commit writes synchronously. Its result is only logged, and false is returned even if
        // the write failed, so the deletion pass still runs this time.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!pref.contains(DEVICE_REGISTRATION_SHARED_PREF)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(DEVICE_REGISTRATION_SHARED_PREF, true);
            boolean result = editor.commit();
            Log.d(TAG, "Shared Pref for first time device registration stored successfully, "
                   + result);
            wasRegistered = false;
        }
        return wasRegistered;
    }
}
