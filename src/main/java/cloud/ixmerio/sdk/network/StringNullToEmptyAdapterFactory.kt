/*
 * Supplies a StringNullToEmptyAdapter whenever Gson asks for the String type and returns null for
 * every other type, so Gson falls back to its other adapters for those.
 */
package cloud.ixmerio.sdk.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class StringNullToEmptyAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? {
        return if (type.rawType == String::class.java) {
            @Suppress("UNCHECKED_CAST")
            StringNullToEmptyAdapter() as TypeAdapter<T>
        } else {
            null
        }
    }
}
