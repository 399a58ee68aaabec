/*
 * Retrofit calls for the create, read, update and delete of any model type, plus named actions.
 * Each call returns an RxJava Observable of the whole Response, not only the parsed JSONApiObject,
 * so callers can see the status code and the error body when the server refuses.
 */
package com.sylelia.feltcards.api;

import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.BaseModel;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The JSON:API backend. type is a model's TYPE (its URL segment); options carry include and
 * filter[...] query keys.
 */
public interface IFeltAPI {

    /**
     * Lists a whole collection; every entry of options becomes a query parameter on the URL.
     */
    @GET("{type}")
    Observable<Response<JSONApiObject>> findAll(@Path("type") String type, @QueryMap Map<String, Object> options);

    @GET("{type}/{id}")
    Observable<Response<JSONApiObject>> find(@Path("type") String type, @Path("id") String id,
                                             @QueryMap Map<String, Object> options);

    /**
     * The model is sent as the request body, turned into JSON by whatever converter the Retrofit
     * instance was built with.
     */
    @POST("{type}")
    Observable<Response<JSONApiObject>> create(@Path("type") String type, @Body BaseModel resource,
                                               @QueryMap Map<String, Object> options);

    @PATCH("{type}/{id}")
    Observable<Response<JSONApiObject>> update(@Path("type") String type, @Path("id") String id,
                                               @Body BaseModel resource, @QueryMap Map<String, Object> options);

    /**
     * Unlike the other calls, takes no options map and sends no body.
     */
    @DELETE("{type}/{id}")
    Observable<Response<JSONApiObject>> delete(@Path("type") String type, @Path("id") String id);

    /**
     * A named action on one resource; the reply's raw data carries "status" and "result".
     */
    @POST("{type}/{id}/{action}")
    Observable<Response<JSONApiObject>> performAction(@Path("type") String type, @Path("id") String id,
                                                      @Path("action") String action, @Body JSONObject body);
}
