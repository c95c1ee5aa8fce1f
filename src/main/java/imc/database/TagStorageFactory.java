/*
 * Picks the storage class from a record's first byte. A null or empty array, or any first byte
 * other than 1, returns null; only version 1 is parsed, by handing the same array to
 * TagMessageStorageV1.
 */
package imc.database;

public class TagStorageFactory
{
    public static final int TAG_STORAGE_VERSION_1 = 1;

    public static TagMessageStorage getTagMessageStorage(byte[] serializedBytes)
    {
        TagMessageStorage storage = null;

        if (serializedBytes == null)
        {
            // Invalid input parameters
            storage = null;
        }
        else if (serializedBytes.length < 1)
        {
            // Invalid input parameters
            storage = null;
        }
        else if (serializedBytes[0] == TAG_STORAGE_VERSION_1)
        {
            // Valid input bytes for version 1
            storage = new TagMessageStorageV1(serializedBytes);
        }

        return storage;
    }
}
