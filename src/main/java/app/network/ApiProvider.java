/*
 * Builds the main API client in three layers. A SmartDns resolver chains system DNS, several
 * DNS-over-HTTPS services and a local host-to-IP table; an OkHttpClient uses that resolver and a
 * stack of interceptors; a Retrofit ApiService takes its base URL from the restored "api" domain
 * config. A config listener keeps the local table in step with later domain updates.
 */
package app.network;

import app.config.ConfigCenter;
import app.config.DomainConfig;

import app.service.ApiService;

import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import io.github.sorosunrain.network.ApiManager;
import io.github.sorosunrain.network.RetrofitFactory;
import io.github.sorosunrain.network.log.AndroidLogger;
import io.github.sorosunrain.network.okhttp.dns.LocalIpDns;
import io.github.sorosunrain.network.okhttp.dns.SmartDns;
import io.github.sorosunrain.network.okhttp.dns.cache.DnsSpCache;
import io.github.sorosunrain.network.retrofit.GsonAdapters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.converter.gson.GsonConverterFactory;

import app.event.EventListenerFactory;
import app.call.OkHttpCallFactory;
import app.interceptor.CommonParamsInterceptor;
import app.interceptor.GzipInterceptor;
import app.interceptor.LogInterceptor;
import app.interceptor.RetryInterceptor;
import app.interceptor.SignInterceptor;
import app.http.HttpClientBuilder;
import app.converter.EncryptConverterFactory;
import app.converter.JsonWrapConverterFactory;

public class ApiProvider implements ApiManager.Provider<ApiService> {

    private SmartDns smartDns;
    private LocalIpDns localDns;

    private void updateDomains(AndroidLogger log, DomainConfig config) {
        if (log.isDebug()) {
            log.i("update domain", config.toString());
        }

        if (localDns == null) {
            this.localDns = LocalIpDns.newBuilder().build();
        }

        // convert localDNS
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (DomainConfig.Domain value : config.getDomains()) {
            map.put(HttpUrl.get(value.getUrl()).host(), value.getIps());
        }

        // add localDNS
        localDns.update(map);
    }

    @Override
    public ApiService create() {

        AndroidLogger logger = AndroidLogger.newBuilder()
                .debug(L.DEBUG)
                .prefix("[api] ")
                .build();

        ConfigCenter.getInstance().addListener("api", config -> updateDomains(logger, config));

        // localDns is passed in as it stands now. It is non-null only if the listener registered
        // above has already fired, since nothing else assigns it.
        smartDns = SmartDns.newBuilder()
                .logger(logger)
                .addSystem()
                .addTencentDOH()
                .addAliDOH()
                .add360DOH()
                .addDns(localDns)
                .dnsCache(new DnsSpCache(Utils.getApp()))
                .build();

        OkHttpClient client = HttpClientBuilder.create()
                .logger(logger)
                .dns(smartDns)
                .connectTimeout(6000)
                .addInterceptor(new CommonParamsInterceptor())
                .addInterceptor(new GzipInterceptor())
                .addInterceptor(new SignInterceptor())
                .addInterceptor(new LogInterceptor())
                .addInterceptor(new RetryInterceptor())
                .eventListenerFactory(new EventListenerFactory())
                .build();

        // Restores the config from the shared store before its index is logged and getCurrent()
        // supplies the base URL.
        DomainConfig apiConfig = ConfigCenter.getInstance().getConfig("api");
        apiConfig.restore(ConfigCenter.getInstance().getStore());
        logger.i("restore index", apiConfig.getIndex());

        // Retrofit tries converter factories in the order they were added, so the encrypting and
        // wrapping converters get the first chance and Gson handles whatever they decline.
        return RetrofitFactory.createBuilder(apiConfig.getCurrent().getBaseUrl())
                .logger(logger)
                .client(client)
                .addConverterFactory(new EncryptConverterFactory())
                .addConverterFactory(new JsonWrapConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(GsonAdapters.createGson()))
                .callFactory(new OkHttpCallFactory(client))
                .build(ApiService.class);
    }

    /**
     * Returns 0 until create() has built the resolver.
     */
    public int getDnsIndex() {
        if (smartDns == null) {
            return 0;
        }
        return smartDns.getCurrentDnsIndex();
    }

}
