// Stand-in for the sign-in SDK: the dimensions its views use.
package com.dradalin.ui.core.dimens

import androidx.compose.ui.unit.dp

val previewPadding = 16.dp

val progressIndicatorSize = 24.dp
