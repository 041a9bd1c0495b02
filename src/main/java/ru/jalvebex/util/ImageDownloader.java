/*
 * Makes the image loader send the app's own User-Agent on its HTTP image requests: it takes the
 * connection built by the base downloader and adds the header before returning it.
 */
package ru.jalvebex.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ImageDownloader extends BaseImageDownloader {

    public ImageDownloader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, @Nullable Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // The header must be set here, before the connection is returned and the request is sent.
        connection.setRequestProperty("User-Agent", Options.userAgent());
        return connection;
    }

}
