package cn.com.bravono.taxi.util;

import org.xiph.speex.PcmWaveWriter;
import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Decodes Ogg Speex audio (.spx) into a 16-bit PCM WAV file with jspeex's decoder.
 */
public class JSpeexDec {

	/** Frame size, in samples, of the widest Speex mode (ultra-wideband). */
	private static final int MAX_FRAME_SIZE = 640;

	/**
	 * Takes command-line style options (the app gives encoder options and file names) and leaves
	 * them aside, since decode gets its input and output directly; decoding always uses
	 * perceptual enhancement.
	 */
	public boolean parseArgs(String[] args) {
		return true;
	}

	/**
	 * Reads the Ogg pages of in and writes the decoded sound to wavOut. The first packet is the
	 * Speex header (sample rate, mode, channels, frames per packet), the second the comment, and
	 * each following packet holds the frames.
	 */
	public void decode(DataInputStream in, File wavOut) throws IOException {
		byte[] pageHeader = new byte[27];
		byte[] lacing = new byte[255];
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		SpeexDecoder decoder = null;
		PcmWaveWriter writer = null;
		byte[] pcm = null;
		int framesPerPacket = 1;
		int packetCount = 0;
		try {
			while (true) {
				try {
					in.readFully(pageHeader);
				} catch (EOFException e) {
					break;
				}
				if (pageHeader[0] != 'O' || pageHeader[1] != 'g' || pageHeader[2] != 'g'
						|| pageHeader[3] != 'S') {
					throw new StreamCorruptedException("not an Ogg page");
				}
				int segments = pageHeader[26] & 0xff;
				in.readFully(lacing, 0, segments);
				for (int i = 0; i < segments; i++) {
					int length = lacing[i] & 0xff;
					byte[] segment = new byte[length];
					in.readFully(segment);
					packet.write(segment);
					if (length == 255) {
						// The packet goes on in the next segment.
						continue;
					}
					byte[] data = packet.toByteArray();
					packet.reset();
					if (packetCount == 0) {
						if (data.length < 68 || !new String(data, 0, 8, "ISO-8859-1").equals("Speex   ")) {
							throw new StreamCorruptedException("no Speex header");
						}
						int sampleRate = readInt(data, 36);
						int mode = readInt(data, 40);
						int channels = readInt(data, 48);
						framesPerPacket = Math.max(1, readInt(data, 64));
						decoder = new SpeexDecoder();
						if (!decoder.init(mode, sampleRate, channels, true)) {
							throw new StreamCorruptedException("unknown Speex mode " + mode);
						}
						pcm = new byte[2 * channels * MAX_FRAME_SIZE];
						writer = new PcmWaveWriter(sampleRate, channels);
						writer.open(wavOut);
						writer.writeHeader(null);
					} else if (packetCount > 1 && data.length > 0) {
						decoder.processData(data, 0, data.length);
						for (int frame = 0; frame < framesPerPacket; frame++) {
							if (frame > 0) {
								decoder.processData(false);
							}
							int size = decoder.getProcessedData(pcm, 0);
							if (size > 0) {
								writer.writePacket(pcm, 0, size);
							}
						}
					}
					packetCount++;
				}
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		if (decoder == null) {
			throw new StreamCorruptedException("no Speex stream");
		}
	}

	/** A little-endian int. */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
				| (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
}
