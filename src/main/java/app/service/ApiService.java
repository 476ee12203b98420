/*
 * Declares the main backend endpoints as Retrofit calls. Requests send either a JSON body or form
 * fields. Responses come back as BaseEntity or NewBaseEntity wrappers, a FeedbackEntity or a raw
 * body, and each method carries its own set of static headers.
 */
package app.service;

import dradelor.sdk.core.entity.AppInfoEntity;
import dradelor.sdk.core.entity.BaseEntity;
import dradelor.sdk.core.entity.FeedbackEntity;
import dradelor.sdk.core.entity.InfoEntity;
import dradelor.sdk.core.entity.InitEntity;
import dradelor.sdk.core.entity.NewBaseEntity;
import dradelor.sdk.core.entity.PlgInfoEntity;
import dradelor.sdk.core.entity.RuntimeInfoEntity;
import dradelor.sdk.core.entity.SoInfoEntity;

import io.github.sorosunrain.network.retrofit.ConverterType;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * The paths begin with a slash, so Retrofit resolves them from the host root and drops any
     * path in the base URL.
     */
    @Headers({"isEncode:true", "backupcdn:true", "tracking:1", "x-es-dy-group:api"})
    @POST("/extscreenapi/api/extend_screen/v2/so/getSo")
    Call<NewBaseEntity<SoInfoEntity>> getSo(@Body Map<String, String> params);

    /**
     * 获取 TV 终端信息
     */
    @ConverterType(1)
    @POST("/v1/client/tvinfo")
    @Headers({"tracking:1", "backupcdn:true", "x-es-dy-group:api"})
    Call<BaseEntity<InfoEntity>> getTvInfo(@Body Map<String, Object> params);

    /**
     * Uses the same headers as getSo except the group header, and its body map holds only string
     * values.
     */
    @Headers({"isEncode:true", "backupcdn:true", "tracking:1"})
    @POST("/extscreenapi/api/extend_screen/v2/plugin/getPlugin")
    Call<NewBaseEntity<PlgInfoEntity>> getPlugin(@Body Map<String, String> params);

    /**
     * Returns the same InfoEntity payload type as getTvInfo, but from a different path and without
     * ConverterType.
     */
    @Headers({"isEncode:true", "backupcdn:true", "tracking:1"})
    @POST("/extscreenapi/api/extend_screen/v2/card/cardInfo")
    Call<BaseEntity<InfoEntity>> getCardInfo(@Body Map<String, Object> params);

    @FormUrlEncoded
    @Headers({"tracking:1"})
    @POST("/v1/client/appinfo")
    Call<BaseEntity<AppInfoEntity>> getAppInfo(@FieldMap Map<String, String> params);

    /**
     * 设备初始化
     */
    @ConverterType(1)
    @POST("/v1/client/tvinit")
    @Headers({"tracking:1", "x-es-dy-group:api"})
    Call<BaseEntity<InitEntity>> getTvInit(@Body Map<String, String> params);

    /**
     * 获取运行时配置
     */
    @FormUrlEncoded
    @Headers("tracking:1")
    @POST("/extscreenapi/api/v3/zero/user/agreement/getRuntimeConfig")
    Call<ResponseBody> getRuntimeConfig(@FieldMap Map<String, String> params);

    /**
     * 意见反馈
     */
    @Headers({"isEncode:true", "tracking:1"})
    @POST("/extscreenapi/api/v1/zero/user/feedback/save")
    Call<FeedbackEntity> saveFeedback(@Body Map<String, Object> params);

    /**
     * 获取运行库
     */
    @Headers({"isEncode:true", "backupcdn:true", "tracking:1"})
    @POST("/extscreenapi/api/extend_screen/v2/runLib/getRunLib")
    Call<NewBaseEntity<RuntimeInfoEntity>> getRunLib(@Body Map<String, String> params);
}
