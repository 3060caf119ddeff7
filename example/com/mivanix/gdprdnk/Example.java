package com.mivanix.gdprdnk;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ConfigServer;

/**
 * Does the host app's part: starts the stand-in config service, points Manager at it and runs the
 * consent flow. Run: mvn -q test -Dtest=Example -Dlang=de -Dcountry=US
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void Run() throws Exception {
        ConfigServer server = new ConfigServer(System.getProperty("country", "DE"));
        server.Start();
        // String.replace leaves the URL unchanged when it lacks this host, and the flow would then
        // ask that host rather than the local server.
        Manager.whereamiUrl = Manager.whereamiUrl.replace("https://config.example", server.BaseUrl());
        Manager.textsUrl = Manager.textsUrl.replace("https://config.example", server.BaseUrl());

        Context context = RuntimeEnvironment.getApplication();
        String language = System.getProperty("lang", "en");
        int needShow = Manager.CheckNeedShow(context, language);
        System.out.println("CheckNeedShow: " + needShow);
        // 1 means the dialog should be shown. The tests give 0 after a saved answer, 2 outside the
        // zone and 3 with no network.
        if (needShow == 1) {
            System.out.println("GdprTexts: " + Manager.GdprTexts());
            // The user taps OK.
            Manager.SaveUserAnswer(context);
            // Once the answer is saved, this prints 0.
            System.out.println("CheckNeedShow: " + Manager.CheckNeedShow(context, language));
        }
        server.Stop();
    }
}
