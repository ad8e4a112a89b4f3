/*
 * Uses reflection to check each field of each nested class of R that Resources can resolve by name
 * and type. The id in R must equal the one Resources reports, and that id must map back to the
 * same entry name. At least 35 resources must match this way.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.dorvotra.csrcapp.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Each resource the app defines keeps the id R.java gives it. */
@RunWith(AppTestRunner.class)
public class ResourceIdTest {

    @Test
    public void everyDefinedResourceHasItsRJavaId() throws Exception {
        Resources res = PowerApplication.getInstance().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // getIdentifier answers 0 for a name that has no resource of that type, and such
                // fields are skipped.
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.dorvotra.csrcapp");
                if (id != 0) {
                    defined++;
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
                }
            }
        }
        // The lower bound keeps the test from passing when almost nothing resolves.
        assertTrue("too few resources defined: " + defined, defined >= 35);
    }
}
