/*
 * Implements the client side of the WebSocket protocol over a socket, or over stream adapters
 * around a transceiver, and leaves message handling and queue policy to subclasses. connect2
 * starts an output thread that opens the connection with retries and performs the HTTP upgrade
 * handshake. It then starts an input thread and drains a shared send queue, writing masked frames.
 * The input thread parses incoming frames byte by byte and passes them to abstract callbacks. A
 * shared timer queues pings, and a written ping pauses all writes until a pong clears it or the
 * pong timeout fails the connection. The closing and failed flags stop every loop, and closeOnce
 * reports the end to onClose at most once.
 */
package app.transport;

import api.callback.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class WebSocketClient {
	/**
	 * Thrown by fail() for handshake, framing and write errors; the thread loops catch it and end
	 * the connection.
	 */
	public static class WebSocketException extends Exception {

		public WebSocketException(String message) {
			super(message);
		}

		public WebSocketException(String message, Throwable cause) {
			super(message, cause);
		}

		public WebSocketException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Used when no SocketFactory is given; createConnection wraps the transceiver in input and
	 * output stream adapters.
	 */
	public static interface TransceiverFactory {
		public Transceiver createTransceiver(String host, int port);
	}

	public static interface SocketFactory {
		public Socket createSocket(String host, int port) throws IOException;
	}

	public static interface Frame {
		public abstract byte getOpcode();

		public abstract byte[] getPayload();
	}

	/**
	 * Frame built by sendRawFrame for pings, pongs and close frames. It keeps the caller's array,
	 * but getPayload returns a copy, so writeFrame masks that copy and a frame pushed back after a
	 * failed write still holds unmasked bytes.
	 */
	private class BasicFrame implements Frame {
		private final byte[] payload;
		private final byte opcode;

		public BasicFrame(byte[] payload, byte opcode) {
			this.payload = payload;
			this.opcode = opcode;
		}

		@Override
		public byte getOpcode() {
			return opcode;
		}

		@Override
		public byte[] getPayload() {
			byte[] copy = new byte[payload.length];
			System.arraycopy(payload, 0, copy, 0, payload.length);
			return copy;
		}

		@Override
		public String toString() {
			// Text frames show only their first line, decoded with the default charset; "a\nb"
			// yields "a". A newline at index 0 leaves the whole string.
			switch (opcode) {
				case 0:
					return "<ContinuationFrame>";
				case 1:
					String str = new String(payload);
					int newLineIndex = str.indexOf('\n');
					if (newLineIndex > 0) {
						str = str.substring(0, newLineIndex);
					}
					return str;
				case 2:
					return "<BinaryFrame>";
				case 8:
					return "<ConnectionClose>";
				case 9:
					return "<Ping>";
				case 10:
					return "<Pong>";
			}
			return "Unknown opcode: " + opcode;
		}
	}

	/**
	 * One daemon timer thread is shared by every client, so all ping tasks of all connections run
	 * one after another on it.
	 */
	private final static Timer pingTimer = new Timer("WebSock-Ping", true);

	/**
	 * framesSent is counted by the output thread and framesReceived by the input thread.
	 */
	private int framesSent, framesReceived;

	private String cachedClassName;

	private Socket socket;

	private InputStream inputStream;

	private OutputStream outputStream;

	private Thread inputThread, outputThread;

	/**
	 * Set together with the input thread's start under stateLock, so isDead can tell a thread not
	 * yet started from one that has ended.
	 */
	private boolean readerStarted;

	protected final String host;

	protected final int port;

	protected final String path;

	protected String peerName = "?";

	/**
	 * Unbounded deque drained by the output thread; pings and pongs go to the head and other
	 * frames to the tail, and compound operations hold queueLock.
	 */
	private final LinkedBlockingDeque<Frame> sendQueue = new LinkedBlockingDeque<Frame>();

	private final Object queueLock = new Object();

	/**
	 * Makes the isAlive check and start in connect2 one step, so concurrent calls start the output
	 * thread once.
	 */
	private final Object outputStartLock = new Object();

	private final Object stateLock = new Object();

	/**
	 * Socket factory = Do-it-yourself TCP/IP connection creation.
	 */
	private final SocketFactory socketFactory;

	/**
	 * Transceiver factory = Use transceiver framework for socket creation.
	 */
	private final TransceiverFactory transceiverFactory;

	/**
	 * Transceiver used (if any) for socket creation.
	 */
	private Transceiver transceiver;

	private String hostHeader = "unknown";

	private String originHeader = "unknown";

	/**
	 * Only ever set to true here; it ends both thread loops and the ping tasks and makes
	 * isConnected and isOpen report false.
	 */
	private boolean failed = false;

	/**
	 * Set only by close(); it stops connect retries, handshake reading, the input loop and the
	 * ping tasks.
	 */
	private boolean closing = false;

	private boolean closeHandled = false;

	/**
	 * Negative disables both ping tasks; setPingInterval raises any value below 2000 to 2000.
	 */
	private long pingIntervalMs = -1;

	private final byte[] emptyPayload = new byte[0];

	private final static SecureRandom maskRandom = new SecureRandom();

	// Interval for onUserPing() callbacks; negative disables them
	private long userPingIntervalMs = -1;

	private long pongTimeoutMs = 2000;
	/**
	 * pingSentNanos is nonzero while a written ping has no pong yet. The send and receive times
	 * ignore ping and pong frames, so control traffic does not count as activity.
	 */
	private long pingSentNanos, lastSendNanos, lastReceiveNanos;

	/**
	 * connecting runs from connect2 until the handshake ends or a thread exits. connectInitiated
	 * is set when the output thread starts, and close() does nothing before that.
	 */
	private boolean connecting, connectInitiated;
	
	/**
	 * Set when isResponsive() reports the connection as unhealthy.
	 */
	private boolean dontStayConnected;

	/**
	 * Connects through the socket factory; peerName starts as host:port until a Server response
	 * header replaces it.
	 */
	public WebSocketClient(String host, int port, String path, SocketFactory socketFactory) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.socketFactory = socketFactory;
		this.transceiverFactory = null;
		peerName = host + ":" + port;
		initThreads();
	}

	public WebSocketClient(String host, int port, String path, TransceiverFactory transceiverFactory) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.socketFactory = null;
		this.transceiverFactory = transceiverFactory;
		peerName = host + ":" + port;
		initThreads();
	}

	/**
	 * Read only when startPinging2 runs after the handshake, and user pings are scheduled only if
	 * pingIntervalMs is not negative.
	 */
	public void setUserPingInterval(long userPingIntervalMs) {
		this.userPingIntervalMs = userPingIntervalMs;
		log("setUserPingInterval: " + this.userPingIntervalMs + "ms");
	}

	/**
	 * Called once by the output thread after the handshake. It schedules the repeating health
	 * check and ping, then the user-ping task.
	 */
	private void startPinging2() {
		if (pingIntervalMs < 0) {
			return;
		}

		log("startPinging(" + pingIntervalMs + ")");
		Timer timer = pingTimer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (closing || failed) {
					cancel();
					return;
				}

				// Check if the connection is still alive or if it's dormant
				long lastEventNanos = (lastSendNanos < lastReceiveNanos) ? lastSendNanos : lastReceiveNanos;
				long idleTimeSeconds = (System.nanoTime() - lastEventNanos) / 1000000000;
				// A false answer from the subclass marks the connection not to be kept, sends a
				// close frame and stops this task.
				if (!isResponsive(idleTimeSeconds)) {
					dontStayConnected = true;
					closeClientSide();
					cancel();
				} else {
					// opcode 9 = PING
					sendRawFrame(emptyPayload, (byte) 9);
				}
			}
		}, pingIntervalMs, pingIntervalMs);

		startUserPinging2();
	}

	private void startUserPinging2() {
		if (userPingIntervalMs < 0) {
			return;
		}

		log("startUserPinging(" + userPingIntervalMs + ")");
		Timer timer = pingTimer;
		// Exceptions from onUserPing are discarded, so the task keeps firing until closing or
		// failure.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (closing || failed) {
					cancel();
					return;
				}
				try {
					onUserPing();
				} catch (Exception ex) {
					// nothing
				}
			}
		}, userPingIntervalMs, userPingIntervalMs);
	}

	/**
	 * Sends the upgrade request, then reads header lines until a blank line, end of stream or
	 * closing. Any invalid line throws through fail(), and the caller then retries the connection.
	 */
	private void performHandshake(BufferedReader reader, PrintWriter printWriter, String path) throws IOException, WebSocketException {
		log("tryUpgradeToWebSocket: begins");
		printWriter.print("GET " + path + " HTTP/1.1\r\n");
		printWriter.print("Host: " + hostHeader + "\r\n");
		printWriter.print("Connection: Upgrade\r\n");
		printWriter.print("Origin: " + originHeader + "\r\n");
		// The key is a constant, and the Sec-Websocket-Accept check below compares the response
		// against a matching constant.
		printWriter.print("Sec-WebSocket-Key: N8AAQfn03V5ml2AIV1ql8w==\r\n");
		printWriter.print("Sec-WebSocket-Version: 13\r\n");
		printWriter.print("Upgrade: websocket\r\n");
		printWriter.print("\r\n");
		printWriter.flush();

		log("tryUpgradeToWebSocket: upgrade request sent");
		List<String> response = new ArrayList<String>();
		boolean firstLine = true;
		boolean upgradeWebSocketPresent = false;
		boolean connectionUpgradePresent = false;
		boolean secWebsocketAcceptValid = false;

		while (!closing) {
			String str = reader.readLine();
			if (str == null || str.length() == 0) {
				break;
			}
			// Each header line counts as received traffic for the idle calculation.
			lastReceiveNanos = System.nanoTime();
			response.add(str);

			// The status line must be "HTTP/1.1" then "101" then a further space. For "HTTP/1.1
			// 101 Switching Protocols" the rest after the first space is "101 Switching
			// Protocols", whose first word is "101".
			if (firstLine) {
				int spaceIndex1 = str.indexOf(' ');
				if (spaceIndex1 < 0 || !str.substring(0, spaceIndex1).trim().equalsIgnoreCase("HTTP/1.1")) {
					fail(new WebSocketException("Invalid handshake response: " + str));
					break;
				}
				str = str.substring(spaceIndex1).trim();
				int spaceIndex2 = str.indexOf(' ');
				if (spaceIndex2 < 0 || !str.substring(0, spaceIndex2).trim().equals("101")) {
					fail(new WebSocketException("Invalid handshake response: " + str));
					break;
				}
				firstLine = false;
			} else {
				int colonIndex = str.indexOf(':');
				if (colonIndex < 0) {
					fail(new WebSocketException("Invalid header: " + str));
					break;
				}
				String headerName = str.substring(0, colonIndex).trim();
				String headerValue = str.substring(colonIndex + 1).trim();
				if (headerName.equalsIgnoreCase("Upgrade")) {
					// A wrong value only ends the loop here; the check after the loop then fails
					// because the flag is false.
					upgradeWebSocketPresent = Boolean.valueOf(headerValue.equalsIgnoreCase("websocket"));
					if (!upgradeWebSocketPresent) {
						break;
					}
				} else if (headerName.equalsIgnoreCase("Connection")) {
					connectionUpgradePresent = Boolean.valueOf(headerValue.equalsIgnoreCase("upgrade"));
					if (!connectionUpgradePresent) {
						break;
					}
				} else if (headerName.equalsIgnoreCase("Sec-Websocket-Accept")) {
					secWebsocketAcceptValid = Boolean.valueOf(headerValue.equalsIgnoreCase("Lid2prCu66W+islCcKMjofY3Ljc="));
					if (!secWebsocketAcceptValid) {
						fail(new WebSocketException("Sec-Websocket-Accept value incorrect"));
						break;
					}
				} else if (headerName.equalsIgnoreCase("Server")) {
					// peerName appears in every later log line.
					peerName = headerValue;
				}
			}
		}

		// Cleared before the checks, so isOpen no longer counts a finished handshake as in
		// progress.
		connecting = false;
		if (!upgradeWebSocketPresent) {
			fail(new WebSocketException("Upgrade:websocket missing"));
			return;
		}
		if (!connectionUpgradePresent) {
			fail(new WebSocketException("Connection:upgrade missing"));
			return;
		}
		if (!secWebsocketAcceptValid) {
			fail(new WebSocketException("Sec-Websocket-Accept missing"));
			return;
		}
		log("tryUpgradeToWebSocket: success");
		if (!closing) {
			// The list holds every line read, including the status line.
			onHandshake(response);
		}
	}

	/**
	 * XORs the payload in place, cycling the 4-byte key, so applying it twice restores the bytes.
	 * Byte 5, for example, uses mask[1].
	 */
	private void applyMask(byte[] mask, byte[] payload) {
		for (int index = 0; index < payload.length; index++) {
			payload[index] ^= mask[index % 4];
		}
	}

	/**
	 * The socket factory takes precedence. With neither factory set, the streams and connection
	 * objects stay null and the output thread later reports that it could not open a connection.
	 */
	private void createConnection() throws IOException {
		if (socketFactory != null) {
			log("Creating socket");
			socket = socketFactory.createSocket(host, port);
			log("Created: " + socket);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} else if (transceiverFactory != null) {
			log("Creating transceiver");
			transceiver = transceiverFactory.createTransceiver(host, port);
			log("Created: " + transceiver);
			inputStream = new TransceiverInputStream(transceiver);
			outputStream = new TransceiverOutputStream(transceiver);
		}
	}

	/**
	 * Copy given to shouldQueue so the subclass sees the queue as it was before the new frame.
	 */
	private Frame[] snapshotQueue() {
		synchronized (queueLock) {
			return sendQueue.toArray(new Frame[sendQueue.size()]);
		}
	}

	/**
	 * Frames pass through enqueue and shouldQueue; nothing is written here directly.
	 */
	public void sendFrame(Frame frame) {
		enqueue(frame);
	}

	private void log(String msg) {
		Log2.logAlt(getClassName() + "[" + getConnectionId() + "][to " + peerName + "]: " + msg);
	}

	/**
	 * Always throws after logging, so the statements after each call are not reached.
	 */
	private void fail(WebSocketException ex) throws WebSocketException {
		log(ex.getMessage());
		throw ex;
	}

	private String getClassName() {
		if (cachedClassName == null) {
			cachedClassName = getClass().getSimpleName();
		}
		return cachedClassName;
	}

	public void closeClientSide() {
		if (closing || !connectInitiated) {
			return;
		}
		
		close(1000, "Client-side close");
	}
	
	/**
	 * Encodes the code big-endian before the UTF-8 reason; 1000 becomes 0x03 0xE8. The frame is
	 * queued, and after writing it the output thread leaves its loop and reports the close.
	 */
	public void close(int code, String reason) {
		if (closing || !connectInitiated) {
			return;
		}
		closing = true;
		log("Closing: code: " + code + ": " + reason);
		try {
			byte[] reasonBytes = (reason == null) ? (new byte[0]) : reason.getBytes("UTF-8");
			byte[] codeAndReasonBytes = new byte[2 + reasonBytes.length];
			codeAndReasonBytes[0] = (byte) ((code >> 8) & 0XFF);
			codeAndReasonBytes[1] = (byte) ((code) & 0xFF);
			System.arraycopy(reasonBytes, 0, codeAndReasonBytes, 2, reasonBytes.length);
			// opcode 8 = CONNECTION_CLOSE
			sendRawFrame(codeAndReasonBytes, (byte) 8);
		} catch (Exception ex) {
			;
		}
	}

	public void connect2() {
		if (isConnected()) {
			log("connect()...already connected");
			return;
		}
		connecting = true;
		// A finished Thread cannot be started again. Each thread sets its own field to null when
		// it exits, which makes this rebuild both of them.
		if (inputThread == null || outputThread == null) {
			log("connect()...init()");
			initThreads();
		}
		synchronized (outputStartLock) {
			if (!outputThread.isAlive()) {
				log("connect()...start output thread");
				connectInitiated = true;
				outputThread.start();
			}
		}
	}

	protected abstract int getConnectionId();

	public int getFramesReceived() {
		return framesReceived;
	}

	public int getFramesSent() {
		return framesSent;
	}

	private void initThreads() {
		inputThread = new Thread("WebSock[" + getConnectionId() + "]-Input") {
			// 14 bytes is the largest header: 2 fixed, 8 extended length and 4 mask key.
			final byte[] header = new byte[14];
			int headerLength = 0;
			byte[] payload = null;
			int payloadOffset = 0;
			final byte[] maskKey = new byte[4];

			// Called after each header byte; it allocates payload once enough bytes have arrived,
			// which tells run() to switch to reading the body.
			private void parseHeader() throws WebSocketException {
				if (headerLength < 2) {
					return;
				}
				// With header[1] = 0x85 the frame is masked with length 5, and payload is
				// allocated when headerLength reaches 6.
				byte payloadLength = (byte) (header[1] & 0x7F);
				boolean masked = ((header[1] & 0x80) != 0);

				if (payloadLength < 126) {
					if (!masked) {
						// unmasked; no mask key
						maskKey[0] = maskKey[1] = maskKey[2] = maskKey[3] = 0;
						payload = new byte[payloadLength];
					} else {
						if (headerLength == 6) {
							// masked, we have mask key
							maskKey[0] = header[2];
							maskKey[1] = header[3];
							maskKey[2] = header[4];
							maskKey[3] = header[5];
							payload = new byte[payloadLength];
						}
					}
				} else if (payloadLength == 126) {
					if (headerLength < 4) {
						// need more bytes
						return;
					}
					// Bytes 0x01 0x2C give 300; unmasked frames are allocated at 4 header bytes,
					// masked ones at 8.
					int extendedPayloadLength = (((header[2] << 8) & 0xFF00) | (header[3] & 0xFF));
					if (!masked) {
						// unmasked; no mask key
						maskKey[0] = maskKey[1] = maskKey[2] = maskKey[3] = 0;
						payload = new byte[extendedPayloadLength];
					} else {
						if (headerLength == 8) {
							// masked, we have mask key
							maskKey[0] = header[4];
							maskKey[1] = header[5];
							maskKey[2] = header[6];
							maskKey[3] = header[7];
							payload = new byte[extendedPayloadLength];
						}
					}
				} else if (payloadLength == 127) {
					// Lengths that need the 8-byte field are rejected, and the input thread ends.
					fail(new WebSocketException("64-bit payload size not supported"));
					return;
				}
			}

			// Unmasks the payload and dispatches by opcode; continuation and unknown opcodes are
			// dropped without a callback.
			private void processFrame() {
				byte opcode = (byte) (header[0] & 0xF);
				boolean masked = ((header[1] & 0x80) != 0);
				if (masked) {
					applyMask(maskKey, payload);
				}
				// opcodes 9 and 10 are PING and PONG
				if (opcode != 9 && opcode != 10) {
					lastReceiveNanos = System.nanoTime();
				}
				try {
					switch (opcode) {
						case 2: // BINARY_FRAME
							onBinaryMessage(payload);
							break;
						case 8: // CONNECTION_CLOSE
							int closeCode = 0;
							if (payload.length >= 2) {
								// The close code is read big-endian and left as 0 when the payload
								// is shorter than 2 bytes.
								closeCode = (((payload[0] << 8) & 0xFF00) | (payload[1] & 0xFF));
							}
							String closeReason = "";
							if (payload.length > 2) {
								closeReason = new String(payload, 2, payload.length - 2, "UTF-8");
							}
							closeOnce(closeCode, closeReason);
							break;
						case 9: // PING
							onPing();
							// The pong echoes the ping's payload and is queued at the head.
							sendRawFrame(payload, (byte) 10);
							break;
						case 10: // PONG
							// Clearing this lets the output thread resume writing.
							pingSentNanos = 0;
							onPong();
							break;
						case 1: // TEXT_FRAME
							String message = new String(payload, "UTF-8");
							// Only the text before the first '\r' is logged, and only when that
							// index is above 0.
							int newLineIndex = message.indexOf('\r');
							if (newLineIndex > 0) {
								log("Received: " + message.substring(0, newLineIndex));
							}
							onTextMessage(message);
							break;
					}
				} catch (UnsupportedEncodingException ex) {
					;
				}
			}

			@Override
			public void run() {
				log("Input thread starting");
				try {
					while (!failed && !closing) {
						if (payload == null) {
							// A full header buffer without an allocated payload means the length
							// never became known.
							if (headerLength == header.length) {
								fail(new WebSocketException("Invalid frame"));
								continue;
							} else {
								int inputByte = inputStream.read();
								if (inputByte == -1) {
									closeOnce(1001, "WebSocketClient[" + getConnectionId() + "]: Peer closed the socket");
									break;
								}
								header[headerLength++] = (byte) inputByte;
								parseHeader();
							}
						}
						if (payload != null) {
							// The body may arrive in pieces. A zero-length payload reads 0 bytes
							// and is processed at once.
							int read = inputStream.read(payload, payloadOffset, payload.length - payloadOffset);
							if (read == -1) {
								closeOnce(1001, "WebSocketClient[" + getConnectionId() + "]: Peer closed the socket");
								break;
							}
							payloadOffset += read;
							if (payloadOffset == payload.length) {
								processFrame();
								framesReceived++;
								// Reset so the next byte starts a new header.
								headerLength = 0;
								payload = null;
								payloadOffset = 0;
							}
						}
					}
				} catch (Exception ex) {
					failed = true;
					log("Input thread exception: " + ex);
					onException(ex);
					// The reason includes the exception message and cause.
					closeOnce(1001, "InputThread: " + ex.getMessage() + ((ex.getCause() == null) ? "" : " Cause: " + ex.getCause()));
				} finally {
					failed = true;
					try {
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
					} catch (IOException ex) {
						;
					}
				}

				// Clears the field so the next connect2 builds new threads.
				connecting = false;
				inputThread = null;
			}
		};

		outputThread = new Thread("WebSock[" + getConnectionId() + "]-Output") {
			private final Random random = new Random();

			@Override
			public void run() {
				log("Output thread starting");
				try {
					// Attempts stop after 3 s, or after 15 s from the start once a
					// ConnectException has occurred.
					long connectAttemptDurationMs = 3000;
					long connectionStartTimeMs = System.currentTimeMillis();
					long giveUpTimeMs = connectionStartTimeMs + connectAttemptDurationMs;
					int connectFailureCount = 0;
					Exception connectException = null;
					while (System.currentTimeMillis() < giveUpTimeMs && !failed && !closing) {
						try {
							if (!closing) {
								createConnection();
								if (!closing) {
									// The handshake reads the same stream the input thread later
									// uses, so the reader below must not buffer bytes past the
									// headers.
									final InputStream handshakeStream = inputStream;
									BufferedReader reader = new BufferedReader(new InputStreamReader(handshakeStream)) {
										@Override
										public String readLine() throws IOException {
											// Reads one byte at a time so no bytes after the headers are consumed.
											StringBuilder line = new StringBuilder();
											int inputByte;
											while ((inputByte = handshakeStream.read()) != -1 && inputByte != '\n') {
												if (inputByte != '\r') {
													line.append((char) inputByte);
												}
											}
											// Returns null only at end of stream with no
											// characters read; a blank line returns an empty
											// string.
											if (inputByte == -1 && line.length() == 0) {
												return null;
											}
											return line.toString();
										}
									};
									PrintWriter printWriter = new PrintWriter(outputStream, true);
									performHandshake(reader, printWriter, path);
									if (closing) {
										// Re-checks the loop condition, which now exits because
										// closing is set.
										continue;
									}
								}
							}
						} catch (Exception ex) {
							connectException = ex;
							log("Failed to connect: " + connectException);
							if (socket != null) {
								socket.close();
								socket = null;
							}
							if (transceiver != null) {
								transceiver.shutdown();
								transceiver.close();
								transceiver = null;
							}
							if (connectException instanceof ConnectException) {
								giveUpTimeMs = connectionStartTimeMs + 15000;
							}
							// first retries use a short random delay, later ones wait a full second
							int retryWaitMs = 1000;
							// Values run from 100 to 1000 ms in steps of 100; nextInt returning 4
							// gives 500 ms.
							int randomWaitMs = 100 * (1 + random.nextInt(10));
							// The first two failures use the random wait, and every later one
							// waits 1000 ms.
							if (++connectFailureCount < 3) {
								retryWaitMs = randomWaitMs;
							}
							log("Retry in " + retryWaitMs + "ms");
							try {
								Thread.sleep(retryWaitMs);
							} catch (InterruptedException ex1) {
								;
							}
							continue;
						}
						// Reached only after a handshake that did not throw.
						break;
					}
					if (socket == null && transceiver == null) {
						// No connection object remains when every attempt failed or the loop never
						// ran.
						fail(new WebSocketException("Could not open connection", connectException));
						return;
					}

					synchronized (stateLock) {
						readerStarted = true;
						inputThread.start();
					}

					if (!closing) {
						startPinging2();
					}

					log("Output thread begins processing queue");
					boolean isClosing = false;
					while (!isClosing && !failed) {
						if (pingSentNanos == 0) {
							// The timeout lets the loop re-check failed every 5 s while the queue
							// is empty.
							Frame frame = sendQueue.poll(5, TimeUnit.SECONDS);
							if (frame != null) {
								try {
									if (shouldSend(frame)) {
										byte opcode = frame.getOpcode();
										// After a close frame is written the loop ends.
										isClosing = (opcode == 8);
										writeFrame(frame.getPayload(), opcode);
										framesSent++;
										onFrameSent(frame);
										if (opcode != 9 && opcode != 10) {
											lastSendNanos = System.nanoTime();
										}
									}
								} catch (Exception ex) {
									// Put the frame back at the head of the queue before rethrowing
									synchronized (queueLock) {
										sendQueue.push(frame);
									}
									throw ex;
								}
							}
						} else {
							// While a ping awaits its pong, writes pause and the timeout is
							// checked every 50 ms.
							try {
								Thread.sleep(50);
							} catch (InterruptedException ex) {
								;
							}
							if (isPongOverdue()) {
								fail(new WebSocketException("PONG Overdue!"));
								return;
							}
						}
					}
					try {
						// During this wait the input thread may receive the peer's close and call
						// closeOnce first, in which case that code and reason are reported.
						Thread.sleep(1000);
						if (isClosing) {
							if (dontStayConnected) {
								// dontStayConnected is set by the ping task when isResponsive
								// returns false.
								closeOnce(-1, "Subclass said don't stay connected");
							} else {
								closeOnce(1000, "Client-side close");
							}
						}
					} catch (InterruptedException ex) {
						;
					}
				} catch (Exception ex) {
					failed = true;
					log("Output thread exception: " + ex);
					onException(ex);
					connecting = false;
					closeOnce(1001, "OutputThread: " + ex.getMessage() + ((ex.getCause() == null) ? "" : " Cause: " + ex.getCause()));
				} finally {
					// Runs on every exit path and releases the output stream, socket and
					// transceiver.
					failed = true;
					connecting = false;
					try {
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}
						if (socket != null) {
							socket.close();
							socket = null;
						}
						if (transceiver != null) {
							transceiver.shutdown();
							transceiver.close();
							transceiver = null;
						}
					} catch (IOException ex) {
						;
					}

				}
				connecting = false;
				outputThread = null;
			}
		};
		// Daemon threads do not keep the JVM alive.
		inputThread.setDaemon(true);
		outputThread.setDaemon(true);
		log("Initialized");
	}

	/**
	 * With a ping written 2.5 s ago and the 2000 ms timeout this returns true.
	 */
	private boolean isPongOverdue() {
		if (pingSentNanos == 0) {
			return false;
		}
		long overdueMs = (System.nanoTime() - pingSentNanos) / 1000000;
		if (overdueMs > pongTimeoutMs) {
			return true;
		}
		return false;
	}

	private void enqueue(Frame frame) {
		// A dead connection reports a close, but the frame is still offered to the queue.
		if (isDead()) {
			closeOnce(1001, "WebSocketClient[" + getConnectionId() + "]: Is dead");
		}
		try {
			// The snapshot is taken outside queueLock, so the queue may change before the insert;
			// put on this unbounded deque does not block.
			if (shouldQueue(frame, snapshotQueue())) {
				synchronized (queueLock) {
					byte opcode = frame.getOpcode();
					// PING and PONG jump the queue
					if (opcode == 9 || opcode == 10) {
						sendQueue.putFirst(frame);
					} else {
						sendQueue.put(frame);
					}
				}
			}
		} catch (InterruptedException ex) {
			log("Unexpected interrupt: " + ex);
		}
	}

	/**
	 * preQueue is the queue content before this frame; returning false drops the frame.
	 */
	protected abstract boolean shouldQueue(Frame frame, Frame[] preQueue);

	/**
	 * Called by the output thread just before writing; a false result drops the frame without
	 * counting it.
	 */
	protected abstract boolean shouldSend(Frame frame2Send);

	protected abstract void onFrameSent(Frame frame2Send);

	protected abstract void onTextMessage(String payload);

	protected abstract void onClose(int code, String reason);

	protected abstract void onHandshake(List<String> headers);

	protected abstract void onBinaryMessage(byte[] payload);

	private void onException(Exception ex) {
	}

	protected void onPing() {
		// subclass may override
	}

	protected void onPong() {
		// subclass may override
	}

	protected void onUserPing() {
		// subclass may override
	}

	/**
	 * Returns the queued text and binary frames in order and clears the whole queue, which drops
	 * any queued ping, pong and close frames too.
	 */
	public List<Frame> removeDataFrames() {
		List<Frame> removedList = new ArrayList<Frame>();
		synchronized (queueLock) {
			for (Frame frame : sendQueue) {
				// keep TEXT (1) and BINARY (2) frames
				if (frame.getOpcode() == 1 || frame.getOpcode() == 2) {
					removedList.add(frame);
				}
			}
			sendQueue.clear();
			return removedList;
		}
	}

	public boolean isClosing() {
		return closing;
	}

	public boolean isConnected() {
		// The streams are set by createConnection and nulled by the threads' finally blocks.
		return !failed && inputStream != null && outputStream != null;
	}

	/**
	 * Logs every time it returns true. A thread counts as dead only once its stream exists.
	 */
	public boolean isDead() {
		boolean inputThreadDead = false;
		if (inputStream != null) {
			synchronized (stateLock) {
				// Before readerStarted is set, a not-yet-started input thread is not counted as
				// dead.
				inputThreadDead = (inputThread == null) || (readerStarted && !inputThread.isAlive());
			}
		}
		boolean outputThreadDead = false;
		if (outputStream != null) {
			outputThreadDead = (outputThread == null) || !outputThread.isAlive();
		}
		boolean pongOverdue = isPongOverdue();
		if (failed || inputThreadDead || outputThreadDead || pongOverdue) {
			log("DEAD! dead: "
				+ failed + (pongOverdue ? " PONG Overdue!" : "") + " input thread " + ((inputThread == null) ? "gone" : (inputThreadDead ? "dead" : "alive"))
				+ ", outputThread " + ((outputThread == null) ? "gone" : (outputThreadDead ? "dead" : "alive")));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Connected or still connecting, and not failed.
	 */
	public boolean isOpen() {
		return !failed && (connecting || isConnected());
	}

	public boolean isQueueEmpty() {
		synchronized (queueLock) {
			return sendQueue.size() == 0;
		}
	}

	public void sendPing() {
		// Queued at the head of the queue; when written, it pauses further writes until the pong
		// arrives.
		sendRawFrame(emptyPayload, (byte) 9);
	}

	/**
	 * Reports at most one close; the timestamps are reset so the idle check does not see an old
	 * gap.
	 */
	private void closeOnce(int code, String reason) {
		if (!closeHandled) {
			lastSendNanos = lastReceiveNanos = System.nanoTime();
			closeHandled = true;
			onClose(code, reason);
		}
	}

	public final void setHost(String host) {
		// Null or empty values are ignored, and the Host header keeps its "unknown" default.
		if (host != null && host.length() > 0) {
			hostHeader = host;
		}
	}

	public final void setOrigin(String origin) {
		if (origin != null && origin.length() > 0) {
			originHeader = origin;
		}
	}

	private void sendRawFrame(byte[] payload, byte opcode) {
		enqueue(new BasicFrame(payload, opcode));
	}

	/**
	 * Writes one masked frame with the FIN bit set; synchronized on this instance so frame bytes
	 * from different callers do not interleave.
	 */
	private void writeFrame(byte[] payload, byte opcode) throws WebSocketException {
		synchronized (this) {
			byte lengthCode = 0;
			int extendedLengthBytes = 0;
			// A 300-byte payload uses length code 126 with 2 extra bytes, giving an 8-byte header.
			if (payload.length < 126) {
				lengthCode = (byte) payload.length;
			} else if (payload.length < 65535) {
				lengthCode = (byte) 126;
				extendedLengthBytes = 2;
			} else {
				lengthCode = (byte) 127;
				extendedLengthBytes = 8;
			}
			// random mask key (mask bit set)
			byte[] maskKey = new byte[4];
			maskRandom.nextBytes(maskKey);
			byte[] header = new byte[2 + extendedLengthBytes + maskKey.length];
			int headerOffset = 0;
			// 0x80 sets the FIN bit, and the same bit in the second byte marks the frame as
			// masked.
			header[headerOffset++] = (byte) (opcode | 0x80);
			header[headerOffset++] = (byte) (lengthCode | 0x80);

			if (extendedLengthBytes != 0) {
				ByteBuffer lengthByteBuffer = ByteBuffer.allocate(extendedLengthBytes);
				if (extendedLengthBytes < 8) {
					// ByteBuffer writes big-endian; 300 becomes 0x01 0x2C. Lengths up to 65534 fit
					// because putShort keeps the low 16 bits.
					lengthByteBuffer.putShort((short) payload.length);
				} else {
					lengthByteBuffer.putLong(payload.length);
				}
				byte[] lengthBytes = lengthByteBuffer.array();
				for (int index = 0; index < lengthBytes.length; index++) {
					header[headerOffset++] = lengthBytes[index];
				}
			}
			for (int index = 0; index < maskKey.length; index++) {
				header[headerOffset++] = maskKey[index];
			}
			// Masks the array in place; the output thread passes it a copy from getPayload.
			applyMask(maskKey, payload);

			if (opcode == 1 && Log2.verbose) {
				log("sending text frame:");
				log(new String(payload));
			}
			if (opcode == 8) {
				log("sending CLOSE frame to " + peerName);
			}

			try {
				outputStream.write(header);
				outputStream.write(payload);
				outputStream.flush();
			} catch (IOException ex) {
				fail(new WebSocketException(ex));
			}

			if (opcode == 9) {
				// Set after the flush, so the pong timeout counts from the moment the ping was
				// written.
				pingSentNanos = System.nanoTime();
			}
		}
	}

	public void setPingInterval(long intervalMs) {
		// Values below 2000 ms are raised to it; 500 becomes 2000. The pong timeout is always
		// reset to 2000 ms.
		if (intervalMs < 2000) {
			intervalMs = 2000;
		}
		this.pingIntervalMs = intervalMs;
		this.pongTimeoutMs = 2000;
		log("setPingInterval: " + pingIntervalMs + "ms, response timeout: " + pongTimeoutMs + "ms");
	}

	/**
	 * The default never ends an idle connection; subclasses may return false to close it.
	 */
	protected boolean isResponsive(long idleTimeSeconds) {
		return true;
	}

}
