package imc.subjects;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Abstract Serializable base for subject details, with shared display tables and a round trip
 * through Java serialization to and from byte arrays. Subclasses inherit both conversions. Both
 * conversions swallow failures and return null instead of throwing.
 */
public abstract class SubjectData implements Serializable {
    public static final String NOT_DEFINED_LABEL = "--";
    public static final String UNKNOWN_LANG_DISPLAY_NAME = "Unknown";

    /**
     * List position is the lookup index: 0 is the undefined label "--", 1 is "M" and 2 is "F".
     */
    public static final @NonNull ArrayList<String> SEX_DISPLAY_TYPE_MAP = new ArrayList<>();
    static {SEX_DISPLAY_TYPE_MAP.add(NOT_DEFINED_LABEL);
            SEX_DISPLAY_TYPE_MAP.add("M");
            SEX_DISPLAY_TYPE_MAP.add("F");}

    /**
     * Shares positions with LANG_NAME_TYPE_MAP, so index 1 gives "English" here and "english"
     * there; index 0 is the unknown entry in both.
     */
    public static final @NonNull String[] LANG_DISPLAY_NAMES =
            new String[] {UNKNOWN_LANG_DISPLAY_NAME, "English", "French", "Spanish"};

    public static final @NonNull ArrayList<String> LANG_NAME_TYPE_MAP = new ArrayList<>();
    static {LANG_NAME_TYPE_MAP.add("unknown");
            LANG_NAME_TYPE_MAP.add("english");
            LANG_NAME_TYPE_MAP.add("french");
            LANG_NAME_TYPE_MAP.add("spanish");}


    /**
     * Writes the runtime subclass with its whole object graph; returns null if an IOException
     * occurs, such as one caused by a field that cannot be serialized.
     */
    public byte[] toSerializedBytes() {
        byte[] retBytes = null;
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
            // Flushes before toByteArray so that data buffered in the object stream reaches bos.
            out.flush();
            retBytes = bos.toByteArray();
        } catch (IOException ex) {
            //ignore exception
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
            }
        }
        return retBytes;
    }

    /**
     * Returns null if reading fails, the class is not found, or the object read is not a
     * SubjectData.
     */
    public static SubjectData fromSerializedBytes(byte[] serializedBytes) {
        SubjectData retSubjectData = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedBytes);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(byteArrayInputStream);
            Object readObject = in.readObject();
            // A stream holding some other type yields null rather than a ClassCastException.
            if(readObject instanceof SubjectData) {
                retSubjectData = (SubjectData) readObject;
            }
        } catch (IOException ex) {
            //ignore exception
        } catch (ClassNotFoundException ex) {
            // ignore exception
        }
        catch(java.lang.ClassCastException ex) {
            // ignore exception
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // ex ignore - we have done our best
            }
        }
        return retSubjectData;
    }
}
