package ru.jalnezo.simed.edoc.constants

import android.content.res.Configuration
import com.google.gson.annotations.SerializedName

/**
 * Ориентация баннера
 */
enum class AdsOrientation(val value: Int) {
    /**
     * Gson uses the string "0" or "1" here, not the Int value.
     */
    @SerializedName("0")
    Vertical(0),

    @SerializedName("1")
    Horizontal(1);

    companion object {
        /**
         * Возвращает [AdsOrientation] на основании [value]
         * @param [value] которая вернулась в результате [android.content.res.Configuration.orientation]
         * @see android.content.res.Configuration.ORIENTATION_PORTRAIT
         * @see android.content.res.Configuration.ORIENTATION_LANDSCAPE
         */
        fun fromAndroidOrientation(value: Int): AdsOrientation {
            // Only landscape maps to Horizontal; every other value, including undefined, becomes
            // Vertical.
            return when (value) {
                Configuration.ORIENTATION_LANDSCAPE -> Horizontal
                else -> Vertical
            }
        }
    }
}
