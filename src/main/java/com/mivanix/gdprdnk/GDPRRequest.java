/*
 * Posts to an HTTPS URL with no request body and returns the reply body as one string. It returns
 * an empty string when the URL is empty or when the exchange fails after the connection is opened.
 */
package com.mivanix.gdprdnk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GDPRRequest {
    public String SendRequest(String serverUrl) throws IOException {
        HttpsURLConnection httpConn = null;
        String result = "";

        if (serverUrl.length() == 0) {
            return result;
        }

        // A malformed URL, or a non-HTTPS URL that fails the cast, throws before the try block, so
        // those errors reach the caller instead of producing an empty string.
        URL url = new URL(serverUrl);
        httpConn = (HttpsURLConnection) url.openConnection();

        try {
            httpConn.setRequestMethod("POST");

            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            // Start actual connect.
            httpConn.connect();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpConn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            // readLine drops line terminators, so a multi-line reply is joined without separators.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception ex) {
            Log.d("GDPR", "REQUEST ERROR: " + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        finally{
            if(httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }
}
