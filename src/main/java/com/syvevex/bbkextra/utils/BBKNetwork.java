/*
 * Builds one HTTP request from a method, a path and parameters, and runs it on an AsyncTask with
 * AndroidHttpClient. The response body is parsed as a JSON array or object, and the result or an
 * error text goes to a listener on the main thread. The base URL comes from the system property
 * bbk.server, or from https plus host if that is not set. With POST and PUT, map parameters become
 * a UTF-8 form body and a JSONObject becomes a JSON body; with GET and DELETE, the parameters go
 * into the query string. A static helper reads a stream into a JSONObject.
 */
package com.syvevex.bbkextra.utils;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BBKNetwork {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Default authority, used only when the bbk.server property is absent.
     */
    private static String host = "api.example";

    private final static String LOG_TAG = "BBKNetwork";

    /**
     * Keeps only the scheme and authority of the server URI, so a path or query inside the
     * property is dropped. For example, the default yields scheme https and authority api.example,
     * and the constructors then append path.
     */
    public static Uri.Builder getBuilder() {

        Uri.Builder builder = new Uri.Builder();

        Uri server = Uri.parse(System.getProperty("bbk.server", "https://" + host));
        Log.e(LOG_TAG, "using " + server);

        builder.scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority());

        return builder;
    }

    /**
     * On failure, response is null and error describes the cause. On success, error is null.
     */
    public interface ResponseListener<Result> {
        public abstract void onResponse(Result response, String error);
    }

    private Method method = Method.GET;
    private Uri.Builder builder;
    /**
     * Stays null for GET and DELETE, and also if encoding failed, in which case POST and PUT are
     * sent without an entity.
     */
    private StringEntity body;
    /**
     * Set only by the JSON constructor, which adds a Content-type header.
     */
    private HashMap<String, String> headers;

    /**
     * params must not be null. For example, with {"a":"1"}, POST produces the body a=1, while GET
     * produces ?a=1 on the URL.
     */
    public BBKNetwork(Method method, String path, HashMap<String, String> params) {
        this.method = method;
        builder = getBuilder();
        builder.appendEncodedPath(path);

        if (this.method == Method.POST || this.method == Method.PUT) {
            ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
            Iterator<String> i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                form.add(new BasicNameValuePair(key, params.get(key)));
            }
            try {
                // The encoding exception is swallowed, which leaves body null.
                body = new UrlEncodedFormEntity(form, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {

            Iterator<String> i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                builder.appendQueryParameter(key, params.get(key));
            }
        }

    }

    /**
     * For POST and PUT, the whole object becomes the body. For other methods, each top-level key
     * becomes a query parameter.
     */
    public BBKNetwork(Method method, String path, JSONObject params) {
        this.method = method;
        builder = getBuilder();
        builder.appendEncodedPath(path);

        if (this.method == Method.POST || this.method == Method.PUT) {
            try {
                body = new StringEntity(params.toString(), "UTF8");
                headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            Iterator<String> i = params.keys();
            while (i.hasNext()) {
                String key = i.next();
                // optString gives the value as text, so a nested object or array goes into the
                // query as JSON text.
                builder.appendQueryParameter(key, params.optString(key));
            }
        }

    }

    // the request of this method, with its body and headers
    private HttpUriRequest buildRequest() {
        // Any method other than POST, PUT or DELETE falls back to GET. DELETE carries no body even
        // if one was built. The URL is built again on each call, so every fetch hits the same
        // address.
        HttpUriRequest request;
        if (method == Method.POST) {
            HttpPost requestb = new HttpPost(builder.build().toString());
            if (body != null) {
                requestb.setEntity(body);
            }
            request = requestb;
        } else if (method == Method.PUT) {
            HttpPut requestb = new HttpPut(builder.build().toString());
            if (body != null) {
                requestb.setEntity(body);
            }
            request = requestb;
        } else if (method == Method.DELETE) {
            request = new HttpDelete(builder.build().toString());
        } else {
            request = new HttpGet(builder.build().toString());
        }

        if (headers != null) {
            Iterator<String> i = headers.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                request.setHeader(key, headers.get(key));
            }
        }
        return request;
    }

    public void fetchArray(ResponseListener<JSONArray> response) {

        // A new task is made for every call, since an AsyncTask can execute only once. This lets
        // one BBKNetwork be fetched repeatedly.
        GetJSONArray task = new GetJSONArray();
        task.setListener(response);
        task.execute();
    }

    public void fetchObject(ResponseListener<JSONObject> response) {

        GetJSONObject task = new GetJSONObject();
        task.setListener(response);
        task.execute();
    }


    /**
     * Fetches in the background and delivers a JSONArray, or null with errorString set, in
     * onPostExecute.
     */
    private class GetJSONArray extends AsyncTask<Void, Void, JSONArray> {
        private final static String LOG_TAG = "GetJSONArray";

        ResponseListener<JSONArray> listener;
        /**
         * Written on the background thread by the handler or by doInBackground, then read in
         * onPostExecute on the main thread.
         */
        String errorString;

        public void setListener(ResponseListener<JSONArray> l) {
            listener = l;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // A fresh client with an empty user agent is made for each request and closed in
            // finally, whatever the outcome.
            AndroidHttpClient mClient = AndroidHttpClient.newInstance("");

            HttpUriRequest request = buildRequest();

            JSONArray result = null;
            ResponseHandler<JSONArray> responseHandler = new JSONResponseHandler();

            try {
                result = mClient.execute(request, responseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                errorString = "Not able to contact server, check connection";
            } catch (IOException e) {
                e.printStackTrace();
                errorString = "Not able to contact server";
            } finally {
                if (mClient != null) {
                    mClient.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Runs on the main thread. With no listener set, the result is discarded.
            if (listener != null) {
                listener.onResponse(result, errorString);
            }
        }

        private class JSONResponseHandler implements ResponseHandler<JSONArray> {
            @Override
            public JSONArray handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                // Returns the body text for a status below 300, and throws otherwise.
                String JSONResponse = new BasicResponseHandler().handleResponse(response);
                JSONArray result = null;

                try {
                    // Reads only the first JSON value. For example, the body {} yields a
                    // JSONObject, so this handler returns null and sets the not-an-array error.
                    Object jsonTokener = new JSONTokener(JSONResponse).nextValue();
                    if (jsonTokener instanceof JSONArray) {
                        result = (JSONArray) jsonTokener;
                    } else {
                        Log.e(LOG_TAG, "");
                        errorString = "response is not a JSON array";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorString = "unable to convert response to JSON";
                }
                return result;
            }
        }
    }

    /**
     * Same flow as GetJSONArray, except that the response must be a JSON object.
     */
    private class GetJSONObject extends AsyncTask<Void, Void, JSONObject> {
        ResponseListener<JSONObject> listener;
        String errorString;
        private final static String LOG_TAG = "GetJSONObject";

        public void setListener(ResponseListener<JSONObject> l) {
            listener = l;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            AndroidHttpClient mClient = AndroidHttpClient.newInstance("");

            HttpUriRequest request = buildRequest();

            JSONObject result = null;
            ResponseHandler<JSONObject> responseHandler = new JSONResponseHandler();

            try {
                result = mClient.execute(request, responseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                errorString = "Not able to contact server, check connection";
            } catch (IOException e) {
                e.printStackTrace();
                errorString = "Not able to contact server";
            } finally {
                if (mClient != null) {
                    mClient.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (listener != null) {
                listener.onResponse(result, errorString);
            }
        }

        private class JSONResponseHandler implements ResponseHandler<JSONObject> {
            @Override
            public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                String JSONResponse = new BasicResponseHandler().handleResponse(response);
                JSONObject result = null;

                try {
                    // A body such as [] yields a JSONArray here, which gives a null result and the
                    // not-an-object error.
                    Object jsonTokener = new JSONTokener(JSONResponse).nextValue();
                    if (jsonTokener instanceof JSONObject) {
                        result = (JSONObject) jsonTokener;
                    } else {
                        errorString = "response is not a JSON object";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorString = "unable to convert response to JSON";
                }
                return result;
            }
        }
    }


    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks and closes it on every path. It
     * returns null on a read error, on a parse error, or if the top-level value is not an object.
     */
    public static JSONObject parseJsonObject(InputStream stream) {
        String jsonString;
        Writer writer = new StringWriter();
        char[] buffer;
        buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "parseJson failed to read the stream");
            return null;
        } finally {
            try {
                // Errors from close are ignored, so they cannot hide the result or the earlier
                // failure.
                stream.close();
            } catch (IOException e) {
            }
        }

        jsonString = writer.toString();
        JSONObject result = null;

        try {
            Object jsonTokener = new JSONTokener(jsonString).nextValue();
            if (jsonTokener instanceof JSONObject) {
                result = (JSONObject) jsonTokener;
            } else {
                Log.e(LOG_TAG, "parseJson value is not JSONArray");
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "parseJson failed to parse JSONException");
        }
        return result;
    }
}
