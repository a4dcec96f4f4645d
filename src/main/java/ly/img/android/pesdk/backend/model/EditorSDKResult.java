/*
 * Reads and writes an editor result as extras of an Intent: the status and product as their enum
 * names, the Uris and settings list as parcelable extras. Builder owns a new Intent, writes the
 * status when it is constructed and the other parts through its setters. Its getters and getResult
 * wrap that same Intent, so they see the latest writes.
 */
package ly.img.android.pesdk.backend.model;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

/**
 * The editor's result, carried in the result Intent: its status, product, source and result Uri
 * and the settings the editor ended with.
 */
public class EditorSDKResult {
    /**
     * Keys of the status and product extras; each holds an enum constant's name.
     */
    private static final String STATUS = "EDITOR_SDK_RESULT_STATUS";
    private static final String PRODUCT = "EDITOR_SDK_RESULT_PRODUCT";

    public enum Status {
        CANCELED,
        CANCELED_BY_SYSTEM,
        DONE_WITHOUT_EXPORT,
        EXPORT_DONE
    }

    /**
     * The extra names of the result Intent.
     */
    public static final class LegacySupport {
        public static final String SETTINGS_LIST = "SETTINGS_LIST";
        public static final String SOURCE_IMAGE_URI = "SOURCE_IMAGE_URI";
        public static final String RESULT_IMAGE_URI = "RESULT_IMAGE_URI";

        private LegacySupport() {
        }
    }

    private final Intent intent;

    public EditorSDKResult(@NonNull Intent intent) {
        this.intent = intent;
    }

    @NonNull
    public Intent getIntent() {
        return intent;
    }

    @NonNull
    public Status getStatus() {
        // An Intent without a status counts as canceled by the system; a name that matches no
        // constant makes Status.valueOf throw an IllegalArgumentException.
        String status = intent.getStringExtra(STATUS);
        return status == null ? Status.CANCELED_BY_SYSTEM : Status.valueOf(status);
    }

    @Nullable
    public IMGLYProduct getProduct() {
        String product = intent.getStringExtra(PRODUCT);
        // A missing product extra gives null, and so does one written by setProduct(null).
        return product == null ? null : IMGLYProduct.valueOf(product);
    }

    @Nullable
    public Uri getSourceUri() {
        return intent.getParcelableExtra(LegacySupport.SOURCE_IMAGE_URI);
    }

    @Nullable
    public Uri getResultUri() {
        return intent.getParcelableExtra(LegacySupport.RESULT_IMAGE_URI);
    }

    @Nullable
    public SettingsList getSettingsList() {
        return intent.getParcelableExtra(LegacySupport.SETTINGS_LIST);
    }

    /**
     * Collects the result's parts into its Intent.
     */
    public static class Builder {
        private final Intent intent = new Intent();
        private final Status status;

        public Builder(@NonNull Status status) {
            this.status = status;
            // Written at once, so even a builder with no setter calls yields an Intent that
            // carries a status.
            intent.putExtra(STATUS, status.name());
        }

        @NonNull
        public Status getStatus() {
            return status;
        }

        @Nullable
        public IMGLYProduct getProduct() {
            // Reads back through a new result over the builder's Intent, so it returns what
            // setProduct last wrote.
            return getResult().getProduct();
        }

        public void setProduct(@Nullable IMGLYProduct product) {
            intent.putExtra(PRODUCT, product == null ? null : product.name());
        }

        @Nullable
        public Uri getSourceUri() {
            return getResult().getSourceUri();
        }

        public void setSourceUri(@Nullable Uri sourceUri) {
            intent.putExtra(LegacySupport.SOURCE_IMAGE_URI, sourceUri);
        }

        @Nullable
        public Uri getResultUri() {
            return getResult().getResultUri();
        }

        public void setResultUri(@Nullable Uri resultUri) {
            intent.putExtra(LegacySupport.RESULT_IMAGE_URI, resultUri);
        }

        @Nullable
        public SettingsList getSettingsList() {
            return getResult().getSettingsList();
        }

        public void setSettingsList(@Nullable SettingsList settingsList) {
            intent.putExtra(LegacySupport.SETTINGS_LIST, settingsList);
        }

        @NonNull
        public Intent getIntent() {
            // The Intent itself, not a copy, so later setter calls change it too.
            return intent;
        }

        @NonNull
        public EditorSDKResult getResult() {
            // Each call makes a new wrapper over the same Intent, so results taken earlier also
            // see later setter calls.
            return new EditorSDKResult(intent);
        }
    }
}
