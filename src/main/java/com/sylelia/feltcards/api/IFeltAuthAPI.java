package com.sylelia.feltcards.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The sign-in backend. register and login answer {"jwt", "id"}, forgot answers {"status"} and
 * verify, sent with the stored token, answers a fresh {"jwt"}.
 */
public interface IFeltAuthAPI {

    @POST("register")
    Call<JsonObject> register(@Body JsonObject body);

    @POST("login")
    Call<JsonObject> login(@Body JsonObject body);

    @POST("forgot")
    Call<JsonObject> forgot(@Body JsonObject body);

    @POST("verify")
    Call<JsonObject> verify();
}
