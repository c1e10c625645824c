// Stand-in for the RTSP server of the jjmpeg native library (see the class comment).
package au.cymemex.jjmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTSP server inside the jjmpeg native library, which cannot be had. It listens
 * on the port of the URL and lists the clients connected to each channel: a client counts for the
 * channel, /ch0 or /ch1, that its last request line names, and for ch0 until it names one. It
 * computes each channel's fps and bit rate (bits per second) from the packets written to it in
 * the last second of their time stamps (milliseconds), and keeps the multicast and secure
 * settings. It answers no request and sends no RTP.
 */
class RTSPServer {
	final ServerSocket server;
	final Thread acceptor;
	final Map<Socket, Integer> clients = new ConcurrentHashMap<>();
	/** Per channel: {pts, bytes, 1 for video} of the packets of the last second. */
	final List<ArrayDeque<long[]>> sent = List.of(new ArrayDeque<>(), new ArrayDeque<>());
	boolean multicast = false;
	String multicastIP = "";
	int multicastTTL = 1;
	boolean secure = false;
	String cert = "";
	String key = "";

	RTSPServer(String url) throws IOException {
		server = new ServerSocket(Integer.parseInt(url.replaceFirst("^.*:(\\d+)(/.*)?$", "$1")));
		acceptor = start(this::accept);
	}

	static Thread start(Runnable r) {
		Thread t = new Thread(r, "RTSPServer");
		t.setDaemon(true);
		t.start();
		return t;
	}

	void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				clients.put(s, 0);
				start(() -> serve(s));
			}
		} catch (IOException e) {
			// closed
		}
	}

	void serve(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.contains(" rtsp://")) clients.put(s, line.contains("/ch1") ? 1 : 0);
			}
		} catch (IOException e) {
			// gone
		}
		clients.remove(s);
	}

	String[] clients(int channel) {
		return clients.entrySet().stream().filter(e -> e.getValue() == channel)
				.map(e -> e.getKey().getInetAddress().getHostAddress() + ":" + e.getKey().getPort())
				.toArray(String[]::new);
	}

	synchronized int write(int channel, long pts, int bytes, boolean video) {
		ArrayDeque<long[]> q = sent.get(channel);
		q.add(new long[] {pts, bytes, video ? 1 : 0});
		while (q.getFirst()[0] <= pts - 1000) q.removeFirst();
		return 0;
	}

	synchronized int fps(int channel) {
		return (int) sent.get(channel).stream().filter(e -> e[2] == 1).count();
	}

	synchronized int bitRate(int channel) {
		return (int) sent.get(channel).stream().mapToLong(e -> e[1] * 8).sum();
	}

	void setMulticast(boolean enabled, String ip, int ttl) {
		multicast = enabled;
		multicastIP = ip;
		multicastTTL = ttl;
	}

	void setSecureStreaming(boolean enabled, String cert, String key) {
		secure = enabled;
		this.cert = cert;
		this.key = key;
	}

	void close() {
		try {
			server.close();
			for (Socket s : clients.keySet()) s.close();
			// The port is free only once the accept thread has left accept().
			acceptor.join();
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
