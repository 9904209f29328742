package com.fenvotor.saltim.avatars.network.model

/** A new avatar image for the portal: the JPEG bytes, Base64-encoded. */
data class UploadAvatarRequestBody(
    val image: String
)
