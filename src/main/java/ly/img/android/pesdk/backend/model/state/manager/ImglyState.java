package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A state of one editor session that is not saved with the settings.
 */
public abstract class ImglyState extends StateObservable<ImglyState.Event> {

    /**
     * Not a Settings, so createSettingsListDump and parcelling leave it out.
     */
    public ImglyState() {
        super();
    }

    enum Event {
    }
}
