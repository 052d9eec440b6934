/*
 * Gson TypeAdapter for String values that never yields null when reading. Writing still emits JSON
 * null for a null String, so a null written and read back returns as "".
 */
package cloud.ixmerio.sdk.network;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// Reads JSON null strings as empty strings
public final class StringNullToEmptyAdapter extends TypeAdapter<String> {
	@Override
	public String read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			// The null token has to be consumed, or the reader would stay positioned on it.
			reader.nextNull();
			return "";
		} else {
			// nextString also accepts JSON numbers and returns their text; other tokens such as
			// objects make it throw.
			String s = reader.nextString();
			return s;
		}
	}

	@Override
	public void write(JsonWriter writer, String s) throws IOException {
		if (s == null) {
			writer.nullValue();
		} else {
			writer.value(s);
		}
	}
}
