package com.obmeza.nazlha;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/** الـ Downloader اللي NewPipe بيجيب بيه الصفحات، فوق OkHttp. */
public class OkDownloader extends Downloader {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    @Override
    public Response execute(Request request) throws IOException {
        RequestBody body = request.dataToSend() == null ? null : RequestBody.create(request.dataToSend());
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(request.url())
                .method(request.httpMethod(), body)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
        for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
            b.removeHeader(h.getKey());
            for (String v : h.getValue()) b.addHeader(h.getKey(), v);
        }
        try (okhttp3.Response r = client.newCall(b.build()).execute()) {
            return new Response(r.code(), r.message(), r.headers().toMultimap(),
                    r.body() == null ? null : r.body().string(), r.request().url().toString());
        }
    }
}
