/*
 * Carries out the connect, send and receive steps of a SyncTask as one HTTPS POST of a SOAP
 * request. prepareConnect opens and configures the connection, prepareSend writes requestXml, and
 * prepareReceive reads the whole body into responseBytes. prepareReceive also keeps any set-cookie
 * header as resumeToken for the next request. closeConnection disconnects and releases the wake
 * lock taken in prepareConnect; it runs on every failure path and at the end of every receive, so
 * each connection carries one exchange.
 */
package app.sync.soap;

import android.app.Activity;
import android.os.Build;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.ServerConfig;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.DeviceTools;
import app.util.LogManager;
import app.util.Logger;
import app.util.StringUtils;
import app.util.TlsSocketFactory;

import com.brivono.fs.ekey.application.AppFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SoapConnection extends SyncTask {

	private static final Logger LOG = LogManager.getLogger(SoapConnection.class.getName());

	/**
	 * Set by prepareConnect and used by the send and receive steps. It stays non-null after
	 * disconnecting until resetState clears it.
	 */
	private HttpsURLConnection connection;


	public SoapConnection(EventSink sink, KeyboxStore store) {
		super(sink, store);
	}

	@Override
	protected int prepareConnect() {
		// Paired with DeviceTools.releaseWakeLock() in closeConnection().
		DeviceTools.acquireWakeLock();
		// A nonzero result from checkCoverage is returned before any connection is opened.
		if (!syncOptions.skipCoverageCheck) {
			int errNo = checkCoverage();
			LOG.trace("connect", "checkCoverage returned " + StringUtils.intToHex(errNo));
			if (errNo != 0) return errNo;
		}
		String url = getServerUrl();
		LOG.debug("connect", "Opening URL: " + url);
		LOG.trace("connect", "Content Type: " + contentType);
		LOG.trace("connect", "Content Length: " + requestXml.length);
		LOG.trace("connect", "Soap Action Tag: " + targetNamespace + commandName);
		LOG.trace("connect", "User Agent: " + userAgent);
		// Only whether a resume token exists is logged, never its value.
		LOG.trace("connect", "Cookie: " + (resumeToken != null ? "(set)" : "null"));

		try {
			URL urlObj = new URL(url);
			this.connection = (HttpsURLConnection)urlObj.openConnection();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				// API 19 and older get a wrapping socket factory
				connection.setSSLSocketFactory(new TlsSocketFactory(connection.getSSLSocketFactory()));
			}
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("SOAPAction", targetNamespace + commandName);
			connection.setRequestProperty("User-Agent", userAgent);
			// Identity encoding keeps the body uncompressed, so the bytes counted in
			// prepareReceive are in the same units as the Content-Length it reports as progress.
			connection.setRequestProperty("Accept-Encoding", "identity");
			// Reads may wait up to 300000 ms (5 minutes), and opening the connection up to 60000
			// ms (1 minute).
			connection.setReadTimeout(300000);
			connection.setConnectTimeout(60000);
			// Sends back the cookie captured from an earlier response, so later requests carry the
			// server's token.
			if (resumeToken != null) {
				connection.setRequestProperty("cookie", resumeToken);
			}
			return 0;
		} catch (MalformedURLException mux) {
			mux.printStackTrace();
			closeConnection();
			return ErrorCodes.PREPARE_IO_ERROR;
		} catch (IOException iox) {
			iox.printStackTrace();
			closeConnection();
			return ErrorCodes.CONNECT_IO_ERROR;
		}
	}

	@Override
	protected int prepareSend() {
		try {
			if (useExternalStorage) {
				saveSyncXml(requestXml);
			}
			// The bytes are decoded as UTF-8 only for the trace log; the raw requestXml bytes are
			// what gets written.
			LOG.trace("send", new String(requestXml, "UTF-8"));
			DataOutputStream os;
			os = new DataOutputStream(connection.getOutputStream());
			os.write(requestXml);
			os.flush();
			statistics.bytesSent += requestXml.length;
			return 0;
		} catch (IOException iox) {
			statistics.lastError = iox;
			LOG.error("send", "", iox);
			// A failed write closes the connection and releases the wake lock here before
			// SEND_IO_ERROR is returned.
			closeConnection();
			return ErrorCodes.SEND_IO_ERROR;
		}
	}

	@Override
	protected int prepareReceive() {
		InputStream is;
		ByteArrayOutputStream bufos = null;
		byte[] buffer = new byte[1024];
		try {
			responseCode = connection.getResponseCode();
			responseText = connection.getResponseMessage();
			LOG.trace("receive", "HTTP Response (" + responseCode + ") " + responseText);
			// Any status other than 200 returns before the body is read; the finally block still
			// closes the connection.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// failed
				return ErrorCodes.RECEIVE_HTTP_ERROR;
			}
			// getContentLength returns -1 when the server sends no length, so listeners of event
			// 514 can receive -1 as the total.
			long maxBytes = connection.getContentLength();
			is = connection.getInputStream();
			bufos = new ByteArrayOutputStream();
			int read, totalRead = 0;
			while ( (read = is.read(buffer, 0, buffer.length)) != -1) {
				bufos.write(buffer, 0, read);
				totalRead += read;
				// Fires after every chunk of at most 1024 bytes. For example, a 3000-byte body
				// read in full chunks gives events with 1024, 2048 and 3000 bytes read.
				postEvent( new Event(514, new long[] { totalRead, maxBytes } ) );
			}
			bufos.flush();
			responseBytes = bufos.toByteArray();
			statistics.bytesReceived += totalRead;
			LOG.trace("receive", "received " + responseBytes.length + " bytes");
			LOG.trace("receive", new String(responseBytes, "UTF-8"));
			if (useExternalStorage) {
				saveSyncXml(responseBytes);
			}
			// look for resume token
			String cookie = connection.getHeaderField("set-cookie");
			if (cookie != null) {
				resumeToken = cookie;
			}
			return 0;
		} catch (IOException iox) {
			statistics.lastError = iox;
			LOG.error("receive", "", iox);
			return ErrorCodes.RECEIVE_IO_ERROR;
		} finally {
			// Runs after success and after every failure: the sub-state moves to 6, and the
			// connection and wake lock are released.
			setSubState(6);
			if (bufos != null) {
				try {
					bufos.close();
				} catch(Exception e) {
					LOG.error("receive", "Error closing ByteArrayOutputStream in finally block", e);
				}
			}
			closeConnection();
		}
	}

	/**
	 * Always reports success here. prepareConnect calls it unless syncOptions.skipCoverageCheck is
	 * set, and a subclass can override it.
	 */
	protected int checkCoverage() {
		return ErrorCodes.SUCCESS;
	}

	/**
	 * Releases the wake lock even when no connection was ever opened.
	 */
	protected void closeConnection() {
		if (connection != null) connection.disconnect();
		DeviceTools.releaseWakeLock();
	}

	@Override
	protected void onStateChanged(int newState) {
		Activity appContext = AppFactory.getCurrentActivity();
		if (newState == ErrorCodes.UDID_MISMATCH_ERROR) {
			PrefsStore.incrementMismatchErrors(appContext);
			int errors = PrefsStore.getMismatchErrorCount(appContext);
			int limit = PrefsStore.getUdidMismatchLimit(appContext);
			if (errors >= limit) {
				ServerConfig sc = new ServerConfig();
				syncSession.readConfigRecord(sc);
				sc.notifyOnChange = true;
				syncSession.writeConfig(sc);
			}
		} else {
			if (newState == ErrorCodes.SUCCESS) {
				PrefsStore.clearMismatchErrors(appContext);
			}
		}
	}

	@Override
	protected void resetState() {
		super.resetState();
		// Disconnects a connection left from an earlier run and drops the reference, so the next
		// prepareConnect starts fresh.
		if (connection != null) connection.disconnect();
		connection = null;
	}

}
