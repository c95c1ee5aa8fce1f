/*
 * Holds one position fix as latitude, longitude and speed, set once in the constructor and read
 * back through getters. It is serializable, with a custom writer that appends a version number
 * after the fields.
 */
package imc.tag.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MedicLocation implements Serializable
{
    ////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////

    public final static int MODEL_VERSION = 0;
    /**
     * Fixed, so serialized forms stay compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    ////////////////////////////////////////////////////////////////////////////////
    // Variable Declaration
    ////////////////////////////////////////////////////////////////////////////////

    private double mLatitude;
    private double mLongitude;
    private double mSpeed;

    ////////////////////////////////////////////////////////////////////////////////
    // Method Definitions
    ////////////////////////////////////////////////////////////////////////////////


    public MedicLocation(double latitude, double longitude, double speed){
        mLatitude = latitude;
        mLongitude = longitude;
        mSpeed = speed;
    }

    /**
     * Writes the default fields, then MODEL_VERSION boxed as an Integer after them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.defaultWriteObject();
        out.writeObject(new Integer(MODEL_VERSION));
    }

    /**
     * Restores only the default fields; the version written after them is not read here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    public double getLatitude(){
        return mLatitude;
    }

    public double getLongitude(){
        return mLongitude;
    }

    public double getSpeed(){
        return mSpeed;
    }

}
