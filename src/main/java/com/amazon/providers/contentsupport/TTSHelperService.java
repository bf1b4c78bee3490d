/*
 * Removes unused voice directories and records installed voices, driven by maps carried in the
 * extras of the start intent's selector. Each path in the unused-voices map that resolves under
 * CSS_DIRECTORY is deleted. Each locale in the used-voices map is matched to a database row; for
 * non-lite voices, the on-disk file found for the requested version is written back as installed
 * and available. Default voices are then announced by broadcast. Binding is not supported, so the
 * work happens only through startService.
 */
package com.amazon.providers.contentsupport;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class TTSHelperService extends Service {
    private static String TAG = "ContentSupport-TTSHelperService";
    private static String KEY_UNUSED_VOICES = "unused_voices";
    private static String KEY_USED_VOICES = "used_voices";
    private static String PARAM_VERSION = "version";
    private static String PARAM_IS_DEFAULT = "is_default_for_lang";
    private static String PARAM_IS_LITE = "is_lite";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The request data is read from the selector intent's extras, so callers must attach a
        // selector that carries extras.
        if (intent.getSelector().getExtras().containsKey(KEY_UNUSED_VOICES)) {
            Object unusedVoices = intent.getSelector().getExtras().get(KEY_UNUSED_VOICES);
            // Any other value type is ignored; the locale keys are not used, and every path in
            // every list is checked.
            if (unusedVoices instanceof HashMap) {
                HashMap<Locale, ArrayList<String>> ttslangToVoice = (HashMap) unusedVoices;
                for (ArrayList<String> voices : ttslangToVoice.values()) {
                    for (String voice : voices) {
                        // A path equal to the base directory itself also fails this check, because
                        // the base gets a trailing separator before the prefix test.
                        if (voice != null && isInsideDirectory(ContentSupportUtils.CSS_DIRECTORY, voice)) {
                            boolean success = ContentSupportUtils.delDirs(new File(voice));
                            Log.d(TAG, "Superfluous voice directory deleted successfully - " + success + ", " + voice);
                        }
                    }
                }
            }
        }
        if (intent.getSelector().getExtras().containsKey(KEY_USED_VOICES)) {
            // Unlike the unused branch, this value is cast directly, so it must be a HashMap or
            // null.
            HashMap<Locale, ?> ttslangAll = (HashMap) intent.getSelector().getExtras().get(KEY_USED_VOICES);
            if (ttslangAll != null) {
                Set<Locale> ttsLanguages = ttslangAll.keySet();
                int[] ids = new int[ttsLanguages.size()];
                int index = 0;
                for (Locale ttsLanguage : ttsLanguages) {
                    // Language and country form the tag, and the variant holds the voice name:
                    // Locale("en","US","v1") gives tag "en-US" and name "v1".
                    ULocale uLocale = new ULocale(ttsLanguage.getLanguage(), ttsLanguage.getCountry());
                    String vName = ttsLanguage.getVariant();
                    Log.d(TAG, "Available voice found - " + vName);
                    if (vName != null) {
                        String langName = uLocale.toLanguageTag();
                        Object oFeature = ttslangAll.get(ttsLanguage);
                        // Type code 2 matches the csp_type sent in the broadcast; a non-positive
                        // ID means no row exists, and the voice is skipped.
                        ids[index] = ContentSupportUtils.getID(getContentResolver(), 2, langName, vName);
                        if (ids[index] > 0 && (oFeature instanceof Bundle)) {
                            Bundle bundle = (Bundle) oFeature;
                            // Lite voices are never written back or broadcast.
                            if (!bundle.getBoolean(PARAM_IS_LITE, false)) {
                                String path = ContentSupportUtils.getSingleString(getContentResolver(), ids[index], "install_location");
                                long lVer = bundle.getLong(PARAM_VERSION, 0L);
                                // A null result means no file for this version exists on disk, and
                                // the row is left unchanged.
                                String availablePath = ContentSupportUtils.findExistingFile(path, lVer);
                                if (availablePath != null) {
                                    long diskVersion = ContentSupportUtils.parseVersionFromName(availablePath);
                                    // An unparseable name yields a negative value, which is stored
                                    // as 0 so installed_version is never negative.
                                    if (diskVersion < 0) {
                                        diskVersion = 0;
                                    }
                                    ContentValues map = new ContentValues();
                                    map.put("installed_version", diskVersion);
                                    map.put("available", 1);
                                    map.put("install_location", availablePath);
                                    Log.d(TAG, "Update database for available voice - " + vName);
                                    ContentSupportUtils.updateMultipleValues(getContentResolver(), ids[index], map);
                                    boolean isDefault = bundle.getBoolean(PARAM_IS_DEFAULT, false);
                                    // The broadcast is sent only after the row update, so
                                    // receivers see the voice already marked available.
                                    if (isDefault) {
                                        Log.d(TAG, "Found default voice - " + langName + ", " + vName + " for whitelisting");
                                        whitelistVoice(langName, vName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The service is not restarted after being killed unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison; appending the separator
     * keeps "/x/css2/v" from counting as inside "/x/css". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, String path) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends an implicit broadcast with the voice's type, language tag and name to any receiver
     * registered for this action.
     */
    private void whitelistVoice(String language, String voice) {
        Intent intent = new Intent();
        intent.setAction("com.amazon.kindle.WHITELIST_CONTENT_SUPPORT");
        intent.putExtra("csp_type", 2);
        intent.putExtra("csp_language", language);
        intent.putExtra("csp_name", voice);
        sendBroadcast(intent);
    }
}
