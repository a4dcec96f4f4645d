/*
 * Stand-in: the provider of the weather smart stickers' data (see SmartStickerPack); no weather is fetched.
 */
package ly.img.android.pesdk.backend.smart;

public abstract class WeatherProvider {
}
