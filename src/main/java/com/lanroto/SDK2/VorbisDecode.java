/*
 * decode takes one Ogg packet at a time: the first three must be Vorbis headers, which fill info
 * and comment and, at the third, start synthesis and set channels and rate. Later packets go
 * through block synthesis into the DSP state, and pcmout copies the finished samples out and marks
 * them read. Calling decode and then pcmout for each audio packet keeps the queue drained; samples
 * not read by pcmout stay queued and are counted again by the next decode.
 */
package com.lanroto.SDK2;

import com.jcraft.jogg.Packet;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes one Vorbis stream, packet by packet, with JOrbis. The three header packets set up the
 * decoder; each audio packet leaves samples ready for pcmout.
 */
class VorbisDecode {
	boolean inited = false;
	int channels = 0;
	int rate = 0;

	private Info info = new Info();
	private Comment comment = new Comment();
	private DspState dsp = new DspState();
	private Block block = new Block(dsp);
	private Packet packet = new Packet();
	/**
	 * Counts accepted headers only; a rejected packet returns -1 without advancing it.
	 */
	private int headers = 0;
	/**
	 * synthesis_pcmout fills pcm[0] with one float array per channel, and index[ch] gives where
	 * that channel's ready samples start.
	 */
	private float[][][] pcm = new float[1][][];
	private int[] index;

	VorbisDecode() {
		info.init();
		comment.init();
	}

	/**
	 * Feeds one packet; granulepos is bno. Returns 0 for a header packet, otherwise the samples
	 * per channel now ready, or -1 when the packet is not Vorbis.
	 */
	int decode(byte[] buf, int off, int len, int bytes, int b_o_s, long bno, long packetno) {
		packet.packet_base = buf;
		packet.packet = off;
		packet.bytes = bytes;
		packet.b_o_s = b_o_s;
		packet.e_o_s = 0;
		packet.granulepos = bno;
		packet.packetno = packetno;

		if (headers < 3) {
			if (info.synthesis_headerin(comment, packet) < 0)
				return -1;
			if (++headers == 3) {
				dsp.synthesis_init(info);
				block.init(dsp);
				// Sized to the channel count once all headers are in, so it exists only after
				// inited is true.
				index = new int[info.channels];
				channels = info.channels;
				rate = info.rate;
				inited = true;
			}
			return 0;
		}

		// A packet that fails block synthesis adds no samples, but the count of samples already
		// waiting is still returned.
		if (block.synthesis(packet) == 0)
			dsp.synthesis_blockin(block);
		return dsp.synthesis_pcmout(pcm, index);
	}

	/**
	 * Writes the ready samples interleaved as clipped 16-bit values from off and consumes them.
	 * Returns the samples per channel written.
	 */
	int pcmout(short[] out, int off) {
		if (!inited)
			return 0;
		int samples = dsp.synthesis_pcmout(pcm, index);
		for (int i = 0; i < samples; i++) {
			for (int ch = 0; ch < channels; ch++) {
				// Floats are scaled to 16-bit range; e.g. 0.5 gives 16383, and 1.2 gives 39320,
				// which the next line clips to 32767.
				int value = (int) (pcm[0][ch][index[ch] + i] * 32767);
				value = Math.max(-32768, Math.min(32767, value));
				// Interleaved by frame: frame i of channel ch goes to off + i * channels + ch,
				// e.g. stereo frame 3, channel 1 at off + 7; out must hold off + samples *
				// channels values.
				out[off + i * channels + ch] = (short) value;
			}
		}
		// Marks the copied samples read so the next decode or pcmout counts only new ones.
		dsp.synthesis_read(samples);
		return samples;
	}
}
