/*
 * Parses a property list from a stream or a file and converts the result with PropertyMap.wrap, so
 * dictionaries come back as PropertyMap.
 */
package data;

import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;

/**
 * Reads property lists of any flavour (XML, binary, ASCII) into PropertyMap/DataArray/DataFloat.
 */
public class DictionarySerializer {

    public static Object readFromStream(InputStream stream) throws Exception {
        // Parse and read failures reach the caller as exceptions.
        return PropertyMap.wrap(PropertyListParser.parse(stream));
    }

    public static Object readFromFile(File file) throws Exception {
        return PropertyMap.wrap(PropertyListParser.parse(file));
    }
}
