/*
 * Describes a tool panel as an asset: an identifier plus the panel class to instantiate.
 * createPanel builds the panel reflectively through the class's constructor that takes a
 * StateHandler. It returns the panel only when its license check passes, and returns null when the
 * panel is not licensed or its class cannot be loaded. The panel class travels through a Parcel as
 * a Serializable after the superclass fields.
 */
package ly.img.android.pesdk.ui.model.data;

import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class PanelData extends AbstractAsset {

    public static final Creator<PanelData> CREATOR = new Creator<PanelData>() {
        @Override
        public PanelData createFromParcel(Parcel in) {
            return new PanelData(in);
        }

        @Override
        public PanelData[] newArray(int size) {
            return new PanelData[size];
        }
    };

    public Class<? extends AbstractToolPanel> panelClass;

    public PanelData(@NonNull String identifier, @NonNull Class<? extends AbstractToolPanel> panelClass) {
        super(identifier);
        this.panelClass = panelClass;
    }

    public AbstractToolPanel createPanel(StateHandler stateHandler) {

        try {
            // The panel class must declare a public constructor taking exactly a StateHandler;
            // otherwise NoSuchMethodException is rethrown below as a RuntimeException.
            AbstractToolPanel panel = panelClass.getConstructor(StateHandler.class).newInstance(stateHandler);
            // An unlicensed panel is logged and dropped, which falls through to the null return.
            if (panel.allowedByLicense()) {
                return panel;
            } else {
                Log.e("EditorSdk", "Your license do not cover this feature");
            }
        } catch (NoClassDefFoundError classDefFoundError) {
            Log.e("EditorSdk", "Panel class not found, you may not have included the package", classDefFoundError);
        } catch (InstantiationException e) {
            // Reflection failures other than a missing class are not recoverable here and are
            // wrapped as unchecked exceptions.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        // Callers must handle null, which is returned for both an unlicensed panel and a missing
        // class.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The read order in the Parcel constructor must match: superclass fields first, then the
        // class.
        dest.writeSerializable(this.panelClass);
    }

    protected PanelData(Parcel in) {
        super(in);
        this.panelClass = (Class<? extends AbstractToolPanel>) in.readSerializable();
    }

    public Class<? extends AbstractToolPanel> getPanelClass() {
        return panelClass;
    }

    @NonNull
    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return PanelData.class;
    }
}
