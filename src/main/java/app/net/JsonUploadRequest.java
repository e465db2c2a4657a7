package app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request that replays a stored JSON request; the caller supplies body, headers and
 * content type. The listener gets the HTTP status code.
 */
public class JsonUploadRequest extends Request<Integer> {

    public final Response.Listener<Integer> listener;

    public JsonUploadRequest(int method, String url, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(Integer statusCode) {
        listener.onResponse(statusCode);
    }
}
