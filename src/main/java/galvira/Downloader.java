/*
 * Fetches a URL's body into memory, either by retrying the whole request up to a limit or by
 * resuming a partial download with a range request after a failure. Both paths reuse one growing
 * output buffer across attempts. Both copy the response through copyStream, which reports running
 * byte counts to an optional ProgressListener. Header names and values come from a string table
 * decoded when the class loads.
 */
package galvira;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class Downloader {
	/**
	 * Default block size used by download and whenever a caller passes a block size of zero or
	 * less.
	 */
	public static int bufferSize = 4096;
	private static final String[] strings;
	static {
		// decodes the string constants used by the requests below
		String[] encoded = {"|C4\037", "Wxx\033cZ\1770", "zv6\020g\024T:\026vKx9",
				"kr&\015oPy2XkJ7;\027v\031d \010rVe!\035f", "[n!\035q", "[n!\035q\004", "kv;\037g", "pqx*cWp0",
				"xt6\035rM:\007\031l^r&", "zx;\014gWcx,{Ir", "Xg%\024kZv!\021mW8-UuN`x\036mKzx\015pUr;\033m]r1",
				"zx;\014gWcx4gWp!\020", "~R\001"};
		String[] decoded = new String[13];
		for(int slot = 0; slot < encoded.length; ++slot) {
			char[] chars = encoded[slot].toCharArray();
			int length = chars.length;
			int index = 0;
			boolean decodeFirst = length <= 1;
			while(decodeFirst || index < length) {
				int key;
				switch(index % 5) {
					case 0: 
						key = 57;
						break;
					case 1: 
						key = 23;
						break;
					case 2: 
						key = 85;
						break;
					case 3: 
						key = 120;
						break;
					default: 
						key = 2;
						break;
				}

				chars[index] = ((char)(chars[index] ^ key));
				++index;
				decodeFirst = false;
			}

			decoded[slot] = new String(chars).intern();
		}

		strings = decoded;
	}

	public static byte[] download(URL url, String data, int attempts) throws IOException {
		return Downloader.downloadWithRetry(url, data, attempts, Downloader.bufferSize);
	}

	/**
	 * Each attempt opens a fresh connection with caching off. On an IOException the buffered bytes
	 * are discarded and the request is repeated until the failure count reaches attempts, and then
	 * the last exception is rethrown. An attempts value of 1 or less means a single try.
	 */
	private static byte[] downloadWithRetry(URL url, String data, int attempts, int bufferSize)
		throws IOException {
		ByteArrayOutputStream output = null;
		int failures = 0;
		while(true) {
			try {
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setUseCaches(false);
				connection.setRequestMethod(Downloader.strings[12]);
				connection.setRequestProperty(Downloader.strings[2], Downloader.strings[1]);
				connection.setRequestProperty(Downloader.strings[9], Downloader.strings[10]);
				connection.setDoInput(true);
				if(data != null) {
					connection.setDoOutput(true);
					byte[] body = data.getBytes();
					// When a body is sent, the header named by strings[11] carries its byte count
					// in the platform default charset.
					connection.setRequestProperty(Downloader.strings[11], String
							.valueOf(body.length));
					OutputStream requestStream = null;
					try {
						requestStream = connection.getOutputStream();
						requestStream.write(body);
					}
					finally {
						Downloader.closeQuietly(requestStream);
					}
				}

				InputStream responseStream = null;
				try {
					responseStream = connection.getInputStream();
					int contentLength = connection.getContentLength();
					if(output == null) {
						// A known content length presizes the buffer; -1 means the server reported
						// none.
						output = contentLength != -1 ? new ByteArrayOutputStream(contentLength)
								: new ByteArrayOutputStream(1024);
					}

					Downloader.copyStream(responseStream, output, bufferSize, null);
				}
				finally {
					Downloader.closeQuietly(responseStream);
				}
			}
			catch(IOException ex) {
				if(output != null) {
					output.reset();
				}

				if(++failures >= attempts) {
					Downloader.closeQuietly(output);
					throw ex;
				}

				continue;
			}

			if(output != null) {
				return output.toByteArray();
			}

			return null;
		}
	}

	/**
	 * On the first attempt the response headers decide whether resuming is allowed and supply one
	 * header value to send back later. Later attempts ask only for bytes from the current size
	 * onward. Progress made before a failure resets the failure count, so only attempts that add
	 * no bytes count toward maxRetries.
	 */
	public static byte[] downloadResumable(URL url, boolean useCache, int maxRetries, int bufferSize,
		ProgressListener progressReporter) {
		try {
			ByteArrayOutputStream output = null;
			boolean canResume = true;
			int failures = 0;
			String savedHeader = null;
			while(true) {
				// Bytes already held; zero marks a fresh start, including after a non-resumable
				// failure has reset the buffer.
				int received = output != null ? output.size() : 0;
				try {
					URLConnection connection = url.openConnection();
					connection.setRequestProperty(Downloader.strings[2], Downloader.strings[1]);
					connection.setUseCaches(useCache);
					if(received == 0) {
						savedHeader = connection.getHeaderField(Downloader.strings[0]);
						String headerField = connection.getHeaderField(Downloader.strings[8]);
						canResume = headerField != null && headerField.equals(Downloader.strings[4]);
					}
					else {
						connection.setRequestProperty(Downloader.strings[7], savedHeader);
						// The value is strings[5] followed by the held count and a dash, e.g. 5000
						// bytes held gives strings[5] + "5000-".
						connection.setRequestProperty(Downloader.strings[6], Downloader.strings[5] + received + "-");
						// continuing a partial download needs a Partial Content response
						if(!(connection instanceof HttpURLConnection)
								|| ((HttpURLConnection)connection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							canResume = false;
							throw new IOException(Downloader.strings[3]);
						}
					}

					InputStream responseStream = null;
					try {
						responseStream = connection.getInputStream();
						int contentLength = connection.getContentLength();
						if(progressReporter != null) {
							// The reported length covers only the remaining part, so the total
							// adds what is already held: 5000 held plus 3000 remaining gives 8000,
							// and an unknown length passes -1.
							progressReporter.setTotal(contentLength != -1 ? received + contentLength : contentLength);
						}

						if(output == null) {
							output = contentLength != -1 ? new ByteArrayOutputStream(contentLength)
									: new ByteArrayOutputStream(1024);
						}

						Downloader.copyStream(responseStream, output, bufferSize, progressReporter);
					}
					finally {
						Downloader.closeQuietly(responseStream);
					}
				}
				catch(IOException ex) {
					// new data arrived before the failure: continue from there without counting a retry
					if(canResume && output != null && output.size() > received) {
						failures = 0;
						continue;
					}

					// Without resume support the partial bytes cannot be continued, so they are
					// dropped and the next attempt restarts from zero.
					if(!canResume && output != null) {
						output.reset();
					}

					if(++failures >= maxRetries) {
						Downloader.closeQuietly(output);
						throw ex;
					}

					continue;
				}

				if(output != null) {
					return output.toByteArray();
				}

				return null;
			}
		}
		catch(Throwable thrown) {
			// Lets the IOException from the last failed attempt escape, although the method
			// declares no checked exceptions.
			throw Downloader.sneakyThrow(thrown);
		}
	}

	/**
	 * Accepts null and swallows any IOException from close.
	 */
	public static void closeQuietly(Closeable closeable) {
		if(closeable == null) {
			return;
		}

		try {
			closeable.close();
		}
		catch(IOException ignored) {
		}
	}

	/**
	 * Collects the whole stream into a new array and reports progress counted from zero after each
	 * block.
	 */
	private static byte[] readStream(InputStream dataStream, int blockSize, ProgressListener progressReporter)
		throws IOException {
		if(blockSize <= 0) {
			blockSize = Downloader.bufferSize;
		}

		int total = 0;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[blockSize];
		try {
			while(true) {
				int read = dataStream.read(buffer, 0, blockSize);
				if(read == -1) {
					break;
				}

				total += read;
				output.write(buffer, 0, read);
				if(progressReporter != null) {
					progressReporter.setProgress(total);
				}
			}

			return output.toByteArray();
		}
		finally {
			try {
				output.close();
			}
			catch(Exception ignored) {
			}
		}
	}

	private static void copyStream(InputStream dataStream, ByteArrayOutputStream outputStream,
		int blockSize, ProgressListener progressReporter) throws IOException {
		if(blockSize <= 0) {
			blockSize = Downloader.bufferSize;
		}

		// Progress starts at the bytes already in the buffer, so a resumed download keeps counting
		// from where it stopped.
		int total = outputStream.size();
		byte[] buffer = new byte[blockSize];
		int read;
		while((read = dataStream.read(buffer, 0, blockSize)) != -1) {
			total += read;
			outputStream.write(buffer, 0, read);
			if(progressReporter != null) {
				progressReporter.setProgress(total);
			}
		}
	}

	public static byte[] readFully(InputStream dataStream, int blockSize, ProgressListener progressReporter)
		throws IOException {
		return Downloader.readStream(dataStream, blockSize, progressReporter);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked at runtime, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T)thrown;
	}
}
