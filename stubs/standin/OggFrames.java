package standin;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in hub server: splits an Ogg Vorbis file into its packets (JOgg) and finds
 * how many samples each decodes to (JOrbis). Each frame is what a type 2 downstream packet
 * carries: a 29-byte header (type 1, 2, 3 for the headers and 0 for audio; samples; bytes; b_o_s;
 * granulepos; packetno) and the packet.
 */
public class OggFrames {
	public final List<byte[]> frames = new ArrayList<>();
	/** Samples per channel each frame decodes to. */
	public final List<Integer> samples = new ArrayList<>();
	public final Info info = new Info();
	public final Comment comment = new Comment();
	public long totalSamples = 0;

	public OggFrames(byte[] ogg) throws IOException {
		SyncState sync = new SyncState();
		StreamState stream = new StreamState();
		Page page = new Page();
		Packet packet = new Packet();
		DspState dsp = new DspState();
		Block block = new Block(dsp);
		float[][][] pcm = new float[1][][];
		int[] index = null;
		info.init();
		comment.init();
		sync.init();
		int offset = sync.buffer(ogg.length);
		System.arraycopy(ogg, 0, sync.data, offset, ogg.length);
		sync.wrote(ogg.length);
		boolean first = true;
		while (sync.pageout(page) == 1) {
			if (first)
				stream.init(page.serialno());
			first = false;
			stream.pagein(page);
			while (stream.packetout(packet) == 1) {
				int n = frames.size();
				int decoded = 0;
				if (n < 3) {
					if (info.synthesis_headerin(comment, packet) < 0)
						throw new IOException("not a Vorbis stream");
					if (n == 2) {
						dsp.synthesis_init(info);
						block.init(dsp);
						index = new int[info.channels];
					}
				} else {
					// A frame carries no end-of-stream flag, so the count is the one a decoder fed
					// only the frame's fields computes: the last packet's padding is not trimmed.
					packet.e_o_s = 0;
					if (block.synthesis(packet) == 0)
						dsp.synthesis_blockin(block);
					decoded = dsp.synthesis_pcmout(pcm, index);
					dsp.synthesis_read(decoded);
				}
				totalSamples += decoded;
				samples.add(decoded);
				frames.add(frame(n < 3 ? n + 1 : 0, decoded, packet));
			}
		}
		if (frames.size() < 3)
			throw new IOException("not a Vorbis stream");
	}

	private static byte[] frame(int type, int decoded, Packet packet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(decoded);
		out.writeInt(packet.bytes);
		out.writeInt(packet.b_o_s);
		out.writeLong(packet.granulepos);
		out.writeLong(packet.packetno);
		out.write(packet.packet_base, packet.packet, packet.bytes);
		return bytes.toByteArray();
	}
}
