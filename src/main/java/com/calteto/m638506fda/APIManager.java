package com.calteto.m638506fda;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station's API. It blocks on the network, so call it only off the main thread.
 */
public class APIManager {

    /**
     * GETs the API URL of the settings followed by name, e.g. "NowPlaying" or "History". Any
     * failure gives null.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
