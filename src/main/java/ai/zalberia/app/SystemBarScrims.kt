package ai.zalberia.app

import android.graphics.Color

// Translucent scrims behind the navigation bar: near-white in light mode, dark grey in dark mode
// (edge-to-edge draws content under the bars).
internal val LightSystemBarScrim = Color.argb(0xe6, 0xff, 0xff, 0xff)
internal val DarkSystemBarScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
