package com.fenvotor.saltim.imanage.network.entities

/** iManage's GET /api: the signed-in user (null when the token is not a user's). */
data class GetUserInfoResponse(val data: UserInfo) {
    data class UserInfo(val user: User?)

    data class User(val customer_id: Int, val id: String, val email: String, val name: String)
}
