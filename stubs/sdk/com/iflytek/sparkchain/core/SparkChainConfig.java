// Stand-in for the iFlytek SparkChain SDK's init settings (com.iflytek.sparkchain.core), written from
// BaseApplication.IFlyInit.
package com.iflytek.sparkchain.core;

public class SparkChainConfig {
    String appID;
    String apiKey;
    String apiSecret;

    private SparkChainConfig() {
    }

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String appID) {
        this.appID = appID;
        return this;
    }

    public SparkChainConfig apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public SparkChainConfig apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }
}
