package com.garmetro.map.thirdPart.okhttp.callback;

import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;
import com.garmetro.map.utils.CKUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * T decides delivery: String gives the raw body, any other type is parsed from JSON. A subclass
 * must bind T to a concrete type, e.g. an anonymous subclass of ResultCallback<String>.
 */
public abstract class ResultCallback<T> {

    protected static final String TAG = "ResultCallback";

    /**
     * Type argument of the concrete subclass, read from its generic superclass.
     */
    public Type responseType;
    public Object tag;
    /**
     * Its String type means the body is delivered unparsed and then ignored.
     */
    public static final ResultCallback<String> NO_OP_CALLBACK = new ResultCallback<String>() {
        @Override
        public void onError(final Request request, final Exception e) {
        }

        @Override
        public void onResponse(final String response) {
        }

    };

    public ResultCallback() {
        this.responseType = parseResponseType(getClass());
    }

    public ResultCallback(Object tag) {
        this.tag = tag;
        this.responseType = parseResponseType(getClass());
    }

    /**
     * A raw subclass throws here, because its generic superclass is a plain Class. Only the
     * immediate superclass is read, so its first type argument is taken even when T is bound
     * further up.
     */
    private static Type parseResponseType(Class<?> clazz) {

        Type type = clazz.getGenericSuperclass();
        if (type instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        // retrieve actual type param
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    /**
     * If you want to preprocess the request before the real network calling
     * you can override the method to do something.
     */
    public void onBefore(
            okhttp3.Request request // the built request
    ) {
    }

    /**
     * The method will be invoked if request failed, eg: 4xx, 5xx http status code.
     */
    public abstract void onError(
            okhttp3.Request request, Exception e
    );

    /**
     * The method will be invoked if request canceled, used to do something
     * when request canceled
     */
    public void onCancel(
            okhttp3.Request request, // the canceled request
            Exception e // the exception occurred
    ) {
    }

    public abstract void onResponse(
            T response // object that can etc json map or whatsoever
    );

    public void onAfter() {
    }

    /**
     * Receives the progress as a fraction of the content length.
     */
    public void inProgress(
            float progress
    ) {
    }

    /**
     * An exception from onError is logged and swallowed, so the posted onAfter still runs.
     */
    public final void onFailedWithError(
            okhttp3.Request request,
            Exception e
    ) {

        new StringBuilder("Request ").append(request).append(" failed with exception: ").append(e.getClass());
        CKUtil.logExceptionStacktrace(TAG, e);

        try {
            onError(request, e);
        } catch (Exception e1) {
            new StringBuilder("Exception while handling onError, request: ").append(request);

            CKUtil.logExceptionStacktrace(TAG, e1);
        }
    }

    /**
     * An exception from onResponse goes to onError with a null request. An exception thrown by
     * that onError is not caught here.
     */
    public final void onSuccessWithResponse(T response) {

        new StringBuilder("Received Response: ").append(response.toString());

        try {
            onResponse(response);
        } catch (Exception e) {
            new StringBuilder("Exception while handling onResponse, response: ").append(response);
            CKUtil.logExceptionStacktrace(TAG, e);

            onError(null, e);
        }
    }

    /**
     * As with onFailedWithError, an exception from onCancel is logged and swallowed.
     */
    public final void onCancelWithError(okhttp3.Request request, Exception e) {

        new StringBuilder("Request ").append(request).append(" canceled");

        try {
            onCancel(request, e);
        } catch (Exception e1) {
            new StringBuilder("Exception while handling onCancel, request: ").append(request);
            CKUtil.logExceptionStacktrace(TAG, e1);
        }
    }

    private static void showNoNetworkToast() {
        Toast.makeText(CKMapApplication.getContext(), R.string.no_network_error_msg, Toast.LENGTH_SHORT).show();
    }

    private static void showRequestErrorToast() {
        Toast.makeText(CKMapApplication.getContext(), R.string.request_error_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a toast, so it must run on a thread with a Looper, such as the main thread where
     * callbacks are delivered.
     */
    public void showErrorInfoHud(Exception e) {

        if (isNoNetWorkError(e)) {
            showNoNetworkToast();
        } else
            showRequestErrorToast();
    }

    public boolean isNoNetWorkError(Exception e) {
        return e instanceof CustomNetworkException.NoNetworkException;
    }
}
