/*
 * Holds the update server's host, port, protocol and API version as strings set once by the
 * constructor and returned unchanged by the getters; nothing is parsed or checked.
 */
package net.teltavia.update;

/**
 * Where the update server answers: DFUUpdate builds its URLs from these parts.
 */
public class DFUConfig {
    private String host;
    private String port;
    private String protocol;
    private String apiVersion;

    public DFUConfig(String host, String port, String protocol, String apiVersion) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.apiVersion = apiVersion;
    }

    public String getHost() {
        return this.host;
    }

    public String getPort() {
        return this.port;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }
}
