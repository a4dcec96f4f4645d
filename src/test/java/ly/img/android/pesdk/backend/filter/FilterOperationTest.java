/*
 * Runs a RoxOperator chain of RoxChain.Source, RoxFilterOperation and RoxChain.Sink for filters
 * set on FilterSettings. It then reads back the uniforms captured by UniformGles. Each test gets a
 * fresh StateHandler and a FILTER licence, which tearDown revokes. render runs the operator
 * through RoxChain.onGl, and the tests compare the sink's result texture with the source's.
 */
package ly.img.android.pesdk.backend.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;
import ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.operator.rox.UniformGles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 4: the filter assets applied by the filter operation, with the filter's intensity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformGles.class)
public class FilterOperationTest {
    /**
     * Holds the LUT image file; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FilterSettings filterSettings;
    private RoxOperator operator;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.FILTER);
        // Source and Sink keep their texture and result in static fields, so these are reset
        // before each chain is built.
        RoxChain.reset();
        StateHandler stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList());
        filterSettings = stateHandler.getSettingsModel(FilterSettings.class);
        operator = new RoxOperator(stateHandler);
        operator.setOperations(RoxChain.Source.class, RoxFilterOperation.class, RoxChain.Sink.class);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    private void render() throws Exception {
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
    }

    /**
     * Returns the first component of the values recorded for that uniform.
     */
    private static float uniform(String name) {
        return UniformGles.uniform(name)[0];
    }

    @Test
    public void withoutAFilterTheSourcePassesThrough() throws Exception {
        render();
        // With no filter set, the source texture object itself reaches the sink.
        assertSame(RoxChain.Source.texture, RoxChain.Sink.result);
    }

    @Test
    public void aLutFilterReadsItsTilesAtTheIntensity() throws Exception {
        File lut = folder.newFile("lut.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", lut);
        // A 64 × 64 image used as a LUT of 8 by 8 tiles at resolution 64. Its pixels are all
        // black, since only the uniforms are checked.
        filterSettings.setFilter(new LutColorFilterAsset("lut", ImageSource.create(Uri.fromFile(lut)), 8, 8, 64));
        filterSettings.setIntensity(0.3f);
        render();
        assertNotSame(RoxChain.Source.texture, RoxChain.Sink.result);
        assertEquals(RoxChain.WIDTH, RoxChain.Sink.result.getWidth());
        assertEquals(0.3f, uniform("u_intensity"), 0f);
        // The resolution and tile count given to the asset reach the shader as u_texRes and
        // u_hTileCount.
        assertEquals(64f, uniform("u_texRes"), 0f);
        assertEquals(8f, uniform("u_hTileCount"), 0f);

        // A new intensity renders again
        filterSettings.setIntensity(1.4f);
        render();
        // An intensity of 1.4 reaches the shader as 1.
        assertEquals(1f, uniform("u_intensity"), 0f);
    }

    @Test
    public void aDuotoneMapsTheIntensityAroundItsMiddleAndAHatchFollowsTheImageSize() throws Exception {
        filterSettings.setFilter(new DuotoneFilterAsset("duo", Color.RED, Color.BLACK));
        filterSettings.setIntensity(0.75f);
        render();
        // An intensity of 0.75 reaches the shader as 0.5, so a duotone does not pass it through as
        // set.
        assertEquals(0.5f, uniform("u_intensity"), 0.0001f);
        // The light colour, red, reaches u_light as RGBA floats.
        assertArrayEquals(new float[]{1f, 0f, 0f, 1f}, UniformGles.uniform("u_light"), 0f);

        filterSettings.setFilter(new FilterAssetHatch());
        render();
        assertNotSame(RoxChain.Source.texture, RoxChain.Sink.result);
        assertEquals(1f, uniform("u_delta"), 0f);
        // The hatch's u_width follows the image width, RoxChain.WIDTH, and its u_delta is 1.
        assertEquals((float) RoxChain.WIDTH, uniform("u_width"), 0f);
    }
}
