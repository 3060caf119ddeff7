/*
 * Decides whether a consent screen must be shown and fetches its texts. CheckNeedShow first
 * consults the stored answer and the network state. It then asks the whereami endpoint for this
 * package through StartShowNative, which also sets the static gdprTurnOff flag. On a positive
 * answer, LoadText fills the static JsonTexts, which is read later through GdprTexts. All state is
 * static and shared by every caller, and the requests run synchronously, so Android forbids
 * calling CheckNeedShow on the main thread.
 */
package com.mivanix.gdprdnk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONObject;

public class Manager {
    String locale;
    String termsOfUseUrl;
    String PrivacyPolicyUrl;
    static String KEYGDPRANSWER = "dat_gdpr_answer_f_wcom";

    static String TARGETVALUEGDPRANSWER = "agree";
    static String JsonTexts = "-1";
    static boolean gdprTurnOff = false;

    static String whereamiUrl = "https://config.example/api/whereami?bundle_id=";
    static String textsUrl = "https://config.example/api/idfa?bundle_id=";

    Manager(String locale, String termsOfUseUrl, String privacyPolicyUrl){
        this.locale = locale;
        this.termsOfUseUrl = termsOfUseUrl;
        PrivacyPolicyUrl = privacyPolicyUrl;
    }

    //0 - already agreed, no need to show
    //1 - show Native view
    //2 - gdpr turned off or not targeted
    //3 - no network, loading GDPR via native not possible
    public static int CheckNeedShow(Context context, String data_key){
        String savedAnswer = UserData.Load(context, KEYGDPRANSWER);
        // Lowercasing makes a stored "Agree" count too; a missing key loads as "" and falls
        // through.
        savedAnswer = savedAnswer.toLowerCase();
        if (savedAnswer.equals(TARGETVALUEGDPRANSWER)) {
            return 0;
        }
        boolean networkAvailable = isNetworkAvailable(context);
        if (!networkAvailable){
            return 3;
        }
        String whereamiRequestUrl = whereamiUrl + context.getPackageName();
        String textsRequestUrl = textsUrl + context.getPackageName();
        Boolean gdprNeedtoShow = CheckNative(context, whereamiRequestUrl);
        // gdprTurnOff is only updated inside CheckNative, so this test must follow that call; if
        // the request throws before the flag is set, it keeps its earlier value.
        if (gdprTurnOff){
            return 2;
        }
        if (gdprNeedtoShow) {
            LoadText(textsRequestUrl, data_key);
            return 1;
        }
        else{
            return 2;
        }
    }

    public static void SaveUserAnswer(Context context){
        UserData.Save(context, KEYGDPRANSWER, TARGETVALUEGDPRANSWER);
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network exists, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String GdprTexts(){
        return JsonTexts;
    }

    public static boolean CheckNative(Context context, String url){
         //wait for ready whereami-check
        return StartShowNative(context, url);
    }

    private static void LoadText(String url, String data_key){
        JsonGetter jsonGetter = new JsonGetter(url);

        try {
            JSONObject textsJson = new JSONObject();
            // All five reads share one JsonGetter, so a good reply is requested only once; the
            // server keys use "gdrp" while the stored keys use "gdpr".
            textsJson.put("gdpr_title",  jsonGetter.ParseJsonResponse("gdrp_title", "0", data_key, false));
            textsJson.put("gdpr_text",  jsonGetter.ParseJsonResponse("gdrp_text", "0", data_key, false));
            textsJson.put("gdpr_terms",  jsonGetter.ParseJsonResponse("gdrp_terms", "0", data_key, false));
            textsJson.put("gdpr_policy",  jsonGetter.ParseJsonResponse("gdrp_policy", "0", data_key, false));
            textsJson.put("gdpr_ok", jsonGetter.ParseJsonResponse("gdrp_ok", "0", data_key, false));
            // If an exception is thrown before this line, JsonTexts keeps its previous value,
            // which is "-1" until some load succeeds.
            JsonTexts = textsJson.toString();
            if (JsonTexts == null || JsonTexts.isEmpty()) {
                Log.d("GDPR", "LoadText ERROR: JsonTexts is null or empty");
                JsonTexts = "-1";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("GDPR", "LoadText ERROR: " + ex.getMessage());
        }
    }

    //true - the native GDPR view should be shown
    public static boolean StartShowNative(Context context, String url){
        JsonGetter jsonGetter = new JsonGetter(url);
        try {
            // Both reads share this JsonGetter, so one request serves both keys from the nested
            // "data" object. A reply lacking "status" or "data" makes ParseJsonResponse return "",
            // so the flag stays false and the method returns false.
            String gdprEnabled = jsonGetter.ParseJsonResponse("gdrp_on", "0", "data", true);
            gdprTurnOff = gdprEnabled.equals("0");

            String gdprCheck = jsonGetter.ParseJsonResponse("gdpr_country", "0", "data", true);

            // Example: a data object of {"gdrp_on":"1","gdpr_country":"true"} returns true;
            // "gdrp_on":"0" sets gdprTurnOff, so CheckNeedShow returns 2 whatever this returns.
            if (gdprCheck.equals("true") && gdprEnabled.equals("1")){
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("GDPR", "StartShowNative ERROR: " + ex.getMessage());
            // An IOException from the request lands here and is treated as a reason to show the
            // view.
            return true;
        }
        return false;
    }
}
