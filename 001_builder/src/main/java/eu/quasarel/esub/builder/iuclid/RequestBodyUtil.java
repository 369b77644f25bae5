package eu.quasarel.esub.builder.iuclid;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request bodies that stream their content instead of holding it in memory.
 */
public class RequestBodyUtil {

	/**
	 * The stream is read when the request is written and closed afterwards, so the body can be
	 * sent once only.
	 */
	public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
		// contentLength is not overridden, so OkHttp treats the length as unknown (-1) and may
		// send the body chunked.
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Closing the source closes inputStream, also on failure, so a retried write has
				// nothing left to send.
				try (Source source = Okio.source(inputStream)) {
					sink.writeAll(source);
				}
			}
		};
	}
}
