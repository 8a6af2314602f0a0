/*
 * Accepts a Retrofit response only with a 2xx status and a non-null body.
 */
package co.lanterel.android.ionbmsmanager;

import retrofit2.Response;

class Validate {
    protected static boolean isResponseSuccessful(Response<?> response)
    {
        return response.isSuccessful() && response.body() != null;
    }
}
