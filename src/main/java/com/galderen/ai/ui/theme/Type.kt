/*
 * Turns a FontSizeOption into a Material 3 Typography by multiplying the sp font sizes and sp line
 * heights of the fifteen standard text styles by one factor. scale maps each option to its factor,
 * scaled applies the factor to one TextStyle, and typographyFor assembles the result. When the
 * factor is 1, typographyFor returns the shared default instance unchanged.
 */
package com.galderen.ai.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import com.galderen.ai.data.model.FontSizeOption

/** 字号档位对应的缩放比例（相对 M3 默认字号）。 */
internal fun FontSizeOption.scale(): Float = when (this) {
    FontSizeOption.SMALL -> 0.9f
    FontSizeOption.MEDIUM -> 1.0f
    FontSizeOption.LARGE -> 1.15f
}

/**
 * Built once and shared, so the MEDIUM path allocates nothing.
 */
private val BaseTypography = Typography()

// 行高与字号同比缩放，避免大字号时行间拥挤。
private fun TextStyle.scaled(factor: Float): TextStyle = copy(
    fontSize = if (fontSize.isSp) fontSize * factor else fontSize,
    lineHeight = if (lineHeight.isSp) lineHeight * factor else lineHeight
)

/** 按字号档位缩放全部 M3 文字样式；MEDIUM 直接返回默认值。 */
internal fun typographyFor(fontSize: FontSizeOption): Typography {
    val f = fontSize.scale()
    // MEDIUM gives 1.0f and returns the default object, so no styles are copied; LARGE gives
    // 1.15f, so a 16.sp style becomes 18.4.sp, and a size that is not in sp is left as it is.
    if (f == 1.0f) return BaseTypography
    return with(BaseTypography) {
        Typography(
            displayLarge = displayLarge.scaled(f),
            displayMedium = displayMedium.scaled(f),
            displaySmall = displaySmall.scaled(f),
            headlineLarge = headlineLarge.scaled(f),
            headlineMedium = headlineMedium.scaled(f),
            headlineSmall = headlineSmall.scaled(f),
            titleLarge = titleLarge.scaled(f),
            titleMedium = titleMedium.scaled(f),
            titleSmall = titleSmall.scaled(f),
            bodyLarge = bodyLarge.scaled(f),
            bodyMedium = bodyMedium.scaled(f),
            bodySmall = bodySmall.scaled(f),
            labelLarge = labelLarge.scaled(f),
            labelMedium = labelMedium.scaled(f),
            labelSmall = labelSmall.scaled(f)
        )
    }
}
