package ly.img.android.pesdk.backend.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.ImageSize;

/**
 * Is an instance of an image that adds functionality to draw itself on a canvas,
 * either stretched or tiled, see {@link FrameTileMode}.
 *
 */
public class ImageTile implements Parcelable {

    //region Variables
    private ImageSource imageSource;
    /**
     * Reused as the moving tile rect while tiling, so draw is not safe to run concurrently on one
     * instance.
     */
    private RectF drawRect = new RectF();

    //endregion

    //region Bitmap wrapper
    public ImageTile(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * Get an decoded Bitmap of this ImageSource
     *
     * @param width  the desired width, rounded to whole pixels
     * @param height the desired height, rounded to whole pixels
     * @param crop   forwarded to {@link ImageSource#getBitmap(int, int, boolean)}
     * @return a decoded bitmap in the given size
     */
    private Bitmap getBitmap(float width, float height, boolean crop) {
        // Fractional sizes are rounded, e.g. 99.5 by 40.2 becomes 100 by 40.
        return getBitmap(Math.round(width), Math.round(height), crop);
    }

    /**
     * Draw the image stretched on a canvas
     *
     * @param canvas The canvas to draw
     * @param region The area it should cover
     * @param clip   A clip region
     * @param paint  The paint used to draw
     */
    public void draw(Canvas canvas, RectF region, RectF clip, Paint paint) {
        draw(canvas, region, FrameTileMode.Stretch, false, clip, paint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeParcelable(drawRect, flags);
        dest.writeParcelable(this.imageSource, flags);
    }

    /**
     * Get a bitmap of ths image based on the ImageSource
     *
     * @param width   the desired size of the bitmap
     * @param height  the desired size of the bitmap
     * @param fitOnly forwarded to {@link ImageSource#getBitmap(int, int, boolean)}
     * @return a decoded bitmap in the given size
     */
    private Bitmap getBitmap(int width, int height, boolean fitOnly) {
        return imageSource.getBitmap(width, height, fitOnly);
    }

    /**
     * Draw the image on a canvas
     *
     * @param canvas  The canvas to draw
     * @param region  The area it should cover
     * @param tileMode Stretch draws the image once over the region, any other mode tiles it
     * @param vertical if true the tiles fill the region's height and repeat along its width,
     *                 otherwise they fill its width and repeat along its height
     * @param clip    only tiles that intersect this area are drawn
     * @param paint   the paint used to draw
     */
    public void draw(Canvas canvas, RectF region, FrameTileMode tileMode, boolean vertical,
                     RectF clip, Paint paint) {
        int w, h;
        int columns, gap;
        int step;

        if (RectF.intersects(region, clip)) {
            if (tileMode == FrameTileMode.Stretch) {
                // Stretch decodes one bitmap at the region's size and ignores the vertical flag.
                canvas.drawBitmap(getBitmap(region.width(), region.height(), true), null,
                        region,
                        paint);
            } else {
                ImageSize size = size();

                if (vertical) {
                    // Tiles keep the source aspect ratio scaled to the region's height; columns
                    // counts how many fit along the width, at least one.
                    float scale = region.height() / size.getHeight();
                    columns = Math.max(1, (int) Math.ceil(region.width() / (size.getWidth() *
                            scale)));
                    // Example: width 250 with a tile 100 wide after scaling gives 3 columns of
                    // ceil(250/3) = 84, so the gap is 84*3-250 = 2.
                    w = (int) Math.ceil(region.width() / columns);
                    h = (int) Math.ceil(size.getHeight() * scale);
                    gap = w * columns - (int) region.width();
                    step = w;
                } else {
                    float scale = region.width() / size.getWidth();
                    columns = Math.max(1, (int) Math.ceil(region.height() / (size.getHeight() *
                            scale)));
                    w = (int) Math.ceil(size.getWidth() * scale);
                    h = (int) Math.ceil(region.height() / columns);
                    gap = h * columns - (int) region.height();
                    step = h;
                }


                // One bitmap is decoded at tile size and reused for every tile, then recycled
                // after the loop.
                Bitmap bmp = getBitmap(w, h, false);
                drawRect.set(region.left, region.top, region.left + w, region.top + h);
                // The layer bounds drawing to the region, so any remaining overshoot of the last
                // tile is cut off.
                canvas.saveLayer(region, null, Canvas.ALL_SAVE_FLAG);

                /*
                 * The rounded up tiles overshoot the region by the gap. It is absorbed by
                 * shrinking a share of the tiles by one pixel, spread evenly over the row.
                 */
                int spreadCount;
                // When the gap exceeds half the columns, counting the unshrunk tiles gives the
                // smaller number to spread.
                if (gap > columns / 2.0f) {
                    // More the half
                    spreadCount = columns - gap;
                } else {
                    // Less the half
                    spreadCount = gap;
                }

                //Always use at least 1 to prevent division by zero
                int spreadInterval = columns / Math.max(1, spreadCount);

                // With no gap the tiles fit exactly and none are shrunk.
                boolean hasGap = gap != 0;

                // The loop runs until the next tile starts past the region's far edge; i counts
                // tiles from 1 for the modulo below.
                for (int i = 1; drawRect.left < region.right && drawRect.top < region.bottom;
                     i++) {

                    //Shrink this tile by one pixel if it takes a share of the gap.
                    if (hasGap) {
                        boolean isColumnsOverTest = gap > columns / 2;
                        boolean isIndexOverTest = (i % spreadInterval) != 0;
                        // In the more-than-half case tiles off the modulo step shrink, otherwise
                        // tiles on it do; e.g. 3 columns, gap 2 (more than half) gives a spread count
                        // of 1 and interval 3, so tiles 1 and 2 shrink.
                        boolean shrinkTile = isColumnsOverTest == isIndexOverTest;
                        if (shrinkTile) {
                            if (vertical) {
                                drawRect.right -= 1;
                            } else {
                                drawRect.bottom -= 1;
                            }
                        }

                    }

                    // Tiles outside the clip are skipped but still advance the position.
                    if (RectF.intersects(drawRect, clip)) {
                        canvas.drawBitmap(bmp, null, drawRect, paint);
                    }

                    //Move on to the next tile position
                    if (vertical) {
                        // Each tile starts where the possibly shrunk previous one ended, so
                        // shrinking moves all later tiles.
                        drawRect.left = drawRect.right;
                        drawRect.right += step;
                    } else {
                        drawRect.top = drawRect.bottom;
                        drawRect.bottom += step;
                    }
                }
                bmp.recycle();
                canvas.restore();
            }
        }
    }

    /**
     * Get Image size of the original source of this bitmap
     *
     * @return the image size
     */
    public ImageSize size() {
        return imageSource.getSize();
    }
    //endregion

    //region CREATOR

    public static final Parcelable.Creator<ImageTile> CREATOR = new Parcelable
            .Creator<ImageTile>() {
        @Override
        public ImageTile createFromParcel(Parcel source) {
            return new ImageTile(source);
        }

        @Override
        public ImageTile[] newArray(int size) {
            return new ImageTile[size];
        }
    };

    /**
     * Restore a {@link ImageTile} from a {@link Parcel}
     *
     * @param in The {@link Parcel} in with the {@link ImageTile} is stored in.
     */
    protected ImageTile(Parcel in) {
        // Fields are read in the same order writeToParcel wrote them.
        this.drawRect = in.readParcelable(RectF.class.getClassLoader());
        this.imageSource = in.readParcelable(ImageSource.class.getClassLoader());
    }

    //endregion
}
