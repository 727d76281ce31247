/*
 * Sends HTTP and HTTPS requests with a JSON content type and reports each outcome to a Listener.
 * The public static get and post lock one shared instance, then run the request either on the
 * calling thread or through SleepAndWake.runInNewThread. perform picks a transport by method and
 * by whether the URL starts with "https:". Each transport returns a Tuple of an Error code and
 * either the UTF-8 response text or the exception message. performBlocking then parses a
 * successful body as JSON before calling the listener.
 */
package com.fenvito.util.share;

import android.content.Context;

import com.fenvito.util.Globals;
import com.fenvito.util.json.JSoNField;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.SleepAndWake;
import com.fenvito.util.util.StringUtil;
import com.fenvito.util.util.Tuple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
    private final boolean DEBUG = false;
    /**
     * Receives the outcome of one request; jsonResult is non-null only when error is NOERROR,
     * because performBlocking passes null for every other code.
     */
    public static interface Listener {
        public void onResult(Error error, String result, JSONObject jsonResult);
    }

    /**
     * Used only to decode response bytes; request bodies are encoded with the literal "UTF-8".
     */
    private static String charSetName = "UTF-8";
    /**
     * Cache filled by getSSLContext; it stays null until a context has been built.
     */
    private SSLContext sslContext = null;

    /**
     * MALFORMEDURL and IOERROR come from caught exceptions in the transports; JSONERROR is set by
     * performBlocking when a successful body fails to parse.
     */
    public enum Error {NOERROR, JSONERROR, MALFORMEDURL, IOERROR, CERTIFICATEERROR };
    /**
     * Each constant's name is passed unchanged to setRequestMethod through toString, so the names
     * must stay spelled as HTTP verbs.
     */
    public enum Method { POST, PUT, PATCH, GET }

    /**
     * Performs a plain GET and reads the whole body into memory. MalformedURLException is caught
     * before IOException because it is a subclass of it; in the other order the MALFORMEDURL
     * branch could never run.
     */
    private Tuple<Error, String> get(final String urlString) {
        Tuple<Error, String> tuple = null;
        byte[] buffer = new byte[4096];

        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);

            connection = (HttpURLConnection)url.openConnection();
            // Only a connect timeout is set here; post adds a 60 s read timeout and sslPost a 10 s
            // one.
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");

            connection.connect();

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // Starting at 1 rather than -1 lets the loop run its first read.
            int length = 1;
            // The bytes are collected and decoded once, so a multi-byte UTF-8 character that
            // straddles a 4096-byte read boundary stays whole.
            while ( length != -1) {
                // read returns -1 only at end of stream, which ends the loop.
                length = is.read(buffer);
                if (length != -1) {
                    // Only the first length bytes of the buffer are valid for this read, so the
                    // copy is limited to them.
                    result.write(buffer, 0, length);
                }
            }
            is.close();

            // An UnsupportedEncodingException from decoding is an IOException, so it would land in
            // the IOERROR branch.
            tuple = new Tuple<Error, String>(Error.NOERROR, result.toString(charSetName));
        } catch (MalformedURLException e) {
            tuple = new Tuple<Error, String>(Error.MALFORMEDURL, e.getMessage());
        } catch (IOException e) {
            // HttpURLConnection.getInputStream throws for a status of 400 or above, so such
            // replies arrive here as IOERROR carrying the exception message rather than the
            // response body.
            tuple = new Tuple<Error, String>(Error.IOERROR, e.getMessage());
        } finally {
            // Runs on success and on failure. connection is still null when the URL could not be
            // built.
            if (connection != null) connection.disconnect();
        }

        return tuple;
    }

    /**
     * Expects an https URL, since the connection is cast to HttpsURLConnection; perform only
     * routes URLs starting with "https:" here. It sends apiKey, if given, as the X-Api-Key header.
     */
    public Tuple<Error, String> sslGet(final String urlString,
                                       final String apiKey) {
        Tuple<Error, String> tuple = null;
        byte[] buffer = new byte[4096];

        HttpsURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection)url.openConnection();

            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            if (apiKey != null) connection.setRequestProperty("X-Api-Key", apiKey);
            connection.connect();

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int length = 1;
            while ( length != -1) {
                length = is.read(buffer);
                if (length != -1) {
                    result.write(buffer, 0, length);
                }
            }
            is.close();

            tuple = new Tuple<Error, String>(Error.NOERROR, result.toString(charSetName));
        } catch (MalformedURLException e) {
            tuple = new Tuple<Error, String>(Error.MALFORMEDURL, e.getMessage());
        } catch (IOException e) {
            tuple = new Tuple<Error, String>(Error.IOERROR, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }

        return tuple;
    }

    /**
     * Sends json as the body of a POST, PUT or PATCH over plain HTTP. A null json yields null
     * instead of a tuple, which performBlocking logs without calling the listener.
     */
    private Tuple<Error, String> post(Method method, final String urlString,
                                      final JSONObject json) {
        Tuple<Error, String> tuple = null;

        if (json == null) {
            LLog.e("json == null for post: " + urlString);
            return null;
        }

        byte[] buffer = new byte[4096];

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            // Bounds each wait for response data at 60 s once the body has been sent.
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod(method.toString());
            // Without setDoOutput(true), getOutputStream would refuse to provide a stream for the
            // request body.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // Encoded explicitly as UTF-8: for example "é" becomes two bytes, so the body length
            // can exceed the string length.
            byte[] body = json.toString().getBytes("UTF-8");

            os.write(body);
            os.flush();
            // The body must be fully written and the stream closed before getInputStream sends the
            // request and waits for the reply.
            os.close();

            InputStream is = urlConnection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int length = 1;
            while ( length != -1) {
                length = is.read(buffer);
                if (length != -1) {
                    result.write(buffer, 0, length);
                }
            }
            is.close();

            tuple = new Tuple<Error, String>(Error.NOERROR, result.toString(charSetName));
        } catch (MalformedURLException e) {
            tuple = new Tuple<Error, String>(Error.MALFORMEDURL, e.getMessage());
        } catch (IOException e) {
            tuple = new Tuple<Error, String>(Error.IOERROR, e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return tuple;
    }

    /**
     * Shared instance, also used as the lock in get and post. A blocking call holds the lock for
     * the whole request, so concurrent callers are served one at a time. A non-blocking call holds
     * it only while handing off the work.
     */
    private static Http INSTANCE = new Http();
    /**
     * Returns false only for a null URL. Otherwise it returns true at once, even before a
     * non-blocking request has finished or failed.
     */
    private boolean _get(final String urlString, final String apiKey,
                         final Listener listener, final boolean blocking) {
        if (urlString == null) {
            return false;
        }

        if (blocking) {
            performBlocking(Method.GET, urlString, apiKey, null, listener);
        } else {
            performNonBlocking(Method.GET, urlString, apiKey, null, listener);
        }

        return true;
    }

    public static boolean get(final String urlString, final String apiKey,
                              final Listener listener,
                              final boolean blocking) {
        synchronized (INSTANCE) {
            return INSTANCE._get(urlString, apiKey, listener, blocking);
        }
    }

    /**
     * A null URL is dropped silently. A null json still reaches post or sslPost, which return
     * null.
     */
    private void _post(final String urlString, final String apiKey,
                       final JSONObject json, final Listener listener,
                       final boolean blocking) {
        if (urlString == null) {
            return;
        }

        if (blocking) {
            performBlocking(Method.POST, urlString, apiKey, json, listener);
        } else {
            performNonBlocking(Method.POST, urlString, apiKey, json, listener);
        }
    }

    public static void post(final String urlString, final String apiKey,
                            final JSONObject json, final Listener listener,
                            final boolean blocking) {
        synchronized (INSTANCE) {
            INSTANCE._post(urlString, apiKey, json, listener, blocking);
        }
    }

    /**
     * Hands performBlocking to SleepAndWake.runInNewThread under the name "Http.perform" and
     * returns without waiting. The listener is then called from that runnable, not from the
     * caller.
     */
    private void performNonBlocking(final Method method, final String urlString,
                                    final String apiKey, final JSONObject json,
                                    final Listener listener) {
        SleepAndWake.runInNewThread(new Runnable() {
            @Override
            public void run() {
                performBlocking(method, urlString, apiKey, json, listener);
            }
        }, "Http.perform");
    }

    /**
     * Example: the body "[1,2]" becomes an object whose JSoNField.ARRAY key holds [1,2]. The body
     * {"a":1} is parsed as is. The body "ok" throws JSONException and is reported as JSONERROR.
     */
    private void performBlocking(final Method method, final String urlString,
                                 final String apiKey, final JSONObject json,
                                 final Listener listener) {
        Tuple<Error, String> result = perform(method, urlString, apiKey, json);

        if (result == null) {
            LLog.d("Result == null, http request not handled");
        } else if (result.t1() == Error.NOERROR) {
            try {
                JSONObject jResult;
                // A top-level JSON array is wrapped so that listeners always get a JSONObject.
                if (result.t2().startsWith("[")) {
                    JSONArray jArray = new JSONArray(result.t2());
                    jResult = new JSONObject();
                    jResult.put(JSoNField.ARRAY.toString(), jArray);
                } else {
                    jResult = new JSONObject(result.t2());
                }
                listener.onResult(result.t1(), result.t2(), jResult);
            } catch (JSONException e) {
                // The raw text is still passed on, so the listener can inspect a body that would
                // not parse.
                listener.onResult(Error.JSONERROR, result.t2(), null);
                LLog.d("Could not parse to JSON: " + StringUtil.trimAll(result.t2()));
            }
        } else {
            // For MALFORMEDURL and IOERROR the string is the exception message, which may itself
            // be null.
            listener.onResult(result.t1(), result.t2(), null);
        }
    }

    /**
     * Requires a non-null urlString, which _get and _post guarantee. POST, PUT and PATCH go to the
     * body-sending transports; GET falls to default.
     */
    private Tuple<Error, String> perform(Method method, String urlString,
                                         String apiKey, JSONObject json) {
        Tuple<Error, String> result;

        switch (method) {
            case POST: case PUT: case PATCH:
                // The prefix check is case-sensitive. An "HTTPS:" URL takes the plain branch,
                // whose HttpURLConnection cast also accepts an HTTPS connection, since
                // HttpsURLConnection extends HttpURLConnection.
                if (urlString.startsWith("https:")) {
                    result = sslPost(method, urlString, json);
                } else {
                    result = post(method, urlString, json);
                }
                break;
            default:
                if (urlString.startsWith("https:")) {
                    result = sslGet(urlString, apiKey);
                } else {
                    result = get(urlString);
                }
                break;
        }
        return result;
    }

    /**
     * HTTPS counterpart of post with the same null-json rule. It differs in the HttpsURLConnection
     * cast and the shorter read timeout.
     */
    private Tuple<Error, String> sslPost(Method method, final String urlString,
                                       final JSONObject json) {
        Tuple<Error, String> tuple = null;

        if (json == null) {
            LLog.e("json == null for post: " + urlString);
            return null;
        }

        byte[] buffer = new byte[4096];

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection)url.openConnection();

            // 10 s read timeout, against 60 s in the plain post.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod(method.toString());
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            byte[] body = json.toString().getBytes("UTF-8");

            os.write(body);
            os.flush();
            os.close();
            // getOutputStream has already opened the connection, and connect on an open connection
            // is ignored.
            connection.connect();

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int length = 1;
            while ( length != -1) {
                length = is.read(buffer);
                if (length != -1) {
                    result.write(buffer, 0, length);
                }
            }
            is.close();

            tuple = new Tuple<Error, String>(Error.NOERROR, result.toString(charSetName));
        } catch (MalformedURLException e) {
            tuple = new Tuple<Error, String>(Error.MALFORMEDURL, e.getMessage());
        } catch (IOException e) {
            tuple = new Tuple<Error, String>(Error.IOERROR, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }

        return tuple;
    }

    /**
     * Builds a TLS context, on first use, whose only trust anchor is the cert.crt asset. If no
     * application context is available it returns null without caching, so a later call tries
     * again.
     */
    private SSLContext getSSLContext() throws CertificateException, IOException,
                            KeyStoreException, NoSuchAlgorithmException,
                            KeyManagementException {
        // Once built, the context is reused and the asset is not read again.
        if (sslContext != null) {
            return sslContext;
        }

        Context applicationContext = Globals.getAppContext();
        if (applicationContext == null) {
            return null;
        }

        // Load the CA certificate from the assets
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // The stream is closed in the finally block below even if certificate parsing throws.
        InputStream caInput =
                new BufferedInputStream(applicationContext.getAssets().open("cert.crt"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            LLog.d("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty store; KeyStore rejects setCertificateEntry until
        // load has been called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The trust managers accept only chains that lead to certificates in this store, which
        // here is the single "ca" entry.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered. Passing null
        // randomness selects the default SecureRandom.
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext;
    }
}
