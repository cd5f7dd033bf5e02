package com.daldevia.authorization;

import org.json.JSONObject;

/**
 * Stand-in for the licence servers' client, which cannot be had here. It reaches no server:
 * every call refuses with HTTP 403, so no licence is ever granted through it.
 */
public final class AndroidAuthorizationClient {
    private static final int REFUSED = 403;

    private AndroidAuthorizationClient() {
    }

    public static final class HttpStatusException extends Exception {
        public final int statusCode;

        public HttpStatusException(int statusCode) {
            super("授权服务器拒绝了请求（HTTP " + statusCode + "）。");
            this.statusCode = statusCode;
        }
    }

    public interface BootstrapVerifier {
        JSONObject verify(String origin, JSONObject config) throws Exception;
    }

    public interface Resend {
        JSONObject plan(String origin, JSONObject envelope) throws Exception;
    }

    public interface EnterpriseTransport {
        JSONObject connect(String nonce, String descriptorToken, String machine, String clientNonce,
                String pairingCode) throws Exception;
    }

    public static JSONObject fetchPersonal(String machine, String licenseId) throws HttpStatusException {
        throw new HttpStatusException(REFUSED);
    }

    public static JSONObject publicEnterpriseBootstrap(String origin, String nonce,
            AndroidLanDiscovery.Snapshot snapshot) throws HttpStatusException {
        throw new HttpStatusException(REFUSED);
    }

    public static EnterpriseTransport enterprise(String origin, JSONObject bootstrap,
            BootstrapVerifier verifier, AndroidLanDiscovery.Snapshot snapshot) {
        return (nonce, descriptorToken, machine, clientNonce, pairingCode) -> {
            throw new HttpStatusException(REFUSED);
        };
    }

    public static JSONObject sendEnterprise(JSONObject plan, Resend resend,
            AndroidLanDiscovery.Snapshot snapshot) throws HttpStatusException {
        throw new HttpStatusException(REFUSED);
    }
}
