/*
 * Gets an access token with a client-credentials request, then posts one JSON message to the ADM
 * messages endpoint for a registration id, sending that token as a bearer credential. main runs
 * the steps in that order: getAuthToken first, then sendMessageToDevice. Both requests read their
 * response body through parseResponse and decode it with Gson into a string map. The message's
 * inner payload is serialized to a JSON string before it is nested under data, so the outer body
 * carries that payload as escaped text rather than as an object.
 */
package com.meldelix.ADM;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SendADM {

    public static void sendMessageToDevice(String deviceToken, String accessToken) throws Exception {
        // %1$s takes the URL-encoded registration id, so the id fills exactly one path segment.
        final String ADM_QUEUE_MESSAGE_ENDPOINT_FORMAT = "https://api.amazon.com/messaging/registrations/%1$s/messages";

        // Encoding keeps reserved characters out of the path, and this encoded value is also what
        // the response's registrationID is compared against below.
        final String registrationId = URLEncoder.encode(deviceToken, "UTF-8");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(endpoint(String.format(ADM_QUEUE_MESSAGE_ENDPOINT_FORMAT, registrationId))).openConnection();
        conn.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream is called, or the connection refuses a
        // request body.
        conn.setDoOutput(true);

        /* set required headers */
        conn.setRequestProperty("content-type", "application/json");
        conn.setRequestProperty("accept", "application/json");
        conn.setRequestProperty("X-Amzn-Type-Version", "com.amazon.device.messaging.ADMMessage@1.0");
        conn.setRequestProperty("X-Amzn-Accept-Type", "com.amazon.device.messaging.ADMSendResult@1.0");
        // The token returned by getAuthToken authorizes the post.
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);

        /* form the message body send: */
        Type paramType = new TypeToken<HashMap<String, String>>() {}.getType();
        Map<String, Object> params = new HashMap<String, Object>();

        Map<String, Object> android = new HashMap<>();
        android.put("alert", "zdk alpha test pn1");
        android.put("badge", 1);

        Map<String, Object> payload = new HashMap<>();
        payload.put("title", "adm test sending by java");
        payload.put("android", android);
        payload.put("creativeId", "1_1");
        payload.put("trackerClass", "apple");
        payload.put("secondKey", "secondValue");

        // The payload becomes a string here, so data.payload is a JSON string and a receiver has
        // to parse it again, as MeldelixADMIntentService does with its "payload" extra.
        String payloadJson = new Gson().toJson(payload, paramType);
        Map<String, Object> data = new HashMap<>();
        data.put("payload", payloadJson);

        params.put("data", data);
        params.put("consolidationKey", "newSync");
        // 86400 = 24 × 60 × 60, one day counted in seconds.
        params.put("expiresAfter", 86400);
        final String messageBody = new Gson().toJson(params, paramType);

        System.out.println(String.format(ADM_QUEUE_MESSAGE_ENDPOINT_FORMAT, registrationId));
        System.out.println(messageBody);
        /* open output stream and write the string */
        OutputStream os = conn.getOutputStream();
        // getBytes() uses the platform default charset, and the length is taken from the same
        // encoding, so the byte count matches what is written.
        os.write(messageBody.getBytes(), 0, messageBody.getBytes().length);
        os.flush();
        os.close();

        /* connect to the server */
        conn.connect();

        // getResponseCode finishes sending the request and blocks until the status line arrives.
        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            // Non-success bodies come from the error stream, because getInputStream throws an
            // IOException for error statuses.
            String errorMessage = parseResponse(conn.getErrorStream());
            conn.disconnect();
            throw new RuntimeException(String.format("ERROR: The enqueue request failed with a %d response code, with the following message: %s", responseCode, errorMessage));
        } else {
            /* success, parse the reponse and print the result */
            String responseMessage = parseResponse(conn.getInputStream());
            conn.disconnect();
            System.out.println(responseMessage);

            Map<String, String> responseVar = null;
            try {
                // A parse failure is only printed, leaving responseVar null.
                responseVar = new Gson().fromJson(responseMessage, new TypeToken <HashMap<String, String>>(){}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (responseVar.get("registrationID").equals(registrationId)) {
                System.out.println("send pn successfully!");
            }
        }
    }

    public static String getAuthToken (String clientId, String clientSecret) throws Exception {
        final String grantType = "client_credentials";
        final String scope = "messaging:push";

        // Each value is URL-encoded so an '&' or '=' inside the client secret cannot split or add
        // form fields.
        String data = ("grant_type=" + URLEncoder.encode(grantType, "UTF-8")
                + "&scope=" + URLEncoder.encode(scope, "UTF-8")
                + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8"));

        HttpsURLConnection conn = (HttpsURLConnection) new URL(endpoint("https://api.amazon.com/auth/O2/token")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Charset", "UTF-8");

        OutputStream os = conn.getOutputStream();
        // The body is encoded as UTF-8 explicitly, matching the charset given to URLEncoder above.
        os.write(data.getBytes("UTF-8"));
        os.flush();
        os.close();

        conn.connect();

        // Only the success stream is read; on an error status getInputStream throws an
        // IOException, which leaves this method.
        String responseMessage = parseResponse(conn.getInputStream());
        conn.disconnect();

        Map<String, String> responseVar = null;
        try {
            responseVar = new Gson().fromJson(responseMessage, new TypeToken <HashMap<String, String>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This access_token is the value sendMessageToDevice puts after "Bearer ".
        return responseVar.get("access_token");
    }

    /** The adm.endpoint system property, when set, replaces the scheme and host of an ADM URL. */
    private static String endpoint(String url) {
        return url.replace("https://api.amazon.com", System.getProperty("adm.endpoint", "https://api.amazon.com"));
    }

    /**
     * Joins all lines with no separators between them, so a multi-line body becomes one line, and
     * an empty stream gives "". Bytes are decoded with the platform default charset.
     */
    private static String parseResponse(InputStream in) throws Exception {
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder bodyBuilder = new StringBuilder();
        String currentLine = bufferedReader.readLine();

        while (currentLine != null) {
            bodyBuilder.append(currentLine);
            currentLine = bufferedReader.readLine();
        }
        bufferedReader.close();

        return bodyBuilder.toString();
    }

    public static void main (String[] args) {
        try {
            // The token must come first, because the send request needs it for its Authorization
            // header.
            String accessToken = getAuthToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

            sendMessageToDevice("YOUR_ADM_REGISTRATION_ID", accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
