/*
 * Holds a mutable supplier of the VPN tunnel's Network that callers can replace.
 */
package app.cylanex;

import android.net.Network;

import java.util.function.Supplier;

final class RouteOptions {

    /// Поставщик Network VPN-туннеля; по умолчанию возвращает null.
    Supplier<Network> vpnNetwork = () -> null;
}
