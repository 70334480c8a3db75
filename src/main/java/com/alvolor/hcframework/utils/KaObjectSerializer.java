/*
 * Stores and loads single Java-serialized objects in app-private files, using the key as the file
 * name, through one shared instance. deserialize returns null both when nothing is stored and on
 * any read error, so callers cannot tell a missing value from a failed read. serialize reports
 * success as a boolean.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KaObjectSerializer implements ObjectSerializer
{
    private static KaObjectSerializer sharedInstance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static KaObjectSerializer getSharedInstance()
    {
        if (null == sharedInstance)
        {
            sharedInstance = new KaObjectSerializer();
        }
        return sharedInstance;
    }

    @Override
    public Object deserialize(Context context, String key)
    {
        Object readObject = null;
        // try-with-resources closes both streams on every path, including failures.
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream is = new ObjectInputStream(fis))
        {
            readObject = is.readObject();
        }
        catch (FileNotFoundException e)
        {
            DebugLog.i("KaObjectSerializer", "File not found: " + key);
            readObject = null;
        }
        catch (Exception e)
        {
            // Covers a corrupt stream or a stored class that no longer matches; it is logged as an
            // error and gives null, just like a missing file.
            DebugLog.e("KaObjectSerializer", "Error deserialize: " + e.getMessage());
            readObject = null;
        }

        return readObject;
    }

    @Override
    public boolean serialize(Context context, String key, Object object)
    {
        // The old file is removed before writing, so a failed write loses the earlier value, and
        // deserialize then returns null for this key.
        context.deleteFile(key);
        boolean result = false;

        try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos))
        {
            os.writeObject(object);
            os.flush();

            // Set only after writeObject completes; a non-serializable object throws
            // NotSerializableException, which is caught below and gives false.
            result = true;
        }
        catch (FileNotFoundException e)
        {
            DebugLog.i("KaObjectSerializer", "File not found: " + key);
            result = false;
        }
        catch (Exception e)
        {
            DebugLog.e("KaObjectSerializer", "Error serialize : " + e.getMessage());
            result = false;
        }

        return result;
    }
}
