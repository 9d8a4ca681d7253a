/*
 * Reads serialized objects while tolerating a serialVersionUID that differs from the local class.
 * Each class descriptor from the stream is checked against the local class of the same name. When
 * the IDs differ, the local descriptor is returned so reading goes on with the local class rather
 * than failing on the mismatch.
 */
package com.calroren.facemorphing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class MyObjIntputStream extends ObjectInputStream {
    public MyObjIntputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();	// initially streams descriptor

        Class<?> localClass; // the class in the local JVM that this descriptor represents.
        try {
            localClass = Class.forName(resultClassDescriptor.getName());
        } catch (ClassNotFoundException e) {
            // A class absent locally keeps the stream descriptor and is left to normal resolution.
            return resultClassDescriptor;
        }
        ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
        if (localClassDescriptor != null) {										// only if class implements serializable
            final long localSUID = localClassDescriptor.getSerialVersionUID();
            final long streamSUID = resultClassDescriptor.getSerialVersionUID();
            if (streamSUID != localSUID) {			// check for serialVersionUID mismatch.
                final StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
                s.append("local serialVersionUID = ").append(localSUID);
                s.append(" stream serialVersionUID = ").append(streamSUID);
                Exception e = new InvalidClassException(s.toString());
                resultClassDescriptor = localClassDescriptor; // Use local class descriptor for deserialization
            }
        }
        // When the IDs match, or the class is not Serializable, the stream descriptor is returned
        // unchanged.
        return resultClassDescriptor;
    }
}
