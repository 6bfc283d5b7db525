package standin;

import com.nordatec.kssmk.card.message.Msg;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the recharge host that MsgOpt talks to (a small working replacement): a TCP server on
 * the loopback address, on MsgOpt's ports 6986 (load) and 6975 (purchase). Each request is the
 * 6-digit length and that many characters; the host checks the length and the MAC (Msg.createaSecret,
 * type 0) and answers 106 characters: the request's 80-character head with the response code at
 * 68..71 ("0000", or "9001" when a check fails), the date yyyy/MM/dd, the time HH:mm:ss and the MAC
 * for the card: the request's card random number XOR its amount in fen, 8 hex digits.
 * A test may make it pause in the middle of its answers or give a wrong MAC.
 */
public class RechargeHost implements Closeable {

    private final List<ServerSocket> servers = new ArrayList<>();
    /** ms the host waits after the first half of each answer; 0 sends it whole */
    public volatile int pause;
    /** set: the MAC in the answers is wrong */
    public volatile boolean wrongMac;

    /** Starts the host; MsgOpt.dsName must point at 127.0.0.1. */
    public static RechargeHost start() throws IOException {
        RechargeHost host = new RechargeHost();
        host.listen(6986, 16);
        host.listen(6975, 8);
        return host;
    }

    /** randomFromEnd: where the card's random number stands, counted from the request's end */
    private void listen(int port, int randomFromEnd) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    byte[] answer = answer(socket, randomFromEnd).getBytes(StandardCharsets.ISO_8859_1);
                    int half = pause > 0 ? answer.length / 2 : answer.length;
                    socket.setTcpNoDelay(true);
                    socket.getOutputStream().write(answer, 0, half);
                    Thread.sleep(pause);
                    socket.getOutputStream().write(answer, half, answer.length - half);
                } catch (IOException | RuntimeException | InterruptedException e) {
                    // closed, or a request too short to answer
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private String answer(Socket socket, int randomFromEnd) throws IOException {
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1);
        String length = read(in, 6);
        String message = length + read(in, Integer.parseInt(length));
        String body = message.substring(0, 72) + message.substring(80);
        boolean ok = message.length() == 6 + Integer.parseInt(length)
                && Msg.createaSecret(body, 0).equals(message.substring(72, 80));
        String mac = "00000000";
        if (ok) {
            int end = message.length() - randomFromEnd;
            long fen = new BigDecimal(message.substring(131, 145).trim()).movePointRight(2).longValueExact();
            mac = String.format("%08X", Long.parseLong(message.substring(end, end + 8), 16) ^ fen ^ (wrongMac ? 1 : 0));
        }
        Date now = new Date();
        return Msg.addMsgLength(message.substring(0, 68) + (ok ? "0000" : "9001") + message.substring(72, 80)
                + new SimpleDateFormat("yyyy/MM/dd").format(now) + new SimpleDateFormat("HH:mm:ss").format(now) + mac);
    }

    /** up to n characters, fewer when the request ends early */
    private static String read(Reader in, int n) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while (s.length() < n && (c = in.read()) >= 0) {
            s.append((char) c);
        }
        return s.toString();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }
}
