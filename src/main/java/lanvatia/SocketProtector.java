package lanvatia;

/**
 * Asks the app to keep a socket of the native core out of the VPN tunnel.
 */
public interface SocketProtector {
    public boolean protect(long fd);
}
