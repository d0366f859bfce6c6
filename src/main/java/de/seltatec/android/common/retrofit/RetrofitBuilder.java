package de.seltatec.android.common.retrofit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitBuilder {

    /**
     * A Retrofit whose requests carry HTTP basic auth with username and password and whose bodies
     * are read with Gson. baseUrl may be a full request URL: its folder becomes the base URL, as
     * Retrofit needs one ending in "/".
     */
    public static Retrofit build(String baseUrl, String username, String password) {
        String credentials = Credentials.basic(username, password);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(baseUrl).resolve("./"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
