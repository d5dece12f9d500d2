/*
 * Holds a primary and an alternate endpoint and switches between them through toggleAlternate.
 * getHost and getPort return the active pair. getUri builds a WebSocket address from the separate
 * host field, not from the active pair.
 */
package app.connection;

import java.net.URI;
import java.net.URISyntaxException;

public class ConnectionConfig {

    private String  host  = "";
    private String  primaryHost = "";
    private String  alternateHost = "";
    private int port      = 0;
    private int alternatePort = 0;

    /**
     * Starts true and each toggleAlternate call flips it, but getHost and getPort fall back to the
     * primary pair whenever alternateHost is empty.
     */
    private boolean usePrimary = true;

    public ConnectionConfig(String host, String primaryHost, int port, String alternateHost, int alternatePort)
    {
        this.host     = host;
        this.primaryHost = primaryHost;
        this.alternateHost = alternateHost;
        this.port     = port;
        this.alternatePort = alternatePort;
    }

    public String getHost() {
        String connectTo = this.primaryHost;
        if (!this.usePrimary && this.alternateHost.length() != 0) {
            connectTo = this.alternateHost;
        }

        return connectTo;
    }

    /**
     * The port follows the same rule as getHost. For example, with alternateHost "b" and
     * usePrimary false the result is alternatePort; with an empty alternateHost it is port
     * whatever the flag says.
     */
    public int getPort() {
        int connectTo = this.port;
        if (this.usePrimary || this.alternateHost.length() == 0)
        {
            connectTo = this.port;
        }
        else
        {
            connectTo = this.alternatePort;
        }
        return connectTo;
    }

    public URI getUri()
    {
        URI result = null;
        String uri = null;
        try {
            if (host.startsWith("ws://") || host.startsWith("wss://"))
            {
                result = new URI(host);
            }
            else
            {
                uri = "wss://" + host + "/ws-terminal";
                result = new URI( uri );
            }

        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Invalid connection URI for host: " + host, e);
        }

        return result;
    }

    public void toggleAlternate() {
        usePrimary = !usePrimary;
    }
}
