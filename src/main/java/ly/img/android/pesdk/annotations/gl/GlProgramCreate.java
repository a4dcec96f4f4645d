package ly.img.android.pesdk.annotations.gl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the shaders of a GL program: the base class named by {@link #create()} (in the
 * package {@code ly.img.android.pesdk.backend.programs}) holds them, with a cached handle and a
 * setter for each uniform ({@code u_name} gives {@code setUniformName}).
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface GlProgramCreate {
    /**
     * Source retention: the annotation is read only while compiling and is absent from class
     * files.
     */
    String create();

    String vertexShaderCode();

    String fragmentShaderCode();
}
