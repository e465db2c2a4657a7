package app.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Volley request that replays a stored file upload as multipart/form-data: part "file" (the
 * file) and part "data" (the stored request JSON). The listener gets the HTTP status code.
 */
public class MultipartUploadRequest extends Request<Integer> {

    public final Response.Listener<Integer> listener;
    public final HttpEntity entity;

    public MultipartUploadRequest(int method, String url, Response.Listener<Integer> listener,
                                  Response.ErrorListener errorListener, File file, String body) {
        super(method, url, errorListener);
        this.listener = listener;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
        builder.addTextBody("data", body == null ? "" : body, ContentType.APPLICATION_JSON);
        entity = builder.build();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            entity.writeTo(out);
        } catch (IOException e) {
            throw new AuthFailureError("cannot read the upload file", e);
        }
        return out.toByteArray();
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
