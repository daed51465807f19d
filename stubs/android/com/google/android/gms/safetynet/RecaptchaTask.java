// Plain stand-in for the Play services Task returned by verifyWithRecaptcha: an already finished result whose listeners run when added.
package com.google.android.gms.safetynet;

public final class RecaptchaTask<T> {

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private final T result;
    private final Exception exception;

    private RecaptchaTask(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    static <T> RecaptchaTask<T> succeeded(T result) {
        return new RecaptchaTask<>(result, null);
    }

    static <T> RecaptchaTask<T> failed(Exception exception) {
        return new RecaptchaTask<>(null, exception);
    }

    public RecaptchaTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) {
            // Runs the listener inline, unlike Play services' Task, which posts listeners to the
            // main thread.
            listener.onSuccess(result);
        }
        return this;
    }

    public RecaptchaTask<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
