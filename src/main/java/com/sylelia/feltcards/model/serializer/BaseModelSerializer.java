package com.sylelia.feltcards.model.serializer;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.util.Utils;

public abstract class BaseModelSerializer<T extends BaseModel> extends TypeSerializer {

    @Override
    public Class<String> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        if (data == null) {
            return null;
        }

        BaseModel object = (BaseModel) data;

        // Stored as "<class name>@<id>", which deserialize splits back apart.
        return object.getClass().getName() + "@" + object.getId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(Object data) {
        if (data == null) {
            return null;
        }

        T result = null;
        try {
            String[] split = data.toString().split("@");
            // The class is taken from the stored string, not from getDeserializedType. A bad
            // format, an unknown class or a load failure returns null. A row already in memory is
            // taken as it is, as ActiveAndroid does for its own model columns: loading it again
            // would undo what another thread has set on it and not saved yet.
            Model cached = Cache.getEntity((Class<? extends Model>) Class.forName(split[0]), Utils.parseLong(split[1]));
            result = (T) (cached != null ? cached : Model.load(Class.forName(split[0]), Utils.parseLong(split[1])));
        } catch (Exception e) {}

        return result;
    }

    @Override
    public abstract Class<T> getDeserializedType();
}
