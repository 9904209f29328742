package com.fenvotor.saltim.imanage.network.entities

/** The customer's iManage workspaces. */
data class GetWorkspacesResponse(val data: List<Workspace>)
