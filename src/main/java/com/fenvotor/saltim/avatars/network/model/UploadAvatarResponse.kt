package com.fenvotor.saltim.avatars.network.model

/** Status "error" with a reason, or the URL the uploaded avatar is served from. */
data class UploadAvatarResponse(
    val status: String?,
    val reason: String?,
    val image: String?
)
