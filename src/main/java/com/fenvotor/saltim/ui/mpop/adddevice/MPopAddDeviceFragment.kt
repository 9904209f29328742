/*
 * Builds, in Compose, a screen that links a new device to the account: a header, instructions, a
 * download link built from the configured host, the profile name, a passcode and a Done button.
 * onCreateView hosts AddDeviceContent in a ComposeView, which stacks the smaller composables from
 * top to bottom. onViewCreated starts loading the passcode on the IO dispatcher, and Passcode
 * redraws when the view model's passcode LiveData emits. The screen pops itself off the navigation
 * back stack when Done is tapped or when a device-added event arrives on the main thread.
 */
package com.fenvotor.saltim.ui.mpop.adddevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import util.ScreenTracker
import calls.events.actions.MPopDeviceAddedEvent as DeviceAddedEvent
import com.cascade.secure.R
import config.PortalConfig
import app.invites.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class MPopAddDeviceFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so the passcode survives configuration changes while the fragment
     * stays on the back stack.
     */
    private val viewModel: MPopAddDeviceFragmentViewModel by viewModels()

    @Preview
    @Composable
    fun DoneButton() {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping Done returns to the previous destination. This is the same action taken when
            // a device-added event arrives.
            TextButton(
                onClick = {
                    findNavController().popBackStack()
                },
                modifier = Modifier.width(190.dp),
                shape = RoundedCornerShape(50.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.positive))
            ) {
                Text(text = stringResource(R.string.done))
            }
        }
    }

    @Composable
    fun DownloadLink() {
        val uriHandler = LocalUriHandler.current
        val url = String.format("https://%s/download", PortalConfig.getXmppHost())

        Row(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = url,
                modifier = Modifier
                    .background(colorResource(R.color.secondary))
                    .fillMaxWidth()
                    .padding(all = 16.dp)
                    .clickable {
                        // openUri throws if no app on the device can handle the link. The catch
                        // logs the error so that a tap cannot crash the screen.
                        try {
                            uriHandler.openUri(url)
                        } catch (e: Exception) {
                            Timber.e("Could not open download link, error is: %s", e)
                        }
                    },
                color = colorResource(R.color.accent),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp
            )
        }
    }

    @Composable
    fun Domain() {
        Row(
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = PortalConfig.getProfileName() ?: "",
                modifier = Modifier
                    .background(colorResource(R.color.secondary))
                    .fillMaxWidth()
                    .padding(all = 16.dp),
                color = colorResource(R.color.mainText),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp
            )
        }
    }

    @Composable
    fun AddDeviceContent() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Call order sets the vertical order on screen, because the Column is arranged from
            // the top.
            HeaderImage()
            Title()
            VisitInstruction()
            DownloadLink()
            UseDetailsInstruction()

            // Subheader titles are resolved through the fragment's getString rather than
            // stringResource. They are read from the fragment's resources when the content
            // composes.
            SubHeader(getString(R.string.mpop_add_device_fragment_domain))
            Domain()

            SubHeader(getString(R.string.mpop_add_device_fragment_passcode))
            Passcode()

            DoneButton()
        }
    }

    @Composable
    fun SubHeader (title: String) {
        // Shared label style for the Domain and Passcode sections, so both headers look the same.
        Text(title, color = colorResource(R.color.accent), fontWeight = FontWeight.Medium, fontSize = 14.sp)
    }

    @Composable
    fun Title() {
        Text(
            text = stringResource(R.string.mpop_add_device_fragment_link_new_device),
            modifier = Modifier.padding(bottom=24.dp),
            color = colorResource(R.color.accent),
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp,
        )
    }

    @Composable
    fun VisitInstruction() {
        val text = stringResource(R.string.mpop_add_device_fragment_visit_instruction)
        Text(
            text = text,
            modifier = Modifier.padding(start=32.dp, end=32.dp, bottom=12.dp),
            color = colorResource(R.color.devices_fragment_secondary_text),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
        )
    }

    @Composable
    fun UseDetailsInstruction() {
        val text = stringResource(R.string.mpop_add_device_fragment_use_details_instruction)
        Text(
            text = text,
            modifier = Modifier.padding(top=26.dp, bottom=30.dp),
            color = colorResource(R.color.devices_fragment_secondary_text),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
        )
    }

    @Composable
    fun HeaderImage() {
        val pic = painterResource(id = R.drawable.ic_mpop_add_device_fragment_header)
        Image(
            painter = pic,
            contentDescription = "User profile avatar",
            modifier = Modifier
                .padding(top = 25.dp, bottom = 25.dp)
                .clickable { }
                .width(120.dp)
                .height(120.dp),
        )
    }

    @Composable
    fun Passcode(viewModel: MPopAddDeviceFragmentViewModel = androidx.lifecycle.viewmodel.compose.viewModel()) {
        // Starts as an empty string and recomposes the Text each time the passcode LiveData emits.
        // Until loadPasscode posts a value, the box is blank.
        val paaasskey by viewModel.passcode.observeAsState("")

        Row(
            modifier = Modifier.padding(horizontal = 32.dp, vertical=12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = paaasskey,
                modifier = Modifier
                    .background(colorResource(R.color.secondary))
                    .fillMaxWidth()
                    .padding(all = 16.dp),
                color = colorResource(R.color.mainText),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The view is built entirely in code with no XML layout. Every composable above reads
        // fragment members, such as findNavController and viewModel, from this host.
        return ComposeView(requireContext()).apply {
            setContent {
                AddDeviceContent()
            }
        }
    }

    /**
     * Delivered on the main thread, where the navigation call must run. The event's contents are
     * not read: any device-added event closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMpopDeviceAdded(e: DeviceAddedEvent) {
        findNavController().popBackStack()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so whatever this registration enables lasts only while
        // the fragment is started.
        ScreenTracker.register(this)
    }

    override fun onStop() {
        super.onStop()
        ScreenTracker.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after onCreateView has returned the ComposeView, so the content is already set when
        // loading begins.
        super.onViewCreated(view, savedInstanceState)

        // Loads the passcode off the main thread
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // viewModelScope is tied to the view model, not to the view. The load is not cancelled
            // when the view is destroyed, and each new view creation starts another load.
            viewModel.loadPasscode()
        }
    }
}
