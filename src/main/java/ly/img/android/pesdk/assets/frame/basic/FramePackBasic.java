package ly.img.android.pesdk.assets.frame.basic;

import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.FrameItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * The basic frame pack: the frame items offered when the configuration names none. Each call
 * builds new items.
 */
public abstract class FramePackBasic {

    /**
     * Returns a new list of new items on each call, so callers may change it without affecting
     * other callers.
     */
    public static DataSourceIdItemList<FrameItem> getFramePack() {
        DataSourceIdItemList<FrameItem> frames = new DataSourceIdItemList<>();
        frames.add(new FrameItem("imgly_frame_basic", R.string.imgly_frame_name_basic, ImageSource.create(R.drawable.imgly_frame_basic)));
        return frames;
    }
}
