/*
 * Sets the token passed at construction as the Authorization header on each request going through
 * an OkHttp client. header() replaces any value already set, and the rebuilt request then
 * continues down the chain.
 */
package co.lanterel.android.ionbmsmanager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationInterceptor implements Interceptor {

    private String authToken;

    public AuthenticationInterceptor(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Authorization", authToken)
                .build();
        return chain.proceed(request);
    }
}
