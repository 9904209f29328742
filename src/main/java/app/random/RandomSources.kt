package app.random

import android.os.Build
import java.io.Serializable
import platform.ModernRandomProvider
import sdk.SdkInfo

/**
 * Holds the [RandomProvider] picked for the running SDK version, reachable through [RandomDelegate]
 */
public abstract class RandomSources {

    public class RandomDelegate : RandomSources(), Serializable {
        /**
         * Reads the companion's randomSource, which is chosen once when the companion initializes.
         */
        fun nextInt() = randomSource.nextRandomInt()
    }

  public companion object {

    val holder = RandomDelegate()
    // An unknown SDK version or 34 and above use ModernRandomProvider
    val randomSource: RandomProvider = run {
      val androidSdkInt = SdkInfo.VersionHolder.sdkVersion
      // UPSIDE_DOWN_CAKE is API 34, so API 33 and below get SecureRandomProvider.
      var rng = Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      if (null == androidSdkInt || androidSdkInt >= rng) {
        ModernRandomProvider()
      } else {
        SecureRandomProvider()
      }
    }
  }
}
