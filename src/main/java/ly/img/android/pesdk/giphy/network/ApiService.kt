/*
 * Holds one shared Retrofit instance fixed to the default Giphy address. It decodes responses with
 * Gson over an OkHttp client whose connect, read and write timeouts are each 30 seconds.
 */
package ly.img.android.pesdk.giphy.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

// Constants for network calls
internal object ApiService {
  const val GIPHY_URL = "https://api.giphy.com/"
  const val TIME_OUT_SECONDS = 30L
  const val PAGINATION_LIMIT = 20

  // Okhttp Client
  private val client = OkHttpClient.Builder().apply {
      connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
      readTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
      writeTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
  }

  // Retrofit Builder
  val retrofit =
    Retrofit.Builder().baseUrl(GIPHY_URL).addConverterFactory(GsonConverterFactory.create()).client(client.build()).build()
}
