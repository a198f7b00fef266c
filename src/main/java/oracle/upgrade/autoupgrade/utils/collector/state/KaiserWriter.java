package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements an algorithm for data redundancy.
 * This class has two important attributes:
 * 1) controlFile - A file that used for writing metadata relative to the redundancy files  
 * 2) redundancyFiles - an array of files where some kind of data will be kept inside
 *
 */
public final class KaiserWriter {
	// Important files to perform the data writing and recovery
	private final RandomAccessFile controlFile;
	/**
	 * Position i in this list is redundancy file i, in the same order as the paths stored in the
	 * control file.
	 */
	private final List<RandomAccessFile> redundancyFiles = new ArrayList<>();
	// Java date format. control file use this format 
	private final static String dateFormat = "yy-MM-dd HH:mm:ss.SSSS";
	// Some important constants for control file parsing
	private final static int INT_LENGTH = 4;
	private final static int ZERO = 0;
	/**
	 * 22 characters. Every field of the pattern formats to fixed-width digits, so each timestamp
	 * fills exactly one 22-byte slot. A pattern whose output width varies would shift every later
	 * offset.
	 */
	private final static int DATETIME_LENGTH = dateFormat.length();
	/**
	 * Marker written after each block of data; its length depends on the platform line separator.
	 */
	private final static String EOF = System.lineSeparator() + '\0';
	private final static String MODE = "rw";
	// Header file parsing
	private final static int[] FILE_SIGNATURE = new int[] { 0xCA, 0xFE, 0xBA, 0xBE, 0x00, 0x41, 0x75, 0x74, 0x6f,
			0x55, 0x70, 0x67, 0x72, 0x61, 0x64, 0x65, '[', '1', ']' };
	// Delimiters offsets
	private final int totalFiles;
	private final long HEADERS_ZONE = ZERO;
	/**
	 * Each signature element is written as a 4-byte int, so the header takes 19 * 4 = 76 bytes.
	 * This puts TOTAL_FILES at 76, LAST_WRITE at 80 and WRITE_CYCLES at 84. Changing the signature
	 * length moves every offset and makes existing control files unreadable.
	 */
	private final long TOTAL_FILES = HEADERS_ZONE + (INT_LENGTH * FILE_SIGNATURE.length);
	private final long LAST_WRITE = TOTAL_FILES + INT_LENGTH;
	private final long WRITE_CYCLES = LAST_WRITE + INT_LENGTH;
	/**
	 * Start of the path entries, after one timestamp slot per file: 84 + 22 * 4 = 172 for four
	 * files. It is final, so each constructor branch assigns it once the file count is known.
	 */
	private final long FILES_LOCATION;

	/**
	 * This private constructor performs some important initializations steps for
	 * the class initialization.
	 * 
	 * @param fileName       Name of the controlFile
	 * @param redundancyFiles Amount of files that will be used
	 */
	private KaiserWriter(final String fileName, final int redundancyFiles) {
		// A negative count, as used by newRecoveryInstance, or a non-empty control file always
		// takes the parsing branch. An existing file keeps its own stored file count and ignores
		// the requested one. Parsing an empty file fails at the first read.
		final boolean existed = new File(fileName).exists();
		RandomAccessFile raf = null;
		boolean opened = false;
		try {
			// Open the control file for raw data access/storage
			raf = new RandomAccessFile(fileName, MODE);
			controlFile = raf;
			// Control file is usable?
			if (redundancyFiles >= ZERO && controlFile.length() <= ZERO) {
				// controlFile is empty! Initialize this file for future accesses
				FILES_LOCATION = WRITE_CYCLES + redundancyFiles * DATETIME_LENGTH;
				this.totalFiles = redundancyFiles;
				initControlFile(fileName, redundancyFiles);
			} else {
				// File isn't empty, let's parse and provide some useful information
				this.totalFiles = readInt(controlFile, TOTAL_FILES);
				FILES_LOCATION = WRITE_CYCLES + totalFiles * DATETIME_LENGTH;
				// Open the files involved in the redo process
				for (final Map.Entry<Integer, String> e : getFiles().entrySet()) {
					// Files are reopened in the index order getFiles returns, so list positions
					// match the stored indexes.
					this.redundancyFiles.add(new RandomAccessFile(e.getValue(), MODE));
				}
			}
			opened = true;
		} catch (IOException e) {
			// Any failure to open or parse surfaces as an unchecked IllegalStateException carrying
			// only the message.
			throw new IllegalStateException(e.getMessage());
		} finally {
			if (!opened) {
				// A non-null raf is the control file, so closeFiles closes it and any redundancy
				// file already opened.
				if (raf != null) {
					closeFiles();
				}
				if (!existed) {
					new File(fileName).delete();
				}
			}
		}
	}

	/**
	 * Encapsulate instance creation
	 * 
	 * @param fileName
	 * @param redundancyFiles An integer that represents the amount of files to be
	 *                        read/written
	 * @return An instance of KaiserWriter
	 */
	public static KaiserWriter newInstance(final String fileName, final int redundancyFiles) {
		return new KaiserWriter(fileName, redundancyFiles);
	}

	/**
	 * Encapsulate instance creation. This method will instantiate KaiserWriter
	 * from an existing control file, without initializing it
	 * 
	 * @param fileName
	 * @return an instance of KaiserWriter
	 */
	public static KaiserWriter newRecoveryInstance(final String fileName) {
		// Passing -1 makes the constructor parse the existing control file; this path never
		// initializes one.
		return new KaiserWriter(fileName, -1);
	}

	/**
	 * This method initialize controlFile with some important metadata. The
	 * initialization has a logical order to perform: HEADER_INFO - AMOUNT_OF_FILES
	 * - LAST_WRITE - WRTIE_CYLES #DATE1 - DATE2 - DATE3... - DATEN - FILES - EOF
	 * 
	 * First at all, initialize both HEADER_INFO and AMOUNT_OF_FILES. LAST_WRITE is
	 * the last index that was written... And WRITE_CYCLES holds the time each
	 * file was written
	 * 
	 * @param fileName   Name of the control file
	 * @param totalFiles Amount of redundancy files
	 * @throws IOException If this class can't perform an initialization
	 */
	private void initControlFile(final String fileName, final int totalFiles) throws IOException {
		// 1. HEADER_INFO initialization
		long offset = ZERO;
		controlFile.seek(offset);
		for (int word : FILE_SIGNATURE) {
			controlFile.writeInt(word);
			offset += INT_LENGTH;
		}

		// 2. AMOUNT_OF_FILES initialization
		controlFile.seek(TOTAL_FILES);
		controlFile.writeInt(totalFiles);
		// The offset only mirrors the constants: 76 after the signature, 80 here, 84 after
		// LAST_WRITE.
		offset += INT_LENGTH;

		// 3. LAST_WRITE initialization
		controlFile.seek(LAST_WRITE);
		// Starting at 0 means the first saveData goes to file 1, since nextFileToWrite adds one.
		controlFile.writeInt(0);
		offset += INT_LENGTH;

		// 4. WRITE_CYCLES initialize
		controlFile.seek(WRITE_CYCLES);
		String dateTime = getDateTime();
		File file = new File(fileName);
		// Writing date... One per file
		for (int i = 0; i < totalFiles; i++) {
			// Every slot starts with the same timestamp, so before any write the timestamp
			// fallback in getLastWrite picks index 0.
			controlFile.writeBytes(dateTime);
			offset += DATETIME_LENGTH;
			controlFile.seek(offset);
		}

		// 5 FILES initialization...
		for (int i = 0; i < totalFiles; i++) {
			// Redundancy files sit in the control file's directory, named "0_<name>", "1_<name>"
			// and so on.
			String rafName = i + "_" + file.getName();
			File newRaf = new File(file.getParent(), rafName);
			redundancyFiles.add(new RandomAccessFile(newRaf, MODE));
			// Length of file
			byte[] path = newRaf.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
			controlFile.writeInt(path.length);
			offset += INT_LENGTH;
			controlFile.seek(offset);
			// Write file
			controlFile.write(path);
			offset += path.length;
			controlFile.seek(offset);
		}

		// 6. EOF
		offset += INT_LENGTH;
		controlFile.seek(offset);
		controlFile.writeBytes(EOF);
	}

	/**
	 * This method will try to persist data, it will decide the proper raf to be
	 * used
	 * 
	 * @param data a byte[] that will be serialized
	 * @throws IOException If there is a problem while persisting data
	 */
	public synchronized void saveData(final byte[] data) throws IOException {
		// Decide where the data will be put
		int next = nextFileToWrite();
		boolean written = false;
		try {
			// Each redundancy file holds a 4-byte length, the payload, then EOF. The file is not
			// truncated, so bytes from an earlier, longer payload can remain after the marker.
			// readData relies only on the length prefix.
			RandomAccessFile redoRAF = redundancyFiles.get(next);
			redoRAF.seek(0);
			// Write size
			redoRAF.writeInt(data.length);
			// First skip the size bytes, write after it
			redoRAF.seek(INT_LENGTH);
			// Raw write
			redoRAF.write(data);
			// Tail of file
			redoRAF.seek(data.length + INT_LENGTH);
			redoRAF.writeBytes(EOF);
			written = true;
		} finally {
			if (written) {
				controlFile.seek(LAST_WRITE);
				controlFile.writeInt(next);
				// The slot for file n is at WRITE_CYCLES + 22 * n; for example, file 2 is at 84 + 44 =
				// 128.
				long offset = WRITE_CYCLES + (DATETIME_LENGTH * next);
				String dateTime = getDateTime();
				controlFile.seek(offset);
				controlFile.writeBytes(dateTime);
			}
		}
	}

	/**
	 * Calculate which file should be written and implements a circular pattern.
	 * 
	 * @return An integer that represents the file to be used for data serialization
	 * @throws IOException If there is a problem while locating the next file
	 *                     available for being written
	 */
	private int nextFileToWrite() throws IOException {
		// Circular order: with 4 files and a last write of 3, the next file is 0. If getLastWrite
		// finds nothing (-1), the next file is also 0.
		int lastWrite = getLastWrite() + 1;
		int maxFiles = totalFiles();
		if (lastWrite >= maxFiles) {
			return ZERO;
		} else {
			return lastWrite;
		}
	}

	/**
	 * This method will read a specific target file and returns data as a raw
	 * byte[]
	 * 
	 * @param target an Integer that represent the selected file. This number is
	 *               directly proportional to the files involved into the redo files
	 *               process, one integer per file
	 * @return An recreation of original data... more or less
	 * @throws IOException If there is problem while reading the target file
	 */
	public byte[] readData(final int target) throws IOException {
		if (target >= totalFiles() || target < ZERO) {
			throw new IllegalArgumentException("Invalid target " + target);
		}
		RandomAccessFile redoRAF = redundancyFiles.get(target);
		// readInt leaves the pointer just past the length prefix, so the read below starts at the
		// payload. A size of 1,000,000 or more is rejected there with IOException.
		int size = readInt(redoRAF, ZERO);
		// Read data
		byte[] buffer = new byte[size];
		redoRAF.read(buffer);
		return buffer;
	}

	/**
	 * Provides to the user an Integer that represent the total of files involved
	 * into the redo files process
	 * 
	 * @return An Integer that represent the amount files allowed to be used
	 */
	public int totalFiles() {
		return totalFiles;
	}

	/**
	 * Provides a mechanism to recover the last index that was used
	 * 
	 * @return LAST_WRITE an int (0...n) where n = totalFiles() - 1
	 * @throws IOException
	 */
	public int getLastWrite() throws IOException {
		int lastWrite;
		try {
			// The timestamp fallback below runs only when this read throws IOException, including
			// for a stored value of 1,000,000 or more.
			lastWrite = readInt(controlFile, LAST_WRITE);
		} catch (IOException e) {
			// Some error
			lastWrite = -1;
		}
		if (lastWrite != -1) {
			return lastWrite;
		}
		// If LAST_WRITE can't be read, pick the file with the newest write time
		String mostRecentTimeStamp = null;
		// Stays -1 if no timestamp parses.
		int fileIndex = -1;
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
		for (final Map.Entry<Integer, String> e : getCycles().entrySet()) {
			String currentTimeStamp = e.getValue();
			// At the beginning, mostRecentTimeStamp isn't set
			if (mostRecentTimeStamp == null) {
				try {
					LocalDateTime.parse(currentTimeStamp, formatter);
					mostRecentTimeStamp = currentTimeStamp;
					fileIndex = e.getKey();
				} catch (Exception e1) {
					// Just a non parseable date, skip it!
				}
			} else {
				// Who is the newest one?
				try {
					LocalDateTime previous = LocalDateTime.parse(mostRecentTimeStamp, formatter);
					LocalDateTime current = LocalDateTime.parse(currentTimeStamp, formatter);
					// Only a strictly newer timestamp replaces the current one, so on equal
					// timestamps the lower index wins. getCycles returns indexes in ascending
					// order.
					if (previous.compareTo(current) < 0) {
						mostRecentTimeStamp = currentTimeStamp;
						fileIndex = e.getKey();
					}
				} catch (Exception e1) {
					// Just a non parseable date, skip it!
				}
			}
		}
		return fileIndex;
	}

	/**
	 * If you are in the state n, then you should move to previous == n - 1, what if
	 * n == 0? So your previous is n == total - 1.
	 * 
	 * @param lastState an int that represent the current state
	 * @return a previous state
	 */
	public int getPreviousState(int lastState) {
		// With 4 files, 2 gives 1 and 0 gives 3. Any negative input also yields totalFiles - 1.
		int prevState = lastState - 1;
		if (prevState >= 0) {
			return prevState;
		} else {
			// Wrap around to the last file
			return this.totalFiles - 1;
		}
	}

	/**
	 * This is a helper method, it will print write cycles
	 * 
	 * @throws IOException If write cycles parsing fails
	 */
	public void printWriteCycles() throws IOException {
		for (final Map.Entry<Integer, String> e : getCycles().entrySet()) {
			System.out.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
		}
	}

	/**
	 * This a helper method, it will print involved files metadata during the redo
	 * process
	 * 
	 * @throws IOException If it fails the parsing
	 */
	public void printFiles() throws IOException {
		for (final Map.Entry<Integer, String> e : getFiles().entrySet()) {
			System.out.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
		}
	}

	/**
	 * Return a Map<Integer, String> that is populated with date metadata from
	 * file... You can recover last write using this method as well.
	 * 
	 * @return A Map<Integer, String> with date metadata from inside file
	 * @throws IOException If the file can't be readed
	 */
	private Map<Integer, String> getCycles() throws IOException {
		Map<Integer, String> map = new LinkedHashMap<>();
		int totalFiles = totalFiles();
		long offset = WRITE_CYCLES;
		controlFile.seek(offset);
		for (int i = 0; i < totalFiles; i++) {
			// One fixed 22-byte slot per file, read in index order.
			byte[] buffer = new byte[DATETIME_LENGTH];
			controlFile.read(buffer);
			offset += DATETIME_LENGTH;
			controlFile.seek(offset);
			map.put(i, new String(buffer));
		}
		return map;

	}

	/**
	 * Return a Map<Integer, String> that is populated with file metadata from
	 * inside control file
	 * 
	 * @return A Map<Integer, String> with the paths of the redundancy files
	 * @throws IOException If the control file can't be read
	 */
	private Map<Integer, String> getFiles() throws IOException {
		int totalFiles = totalFiles();
		Map<Integer, String> map = new LinkedHashMap<>();
		// Move to the correct raf
		long offset = FILES_LOCATION;
		controlFile.seek(offset);
		for (int i = 0; i < totalFiles; i++) {
			// readInt seeks to the offset itself. Each entry advances the offset by 4 plus the
			// path length.
			int pathLength = readInt(controlFile, offset);
			offset += INT_LENGTH;
			controlFile.seek(offset);
			// Path is a byte[]
			byte[] buffer = new byte[pathLength];
			controlFile.read(buffer);
			offset += pathLength;
			map.put(i, new String(buffer, StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * Get current time as a String
	 * 
	 * @return String representation of now
	 */
	private String getDateTime() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
		LocalDateTime now = LocalDateTime.now();
		// Always 22 characters, matching DATETIME_LENGTH.
		return formatter.format(now);
	}

	/**
	 * A memory problem precaution, preventing some kind of corruption while
	 * attempting to read some non serializable values as an integer.
	 * 
	 * @param raf    RandomAccessFile
	 * @param offset Exact position of byte where an integer should be recovered
	 * @return an Int
	 * @throws IOException If MAX_BUFFER is reached... or something else
	 */
	private int readInt(final RandomAccessFile raf, final long offset) throws IOException {
		// Caps every int read through here: the file count, path lengths, LAST_WRITE and payload
		// sizes.
		final int MAX_BUFFER = 1_000_000;
		raf.seek(offset);
		int size = raf.readInt();
		if (size >= MAX_BUFFER) {
			throw new IOException();
		} else {
			return size;
		}
	}

	/**
	 * This method will close currently opened files that were opened for this class
	 */
	public void closeFiles() {
		// Every file gets a close attempt, and failures are ignored so that one failing close does
		// not leave the rest open.
		try {
			controlFile.close();
		} catch (IOException e) {
			// Ignore close failures
		}

		for (final RandomAccessFile raf : redundancyFiles) {
			try {
				raf.close();
			} catch (IOException e) {
				// RAF not opened
			}
		}
	}
}
