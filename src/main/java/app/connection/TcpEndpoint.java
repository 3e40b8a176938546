package app.connection;

/**
 * A TCP device's host and port, with the name it was saved under. Equality ignores the name, so a
 * renamed device still matches its saved target.
 */
public final class TcpEndpoint {
    public final String host;
    public final int port;
    public final String name;
    public final String address;

    public TcpEndpoint(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.address = host + ":" + port;
    }

    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TcpEndpoint that = (TcpEndpoint) obj;
        return port == that.port && host.equals(that.host);
    }

    @Override public final int hashCode() {
        return host.hashCode() * 31 + port;
    }

    @Override public final String toString() {
        return address;
    }
}
