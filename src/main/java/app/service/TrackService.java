/*
 * Declares the single event-tracking endpoint. Its path has no leading slash, so Retrofit appends
 * it to the base URL's path.
 */
package app.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface TrackService {

    @Headers({"isEncode:true", "x-es-dy-group:track"})
    @POST("rp/api/v2/zero/event/track")
    Call<ResponseBody> trackEvent(@Body Map<String, Object> params);
}
