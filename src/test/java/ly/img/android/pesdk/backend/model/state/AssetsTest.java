/*
 * Tests the asset configuration of a photo editor settings list: adding assets by id with or
 * without replacement, looking them up by type and id, choosing among versions of one asset by a
 * state's version, and the default crop aspects. Design is a minimal asset whose legacy version
 * and tag let each test see which instance a lookup returned. setUp initialises the SDK before
 * building the settings list, so each test starts from a fresh config.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.SemVersion;
import ly.img.android.pesdk.linker.ConfigMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    /** An asset that may be the layout of an older version. */
    static class Design extends AbstractAsset {
        /**
         * Null marks the current layout; a version marks a layout that serves states up to that
         * version, as the version test expects.
         */
        private final SemVersion legacyVersion;
        /**
         * Tells apart instances that share one id.
         */
        final String tag;

        Design(String id, SemVersion legacyVersion, String tag) {
            super(id);
            this.legacyVersion = legacyVersion;
            this.tag = tag;
        }

        @Override
        public Class<? extends AbstractAsset> getConfigType() {
            // Keeps these assets under their own type, so a lookup of "blocks" as a
            // CropAspectAsset finds nothing.
            return Design.class;
        }

        @Override
        public SemVersion getLegacyVersion() {
            return legacyVersion;
        }
    }

    private AssetConfig config;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        config = new PhotoEditorSettingsList().getSettingsModel(AssetConfig.class);
    }

    @Test
    public void addReplaceAndFindById() {
        // Without replace, the second asset with an existing id is expected to be ignored, so
        // "first" stays; with replace, "third" takes its place.
        config.addAsset(false, new Design("blocks", null, "first"), new Design("blocks", null, "second"));
        assertEquals("first", config.getAssetById(Design.class, "blocks").tag);
        config.addAsset(true, new Design("blocks", null, "third"));
        assertEquals("third", config.requireAssetById(Design.class, "blocks").tag);

        assertNull(config.getAssetById(Design.class, "unknown"));
        assertNull(config.getAssetById(CropAspectAsset.class, "blocks"));
        // requireAssetById is expected to throw where getAssetById returns null.
        assertThrows(RuntimeException.class, () -> config.requireAssetById(Design.class, "unknown"));
    }

    @Test
    public void aStateOfAnOlderVersionFindsTheLayoutOfItsTime() {
        Design current = new Design("blocks", null, "current");
        Design v3_1 = new Design("blocks", new SemVersion(3, 1, 0), "3.1");
        Design v3_5 = new Design("blocks", new SemVersion(3, 5, 0), "3.5");
        config.addAsset(false, v3_5, current, v3_1);
        ConfigMap<Design> designs = config.getAssetMap(Design.class);

        // A versioned lookup picks the legacy asset with the smallest version not below the
        // requested one: 3.0.2 and 3.1.0 get 3.1, and 3.2.0 gets 3.5. 3.10.0 is above every legacy
        // version, because the minor part compares as ten, so it gets the current asset.
        assertSame(v3_1, designs.get("blocks", new SemVersion(3, 0, 2)));
        assertSame(v3_1, designs.get("blocks", new SemVersion(3, 1, 0)));
        assertSame(v3_5, designs.get("blocks", new SemVersion(3, 2, 0)));
        assertSame(current, designs.get("blocks", new SemVersion(3, 10, 0)));
        // A legacy asset can also be fetched by its id plus its version suffix.
        assertSame(v3_5, designs.get("blocks-v3_5_0"));
        assertNull(designs.get("other", new SemVersion(3, 0, 0)));
    }

    @Test
    public void theCropAspectsStartWithTheFreeCrop() {
        List<String> ids = new ArrayList<>();
        for (CropAspectAsset aspect : config.getAssetMap(CropAspectAsset.class)) ids.add(aspect.getId());
        // The defaults are expected to be eight aspects with free crop first; the 16:9 aspect
        // reports width 16 and height 9.
        assertEquals(CropAspectAsset.FREE_CROP.getId(), ids.get(0));
        assertEquals(8, ids.size());
        CropAspectAsset wide = config.getAssetById(CropAspectAsset.class, "imgly_crop_16_9");
        assertEquals(16, wide.getWidth());
        assertEquals(9, wide.getHeight());
    }
}
