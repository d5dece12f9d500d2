/*
 * Talks to the payment REST API over HTTP: fetchAccessToken posts the stored credentials and
 * returns a bearer token, which getTransactions then sends to read the transaction history for a
 * date range. Both rely on httpGet and httpPost, which create a fresh client per call, return the
 * raw response body and shut the client down afterwards. Network and JSON failures are printed and
 * turned into a null result, so callers must check for null.
 */
package sumup.payment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SumUpClient {

    /**
     * Parsed transaction history; the list holds one Transaction per element of the response's
     * transactions array, in response order.
     */
    public static class TransactionHistory {
        public static class Transaction {
            public double amount;
            public String timestamp;
            public String status;
            public String productSummary;
        }
        public final ArrayList<Transaction> transactions = new ArrayList<>();
    }

    /**
     * Holds only the access_token value of the login response; getTransactions sends it as a
     * Bearer Authorization header.
     */
    public static class AccessToken {
        public String token;
    }

    /**
     * Returns null when the request fails or the body isn't the expected JSON; one malformed
     * transaction object discards the whole history, because the JSONException escapes the loop.
     */
    public TransactionHistory getTransactions(String token, Date startDate, Date endDate) {
        List<NameValuePair> params = new ArrayList<>();
        // Both bounds are sent as calendar days in yyyy-MM-dd form, so the time of day in
        // startDate and endDate is dropped; a start at 14:30 goes out as just its day.
        params.add(new BasicNameValuePair("start_time", DateUtils.formatDate(startDate, "yyyy-MM-dd", null)));
        params.add(new BasicNameValuePair("end_time", DateUtils.formatDate(endDate, "yyyy-MM-dd", null)));
        String response = httpGet(AppPreferences.getSumUpApiAddress() + "/v0.1/me/transaction-history", params, token);
        if (response != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                TransactionHistory h = new TransactionHistory();
                JSONArray transactions = jsonRootObject.getJSONArray("transactions");
                if (transactions != null) {
                    for (int i = 0; i < transactions.length(); i++) {
                        JSONObject transaction = transactions.getJSONObject(i);
                        TransactionHistory.Transaction t = new TransactionHistory.Transaction();
                        // amount, status and timestamp are required: a missing key throws
                        // JSONException and the method returns null.
                        t.amount = transaction.getDouble("amount");
                        transaction.getString("currency");
                        t.status = transaction.getString("status");
                        // product_summary is optional; when it is absent a localized placeholder
                        // from the app's string resources is stored instead.
                        if (transaction.has("product_summary")) {
                            t.productSummary = transaction.getString("product_summary");
                        } else {
                            t.productSummary = MyApplication.getInstance().getString(R.string.sumup_payment_no_transaction_name);
                        }
                        t.timestamp = transaction.getString("timestamp");
                        h.transactions.add(t);
                    }
                }
                return h;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public AccessToken fetchAccessToken() {
        String body = "{\n";
        // The JSON body is built by string concatenation; JSONObject.quote wraps each stored
        // setting in quotes and escapes characters such as quotes and backslashes, so the body
        // stays valid JSON.
        body += "\"username\": " + JSONObject.quote(AppPreferences.getSumUpLogin()) + ",\n";
        body += "\"password\": " + JSONObject.quote(AppPreferences.getSumUpPassword()) + ",\n";
        body += "\"client_id\": \"YOUR_CLIENT_ID\",\n";
        body += "\"client_secret\": " + JSONObject.quote(AppPreferences.getSumUpAffiliateKey()) + "\n";
        body += "}\n";
        String response = httpPost(AppPreferences.getSumUpApiAddress() + "/oauth", body);
        if (response != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                AccessToken t = new AccessToken();
                // Returns null if the POST fails, the body isn't JSON, or any of access_token,
                // legacy_token, expires_in or merchant_code is missing, since getString throws for
                // an absent key.
                t.token = jsonRootObject.getString("access_token");
                jsonRootObject.getString("legacy_token");
                jsonRootObject.getString("expires_in");
                jsonRootObject.getString("merchant_code");
                return t;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Appends the URL-encoded params after a question mark, so an empty list still yields a
     * trailing "?". The Bearer header is added only for a non-null, non-empty token. The body is
     * returned whatever the HTTP status, so an error response also reaches the caller's JSON
     * parser; null means an exception or no entity.
     */
    public String httpGet(String url, List<NameValuePair> params, String authorizationToken) {
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            String paramsString = URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpGet = new HttpGet(url + "?" + paramsString);
            httpGet.setHeader("Accept", "application/json");
            if (authorizationToken != null && !authorizationToken.equals("")) {
                httpGet.setHeader("Authorization", "Bearer " + authorizationToken);
            }
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                String response = EntityUtils.toString(httpEntity);
                // Releases the entity's stream once it has been read into a string.
                httpEntity.consumeContent();
                return response;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                // Runs on success and failure alike; since each call creates its own client, no
                // connection is reused between requests.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Same contract as httpGet: the raw body is returned whatever the status, null on an exception
     * or a missing entity, and the client is shut down in finally.
     */
    public String httpPost(String url, String body) {
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            StringEntity stringEntity = new StringEntity(body);
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                String response_ = EntityUtils.toString(httpEntity);
                httpEntity.consumeContent();
                return response_;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

}
