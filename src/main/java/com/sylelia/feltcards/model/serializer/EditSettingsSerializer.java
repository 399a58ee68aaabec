/*
 * Stores an EditSettings column as its JSON text and reads it back from either JSON or an HTML
 * paragraph.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.model.dto.EditSettings;

public final class EditSettingsSerializer extends TypeSerializer {

	@Override
	public Class<?> getDeserializedType() {
		return EditSettings.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
	}

	@Override
	public String serialize(Object data) {
		if (data == null) {
			return null;
		}
		return data.toString();
	}
	
	@Override
	public EditSettings deserialize(Object data) {
		if(data == null){
			return null;
		}
	
		String line = (String) data;

        // Lines starting with an HTML paragraph, plain or entity-encoded, go to parseFromHtml,
        // which catches its own errors. Anything else must be JSON; a parse failure is printed and
        // gives null.
        if(line.startsWith("&lt;p") || (line.startsWith("<p"))){
            EditSettings entry = new EditSettings();
            entry.parseFromHtml(line);
            return entry;
        } else {
            try {
                return new EditSettings((String) data);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
		return null;
	}
	
}
