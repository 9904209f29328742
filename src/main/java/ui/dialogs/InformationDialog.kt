/*
 * Compose building blocks for an information screen about linking several devices. They are a
 * rounded green button, a centred grey body-text style, and a full-screen overlay. The overlay
 * stacks an image, a title, two body paragraphs and the button inside a white card. The caller
 * supplies the button action and the maximum device count shown in the first paragraph, and these
 * composables keep no state of their own.
 */
package ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.theme.ColorPalette
import com.cascade.secure.R
import extensions.clickableArea as block

@Composable
fun CustomGreenTextButton(text: String, onClick: () -> Unit) {
    // A large corner radius on a short button gives it pill-shaped ends.
    val cornerRadius = 50.dp
    val buttonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(
            id = R.color.positive
        )
    )

    // The button has a fixed 190.dp width, so long labels wrap instead of widening it.
    TextButton(
        onClick = onClick,
        modifier = Modifier.width(190.dp),
        shape = RoundedCornerShape(cornerRadius),
        colors = buttonColors
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            fontSize = 16.sp,
            color = colorResource(id = R.color.white),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun DialogInformationText(text: String) {
    Text(
        text = text,
        fontSize = 14.sp,
        color = colorResource(id = R.color.devices_fragment_secondary_text),
        lineHeight = 26.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}

@Composable
fun MpopInformationDialog(onClick: () -> Unit, mpopUserMaxLimit: Int){
    // Fills the whole screen with the overlay colour. An empty clickableArea action is attached to
    // this layer, so taps on it start nothing themselves.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.overlayColor)
            .block {}
        ,
    ) {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, top = 48.dp)
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(10.dp)
                )
                .fillMaxWidth()
                .padding(36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.devicesicon),
                contentDescription = "Devices Image"
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.mpop_information_dialog_link_multiple_devices),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                color = colorResource(R.color.accent),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            val linkInformationText =
                stringResource(R.string.mpop_information_dialog_information)
            // The information string is used as a format pattern with mpopUserMaxLimit as its
            // argument, so a pattern containing %d with a limit of 5 shows 5. A pattern with no
            // specifier simply omits the number.
            DialogInformationText(String.format(linkInformationText, mpopUserMaxLimit))

            Spacer(modifier = Modifier.height(24.dp))

            val additionalInformationText =
                stringResource(R.string.mpop_information_dialog_additional_information)
            DialogInformationText(additionalInformationText)

            Spacer(modifier = Modifier.height(24.dp))

            val gotItText = stringResource(R.string.got_it)
            // The onClick passed into the dialog is its only action. The dialog does not hide
            // itself, so the caller has to stop composing it.
            CustomGreenTextButton(gotItText, onClick)
        }
    }
}
