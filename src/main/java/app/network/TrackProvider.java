/*
 * Builds the tracking client in three layers. A SmartDns resolver uses system DNS plus a local
 * host-to-IP table; an OkHttpClient adds logging and tracking interceptors; a Retrofit
 * TrackService uses only the JSON-wrap converter. It mirrors the main API provider but has a
 * longer connect timeout and no DNS cache.
 */
package app.network;

import app.config.ConfigCenter;
import app.config.DomainConfig;

import app.service.TrackService;

import com.talterio.toolkit.utils.log.L;

import io.github.sorosunrain.network.ApiManager;
import io.github.sorosunrain.network.RetrofitFactory;
import io.github.sorosunrain.network.log.AndroidLogger;
import io.github.sorosunrain.network.okhttp.dns.LocalIpDns;
import io.github.sorosunrain.network.okhttp.dns.SmartDns;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import app.interceptor.LogInterceptor;
import app.interceptor.TrackingInterceptor;
import app.http.HttpClientBuilder;
import app.converter.JsonWrapConverterFactory;

public class TrackProvider implements ApiManager.Provider<TrackService> {

    private LocalIpDns localDns;

    /**
     * Maps each domain's URL host to its IP list and pushes the map into the local table, and
     * repeated hosts keep the last list.
     */
    private void updateDomains(AndroidLogger logger, DomainConfig config) {
        if (logger.isDebug()) {
            logger.i("update domain", config.toString());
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
    public TrackService create() {
        AndroidLogger logger = AndroidLogger.newBuilder()
                .debug(L.DEBUG)
                .prefix("[track] ")
                .build();
        // The listener is keyed to the "api" config, while the base URL below comes from the
        // "track" config.
        ConfigCenter.getInstance().addListener("api", config -> updateDomains(logger, config));
        // localDns is non-null here only if that listener has already fired.
        SmartDns dns = SmartDns.newBuilder().
                logger(logger)
                .addSystem()
                .addDns(localDns)
                .build();
        OkHttpClient client = HttpClientBuilder.create()
                .logger(logger)
                .connectTimeout(30000)
                .dns(dns)
                .addInterceptor(new LogInterceptor())
                .addInterceptor(new TrackingInterceptor())
                .build();

        // No restore call comes before getCurrent() here, unlike in the main API provider.
        return RetrofitFactory.createBuilder(ConfigCenter.getInstance().getConfig("track").getCurrent().getBaseUrl())
                .logger(logger)
                .client(client)
                .addConverterFactory(new JsonWrapConverterFactory())
                .build(TrackService.class);
    }
}
