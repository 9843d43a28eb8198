/*
 * Takes new Firebase messaging tokens and only writes each one to the debug log. The private
 * helper sends a token to the server as a POST of the lowercased ComMod directory plus the token,
 * but onNewToken does not call it.
 */
package ru.dorvevio.mobilsa;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("NEW_TOKEN", token);
    }

    /**
     * Builds the URL from ComMod.getServer(false) plus /monitor.php and posts exactly two pairs,
     * dir and token, through SendPost.sentPostToServer3.
     */
    private void sendRegistrationToServer(String refreshedToken) {
        ComMod comMod = new ComMod();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        SendPost sendP = new SendPost();
        String urlS = "http://" + comMod.getServer(false) + "/monitor.php";

        nameValuePairs.add(new BasicNameValuePair("dir", comMod.getDir().toLowerCase()));
        nameValuePairs.add(new BasicNameValuePair("token", refreshedToken));
        sendP.sentPostToServer3(urlS, nameValuePairs);
    }
}
