package ai.zalberia.app.ui.theme

import androidx.compose.ui.graphics.Color

// Accent Colors
val AccentLight = Color(0xFFF39C12)
val AccentMain = Color(0xFFE67E22)
val AccentDark = Color(0xFFD35400)
val AccentDarker = Color(0xFFB7471D)

// Background Colors
val BgPrimaryLight = Color(0xFFFAFAFA)
/**
 * Dark background is true black while cards use BgSecondaryDark's value, so surfaces stand out
 * from the background.
 */
val BgPrimaryDark = Color(0xFF000000)     // #000000 - True black
val BgSecondaryLight = Color(0xFFF1F3F4)
val BgSecondaryDark = Color(0xFF1C1C1E)

// Card/Surface Colors
val CardLight = Color(0xFFFFFFFF)         // #FFFFFF - Pure white
/**
 * Same value as BgSecondaryDark, so in dark mode cards and surfaceVariant areas look identical.
 */
val CardDark = Color(0xFF1C1C1E)

// Text Colors
val TextPrimaryLight = Color(0xFF2C3E50)
val TextPrimaryDark = Color(0xFFFFFFFF)   // #FFFFFF - Pure white
val TextSecondaryLight = Color(0xFF7F8C8D)
val TextSecondaryDark = Color(0xFFAAAAB3)
val TextTertiaryLight = Color(0xFFBDC3C7)
val TextTertiaryDark = Color(0xFF6D6D70)

// Semantic Colors (same for both light and dark)
val Success = Color(0xFF4CAF50)
/**
 * Used as the error colour in both light and dark schemes.
 */
val Error = Color(0xFFF44336)
val Warning = Color(0xFFFF9800)
val Info = Color(0xFF2196F3)

// Processing state colors
val ProcessingUpload = Color(0xFF5B8CFF)
val ProcessingFailure = Color(0xFFC84C4C)
val ProcessingActive = Color(0xFF2B7A78)
val ProcessingIndexing = Color(0xFF3C91E6)
val ProcessingQuota = Color(0xFFF4A259)
val ProcessingComplete = Color(0xFF3CB371)

// File content tint colors.
val ContentAudioTint = ProcessingActive
/**
 * Content tints reuse processing colours, so changing a processing colour also changes these file
 * tints.
 */
val ContentTextTint = ProcessingUpload
val ContentNeutralTint = Color(0xFF8E8E93)
