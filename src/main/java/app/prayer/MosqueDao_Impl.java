/*
 * Declares, through an always-empty static list, that no type converters are required.
 */
package app.prayer;

import java.util.Collections;
import java.util.List;

public final class MosqueDao_Impl implements MosqueDao {
    
    public static List<Class<?>> getRequiredTypeConverters() {
        return Collections.emptyList();
    }
    
}
