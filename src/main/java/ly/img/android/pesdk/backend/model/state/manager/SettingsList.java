/*
 * Keeps a map from state classes to state objects for one product, creating missing entries lazily
 * by reflection and binding each to this holder. Parceling puts only the product, a temp file, a
 * URI-permission flag and the recorded URIs into the parcel; the Settings entries themselves are
 * marshalled into that temp file. The Parcel constructor reads them back, binds them and snapshots
 * their init state. A reference count starts at one, acquireReference raises it and release lowers
 * it; the last release frees persistent URI permissions and deletes the file the list was read
 * from. A static fair lock serializes parcel reads, parcel writes and permission release across
 * all instances.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import kotlin.jvm.JvmClassMappingKt;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import kotlin.reflect.KClass;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.utils.Trace;
import ly.img.android.pesdk.utils.UriHelper;

/**
 * A model table to save the settings.
 * You can save and restore the {@link SettingsList} with marshalling and unmarshalling it.
 */
public class SettingsList implements Parcelable, SettingsHolderInterface, Closeable {
    /**
     * Save a creator StackTrace into the settingsListCreator
     */
    public static boolean DEBUG_SETTINGS_LIST_CREATOR = false;


    /**
     * Static and fair, so parcel reads, parcel writes and permission release in every instance
     * take turns in arrival order; writeToParcel also sets and clears a process-wide URI recorder
     * in UriHelper, which this lock keeps from overlapping.
     */
    protected static final Lock settingListParcelLock = new ReentrantLock(true);
    /**
     * Filled only by the Parcel constructor from the URIs recorded at write time; released and
     * cleared by the final release.
     */
    protected final HashSet<String> persistentPermissionUris = new HashSet<String>();
    private final IMGLYProduct product;
    /**
     * A ConcurrentHashMap from the product constructor, the caller's own map from the map
     * constructor, or a plain HashMap after unparceling.
     */
    protected Map<Class<? extends StateObservable<?>>, StateObservable<?>> settingsList;
    private boolean doSaveUriPermissions = false;
    /**
     * Starts at 1 for the creator's reference; acquireReference adds one and each release
     * subtracts one until cleanup runs at zero.
     */
    private final AtomicInteger acquires = new AtomicInteger(1);
    /**
     * Set once the count reaches zero; later release calls return at once and finalize skips its
     * warning.
     */
    private boolean isReleased = false;
    /**
     * Set only by the Parcel constructor and deleted on the final release.
     */
    private File marshallFile = null;
    public String settingsListCreator = "Set SettingsList.DEBUG_SETTINGS_LIST_CREATOR = true, to get a creator StackTrace.";

    /**
     * Default constructor
     *
     * @deprecated Use {@link SettingsList#SettingsList(IMGLYProduct)} instead.
     */
    @Deprecated
    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    /**
     * Constructor
     *
     * @param product to use the settings for
     */
    protected SettingsList(@NonNull IMGLYProduct product) {
        if (DEBUG_SETTINGS_LIST_CREATOR) {
            settingsListCreator = Trace.stackAll();
        }
        this.product = product;
        settingsList = new ConcurrentHashMap<Class<? extends StateObservable<?>>, StateObservable<?>>();
        // Only this constructor calls ImglyEventDispatcher.init; the map and Parcel constructors
        // skip it.
        ImglyEventDispatcher.init(this);
    }


    /**
     * Constructor
     *
     * @param product      the product
     * @param settingsList a existing settingsList HashMap
     */
    protected SettingsList(@NonNull IMGLYProduct product, Map<Class<? extends StateObservable<?>>, StateObservable<?>> settingsList) {
        if (DEBUG_SETTINGS_LIST_CREATOR) {
            settingsListCreator = Trace.stackAll();
        }
        this.product = product;
        // The given map is stored by reference, so entries added later through getStateModel also
        // appear in the caller's map.
        this.settingsList = settingsList;
    }

    /**
     * Should only finalize if the Object was never released because the counter was never
     * decremented by the {@link #release()} method.
     *
     * @throws Throwable if finalize fails
     * @see java.lang.Object#finalize()
     * @see #release()
     */
    @Override
    protected void finalize() throws Throwable {
        // A list that never reached a count of zero logs its creator trace and gets one release
        // call here.
        if (!isReleased) {
            String msg = "Unreleased SettingsList detected. You need to call SettingsList.release() to release the junk files.\n" + settingsListCreator;
            Log.e("IMGLY", msg);

            // Release it
            release();
        }
        super.finalize();
    }

    protected SettingsList(Parcel in) {
        if (DEBUG_SETTINGS_LIST_CREATOR) {
            settingsListCreator = Trace.stackAll();
        }
        // Read order must match writeToParcel exactly: product, file, flag, URI count, then the
        // URIs.
        product = (IMGLYProduct) in.readSerializable();
        Parcel unmarshalledParcel = Parcel.obtain();
        settingListParcelLock.lock();
        FileInputStream inputStream = null;
        try {

            marshallFile = (File) in.readSerializable();
            doSaveUriPermissions = in.readInt() == 1;
            int uriCount = in.readInt();
            for (int i = 0; i < uriCount; i++) {
                String uri = in.readString();
                persistentPermissionUris.add(uri);
            }


            // writeToParcel writes a null file when its temp file failed; that case ends in the
            // catch below with an empty map.
            if (marshallFile == null) {
                throw new IOException("No settings file in parcel");
            }
            inputStream = new FileInputStream(marshallFile);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Copies the whole file in 16 KiB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4 * 4096];
            while (true) {
                int read = inputStream.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            final byte[] bytes = output.toByteArray();

            unmarshalledParcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position after the data, so it is reset to 0 before reading
            // the section count.
            unmarshalledParcel.setDataPosition(0);

            // The count is the map size at write time; entries whose key reads back as null are
            // skipped.
            int sectionCount = unmarshalledParcel.readInt();
            Map<Class<? extends StateObservable<?>>, StateObservable<?>> settingsMap = new HashMap<Class<? extends StateObservable<?>>, StateObservable<?>>(sectionCount);
            for (int i = 0; i < sectionCount; i++) {
                Class<? extends StateObservable<?>> key = (Class<? extends StateObservable<?>>) unmarshalledParcel.readSerializable();
                if (key != null) {
                    // The key class's own loader is used so the Settings parcelable of that class
                    // can be resolved.
                    ClassLoader loader = key.getClassLoader();
                    Settings<?> settings = unmarshalledParcel.readParcelable(loader);
                    settingsMap.put(key, settings);
                }
            }

            settingsList = new HashMap<Class<? extends StateObservable<?>>, StateObservable<?>>(settingsMap);
            for (StateObservable<?> settings : settingsMap.values()) {
                // Every entry is bound first and snapshotted in a second pass, so each init state
                // reflects all onCreate and afterCreate calls.
                settings.onBind(this);
            }

            for (StateObservable<?> settings : settingsMap.values()) {
                if (settings instanceof Settings) {
                    ((Settings) settings).saveInitState();
                }
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            // On any read failure the list starts empty, and getStateModel later creates fresh
            // defaults on demand.
            settingsList = new HashMap<Class<? extends StateObservable<?>>, StateObservable<?>>();
            unmarshalledParcel.recycle();
        } finally {
            settingListParcelLock.unlock();
        }
    }

    /**
     * @see Parcelable.Creator
     */
    public static final Parcelable.Creator<SettingsList> CREATOR = new Parcelable.Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // Taken before the URI recorder is registered so no other marshalling can feed URIs into
        // this recorder.
        settingListParcelLock.lock();
        Parcel marshalledParcel = Parcel.obtain();


        final HashSet<String> writtenUris;

        // Both branches create a set, but only with the flag is it registered as the recorder, so
        // URIs touched while marshalling collect in it; otherwise it stays empty and a count of 0
        // is written.
        if (doSaveUriPermissions) {
            // Find all new uris in the following marshalling
            writtenUris = new HashSet<String>();
            UriHelper.internal_registerUriPermissionKeepRecorder(writtenUris);
        } else {
            writtenUris = new HashSet<String>();
        }


        try {

            dest.writeSerializable(product);
            // Writes the full map size even though the loop below may skip entries.
            marshalledParcel.writeInt(settingsList.size());

            for (Map.Entry<Class<? extends StateObservable<?>>, StateObservable<?>> entry : settingsList.entrySet()) {
                StateObservable<?> modelState = entry.getValue();
                // Only Settings entries with a non-null key are saved; other StateObservable
                // entries are left out of the parcel.
                if (modelState instanceof Settings && entry.getKey() != null) {
                    marshalledParcel.writeSerializable(entry.getKey());
                    marshalledParcel.writeParcelable((Settings) modelState, flags);
                }
            }


            // The Settings bytes go to a temp file, and only the File object travels in the
            // parcel.
            byte[] bytes = marshalledParcel.marshall();
            File tempFile = null;
            try {
                tempFile = File.createTempFile("settingsFile", "dump");
                tempFile.deleteOnExit();
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                outputStream.write(bytes);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A null file makes the receiving constructor fail into its empty-map path.
                tempFile = null;
            }

            dest.writeSerializable(tempFile);
            dest.writeInt(doSaveUriPermissions ? 1 : 0);
            dest.writeInt(writtenUris.size());
            for (String uri : writtenUris) {
                dest.writeString(uri);
            }

        } finally {
            // Stop find uris
            UriHelper.internal_registerUriPermissionKeepRecorder(null);

            settingListParcelLock.unlock();
            marshalledParcel.recycle();
        }
    }


    @Override
    public void close() throws IOException {
        // Lets the list be used with try-with-resources; closing counts as one release.
        release();
    }

    @Override
    public void release() {
        // Avoid calling release multiple times.
        if (isReleased) {
            return;
        }

        // Example: created (1) and acquired twice (3); three release calls give 2, 1, 0, and only
        // the third runs the cleanup.
        int acquired = acquires.decrementAndGet();
        if (acquired <= 0) {
            isReleased = true;

            // Same lock as parceling, so the URI set is not released while a Parcel constructor is
            // filling it.
            settingListParcelLock.lock();
            try {
                UriHelper.internal_releasePermissionsUris(persistentPermissionUris);
                persistentPermissionUris.clear();
            } finally {
                settingListParcelLock.unlock();
            }


            try {
                if (marshallFile != null) {
                    // The delete result is not checked; a file that cannot be deleted stays
                    // behind.
                    marshallFile.delete();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    @NonNull
    public SettingsList acquireReference() {
        // Returns this same instance; every acquire must be paired with a release for cleanup to
        // run.
        acquires.incrementAndGet();
        return this;
    }

    @Override
    @NonNull
    public Map<Class<? extends StateObservable<?>>, StateObservable<?>> getAsMap() {
        // Returns the live map, so changes through it affect this list.
        return settingsList;
    }

    /**
     * Returns the {@link AssetConfig} for this SettingsList.
     *
     * @return the {@link AssetConfig} for this SettingsList
     */
    public AssetConfig getConfig() {
        // Creates and binds a default AssetConfig on first access if none is stored.
        return getSettingsModel(AssetConfig.class);
    }

    @Override
    public <StateClass extends Settings<?>> StateClass getSettingsModel(Class<StateClass> settingsClass) {
        return getStateModel(settingsClass);
    }

    @Override
    public synchronized <StateClass extends StateObservable<?>> StateClass get(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }


    @NonNull
    public synchronized <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull Class<StateClass> stateClass) {
        StateObservable<?> settings;
        // The instance is built from the product-specific class but stored under the key class, so
        // requests that translate to the same key share one object.
        Class types = StateHandler.translateClass(product, stateClass);
        Class key = StateHandler.translateToClassKey(stateClass);
        // Synchronized, so two threads asking for a missing key cannot create two instances.
        settings = settingsList.get(key);
        if (settings == null) {
            try {
                Constructor<?> constructor;
                try {
                    constructor = types.getConstructor();
                } catch (Exception e) {
                    // Every state class needs a public no-argument constructor to be created here.
                    throw new RuntimeException("StateClass: \"" + types + "\" has no default constructor");
                }
                //noinspection unchecked
                settings = (StateObservable<?>) constructor.newInstance();

                // Stored before onBind so a lookup made during onCreate on the same thread finds
                // this instance instead of creating another.
                settingsList.put(key, settings);
                settings.onBind(this);

                // The snapshot is taken after binding so defaults set in onCreate and afterCreate
                // count as the init state.
                if (settings instanceof Settings) {
                    ((Settings) settings).saveInitState();
                }

            } catch (Exception e) {
                // Wraps every failure, including the missing-constructor error above, in a
                // RuntimeException.
                throw new RuntimeException("Error while instance settings class", e);
            }
        }
        //noinspection unchecked
        return (StateClass) settings;
    }

    @Override
    public <StateClass extends Settings<?>> StateClass getSettingsModel(KClass<StateClass> settingsClass) {
        // Converts the Kotlin class and uses the same lazy creation as the Class overload.
        return getStateModel(JvmClassMappingKt.getJavaClass(settingsClass));
    }

    @Override
    public synchronized <StateClass extends StateObservable<?>> StateClass get(KClass<StateClass> stateClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(stateClass));
    }

    @NonNull
    public synchronized <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull KClass<StateClass> stateClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(stateClass));
    }

    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    @Override
    public boolean getSaveUriPermissions() {
        return doSaveUriPermissions;
    }

    @Override
    public void setSaveUriPermissions(boolean save) {
        // Only affects later writeToParcel calls; URIs already written are unchanged.
        doSaveUriPermissions = save;
    }

    /**
     * Reset one settings state so it will be the same as init state again.
     *
     * @param settingsClass the settings class that you want reset
     */
    @Override
    public void reset(@NonNull Class<? extends Settings<?>> settingsClass) {
        //noinspection SuspiciousMethodCalls
        Settings settings = (Settings) settingsList.get(settingsClass);
        // Looked up with the given class directly, not the translated key, and a missing entry is
        // neither created nor reset.
        if (settings != null) {
            settings.reset();
        }
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Feature checks depend only on the product fixed at construction.
        return product.hasFeature(feature);
    }

    /**
     * pass a EventTracker to this {@link SettingsList}
     *
     * @param handler your tracker instance
     * @return this SettingsList for chaining
     */
    @SuppressWarnings("unchecked")
    public SettingsList setEventTracker(EventTracker handler) {
        // Keyed by the tracker's runtime class, so a second tracker of the same class replaces the
        // first; it is bound here but is not a Settings entry, so it is not parceled.
        settingsList.put(handler.getClass(), handler);
        handler.onBind(this);
        return this;
    }
}
