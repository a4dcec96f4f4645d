/*
 * Subclasses get an empty Event enum as their event type and leave parceling entirely to Settings.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

/**
 * Settings without own state; never reports changes or non default values.
 */
public abstract class EventTracker extends Settings<EventTracker.Event> {

  public EventTracker() {
    super(EventTracker.Event.class);
  }

  protected EventTracker(Parcel in) {
    super(in);
  }

  /**
   * Has no constants; it only fills the type parameter that Settings needs.
   */
  enum Event {
    ;
  }

  @Override
  public boolean hasChanges() {
    return false;
  }

  @Override
  public boolean hasNonDefaults() {
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
  }
}
