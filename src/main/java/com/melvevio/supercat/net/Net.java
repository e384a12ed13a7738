/*
 * Sends JSON requests over libGDX async HTTP and hands each reply to a Cb on the render thread.
 * get encodes a query map into the URL, post serialises a body map with the small writer here, and
 * both go through send. send treats 2xx as success and otherwise takes the error text from the
 * reply's detail field. A body that does not parse reaches the callback as a null json argument.
 */
package com.melvevio.supercat.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A small REST client on top of libGDX async HTTP. Replies are delivered
 * on the render thread.
 */
public class Net 
{
    public interface Cb
    {
        /** called on the render thread */
        void done(boolean ok, JsonValue json, String err);
    }

    /**
     * Both addresses are read once when the class loads; the system properties supercat.server and
     * supercat.ws override them, and Lobby.connect uses WS.
     */
    public static final String BASE = System.getProperty("supercat.server", "https://server.example/wh");
    public static final String WS   = System.getProperty("supercat.ws", "wss://server.example/wh/ws");

    /**
     * Used only inside posted runnables, so parsing runs on the render thread.
     */
    private static final JsonReader READER = new JsonReader();

    public static void post(String path, Map<String, Object> body, Cb cb)
    {
        send("POST", path, body, cb);
    }

    public static void get(String path, Map<String, Object> query, Cb cb)
    {
        StringBuilder q = new StringBuilder();
        if (query != null)
        {
            for (Map.Entry<String, Object> e : query.entrySet())
            {
                // The first pair gets "?" and later pairs "&"; keys are appended as is and values
                // are URL-encoded, so b = "x y" gives b=x+y. Pair order follows the map's
                // iteration order.
                q.append(q.length() == 0 ? "?" : "&");
                q.append(e.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue())));
            }
        }
        send("GET", path + q, null, cb);
    }

    private static void send(String method, String path, Map<String, Object> body, final Cb cb)
    {
        HttpRequestBuilder b = new HttpRequestBuilder();
        // The timeout is 15000 ms. The JSON content type is sent even for GET, which has no body.
        b.newRequest().method(method).url(BASE + path).timeout(15000);
        b.header("Content-Type", "application/json");
        if (body != null) b.content(toJson(body));

        Gdx.net.sendHttpRequest(b.build(), new com.badlogic.gdx.Net.HttpResponseListener()
        {
            @Override public void handleHttpResponse(com.badlogic.gdx.Net.HttpResponse r)
            {
                // Status and body are read inside this callback and captured as finals for the
                // render-thread runnable.
                final int code = r.getStatus().getStatusCode();
                final String text = r.getResultAsString();
                Gdx.app.postRunnable(new Runnable()
                {
                    @Override public void run()
                    {
                        JsonValue j = null;
                        try { j = READER.parse(text); } catch (Exception ignore) {}
                        // A 2xx reply counts as success even when its body is not JSON, so json
                        // can be null when ok is true.
                        if (code >= 200 && code < 300)
                        {
                            cb.done(true, j, null);
                        }
                        else
                        {
                            // A 404 with {"detail":"Not found"} gives "Not found"; any non-2xx
                            // reply without a detail field, such as a 500 with an HTML body, gives
                            // "No connection".
                            String err = (j != null && j.has("detail"))
                                    ? j.getString("detail") : "No connection";
                            cb.done(false, j, err);
                        }
                    }
                });
            }

            @Override public void failed(Throwable t)
            {
                Gdx.app.postRunnable(new Runnable()
                {
                    @Override public void run() { cb.done(false, null, "Cannot reach the server"); }
                });
            }

            @Override public void cancelled()
            {
                Gdx.app.postRunnable(new Runnable()
                {
                    @Override public void run() { cb.done(false, null, "Cancelled"); }
                });
            }
        });
    }

    /** minimal json writer for maps, numbers, booleans and strings */
    public static String toJson(Object o)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object o)
    {
        // Maps become objects, and numbers and booleans are written through toString. Anything
        // else, including lists, becomes a quoted string through String.valueOf. Example: {n=3,
        // ok=true} gives {"n":3,"ok":true}, in the map's order.
        if (o == null)
        {
            sb.append("null");
        }
        else if (o instanceof Map)
        {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet())
            {
                if (!first) sb.append(',');
                first = false;
                // Keys are always written as quoted strings, whatever their type.
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        }
        else if (o instanceof Number || o instanceof Boolean)
        {
            sb.append(o.toString());
        }
        else
        {
            quote(sb, String.valueOf(o));
        }
    }

    private static void quote(StringBuilder sb, String s)
    {
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 32) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** builds a map from alternating keys and values */
    public static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        // Pairs are read two at a time: a trailing key without a value is dropped, and a repeated
        // key keeps its last value. For example, map("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2)
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }
}
