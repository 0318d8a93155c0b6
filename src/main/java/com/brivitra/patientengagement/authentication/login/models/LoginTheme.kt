/*
 * Builds a serializable theme that stores one color for each branded color, copied from a given
 * theme or from the default theme found through the component provider. The phonebook-entry
 * constructor starts from the default colors and then replaces the header, tint, bar tint and
 * neutral button colors with the entry's own color and its contrast color. getBrandedColor reads
 * the stored map first, then asks the default theme, and finally uses white. Gson serializes the
 * map under the "ThemeColors" key.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Color
import androidx.annotation.Keep
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LoginTheme : IPETheme, Serializable
{
    // Kept so reflection can call it; with an empty map, every lookup falls through to the default
    // theme.
    @Keep
    constructor()
    {
        this.colorMap = HashMap()
    }

    constructor(context: Context, phonebookEntry: IAuthenticationComponentAPI.IPhonebookEntry)
    {
        this.colorMap = HashMap()
        // Starts from every default color so that keys not overridden below keep their default
        // values; with no default theme the map stays empty.
        this.colorMap = createColorMap(context, getDefaultTheme())

        // Override color of the toolbar
        val color: Int = phonebookEntry.getColor(context)
        // The header gets the entry color at alpha 68 of 255.
        colorMap[IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR] = getFadedColor(color)
        // The tint is replaced only when ColorUtil picks white as the contrast color; otherwise it
        // keeps the default value.
        if (ColorUtil.getContrastColor(context, color) == Color.WHITE)
        {
            colorMap[IPETheme.BrandedColor.TINT_COLOR] = color
        }

        // Override the colors used by the login screen
        colorMap[IPETheme.BrandedColor.BAR_TINT_COLOR] = phonebookEntry.getColor(context)
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR] = phonebookEntry.getColor(context)
        // Button text uses the contrast color of the same entry color so that the label stays
        // readable on the button.
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR] = ColorUtil.getContrastColor(context, phonebookEntry.getColor(context))
    }

    constructor(context: Context, theme: IPETheme?)
    {
        this.colorMap = HashMap()
        this.colorMap = createColorMap(context, theme ?: getDefaultTheme())
    }

    @SerializedName("ThemeColors")
    private lateinit var colorMap: HashMap<IPETheme.BrandedColor, Int>

    // Null when the MyChartRef component API is not available or has no theme.
    private fun getDefaultTheme(): IPETheme? = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.peTheme

    private fun createColorMap(context: Context, theme: IPETheme?): HashMap<IPETheme.BrandedColor, Int>
    {
        val colorMap: HashMap<IPETheme.BrandedColor, Int> = HashMap()
        // A null theme gives an empty map, so getBrandedColor later falls back to the default
        // theme or white.
        if (theme != null)
        {
            IPETheme.BrandedColor.values().forEach {
                colorMap[it] = theme.getBrandedColor(context, it)
            }
        }
        return colorMap
    }

    private fun getFadedColor(color: Int): Int
    {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Keeps the RGB channels and replaces the alpha; for example, 0xFF1565C0 becomes
        // 0x441565C0.
        return Color.argb(68, red, green, blue)
    }

    override fun getBackgroundImageUrl(): String?
    {
        return null
    }

    override fun getBrandedColor(context: Context, color: IPETheme.BrandedColor): Int = colorMap[color] ?: getDefaultTheme()?.getBrandedColor(context, color) ?: Color.WHITE

    override fun shouldTurnOffToDoTheme(context: Context): Boolean = false
}
