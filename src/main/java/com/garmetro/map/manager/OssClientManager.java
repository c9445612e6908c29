package com.garmetro.map.manager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.api.FederationTokenProvider;

import java.util.HashMap;

/**
 * Lazily created singleton holding one OSSClient per key, all built around the same
 * FederationTokenProvider.
 */
public final class OssClientManager {

    private static OssClientManager instance = null;
    private FederationTokenProvider credentialProvider;
    private HashMap<String, OSSClient> clients = new HashMap<>(1);

    private OssClientManager() {
        this.credentialProvider = new FederationTokenProvider();
    }

    public static OssClientManager getInstance() {
        if (OssClientManager.instance == null) {
            OssClientManager.instance = new OssClientManager();
        }
        return OssClientManager.instance;
    }

    /**
     * The first call for a key builds a client and stores it; later calls with that key return the
     * same instance.
     */
    public final OSSClient getOSSClientForPost(String ossKey) {
        OSSClient ossClient = this.clients.get(ossKey);
        if (ossClient == null) {
            // The Host header the SDK sends when it takes the endpoint's host for an IP address
            // (it then addresses the bucket path style); without it that header is null.
            ClientConfiguration conf = new ClientConfiguration();
            conf.setIpWithHeader(java.net.URI.create(ossKey).getAuthority());
            ossClient = new OSSClient(CKMapApplication.getContext(), ossKey, credentialProvider, conf);
            this.clients.put(ossKey, ossClient);
        }
        return ossClient;
    }
}
