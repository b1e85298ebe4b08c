/*
 * Listens for UDP datagrams on a fixed port in a background thread and answers each JSON message
 * that has a "server" field with a small JSON device description. When the sender also announces a
 * "preview" server with "port" and "previewID", the sender's address and port are posted into
 * AppSettings on the handler's thread and message 1024 is broadcast. The shared instance's start
 * launches at most one ServerThread. stop only raises a flag that the loop checks after each
 * receive or 5-second timeout. On any exception the thread clears itself and schedules start again
 * one second later.
 */
package syrono.reader.download;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

import org.json.JSONObject;

public class DiscoveryServer {
    /**
     * volatile because stop and start run on a different thread from the receive loop that reads
     * it.
     */
    private volatile boolean stopped;
    private final int port = 28282;
    /**
     * remoteAddress and remotePort are written by the server thread and read later by the Runnable
     * it posts to handler.
     */
    private String remoteAddress;
    private int remotePort;
    private Thread serverThread;
    private static DiscoveryServer instance;
    /**
     * A Handler built without a Looper argument binds to the Looper of the thread creating this
     * instance, so posted work runs there and not on ServerThread.
     */
    private Handler handler = new Handler();
    /**
     * The first call creates the shared instance; later calls return that same object.
     */
    public static DiscoveryServer getInstance() {
        if ( instance == null )
            instance = new DiscoveryServer();
        return instance;
    }
    public DiscoveryServer() {
        stopped = false;
    }

    InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) AppSettings.context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    public void start() {
        stopped = false;
        // A non-null serverThread means a loop is already running, so a repeated start only clears
        // stopped and lets that loop continue.
        if ( serverThread == null ) {
            serverThread = new ServerThread();
            serverThread.start();
        }
    }
    public void stop() {
        // The loop notices this after its current receive returns or times out, then closes the
        // socket and clears serverThread.
        stopped = true;
    }
    private class ServerThread extends Thread {
        @Override
        public void run() {
            super.run();
            if ( Looper.myLooper() == null )
                Looper.prepare();
            // Binds the fixed port on all local interfaces; try-with-resources closes the socket
            // on every exit path.
            try ( DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("0.0.0.0")) ) {
                // The timeout makes receive return at least every 5 seconds so the stopped flag is
                // rechecked even with no traffic.
                socket.setSoTimeout(5000);
                socket.setBroadcast(true);
                while( !stopped ) {
                    // A fresh 15000-byte buffer per datagram; longer datagrams are truncated to
                    // this size by DatagramSocket.
                    byte[] recvBuf = new byte[15000];
                    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                    try {
                        socket.receive(packet);
                    }
                    catch(SocketTimeoutException e) {
                        continue;
                    }
                    // Decodes only the bytes actually received, using the platform default
                    // charset.
                    String data = new String(packet.getData(), 0, packet.getLength());
                    // A datagram that is not a JSON object throws here, which ends the loop
                    // through the outer catch and triggers the delayed restart.
                    JSONObject value = new JSONObject( data );
                    FileLogger.logObject(this, data );
                    if ( value.has("server") ) {
                        if ( value.getString("server").equals("preview") && value.has("port") && value.has("previewID") ) {
                            String portNum = value.getString("port");
                            value.getString("previewID");
                            remoteAddress = packet.getAddress().getHostAddress();
                            remotePort = Integer.parseInt(portNum);
                            // Hands the preview host and port to the handler's thread, so
                            // AppConfig and AppSettings are changed there and not on the socket
                            // thread.
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.getInstance().setLoaded(false);
                                    AppSettings.previewHost = remoteAddress;
                                    AppSettings.previewPort = remotePort;
                                    MessageBroadcaster.getInstance().sendWithObject(1024, null);
                                }
                            });
                        }
                        // The reply is sent for every message with a "server" field, whether or
                        // not it announced a preview.
                        JSONObject resp = new JSONObject();
                        resp.put("client","Android");
                        resp.put("model","test");
                        byte[] replyData = resp.toString().getBytes();
                        // Goes to the subnet broadcast address at the sender's source port, not to
                        // the sender's own address.
                        DatagramPacket replyPacket = new DatagramPacket( replyData, replyData.length, getBroadcastAddress(), packet.getPort() );
                        socket.send(replyPacket);
                        FileLogger.logObject(this, "send device info");

                        // Waits 300 ms after each reply before the next receive.
                        Thread.sleep(300);
                    }
                }
                socket.close();
                // Clearing the reference lets a later start create a new thread.
                serverThread = null;
            }
            catch(Exception e) {
                FileLogger.logObject(this,"fail to create server " + e.getMessage() );
                e.printStackTrace();
                // Retries after one second through start, which creates a new thread because
                // serverThread is cleared just after this.
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        DiscoveryServer.this.start();
                    }
                }, 1000);
                serverThread = null;
            }
        }
    }
}
