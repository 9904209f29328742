/*
 * Shared composable pieces for the device screens: an add-device icon, the delete and cancel
 * button labels, and the confirm-delete title. Each one takes its text, color or drawable from
 * resources. The button labels are RowScope lambdas so they fit a button's content slot.
 */
package vallero

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cascade.secure.R

val addDeviceIcon: @Composable() () -> Unit = {
    Image(painter = painterResource(id = R.drawable.ic_add_mpop_device), contentDescription = "content description")
}

/**
 * Uses the negative color, which sets delete apart from the cancel label; both labels share the
 * same size and weight.
 */
val deleteButtonLabel: @Composable() RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.mpop_add_device_fragment_delete),
        color = colorResource(id = R.color.negative),
        fontSize = 14.sp, fontWeight = FontWeight.Medium
    )
}

val cancelButtonLabel: @Composable() RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.mpop_add_device_fragment_cancel),
        color = colorResource(id = R.color.mainText60),
        fontSize = 14.sp, fontWeight = FontWeight.Medium
    )
}

val confirmDeleteTitle: @Composable() () -> Unit = {
    Text(
        text = stringResource(R.string.mpop_add_device_fragment_confirm_delete_title),
        color = colorResource(id = R.color.mainText),
        fontSize = 20.sp, fontWeight = FontWeight.Medium
    )
}
