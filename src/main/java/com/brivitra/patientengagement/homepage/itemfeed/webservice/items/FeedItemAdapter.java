/*
 * Lets Gson read a value declared as FeedItem as the concrete subclass named in its JSON. The
 * adapter parses the whole object into a tree and chooses a class from the __type property, then
 * from DefaultType, then FeedItem itself. It then decodes the tree with Gson's delegate adapter
 * for that class. For every other type the factory returns null, so Gson keeps looking.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class FeedItemAdapter implements TypeAdapterFactory {

    private static final String TYPE_FIELD_NAME = "__type";
    private static final String DEFAULT_TYPE_FIELD_NAME = "DefaultType";

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Only the exact raw type matches; a field declared as a subclass such as MessageFeedItem
        // bypasses this factory and uses Gson's normal reflection.
        if (type.getRawType() == FeedItem.class) {
            return new TypeAdapter<T>() {
                @Override
                public T read(JsonReader in) {
                    // Reads the whole value first so the type properties can be inspected before
                    // choosing a decoder. JSON null never arrives here because of nullSafe, and a
                    // value that is not an object makes getAsJsonObject throw
                    // IllegalStateException.
                    JsonElement mainElement = Streams.parse(in);
                    JsonElement nextElement = mainElement.getAsJsonObject().get(TYPE_FIELD_NAME);
                    JsonElement typeNameElement = mainElement.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME);
                    String nextTypeName = null;
                    String defaultTypeName = null;
                    if (nextElement != null && !nextElement.isJsonNull()) {
                        nextTypeName = nextElement.getAsString();
                    }
                    if (typeNameElement != null && !typeNameElement.isJsonNull()) {
                        defaultTypeName = typeNameElement.getAsString();
                    }
                    TypeAdapter<?> chosenAdapter = null;
                    if (!StringUtils.isBlank(nextTypeName)) {
                        // Keeps only the text before the first colon, e.g.
                        // "MessageFeedItem:Some.Namespace" resolves to MessageFeedItem in this
                        // package; a value of only colons splits into an empty array and is
                        // skipped.
                        String[] typeAssemblyNames = nextTypeName.split(":");
                        if (typeAssemblyNames.length > 0) {
                            String nextTypeAssemblyName = typeAssemblyNames[0];
                            Class<?> chosenType;
                            try {
                                // The simple name is prefixed with FeedItem's package, so only
                                // classes there can be chosen. An unknown name throws
                                // ClassNotFoundException, which is swallowed so the next fallback
                                // runs.
                                chosenType = Class.forName(FeedItem.class.getPackage().getName() + "." + nextTypeAssemblyName);
                                chosenAdapter = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(chosenType));
                            } catch (ClassNotFoundException ignored) {
                            }
                        }
                    }
                    if (chosenAdapter == null && !StringUtils.isBlank(defaultTypeName)) {
                        Class<?> chosenType;
                        try {
                            chosenType = Class.forName(FeedItem.class.getPackage().getName() + "." + defaultTypeName);
                            chosenAdapter = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(chosenType));
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                    // If there's still no adapter, fall back to the adapter for FeedItem itself.
                    if (chosenAdapter == null) {
                        // This factory is passed in explicitly so it is skipped, avoiding an infinite loop.
                        chosenAdapter = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(FeedItem.class));
                    }
                    //noinspection unchecked
                    return (T) chosenAdapter.fromJsonTree(mainElement);
                }

                // A non-null item produces no output; nullSafe writes a null item as JSON null.
                @Override
                public void write(JsonWriter out, T value) {
                    // Does nothing.
                }
            }.nullSafe();
        }
        // Returning null allows other TypeAdapterFactories to try to create a type adapter for this class.
        return null;
    }
}
