/*
 * Handles clicks for three screens, chosen by kind: 0 validates and sends an SMS invite from the
 * invite fragment's form, 1 opens the file picker in a conversation or first asks for storage
 * permission, and any other value dismisses a dialog. In the send path the button is disabled at
 * once, each rejected input re-enables it, and the path that starts SendInviteTask leaves it
 * disabled here.
 */
package app.misc

import android.view.View
import android.widget.Toast
import callbacks.StoragePermissionCallback
import com.cascade.secure.R
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity as ConversationActivity
import com.fenvotor.saltim.db.Invite
import ui.dialogs.CapabilityDialog as MessageDialog
import ui.dialogs.PermissionDialog
import keyboard.KeyboardUtils
import timber.log.Timber

@Suppress("UNCHECKED_CAST")
class InviteClickListener(val target: View.OnCreateContextMenuListener, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {

        when(kind){
            0 ->{
                val _this = target as SmsInviteFragment
                // Disabled first so repeated taps cannot start a second send while this one is
                // checked.
                _this.send.isEnabled = false

                val name = _this.contactName.text.toString()
                val phone = _this.phoneInput.text.toString()
                val countryCodeStr = _this.countryCodeHolder.text.toString()
                // The label has the form "Country +code" written by CountryLoaderRunnable, so it
                // must contain "+"; the trimmed text before it is the key into countryToRegion.
                val selection = countryCodeStr.substring(0, countryCodeStr.indexOf("+")).trim { it <= ' ' }

                if (phone.isEmpty()) {
                    Toast.makeText(_this.context, _this.getString(R.string.valid_number), Toast.LENGTH_SHORT).show()
                    _this.send.isEnabled = true
                } else {
                    if (v != null) {
                        KeyboardUtils.hide(v.context, v)
                    }
                    val phoneUtil = PhoneNumberUtil.getInstance()
                    try {
                        val number: PhoneNumber =
                            phoneUtil.parse(phone, _this.countryToRegion[selection])
                        if (phoneUtil.isValidNumber(number)) {
                            // The duplicate check and the stored invite both use the international
                            // format, so a number typed with or without its country code gives the
                            // same key.
                            if (SendInviteTask.isAlreadyInvited(
                                    phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                                )
                            ) {
                                // The phone number is already invited
                                Toast.makeText(
                                    _this.context,
                                    R.string.already_invited,
                                    Toast.LENGTH_SHORT
                                ).show()
                                _this.send.isEnabled = true
                            } else {
                                val invitePhone = phoneUtil.format(
                                    number,
                                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                                )
                                val invite = Invite()
                                invite.setContact_point(invitePhone)
                                if (name.isEmpty()) {
                                    // With no name entered, the formatted number doubles as the
                                    // alias.
                                    invite.setAlias(invitePhone)
                                } else {
                                    invite.setAlias(name)
                                }
                                invite.setVerified(false)
                                invite.setOriginal_contact_point(
                                    phoneUtil.format(
                                        number,
                                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                                    )
                                )
                                invite.setInvite_type(1)
                                invite.setIncoming(false)
                                _this.context
                                SendInviteTask(invite, false).execute()
                            }
                        } else {
                            Toast.makeText(_this.context, _this.getString(R.string.valid_number), Toast.LENGTH_SHORT).show()
                            _this.send.isEnabled = true
                        }
                    } catch (e: NumberParseException) {
                        Timber.e("NumberParseException: $e")
                        Toast.makeText(_this.context, _this.getString(R.string.valid_number), Toast.LENGTH_SHORT).show()
                        _this.send.isEnabled = true
                    }
                }
            }
            1 ->{
                val _this = target as ConversationActivity
                // Without file permission, StoragePermissionCallback handles the dialog's outcome
                // and this click does not open the picker.
                if(!_this.permissionService.hasFilePermissions()){
                    PermissionDialog.show(_this, arrayListOf("FILE_STORAGE"), StoragePermissionCallback(_this))
                }else {
                    // dataStore is paused before leaving for the picker; when it is null only the
                    // picker opens.
                    _this.dataStore?.setPaused(true)
                    _this.openFilePicker()
                }
            }

            else -> {
                val _this = target as MessageDialog
                _this.dismiss()
            }
        }




    }



}
