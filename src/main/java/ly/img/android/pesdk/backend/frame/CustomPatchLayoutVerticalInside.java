package ly.img.android.pesdk.backend.frame;

/**
 * Left and right span the whole height, their start and end tiles being the corners; top and bottom
 * lie between them. Every side is one guide thick.
 */
public class CustomPatchLayoutVerticalInside extends CustomPatchLayout {
    private final CustomPatchFrameAsset config;

    public CustomPatchLayoutVerticalInside(CustomPatchFrameAsset config) {
        this.config = config;
    }

    @Override
    public CustomPatchLayoutGroup calculateBottomGroup() {
        // The side is inset by one guide at each end, so it fits between the full-height left and
        // right sides.
        return CustomPatchLayoutGroup.horizontal(config.bottomImageGroup, guide, size.height() - guide, size.width() - guide, guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateLeftGroup() {
        // The left and right sides take the full height, so their start and end tiles form the
        // corners.
        return CustomPatchLayoutGroup.vertical(config.leftImageGroup, 0, 0, size.height(), guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateRightGroup() {
        return CustomPatchLayoutGroup.vertical(config.rightImageGroup, size.width() - guide, 0, size.height(), guide);
    }

    @Override
    public CustomPatchLayoutGroup calculateTopGroup() {
        return CustomPatchLayoutGroup.horizontal(config.topImageGroup, guide, 0, size.width() - guide, guide);
    }
}
