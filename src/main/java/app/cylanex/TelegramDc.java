/*
 * Maps a connection target, a host name or address literal, to a data-center number, returning 0
 * when nothing matches. Names from Endpoints.dataCenter(1..5) are checked first without regard to
 * case, then a table of IPv4 literals, then IPv6 literals parsed into 16 bytes and matched by
 * prefix.
 */
package app.cylanex;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class TelegramDc {

    static int identify(String target) {
        for (int number = 1; number <= 5; number++) {
            if (target.equalsIgnoreCase(Endpoints.dataCenter(number))) return number;
        }

        return switch (target) {
            // Some entries map to values outside 1 to 5; they are returned exactly as listed.
            case "149.154.175.50", "149.154.175.53", "149.154.175.54" -> 1;
            case "149.154.167.41", "149.154.167.50", "149.154.167.51",
                "149.154.161.144", "95.161.76.100" -> 2;
            case "149.154.175.100", "149.154.175.101", "149.154.175.102" ->
                3;
            case "149.154.167.91", "149.154.167.92", "149.154.165.120" ->
                4;
            case "91.108.56.130", "149.154.171.5", "149.154.171.6" -> 5;
            case "149.154.166.120", "149.154.165.109" -> -4;
            case "91.105.192.110" -> 203;
            case "149.154.161.184" -> -2;
            default -> {
                /// IPv6 вида 2001:67c:4e8:f00N:: для DC 2 и 4,
                /// 2001:b28:f23d:f00N:: для DC 1 и 3, 2001:b28:f23f:f00N:: для DC 5,
                /// где N — номер DC. Прочие адреса дают 0.
                if (target.contains(":") && target.matches("[0-9A-Fa-f:]+")) {
                    try {
                        byte[] raw = InetAddress.getByName(target).getAddress();
                        if (raw.length == 16
                            && raw[0] == (byte) 0x20
                            && raw[1] == (byte) 0x01
                            && raw[6] == (byte) 0xf0) {
                            // For "2001:67c:4e8:f002::a" bytes 2 to 5 are 06 7c 04 e8, byte 6 is
                            // f0 and byte 7 is 02, so the result is 2.
                            int id = raw[7] & 0xff;
                            boolean firstRange = (id == 2 || id == 4)
                                && raw[2] == (byte) 0x06
                                && raw[3] == (byte) 0x7c
                                && raw[4] == (byte) 0x04
                                && raw[5] == (byte) 0xe8;
                            if (!firstRange) {
                                if ((id != 1 && id != 3 && id != 5)
                                    || raw[2] != (byte) 0x0b
                                    || raw[3] != (byte) 0x28
                                    || raw[4] != (byte) 0xf2) {
                                    yield 0;
                                }
                                // Byte 5 separates the two 2001:b28 ranges: DC 5 must have 3f, DC
                                // 1 or 3 must have 3d.
                                if (raw[5] != (byte) (id == 5 ? 0x3f : 0x3d)) {
                                    yield 0;
                                }
                            }
                            yield id;
                        }
                    } catch (UnknownHostException malformed) {
                    }
                }
                // Reached for non-IPv6 strings, prefix mismatches and literals that fail to parse.
                yield 0;
            }
        };
    }

    private TelegramDc() {
    }
}
