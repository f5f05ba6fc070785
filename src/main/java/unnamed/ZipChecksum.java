package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Helper methods to get an IEEE 802.3 CRC32 checksum of the central directory of a zip file
 * without verifying the integrity of the compressed data.
 */
public final class ZipChecksum {

	/**
	 * Opens the file read-only and always closes it, even when the search or the read throws.
	 */
	public static long computeCrc(final File file) throws IOException {

		final RandomAccessFile raf = new RandomAccessFile(file, "r");

		try {

			// Search for the "End Of Central Directory" signature
			final EndOfCentralDirectory eocd = findEndOfCentralDirectory(raf);

			// Compute the checksum from the central directory
			return computeCrc(raf, eocd);

		} finally {

			raf.close();

		}

	}

	/**
	 * Reads centralDirSize bytes from centralDirOffset in chunks of at most 16384 bytes. It stops
	 * early at end of file, so a truncated directory gives the CRC of the bytes present. A size of
	 * 0 gives the CRC of nothing, which is 0.
	 */
	static long computeCrc(RandomAccessFile file, EndOfCentralDirectory eocd) throws IOException {

		int best = 16384;
		CRC32 crc = new CRC32();

		long numBytesToRead = eocd.centralDirSize;

		file.seek(eocd.centralDirOffset);

		int bytesToRead = (int) Math.min(best, numBytesToRead);
		byte[] result = new byte[best];

		int numBytesRead = file.read(result, 0, bytesToRead);

		while (numBytesRead != -1) {

			crc.update(result, 0, numBytesRead);
			numBytesToRead -= numBytesRead;

			if (numBytesToRead == 0) {
				break;
			}

			bytesToRead = (int) Math.min(best, numBytesToRead);
			numBytesRead = file.read(result, 0, bytesToRead);

		}

		return crc.getValue();

	}

	static EndOfCentralDirectory findEndOfCentralDirectory(RandomAccessFile file) throws IOException, ZipException {

		// The end record is at least 22 bytes long, so the last place it can start is the length
		// minus 22.
		long offset = file.length() - 22L;
		if (offset < 0L) {
			throw new ZipException("File too short to be a zip file: " + file.length());
		}

		// Scans back at most 65536 further bytes to allow for a trailing comment. For example, a
		// 100-byte file is scanned from offset 78 down to 0.
		long stopSearching = Math.max(0L, offset - 65536L);

		// Zip fields are little-endian and readInt is big-endian, so the signature is byte-swapped
		// once to compare directly.
		int endOfCentralDirectorySignature = Integer.reverseBytes(0x06054b50);

		do {

			file.seek(offset);

			if (file.readInt() == endOfCentralDirectorySignature) {

				file.skipBytes(2); // num disk
				file.skipBytes(2); // start disk
				file.skipBytes(2); // entries on this disk
				file.skipBytes(2); // total entries

				EndOfCentralDirectory result = new EndOfCentralDirectory();

				// Size and offset are unsigned 32-bit little-endian values, so they are swapped
				// and masked into a non-negative long.
				result.centralDirSize = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
				result.centralDirOffset = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;

				return result;

			}

			--offset;

		} while (offset >= stopSearching);

		throw new ZipException("End Of Central Directory signature not found");

	}

	static class EndOfCentralDirectory {
		long centralDirOffset;
		long centralDirSize;
	}

}
