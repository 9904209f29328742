package com.fenvotor.saltim.avatars.network.model

/** Status "error" with a reason, or the URL the group's uploaded avatar is served from. */
data class UploadGroupAvatarResponse(
    val status: String?,
    val reason: String?,
    val image: String?
)
