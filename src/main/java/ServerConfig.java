import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange with the portal server, run by a RequestQueue worker.
 * <p>
 * The server address is a setting: the MIDlet property "Portal-Server"
 * (for example http://localhost:8765). devBase is the portal's path for the
 * test client id (888888), prodBase the path for live clients; a "cache"
 * element whose name ends with "_server" moves serverAddress elsewhere.
 */
public final class ServerConfig {
	/**
	 * Read once, when the class loads; later changes to the field apply to exchanges run after
	 * them.
	 */
	public static String serverAddress = CMIDlet.instance.getAppProperty("Portal-Server");
	public static String devBase = "/dev/";
	public static String prodBase = "/";

	private String url;
	private byte[] payload;
	private StateListener listener;
	private String method = "POST";
	private int type;
	private byte[] body;
	private String message = "";
	private HttpConnection connection;
	/**
	 * volatile: cancel() runs on another thread than the worker running run().
	 */
	private volatile boolean cancelled;

	public ServerConfig(String url, byte[] payload, StateListener listener) {
		this.url = url;
		this.payload = payload;
		this.listener = listener;
	}

	/** "GET" (type 1) or "POST" (type 0). */
	public final void setMethod(String method) {
		this.method = method;
		// Any method but exactly "GET" counts as POST (type 0).
		this.type = method.equals("GET") ? 1 : 0;
	}

	public final int getType() {
		return type;
	}

	/** The response body; null until the exchange succeeded. */
	public final byte[] getBody() {
		return body;
	}

	/** Why the exchange failed. */
	public final String getMessage() {
		return message;
	}

	/** Drops the exchange: the connection is closed and the listener not told. */
	public final void cancel() {
		cancelled = true;
		try {
			if (connection != null) {
				// run() still reaches its end after this; the cancelled flag stops it from calling
				// the listener.
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	/** Runs the exchange and tells the listener: onResponse on an answer, onFailure on a failure. */
	public final void run() {
		boolean ok = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			String address = url.startsWith("http") ? url : serverAddress + url;
			// The third argument asks the connection to throw on timeouts.
			connection = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
			connection.setRequestMethod(type == 1 ? HttpConnection.GET : HttpConnection.POST);
			// Only POST sends a body; a payload given with GET is not sent.
			if (payload != null && type == 0) {
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
				out = connection.openOutputStream();
				out.write(payload);
				out.close();
				// Set to null so finally does not close it a second time.
				out = null;
			}
			int code = connection.getResponseCode();
			// Any status but 200 is a failure, other 2xx codes too; the message carries the code.
			if (code != HttpConnection.HTTP_OK) {
				message = "服务器繁忙(" + code + "), 请稍后再试!";
			} else {
				in = connection.openInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				// Reads until end of stream; the body may arrive in many chunks.
				while ((n = in.read(buffer)) > 0) {
					data.write(buffer, 0, n);
				}
				body = data.toByteArray();
				ok = true;
			}
		} catch (Exception e) {
			// Every exception lands here, including one caused by cancel() closing the connection.
			message = "网络连接失败, 请重试!";
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			// Cleared so a later cancel() does not close a finished connection.
			connection = null;
		}
		// A cancelled exchange calls no listener method, even if its answer arrived complete.
		if (cancelled) {
			return;
		}
		if (ok) {
			listener.onResponse(this);
		} else {
			listener.onFailure(this);
		}
	}
}
