/*
 * Keeps the SIP account, user status and codec and feature switches in one process-wide instance
 * backed by a private SharedPreferences file. The constructor builds a fixed default list of
 * setting items. loadConfiguration copies that list into configuredSettings, with each enabled
 * flag taken from the stored boolean, and reads the account strings and the status into static
 * fields. The update methods change those fields or rebuild the list, then call saveConfiguration
 * with a mode that limits which keys are written. Getters read only the in-memory copies, so until
 * loadConfiguration runs they return the field defaults and an empty settings list.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneConfigurationManager {
    /**
     * Guards the lazy creation of sInstance in getInstance, so concurrent first calls still build
     * only one manager.
     */
    static final Object sLock = new Object();
    static PhoneConfigurationManager sInstance;
    private static final String PREF_NAME = "com.raltebex.portsiplib.configuration";
    private static final String TAG = ".PhoneConfigurationMngr";
    public static final String SIP_USERNAME = "SIP_USERNAME";
    /**
     * The account values are static, so they are shared across instances; they keep these defaults
     * until loadConfiguration or updateUserConfiguration assigns them.
     */
    private static String sUser = "";
    public static final String SIP_PASSWORD = "SIP_PASSWORD";
    private static String sPassword = "";
    public static final String SIP_SERVER = "SIP_SERVER";
    private static String sServer = "";
    public static final String SIP_PORT = "SIP_PORT";
    /**
     * The port is kept as a string; "5060" is also the fallback in loadConfiguration and the value
     * saveConfiguration writes when the port is null.
     */
    private static String sPort = "5060";
    public static final String SIP_DOMAIN = "SIP_DOMAIN";
    private static String sDomain = "";
    public static final String SIP_AUTHNAME = "SIP_AUTHNAME";
    private static String sAuthName = "";
    public static final String SIP_STATUS = "SIP_STATUS";
    private static int sStatus = SIPService.USER_STATUS_AVAILABLE;

    public static final String AUDIOCODEC_PCMA = "AUDIOCODEC_PCMA";
    public static final String AUDIOCODEC_PCMU = "AUDIOCODEC_PCMU";
    public static final String AUDIOCODEC_GSM = "AUDIOCODEC_GSM";
    public static final String AUDIOCODEC_G722 = "AUDIOCODEC_G722";
    public static final String AUDIOCODEC_ILBC = "AUDIOCODEC_ILBC";
    public static final String AUDIOCODEC_AMR = "AUDIOCODEC_AMR";
    public static final String AUDIOCODEC_AMRWB = "AUDIOCODEC_AMRWB";
    public static final String AUDIOCODEC_SPEEX = "AUDIOCODEC_SPEEX";
    public static final String AUDIOCODEC_DTMF = "AUDIOCODEC_DTMF";
    public static final String AUDIOCODEC_SPEEXWB = "AUDIOCODEC_SPEEXWB";
    public static final String AUDIOCODEC_OPUS = "AUDIOCODEC_OPUS";
    public static final String AUDIOCODEC_G729 = "AUDIOCODEC_G729";
    public static final String VIDEOCODEC_VP8 = "VIDEOCODEC_VP8";
    public static final String VIDEOCODEC_H264 = "VIDEOCODEC_H264";

    public static final String FEATURE_VAD = "FEATURE_VAD";
    public static final String FEATURE_AEC = "FEATURE_AEC";
    public static final String FEATURE_ANS="FEATURE_ANS";
    public static final String FEATURE_AGC = "FEATURE_AGC";
    public static final String FEATURE_CNG = "FEATURE_CNG";
    public static final String FEATURE_DTMFINFO = "FEATURE_DTMFINFO";

    /**
     * defaultSettings is filled once in the constructor and never changed afterwards.
     * configuredSettings is replaced as a whole by loadConfiguration and updateSettingItem and is
     * never edited in place, so a list handed out earlier by getConfiguredSettings keeps its old
     * flags.
     */
    private SharedPreferences prefs;
    private ArrayList<SettingItem> defaultSettings = new ArrayList<>();
    private ArrayList<SettingItem> configuredSettings = new ArrayList<>();
    private Context context;

    private PhoneConfigurationManager(Context context) {
        Log.v(TAG, "PhoneConfigurationManager initialization");
        this.context = context;
        // All keys below are stored in one app-private preferences file named by PREF_NAME.
        prefs = this.context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        // default settings items
        defaultSettings.add(new SettingItem("audio", 8, AUDIOCODEC_PCMA,"PCM A",true,true));
        defaultSettings.add(new SettingItem("audio", 0, AUDIOCODEC_PCMU,"PCM U",true,true));
        defaultSettings.add(new SettingItem("audio", 3, AUDIOCODEC_GSM,"GSM",false,true));
        defaultSettings.add(new SettingItem("audio", 9, AUDIOCODEC_G722,"G.722",false,true));
        defaultSettings.add(new SettingItem("audio", 97, AUDIOCODEC_ILBC,"ILBC",false,true));
        defaultSettings.add(new SettingItem("audio", 98, AUDIOCODEC_AMR,"AMR",false,true));
        defaultSettings.add(new SettingItem("audio", 99, AUDIOCODEC_AMRWB,"AMR WB",false,true));
        defaultSettings.add(new SettingItem("audio", 100, AUDIOCODEC_SPEEX,"SPEEX",false,true));
        defaultSettings.add(new SettingItem("audio", 102, AUDIOCODEC_SPEEXWB,"SPEEX WB",false,true));
        defaultSettings.add(new SettingItem("audio", 105, AUDIOCODEC_OPUS,"OPUS",false,true));
        defaultSettings.add(new SettingItem("audio", 18, AUDIOCODEC_G729,"G.729",true,true));
        // DTMF is the one codec entry with its show flag false, and getSettingItemFromCode has no
        // case for its code 101.
        defaultSettings.add(new SettingItem("audio", 101, AUDIOCODEC_DTMF,"DTMF",false,false));
        defaultSettings.add(new SettingItem("video", 120, VIDEOCODEC_VP8,"VP8",false,true));
        defaultSettings.add(new SettingItem("video", 125, VIDEOCODEC_H264,"H.264",true,true));
        // Feature items share code -1 because they have no numeric code, so any lookup by code
        // treats all six alike.
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_VAD,"VAD",false,false));
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_AEC,"AEC",true,false));
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_ANS,"ANS",false,false));
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_AGC,"AGC",true,false));
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_CNG,"CNG",false,false));
        defaultSettings.add(new SettingItem("feature", -1, FEATURE_DTMFINFO,"DTMF INFO",false,false));
    }

    /**
     * Only the first caller's context is used, and it is swapped for the application context so
     * the singleton does not keep an Activity alive.
     */
    public static PhoneConfigurationManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new PhoneConfigurationManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void loadConfiguration(){
        Log.v(TAG, "update");
        configuredSettings = new ArrayList<>();
        for(SettingItem settingItem:defaultSettings){
            // A new item is built for each default, so the template's enabled flags stay
            // untouched; the stored boolean under prefName wins, and the template flag is the
            // fallback when the key was never saved.
            configuredSettings.add(new SettingItem(settingItem.type,
                    settingItem.code,
                    settingItem.prefName,
                    settingItem.description,
                    prefs.getBoolean(settingItem.prefName, settingItem.enabled),
                    settingItem.show));
        }
        sUser = prefs.getString(SIP_USERNAME, "");
        sPassword = prefs.getString(SIP_PASSWORD, "");
        sServer = prefs.getString(SIP_SERVER, "");
        sPort = prefs.getString(SIP_PORT, "5060");
        sDomain = prefs.getString(SIP_DOMAIN, "");
        sAuthName = prefs.getString(SIP_AUTHNAME, "");
        sStatus = prefs.getInt(SIP_STATUS, SIPService.USER_STATUS_AVAILABLE);
    }

    /**
     * Accepted modes are "all", "status", "user" and "codecs"; any other string writes nothing,
     * and a null mode throws NullPointerException. apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public void saveConfiguration(String saveMode){
        Log.v(TAG, "saveConfiguration");
        SharedPreferences.Editor editor = prefs.edit();
        if(saveMode.equals("all") || saveMode.equals("status")) {
            editor.putInt(SIP_STATUS, sStatus);
        }
        if(saveMode.equals("all") || saveMode.equals("user")) {
            Log.v(TAG, SIP_USERNAME + ": " + sUser);
            // A null field is skipped, which leaves the stored key unchanged; the port instead
            // falls back to "5060".
            if(sUser != null){editor.putString(SIP_USERNAME, sUser);}
            if(sPassword != null){editor.putString(SIP_PASSWORD, sPassword);}
            if(sServer != null){editor.putString(SIP_SERVER, sServer);}
            if(sPort != null){editor.putString(SIP_PORT, sPort);} else{editor.putString(SIP_PORT, "5060");}
            if(sDomain != null){editor.putString(SIP_DOMAIN, sDomain);}
            if(sAuthName != null){editor.putString(SIP_AUTHNAME, sAuthName);}
        }
        if(saveMode.equals("all") || saveMode.equals("codecs")) {
            // Before loadConfiguration has run this list is empty, so no codec or feature flags
            // are written.
            for (SettingItem settingItem : configuredSettings) {
                editor.putBoolean(settingItem.prefName, settingItem.enabled);
            }
        }
        editor.apply();
    }

    /**
     * A new map is built on each call, so edits by the caller do not reach the fields. Its keys
     * are the same SIP_* constants that updateUserConfiguration reads, so the map can be passed
     * back after editing.
     */
    public HashMap<String, String> getConfiguredUser(){
        Log.v(TAG, "getConfiguredUser: " + sUser);
        HashMap<String, String> result = new HashMap<>();
        result.put(SIP_USERNAME, sUser);
        result.put(SIP_PASSWORD, sPassword);
        result.put(SIP_SERVER, sServer);
        result.put(SIP_PORT, sPort);
        result.put(SIP_DOMAIN, sDomain);
        result.put(SIP_AUTHNAME, sAuthName);
        return result;
    }

    public int getUserStatus(){
        Log.v(TAG, "getUserStatus");
        return sStatus;
    }

    /**
     * Returns the live list itself rather than a copy.
     */
    public ArrayList<SettingItem> getConfiguredSettings(){
        Log.v(TAG, "getConfiguredSettings");
        return configuredSettings;
    }

    /**
     * This is a partial update: an absent key or a null value keeps the current field, while an
     * empty string does overwrite it. For example, a map holding only SIP_PORT "5080" changes just
     * the port. Only the "user" group is then persisted.
     */
    public void updateUserConfiguration(HashMap<String, String> userSettings){
        Log.v(TAG, "updateUserConfiguration");
        String tmp = userSettings.get(SIP_USERNAME);
        if(tmp != null) {
            sUser = tmp;
        }
        tmp = userSettings.get(SIP_PASSWORD);
        if(tmp != null){
            sPassword=tmp;
        }
        tmp = userSettings.get(SIP_SERVER);
        if(tmp != null){
            sServer=tmp;
        }
        tmp = userSettings.get(SIP_PORT);
        if(tmp != null){
            sPort=tmp;
        }
        tmp = userSettings.get(SIP_DOMAIN);
        if(tmp != null){
            sDomain=tmp;
        }
        tmp = userSettings.get(SIP_AUTHNAME);
        if(tmp != null){
            sAuthName=tmp;
        }
        Log.v(TAG, SIP_USERNAME + ": " + sUser);
        saveConfiguration("user");
    }

    /**
     * The status is persisted at once and on its own, without rewriting the account or codec keys.
     */
    public void updateUserStatus(int newStatus){
        Log.v(TAG, "updateUserStatus: " + newStatus);
        sStatus = newStatus;
        saveConfiguration("status");
    }

    /**
     * Builds a new item with the caller's enabled flag and show always true. Any code outside the
     * thirteen listed cases, including 101 and -1, returns null.
     */
    public SettingItem getSettingItemFromCode(int code, boolean enabled){
        Log.v(TAG, "getSettingItemFromCode: " + code);
        SettingItem result = null;
        switch (code){
            case 8: result = new SettingItem("audio", 8, AUDIOCODEC_PCMA,"PCM A",enabled,true);break;
            case 0: result = new SettingItem("audio", 0, AUDIOCODEC_PCMU,"PCM U",enabled,true);break;
            case 3: result = new SettingItem("audio", 3, AUDIOCODEC_GSM,"GSM",enabled,true);break;
            case 9: result = new SettingItem("audio", 9, AUDIOCODEC_G722,"G.722",enabled,true);break;
            case 97: result = new SettingItem("audio", 97, AUDIOCODEC_ILBC,"ILBC",enabled,true);break;
            case 98: result = new SettingItem("audio", 98, AUDIOCODEC_AMR,"AMR",enabled,true);break;
            case 99: result = new SettingItem("audio", 99, AUDIOCODEC_AMRWB,"AMR WB",enabled,true);break;
            case 100: result = new SettingItem("audio", 100, AUDIOCODEC_SPEEX,"SPEEX",enabled,true);break;
            case 102: result = new SettingItem("audio", 102, AUDIOCODEC_SPEEXWB,"SPEEX WB",enabled,true);break;
            case 105: result = new SettingItem("audio", 105, AUDIOCODEC_OPUS,"OPUS",enabled,true);break;
            case 18: result = new SettingItem("audio", 18, AUDIOCODEC_G729,"G.729",enabled,true);break;
            case 120: result = new SettingItem("video", 120, VIDEOCODEC_VP8,"VP8",enabled,true);break;
            case 125: result = new SettingItem("video", 125, VIDEOCODEC_H264,"H.264",enabled,true);break;
        }
        return result;
    }

    /**
     * Copies the list with the enabled flag replaced on every item whose code matches. Passing -1
     * therefore switches all six feature items together. An unknown code leaves every flag as it
     * was, but the list is still saved.
     */
    public void updateSettingItem(int code, boolean enabled){
        Log.v(TAG, "updateSettingItem " + code);
        boolean state = false;
        ArrayList<SettingItem> tmp = new ArrayList<>();
        for(SettingItem settingItem:configuredSettings){
            if(settingItem.code==code){
                state = enabled;
            }
            else{
                state = settingItem.enabled;
            }
            tmp.add(new SettingItem(settingItem.type,settingItem.code,settingItem.prefName,settingItem.description,state,settingItem.show));
        }
        // The new list is assigned only after the copy is complete, so readers never see it half
        // built.
        configuredSettings = tmp;
        saveConfiguration("codecs");
    }

    /**
     * Maps a setting's preference name back to the same numeric code used in the default list; for
     * example, AUDIOCODEC_OPUS gives 105. It also accepts two literal names that have no constant
     * here and the two video names. A null argument throws NullPointerException.
     */
    public static int defineAudioCodec(String audioCodec) {
        int audioCodecType;
        switch (audioCodec) {
            case AUDIOCODEC_PCMA:
                audioCodecType = 8;
                break;
            case AUDIOCODEC_PCMU:
                audioCodecType = 0;
                break;
            case AUDIOCODEC_GSM:
                audioCodecType = 3;
                break;
            case AUDIOCODEC_G722:
                audioCodecType = 9;
                break;
            case AUDIOCODEC_ILBC:
                audioCodecType = 97;
                break;
            case AUDIOCODEC_AMR:
                audioCodecType = 98;
                break;
            case AUDIOCODEC_AMRWB:
                audioCodecType = 99;
                break;
            case AUDIOCODEC_SPEEX:
                audioCodecType = 100;
                break;
            case AUDIOCODEC_SPEEXWB:
                audioCodecType = 102;
                break;
            case "AUDIOCODEC_ISACWB":
                audioCodecType = 103;
                break;
            case "AUDIOCODEC_ISACSWB":
                audioCodecType = 104;
                break;
            case AUDIOCODEC_OPUS:
                audioCodecType = 105;
                break;
            case AUDIOCODEC_G729:
                audioCodecType = 18;
                break;
            case VIDEOCODEC_VP8:
                audioCodecType = 120;
                break;
            case VIDEOCODEC_H264:
                audioCodecType = 125;
                break;
            case AUDIOCODEC_DTMF:
                audioCodecType = 101;
                break;
            // Unmatched names return 1, which is not the code of any name listed above, so the
            // result cannot be mistaken for a known entry.
            default:
                audioCodecType = 1;
        }
        return audioCodecType;
    }
}
