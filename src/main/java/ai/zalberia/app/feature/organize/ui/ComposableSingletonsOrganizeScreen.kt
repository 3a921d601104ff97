/*
 * Holds fixed composable lambdas, each drawing one Text or Icon whose string comes from a
 * resource, for the organize screen to pass into slot parameters. Because each is a val on an
 * object, the same lambda instance is reused on every composition instead of a new one being built
 * at each call site. Strings are looked up with stringResource while the lambda composes, so the
 * text follows the current configuration rather than being fixed when the object initializes.
 */
package ai.zalberia.app.feature.organize.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content shared by the organize screen's bars, dialogs and menus.
internal object ComposableSingletonsOrganizeScreen {
  internal val lambda_1: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_title)) }

  /**
   * The content description is what accessibility services read, since the Add icon itself shows
   * no text.
   */
  internal val lambda_2: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_new_folder)) }

  /**
   * The RowScope receiver lets this fill a slot that runs inside a Row, such as Material3 button
   * content; the plain lambdas cannot be passed there.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_create)) }

  /**
   * Cancel exists three times (here, lambda_8, lambda_11) as separate instances with identical
   * output, so a label change must go through the shared resource or all three.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_cancel)) }

  internal val lambda_5: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_new_folder)) }

  internal val lambda_6: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_folder_name)) }

  internal val lambda_7: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_save)) }

  internal val lambda_8: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_cancel)) }

  /**
   * Rename and delete each appear more than once (lambda_9 and lambda_15 plain, lambda_10
   * RowScope, lambda_16 plain); the receiver type decides which slot an entry fits.
   */
  internal val lambda_9: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_rename)) }

  internal val lambda_10: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_delete)) }

  internal val lambda_11: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_cancel)) }

  internal val lambda_12: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_delete_title)) }

  internal val lambda_13: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_delete_message)) }

  /**
   * The description gives the otherwise textless MoreVert icon something for screen readers to
   * announce.
   */
  internal val lambda_14: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MoreVert, contentDescription = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_more)) }

  internal val lambda_15: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_rename)) }

  internal val lambda_16: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.common_delete)) }

  internal val lambda_17: @Composable RowScope.() -> Unit = { Text(text = androidx.compose.ui.res.stringResource(id = ai.zalberia.app.R.string.organize_create_folder)) }
}
