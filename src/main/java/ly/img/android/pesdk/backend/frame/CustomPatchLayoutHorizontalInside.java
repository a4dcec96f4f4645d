package ly.img.android.pesdk.backend.frame;

/**
 * Top and bottom span the whole width, their start and end tiles being the corners; left and right
 * lie between them. Every side is one guide thick.
 */
public class CustomPatchLayoutHorizontalInside extends CustomPatchLayout {
    private final CustomPatchFrameAsset config;

    public CustomPatchLayoutHorizontalInside(CustomPatchFrameAsset config) {
        this.config = config;
    }

    @Override
    public CustomPatchLayoutGroup calculateBottomGroup() {
        // The bottom side sits one guide up from the bottom edge, flush with it, and spans the
        // full width.
        return CustomPatchLayoutGroup.horizontal(config.bottomImageGroup, 0, size.height() - guide, size.width(), guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateLeftGroup() {
        // The side runs from guide to height - guide, so it fits between the full-width top and
        // bottom sides.
        return CustomPatchLayoutGroup.vertical(config.leftImageGroup, 0, guide, size.height() - guide, guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateRightGroup() {
        return CustomPatchLayoutGroup.vertical(config.rightImageGroup, size.width() - guide, guide, size.height() - guide, guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateTopGroup() {
        return CustomPatchLayoutGroup.horizontal(config.topImageGroup, 0, 0, size.width(), guide);
    }
}
