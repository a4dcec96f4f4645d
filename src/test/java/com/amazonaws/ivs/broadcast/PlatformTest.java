/*
 * Checks that Platform.readResource loads shader source by name, keeps its trailing newline and
 * returns null for an unknown name.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void shaderResourcesAreReadByName() {
        Context context = RuntimeEnvironment.getApplication();
        String vertex = Platform.readResource(context, "es2_base");
        assertTrue(vertex.contains("gl_Position") && vertex.endsWith("}\n"));
        // The es3 shader keeps its GLSL ES 3.00 version line as its first line.
        assertTrue(Platform.readResource(context, "es3_y420p_nv12").startsWith("#version 300 es\n"));
        assertNull(Platform.readResource(context, "es4_base"));
    }
}
