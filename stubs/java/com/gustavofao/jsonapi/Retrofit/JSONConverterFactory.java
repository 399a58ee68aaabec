// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Retrofit.JSONConverterFactory,
// written from the app's callers.
package com.gustavofao.jsonapi.Retrofit;

import com.gustavofao.jsonapi.JSONApiConverter;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.JSONList;
import com.gustavofao.jsonapi.Models.Resource;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads JSONApiObject responses and writes Resource request bodies as JSON:API documents; an
 * org.json.JSONObject body is sent as its own JSON text.
 */
public class JSONConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final JSONApiConverter converter;

    private JSONConverterFactory(JSONApiConverter converter) {
        this.converter = converter;
    }

    /** With a null converter, one is built for the given resource classes. */
    @SafeVarargs
    public static JSONConverterFactory create(JSONApiConverter converter, Class<? extends Resource>... classes) {
        return new JSONConverterFactory(converter != null ? converter : new JSONApiConverter(classes));
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(type) != JSONApiObject.class) {
            return null;
        }
        return body -> {
            String text = body.string();
            if (text.trim().isEmpty()) {
                return new JSONApiObject(new JSONList<>(), null);
            }
            try {
                return converter.fromJson(text);
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        Class<?> raw = getRawType(type);
        if (Resource.class.isAssignableFrom(raw)) {
            return value -> {
                try {
                    return RequestBody.create(JSON, converter.toJson((Resource) value).toString());
                } catch (Exception e) {
                    throw new IOException(e);
                }
            };
        }
        if (JSONObject.class.isAssignableFrom(raw)) {
            return value -> RequestBody.create(JSON, value.toString());
        }
        return null;
    }
}
