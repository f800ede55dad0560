/*
 * read checks the first four bytes and hands the rest of the stream to readId3 or readOgg. Both
 * build a TrackInfo from whatever artist, album and year they find. The ID3 path reads the whole
 * tag into memory and walks its frames using synchsafe and int32. The Ogg path rebuilds packets
 * from page segments until it has the second one, then parses it in readComments with le32. Bad
 * data inside a tag ends the walk early and returns a partial TrackInfo, but a stream that ends
 * before the tag or packet is complete throws EOFException.
 */
package com.mivorio.dev704511.app851866;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads artist, album and year from the tags at the start of an audio file: an ID3v2 tag (MP3) or
 * the comment header of an Ogg Vorbis or Ogg Opus file. Only the start of the stream is read.
 */
final class TagReader {

	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private TagReader() {
	}

	/** Returns null when the file starts with no tags this reader knows. */
	static TrackInfo read(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		final byte[] magic = new byte[4];
		try {
			// Fewer than four bytes means there is no tag: the result is null, not an error.
			in.readFully(magic);
		} catch (EOFException ex) {
			return null;
		}
		// magic[3] is the ID3 major version, e.g. 3 for ID3v2.3.
		if (magic[0] == 'I' && magic[1] == 'D' && magic[2] == '3')
			return readId3(in, magic[3]);
		if (magic[0] == 'O' && magic[1] == 'g' && magic[2] == 'g' && magic[3] == 'S')
			return readOgg(in);
		return null;
	}

	/** The stream stands after "ID3" and the major version. */
	private static TrackInfo readId3(DataInputStream in, int version) throws IOException {
		in.readUnsignedByte(); // revision
		final int flags = in.readUnsignedByte();
		// The tag size is synchsafe in every version: 00 00 02 01 gives (2 << 7) | 1 = 257 bytes,
		// not counting the 10-byte header.
		final byte[] tag = new byte[synchsafe(in.readInt())];
		in.readFully(tag);
		// v2.2 frames have 3-letter ids and 3-byte sizes; later ones 4 letters, 4 bytes and flags.
		final int idLength = version == 2 ? 3 : 4;
		final int headerLength = version == 2 ? 6 : 10;
		String artist = null, album = null, year = null;
		try {
			int pos = 0;
			// The flag is only checked for v2.3 and later.
			if ((flags & 0x40) != 0 && version >= 3) {
				// The extended header: v2.3 counts its size without the size field, v2.4 with it.
				pos = version == 3 ? int32(tag, 0) + 4 : synchsafe(int32(tag, 0));
			}
			// A zero byte where a frame id would start is padding, which ends the frames.
			while (pos + headerLength <= tag.length && tag[pos] != 0) {
				final String id = new String(tag, pos, idLength, LATIN_1);
				int size;
				if (version == 2)
					size = ((tag[pos + 3] & 0xff) << 16) | ((tag[pos + 4] & 0xff) << 8) | (tag[pos + 5] & 0xff);
				else if (version == 3)
					size = int32(tag, pos + 4);
				else
					size = synchsafe(int32(tag, pos + 4));
				final int start = pos + headerLength;
				// A negative size, from a v2.3 size with its high bit set, would move pos
				// backwards, so the walk stops.
				if (size < 0)
					break;
				// A frame that runs past the end of the tag makes the String constructor in
				// textFrame throw StringIndexOutOfBoundsException, which is caught below.
				if (id.equals("TPE1") || id.equals("TP1"))
					artist = textFrame(tag, start, size);
				else if (id.equals("TALB") || id.equals("TAL"))
					album = textFrame(tag, start, size);
				else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE"))
					year = textFrame(tag, start, size);
				pos = start + size;
			}
		} catch (IndexOutOfBoundsException ex) {
			// A broken tag keeps what was read before the break.
		}
		return new TrackInfo(artist, album, year);
	}

	/** A text frame: an encoding byte, then the text; only its first value is kept. */
	private static String textFrame(byte[] tag, int start, int size) {
		if (size < 1)
			return null;
		final String charset;
		// Encoding byte 1 is UTF-16 with a byte-order mark, 2 is UTF-16BE, 3 is UTF-8; 0 and any
		// other value are read as Latin-1.
		switch (tag[start]) {
			case 1:
				charset = "UTF-16";
				break;
			case 2:
				charset = "UTF-16BE";
				break;
			case 3:
				charset = "UTF-8";
				break;
			default:
				charset = "ISO-8859-1";
				break;
		}
		final String text = new String(tag, start + 1, size - 1, Charset.forName(charset));
		final int end = text.indexOf('\0');
		// Example: 03 'A' 'B' 00 'C' gives "AB"; text with no NUL is kept whole.
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	/**
	 * The stream stands after the first "OggS". The comment header is the second packet of the
	 * stream; packets are laid out in segments, one of less than 255 bytes ending a packet.
	 */
	private static TrackInfo readOgg(DataInputStream in) throws IOException {
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		final byte[] header = new byte[23];
		final byte[] buffer = new byte[255];
		final byte[] magic = new byte[4];
		int packets = 0;
		while (true) {
			// Version, type, position, serial number, page number and checksum come before the
			// segment count.
			in.readFully(header);
			// Byte 22 of the remaining header is the segment count, followed by one length byte
			// per segment.
			final byte[] lacing = new byte[header[22] & 0xff];
			in.readFully(lacing);
			for (byte segment : lacing) {
				final int length = segment & 0xff;
				in.readFully(buffer, 0, length);
				packet.write(buffer, 0, length);
				// Segments of 255, 255 and 10 bytes form one packet of 520 bytes; a packet that
				// crosses a page boundary keeps growing in packet across pages.
				if (length < 255) {
					// The first packet, the identification header, is dropped; the second is the
					// comment header.
					if (++packets == 2)
						return readComments(packet.toByteArray());
					packet.reset();
				}
			}
			in.readFully(magic);
			// Anything other than another page header means the stream cannot be read as Ogg.
			if (!Arrays.equals(magic, "OggS".getBytes(LATIN_1)))
				return null;
		}
	}

	/** A comment header: vendor string, then "NAME=value" entries, all with LE 32-bit lengths. */
	private static TrackInfo readComments(byte[] packet) {
		int pos;
		// Vorbis comment packets start with byte 3 and "vorbis", Opus ones with "OpusTags"; any
		// other packet gives null.
		if (packet.length > 7 && new String(packet, 0, 7, LATIN_1).equals("\003vorbis"))
			pos = 7;
		else if (packet.length > 8 && new String(packet, 0, 8, LATIN_1).equals("OpusTags"))
			pos = 8;
		else
			return null;
		String artist = null, album = null, year = null;
		try {
			// Skips the vendor string: its 4-byte length field plus its bytes.
			pos += 4 + le32(packet, pos);
			final int count = le32(packet, pos);
			pos += 4;
			for (int i = 0; i < count; i++) {
				final int length = le32(packet, pos);
				// A negative or too-long length throws StringIndexOutOfBoundsException here, which
				// ends the loop.
				final String comment = new String(packet, pos + 4, length, UTF_8);
				pos += 4 + length;
				final int equals = comment.indexOf('=');
				if (equals < 0)
					continue;
				// Names match case-insensitively, e.g. "artist=X" counts as ARTIST.
				final String name = comment.substring(0, equals).toUpperCase(Locale.US);
				final String value = comment.substring(equals + 1).trim();
				// The first value of a name counts.
				if (name.equals("ARTIST") && artist == null)
					artist = value;
				else if (name.equals("ALBUM") && album == null)
					album = value;
				else if ((name.equals("DATE") || name.equals("YEAR")) && year == null)
					year = value;
			}
		} catch (IndexOutOfBoundsException ex) {
			// A cut header keeps what was read before the cut.
		}
		return new TrackInfo(artist, album, year);
	}

	private static int synchsafe(int value) {
		// Drops the top bit of each byte and packs the 7-bit groups: 0x00000201 gives 0x100 | 0x01
		// = 257.
		return ((value >> 3) & 0xfe00000) | ((value >> 2) & 0x1fc000) | ((value >> 1) & 0x3f80) | (value & 0x7f);
	}

	private static int int32(byte[] b, int pos) {
		// Big-endian, the byte order ID3 uses.
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	private static int le32(byte[] b, int pos) {
		// Little-endian, the byte order of comment header lengths: 01 00 00 00 gives 1.
		return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24);
	}
}
