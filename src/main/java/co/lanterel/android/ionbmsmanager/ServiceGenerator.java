/*
 * Builds Retrofit service proxies that share one static OkHttp client builder and one Retrofit
 * instance, using Gson for JSON and API_BASE_URL as the base. When credentials are given, it turns
 * them into a Basic authorization token, adds an AuthenticationInterceptor carrying it, and
 * rebuilds the shared Retrofit instance, so services created later by any caller use that client.
 */
package co.lanterel.android.ionbmsmanager;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ServiceGenerator {
    private static final String API_BASE_URL = BuildConfig.API_BASE_URL;

    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());

    private static Retrofit retrofit = builder.build();

    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, null, null);
    }

    public static <S> S createService(
            Class<S> serviceClass, String login, String password) {
        // Both login and password must be non-empty; otherwise the service is created without
        // authentication.
        if (!TextUtils.isEmpty(login)
                && !TextUtils.isEmpty(password)) {
            String authToken = Credentials.basic(login, password);
            return createService(serviceClass, authToken);
        }

        return createService(serviceClass, null);
    }

    private static <S> S createService(
            Class<S> serviceClass, String authToken) {
        if (!TextUtils.isEmpty(authToken)) {
            AuthenticationInterceptor interceptor =
                    new AuthenticationInterceptor(authToken);

            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor);

                // The 60-second read and connect timeouts are set only here, so they apply once an
                // authenticated client has been built.
                builder.client(httpClient.readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build());
                retrofit = builder.build();
            }
        }

        return retrofit.create(serviceClass);
    }
}
