/*
 * Reads a 4-byte greeting from the stream and checks it against a fixed magic value. Its option
 * bits then choose between StreamIpLink and StreamTunnel, built over the same streams.
 */
package bellator.phone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class TransportFactory
{
	static IP.PacketQueue createTransport(int[] dnsServers, InputStream input, OutputStream output) throws IOException
	{
		byte[] header = new byte[4];
		for (int offset = 0;;)
		{
			// Loops over short reads until all four bytes arrive; if the stream ends first, an
			// IOException is thrown.
			int delta = input.read(header, offset, header.length - offset);
			if (delta == header.length - offset)
			{
				break;
			}
			if (delta <= 0)
			{
				throw new IOException("closing");
			}
			offset += delta;
		}
		int options = ByteUtils.readUShortLE(header, 2);
		if ((ByteUtils.readUShort(header, 0) ^ options) != 20915)
		{
			throw new BadMagicException();
		}
		// The low two bits give the alignment mask 3, 7, 15 or 31; the bit of value 4 selects
		// StreamTunnel.
		int alignment = (4 << (options & 0x3)) - 1;
		return ((options & 4) == 0) ? new StreamIpLink(alignment, input, output) : new StreamTunnel(alignment, dnsServers, input, output);
	}

	static final class BadMagicException extends RuntimeException
	{
	}
}
