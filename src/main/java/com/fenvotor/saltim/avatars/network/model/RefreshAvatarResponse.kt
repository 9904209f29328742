package com.fenvotor.saltim.avatars.network.model

/** The URL an avatar is currently served from. */
data class RefreshAvatarResponse(
    val image: String?
)
