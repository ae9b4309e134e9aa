// Stand-in for a pair of M24 wheels (a device that is not here): each wheel answers the app's 11-byte datagrams
// (additive key from the first two wheel-code characters, checksum, echoed command) with replies computed from the
// request and the wheel's state; a request failing the checksum gets no reply.
// ShadowWheelSocket leads each Bluetooth socket to its wheel; ShadowWheelAdapter finds the pair on discovery.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class WheelStandIn {

	/** The pair: the wheel mounted left, then the one mounted right. */
	public static WheelStandIn[] pair = newPair();

	public final String address, name, code;
	public final boolean left;
	public volatile boolean reachable = true;

	// state the replies report
	public volatile int swVersion = 0x40, hwVersion = 0x5C, soc = 80, chargeTime = 255, meters = 1250;
	public volatile int speedX10, dirBit, sensor = 512, standbyTime, modeReply = 0x06, maxSpeed = 6;
	public volatile long errorBits;
	public volatile boolean newError, standby;

	// what the app sent last
	public volatile boolean remote, beep, cruise, bdReset;
	public volatile int speedByte = 127, driveMode, volume, lights, beeps;

	private Link link;

	public WheelStandIn(String address, String name, String code, boolean left) {
		this.address = address;
		this.name = name;
		this.code = code;
		this.left = left;
	}

	public static WheelStandIn[] newPair() {
		return new WheelStandIn[] {
				new WheelStandIn("02:24:00:00:00:01", "M24 L0001", "AB123456", true),
				new WheelStandIn("02:24:00:00:00:02", "M24 R0002", "CD789012", false) };
	}

	public static WheelStandIn forAddress(String address) {
		for (WheelStandIn w : pair)
			if (w.address.equals(address))
				return w;
		return null;
	}

	/** A new RFCOMM link to this wheel; an older one is dropped. */
	public Link open() {
		Link old, l = new Link();
		synchronized (this) {
			old = link;
			link = l;
		}
		if (old != null)
			old.close();
		return l;
	}

	/** The link breaks: the wheel stops answering and the host reports the ACL disconnect. */
	public void breakLink() {
		Link l;
		synchronized (this) {
			l = link;
		}
		if (l != null)
			l.close();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The reply to one request on the wire, or null when its checksum fails. */
	synchronized byte[] answer(byte[] b) {
		int k0 = (byte) code.charAt(0), k1 = (byte) code.charAt(1);
		int[] p = new int[8];
		p[0] = b[0] & 0xFF;
		for (int i = 1; i < 8; i++)
			p[i] = (b[i] - (i < 5 ? k0 : k1)) & 0xFF;
		int chk = checksum(p);
		if ((b[8] & 0xFF) != chk >> 8 || (b[9] & 0xFF) != (chk & 0xFF))
			return null;

		int cmd = p[1];
		int[] db;
		switch (cmd) {
		case 0x01:
			bdReset = (p[2] & 1) != 0;
			cruise = (p[2] & 2) != 0;
			boolean wasRemote = remote;
			remote = (p[3] & 1) != 0;
			beep = (p[3] & 2) != 0;
			if (beep)
				beeps++;
			speedByte = p[4];
			if (remote) {
				int v = left ? 127 - speedByte : speedByte - 127;
				speedX10 = Math.abs(v);
				dirBit = left ? (v < 0 ? 1 : 0) : (v >= 0 ? 1 : 0);
			} else if (wasRemote) {
				speedX10 = 0;
			}
			db = new int[] { newError ? 1 : 0, 0, speedX10 >> 8, speedX10, 0, 0 };
			break;
		case 0x02:
			driveMode = p[2] & 0x30;
			if (driveMode == 0x20)
				modeReply = 0x06;
			else if (driveMode == 0x10)
				modeReply = 0x00;
			standby = (p[2] & 0x80) != 0;
			lights = p[2] & 0x06;
			volume = p[3];
			maxSpeed = p[4];
			db = new int[] { standby ? 0x80 : 0, 0, 0, 0, 0, Math.min(standbyTime / 10, 255) };
			break;
		case 0x20:
			db = new int[] { 0, 0, 0, 0, swVersion, hwVersion };
			break;
		case 0x31:
			db = new int[] { sensor >> 8, sensor, 0, 0, 0, 0 };
			break;
		case 0x33:
			db = new int[] { (dirBit << 7) | (speedX10 >> 8 & 0x7F), speedX10, speedX10 >> 8, speedX10, 0, 0 };
			break;
		case 0x39:
			long e = errorBits;
			db = new int[] { (int) (e >> 8), (int) e, (int) (e >> 24), (int) (e >> 16), (int) (e >> 40), (int) (e >> 32) };
			newError = false;
			break;
		case 0x3C:
			db = new int[] { meters >> 24, meters >> 16, meters >> 8, meters, 0, 0 };
			break;
		case 0x44:
			db = new int[] { 0, soc, 0, chargeTime, 0, 0 };
			break;
		case 0x45:
			db = new int[] { modeReply, 0, 0, 0, maxSpeed, 0 };
			break;
		default:
			db = new int[6];
		}

		int[] r = new int[8];
		r[0] = 0xAA;
		r[1] = cmd;
		for (int i = 0; i < 6; i++)
			r[i + 2] = db[i] & 0xFF;
		chk = checksum(r);
		byte[] out = new byte[11];
		out[0] = (byte) 0xAA;
		for (int i = 1; i < 8; i++)
			out[i] = (byte) (r[i] + (i < 5 ? k0 : k1));
		out[8] = (byte) (chk >> 8);
		out[9] = (byte) chk;
		out[10] = 0x55;
		return out;
	}

	private static int checksum(int[] p) {
		int sum = 0;
		for (int v : p)
			sum += v;
		return -sum & 0xFFFF;
	}

	/** One connection: the app's bytes go to the wheel, the wheel's replies are queued for the app, on any thread. */
	public class Link {
		private final byte[] request = new byte[11];
		private int count;
		private final ArrayDeque<Byte> replies = new ArrayDeque<>();
		private boolean open = true;

		public final InputStream toApp = new InputStream() {
			@Override
			public int available() throws IOException {
				synchronized (Link.this) {
					if (!open)
						throw new IOException("link closed");
					return replies.size();
				}
			}

			@Override
			public int read() throws IOException {
				synchronized (Link.this) {
					while (open && replies.isEmpty()) {
						try {
							Link.this.wait();
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
					if (!open)
						throw new IOException("link closed");
					return replies.poll() & 0xFF;
				}
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				int first = read();
				if (first < 0)
					return -1;
				b[off] = (byte) first;
				int n = 1;
				synchronized (Link.this) {
					while (n < len && !replies.isEmpty())
						b[off + n++] = replies.poll();
				}
				return n;
			}

			@Override
			public void close() {
				Link.this.close();
			}
		};

		public final OutputStream fromApp = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				synchronized (Link.this) {
					if (!open)
						throw new IOException("link closed");
					request[count++] = (byte) b;
					if (count < 11)
						return;
					count = 0;
					byte[] reply = answer(request);
					if (reply != null) {
						for (byte r : reply)
							replies.add(r);
						Link.this.notifyAll();
					}
				}
			}

			@Override
			public void close() {
				Link.this.close();
			}
		};

		public synchronized boolean isOpen() {
			return open;
		}

		public synchronized void close() {
			open = false;
			notifyAll();
		}
	}
}
