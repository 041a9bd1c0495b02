/*
 * Fetches a single announcement from a fixed HTTP endpoint and publishes it through LiveData
 * unless the user has dismissed it. Every getNotification call starts a new OkHttp request, whose
 * callback parses the JSON and posts the result. Dismissals are stored per notification id in a
 * private "notification" preference file. hideNotification writes that file, and setNotification
 * checks it before posting.
 */
package ru.jalvebex.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.jalvebex.util.Android;

import timber.log.Timber;

public class NotificationViewModel extends AndroidViewModel {

    private static final String NOTIFICATION_URL
            = "http://ext.player.example:8000/notification";

    private final MutableLiveData<Notification> notification
            = new MutableLiveData<>();

    public NotificationViewModel(@NonNull Application application) {
        super(application);
    }

    @NonNull
    public LiveData<Notification> getNotification() {
        // Returns the same LiveData each time. The request fills it later, so observers may first
        // see the previous value or null.
        loadNotification();
        return notification;
    }

    private SharedPreferences getSharedPreferences() {
        return getApplication()
                .getSharedPreferences("notification", Context.MODE_PRIVATE);
    }

    @UiThread
    public void hideNotification() {
        Notification notification = this.notification.getValue();
        if (notification != null) {
            // The id, as a string, is mapped to false, so the same notification is filtered out on
            // later loads.
            getSharedPreferences().edit()
                    .putBoolean(String.valueOf(notification.id), false)
                    .apply();
            this.notification.setValue(null);
        }
    }

    private void setNotification(@Nullable Notification notification) {
        // A null clears the current notification. A non-null one is posted only when its id has no
        // stored entry or maps to true. postValue is used because this runs on OkHttp's callback
        // thread.
        if (notification == null
                || getSharedPreferences().getBoolean(String.valueOf(notification.id), true)) {
            this.notification.postValue(notification);
        }
    }

    public void loadNotification() {
        Request request = new Request.Builder()
                .url(NOTIFICATION_URL)
                .build();
        Android.httpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On an HTTP error the current value is left unchanged.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        setNotification(parseNotification(body.string()));
                    } catch (JSONException e) {
                        Timber.d(e);
                    }
                } else {
                    setNotification(null);
                }
            }
        });
    }

    @NonNull
    private Notification parseNotification(@NonNull String data) throws JSONException {
        // Expects {"notification": {"id": number, "text": string}}. A missing field throws
        // JSONException, which onResponse logs without changing the value.
        JSONObject jsonObject = new JSONObject(data)
                .getJSONObject("notification");
        long id = jsonObject.getLong("id");
        String text = jsonObject.getString("text");
        return new Notification(id, text);
    }

    public class Notification {

        private long id;
        private String text;

        Notification(long id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getText() {
            return text;
        }

    }

}
