/*
 * Loads coordinate definitions once, when the class is initialised, from a properties resource
 * bundle, and looks them up by key. Each property value is parsed by position into three strings
 * and four doubles, which become one MdvCoordinateDefinition. Load errors are only logged, so a
 * lookup returns null both for unknown keys and for entries that failed to load.
 */
package com.ixvatro.common.util.coords.definition;

import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Helper-Klasse für MDV Koordinatentransformationen.</br>
 * </br>
 * Laedt die Defintionen der verfuegbaren Koordinatentransformationen.
 */
public class MdvCoordinateDefinitionHelper
{

    /**
     * Assigned by a cast, so the resource must load as a PropertyResourceBundle or the cast
     * throws.
     */
    private static PropertyResourceBundle bundle;

    /* private members */
    private static HashMap<String, MdvCoordinateDefinition> mdvCoordinateDefinitionMap = new HashMap<String, MdvCoordinateDefinition>();

    /* static initialization */
    static
    {
        // Runs once, on first use of the class.
        init();
    }

    /* getter */

    public static MdvCoordinateDefinition getMDVCoordinateDefinition(String key)
    {
        MdvCoordinateDefinition mdvCoordinateDefinition = null;
        if (mdvCoordinateDefinitionMap.containsKey(key))
        {
            mdvCoordinateDefinition = mdvCoordinateDefinitionMap.get(key);
        }
        return mdvCoordinateDefinition;
    }

    /* private functions */

    private static void init()
    {
        try
        {
            bundle = (PropertyResourceBundle) ResourceBundle.getBundle("res.raw.mdv_coordinate_definitions");
            if (!mdvCoordinateDefinitionMap.isEmpty())
            {
                mdvCoordinateDefinitionMap.clear();
            }

            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                String values = bundle.getString(key);

                int subStringStart, subStringEnd;
                String ellipsoid, transformation, projection;
                double xOffset, yOffset, xFactor, yFactor;
                // Fields are read in order. The first starts just after '{'. Each later field
                // starts two characters past the previous comma, skipping the comma and one
                // following character, and the last field ends at '}'. For example, "{a, b, c, 1,
                // 2, 3, 4}" gives ellipsoid a, transformation b and projection c, then offsets 1
                // and 2 and factors 3 and 4.
                subStringStart = values.indexOf('{');
                subStringEnd = values.indexOf(',', subStringStart + 1);
                ellipsoid = values.substring(subStringStart + 1, subStringEnd);

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf(',', subStringStart + 1);
                transformation = values.substring(subStringStart + 1, subStringEnd);

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf(',', subStringStart + 1);
                projection = values.substring(subStringStart + 1, subStringEnd);

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf(',', subStringStart + 1);
                xOffset = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf(',', subStringStart + 1);
                yOffset = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf(',', subStringStart + 1);
                xFactor = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

                subStringStart = subStringEnd + 1;
                subStringEnd = values.indexOf('}', subStringStart + 1);
                yFactor = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

                MdvCoordinateDefinition mdvCoordinateDefinition = new MdvCoordinateDefinition(ellipsoid, transformation, projection, xOffset, yOffset, xFactor, yFactor);
                mdvCoordinateDefinitionMap.put(key, mdvCoordinateDefinition);
            }

        }
        catch (IllegalArgumentException e)
        {
            // A malformed number throws NumberFormatException, which is an
            // IllegalArgumentException. Entries parsed before it stay in the map, and the
            // remaining ones are skipped.
            Log.e("CoordTrans","Importing mdv coordinate definitions failed.");
        }
        catch (Exception e)
        {
            // Reached for other failures, such as a missing bundle, a failed cast or a missing
            // separator.
            Log.e("CoordTrans","Could not load mdv coordinate definitions!");
        }
    }


}
