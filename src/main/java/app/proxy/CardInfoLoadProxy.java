/*
 * Fetches card info through CardInfoApi and turns a failed result into an EsException that carries
 * the result's code and message. Successful data has es_enc cleared before it is returned.
 */
package app.proxy;

import app.api.CardInfoApi;

import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.entity.BaseEntity;
import dradelor.sdk.core.entity.InfoEntity;
import dradelor.sdk.core.ext.loadproxy.BaseLoadProxy;
import dradelor.sdk.support.EsException;

import java.io.File;
import java.util.Map;

public class CardInfoLoadProxy extends BaseLoadProxy {

    @Override
    public InfoEntity requestInfo(Map<String, String> params) {
        L.logIF("req with default proxy");
        BaseEntity<InfoEntity> res = CardInfoApi.requestCardInfo(params);
        if (!res.isSuccess()) {
            L.logEF("request card info err! code:" + res.code + ", msg:" + res.msg);
            throw new EsException(res.code, res.msg);
        }
        //通过req接口下发的数据默认不做es加密
        res.data.es_enc = false;
        return res.data;
    }

    @Override
    public int update(File previous, File current) {
        // Returns 1 for every pair of files without reading either.
        return 1;
    }
}
