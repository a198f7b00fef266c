package oracle.upgrade.commons.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Java serialization of objects to bytes and to files.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] buffer) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer))) {
            return in.readObject();
        }
    }

    /**
     * Writes the object to the file, replacing its content.
     */
    public static void serialize(Object object, String targetPath, UpgLogger logger) throws IOException {
        logger.debug("Serializing " + object.getClass().getName() + " to " + targetPath);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(targetPath))) {
            out.writeObject(object);
        }
    }

    /**
     * Reads the object stored in the file. A class that cannot be found is reported as an
     * IOException.
     */
    public static Object deserialize(String sourcePath, UpgLogger logger) throws IOException {
        logger.debug("Deserializing " + sourcePath);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sourcePath))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
